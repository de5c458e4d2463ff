/*
 * Serves HTTP 1.1 persistent connections. The constructor registers an inner RequestSelector as
 * the async read listener on the lower connection and triggers it once, so each arrival of data
 * queues one task on the thread pool. That task reads successive request headers, reusing the
 * constructor's header for the first one, and hands each to the parent's processRequest while more
 * bytes are buffered. Unknown, connect or non-long-poll connectJS requests end the task for good;
 * otherwise completedRequest or deallocate re-arm the listener through restart. The send methods
 * write prebuilt byte headers, and a monitor entry is registered with the parent's HTTP connection
 * monitor between requests.
 */
package com.zalvavio.foundation.drivers.http;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.drivers.fAsyncReadListener;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.security.fDriverMonitorEntry;
import com.zalvavio.foundation.threads.fTask;
import com.zalvavio.foundation.threads.fThreadPool;
import com.zalvavio.foundation.utils.fStringByteConverter;
import com.zalvavio.foundation.utils.fSystemConfiguration;

import java.io.IOException;
import java.util.Date;

/**
 * HTTP 1.1 driver
 * 
 */
public class fHTTP11Driver extends fBaseHTTPDriver
{
	/**
	 * Guards isReadable; close and closeRead call notifyAll on it to wake any thread waiting on
	 * this lock.
	 */
	private final Object mutex = new Object();
	/**
	 * Read once at class load from the HTTPKeepAliveTimeout property, default 120; only values
	 * above zero add a Keep-Alive timeout header.
	 */
	private static final int sKeepAliveTimeoutInMillis = Integer.parseInt(fSystemConfiguration.getProperty("HTTPKeepAliveTimeout","120"));
	/**
	 * Cleared only by closeRead.
	 */
	private boolean isReadable = true;
	private boolean initialRun = true;  //the first run uses the header passed to the constructor
	private final RequestSelector mySelector;
	private final fThreadPool myThreadPool;
	/**
	 * Created on the first completedRequest, then refreshed rather than rebuilt; removed from the
	 * parent monitor on close or hand-off.
	 */
	private fDriverMonitorEntry myMonitorEntry;
	private final static byte[] myResetString;

	static
	{
		// Built once at class load, so the Date header holds the load time; this zero-length 205
		// reply is what sendNotOKHeaders writes.
		myResetString = ("HTTP/1.1 205 reset\r\nDate: " + new Date() + "\r\nCache-Control: no-store,no-cache\r\nNrvResp: " +
					"Invalid\r\nContent-Length: 0\r\n\r\n").getBytes();
	}

	/**
	 * Ends after Content-Length with no terminating empty line, so sendOKHeaders can still append
	 * a Connection header before sEnd.
	 */
	private static final byte[] sMainHeader = ("HTTP/1.1 200 OK\r\n" + "Date: " + new Date() + "\r\n" + sMyServerString + 
					"Cache-Control: no-store,no-cache\r\n" + "Content-Length: 0\r\n").getBytes();
	static final byte[] sOKHeaders = oKHeaders();
	/**
	 * Ends mid-line at "Content-Type: " so sendInitOKHeaders writes the chosen content encoding
	 * straight after it.
	 */
	private static final byte[] sOKHeaderInit = ("HTTP/1.1 200 OK\r\n" + "Date: " + new Date() + "\r\n" +
		sMyServerString + "Content-Type: ").getBytes();
	/**
	 * Static initialisers run in textual order, so sKeepAliveTimeoutInMillis is already set when
	 * this and sOKHeaders are built.
	 */
	private static final byte[] sNoCacheHeader = noCacheHeaders();
	/**
	 * Holds the chunked Transfer-Encoding header, written together with sNoCacheHeader for
	 * javascript or forwarded requests.
	 */
	private static final byte[] sOriginHeader = "Transfer-Encoding: chunked\r\n".getBytes();
	private static final byte[] sKeepAliveHeader = "Connection: keep-alive\r\n".getBytes();
	private static final byte[] sCloseHeader = "Connection: close\r\n".getBytes();
	
	private static byte[] noCacheHeaders()
	{
		// Keep-Alive is advertised only when the timeout is positive and the HTTPKEEPALIVEREMOVE11
		// system property is absent; the default 120 gives "Keep-Alive: timeout=120".
		if( (sKeepAliveTimeoutInMillis > 0) && (!System.getProperties().containsKey("HTTPKEEPALIVEREMOVE11") ) )
		{
			return ("Cache-Control: no-cache\r\nPragma: no-cache\r\nKeep-Alive: timeout=" + sKeepAliveTimeoutInMillis + "\r\n").getBytes();	
		}
		else
		{
			return ("Cache-Control: no-cache\r\nPragma: no-cache\r\n").getBytes();	
		}
		
	}
	
