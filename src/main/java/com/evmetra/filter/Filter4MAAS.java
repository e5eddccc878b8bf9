/*
 * Servlet filter that makes sure the session holds a user name before a request continues down the
 * chain. On each request, doFilter reads the session attribute whose key comes from the MaasUserID
 * init parameter. If that value is missing, loginByTokenID reads the iPlanetDirectoryPro cookie,
 * asks TokenInfo for the session's user id (using the CertLogin init parameter as host) and stores
 * part of it in the session. Any exception on that path ends the request, either with a redirect
 * to the certificate login page or with status 403. The FilterConfig sits in a static field shared
 * by every instance, so init must run before any request is filtered.
 */
package com.evmetra.filter;

import com.evmetra.token.TokenInfo;
import com.evmetra.token.TokenProperty;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.dom4j.DocumentException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Filter4MAAS implements Filter {

    private Logger myLogger = LoggerFactory.getLogger(Filter4MAAS.class);

    public Filter4MAAS() {
    }

    @Override
    public void destroy() {
    }
    /**
     * Static, so only the first FilterConfig passed to init is kept and all instances read their
     * parameters from it. It stays null until init runs.
     */
    private static FilterConfig initParams = null;

    @Override
    public void init(FilterConfig config) throws ServletException {
        if (null == initParams) {
            initParams = config;
        }
    }

    /**
     * Invalidates the session, then overwrites the SSO cookie with the value LOGOUT for the whole
     * domain and path /, so later requests carry no usable token.
     */
    public void logout(HttpServletRequest request, HttpServletResponse response) {
        try {
            HttpSession session = request.getSession();
            session.invalidate();
            Cookie cookie = new Cookie("iPlanetDirectoryPro", "LOGOUT");
            cookie.setDomain(".portal.example");
            cookie.setPath("/");
            response.addCookie(cookie);
        } catch (Exception e) {
            myLogger.error(e.getLocalizedMessage(), e);
        }
    }

    /**
     * Returns the URL-decoded value of the first cookie whose name matches ignoring case, or the
     * empty string when none does. An empty token makes TokenInfo.init throw, which sends doFilter
     * down its failure path.
     */
    public String getTokenIDFromRequest(ServletRequest request) {
        String tokenid = "";
        try {
            for (Cookie cookie : ((HttpServletRequest) request).getCookies()) {
                System.out.println("cookie : " + cookie.getName());
                if (cookie.getName().equalsIgnoreCase("iPlanetDirectoryPro")) {
                    tokenid = URLDecoder.decode(cookie.getValue(), "UTF-8");
                    break;
                }
            }
        } catch (UnsupportedEncodingException e) {
            myLogger.error(e.getLocalizedMessage(), e);
        }
        return tokenid;
    }

    public String getUserNameFromRequest(ServletRequest request) {
        String username = null;

        HttpSession session = ((HttpServletRequest) request).getSession();
        // The attribute key comes from the MaasUserID init parameter, the same key loginByTokenID
        // writes under, so the two must stay in step.
        username = (String) session.getAttribute(initParams.getInitParameter("MaasUserID"));
        System.out.println("get user from session : " + username);

        return username;
    }

    /**
     * Every exception thrown here, whether from the network, the XML parsing or the substring
     * below, is treated by doFilter as a failed login.
     */
    public void loginByTokenID(ServletRequest request) throws MalformedURLException, IOException, DocumentException {
        String tokenid = getTokenIDFromRequest(request);

        HttpSession session = ((HttpServletRequest) request).getSession();

        TokenInfo tokenInfo = new TokenInfo();
        tokenInfo.setAmHost(initParams.getInitParameter("CertLogin"));
        tokenInfo.init(tokenid);
        String username = tokenInfo.getProperty(TokenProperty.USERID);
        // Keeps the characters from index 4 up to the first comma, so "uid=jdoe,ou=people" becomes
        // "jdoe". A value without a comma gives indexOf -1, and substring then throws.
        session.setAttribute(initParams.getInitParameter("MaasUserID"), username.substring(4, username.indexOf(",")));
    }

    /**
     * The first call for a session stores the flag and returns false. Every later call for that
     * session returns true, whatever value is stored. As a result, the first failed login in a
     * session redirects and later ones get 403.
     */
    public boolean isTimeout(ServletRequest request) {
        HttpSession session = ((HttpServletRequest) request).getSession();
        Boolean timeout = (Boolean) session.getAttribute("MAAS_AUTH_TIMEOUT");
        if (null == timeout) {
            session.setAttribute("MAAS_AUTH_TIMEOUT", false);
            timeout = false;
        } else {
            timeout = true;
        }
        return timeout;
    }

    /**
     * Only a non-null, non-empty user name in the session counts as logged in.
     */
    public boolean isLogin(ServletRequest request) {
        String username = getUserNameFromRequest(request);
        if (null != username && !username.isEmpty()) {
            return true;
        }
        return false;

    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain filters) throws IOException, ServletException {

        try {
            // Only sessions without a user name contact the session service; once a name is
            // stored, later requests go straight to the chain.
            if (!isLogin(request)) {
                loginByTokenID(request);
            }
        } catch (Exception e) {
            if (isTimeout(request)) {
                System.out.println("auth fail , return http 403 forbidden!");
                ((HttpServletResponse) response).setStatus(403);
            } else {
                // Uses the trimmed, lower-cased CertLogin host on port 443 and passes the full
                // request URL, URL-encoded as UTF-8, as the goto parameter.
                String authURL = new StringBuilder().append("https://").append(initParams.getInitParameter("CertLogin").trim().toLowerCase()).append(":443/amserver/UI/Login?module=Cert").append("&goto=").append(URLEncoder.encode(((HttpServletRequest) request).getRequestURL().toString(), "UTF-8")).toString();
                System.out.println("authurl : " + authURL);
                ((HttpServletResponse) response).sendRedirect(authURL);
            }
            // Returning here skips the chain, so a failed login never reaches the filtered
            // resource.
            return;
        }
        filters.doFilter(request, response);
    }
}
