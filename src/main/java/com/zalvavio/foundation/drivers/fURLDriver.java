/*
 * Implements an HTTP or HTTPS client driver that keeps one long-lived "connect" request open for
 * reading and sends outgoing data as separate requests. The constructor builds the URL, optionally
 * builds a custom SSL socket factory, and calls makeConnection. makeConnection reads the session
 * cookie from the SessionId header and exposes the response body as the driver's input stream.
 * Writes collect in the inner fURLOutputStream, and each flush goes through doFlush and
 * actualFlush as a new request that carries myRequestCookie. A flush therefore depends on
 * makeConnection having succeeded first, because that is where the cookie values are set.
 */
package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.drivers.http.HttpHeaderDefinitions;
import com.zalvavio.foundation.drivers.jdk.URLHandler.fDefaultURLHandler;
import com.zalvavio.foundation.drivers.jdk.URLHandler.fHTTPResponse;
import com.zalvavio.foundation.drivers.jdk.URLHandler.fURLHandler;
import com.zalvavio.foundation.drivers.jdk.fJDKHelper;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.fCustomHTTPRequestHeader;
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
import java.util.Set;
import java.util.StringTokenizer;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocketFactory;

public class fURLDriver extends fDriver
{

	/**
	 * Used by actualFlush: i is incremented after each ConnectException and checked with i > 6, so
	 * the seventh failure gives up, after seven 500 ms sleeps.
	 */
	private static final int sMyRetryCount=6;

	/**
	 * Static, so it is shared by every driver and read when each one is constructed; it is
	 * appended to the path to form the URL file part.
	 */
	private static String sMyServletParam="";
	private static final int sMyRetrySleep = 500;
	
	private final SSLSocketFactory mySSLSocketFactory;

	private final URL request;
	private fURLHandler con;

	/**
	 * Applied both to the long-lived connect handler and to every per-flush handler built in
	 * actualFlush.
	 */
	private static final int sReadTimeout = 120000; //2 minutes
	
	private final Set<fCustomHTTPRequestHeader> userDefinedHeaders;
	
	/**
	 * myCookie holds the SessionId header value, narrowed to a token starting with "nirvana" when
	 * it holds several; myRequestCookie is sent on each flush; myHTTPCookie holds the Set-Cookie
	 * parts with path entries removed.
	 */
	private String myCookie;
	private String myRequestCookie;
	
	private String myHTTPCookie;

	public boolean supportAsyncReading() { return false; }
	public boolean supportAsyncWriting() { return false; }
	public int getLocalPort() { return 0; }
	public int getTimeout() { return 0; }
	
    /**
     * Only null-free values that contain "?" or are empty are stored; anything else is ignored and
     * the previous value stays, affecting only drivers constructed afterwards.
     */
    public static void setHTTPURLParameter(String param)
    {
        if (param != null)
            if (param.contains("?") || param.length() == 0)
            sMyServletParam = param;
    }
    
