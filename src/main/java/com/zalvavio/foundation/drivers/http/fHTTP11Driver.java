package com.zalvavio.foundation.drivers.http;

import com.zalvavio.foundation.drivers.fAsyncReadListener;
import com.zalvavio.foundation.drivers.fServerDriver;
import com.zalvavio.foundation.drivers.fServerHTTPDriver;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.security.fDriverMonitorEntry;
import com.zalvavio.foundation.threads.fTask;
import com.zalvavio.foundation.utils.fStringByteConverter;
import com.zalvavio.foundation.utils.fSystemConfiguration;

import java.io.IOException;
import java.util.Date;

/**
 *  <p>
 *  The HTTP 1.1 Driver is used to submit and receive events back to the Event Server.</p> 
 *  
 *  <p>   
 *  
 *  An HTTP 1.1 Driver is set up to be asynchronous in the sense that the server driver can handle multiple requests from a single
 *  client instance.  Therefore when a new client connects to the event server its associated driver object is allocated a
 *  thread to listen for new event requests until the client either disconnects or specifically requests that it be securely disconnected.</p>

 *  <p>When the client is disconnected the entry for the associated driver object is removed from the thread.</p>
 *
 */
public class fHTTP11Driver extends fBaseHTTPDriver
{
	/**
	 * Read once at class load from the HTTPKeepAliveTimeout setting, default 120. A value that is
	 * not a number makes class loading fail.
	 */
	private static final int sKeepAliveTimeoutInSeconds = 
		Integer.parseInt(fSystemConfiguration.getProperty("HTTPKeepAliveTimeout", "120"));
	private static final byte[] myResetString = ("HTTP/1.1 205 reset\r\n" +
    	    "Date: " + new Date() + "\r\n" +
    		"Cache-Control: no-store,no-cache\r\n" +
    		"NrvResp: Invalid\r\n"+
    		"Content-Length: 0\r\n\r\n").getBytes();
	
	/**
	 * Has no Connection line and no ending blank line. sendOKHeaders adds close or keep-alive,
	 * then the origin, then sEnd.
	 */
	private static final byte[] sMainHeader = ("HTTP/1.1 200 OK\r\n" +
		    "Date: " + new Date() + "\r\n" +
	        sMyServerString +
		    "Cache-Control: no-store,no-cache\r\n"+
		    "Content-Length: 0\r\n").getBytes();
	final static byte[] sOKHeaders = oKHeaders();
		
	private static final byte[] sOKHeaderInit = ("HTTP/1.1 200 OK\r\n" +
		    "Date: " + new Date() + "\r\n" +
	        sMyServerString +
	        "Content-Type: ").getBytes();
	
	private static final byte[] sNoCacheHeader = noCacheHeaders();

	/**
	 * Despite its name, this holds the chunked Transfer-Encoding line sent to javascript and
	 * forwarded clients.
	 */
	private static final byte[] sOriginHeader = ("Transfer-Encoding: chunked\r\n").getBytes();
	
	private static final byte[] sKeepAliveHeader = ("Connection: keep-alive\r\n").getBytes();
	private static final byte[] sCloseHeader = ("Connection: close\r\n").getBytes();

	/**
	 * Builds the no-cache headers, adding a keep-alive timeout only when the timeout is not positive
	 * and HTTPKEEPALIVEREMOVE11 is not set
	 */
	private static byte[] noCacheHeaders()
	{
		// The Keep-Alive line is added only when the timeout is zero or negative, so it would read
		// e.g. "timeout=0". A positive timeout is sent through sOKHeaders instead.
		if (sKeepAliveTimeoutInSeconds <=0 && !System.getProperties().containsKey("HTTPKEEPALIVEREMOVE11"))
		{
			return ("Cache-Control: no-cache\r\n" +
					"Pragma: no-cache\r\n" +
					"Keep-Alive: timeout=" +sKeepAliveTimeoutInSeconds+ "\r\n").getBytes();
		}
		return ("Cache-Control: no-cache\r\n" +
				"Pragma: no-cache\r\n").getBytes();
	}

