/*
 * Drives Filter4MAAS over plain HTTP against the Example web application, extended with a logout
 * page and a failing page. @BeforeClass starts the login server and Jetty and fetches one
 * URL-encoded token that the tests send as the iPlanetDirectoryPro cookie. get builds requests
 * that do not follow redirects, and sessionCookie lifts the container's session cookie so a later
 * request can reuse that session. The tests cover a valid token, a failing page, a missing token
 * and logout.
 */
package com.evmetra.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evmetra.example.Example;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import openam.OpenAmStub;

public class Filter4MAASTest {

    private static Server jetty;
    /**
     * URL-encoded, since the raw token holds @ and #, which TokenTest shows as %40 and %23;
     * fetched once and shared by all tests.
     */
    private static String token;

    /** A page of the host application that logs the user out. */
    public static class LogoutPage extends HttpServlet {
        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) {
            // A fresh Filter4MAAS, not the container's filter instance, does the logout; the test
            // expects a LOGOUT iPlanetDirectoryPro cookie and an ended session.
            new Filter4MAAS().logout(request, response);
        }
    }

    /** A page of the host application that fails. */
    public static class FailingPage extends HttpServlet {
        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException {
            // Lets pageErrorReachesContainerNotLogin check that a page's exception reaches Jetty
            // as 500 instead of becoming a login redirect.
            throw new ServletException("page failed");
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        // A second call in the same JVM does nothing, so the test classes share one login server.
        OpenAmStub.start("127.0.0.1");
        ServletContextHandler webApp = Example.webApp("localhost");
        webApp.addServlet(new ServletHolder(new LogoutPage()), "/logout");
        webApp.addServlet(new ServletHolder(new FailingPage()), "/fail");
        jetty = Example.startJetty(webApp);
        token = Example.tokenHandler("localhost", "changeit").getTokenURLEncode();
    }

    @AfterClass
    public static void stop() throws Exception {
        // Only Jetty is stopped, freeing port 8080 for the next class. The login server keeps
        // running and never drops a session, so the shared token stays valid after
        // logoutEndsSession in any test order.
        jetty.stop();
    }

    private static HttpURLConnection get(String path, String cookie) throws IOException {
        HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:8080" + path).openConnection();
        // Redirects are not followed, so a test sees the 302 and its Location itself; nothing is
        // sent until getResponseCode is called.
        http.setInstanceFollowRedirects(false);
        // A null cookie sends no Cookie header at all, the tokenless case.
        if (cookie != null) {
            http.setRequestProperty("Cookie", cookie);
        }
        return http;
    }

    private static String sessionCookie(HttpURLConnection http) {
        String setCookie = http.getHeaderField("Set-Cookie");
        // Keeps name=value before the first ';', so "name=value; Path=/" gives "name=value".
        // getHeaderField returns only the last Set-Cookie header, and a missing header or one
        // without ';' makes this throw.
        return setCookie.substring(0, setCookie.indexOf(';'));
    }

    @Test
    public void validTokenReachesPageAsUser() throws Exception {
        HttpURLConnection http = get("/ws", "iPlanetDirectoryPro=" + token);
        assertEquals(200, http.getResponseCode());
        try (Scanner body = new Scanner(http.getInputStream(), "UTF-8")) {
            // The \A delimiter reads the whole body as one token; alice is the user the login
            // derived from the client certificate.
            assertTrue(body.useDelimiter("\\A").next().contains(">alice<"));
        }
    }

    @Test
    public void pageErrorReachesContainerNotLogin() throws Exception {
        // With a valid token the filter passes the request on, so the 500 comes from the page's
        // exception.
        assertEquals(500, get("/fail", "iPlanetDirectoryPro=" + token).getResponseCode());
    }

    @Test
    public void missingTokenRedirectsToLoginThenForbids() throws Exception {
        HttpURLConnection first = get("/ws", null);
        assertEquals(302, first.getResponseCode());
        // The login URL names the Cert module and carries the requested URL, percent-encoded, as
        // goto.
        assertEquals("https://localhost:443/amserver/UI/Login?module=Cert&goto=http%3A%2F%2F127.0.0.1%3A8080%2Fws",
                first.getHeaderField("Location"));

        // Sending back only the session cookie from the redirect, still with no token, gets 403: a
        // repeat tokenless visit in that session is forbidden, not redirected again.
        assertEquals(403, get("/ws", sessionCookie(first)).getResponseCode());
    }

    @Test
    public void logoutEndsSession() throws Exception {
        HttpURLConnection login = get("/ws", "iPlanetDirectoryPro=" + token);
        assertEquals(200, login.getResponseCode());
        String session = sessionCookie(login);

        HttpURLConnection logout = get("/logout", session);
        assertEquals(200, logout.getResponseCode());
        String cookie = logout.getHeaderField("Set-Cookie");
        // The logout cookie replaces the token with LOGOUT and carries a Domain attribute; only
        // the last Set-Cookie header is checked.
        assertTrue(cookie, cookie.startsWith("iPlanetDirectoryPro=LOGOUT") && cookie.contains("Domain=.portal.example"));

        // The same session now gets 302, the answer to a first tokenless visit, rather than 200 or
        // the 403 of a repeat visit.
        assertEquals(302, get("/ws", session).getResponseCode());
    }
}