	public fURLDriver(String servername, int theport, String path, fLoginContext context, fLoginContextSSLAttributes sslAttribs, Set<fCustomHTTPRequestHeader> userDefinedHeaders) throws IOException
	{
		super(context);
		// Installed before any connection exists, so writes only fill the buffer until a flush
		// sends them.
		setOutputStream(createOutputStream(new fURLOutputStream()));
		
		super.setID("Not Connected");
		String protocol="http";
		setProtocolIdentifier(fConnectionDetails.PROTOCOL_IDENTIFIER.nhp);
		fCustomSSLSocketFactory sslFactory=null;
		if (sslAttribs!=null)
		{
			protocol="https";
			setProtocolIdentifier(fConnectionDetails.PROTOCOL_IDENTIFIER.nhps);
			// The custom factory is built only when a keystore, truststore or protocol is given;
			// otherwise mySSLSocketFactory stays null even for https, and isSecure then returns
			// false.
			if (sslAttribs.getKeyStorePath()!=null || sslAttribs.getTrustStorePath() !=null || sslAttribs.getProtocol()!=null)
			{			
				try
				{
					sslFactory=new fCustomSSLSocketFactory(sslAttribs.getKeyStorePath(), sslAttribs.getKeyStorePass(), sslAttribs.getKeyStoreCert(), sslAttribs.getTrustStorePath(), sslAttribs.getTrustStorePass(), sslAttribs.getProtocol(), sslAttribs.getEnabledCiphers());
				} catch (IOException | KeyManagementException | KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException | CertificateException e)
				{
					throw new IOException(e);
				}
			}
		}
		mySSLSocketFactory=sslFactory;
		
		if (fConstants.logger.isInfoEnabled()) log("URL Driver initialisation started: Protocol : " + getProtocolIdentifier() + " Server : " + servername + " Port : " + theport);

		String file;
		try
		{
			// For example, path "/x" with parameter "?a=b" gives file "/x?a=b"; a null path gives
			// just the parameter.
			if (path==null)
				file=sMyServletParam;
			else
				file=path+sMyServletParam;
			
			request=new URL(protocol, servername, theport,file);
		
	    		if (fConstants.logger.isInfoEnabled()) log("URL Driver configuring remote connection object");
	        
	        	con=fJDKHelper.getURLHandler(request,mySSLSocketFactory);
	        	// The connect request is marked with the connect type; flush requests reuse this
	        	// header to carry myRequestCookie instead.
	        	con.setRequestProperty("Connection-Type", HttpHeaderDefinitions.ConnectionType.connect.toString()); 
	        	con.setDoOutput(true);
	        	con.setUseCaches(false);
	        	con.setReadTimeOut(sReadTimeout);
	        	this.userDefinedHeaders = userDefinedHeaders;
	        	// Passing true applies headers scoped CONNECT_CONNECTION or ALL_CONNECTIONS.
	        	this.setCustomHttpHeaders(con, true);
		}
		catch (Throwable e)
		{
			fConstants.logger.error(e);
			// con is still null if the failure came before getURLHandler returned, for example
			// from the URL constructor.
			if (con != null)
				con.abort();
			throw new IOException("Driver failure", e);
		}
		
		try
		{
			long startedAt = fTimer.currentTimeMillis();
			makeConnection();
			if (fConstants.logger.isInfoEnabled()) log("URL Driver time taken to establish physical connection with host " + (fTimer.currentTimeMillis() - startedAt) + "ms");
			super.setID(servername+":"+theport);
			super.setFile(file);
		} catch (Throwable t)
		{
			// Any failure aborts the connect handler. An IOException caused by an SSLException is
			// rethrown with the SSLException as its direct cause; anything else is wrapped as it
			// is.
			con.abort();
			if (t instanceof IOException)
			{
				fConstants.logger.error("Failed to initialise fURLDriver for " + servername + ":" + theport 
								+ "/ssl=" + (sslAttribs!=null) + " " 
								+ "with LoginContext=" + context.getClass().getName() + ". Ensure the interface you are connecting to is an " 
								+ getProtocolIdentifier() + " interface - " + t);
				if (t.getCause()!=null && (t.getCause() instanceof SSLException))
				{
					throw new IOException(t.getCause()); // Rethrow with the SSLException as the cause
				}
			}
			else
			{
				fConstants.logger.error(t);
			}
			throw new IOException(t);
		}
	}
	
	public boolean isSecure()
	{
		return mySSLSocketFactory!=null;
	}
	
	public fConnectionDetails getConnectionDetails()
	{
		// Built once and cached; if a lookup throws, host stays null, port 0 and protocol nhp.
		if (myConnDet==null)
		{
			String host=null;
			int port=0;
			fConnectionDetails.PROTOCOL_IDENTIFIER proto = fConnectionDetails.PROTOCOL_IDENTIFIER.nhp;
			try
			{
				host=request.getHost();
			} catch (Exception e)
			{
				
			}
			try
			{
				port=request.getPort();
				proto=getProtocolIdentifier();
			} catch (Exception e)
			{

			}
			myConnDet = new fConnectionDetails(proto, host, port, "");
		}
		return myConnDet;
	}
	
	/**
	 * Only the connect handler gets this timeout; the handlers created per flush in actualFlush do
	 * not.
	 */
	public void setTimeout(int theTimeout) { con.setConnectTimeOut(theTimeout); }

	public String getId()
	{
		return myID;
	}

	public String getFile()
	{
		return myFile;
	}

	public String getLocalId()
	{
		return myLocalID;
	}