	/**
	 * Builds the keep-alive OK headers, adding the timeout when it is positive
	 */
	private static byte[] oKHeaders()
	{
		String returnVal = "HTTP/1.1 200 OK\r\n" +
	    "Date: " + new Date() + "\r\n" +
	    sMyServerString +
		    "Cache-Control: no-store,no-cache\r\n"+
		    "Content-Length: 0\r\n"+
		    "Connection: keep-alive\r\n";
		
		// With the default of 120 the line reads "Keep-Alive: timeout=120".
		if (sKeepAliveTimeoutInSeconds>0){
			returnVal +=
		    "Keep-Alive: timeout="+sKeepAliveTimeoutInSeconds+"\r\n";
		}
			
		return returnVal.getBytes();
	}
	
	private final Object mutex = new Object();
	
	private boolean isReadable = true;

	private final fServerDriver myBaseServerDriver;
	
	private final RequestSelector mySelector;
	
	private final fDriverMonitorEntry myMonitorEntry;
	
	/**
	 * Waits for readable data on the base connection and hands itself to the interface thread pool
	 * to read and dispatch requests. The 'added' flag keeps it from being queued twice.
	 */
	private class RequestSelector implements fAsyncReadListener, fTask {
		
		boolean added = false;
		boolean inRead = false;
		boolean exitTask = false;
		boolean initialRun = true;
		
		public void dataReady()
		{
			synchronized (this){
				// Only the first notice after a restart queues the task. Later notices only check
				// whether the connection has closed.
				if ( ! added )
				{
					myBaseServerDriver.getInterfaceThreadPool().addTask(this);
					added = true;					
				}else{
					if (myBase.isClosed()){
						close();
					}
				}
			}
		}

		public void close()
		{
			try {
				try{
					myBase.registerListener(null);
				}catch (Throwable e){}
				fHTTP11Driver.this.close();
			} catch (IOException e) {
			}
		}

		public void restart() throws Exception
		{
			// An allocated, closed or dead connection is not listened on again. Otherwise the
			// state is reset so the next dataReady queues the task.
			if (fHTTP11Driver.this.isAllocated()){
				return;
			}
			if ( fHTTP11Driver.this.isClosed() )
			{
				return;
			}
			if (myBase.isClosed()){
				return;
			}
			added = false;
			exitTask = false;
			myBase.registerListener(this);
			myBase.resumeReading();
		}

		public void execute()
		{
			boolean ownsRead = false;
			try		{
				fHTTPHeader h;
				boolean l = true;
				synchronized(this) {
					// inRead keeps a second pool thread from reading the same connection at the
					// same time.
					if ( inRead )
					{
						return;
					}
					inRead = true;
					ownsRead = true;
				}
				while ( l)
				{
					// On the first run the header was already read by the server driver, so it is
					// used rather than read again.
					if (!initialRun){
						h = new fHTTPHeader();
						myMonitorEntry.refresh();
						h.readHeader(myBase.getInputStream());
					}else{
						initialRun = false;
						h = myHeader;
						// For non-connect requests the monitor entry moves from the connection
						// monitor to auth-time tracking.
						if (h.getConnectionType()!=HttpHeaderDefinitions.ConnectionType.connect){
							myBaseServerDriver.removeConnectionMonitorAndAddAuthTime(myMonitorEntry);
						}
					}				

					// Unknown, connect and non-long-poll connectJS requests take over the stream.
					// The listener is dropped and the task does not requeue.
					if (h.getConnectionType() == HttpHeaderDefinitions.ConnectionType.unknown || 
							h.getConnectionType() == HttpHeaderDefinitions.ConnectionType.connect || 
							(h.getConnectionType() == HttpHeaderDefinitions.ConnectionType.connectJS && !h.isLongPoll() )){
						
						myBase.registerListener(null);
						myParent.processRequest(myMonitorEntry, h, fHTTP11Driver.this, myBase.getInputStream());
						exitTask = true;
						return;
					}							

					myParent.processRequest(myMonitorEntry, h, fHTTP11Driver.this, myBase.getInputStream());					
					// Keeps reading pipelined requests while bytes are buffered, the driver is
					// free, and the connection is open.
					l = !myBase.isClosed() && !isAllocated && myBase.getInputStream().available() != 0;
				};	
				if (!isAllocated){
					myBase.resumeReading();
				}
			}catch(Throwable e){				
				// Any failure aborts and closes the base connection, then this driver. Errors
				// during cleanup are ignored.
				try
				{					
					myBase.abortAllIO();					
					myBase.close();
				}catch(Throwable ex){					
				}
				try
				{					
					close();
				}catch(Throwable ex){					
				}				
			} finally	{
				synchronized(this)	{
					if (ownsRead) {
						inRead = false;
					}
				}
			}
		}
		/**
		 * Returning true runs the task again at once if data is buffered. Otherwise the task
		 * resumes async reading and waits for dataReady.
		 */
		public boolean reQueue(){
			if (exitTask){
				return false;
			}
			synchronized(this){
				try {
					if (myBase==null || myBase.isClosed()){
						added=false;
					}else if ( myBase.getInputStream().available() == 0){
						myBase.resumeReading();
						added=false;
					}else{
						added=true;
					}
				} catch (Exception e) {				
				}
				return added;
			}
		}
		
	}
	/**
	 * created by the fServerHTTPDriver on initial connection to the server.  Used to create this driver for version 1.1
	 * @param parent The server driver
	 * @param header The header just read
	 * @param monitorEntry The monitor entry for this driver
	 * @param baseServer The server driver whose interface thread pool services the requests
	 */
	public fHTTP11Driver(fServerHTTPDriver parent, fHTTPHeader header, fDriverMonitorEntry monitorEntry, fServerDriver baseServer)
	throws Exception
	{

		super(parent, header, monitorEntry.getDriver());
		myBaseServerDriver = baseServer;
		myMonitorEntry = monitorEntry;
		mySelector = new RequestSelector();
		// Registered before the first dataReady so the initial header is processed on a pool
		// thread.
		myBase.registerListener(mySelector);
		mySelector.dataReady();
		setInputStream(createInputStream(myBase.getInputStream()));
	}

