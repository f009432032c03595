/*
 * Supplies TLS sockets to Apache HttpClient. A lazily built SSLContext uses BtwTrustManager for
 * chain checks. Every socket returned by connectSocket or by the createSocket forms that take a
 * host is then checked against that host name with a strict verifier. The no-argument createSocket
 * leaves host checking to connectSocket, which connects it first.
 */
package dorlato.codeguard.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.StrictHostnameVerifier;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class BtwSSLSocketFactory implements SocketFactory, LayeredSocketFactory {
	
	private SSLContext sslcontext =null;
	private final X509HostnameVerifier hostnameVerifier = new StrictHostnameVerifier();
	
	private SSLContext createEasySSLContext() throws IOException {
		try {
			TrustManager[] trustManagers = { new BtwTrustManager() };
			SSLContext context = SSLContext.getInstance("TLS");

			context.init(null, trustManagers, new SecureRandom());

			return context;
		} 
		catch (Exception e) {
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * Built on first use and reused afterwards; not synchronized, so concurrent first calls may
	 * each build a context.
	 */
	private SSLContext getSSLContext() throws IOException {
		if (this.sslcontext == null) {
			this.sslcontext = createEasySSLContext();
		}
		return this.sslcontext;
	}

	public Socket connectSocket(Socket sock,String host,int port,InetAddress localAddress,int localPort,HttpParams params) 
	throws IOException,UnknownHostException,ConnectTimeoutException {
		
		int connTimeout = HttpConnectionParams.getConnectionTimeout(params);
		int soTimeout = HttpConnectionParams.getSoTimeout(params);
		
		InetSocketAddress remoteAddress = new InetSocketAddress(host, port);
		// A passed-in socket must already be an SSLSocket, or the cast throws ClassCastException.
		SSLSocket sslsock = (SSLSocket) ((sock != null) ? sock: createSocket());
		
		// Binds only when a local address or a positive port is given; a negative port paired with
		// an address becomes 0, letting the system choose.
		if ((localAddress != null) || (localPort > 0)) {
			if (localPort < 0) {
				localPort = 0;
			}
			InetSocketAddress isa = new InetSocketAddress(localAddress, localPort);
			sslsock.bind(isa);
		}
		
		// A connect timeout of 0 waits without limit, as Socket.connect defines.
		sslsock.connect(remoteAddress,connTimeout);
		sslsock.setSoTimeout(soTimeout);
		return verifyHost(sslsock, host);
	}

	// the chain is checked by BtwTrustManager; the certificate must also name the host
	private Socket verifyHost(Socket sock, String host) throws IOException {
		try {
			// On a name mismatch the socket is closed before the exception is rethrown, so the
			// caller never receives an unverified connection.
			hostnameVerifier.verify(host, (SSLSocket) sock);
		} catch (IOException e) {
			sock.close();
			throw e;
		}
		return sock;
	}
	
	public Socket createSocket() throws IOException {
		SSLSocketFactory factory = getSSLContext().getSocketFactory();
		return factory.createSocket();
	}

	public Socket createSocket(Socket sock, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
		SSLSocketFactory factory = getSSLContext().getSocketFactory();
		return verifyHost(factory.createSocket(sock, host, port, autoClose), host);
	}
	
	/**
	 * All instances compare equal and share one hash code, so any two factories count as the same
	 * in maps and comparisons.
	 */
	public boolean equals(Object obj) {
		return (obj != null) && obj.getClass().equals(BtwSSLSocketFactory.class);
	}
	
	public int hashCode() {
		return BtwSSLSocketFactory.class.hashCode();
	}

	public Socket createSocket(String host, int port) throws IOException {
		SSLSocketFactory factory = getSSLContext().getSocketFactory();
		return verifyHost(factory.createSocket(host,port), host);
	}

	/**
	 * Reports every socket as secure, whatever is passed.
	 */
	public boolean isSecure(Socket sock) throws IllegalArgumentException {
		return true;
	}

}