	/**
	 * Also reached from doFlush after a flush gives up, so a failed send ends the whole driver.
	 */
	public void close() throws IOException
	{
		if (fConstants.logger.isInfoEnabled()) log("URL Driver close() requested");
		if (con != null)
		{
			con.close();
			if (fConstants.logger.isDebugEnabled())
				fConstants.logger.debug("fURLDriver : closed httpURLConnection, client will now reconnect");
		}
		
		getOutputStream().close();
		
		
		super.close();
		fConstants.logger.info(getProtocolIdentifier() + " User " + getSubject()+" logged out.");
	}

	public String get3rdPartyCookies()
	{
		if (fConnectionSettings.getHonour3rdPartyCookies())
			return myHTTPCookie;
		return null;
	}
	
	
	/**
	 * Makes a connection to the server
	 * 
	 * @exception IOException
	 *                Thrown if an exception occurs
	 */
	private void makeConnection() throws IOException
	{
            con.connect();

            // For example, "a=1; path=/; b=2" gives "a=1;b=2;". The "path" match is
            // case-sensitive, and a value without ";" leaves myHTTPCookie unset.
            if (fConnectionSettings.getHonour3rdPartyCookies())
            {
                String cookies = con.getHeaderField("Set-Cookie");
                if (cookies != null && cookies.indexOf(";")!=-1)
                {
                    StringTokenizer st = new StringTokenizer(cookies, ";");
                    StringBuilder sb = null;
                    while (st.hasMoreElements())
                    {
                        String cookie = st.nextToken().trim();
                        if (!cookie.startsWith("path"))
                        {
                            if (sb==null)
                            {
                                sb=new StringBuilder(cookie);
                            }
                            else
                            {
                                sb.append(cookie);
                            }
                            sb.append(";");
                        }
                    }
                    if (sb!=null)
                        myHTTPCookie = sb.toString();
                }
            }
            // A missing SessionId header fails the connection; cookieProcessor supplies the
            // server's first header for the log.
            myCookie = con.getHeaderField("SessionId");
            if (myCookie == null )
            {
                String remoteMsg = cookieProcessor();
                if (fConstants.logger.isDebugEnabled())
                {
                    fConstants.logger.debug("fURLDriver: " + "Could not establish session cookie" + ":" + remoteMsg);
                }
                throw new IOException("Could not establish session cookie");
            }
            myCookie = myCookie.trim();
            // Tokens are not trimmed, so for "x=1;nirvanaAB" the cookie becomes "nirvanaAB", while
            // " nirvanaAB" with a leading space would not match and the connection fails.
            if (myCookie.contains(";")) // Check cookie string for a Nirvana cookie
            {
                fConstants.logger.log("HTTPD: Parsing Cookie string for Nirvana Cookie");
                StringTokenizer st = new StringTokenizer(myCookie, ";");
                boolean found = false;
                while (!found && st.hasMoreElements()) // is there an Nirvana SessionId?
                {
                    String cookie = st.nextElement().toString();
                    if (cookie.startsWith("nirvana")) // does this cookie look like a Nirvana cookie ?
                    {
                        myCookie = cookie;
                        found = true;
                    }
                }
                if (!found) 
                {
                    String remoteMsg = cookieProcessor();
                    fConstants.logger.log("fURLDriver: " + "Could not establish session cookie" + ":" + remoteMsg);
                    throw new IOException("Could not establish session cookie");
                }
            }
            if (fConstants.logger.isDebugEnabled())
            {
                fConstants.logger.debug("fURLDriver: " + "Established connection with server");
            }
            // Sent as the Connection-Type header on every flush request.
            myRequestCookie = HttpHeaderDefinitions.ConnectionType.request + ":" + myCookie;
            
            setInputStream(createInputStream(con.getInputStream()));
            
            // One byte is read and discarded before callers read, so they start at the second
            // byte; this blocks until the byte arrives or the read timeout expires.
            getInputStream().read(); // Consume the first byte of the response
	}

	private String cookieProcessor()
	{
		String remoteMsg = null;
		
		try
		{
			// Header index 0 is used only as a message for logs; an exception or null falls back
			// to a placeholder text.
			remoteMsg = con.getHeaderField(0);
		} catch (Exception ex)
		{
			fConstants.logger.log(".getHeaderField caused an exception - "+ex);
		}
		if (remoteMsg == null)
		{
			fConstants.logger.log("fURLDriver: "+"response is null");
			remoteMsg = "[unknown - null returned]";
		}
		return remoteMsg;
	}