	private static byte[] oKHeaders()
	{
		String s = "HTTP/1.1 200 OK\r\n" + "Date: " + new Date().toString() + "\r\n" + sMyServerString + 
			"Cache-Control: no-store,no-cache\r\n" + "Content-Length: 0\r\nConnection: keep-alive\r\n";
		// Unlike noCacheHeaders, the HTTPKEEPALIVEREMOVE11 property is not checked here; only a
		// non-positive timeout drops the Keep-Alive line.
		if ( sKeepAliveTimeoutInMillis > 0)
		{
			s += "Keep-Alive: timeout="+sKeepAliveTimeoutInMillis+"\r\n";
		}
		return s.getBytes();
	}

	fHTTP11Driver(fServerHTTPBaseDriver rootDriver, fHTTPHeader fHTTPHeader, fDriver lowerDriver,
								fThreadPool threadPool) throws Exception
	{
		super(rootDriver, fHTTPHeader, lowerDriver);
		
		myThreadPool = threadPool;
		
		// The header passed in is kept for the first execute run, while the parent is given a
		// fresh instance through release.
		myParent.release(fHTTPHeader.createNew());
		
		mySelector = new RequestSelector();
	
		myBase.registerListener(mySelector);  //registers the AsyncReadListener. When data comes, dataReady gets called and the task will run (execute)
		
		mySelector.dataReady(); //run the task, in case data is already available
		
		// Execute reads requests from myBase's own stream, not from this wrapped one.
		super.setInputStream(createInputStream(myBase.getInputStream()));
		
	}

	public void close() throws IOException, fException
	{
		if (myBase == null)
		{
			return;
		}
		// Waiters are woken before the base is closed so none stay blocked on a driver being torn
		// down.
		synchronized (mutex)
		{
			mutex.notifyAll();
		}
		super.close();
		if (myMonitorEntry != null)
		{
			myParent.myConnectionMonitorHTTP.remove(myMonitorEntry);
		}
		setClosed(true);
	}

	public boolean supportMultipleRequests()
	{
		return true;
	}

	public String getVersion()
	{
		return "1.1";
	}

	public void allocate()
	{
		isAllocated = true;
	}

	public void deallocate()
	{
		isAllocated = false;
		// Re-arms the selector so the next request on the kept-alive connection is read; restart
		// does nothing while allocated or closed, and its exceptions are dropped.
		try
		{
			mySelector.restart();
		}
		catch (Exception e)
		{	
			
		}
	}

	public boolean isAllocated()
	{
		return isAllocated;
	}

	public void closeRead()
	{
		synchronized(mutex)
		{
			isReadable = false;
			mutex.notifyAll();
		}
	}

	public void sendOKHeaders(fHTTPHeader request, boolean writeClose)
	{
		try
		{
		    // Javascript requests get sMainHeader plus a Connection header chosen by writeClose;
		    // the others get sOKHeaders, which already carries keep-alive regardless of
		    // writeClose.
		    if (request.isJavascript() == true)
		    {
		    	getOutputStream().write(sMainHeader);
		    	if (writeClose == true) 
		    	{
					getOutputStream().write(sCloseHeader);
		    	}
		    	else
		    	{
		    		getOutputStream().write(sKeepAliveHeader);
		    	}
		    }
		    else
		    {
		    	getOutputStream().write(sOKHeaders);
		    }
		    writeOrigin(getOutputStream(), request);
		    // sEnd ends the header block, and the flush sends it at once since Content-Length is
		    // zero.
		    getOutputStream().write(sEnd);
			getOutputStream().flush();
			if ((fServerHTTPBaseDriver.myDebugManager != null) && (fServerHTTPBaseDriver.myDebugManager.getConfig(myBase.getId()) != null))
			{
				fConstants.logger.error("Protocol: HTTPD: Response to " + myBase.getId() + " Headers : " + 
					fStringByteConverter.convert(sOKHeaders));
			}
		}
		catch (Exception e)
		{
			fConstants.logger.error(e);
		}
	}
	

	public void completedRequest() throws Exception
	{
		// Each finished request puts the entry back in the parent monitor and then re-arms reading
		// for the next request on this connection.
		if (myMonitorEntry == null)
		{
			myMonitorEntry = new fDriverMonitorEntry(myBase);
		}
		else
		{
			myMonitorEntry.refresh();
		}
		myParent.myConnectionMonitorHTTP.add(myMonitorEntry);
		mySelector.restart();
	}

