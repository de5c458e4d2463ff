/*
 * Drives a session-based HTTP or HTTPS link to a server. The constructor builds one fixed URL from
 * the host, port and servlet path, and runs makeConnection. That step requires a SessionId header
 * in the response, derives the session token and reads the first byte of the reply. After that,
 * bytes written to the driver collect in the inner fURLOutputStream. Each flush goes through
 * doFlush and actualFlush, which open a fresh handler per request and send the token in the
 * Connection-Type header. The request URL, the SSL factory and the three cookie fields are shared
 * by these methods, so makeConnection must succeed before any flush can reach the right session.
 */
package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.drivers.http.HttpHeaderDefinitions;
import com.zalvavio.foundation.drivers.jdk.URLHandler.fHTTPResponse;
import com.zalvavio.foundation.drivers.jdk.URLHandler.fURLHandler;
import com.zalvavio.foundation.drivers.jdk.fJDKHelper;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.io.fConnectionSettings;
import com.zalvavio.foundation.security.fLoginContext;
import com.zalvavio.foundation.security.fLoginContextSSLAttributes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Enumeration;
import java.util.StringTokenizer;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocketFactory;

/**
 * This class control drivers for connections via an HTTP or HTTPS
 */
public class fURLDriver extends fDriver {

	/**
	 * Appended to every servlet path in the constructor, so setHTTPURLParameter only affects
	 * drivers constructed after it is called.
	 */
	private static String sMyServletParam = "";
	/**
	 * With 6 retries and a 500 ms sleep, actualFlush gives up on the seventh ConnectException,
	 * after about 3.5 seconds of sleeping.
	 */
	private static final int sMyRetryCount = 6;
	private static final int sMyRetrySleep = 500;
	/**
	 * Read timeout in milliseconds, two minutes, applied to the initial handler and to each
	 * per-request handler.
	 */
	private static final int sReadTimeout = 120000;

	/**
	 * myCookie holds the session token from the SessionId header, myRequestCookie is that token
	 * prefixed for the Connection-Type header, and myHTTPCookie holds third-party cookies replayed
	 * in the Cookie header.
	 */
	private String myCookie, myRequestCookie, myHTTPCookie;
	private URL request;
	private fURLHandler con;
	/**
	 * Stays null unless SSL attributes were given with a keystore path, a truststore path or a
	 * protocol, and isSecure reports exactly this.
	 */
	private final SSLSocketFactory mySSLSocketFactory;