	/**
	 * closes the driver, wakes any waiters and removes the associated monitor entry
	 */
	public void close()
	throws IOException
	{
		if (setClosed(true)){
			return;
		}
		
		if (myBase == null){
			return;
		}
		// Wakes threads waiting on the mutex so they see the closed state.
		synchronized (mutex)
		{
			mutex.notifyAll();
		}
		
		myParent.getConnectionMonitor().remove(myMonitorEntry);
		super.close();
	}

	/**
	 * returns true if multiple requests are supported.
	 * Since it is an asynchronous driver this will be true
	 */
	public boolean supportMultipleRequests()
	{
		return true;
	}

	/**
	 * returns the version that this driver supports
	 */
	public String getVersion()
	{
		return "1.1";
	}

	/**
	 * Allocates this driver to some request
	 */
	public void allocate()
	{
		isAllocated = true;
	}
	
	/**
	 * deallocate this driver and restarts listening for further requests
	 */
	public void deallocate()
	{
		isAllocated = false;
		try{
			// Releasing the driver starts listening for the next request on the same connection.
			mySelector.restart();
		} catch (Exception e){}
	}

	/**
	 * returns true if this driver is allocated to some request
	 */
	public boolean isAllocated()
	{
		return isAllocated;
	}
	
	/**
	 * Marks the driver as no longer readable and wakes any waiters
	 */
	public void closeRead()
	{
		synchronized (mutex)
		{		
			isReadable = false;
			mutex.notifyAll();
		}
	}
	



	/**
	 * Sends the OK headers
	 * @param header - the header of the request being answered
	 * @param closeConnection - for javascript clients, whether to send a close rather than a keep-alive header
	 */
	public void sendOKHeaders(fHTTPHeader header, boolean closeConnection)
	{
		try
		{

			// Javascript clients choose close or keep-alive by the flag. Others always get the
			// keep-alive headers with their timeout.
			if (header.isJavascript()){
				getOutputStream().write(sMainHeader);
				if (closeConnection){
					getOutputStream().write(sCloseHeader);
				}else{
					getOutputStream().write(sKeepAliveHeader);
				}
			}else{
				getOutputStream().write(sOKHeaders);
			}
			writeOrigin(getOutputStream(), header);
			getOutputStream().write(sEnd);
			getOutputStream().flush();
			if (fServerHTTPDriver.myDebugManager != null && 
					fServerHTTPDriver.myDebugManager.getConfig(myBase.getId()) != null){			
				// The log always shows sOKHeaders, even when the javascript headers were sent.
				fConstants.logger.error("Protocol: HTTPD: Response to " + myBase.getId() + " Headers : " + fStringByteConverter.convert(sOKHeaders));
			}
		} catch (Exception ex)
		{
			fConstants.logger.error(ex);
		}
	}

	/**
	 * Restarts listening for the next request on this connection
	 */
	public void completedRequest() throws Exception
	{	
		mySelector.restart();
	}

