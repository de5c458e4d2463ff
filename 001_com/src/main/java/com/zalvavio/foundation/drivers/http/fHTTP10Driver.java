/*
 * Builds and writes HTTP/1.0 response headers for a server connection driver that handles one
 * request per connection. The header byte arrays are built once when the class loads, so their
 * Date values are the load time, not the time of each response. A driver is made in one of two
 * ways. It can reuse an existing HTTP/1.1 driver's parent, header and base connection. Or it can
 * be built from a parsed header, in which case the constructor also passes the request to the
 * parent. The parent then answers through sendInitOKHeaders, sendOKHeaders or sendNotOKHeaders on
 * the base connection's output stream.
 */
package com.zalvavio.foundation.drivers.http;

import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.io.fChunkedInputStream;
import com.zalvavio.foundation.utils.fStringByteConverter;

import java.io.OutputStream;
import java.util.Date;

public class fHTTP10Driver extends fBaseHTTPDriver
{
	private static final byte sOKHeaderInit[];
	private static final byte sOKHeaders[];
	private static final byte sNoCacheHeader[];

	private static final byte[] myResetString;
	private static final byte sOKHeaderUnFinished[];

	/**
	 * Only whether the HTTPKEEPALIVEREMOVE10 system property exists matters, not its value; when
	 * it is present, the Keep-Alive line is left out of the no-cache block.
	 */
	private static byte[] noCacheHeaders()
	{
		if (System.getProperties().containsKey("HTTPKEEPALIVEREMOVE10"))
		{
			return "Cache-Control: no-cache\r\nPragma: no-cache\r\n".getBytes();
		}
		return "Cache-Control: no-cache\r\nPragma: no-cache\r\nKeep-Alive: timeout=15\r\n".getBytes();
	}

	/**
	 * myResetString and sOKHeaderInit share one Date, while sOKHeaders and sOKHeaderUnFinished
	 * each read the clock again.
	 */
	static
	{
		Date date = new Date();
		myResetString = ("HTTP/1.0 205 reset\r\n" + "Date: " + date + "\r\n" + "Cache-Control: no-cache\r\n"
				+ "NrvResp: Invalid\r\n\r\n").getBytes();
		sOKHeaders = ("HTTP/1.0 200 OK\r\n" + "Date: "
				+ new Date().toString()
				+ "\r\n"
				+ sMyServerString + "Cache-Control: no-cache\r\n\r\n").getBytes();
		sOKHeaderInit = ("HTTP/1.0 200 OK\r\n" + "Date: "
				+ date
				+ "\r\n"
				+ sMyServerString + "Content-Type: ").getBytes();
		sOKHeaderUnFinished = ("HTTP/1.0 200 OK\r\nDate: " + new Date().toString() + "\r\n" + sMyServerString + "Cache-Control: no-cache\r\n")
				.getBytes();
		sNoCacheHeader = noCacheHeaders();
	}

	/**
	 * Reuses the HTTP/1.1 driver's base input stream without chunk decoding, and does not start
	 * request processing, unlike the other constructor.
	 */
	public fHTTP10Driver(fHTTP11Driver anHTTP11)
	{
		super(anHTTP11.myParent, anHTTP11.myHeader, anHTTP11.myBase);
		setInputStream(createInputStream(myBase.getInputStream()));
	}

	fHTTP10Driver(fServerHTTPBaseDriver aMyParent, fHTTPHeader aHeader, fDriver aBase) throws Exception
	{
		super(aMyParent, aHeader, aBase);
		// Chunked request bodies are decoded before the stream reaches the parent, so
		// processRequest reads plain body bytes.
		if (aHeader.isChunkedInput())
		{
			setInputStream(createInputStream(new fChunkedInputStream(myBase.getInputStream())));
		}
		else
		{
			setInputStream(createInputStream(myBase.getInputStream()));
		}
		// Request handling runs inside the constructor, which returns only after processRequest
		// does.
		myParent.processRequest(myHeader, this, getInputStream());
	}

	public String getVersion()
	{
		return "1.0";
	}

	public void sendOKHeaders(fHTTPHeader aHeader, boolean namedProtocol)
	{
		try
		{
			final OutputStream outputStream = getOutputStream();
			if (fServerHTTPBaseDriver.myDebugManager != null && fServerHTTPBaseDriver.myDebugManager.getConfig(myBase.getId()) != null)
			{
				fConstants.logger.error("Protocol: HTTPD: Response to " + myBase.getId() + " Headers : " + fStringByteConverter.convert(sOKHeaders));
			}

			// The header block is left open so origin headers can be added before sEnd closes it.
			outputStream.write(sOKHeaderUnFinished);
			writeOrigin(outputStream, aHeader);
			outputStream.write(sEnd);
			outputStream.flush();
		}
		catch (Exception e)
		{
			fConstants.logger.error(e);
		}
	}