	/**
	 *  Buffered output stream that sends its contents to the server when flushed
	 */
	public class fURLOutputStream extends OutputStream
	{
		private final ByteArrayOutputStream baos;
		/**
		 * Both the initial capacity and the auto-flush threshold. The check is >, so 10000
		 * buffered bytes stay local and the write that makes 10001 sends them.
		 */
		private final int maxBufSize=10000;

		/**
		 *  Constructor to connect ourselves to our parent URL Driver
		 */
		fURLOutputStream()
		{
			baos = new ByteArrayOutputStream(maxBufSize);
		}

		/**
		 * Called when the stream is closed
		 * 
		 * @exception IOException
		 *                Thrown if an exception occurs
		 */
		public void close() throws IOException
		{
			baos.close();
		}
		
		/**
		 * The buffer is copied and reset before sending, so bytes from a failed doFlush are not
		 * kept for a later flush; an empty buffer sends nothing. Any failure also closes this
		 * stream.
		 */
		public synchronized void flush() throws IOException
		{
			try
			{
				byte[] bytes = baos.toByteArray();
				baos.reset();
				if (bytes.length != 0)
					doFlush(bytes);
			} catch (Exception e)
			{
				close();
				if (e instanceof IOException)
					throw (IOException) e;
				throw new IOException(e);
			}

		}

		public synchronized void write(byte[] bytes) throws IOException
		{
			try
			{
				baos.write(bytes);
				// Checked after the whole array is added, so one large write can send more than
				// 10000 bytes in a single request.
				if (baos.size()>maxBufSize)
					flush();
			} catch (Exception e)
			{
				if (e instanceof IOException)
					throw (IOException) e;
				throw new IOException(e);
			}
		}

		public synchronized void write(byte[] bytes, int offset, int length) throws IOException
		{
			try
			{
				baos.write(bytes, offset, length);
				if (baos.size()>maxBufSize)
					flush();
			} catch (Exception e)
			{
				if (e instanceof IOException)
					throw (IOException) e;
				throw new IOException(e);
			}
		}

		public synchronized void write(int byt) throws IOException
		{
			try
			{
			baos.write(byt);
			if (baos.size()>maxBufSize)
				flush();
			} catch (Exception e)
			{
				if (e instanceof IOException)
					throw (IOException) e;
				throw new IOException(e);
			}
		}
	} /* End fURLOutputStream */

	/**
	 * Actually performs the flushing of a fURLOutputStream.  This is here so that it can
	 * retry the request when it fails.
	 * 
	 * @param bytes the byte array to send to the server
	 * @throws IOException if the request fails for any reason
	 */
	private void doFlush(byte[] bytes) throws IOException
	{
		// Up to three attempts. A non-200 reply or an exception each count one. "Reset received",
		// thrown by actualFlush on a 205 reply, sets the count to 3 and then to 4, ending the loop
		// at once. startFlush and endFlush wrap all attempts on the connect handler.
		boolean error = true;
		int noOfRetrys = 0;
		
		if (fConstants.logger.isInfoEnabled())
			log("fURLDriver: URL Driver sending request to server, with " + bytes.length + " bytes");
		con.startFlush();

		while (noOfRetrys < 3 && error)
		{
			try
			{
				error = !actualFlush(bytes);
				if (error)
					noOfRetrys++;
			} catch (Throwable t)
			{
				// If we get 'Reset Received' we don't want to retry, as the server has reset.
				if ("Reset received".equals(t.getMessage()))
					noOfRetrys = 3; 
				
				fConstants.logger.info("fURLDriver: Request caused an exception " + t);
				noOfRetrys++;
			}
		}
		con.endFlush();
		
		if (fConstants.logger.isInfoEnabled())
			log("URL Driver completed request");
		
		// Still failing after the loop closes the driver, so the caller only sees "Session has
		// been reset".
		if (error)
		{
			close();
			throw new IOException("Session has been reset");
		}
	}

