/*
 * Wires the library end to end for a manual run and for the tests. webApp and startJetty build and
 * start a servlet container whose page sits behind Filter4MAAS. tokenHandler and tokenTimer set up
 * the certificate login and its refresher, and dispatch with call sends one SOAP request through a
 * JAX-WS Service whose handler resolver adds the token. main runs these in that order, then reads
 * the session details for its token. Every caller pairs tokenTimer with timer.destory() and later
 * stops Jetty. No login server is started here; the tests call OpenAmStub.start before using these
 * helpers.
 */
package com.evmetra.example;

import com.evmetra.filter.Filter4MAAS;
import com.evmetra.ssl.factory.MySSLSocketFactory;
import com.evmetra.ssl.factory.SimpleHandshakeListener;
import com.evmetra.token.TokenHandler;
import com.evmetra.token.TokenInfo;
import com.evmetra.token.TokenProperty;
import com.evmetra.token.TokenTimerHandler;
import com.evmetra.ws.handler.MyHandlerResolver;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.util.Collections;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.ws.Dispatch;
import javax.xml.ws.Service;
import javax.xml.ws.soap.SOAPBinding;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Starts the library as a caller and a servlet container would, against OpenAM (here its stand-in,
 * stubs/openam/OpenAmStub.java) at the host given as args[0], default localhost.
 */
public final class Example {

    /**
     * The same name must reach addPort and createDispatch, because the Dispatch is built for the
     * port that was added under that name.
     */
    private static final QName PORT = new QName("urn:example", "UserPort");

    public static void main(String[] args) throws Exception {
        // The one host names the login server for the filter, the certificate login and the
        // session lookup alike.
        String amHost = args.length > 0 ? args[0] : "localhost";
        Server jetty = startJetty(webApp(amHost));
        TokenTimerHandler timer = tokenTimer(tokenHandler(amHost, "changeit"));
        try {
            System.out.println(call(dispatch(timer)));
            TokenInfo info = timer.getTokenInfo();
            // init(token) must run before getProperty, since it fetches the token's session;
            // TokenTest shows the timer's TokenInfo already carries the host.
            info.init(timer.getToken());
            System.out.println("USERID: " + info.getProperty(TokenProperty.USERID));
            System.out.println("AUTHTYPE: " + info.getProperty(TokenProperty.AUTHTYPE));
        } finally {
            // Runs even when the call fails, so the timer is shut down and port 8080 is freed for
            // a later run.
            timer.destory();
            jetty.stop();
        }
    }

    /** The host application: Filter4MAAS on /* in front of the SOAP page at /ws. */
    public static ServletContextHandler webApp(String amHost) {
        // SESSIONS turns on HttpSession support, which UserPage needs for getSession and which the
        // tests rely on for the session cookie.
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        // With REQUEST only, the filter runs for requests coming from clients, not for forwards,
        // includes or error dispatches inside the container.
        FilterHolder filter = context.addFilter(Filter4MAAS.class, "/*", EnumSet.of(DispatcherType.REQUEST));
        // The tests expect the login redirect for a tokenless request to point at this host on
        // port 443.
        filter.setInitParameter("CertLogin", amHost);
        // UserPage reads the session attribute maasUser, the same value set here; the tests find
        // the user there once the filter has run.
        filter.setInitParameter("MaasUserID", "maasUser");
        context.addServlet(new ServletHolder(new UserPage()), "/ws");
        return context;
    }

    /** The servlet container: Jetty on 127.0.0.1:8080. */
    public static Server startJetty(ServletContextHandler context) throws Exception {
        // Binds to the loopback interface only, on a fixed port. start fails while another server
        // in the JVM still holds port 8080, which is why each test class stops its own in
        // @AfterClass.
        Server server = new Server(new InetSocketAddress("127.0.0.1", 8080));
        server.setHandler(context);
        server.start();
        return server;
    }

