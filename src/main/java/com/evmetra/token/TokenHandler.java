/*
 * Obtains an SSO session token by sending a GET to the certificate login page over HTTPS through
 * the configured MySSLSocketFactory, which supplies the key and trust material. The token is read
 * from the response's Set-Cookie header. Callers set the host and the factory first; getToken then
 * opens a fresh connection on each call, and getTokenURLEncode wraps its result in URL encoding.
 * Both token methods are synchronized because they share the token and connection fields.
 */
package com.evmetra.token;

import com.evmetra.ssl.factory.MySSLSocketFactory;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class used to get a openamSSO token which is used for openam web
 * component's access control.
 */
public final class TokenHandler {

    private Logger myLogger = LoggerFactory.getLogger(TokenHandler.class);
    private String token;
    private URL amHost;
    private MySSLSocketFactory msf;
    private HttpsURLConnection https;
    /**
     * Both timeouts are in seconds and are multiplied by 1000 when applied to the connection.
     */
    private int connectTimeOut = 5;
    private int readTimeOut = 5;

    /**
     * @return the msf
     */
    public MySSLSocketFactory getMsf() {
        return msf;
    }

    /**
     * @param msf the msf to set
     */
    public void setMsf(MySSLSocketFactory msf) {
        this.msf = msf;

    }

    /**
     * @return the amHost
     */
    public String getAmHost() {
        myLogger.debug("getAmHost : " + amHost.getHost());
        return amHost.getHost();
    }

    /**
     * @param host the amHost to set
     * @throws java.net.MalformedURLException
     */
    public void setAmHost(String host) throws MalformedURLException {
        // Only the host varies: scheme, port 443 and the certificate-login path are fixed, and
        // getAmHost returns just the host part.
        amHost = new URL("https://" + host + ":443/amserver/UI/Login?module=Cert");
        myLogger.debug("setAmHost " + amHost.getHost());
    }

    /**
     * Returns null when no token was found or encoding fails. Otherwise it returns the token
     * URL-encoded as UTF-8; for example, a '+' becomes '%2B'.
     */
    public synchronized String getTokenURLEncode() {
        try {
            String tokenValue = this.getToken();
            if (null == tokenValue) {
                return null;
            }
            String t = URLEncoder.encode(tokenValue, "UTF-8");
            myLogger.debug("getTokenURLEncode :" + t);
            return t;
        } catch (UnsupportedEncodingException ex) {
            myLogger.error(ex.getLocalizedMessage(), ex);
        }
        return null;
    }

    public synchronized String getToken() {
        try {
            // Cleared first so that a failed request returns null rather than a token from an
            // earlier call.
            this.token = null;

            https = (HttpsURLConnection) amHost.openConnection();
            https.setSSLSocketFactory(msf);
            https.setRequestMethod("GET");
            https.setConnectTimeout(connectTimeOut * 1000);
            https.setReadTimeout(readTimeOut * 1000);
            https.setDoInput(true);
            https.setUseCaches(false);
            // Redirects are not followed because the token has to come from the headers of the
            // login response itself, not from a page it redirects to.
            https.setInstanceFollowRedirects(false);

            https.connect();

            // A response without this header yields a null list. The loop then throws, and the
            // catch logs the error and leaves token null.
            List<String> setCookies = https.getHeaderFields().get("Set-cookie");
            for (String cookie : setCookies) {
                if (cookie.startsWith("iPlanetDirectoryPro")) {
                    // Takes the text between the first '=' and the first ';', then URL-decodes it.
                    // For example, "iPlanetDirectoryPro=AQ%2Bx; Path=/" gives "AQ%2Bx", which
                    // decodes to "AQ+x".
                    token = cookie.substring(cookie.indexOf("=") + 1, cookie.indexOf(";"));
                    token = URLDecoder.decode(token, "UTF-8");
                    break;
                }
            }
        } catch (Exception ex) {
            myLogger.error(ex.getLocalizedMessage());
        }
        myLogger.debug("token : " + token);
        return token;
    }

    /**
     * @return the connectTimeOut
     */
    public int getConnectTimeOut() {
        myLogger.debug("getConnectTimeOut : " + connectTimeOut);
        return connectTimeOut;
    }

    /**
     * @param connectTimeOut the connectTimeOut to set
     */
    public void setConnectTimeOut(int connectTimeOut) {
        myLogger.debug("setConnectTimeOut : " + connectTimeOut);
        this.connectTimeOut = connectTimeOut;
    }

    /**
     * @return the readTimeOut
     */
    public int getReadTimeOut() {
        myLogger.debug("getReadTimeOut : " + readTimeOut);
        return readTimeOut;
    }

    /**
     * @param readTimeOut the readTimeOut to set
     */
    public void setReadTimeOut(int readTimeOut) {
        myLogger.debug("setReadTimeOut : " + readTimeOut);
        this.readTimeOut = readTimeOut;
    }
}
