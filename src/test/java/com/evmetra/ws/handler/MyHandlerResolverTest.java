/*
 * Sends SOAP calls through Example.dispatch, whose handler resolver holds the class's token timer,
 * and checks the Cookie header the page echoes back. The login server, Jetty and the timer start
 * once for the class; the timer and Jetty are shut down in @AfterClass.
 */
package com.evmetra.ws.handler;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evmetra.example.Example;
import com.evmetra.token.TokenTimerHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.Source;
import javax.xml.ws.Dispatch;
import javax.xml.ws.handler.MessageContext;

import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import openam.OpenAmStub;

public class MyHandlerResolverTest {

    private static Server jetty;
    private static TokenTimerHandler timer;

    @BeforeClass
    public static void start() throws Exception {
        OpenAmStub.start("127.0.0.1");
        jetty = Example.startJetty(Example.webApp("localhost"));
        timer = Example.tokenTimer(Example.tokenHandler("localhost", "changeit"));
    }

    @AfterClass
    public static void stop() throws Exception {
        timer.destory();
        jetty.stop();
    }

    @Test(timeout = 30000)
    public void callCarriesTokenCookie() throws Exception {
        String reply = Example.call(Example.dispatch(timer));
        // The cookie attribute holds exactly the token cookie, so no other cookie is added when
        // the call sets none.
        assertTrue(reply, reply.contains("cookie=\"iPlanetDirectoryPro=" + timer.getTokenURLEncode() + "\""));
        assertTrue(reply, reply.contains(">alice<"));
    }

    @Test(timeout = 30000)
    public void callReplacesOlderTokenAndKeepsOtherCookies() throws Exception {
        Dispatch<Source> dispatch = Example.dispatch(timer);
        Map<String, List<String>> headers = new HashMap<>();
        // Mutable ArrayList and HashMap hold the preset cookies; the page joins every Cookie
        // header it receives with "; ", so the reply shows which of these arrived.
        headers.put("Cookie", new ArrayList<>(Arrays.asList("iPlanetDirectoryPro=AQICold", "JSESSIONID=other")));
        dispatch.getRequestContext().put(MessageContext.HTTP_REQUEST_HEADERS, headers);
        String reply = Example.call(dispatch);
        assertTrue(reply, reply.contains("iPlanetDirectoryPro=" + timer.getTokenURLEncode()));
        assertTrue(reply, reply.contains("JSESSIONID=other"));
        // The old token is gone while the other cookie stays.
        assertFalse(reply, reply.contains("AQICold"));
    }
}
