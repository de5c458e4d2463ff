/*
 * Turns an HTTP connection into a long-lived comet push channel that writes through the
 * connection's lower driver. The constructor picks one output framing from the request header:
 * chunked, server-sent events, or script tags inside an HTML page. It writes any space prelude and
 * flushes at once. Timeouts, activity times and async support are delegated to the lower driver,
 * so idle tracking follows the real connection. An inner listener watches the connection beneath
 * the lower driver and closes this driver when a read check fails.
 */
package com.zalvavio.foundation.drivers.http;

import com.zalvavio.foundation.drivers.fServerHTTPDriver;
import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.drivers.fAsyncReadListener;
import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.io.fChunkedOutputStream;
import com.zalvavio.foundation.io.javascript.fChunkedStreamWrapper;
import com.zalvavio.foundation.io.javascript.fScriptTagInsertion;
import com.zalvavio.foundation.io.javascript.fServerSentEvents;
import com.zalvavio.foundation.security.fLoginContext;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.foundation.utils.fSystemConfiguration;

import java.io.IOException;
import java.io.InputStream;

public class fCometDriver extends fBaseCometDriver
{
	private static final byte[] iFrameData;
	private static final byte[] chunkedPrelude;
	private final fDriver myLowerDriver;
	private final boolean isChunking;
	/**
	 * Installed by registerListener on the driver beneath the lower one; it detects a dead
	 * connection rather than reading data.
	 */
	public class AsyncListener implements fAsyncReadListener
	{

		AsyncListener()
		{
		}

		@Override
		public void dataReady()
		{
			try
			{
				// The returned count is discarded, since the call is only a probe; an IOException
				// means the connection has failed, so the driver is closed.
				myLowerDriver.getInputStream().available();
			}
			catch (IOException e)
			{
				close();
			}
		}

		@Override
		public void close()
		{
			try
			{
				fCometDriver.this.close();
			}
			catch (Throwable e)
			{
				fConstants.logger.warn(e);
			}
		}

	}

	/**
	 * Builds the bodies sent before any events. The first is an HTML page whose function a passes
	 * each message to the parent window's onMessage and then removes the nodes after the first,
	 * followed by 40 runs of spaces. The second is a prelude of 20 runs of spaces for chunked
	 * output. With EnableIframeNoCatch, errors from onMessage are no longer caught.
	 */
	static
	{

		StringBuilder builder = new StringBuilder();
		if (fSystemConfiguration.getBoolean("EnableIframeNoCatch", false))
		{
			builder.append(
					"<html><head><script>function a(go){window.parent.onMessage(go); var b=window.document.getElementsByTagName(\"script\")[0].parentNode;while(b.hasChildNodes()&&b.childNodes.length>1){b.removeChild(b.lastChild);}}</script></head><body>");
		}
		else
		{
			builder.append(
					"<html><head><script>function a(go){try{window.parent.onMessage(go)}catch(error){} var b=window.document.getElementsByTagName(\"script\")[0].parentNode;while(b.hasChildNodes()&&b.childNodes.length>1){b.removeChild(b.lastChild);}}</script></head><body>");
		}
		for (int i = 0; i < 40; i++)
		{
			builder.append(
					"                                                                                                    ");
		}
		iFrameData = builder.toString().getBytes();
		
		builder = new StringBuilder();
		for (int i = 0; i < 20; i++)
		{
			builder.append(
					"                                                                                                    ");
		}
		chunkedPrelude = builder.toString().getBytes();
	}

	public fCometDriver(fHTTPDriver aDriver, fLoginContext aContext, fSubject aSubject, fHTTPHeader inHeader,
			fServerHTTPDriver aParent) throws IOException
	{
		super(aDriver, aContext, aSubject, inHeader, aParent);
		if (aDriver.isSecure())
		{
			setProtocolIdentifier(fConnectionDetails.PROTOCOL_IDENTIFIER.comets);
		}
		else
		{
			setProtocolIdentifier(fConnectionDetails.PROTOCOL_IDENTIFIER.comet);
		}
		// The framing is fixed at construction; when a header sets both chunking and SSE, chunking
		// wins.
		this.isChunking=inHeader.isCometChunking();
		myLowerDriver = aDriver.getLowerDriver();

		myLowerDriver.setProtocolIdentifier(getProtocolIdentifier());
		if (isChunking)
		{
			setOutputStream(new fChunkedStreamWrapper(new fChunkedOutputStream(myLowerDriver.getOutputStream())));
			getOutputStream().write(chunkedPrelude);
		}
		else if (inHeader.isCometSSE())
		{
			setOutputStream(new fServerSentEvents(myLowerDriver.getOutputStream()));
		}
		else 
		{
			setOutputStream(new fScriptTagInsertion(myLowerDriver.getOutputStream()));
			getOutputStream().write(iFrameData);
		}
		getOutputStream().flush();
	}

	public void close() throws IOException
	{
		if (isClosed())
		{
			return;
		}
		if (myLowerDriver != null)
		{
			myLowerDriver.close();
			// Clearing the listener after closing stops callbacks from the closed connection;
			// errors here and from super.close are ignored.
			try
			{
				myLowerDriver.registerListener(null);
			}
			catch (Exception e)
			{
			}
		}
		try
		{
			super.close();
		}
		catch (Throwable t)
		{
		}
	}

	public int getTimeout()
	{
		return myLowerDriver.getTimeout();
	}

	public void setTimeout(int time)
	{
		// The time is set on both drivers; a failure on the lower driver is logged and does not
		// undo the change on this one.
		super.setTimeout(time);
		try
		{
			myLowerDriver.setTimeout(time);
		}
		catch (Exception e)
		{
			fConstants.logger.error(e);
		}
	}

	public fConnectionDetails getConnectionDetails()
	{
		fConnectionDetails details = myLowerDriver.getConnectionDetails();
		// Host, port and file come from the lower driver, but the protocol identifier is always
		// comet.
		return new fConnectionDetails(fConnectionDetails.PROTOCOL_IDENTIFIER.comet, details.getHost(), details.getPort(), details
				.getFile());
	}

	public long getLastRead()
	{
		return myLowerDriver.getLastRead();
	}

	public long getLastWrite()
	{
		return myLowerDriver.getLastWrite();
	}

	public void setLastWrite()
	{
		myLowerDriver.setLastWrite();
	}

	public void setLastRead()
	{
		myLowerDriver.setLastRead();
	}

	public boolean supportAsyncReading()
	{
		return myLowerDriver.supportAsyncReading();
	}

	public boolean supportAsyncWriting()
	{
		return myLowerDriver.supportAsyncWriting();
	}

	public void registerListener(fAsyncReadListener listener) throws Exception
	{
		// The extra listener goes on the driver beneath the lower one only when the lower driver
		// is itself an fHTTPDriver; the caller's listener is registered through super in every
		// case.
		if (myLowerDriver instanceof fHTTPDriver)
		{
			AsyncListener listener2 = new AsyncListener();
			((fHTTPDriver) myLowerDriver).getLowerDriver().registerListener(listener2);
		}
		super.registerListener(listener);
	}

	@Override
	public boolean pushData(InputStream aIs, fHTTPDriver aHttpDriver, fHTTPHeader aHeader) throws IOException
	{
		myLowerDriver.setLastRead();
		// Incoming data counts as read activity, and the pushing connection's timeout is reset to
		// the server read timeout before super handles the data.
		aHttpDriver.getLowerDriver().setTimeout(fServerHTTPDriver.getReadTimeOut());
		return super.pushData(aIs, aHttpDriver, aHeader);
	}

	public boolean isChunking()
	{
		return this.isChunking;
	}
}