	/**
	 * @param host The IP address of the fServer we are connecting to
	 * @param port The port of the fServer we are connecting to
	 * @param servletParam The HTTP or HTTPS servlet details to connect to
	 * @param lcxt The login context to use
	 * @param sslAttrs The SSL attributes, or null for plain HTTP
	 * @throws CertificateException 
	 * @throws UnrecoverableKeyException 
	 * @throws NoSuchAlgorithmException 
	 * @throws fException 
	 * @throws IOException 
	 */
	public fURLDriver(String host, int port, String servletParam, fLoginContext lcxt, fLoginContextSSLAttributes sslAttrs) throws fException, CertificateException, UnrecoverableKeyException, NoSuchAlgorithmException, IOException, KeyManagementException, KeyStoreException {
		super(lcxt);
		// Installed before connecting, so every write lands in the buffering stream, which only
		// reaches the server through doFlush.
		setOutputStream(createOutputStream(new fURLOutputStream()));
		// The ID remains "Not Connected" unless makeConnection succeeds and it is replaced with
		// host:port.
		super.setID("Not Connected");
		String protocol = "http";
		setProtocolIdentifier(fConnectionDetails.PROTOCOL_IDENTIFIER.nhp);

		fCustomSSLSocketFactory factory = null;

		if ( sslAttrs != null ) {
			protocol = "https";
			setProtocolIdentifier(fConnectionDetails.PROTOCOL_IDENTIFIER.nhps);

			if ( sslAttrs.getKeyStorePath() != null || sslAttrs.getTrustStorePath() != null || sslAttrs.getProtocol() != null ) {
				factory = new fCustomSSLSocketFactory(sslAttrs.getKeyStorePath(), sslAttrs.getKeyStorePass(),
						sslAttrs.getKeyStoreCert(), sslAttrs.getTrustStorePath(), sslAttrs.getTrustStorePass(),
						sslAttrs.getProtocol(), sslAttrs.getEnabledCiphers());
			}
		}

		mySSLSocketFactory = factory;


		if (fConstants.logger.isInfoEnabled())
			debugLog("URL Driver initialisation started: " +
					"Protocol : " + getProtocolIdentifier() +
					" Server : " + host +
					" Port : " + port
					);

		try {
			// With a null servletParam only the static suffix is used, e.g. "/svc" plus an empty
			// suffix gives the path "/svc".
			String param = "";
			if (servletParam == null)
				param = sMyServletParam;
			else
				param = servletParam + sMyServletParam;

			request = new URL(protocol,host,port,param);

			if (fConstants.logger.isInfoEnabled())
				debugLog("URL Driver configuring remote connection object");

			// This long-lived handler is used only for the initial connect, setTimeout and close;
			// each flush builds its own handler.
			con = fJDKHelper.getURLHandler(request, mySSLSocketFactory);
			con.setRequestProperty("Connection-Type", HttpHeaderDefinitions.ConnectionType.connect.toString());
			con.setDoOutput(true);
			con.setUseCaches(false);
			con.setReadTimeOut(sReadTimeout);

		} catch ( Throwable e ) {
			// Any setup failure aborts the partly built handler and is rethrown wrapped in
			// fException.
			fConstants.logger.error(e);
			if ( con != null )
				con.abort();
			throw new fException("Driver failure", e);
		}

		try {
			long now = fTimer.currentTimeMillis();
			makeConnection();

			if (fConstants.logger.isInfoEnabled())
				debugLog("URL Driver time taken to establish physical connection with host " + (fTimer.currentTimeMillis() - now) + "ms, Cookie=" + myCookie);

			super.setID(host + ":" + port);
		} catch( Throwable e ) {
			con.abort();

			// An IOException whose cause is an SSLException is rethrown with that cause directly,
			// so callers see the SSL error rather than the wrapper.
			if ( e instanceof IOException ) {
				fConstants.logger.error("Failed to initialise fURLDriver for " + host + ":" + port + "/ssl=" + (sslAttrs!=null) + " with LoginContext=" + lcxt + ". Ensure the interface you are connecting to is an " + getProtocolIdentifier() + " interface - " + e);
				if ( e.getCause() != null && e.getCause() instanceof SSLException ) {
					throw new fException( e.getCause() );
				}
			} else {
				fConstants.logger.error( e );
			}

			throw new fException( e );
		}
	}


	/*
	 * (non-Javadoc)
	 * @see com.zalvavio.foundation.drivers.fDriver#isSecure()
	 */
	@Override
	public boolean isSecure() {
		// HTTPS with no custom keystore, truststore or protocol still returns false here.
		return mySSLSocketFactory != null;
	}


	/*
	 * (non-Javadoc)
	 * @see com.zalvavio.foundation.drivers.fDriver#isRequireClientAuth()
	 */
	@Override
	public boolean isRequireClientAuth() {
		return false;
	}


	/*
	 * (non-Javadoc)
	 * @see com.zalvavio.foundation.drivers.fDriver#supportAsyncReading()
	 */
	@Override
	public boolean supportAsyncReading() {
		return false;
	}


	/*
	 * (non-Javadoc)
	 * @see com.zalvavio.foundation.drivers.fDriver#supportAsyncWriting()
	 */
	@Override
	public boolean supportAsyncWriting() {
		return false;
	}


	/*
	 * (non-Javadoc)
	 * @see com.zalvavio.foundation.drivers.fDriver#getLocalPort()
	 */
	@Override
	public int getLocalPort() {
		return 0;
	}


	/*
	 * (non-Javadoc)
	 * @see com.zalvavio.foundation.drivers.fDriver#getTimeout()
	 */
	@Override
	public int getTimeout() {
		return 0;
	}

	/**
	 * Set the HTTP parameter
	 * 
	 * @param n the parameter to set
	 */
	public static void setHTTPURLParameter(String n) {
		sMyServletParam = n;
	}

