package com.zalvavio.foundation.drivers.http;

import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.drivers.fServerHTTPDriver;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.io.fChunkedInputStream;
import com.zalvavio.foundation.security.fDriverMonitorEntry;
import com.zalvavio.foundation.utils.fStringByteConverter;

import java.io.IOException;
import java.util.Date;

//TODO fix exception handling in this class
/**
 *  <p>
 *  The HTTP 1.0 Driver is used to submit and receive events back to the Event Server.</p> 
 *  
 *  <p>   
 *  
 *  An HTTP 1.0 Driver can not support multiple requests therefore the Interface Threads are only allocated as required by events being submitted from 
 *  the client. After the event is submitted the Interface Thread is returned to the pool to service other requests.</p>
 *  <p>Since HTTP 1.0 drivers can not support multiple requests, there can not be an asynchronous session.</p>
 */
public class fHTTP10Driver extends fBaseHTTPDriver
{
	/**
	 * Built once when the class loads, so the Date header carries the class-load time, not the
	 * time of each response. The same holds for every header array below.
	 */
	private static final byte[] myResetString = ("HTTP/1.0 205 reset\r\n" +
    "Date: " + new Date() + "\r\n" +
	"Cache-Control: no-cache\r\n" +
	"NrvResp: Invalid\r\n\r\n").getBytes();

	private static final byte[] sOKHeaders = ("HTTP/1.0 200 OK\r\n" +
		    "Date: " + new Date() + "\r\n" +
	        sMyServerString +
		    "Cache-Control: no-cache\r\n\r\n").getBytes();

	/**
	 * Ends mid-line at "Content-Type: ", so the caller must write the content type and then sEnd
	 * straight after it.
	 */
	private static final byte[] sOKHeaderInit = ("HTTP/1.0 200 OK\r\n" +
		    "Date: " + new Date() + "\r\n" +
	        sMyServerString +
	        "Content-Type: ").getBytes();
	
	/**
	 * Leaves the header block open with no blank line, so writeOrigin can add lines before sEnd
	 * ends the block.
	 */
	private static final byte[] sOKHeaderUnFinished = ("HTTP/1.0 200 OK\r\n" +
		    "Date: " + new Date() + "\r\n" +
	        sMyServerString +
		    "Cache-Control: no-cache\r\n").getBytes();
	
	private static final byte[] sNoCacheHeader = noCacheHeaders();
	
	/**
	 * Builds the no-cache headers, including a keep-alive timeout unless HTTPKEEPALIVEREMOVE10 is set
	 */
	private static byte[] noCacheHeaders()
	{
		// This only checks that the property exists. Any value, even an empty one, drops the
		// Keep-Alive line.
		if (System.getProperties().containsKey("HTTPKEEPALIVEREMOVE10")){
			return ("Cache-Control: no-cache\r\n" +
			        "Pragma: no-cache\r\n").getBytes();
		}
		return ("Cache-Control: no-cache\r\n" +
				"Pragma: no-cache\r\n" +
				"Keep-Alive: timeout=15\r\n").getBytes();
	}
  
	private fDriverMonitorEntry driverMonitorEntry;
	
	/**
	 * Creates a version 1.0 driver from an existing fHTTP11Driver
	 * @param base The HTTP 11 Driver whose connection is taken over
	 * @param monitorEntryParam The monitor entry associated with this driver 
	 */
	public fHTTP10Driver(fHTTP11Driver base, fDriverMonitorEntry monitorEntryParam)
	{
		// Takes over the parent, header and base driver of the HTTP 1.1 driver, so both wrap the
		// same connection.
		super(base.myParent,base.myHeader,base.myBase);
		driverMonitorEntry = monitorEntryParam;
		// Unlike the other constructor, the input is never wrapped for chunking here, whatever the
		// header says.
		setInputStream(createInputStream(myBase.getInputStream()));
	}
	
	
	/**
	 * created by the fServerHTTPDriver on initial connection to the server.  Used to create this driver for version 1.0
	 * @param parent The server driver
	 * @param header The header just read
	 * @param base The base driver that was used to create the connection from.
	 * @param monitorEntryParam the monitor entry for the connection
	 */
	public fHTTP10Driver(fServerHTTPDriver parent, fHTTPHeader header, fDriver base, fDriverMonitorEntry monitorEntryParam) throws Exception
	{
		super(parent, header, base);
		driverMonitorEntry = monitorEntryParam;
		
		// Chunked request bodies are decoded under the driver's own input stream, so readers see
		// plain bytes.
		if (header.isChunkedInput())
		{
			setInputStream(createInputStream(new fChunkedInputStream(myBase.getInputStream())));
		} else {
			setInputStream(createInputStream(myBase.getInputStream()));
		}
	}

	/**
	 * closes the driver and removes the associated monitor entry
	 */
	public void close() throws IOException
	{
		// setClosed returns true when the driver was already closed. A second close returns here,
		// so the monitor entry is removed only once.
		if (setClosed(true)) {
			return;
		}
		super.close();
		myParent.getConnectionMonitor().remove(driverMonitorEntry);
	}
	
	/**
	 * returns the version that this driver supports
	 */
	public String getVersion()
	{
		return "1.0";
	}

