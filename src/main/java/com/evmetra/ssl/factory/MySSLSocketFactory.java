/*
 * SSL socket factory built from one JKS key store file, which supplies both the local key material
 * and the trusted certificates. Callers set the file and its password, and optionally the
 * client-auth flag and a handshake listener, then call init to build the TLS context. Each
 * createSocket overload delegates to that context's factory, then applies the flag and the
 * listener to the new socket. Because the flag and listener are read at socket creation, changing
 * them affects later sockets, while the key store is read only when init runs. init logs and
 * swallows failures, so after a bad file or password the context stays null and the first socket
 * or cipher-suite call fails.
 */
package com.evmetra.ssl.factory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyStore;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MySSLSocketFactory extends SSLSocketFactory {

    private Logger myLogger = LoggerFactory.getLogger(MySSLSocketFactory.class);
    private File certFile;
    private String certPassWord;
    /**
     * Null until init succeeds; every socket and cipher-suite method dereferences it.
     */
    private SSLContext ctx = null;
    /**
     * Passed to setNeedClientAuth on each socket created; false by default.
     */
    private Boolean peerAuth = false;
    /**
     * Optional; when it is null, sockets are returned without a listener attached.
     */
    private HandshakeCompletedListener myHandshakeCompletedListener;

    /**
     * @return the myHandshakeCompletedListener
     */
    public HandshakeCompletedListener getMyHandshakeCompletedListener() {
        myLogger.debug("getMyHandshakeCompletedListener : " + myHandshakeCompletedListener.toString());
        return myHandshakeCompletedListener;
    }

    /**
     * @param myHandshakeCompletedListener the myHandshakeCompletedListener to
     * set
     */
    public void setMyHandshakeCompletedListener(HandshakeCompletedListener myHandshakeCompletedListener) {
        myLogger.debug("setMyHandshakeCompletedListener : " + myHandshakeCompletedListener.toString());
        this.myHandshakeCompletedListener = myHandshakeCompletedListener;
    }

    /**
     * @return the certFile
     */
    public File getCertFile() {
        myLogger.debug("getCertFile : " + certFile);
        return certFile;
    }

    /**
     * @param file the certFile to set
     */
    public void setCertFile(File file) {
        // Records only the name here; the file is opened when init runs.
        myLogger.debug("setCertFile : " + file.getName());
        certFile = file;
    }

    /**
     * @return the certPassWord
     */
    public String getCertPassWord() {
        // Logs a fixed mask instead of the password value.
        myLogger.debug("getCertPassWord : ******");
        return certPassWord;
    }

    /**
     * @param password the certPassWord to set
     */
    public void setCertPassWord(String password) {
        myLogger.debug("setCertPassWord : ******");
        certPassWord = password;

    }

    
    /**
     * @return the peerAuth
     */
    public Boolean getPeerAuth() {
        myLogger.debug("getPeerAuth : " + peerAuth);
        return peerAuth;
    }

    /**
     * @param peerAuth the peerAuth to set
     */
    public void setPeerAuth(Boolean peerAuth) {
        myLogger.debug("setPeerAuth : " + peerAuth);
        this.peerAuth = peerAuth;
    }

    public MySSLSocketFactory() {
        myLogger.debug(">>>>>>>>>>>>Create MySSLSocketFactory");
    }

    /**
     * Loads the key store from certFile with certPassWord and feeds it to both the key managers
     * (what this side presents) and the trust managers (which peers it accepts). The null random
     * source lets the context use its default. Call it after setCertFile and setCertPassWord and
     * before creating any socket.
     */
    public void init() {
        try {
            myLogger.debug("init ssl socket factory!");
            ctx = SSLContext.getInstance("TLS");
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
            TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
            KeyStore ks = KeyStore.getInstance("JKS");
            ks.load(new FileInputStream(certFile), certPassWord.toCharArray());
            kmf.init(ks, certPassWord.toCharArray());
            tmf.init(ks);
            ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        } catch (Exception e) {
            myLogger.error(e.getLocalizedMessage(), e);
        }
    }

    /**
     * Returns the context's plain factory, which applies neither the client-auth flag nor the
     * listener that this class's createSocket methods add.
     */
    public SSLSocketFactory GetSSLSocketFactory() {
        return ctx.getSocketFactory();
    }

    @Override
    public String[] getDefaultCipherSuites() {
        // Both cipher-suite lists come from the TLS context built in init, not from the platform
        // default factory.
        return ctx.getDefaultSSLParameters().getCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return ctx.getSupportedSSLParameters().getCipherSuites();
    }

    /**
     * Layers TLS over an already connected socket. Unlike the other overloads, it leaves address
     * reuse unchanged.
     */
    @Override
    public Socket createSocket(Socket s, String host, int port,
            boolean autoClose) throws IOException {
        SSLSocket ssl = (SSLSocket) ctx.getSocketFactory().createSocket(s, host, port, autoClose);
        // Per the SSLSocket contract, this flag only has effect when the socket runs in server
        // mode.
        ssl.setNeedClientAuth(peerAuth);

        if (null != myHandshakeCompletedListener) {
            ssl.addHandshakeCompletedListener(myHandshakeCompletedListener);
        }
        return ssl;
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        // Connects to the host and port through the context's factory, then applies the same flag,
        // reuse setting and listener as the other address-based overloads.
        SSLSocket ssl = (SSLSocket) ctx.getSocketFactory().createSocket(host, port);
        ssl.setNeedClientAuth(peerAuth);
        ssl.setReuseAddress(true);
        if (null != myHandshakeCompletedListener) {
            ssl.addHandshakeCompletedListener(myHandshakeCompletedListener);
        }
        return ssl;
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        SSLSocket ssl = (SSLSocket) ctx.getSocketFactory().createSocket(host, port);
        ssl.setNeedClientAuth(peerAuth);//设置客户端认证
        ssl.setReuseAddress(true);
        if (null != myHandshakeCompletedListener) {
            ssl.addHandshakeCompletedListener(myHandshakeCompletedListener);
        }
        return ssl;
    }

    @Override
    public Socket createSocket(String host, int port,
            InetAddress localHost, int localPort) throws IOException,
            UnknownHostException {
        SSLSocket ssl = (SSLSocket) ctx.getSocketFactory().createSocket(host, port, localHost, localPort);
        ssl.setNeedClientAuth(peerAuth);
        ssl.setReuseAddress(true);
        if (null != myHandshakeCompletedListener) {
            ssl.addHandshakeCompletedListener(myHandshakeCompletedListener);
        }
        return ssl;
    }

    @Override
    public Socket createSocket(InetAddress address, int port,
            InetAddress localAddress, int localPort) throws IOException {
        SSLSocket ssl = (SSLSocket) ctx.getSocketFactory().createSocket(address, port, localAddress, localPort);
        ssl.setNeedClientAuth(peerAuth);
        ssl.setReuseAddress(true);
        if (null != myHandshakeCompletedListener) {
            ssl.addHandshakeCompletedListener(myHandshakeCompletedListener);
        }
        return ssl;
    }
}