	/**
	 * Get connection details for this driver
	 * 
	 * @return the connection details
	 */
	@Override
	public fConnectionDetails getConnectionDetails() {
		// Built once and cached; if the host or port cannot be read, they stay null and 0 with the
		// plain-HTTP identifier.
		if ( myConnDet == null ) {
			String host = null;
			int port = 0;
			fConnectionDetails.PROTOCOL_IDENTIFIER proto = fConnectionDetails.PROTOCOL_IDENTIFIER.nhp;
			try {
				host = request.getHost();
			} catch ( Exception ee ) {}
			try {
				port = request.getPort();
				proto = getProtocolIdentifier();
			} catch ( Exception ee ) {}

			myConnDet = new fConnectionDetails(proto, host, port, "");
		}

		return myConnDet;
	}

	@Override
	public void setTimeout(int timeout) {
		// Only the long-lived handler gets this connect timeout; the per-request handlers in
		// actualFlush set only the read timeout.
		con.setConnectTimeOut(timeout);
	}

	@Override
	public String getId() {
		return myID;
	}

	@Override
	public String getLocalId() {
		return myLocalID;
	}

	/**
	 * Close the connection
	 */
	@Override
	public void close() throws IOException, fException {
		if (fConstants.logger.isInfoEnabled())
			debugLog("URL Driver close() requested");

		if ( con != null ) {
			con.close();

			if ( fConstants.logger.isDebugEnabled() )
				fConstants.logger.debug("fURLDriver : closed httpURLConnection, client will now reconnect");
		}

		// The handler is closed first, then the buffering stream, then the superclass state.
		getOutputStream().close();
		super.close();
		fConstants.logger.info(getProtocolIdentifier() + " User " + getSubject() + " logged out.");
	}

	public String get3rdPartyCookies() {
		// The captured cookies are exposed only while the honour-third-party-cookies setting is
		// on.
		if ( fConnectionSettings.getHonour3rdPartyCookies() )
			return myHTTPCookie;
		else
			return null;
	}

	/**
	 * Connects to the server and establishes the session cookie
	 *
	 * @throws IOException 
	 */
	private void makeConnection() throws IOException {
		con.connect();

		//Handle the case of the response containing any 3rd party cookies, e.g. a header line such as:-
		//Set-Cookie:Foo=Bar;path=/webapp;path=/myapp;
		//The path attributes are dropped.
		if ( fConnectionSettings.getHonour3rdPartyCookies() ) {
			String cookies = null;
			String header = con.getHeaderField("Set-Cookie");
			// Only a header containing ";" is parsed, e.g. "Foo=Bar;path=/webapp;path=/myapp;"
			// becomes "Foo=Bar;", and a header with no semicolon is ignored.
			if ( header != null && header.indexOf(";") != -1 ) {
				StringTokenizer t = new StringTokenizer(header, ";");
				StringBuilder b = null;
				while( t.hasMoreElements() ) {
					String tok = t.nextToken().trim();
					// Tokens beginning with "path" are dropped, and each kept token is
					// re-terminated with ";".
					if ( !tok.startsWith("path") ) {
						if ( b == null )
							b = new StringBuilder(tok);
						else
							b.append(tok);

						b.append(";");
					}
				}
				if ( b != null )
					cookies = b.toString();
			}
			if ( cookies != null )
				myHTTPCookie = cookies;
		}

		// A missing SessionId header fails the connection with an IOException after the status
		// line is logged.
		myCookie = con.getHeaderField("SessionId");
		if ( myCookie == null ) {
			String rspCde = cookieProcessor();
			if ( fConstants.logger.isDebugEnabled() )
				fConstants.logger.debug("fURLDriver: Could not establish session cookie:" + rspCde);

			throw new IOException("Could not establish session cookie");
		}

		myCookie = myCookie.trim();
		// For a multi-valued header, only the first token that starts with the expected prefix is
		// kept. Tokens are not trimmed, so a token with a leading space does not match, and no
		// match also fails the connection.
		if ( myCookie.contains(";") ) {
			fConstants.logger.log("HTTPD: Parsing Cookie string for Nirvana Cookie");
			Enumeration e = new StringTokenizer(myCookie, ";");
			boolean found = false;
			while ( !found && e.hasMoreElements() ) {
				String n = e.nextElement().toString();
				if ( n.startsWith("nirvana") ) {
					myCookie = n;
					found = true;
				}
			}

			if ( ! found ) {
				String rspCde = cookieProcessor();
				fConstants.logger.log("fURLDriver: Could not establish session cookie:" + rspCde);
				throw new IOException("Could not establish session cookie");
			}
		}

		if ( fConstants.logger.isDebugEnabled() )
			fConstants.logger.debug("fURLDriver: Established connection with server, Cookie = " + myCookie);

		// This value is sent as the Connection-Type header on every request so the server can tie
		// each request to this session.
		myRequestCookie = HttpHeaderDefinitions.ConnectionType.request + ":" + myCookie;

		// The initial response becomes the driver's input stream, and its first byte is read and
		// discarded.
		setInputStream(createInputStream(con.getInputStream()));
		getInputStream().read();
	}

