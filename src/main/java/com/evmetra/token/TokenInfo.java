/*
 * Looks up an SSO session's attributes by posting an XML GetSession request over plain HTTP to the
 * session service, then stores the reply's values in a map keyed by TokenProperty. Callers set the
 * host with setAmHost, call init with the token, then read values with getProperty. The outer
 * ResponseSet reply carries, as the text of its Response element, a second SessionResponse
 * document. init parses both documents with one reader and copies three Session attributes and
 * eight named Property values into the map. If any selected element is absent, init throws, and
 * the map keeps only the entries stored before that point.
 */
package com.evmetra.token;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.EnumMap;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * This class used to get openamSSO token information.
 */
public class TokenInfo {

    private Logger myLogger = LoggerFactory.getLogger(TokenInfo.class);
    private URL amHost;
    private HttpURLConnection http;
    /**
     * Both timeouts are in seconds and are multiplied by 1000 when applied; each defaults to 5.
     */
    private int readTimeout = 5;
    private int connTimeout = 5;
    /**
     * Entries persist across init calls on the same instance; each call overwrites only the keys
     * it reaches.
     */
    private Map<TokenProperty, String> itemMap = new EnumMap<>(TokenProperty.class);

    /**
     * @return the connTimeout
     */
    public int getConnTimeout() {
        return connTimeout;
    }

    /**
     * @param connTimeout the connTimeout to set
     */
    public void setConnTimeout(int connTimeout) {
        this.connTimeout = connTimeout;
    }

    /**
     * @return the readTimeout
     */
    public int getReadTimeout() {
        return readTimeout;
    }

    /**
     * @param readTimeout the readTimeout to set
     */
    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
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
        // The port and the service path are fixed; only the host varies.
        amHost = new URL("http://" + host + ":56060/amserver/sessionservice");
        myLogger.debug("setAmHost " + amHost.getHost());
    }

    /**
     * get token information.
     *
     * @param token
     * @throws java.io.IOException
     * @throws org.dom4j.DocumentException
     */
    public void init(String token) throws IOException, DocumentException {
        myLogger.debug("token = " + token);
        if (null != token && !token.isEmpty()) {
            // Decoded as UTF-8 before it goes into both the Cookie header and the request body, so
            // a '+' left in the value turns into a space at this point.
            token = URLDecoder.decode(token, "utf-8");

            http = (HttpURLConnection) amHost.openConnection();
            http.setConnectTimeout(connTimeout * 1000);
            http.setReadTimeout(readTimeout * 1000);
            http.setDoInput(true);
            // Output must be enabled before getOutputStream. Writing a body then makes
            // HttpURLConnection send a POST.
            http.setDoOutput(true);
            http.setUseCaches(false);
            http.setRequestProperty("Cookie", "iPlanetDirectoryPro=" + token);
            // Getting the output stream already opens the connection, so the connect call below
            // has no further effect.
            OutputStream os = http.getOutputStream();
            os.write(createRequestByToken(token).getBytes());
            os.flush();
            os.close();
            http.connect();
            // Reading the response code completes the request before the body is parsed.
            myLogger.debug("http response : " + http.getResponseCode() + ":" + http.getResponseMessage());

            SAXReader reader = new SAXReader();
            // no external entities in the session service responses
            try {
                // The same reader parses both the outer reply and the inner session document, so
                // these settings cover both reads.
                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException e) {
                // If the parser does not support these features, init stops with a
                // DocumentException instead of parsing with external entities left enabled.
                throw new DocumentException(e);
            }
            Document doc = reader.read(http.getInputStream());
            // This element's text is itself an XML document (the request wraps its payload in
            // CDATA), and it is parsed as a second document below.
            Node node = doc.selectSingleNode("//ResponseSet/Response");

            Document tokendoc = reader.read(new StringReader(node.getText()));
            myLogger.debug("token info : " + tokendoc.asXML());

            // A missing element leaves element null, so the attributeValue call throws.
            Element element = (Element) tokendoc.selectSingleNode("/SessionResponse/GetSession/Session");
            itemMap.put(TokenProperty.SID, element.attributeValue("sid"));
            itemMap.put(TokenProperty.CID, element.attributeValue("cid"));
            itemMap.put(TokenProperty.CDOMAIN, element.attributeValue("cdomain"));

            element = (Element) tokendoc.selectSingleNode("/SessionResponse/GetSession/Session/Property[@name='UserId']");
            itemMap.put(TokenProperty.USERID, element.attributeValue("value"));

            element = (Element) tokendoc.selectSingleNode("/SessionResponse/GetSession/Session/Property[@name='AuthIssuer']");
            itemMap.put(TokenProperty.AUTHISSUER, element.attributeValue("value"));

            element = (Element) tokendoc.selectSingleNode("/SessionResponse/GetSession/Session/Property[@name='loginURL']");
            itemMap.put(TokenProperty.LOGINURL, element.attributeValue("value"));

            element = (Element) tokendoc.selectSingleNode("/SessionResponse/GetSession/Session/Property[@name='Principal']");
            itemMap.put(TokenProperty.PRINCIPAL, element.attributeValue("value"));

            element = (Element) tokendoc.selectSingleNode("/SessionResponse/GetSession/Session/Property[@name='Organization']");
            itemMap.put(TokenProperty.ORGANIZATION, element.attributeValue("value"));

            element = (Element) tokendoc.selectSingleNode("/SessionResponse/GetSession/Session/Property[@name='HostName']");
            itemMap.put(TokenProperty.HOSTNAME, element.attributeValue("value"));

            element = (Element) tokendoc.selectSingleNode("/SessionResponse/GetSession/Session/Property[@name='AuthType']");
            itemMap.put(TokenProperty.AUTHTYPE, element.attributeValue("value"));

            element = (Element) tokendoc.selectSingleNode("/SessionResponse/GetSession/Session/Property[@name='Host']");
            itemMap.put(TokenProperty.HOST, element.attributeValue("value"));

            //final closure
            http.getInputStream().close();
            http.disconnect();
            myLogger.debug("http disconnect!");

        } else {
            // A null or empty token is rejected before any network call.
            throw new NullPointerException("token is null");
        }
    }

    /**
     * get a token property read by init.
     *
     * @param item
     * @return
     */
    public String getProperty(TokenProperty item) {
        // Returns null for any property that init did not store, including every property before
        // init is called.
        try {
            return itemMap.get(item);
        } catch (Exception e) {
            myLogger.error(e.getLocalizedMessage(), e);
        }
        return null;
    }

    /**
     * create xml document to get token information.
     * @param token
     * @return
     */
    private String createRequestByToken(String token) {
        // Escapes &, < and > in the token so it cannot break the inner SessionRequest markup. The
        // CDATA section makes the outer RequestSet carry that inner request as text.
        String request =
                new StringBuilder().append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>")
                .append("<RequestSet vers=\"1.0\" svcid=\"session\" reqid=\"1\">")
                .append("<Request><![CDATA[")
                .append("<SessionRequest vers=\"1.0\" reqid=\"0\">")
                .append("<GetSession reset=\"true\">")
                .append("<SessionID>").append(token.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")).append("</SessionID>")
                .append("</GetSession>")
                .append("</SessionRequest>")
                .append("]]></Request>")
                .append("</RequestSet>")
                .toString();
        myLogger.debug("Create request by token [" + token + "] : " + request);
        return request;
    }
}
