/*
 * Handshake listener that logs the subject name of each certificate in the peer chain and then in
 * the local chain. MySSLSocketFactory attaches it to every socket it creates once it is set as the
 * factory's listener.
 */
package com.evmetra.ssl.factory;

import java.security.cert.X509Certificate;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleHandshakeListener implements HandshakeCompletedListener {

    private Logger myLogger = LoggerFactory.getLogger(SimpleHandshakeListener.class);

    public SimpleHandshakeListener() {
        myLogger.debug("SimpleHandshakeListener");
    }

    @Override
    public void handshakeCompleted(HandshakeCompletedEvent event) {
        // getPeerCertificates throws when the peer was not authenticated, and getLocalCertificates
        // returns null when none were sent. Either case stops the logging there; the catch logs
        // the exception instead, and the handshake itself is unaffected.
        try {
            for (int i = 0; i < event.getPeerCertificates().length; i++) {
                myLogger.debug("Peer cert info : " + ((X509Certificate) event.getPeerCertificates()[i]).getSubjectDN().getName());
            }
            for (int i = 0; i < event.getLocalCertificates().length; i++) {
                myLogger.debug("Locale cert info : " + ((X509Certificate) event.getLocalCertificates()[i]).getSubjectDN().getName());
            }

        } catch (Exception e) {
            myLogger.error(e.getLocalizedMessage(), e);
        }
    }
}