	/**
	 * Returns the status line (header field 0) for logging, or a placeholder when it cannot be
	 * read.
	 */
	private String cookieProcessor() {
		String rspCde = null;
		try {
			rspCde = con.getHeaderField(0);
		} catch ( Exception ee ) {
			fConstants.logger.log(".getHeaderField caused an exception - " + ee);
		}
		if ( rspCde == null ) {
			fConstants.logger.log("fURLDriver: response is null");
			rspCde = "[unknown - null returned]";
		}

		return rspCde;
	}

	public class fURLOutputStream extends OutputStream {

		private ByteArrayOutputStream baos;
		/**
		 * Acts both as the initial capacity and as the flush threshold: a write that pushes the
		 * size past 10000 bytes sends a request.
		 */
		private int maxBufSize = 10000;

		fURLOutputStream() {
			baos = new ByteArrayOutputStream(maxBufSize);
		}

		/* (non-Javadoc)
		 * @see java.io.OutputStream#close()
		 */
		@Override
		public void close() throws IOException {
			baos.close();
		}

		/* (non-Javadoc)
		 * @see java.io.OutputStream#flush()
		 */
		@Override
		public synchronized void flush() throws IOException {
			try {
				// The buffer is copied and reset before sending, so the bytes are not kept for a
				// later flush if doFlush fails, and an empty buffer sends nothing.
				byte[] buf = baos.toByteArray();
				baos.reset();
				if ( buf.length != 0 )
					doFlush(buf);
			} catch ( Exception e ) {
				// Any send failure closes this stream and is rethrown as an IOException.
				close();
				if ( e instanceof IOException )
					throw (IOException) e;
				else
					throw new IOException(e);
			}
		}

		/* (non-Javadoc)
		 * @see java.io.OutputStream#write(byte[])
		 */
		@Override
		public synchronized void write(byte[] b) throws IOException {
			try {
				baos.write(b);
				if ( baos.size() > maxBufSize ) {
					flush();
				}
			} catch ( Exception e ) {
				if ( e instanceof IOException )
					throw (IOException) e;
				else
					throw new IOException(e);
			}
		}

		/* (non-Javadoc)
		 * @see java.io.OutputStream#write(byte[], int, int)
		 */
		@Override
		public synchronized void write(byte[] b, int off, int len) throws IOException {
			try {
				baos.write(b, off, len);
				if ( baos.size() > maxBufSize ) {
					flush();
				}
			} catch ( Exception e ) {
				if ( e instanceof IOException )
					throw (IOException) e;
				else
					throw new IOException(e);
			}
		}

		/* (non-Javadoc)
		 * @see java.io.OutputStream#write(int)
		 */
		@Override
		public synchronized void write(int b) throws IOException {
			try {
				baos.write(b);
				if ( baos.size() > maxBufSize ) {
					flush();
				}
			} catch ( Exception e ) {
				if ( e instanceof IOException )
					throw (IOException) e;
				else
					throw new IOException(e);
			}
		}
	}