    /** The certificate login to OpenAM, with the client key and trust in stubs/openam/client.jks. */
    public static TokenHandler tokenHandler(String amHost, String keystorePassword) throws MalformedURLException {
        MySSLSocketFactory msf = new MySSLSocketFactory();
        // The relative path resolves against the working directory, so runs must start from the
        // directory that holds stubs.
        msf.setCertFile(new File("stubs/openam/client.jks"));
        msf.setCertPassWord(keystorePassword);
        msf.setMyHandshakeCompletedListener(new SimpleHandshakeListener());
        // init comes after the file, password and listener are set. A wrong password does not make
        // this method throw; TokenTest expects getToken to return null instead.
        msf.init();
        TokenHandler tokenHandler = new TokenHandler();
        tokenHandler.setMsf(msf);
        tokenHandler.setAmHost(amHost);
        return tokenHandler;
    }

    public static TokenTimerHandler tokenTimer(TokenHandler tokenHandler) {
        TokenTimerHandler timer = new TokenTimerHandler();
        timer.setTokenHandler(tokenHandler);
        // Lowers the fast interval from its default of 15, the value TokenTest reads before any
        // accepted set; there, 0 is refused and 60 accepted.
        timer.setTokenUpdateFastTime(1L);
        timer.init();
        return timer;
    }

    /** A JAX-WS Dispatch to the SOAP page, through a Service that sends the token as a cookie. */
    public static Dispatch<Source> dispatch(TokenTimerHandler timer) {
        MyHandlerResolver resolver = new MyHandlerResolver();
        // The resolver is given the timer, and MyHandlerResolverTest finds that timer's
        // URL-encoded token in the iPlanetDirectoryPro cookie of each call.
        resolver.setTokenHandler(timer);
        Service service = Service.create(new QName("urn:example", "UserService"));
        // Set before createDispatch, because JAX-WS applies a handler resolver only to dispatches
        // and proxies created after it is set.
        service.setHandlerResolver(resolver);
        // SOAP 1.1 over HTTP matches the envelope namespace and text/xml type that UserPage
        // answers with.
        service.addPort(PORT, SOAPBinding.SOAP11HTTP_BINDING, "http://127.0.0.1:8080/ws");
        // In PAYLOAD mode the caller passes and gets back only the body's content; JAX-WS adds and
        // strips the envelope.
        return service.createDispatch(PORT, Source.class, Service.Mode.PAYLOAD);
    }

    public static String call(Dispatch<Source> dispatch) throws TransformerException {
        // The payload is fixed; UserPage never reads the request body, so any payload would get
        // the same answer.
        Source reply = dispatch.invoke(new StreamSource(new StringReader("<whoami xmlns=\"urn:example\"/>")));
        StringWriter out = new StringWriter();
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        // Without the declaration the text starts at the element, for example <user
        // xmlns="urn:example" cookie="iPlanetDirectoryPro=...">alice</user>, which the tests
        // search as plain text.
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        transformer.transform(reply, new StreamResult(out));
        return out.toString();
    }

    /** The page: a SOAP reply naming the session's user and the cookies that came with the request. */
    public static class UserPage extends HttpServlet {
        /**
         * Overriding service itself gives every HTTP method the same reply.
         */
        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
            // getSession() creates a session when none exists; if the filter stored no user, the
            // reply carries the text null.
            String user = (String) request.getSession().getAttribute("maasUser");
            // All Cookie headers are joined with "; ", so the two headers A=1 and B=2 give
            // cookie="A=1; B=2", and no header gives an empty attribute.
            String cookies = String.join("; ", Collections.list(request.getHeaders("Cookie")));
            response.setContentType("text/xml; charset=utf-8");
            response.getWriter().write("<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body>"
                    + "<user xmlns=\"urn:example\" cookie=\"" + cookies + "\">" + user + "</user></S:Body></S:Envelope>");
        }
    }
}