	public void resumeReading()
	{
		myBase.resumeReading();
	}

	public boolean isReadable()
	{
		return isReadable;
	}

	public void registerListener(fAsyncReadListener listener) throws Exception
	{
		myBase.registerListener(listener);
		
	}

	public void sendInitOKHeaders(fHTTPHeader request)
	{
		try
		{
			// Order matters: status and Content-Type, encoding by client kind, cookie header for
			// non-javascript, origin, Connection, custom headers, no-cache and chunked, sEnd to
			// end the headers, then padding.
			getOutputStream().write(sOKHeaderInit);
			if (request.isNativeNirvana())
			{
				getOutputStream().write(myParent.getContentEncoding());
			}
			else if(request.isCometSSE())
			{
				getOutputStream().write(myParent.getContentEncodingJavascriptSSE());
			}
			else
			{
				getOutputStream().write(myParent.getContentEncodingJavascript());
			}
			getOutputStream().write(sEnd);
			if (!request.isJavascript())
			{
				getOutputStream().write(sCookieHeader);
				getOutputStream().write(request.getCookie());
				getOutputStream().write(sEnd);
			}
			writeOrigin(getOutputStream(), request);
			if (request.isJavascript())
			{
				if(request.isCometCloseRequest())
				{
					getOutputStream().write(sCloseHeader);					
				}
				else if (request.isCometSSE())
				{
					getOutputStream().write(sKeepAliveHeader);
				}
			}
			//insert the configured custom headers for this user agent
			if(myParent.getHeaderFactory().getSize() > 0)
			{
				// getHeaders returns null when no configured header applies to this agent.
				String headers = myParent.getHeaderFactory().getHeaders(request.UserAgent());
				if(headers != null)
				{
					getOutputStream().write(headers.getBytes());
				}
			}
			
			if ((request.isJavascript()) || (request.isForwarded()))
			{
				getOutputStream().write(sNoCacheHeader);
				getOutputStream().write(sOriginHeader);
			}
			getOutputStream().write(sEnd);
			if ((fServerHTTPBaseDriver.myDebugManager != null) && (fServerHTTPBaseDriver.myDebugManager.getConfig(myBase.getId()) != null))
			{
				fConstants.logger.error("Protocol: HTTPD: Response to " + myBase.getId());
			}
			// The padding write length makes size prefix, cookie, two bytes and padding total the
			// padding buffer length; a 100-byte buffer, 20-byte cookie and 4-byte prefix writes 74
			// bytes.
			if (request.isWebBasedClient())
			{


				getOutputStream().write(request.getCookie());
				getOutputStream().write(sEnd);
				if (request.isFirefox())
				{
					getOutputStream().write(sPaddingSize[1]);
					getOutputStream().write(sPadding[1], 0, sPadding[1].length - 
							(request.getCookie().length + 2 + sPaddingSize[1].length));
				}
				else
				{
					getOutputStream().write(sPaddingSize[0]);
					getOutputStream().write(sPadding[0], 0, sPadding[0].length - 
						(request.getCookie().length + 2 + sPaddingSize[0].length));
				}
			}
			else
			{
				if (!request.isJavascript())
				{
					getOutputStream().write(sNonWebPadding);
				}
			}			
			// Only native and comet chunking responses are flushed here; for the rest the written
			// bytes stay in the output stream.
			if (request.isNativeNirvana() || request.isCometChunking())
			{
				getOutputStream().flush();
			}
		}
		catch (Exception e)
		{
			fConstants.logger.error(e);
		}
	}

	public void sendNotOKHeaders()
	{
		if ((fServerHTTPBaseDriver.myDebugManager != null) && (fServerHTTPBaseDriver.myDebugManager.getConfig(myBase.getId()) != null))
		{
			fConstants.logger.error("Protocol: HTTPD: Response to " + myBase.getId() + " Headers : " + 
					fStringByteConverter.convert(myResetString));
		}
		try
		{
			// Failures are ignored, so a broken connection gives no signal to the caller.
			getOutputStream().write(myResetString);
			getOutputStream().flush();
		}
		catch (Exception e)
		{
		}
	}	
	
	class RequestSelector implements fAsyncReadListener, fTask
	{
		/**
		 * True while a task is queued or running, which keeps dataReady from queuing a second one.
		 */
		boolean added = false;
		boolean inRead = false;
		/**
		 * Set once a request is handed off, after which reQueue returns false.
		 */
		boolean exitTask = false;

