/*
 * A LayeredSocketFactory for Apache HttpClient that, when asked to layer TLS over a connection,
 * opens a new TLS socket to the target host and port instead. It leaves only protocols not named
 * "SSL…" enabled, tries to set the SNI host name by reflection, and checks the certificate against
 * the host name before returning the socket. isSecure treats a socket as secure when it is a
 * connected SSLSocket.
 */
package com.brirelia;

import android.net.SSLCertificateSocketFactory;
import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.ssl.StrictHostnameVerifier;
import org.apache.http.params.HttpParams;

public class TlsSniSocketFactory implements LayeredSocketFactory {
	private final static String TAG = "davdroid.SNISocketFactory";

	/**
	 * Shared by every connection; verify fails when the certificate's names don't match the target
	 * host.
	 */
	final static HostnameVerifier hostnameVerifier = new StrictHostnameVerifier();

	@Override
	public boolean isSecure(Socket socket) throws IllegalArgumentException {
		if (socket instanceof SSLSocket) {
			return ((SSLSocket)socket).isConnected();
		} else
			return false;
	}

	@Override
	public Socket createSocket() throws IOException {
		return null;
	}

	@Override
	public Socket createSocket(Socket socket, String target, int port, boolean autoClose) throws IOException, UnknownHostException {
		// The given socket is never reused; without autoClose the caller keeps responsibility for
		// it.
		if (autoClose)
			// we don't need the plaintext socket
			socket.close();

		// create the TLS (SSL) socket and connect
		SSLCertificateSocketFactory sslSocketFactory = (SSLCertificateSocketFactory)SSLCertificateSocketFactory.getDefault(0);
		// getDefault(0) means no handshake timeout; an unresolvable target throws
		// UnknownHostException.
		SSLSocket ssl = (SSLSocket)sslSocketFactory.createSocket(InetAddress.getByName(target), port);

		// enable all supported TLS protocols
		ssl.setEnabledProtocols(tlsProtocols(ssl.getSupportedProtocols()));

		// set SNI host name via reflection
		Log.d(TAG, "No documented SNI support on Android <4.2, trying with reflection");
		try {
			// Any failure here is logged and the connection continues without SNI.
			java.lang.reflect.Method setHostnameMethod = ssl.getClass().getMethod("setHostname", String.class);
			setHostnameMethod.invoke(ssl, target);
		} catch (Exception e) {
			Log.w(TAG, "SNI not useable", e);
		}

		// verify hostname and certificate
		SSLSession session = ssl.getSession();
		// getSession completes the handshake if it has not run yet.
		if (!hostnameVerifier.verify(target, session))
			throw new SSLPeerUnverifiedException("Cannot verify hostname: " + target);

		Log.i(TAG, "Established " + session.getProtocol() + " connection with " + session.getPeerHost() + " using " + session.getCipherSuite());

		return ssl;
	}

	/**
	 * Example: {"SSLv3", "TLSv1", "TLSv1.2"} becomes {"TLSv1", "TLSv1.2"}.
	 */
	private static String[] tlsProtocols(String[] protocols) {
		List<String> result = new ArrayList<String>();
		for (String protocol : protocols)
			if (!protocol.startsWith("SSL"))
				result.add(protocol);
		return result.toArray(new String[result.size()]);
	}


	@Override
	public Socket connectSocket(Socket socket, String target, int port, InetAddress localAddress, int localPort, HttpParams httpParams) throws IOException {
		return null;
	}

}