	public boolean supportMultipleRequests()
	{
		return false;
	}

	public void allocate()
	{
		isAllocated = true;
	}

	/**
	 * Errors from close are swallowed, so the flag is always cleared and deallocation returns
	 * normally.
	 */
	public void deallocate()
	{
		isAllocated = false;
		try
		{
			close();
		}
		catch (Exception e)
		{

		}
	}

	public boolean isAllocated()
	{
		return isAllocated;
	}

	public void sendInitOKHeaders(fHTTPHeader aHeader)
	{
		try
		{
			getOutputStream().write(sOKHeaderInit);
			// The Content-Type value comes from the parent: its native encoding, its SSE encoding,
			// or otherwise its JavaScript encoding.
			if (aHeader.isNativeNirvana())
			{
				getOutputStream().write(myParent.getContentEncoding());
			}
			else if (aHeader.isCometSSE())
			{
				getOutputStream().write(myParent.getContentEncodingJavascriptSSE());
			}
			else
			{
				getOutputStream().write(myParent.getContentEncodingJavascript());
			}
			getOutputStream().write(sEnd);
			// Non-JavaScript clients get the session cookie as a header line, while JavaScript and
			// forwarded requests get the no-cache block.
			if (!aHeader.isJavascript())
			{
				getOutputStream().write(sCookieHeader);
				getOutputStream().write(aHeader.getCookie());
				getOutputStream().write(sEnd);
			}
			if (aHeader.isJavascript() || aHeader.isForwarded())
			{
				getOutputStream().write(sNoCacheHeader);
			}
            writeOrigin(getOutputStream(), aHeader);
			// Per-user-agent headers are added only when the factory has entries and returns a
			// non-null string for this agent.
			if (myParent.getHeaderFactory().getSize() > 0)
			{
				String header = myParent.getHeaderFactory().getHeaders(aHeader.UserAgent());
				if (header != null)
				{
					getOutputStream().write(header.getBytes());
				}
			}
			getOutputStream().write(sEnd);
			if (fServerHTTPBaseDriver.myDebugManager != null && fServerHTTPBaseDriver.myDebugManager.getConfig(myBase.getId()) != null)
			{
				fConstants.logger.error("Protocol: HTTPD: Response to " + myBase.getId());
			}
			// Web clients also get the cookie in the body, then a size marker and a padding slice.
			// The slice is sized so that cookie, 2 bytes, marker and slice add up to the padding
			// array's length. For example, a 1024-byte array with a 20-byte cookie and a 4-byte
			// marker writes 998 padding bytes. Firefox uses the second padding set.
			if (aHeader.isWebBasedClient())
			{
				getOutputStream().write(aHeader.getCookie());
				getOutputStream().write(sEnd);
				if (aHeader.isFirefox())
				{
					getOutputStream().write(sPaddingSize[1]);
					getOutputStream().write(sPadding[1], 0,
							(sPadding[1].length - (aHeader.getCookie().length + 2 + sPaddingSize[1].length)));
				}
				else
				{
					getOutputStream().write(sPaddingSize[0]);
					getOutputStream().write(sPadding[0], 0,
							(sPadding[0].length - (aHeader.getCookie().length + 2 + sPaddingSize[0].length)));
				}
			}
			else if (!aHeader.isJavascript())
			{
				getOutputStream().write(sNonWebPadding);
			}
			// Only native and chunked comet responses are flushed here; other responses stay
			// buffered for later writes.
			if (aHeader.isNativeNirvana() || aHeader.isCometChunking())
			{
				getOutputStream().flush();
			}
		}
		catch (Exception e)
		{
			fConstants.logger.error("Error initialising client communications : " + e.getMessage());
		}
	}

	public void sendNotOKHeaders()
	{
		try
		{
			if (fServerHTTPBaseDriver.myDebugManager != null && fServerHTTPBaseDriver.myDebugManager.getConfig(myBase.getId()) != null)
			{
				fConstants.logger.error("Protocol: HTTPD: Response to " + myBase.getId() + " Headers : "
						+ fStringByteConverter.convert(myResetString));
			}
			// Sends the prebuilt 205 reset response carrying its NrvResp: Invalid header.
			getOutputStream().write(myResetString);
			getOutputStream().flush();
		}
		catch (Exception e)
		{
			fConstants.logger.error(e);
		}
	}
}
