/*
 * Checks the certificate login, the session lookup through TokenInfo and the token timer against a
 * login server started once for the class. The keystore password decides whether a token comes
 * back, and the two interval setters keep only values inside fixed ranges.
 */
package com.evmetra.token;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.evmetra.example.Example;

import org.junit.BeforeClass;
import org.junit.Test;

import openam.OpenAmStub;

public class TokenTest {

    @BeforeClass
    public static void startOpenAm() throws Exception {
        OpenAmStub.start("127.0.0.1");
    }

    @Test
    public void certificateLoginGivesToken() throws Exception {
        TokenHandler tokenHandler = Example.tokenHandler("localhost", "changeit");
        // The stub builds tokens as AQIC, then 40 letters or digits, then @AAJTSQACMDE#; \w also
        // admits underscores, so the pattern is a little looser.
        assertTrue(tokenHandler.getToken().matches("AQIC\\w+@AAJTSQACMDE#"));
        // URL encoding turns @ into %40 and # into %23.
        assertTrue(tokenHandler.getTokenURLEncode().matches("AQIC\\w+%40AAJTSQACMDE%23"));
    }

    @Test
    public void certificateLoginWithWrongKeystorePasswordGivesNull() throws Exception {
        // A wrong keystore password yields null rather than an exception.
        assertNull(Example.tokenHandler("localhost", "wrong").getToken());
    }

    @Test
    public void tokenInfoReadsSession() throws Exception {
        String token = Example.tokenHandler("localhost", "changeit").getToken();
        TokenInfo info = new TokenInfo();
        info.setAmHost("localhost");
        info.init(token);
        // USERID is the full DN and SID the token itself, as stored in the session the login
        // created.
        assertEquals("uid=alice,ou=people,dc=portal,dc=example", info.getProperty(TokenProperty.USERID));
        assertEquals(token, info.getProperty(TokenProperty.SID));
        assertEquals("Cert", info.getProperty(TokenProperty.AUTHTYPE));
    }

    @Test
    public void tokenInfoRefusesUnknownAndEmptyToken() throws Exception {
        TokenInfo info = new TokenInfo();
        info.setAmHost("localhost");
        assertThrows(Exception.class, () -> info.init("AQICunknown@AAJTSQACMDE#"));
        // An empty string fails like null, with a NullPointerException whose message is token is
        // null; an unknown token fails with some exception.
        assertEquals("token is null", assertThrows(NullPointerException.class, () -> info.init("")).getMessage());
    }

    /**
     * The timeout ends the test should the timer never deliver a token.
     */
    @Test(timeout = 30000)
    public void timerFetchesToken() throws Exception {
        TokenTimerHandler timer = Example.tokenTimer(Example.tokenHandler("localhost", "changeit"));
        try {
            String token = timer.getToken();
            TokenInfo info = timer.getTokenInfo();
            // The TokenInfo takes its host from the handler given to the timer.
            assertEquals("localhost", info.getAmHost());
            info.init(token);
            assertEquals(token, info.getProperty(TokenProperty.SID));
        } finally {
            timer.destory();
        }
    }

    @Test
    public void timerKeepsIntervalsInRange() {
        TokenTimerHandler timer = new TokenTimerHandler();
        timer.setTokenUpdateTime(530L);
        timer.setTokenUpdateTime(1202L);
        // Neither 530 nor 1202 is kept, since the value reads 900 afterwards, while 1201 is kept.
        assertEquals(Long.valueOf(900L), timer.getTokenUpdateTime());
        timer.setTokenUpdateTime(1201L);
        assertEquals(Long.valueOf(1201L), timer.getTokenUpdateTime());

        timer.setTokenUpdateFastTime(0L);
        timer.setTokenUpdateFastTime(61L);
        // Neither 0 nor 61 is kept, leaving 15, while 60 is accepted; the timer is never
        // initialized in this test.
        assertEquals(Long.valueOf(15L), timer.getTokenUpdateFastTime());
        timer.setTokenUpdateFastTime(60L);
        assertEquals(Long.valueOf(60L), timer.getTokenUpdateFastTime());
    }
}
