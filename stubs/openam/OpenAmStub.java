/*
 * Stand-in for the OpenAM server, which can't be had here. It is not OpenAM: it serves only what this library calls.
 * - HTTPS on 443, /amserver/UI/Login: a certificate login (the client certificate must be trusted by server.jks).
 *   It issues a fresh token, remembers it with the certificate's CN and answers 302 with the iPlanetDirectoryPro cookie.
 * - HTTP on 56060, POST /amserver/sessionservice: answers GetSession for the tokens it issued.
 * Start: java stubs/openam/OpenAmStub.java [loopback address], from the repo root.
 */
package openam;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public final class OpenAmStub {

    private static final String PASSWORD = "changeit";
    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();
    /** Issued token -> its Session element. */
    private static final Map<String, String> SESSIONS = new ConcurrentHashMap<>();
    private static boolean started = false;

    public static void main(String[] args) throws Exception {
        String address = args.length > 0 ? args[0] : "127.0.0.1";
        start(address);
        System.out.println("OpenAM stand-in on " + address + ":443 and :56060");
    }

    /** Starts both services on the given loopback address; a second call in one JVM does nothing. */
    public static synchronized void start(String address) throws Exception {
        if (started) {
            return;
        }
        HttpsServer login = HttpsServer.create(new InetSocketAddress(address, 443), 0);
        login.setHttpsConfigurator(new HttpsConfigurator(sslContext()) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters ssl = getSSLContext().getDefaultSSLParameters();
                ssl.setNeedClientAuth(true);
                params.setSSLParameters(ssl);
            }
        });
        login.createContext("/amserver/UI/Login", OpenAmStub::login);
        login.start();

        HttpServer sessions = HttpServer.create(new InetSocketAddress(address, 56060), 0);
        sessions.createContext("/amserver/sessionservice", OpenAmStub::getSession);
        sessions.start();
        started = true;
    }

    private static SSLContext sslContext() throws Exception {
        KeyStore ks = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream("stubs/openam/server.jks")) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return ctx;
    }

    private static void login(HttpExchange exchange) throws IOException {
        X509Certificate cert = (X509Certificate) ((HttpsExchange) exchange).getSSLSession().getPeerCertificates()[0];
        String cn = "";
        try {
            for (Rdn rdn : new LdapName(cert.getSubjectX500Principal().getName()).getRdns()) {
                if (rdn.getType().equalsIgnoreCase("CN")) {
                    cn = rdn.getValue().toString();
                }
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
        StringBuilder random = new StringBuilder();
        for (int i = 0; i < 40; i++) {
            random.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        String token = "AQIC" + random + "@AAJTSQACMDE#";

        String dn = "uid=" + cn + ",ou=people,dc=portal,dc=example";
        String host = exchange.getLocalAddress().getHostString();
        String client = exchange.getRemoteAddress().getAddress().getHostAddress();
        // Entries are never removed, so every issued token stays valid for the JVM's life, unlike
        // OpenAM, whose sessions end on logout and on idle or maximum timeout.
        SESSIONS.put(token, "<Session sid=\"" + token + "\" cid=\"" + dn + "\" cdomain=\"dc=portal,dc=example\">"
                + property("UserId", dn) + property("AuthIssuer", host) + property("loginURL", "/amserver/UI/Login")
                + property("Principal", dn) + property("Organization", "dc=portal,dc=example")
                + property("HostName", exchange.getRemoteAddress().getHostString()) + property("AuthType", "Cert")
                + property("Host", client) + "</Session>");

        String target = "/";
        String query = exchange.getRequestURI().getRawQuery();
        // Only goto is read; module and other parameters are ignored, unlike OpenAM, which picks
        // the authentication module from module.
        for (String param : query == null ? new String[0] : query.split("&")) {
            if (param.startsWith("goto=")) {
                target = URLDecoder.decode(param.substring(5), "UTF-8");
            }
        }
        exchange.getResponseHeaders().add("Set-Cookie", "iPlanetDirectoryPro=" + URLEncoder.encode(token, "UTF-8") + "; Path=/");
        exchange.getResponseHeaders().add("Location", target);
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    private static String property(String name, String value) {
        return "<Property name=\"" + name + "\" value=\"" + value + "\"/>";
    }

    private static void getSession(HttpExchange exchange) throws IOException {
        String session;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            Document requestSet = factory.newDocumentBuilder().parse(exchange.getRequestBody());
            String request = requestSet.getElementsByTagName("Request").item(0).getTextContent();
            Document sessionRequest = factory.newDocumentBuilder().parse(new ByteArrayInputStream(request.getBytes(StandardCharsets.UTF_8)));
            // Whatever the SessionRequest asks, the answer is GetSession for its SessionID, unlike
            // OpenAM's session service, which also handles requests such as DestroySession and
            // Logout.
            session = SESSIONS.get(sessionRequest.getElementsByTagName("SessionID").item(0).getTextContent());
        } catch (Exception e) {
            throw new IOException(e);
        }
        String body = "<ResponseSet vers=\"1.0\" svcid=\"session\" reqid=\"1\"><Response><![CDATA["
                + "<SessionResponse vers=\"1.0\" reqid=\"0\"><GetSession>"
                + (session != null ? session : "<Exception>Invalid session ID.</Exception>")
                + "</GetSession></SessionResponse>]]></Response></ResponseSet>";
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