	/**
	 * Sends the OK headers
	 * @param iHeader - the header of the request being answered
	 * @param closeConnection - not used by this driver
	 */
	public void sendOKHeaders(fHTTPHeader iHeader, boolean closeConnection)
	{
		try
		{
			if (fServerHTTPDriver.myDebugManager != null && 
					fServerHTTPDriver.myDebugManager.getConfig(myBase.getId()) != null){			
				// The debug log shows sOKHeaders, but the bytes sent are sOKHeaderUnFinished plus
				// the origin lines.
				fConstants.logger.error("Protocol: HTTPD: Response to " + myBase.getId() + " Headers : " + fStringByteConverter.convert(sOKHeaders));
			}
				
			// The closeConnection flag is ignored, because an HTTP 1.0 response always ends the
			// connection.
			getOutputStream().write(sOKHeaderUnFinished);
			writeOrigin(getOutputStream(), iHeader);
			getOutputStream().write(sEnd);
			getOutputStream().flush();
		} catch (Exception ex)
		{
			fConstants.logger.error(ex);
		}
	}

	/**
	 * returns true if multiple requests are supported. 
	 * This driver will always return false as at HTTP 1.0 multiple requests are not allowed.
	 */
	public boolean supportMultipleRequests()
	{
		return false;
	}

	/**
	 * Allocates this driver to some request
	 */
	public void allocate()
	{
		isAllocated = true;
	}	
	
	/**
	 * deallocate this driver and closes the connection
	 */
	public void deallocate()
	{
		// There is no second request on an HTTP 1.0 connection, so releasing the driver also
		// closes it. Close errors are dropped.
		isAllocated = false;
		try{
			close();
		} catch (Exception e){
			
		}
	}

	/**
	 * returns true if this driver is allocated to some request
	 */
	public boolean isAllocated()
	{
		return isAllocated;
	}

	/**
	 * Sends the OK headers to start a Comet session, followed by a padding line to ensure data is
	 * flushed to the web driver.
	 * 
	 */
   public void sendInitOKHeaders(fHTTPHeader iHeader)
   {
       try
       {
       
        getOutputStream().write(sOKHeaderInit);  
    	// The content type depends on the client kind: native, SSE, or plain javascript.
    	if (iHeader.isNativeNirvana()){
    		getOutputStream().write(myParent.getContentEncoding());
    	}else if (iHeader.isCometSSE()){
    		getOutputStream().write(myParent.getContentEncodingJavascriptSSE());
    	}else{
    		getOutputStream().write(myParent.getContentEncodingJavascript());
    	}
        getOutputStream().write(sEnd);
		
        // Only non-javascript clients get the cookie as a header line.
        if (!iHeader.isJavascript()){
	        getOutputStream().write(sCookieHeader);
		    getOutputStream().write(iHeader.getCookie());
		    getOutputStream().write(sEnd);
        }
	    
        if (iHeader.isJavascript() || iHeader.isForwarded()){
		    getOutputStream().write(sNoCacheHeader);
        }

        writeOrigin(getOutputStream(), iHeader);
        
     	// Extra headers are looked up by user agent only when the factory holds any. A null result
     	// writes nothing.
     	if (myParent.getHeaderFactory().getSize()>0){
       		String xtra = myParent.getHeaderFactory().getHeaders(iHeader.UserAgent());
       		if (xtra != null){
       			getOutputStream().write(xtra.getBytes());
       		}
        }
     	// This blank line ends the header block. Everything after it is body.
     	getOutputStream().write(sEnd);   
     	
		if (fServerHTTPDriver.myDebugManager != null && fServerHTTPDriver.myDebugManager.getConfig(myBase.getId()) != null){
			fConstants.logger.error("Protocol: HTTPD: Response to " + myBase.getId());
		}
		// Web clients get the cookie again in the body, then padding. The padding length is cut by
		// cookie length + 2 (the sEnd bytes) + the size prefix, so the total written stays at
		// sPadding's length. A cookie longer than that budget gives a negative length and the
		// write throws.
		if (iHeader.isWebBasedClient()){
			getOutputStream().write(iHeader.getCookie());
			getOutputStream().write(sEnd);
			if (iHeader.isFirefox()){
				getOutputStream().write(sPaddingSize[1]);
				getOutputStream().write(sPadding[1], 0, sPadding[1].length - (iHeader.getCookie().length + 2 + sPaddingSize[1].length));
			}else{
				getOutputStream().write(sPaddingSize[0]);
				getOutputStream().write(sPadding[0], 0, sPadding[0].length - (iHeader.getCookie().length + 2 + sPaddingSize[0].length));
			}
		}else if (!iHeader.isJavascript()){
			getOutputStream().write(sNonWebPadding);
		}	
		// Only native and comet-chunking clients are flushed here. Other clients leave data
		// buffered until a later write.
		if (iHeader.isNativeNirvana() || iHeader.isCometChunking()){
			getOutputStream().flush();
		}
       
       } catch (Exception e)
       {
           fConstants.logger.error("Error initialising client communications : " + e.getMessage());
       }
   }
	
	/**
	 * Sends the reset (not OK) headers
	 */
	public void sendNotOKHeaders()
	{
		try
		{
			if (fServerHTTPDriver.myDebugManager != null && 
					fServerHTTPDriver.myDebugManager.getConfig(myBase.getId()) != null){			
				fConstants.logger.error("Protocol: HTTPD: Response to " + myBase.getId() + " Headers : " + fStringByteConverter.convert(myResetString));
			}
			// The reset response is a complete header block that ends in a blank line, and it is
			// flushed at once.
			getOutputStream().write(myResetString);
			getOutputStream().flush();
		} catch (Exception ex)
		{
			fConstants.logger.error(ex);
		}
	}
}