	/**
	 * resumes the reading of data
	 */
	public void resumeReading()
	{
		myBase.resumeReading();
	}

	/**
	 * checks if there is more data that can be read
	 */
	public boolean isReadable()
	{		
		return isReadable;
	}

	/**
	 * registers the given listener with the underlying driver
	 */
	public void registerListener(fAsyncReadListener l) throws Exception
	{
		myBase.registerListener(l);
	}

	/**
	 * Sends the OK headers to start a Comet Chunk session.  For javascript or forwarded clients the OK headers contain
	 * the "Transfer-Encoding: chunked" line; web clients also get a padding line to ensure data is flushed to the web driver.
	 * 
	 */
	public void sendInitOKHeaders(fHTTPHeader header)
	{
		try
		{
			getOutputStream().write(sOKHeaderInit);
	    	if (header.isNativeNirvana()){
	    		getOutputStream().write(myParent.getContentEncoding());
	    	}else if (header.isCometSSE()){
	    		getOutputStream().write(myParent.getContentEncodingJavascriptSSE());
	    	}else{
	    		getOutputStream().write(myParent.getContentEncodingJavascript());
	    	}
	        getOutputStream().write(sEnd);
	        if (!header.isJavascript()){
		        getOutputStream().write(sCookieHeader);
			    getOutputStream().write(header.getCookie());
			    getOutputStream().write(sEnd);
		    }
	        
	        writeOrigin(getOutputStream(), header);
	        
	        if (header.isJavascript()){
	        	// A close request gets "Connection: close". SSE gets keep-alive. Other javascript
	        	// clients get no Connection line.
	        	if (header.isCometCloseRequest()){
	        		getOutputStream().write(sCloseHeader);
	        	}else if (header.isCometSSE()){
	        		getOutputStream().write(sKeepAliveHeader);
	        	}
	        }
	        
	       	if (myParent.getHeaderFactory().getSize()>0){
	       		String xtra = myParent.getHeaderFactory().getHeaders(header.UserAgent());
	       		if (xtra != null){
	       			getOutputStream().write(xtra.getBytes());
	       		}
	        }
	        // Javascript and forwarded clients get a chunked body, so the data after this point
	        // must be written as chunks.
	        if (header.isJavascript() || header.isForwarded()){
	        	getOutputStream().write(sNoCacheHeader);
	        	getOutputStream().write(sOriginHeader);
	        }
	     	getOutputStream().write(sEnd);   
	     	
			if (fServerHTTPDriver.myDebugManager != null && 
					fServerHTTPDriver.myDebugManager.getConfig(myBase.getId()) != null){			
				fConstants.logger.error("Protocol: HTTPD: Response to " + myBase.getId());
			}
			// The padding is cut by cookie length + 2 + the size prefix, as in the 1.0 driver. A
			// cookie that is too long makes the length negative.
			if (header.isWebBasedClient()){
				getOutputStream().write(header.getCookie());
				getOutputStream().write(sEnd);
				if (header.isFirefox()){
					getOutputStream().write(sPaddingSize[1]);
					getOutputStream().write(sPadding[1], 0, sPadding[1].length - (header.getCookie().length + 2 + sPaddingSize[1].length));
				}else{
					getOutputStream().write(sPaddingSize[0]);
					getOutputStream().write(sPadding[0], 0, sPadding[0].length - (header.getCookie().length + 2 + sPaddingSize[0].length));
				}
			}else if (!header.isJavascript()){
				getOutputStream().write(sNonWebPadding);
			}	
			if (header.isNativeNirvana() || header.isCometChunking()){
				getOutputStream().flush();
			}
		} catch (Exception ex)
		{
			fConstants.logger.error(ex);
		}
	}

	/**
	 * Sends the reset (not OK) headers
	 */
	public void sendNotOKHeaders()
	{
		// The log is written before the send. Send failures are dropped without being logged.
		if (fServerHTTPDriver.myDebugManager != null && 
				fServerHTTPDriver.myDebugManager.getConfig(myBase.getId()) != null){			
			fConstants.logger.error("Protocol: HTTPD: Response to " + myBase.getId() + " Headers : " + fStringByteConverter.convert(myResetString));
		}
		try
		{
			getOutputStream().write(myResetString);
			getOutputStream().flush();
		} catch (Exception ex)
		{
			
		}
	}

}