		public void dataReady()
		{
			synchronized(this)
			{
				if (!added)
				{
					myThreadPool.addTask(this);
					added = true;
				}
				else if (myBase.isClosed())
				{
					// A dataReady arriving while a task is already queued and the base is closed
					// closes the driver instead.
					close();
				}
			}
		}

		public void close()
		{
			try
			{
				try
				{					
					// The listener is detached first so no more dataReady calls arrive during
					// close; its failure is ignored.
					myBase.registerListener(null);
				}
				catch (Throwable e)
				{
				}
				fHTTP11Driver.this.close();
			}
			catch (IOException | fException e)
			{
			}
			return;
		}

		public void restart() throws Exception
		{
			// Returns without re-arming when allocated or closed; otherwise clears added and
			// exitTask so the next dataReady queues a fresh task.
			if (isAllocated())
			{
				return;
			}
			if (isClosed())
			{
				return;
			}
			if (myBase.isClosed())
			{
				return;
			}
			this.added = false;
			this.exitTask = false;
			myBase.registerListener(this);  //registers the listener that runs when data are available
			myBase.resumeReading(); //resumes reading
		}	
		
		public void execute()
		{
			boolean ownsRead = false;
			try
			{
				boolean more = false; //more == false when no data are available else true 
				// inRead lets only one execute run at a time; a concurrent run returns at once,
				// and ownsRead ensures only the run that set inRead clears it in finally.
				synchronized(this)
				{
					if (inRead == true)
					{
						return; //another read is already in progress
					}
					inRead = true;
					ownsRead = true;
					more = true;
				}
				while(more == true ) //while there are data available
				{
					fHTTPHeader header;
					// The first run uses the constructor's header, which is already parsed.
					if (initialRun == false)
					{
						header = myHeader.createNew();
						header.readHeader(myBase.getInputStream());//reads the header and parse it
					}
					else
					{
						header = myHeader;
					}
					initialRun = false;
					// These request types take over the connection: the listener is removed,
					// processRequest is called once and exitTask is set, so the task ends.
					if ((header.getConnectionType() == HttpHeaderDefinitions.ConnectionType.unknown) 
							|| (header.getConnectionType() == HttpHeaderDefinitions.ConnectionType.connect) ||
									((header.getConnectionType() == HttpHeaderDefinitions.ConnectionType.connectJS) && 
											(header.isLongPoll() == false)))
					{
						if (myMonitorEntry != null)
						{
							myParent.myConnectionMonitorHTTP.remove(myMonitorEntry);
						}
						myBase.registerListener(null); //removes the listener that executes task
						myParent.processRequest(header, fHTTP11Driver.this, myBase.getInputStream());//hand the request over
						exitTask = true;
						return; //this task no longer reads from the connection
					}
					if (myMonitorEntry != null)
					{
						myMonitorEntry.refresh();
					}
					myParent.processRequest(header, fHTTP11Driver.this, myBase.getInputStream());
					
					// Loops only when the base is open, the driver is not allocated and bytes are
					// already buffered, so two requests read in one arrival are both served in
					// this run.
					more = ((myBase.isClosed() == false) && (!isAllocated) && 
									(myBase.getInputStream().available() != 0)); 
				}	
				// While allocated, reading stays paused until deallocate restarts the selector.
				if (!isAllocated)
				{
					myBase.resumeReading();
				}
			}
			catch (Throwable e)
			{
				try
				{
					// Any failure aborts IO and closes the base, then closes this driver; each
					// step's own failures are swallowed so the next still runs.
					myBase.abortAllIO();
					myBase.close();
				}
				catch(Throwable e1)
				{
					
				}
				try
				{
					close();
				}
				catch(Throwable e1)
				{
					
				}
			}
			finally
			{
				synchronized(this)
				{
					if (ownsRead)
					{
						inRead = false;
					}
				}
			}
		}

		public boolean reQueue()
		{
			// Checked without the lock; a handed-off task returns false before any state changes.
			if (exitTask == true)
			{
				return false;
			}
			synchronized(this)
			{
				try
				{
					if ((myBase != null) && (!myBase.isClosed()))
					{
						// With nothing buffered, reading resumes and added clears so the next
						// dataReady queues again, returning false; with bytes waiting it returns
						// true.
						if (myBase.getInputStream().available() == 0)
						{
							myBase.resumeReading();
							added = false;
						}
						else
						{
							added = true;
						}
					}
					else
					{
						added = false;
					}
				}
				catch (Exception e)
				{
					return added;
				}
				return added;
			}
		}
	}
}