	/**
	 * Sends the buffer to the server, trying up to three times
	 *
	 * @param buf the data to send
	 * @throws IOException if the request could not be delivered
	 */
	private void doFlush(byte[] buf) throws IOException, fException {
		// b stays true while the buffer has not been accepted with status 200.
		boolean b = true;
		int i = 0;

		if ( fConstants.logger.isInfoEnabled() )
			debugLog("URL Driver sending request to server, with " + buf.length + " bytes");

		// startFlush and endFlush on the long-lived handler bracket all attempts for one buffer.
		con.startFlush();

		// Up to three attempts; a non-200 reply counts as a failed attempt, e.g. replies of 500,
		// 500 and 200 succeed on the third try.
		while ( i < 3 && b ) {
			try {
				b = !actualFlush(buf);
				if ( b )
					i++;
			} catch ( Throwable e ) {
				// A 205 reply from actualFlush arrives here as "Reset received" and pushes the
				// counter past the limit, so no further attempt is made.
				if ( "Reset received".equals(e.getMessage()) )
					i = 3;
				fConstants.logger.info("fURLDriver: Request caused an exception " + e);
				i++;
			}
		}

		con.endFlush();
		if ( fConstants.logger.isInfoEnabled() )
			debugLog("URL Driver completed request");

		// If every attempt failed, the whole driver is closed before the IOException is thrown.
		if ( b ) {
			close();
			throw new IOException("Session has been reset");
		}
	}

	/**
	 * Implements the sending and receiving of HTTP
	 * messages
	 * 
	 * @param buf the buffer to send over the wire
	 */
	private boolean actualFlush(byte[] buf) throws Exception {
		// Each flush uses a new handler on the same URL and SSL factory, so a request carries no
		// state from earlier requests beyond the headers set here.
		fURLHandler localCon = fJDKHelper.getURLHandler(request, mySSLSocketFactory);
		localCon.setReadTimeOut(sReadTimeout);
		localCon.setRequestProperty("Content-Type", "text/html");
		localCon.setDoInput(true);
		localCon.setDoOutput(true);
		localCon.setUseCaches(false);
		if ( myHTTPCookie != null )
			localCon.setRequestProperty("Cookie", myHTTPCookie);
		// Content-Length is set only when isSecure is false.
		if ( ! isSecure() )
		    localCon.setRequestProperty("Content-Length", Integer.toString(buf.length));

		localCon.setRequestProperty("Connection-Type", myRequestCookie);

		OutputStream out = null;
		int ii = 0;

		// Only ConnectException is retried with a sleep; any other failure closes the handler and
		// propagates to doFlush.
		while ( out == null ) {
			try {
				out = localCon.getOutputStream();
			} catch (ConnectException ce) {
				ii++;
				try {
					Thread.sleep(sMyRetrySleep);
				} catch ( InterruptedException ee ) {

				}
				if ( ii > sMyRetryCount ) {
					if (fConstants.logger.isInfoEnabled())
						debugLog("URL Driver unable to establish link with server " + ii + " times, aborting request, will result in loss of connection - " + ce);
					localCon.close();
					throw ce;
				}

				if (fConstants.logger.isInfoEnabled())
					debugLog("URL Driver unable to establish link with server " + ii + " times, retrying - " + ce);
			} catch ( Exception e) {
				if (fConstants.logger.isInfoEnabled())
					debugLog("URL Driver failed to connect - " + e);
				localCon.close();
				throw e;
			}
		}

		try {
			out.write(buf, 0, buf.length);
			out.flush();
			out.close();
		} catch ( IOException ioe ) {
			if (fConstants.logger.isInfoEnabled())
				debugLog("URL Driver failed to connect - " + ioe);
			localCon.close();
			throw ioe;
		}

		// connect is tried up to three times; setting ii to 5 marks success and leaves the loop.
		ii = 0;
		while ( ii < 3 ) {
			try {
				localCon.connect();
				ii = 5;
			} catch ( Exception ee ) {
				ii++;
				if ( ii == 3 ) {
					localCon.close();
					throw ee;
				}
			}
		}

		// The status is read before the per-request handler is closed.
		fHTTPResponse hr = localCon.isResponseOK();
		localCon.close();

		if (fConstants.logger.isInfoEnabled())
			debugLog("URL Driver received " + hr.getResponse() + " code from server");

		// 205 = Reset Content, 200 = OK
		if ( hr.getResponse() == 205 )
			throw new IOException("Reset received");
		else
			return hr.getResponse() == 200;
	}

}
