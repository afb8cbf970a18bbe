package com.meldavik.vms.auth.ldap;

import com.meldavik.vms.util.crypto.CryptoUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * The socket factory JNDI uses for LDAPS connections (named by the "java.naming.ldap.factory.socket"
 * property, which calls the static {@link #getDefault()}): the JVM's trusted certificates, limited to
 * the protocol and cipher suites the rest of the server allows.
 */
public class LdapSSLSocketFactory extends SSLSocketFactory {

    private final SSLSocketFactory delegate;

    public LdapSSLSocketFactory() {
        try {
            SSLContext context = SSLContext.getInstance(CryptoUtil.getEnabledProtocol());
            context.init(null, null, null);
            delegate = context.getSocketFactory();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot create the LDAPS socket factory", e);
        }
    }

    /**
     * Called by JNDI through reflection.
     */
    public static SocketFactory getDefault() {
        return new LdapSSLSocketFactory();
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return CryptoUtil.getAllowedCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return CryptoUtil.getAllowedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException {
        return configure(delegate.createSocket());
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return configure(delegate.createSocket(socket, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return configure(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return configure(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return configure(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return configure(delegate.createSocket(address, port, localAddress, localPort));
    }

    private static Socket configure(Socket socket) {
        SSLSocket sslSocket = (SSLSocket) socket;
        sslSocket.setEnabledProtocols(new String[] {CryptoUtil.getEnabledProtocol()});
        sslSocket.setEnabledCipherSuites(CryptoUtil.getAllowedCipherSuites());
        return sslSocket;
    }
}
