/*
 * Apache SSLSocketFactory whose sockets come from its own TLS SSLContext, set up with the
 * platform's default key and trust managers; the truststore only reaches the superclass
 * constructor. Sockets layered over an existing connection are checked against the host by the
 * inherited hostname verifier.
 */
package com.tapjoy;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class TrustingSocketFactory extends SSLSocketFactory {

	/**
	 * Field initializers run after super(truststore) returns, so the context exists by the time
	 * the constructor body calls init.
	 */
	SSLContext sslContext = SSLContext.getInstance("TLS");
	
	public TrustingSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
		super(truststore);
		
		// use the platform's default trust managers
		sslContext.init(null, null, null);
	}

	@Override
	public Socket createSocket() throws IOException {
		
		return sslContext.getSocketFactory().createSocket();
	}

	@Override
    public Socket createSocket(
	    Socket socket,
	    String host,
	    int port,
	    boolean autoClose) throws IOException {
		
    	SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
    	// verify throws if the peer certificate does not match host, so the caller gets an
    	// exception instead of the socket.
    	getHostnameVerifier().verify(host, sslSocket);
    	return sslSocket;
    }
}