	/**
	 * Actually sends the supplied byte array to the server in a single request
	 * 
	 * @param bytes the bytes to send to the server
	 * @return true if the server answered with a 200 response code
	 * @throws IOException if the request fails for any reason
	 */
	private boolean actualFlush(byte[] bytes) throws Exception
	{
		OutputStream os = null;

			// This local handler shadows the field; each attempt uses a fresh handler and leaves
			// the long-lived connect handler untouched.
			fURLHandler con = fJDKHelper.getURLHandler(request,mySSLSocketFactory);
			con.setReadTimeOut(sReadTimeout);
			con.setRequestProperty("Content-Type", "text/html");
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setUseCaches(false);
			
			if (myHTTPCookie!=null)
			{
				con.setRequestProperty("Cookie", myHTTPCookie);
			}
			
        	setCustomHttpHeaders(con, false);
			
			// Content-Length is set only when no custom SSL factory is in use.
			if (!isSecure())
				con.setRequestProperty("Content-Length", Integer.toString(bytes.length));
			con.setRequestProperty("Connection-Type", myRequestCookie);

			int i=0;
			// Only ConnectException is retried here; any other exception closes the handler and
			// propagates at once.
			while (os==null)
			{
			try
			{
				os = con.getOutputStream();
			} catch (ConnectException ce)
			{
				i++;
				try
				{
					Thread.sleep(sMyRetrySleep);
				} catch (InterruptedException i2)
				{
					// Ignore
				}
				if (i > sMyRetryCount)
				{
					if (fConstants.logger.isInfoEnabled())
						log("URL Driver unable to establish link with server " + i + " times, aborting request, will result in loss of connection - " + ce);

					con.close();
					throw ce;
				} else
					if (fConstants.logger.isInfoEnabled())
						log("URL Driver unable to establish link with server " + i + " times, retrying - " + ce);
			} catch (Exception e)
			{
				if (fConstants.logger.isInfoEnabled())
					log("URL Driver failed to connect - " + e);
				con.close();
				throw e;
			}
			}

		try
		{
			os.write(bytes,0,bytes.length);
			os.flush();
			os.close();
			
		} catch (IOException e)
		{
			if (fConstants.logger.isInfoEnabled())
				log("URL Driver failed to connect - " + e);
			
			con.close();
			throw e;
		}
		// Up to three connect attempts; setting j to 5 ends the loop on success, and a third
		// failure closes the handler and rethrows.
		for (int j=0; j<3; j++) {
			try
			{
				con.connect();
				j=5;
			} catch (Exception e
			)
			{
				if (j==2)
				{
					con.close();
					throw e;
				}
				// retry
			}			
		}

		// The handler is closed right after the status is read, so nothing is read from this
		// response body.
		fHTTPResponse hr = con.isResponseOK();
		con.close();
		
		if (fConstants.logger.isInfoEnabled())
			log("URL Driver received " + hr.getResponse() + " code from server");
		// 205 becomes an IOException that doFlush recognises so it does not retry; 200 returns
		// true; any other code returns false, and doFlush retries.
		if (hr.getResponse()==205)
			throw new IOException("Reset received");
		
		return hr.getResponse()==200;
	}

	/**
	 * connect=true selects headers for the long-lived request, false selects headers for flush
	 * requests; headers scoped ALL_CONNECTIONS go on both.
	 */
	private void setCustomHttpHeaders(fURLHandler con2, boolean connect)
	{
		if (userDefinedHeaders != null)
		{
			for (fCustomHTTPRequestHeader myHeader : userDefinedHeaders)
			{
				if (myHeader.getHeaderConnectionScope() == fCustomHTTPRequestHeader.fHeaderConnectionScope.CONNECT_CONNECTION)
				{
					if (connect)
						con2.setRequestProperty(myHeader.getHeader(),myHeader.getValue());
				}
				else if (myHeader.getHeaderConnectionScope() == fCustomHTTPRequestHeader.fHeaderConnectionScope.POST_CONNECTION)
				{
					if (!connect)
						con2.setRequestProperty(myHeader.getHeader(),myHeader.getValue());
				}
				else if (myHeader.getHeaderConnectionScope() == fCustomHTTPRequestHeader.fHeaderConnectionScope.ALL_CONNECTIONS)
				{
					con2.setRequestProperty(myHeader.getHeader(), myHeader.getValue());
				}
			}
		}
		
		if (fDefaultURLHandler.sEnableHeaderDebug)
		{
			StringBuilder sb = new StringBuilder();
			// Starts true so the first header has no leading separator; the debug line lists every
			// user header whatever its scope.
			boolean added=true;
			if (userDefinedHeaders != null)
			{
				for (fCustomHTTPRequestHeader myHeader : userDefinedHeaders)
				{
					if (!added)
						sb.append("; ");
					added=false;
					sb.append(myHeader.getHeader())
						.append("=")
						.append(myHeader.getValue());
				}
			}
			fConstants.logger.info("Comms> Req Header: " + sb);
		}
		
	}
}
