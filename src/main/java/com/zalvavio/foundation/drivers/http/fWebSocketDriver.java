/*
 * Upgrades an HTTP connection to a server-side WebSocket driver layered over a lower driver held
 * in myBase. createInstance accepts only protocol version 13 and otherwise answers 426 with the
 * supported version. The constructor wraps the input stream, rejects a non-matching Origin with
 * 403, writes the 101 handshake and registers itself as the base driver's read listener. From then
 * on the base calls dataReady, which pulls bytes into the WebSocket input stream and passes the
 * notice on to this driver's own listener. Most connection queries delegate straight to myBase.
 */
package com.zalvavio.foundation.drivers.http;

import com.zalvavio.foundation.drivers.fAsyncReadListener;
import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.drivers.fServerHTTPDriver;
import com.zalvavio.foundation.drivers.nio.fChannelDriver;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.io.javascript.fStreamWrapper;
import com.zalvavio.foundation.security.auth.fAuthenticationException;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.foundation.utils.Base64;
import com.zalvavio.foundation.utils.fStringByteConverter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

public class fWebSocketDriver extends fBaseHTTPDriver implements fAsyncReadListener, fWebSocketProtocol
{
	/**
	 * Ends with the Accept header name, so sendInitOKHeaders writes the computed key right after
	 * it and then two CRLFs: the first ends that header line and the second ends the header block.
	 */
	private static final byte[] sWebSocketHandshakeHeader = "HTTP/1.1 101 Switching Protocols\r\nUpgrade: WebSocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: ".getBytes();
	private static final byte[] sLFCR = "\r\n".getBytes();
	/**
	 * Built once at class initialisation, so every 403 carries the same Date value; the trailing
	 * blank line closes the headers of an empty-bodied reply.
	 */
	private static final byte [] sBadOrigin = ("HTTP/1.1 403 Forbidden\r\nDate: "+
			(new Date())+"\r\nCache-Control: no-cache\r\n"+
			"NrvResp: Invalid\r\nContent-Length: 0\r\n\r\n").getBytes();
	/**
	 * Deliberately has no closing blank line: versionAdvertisement appends a Sec-WebSocket-Version
	 * header and then the two CRLFs.
	 */
	private static final byte[] sUpgradeRequired = ("HTTP/1.1 426 Upgrade Required\r\nDate: "+
			(new Date())+"\r\nCache-Control: no-cache\r\n"+
			"NrvResp: Invalid\r\nContent-Length: 0\r\n").getBytes();
	/**
	 * Fixed GUID that the WebSocket handshake appends to the client's key before hashing.
	 */
	private static final byte[] sWebSocketMagicKey = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11".getBytes();
	
	/**
	 * The only version createInstance accepts; versionAdvertisement writes the same number as
	 * literal text.
	 */
	public static final int sWebSocketVersion = 13;
	
	/**
	 * The constructor for this class
	 *
	 * @param aServer fServerHTTPDriver
	 * @param aHeader fHTTPHeader
	 * @param aBase fDriver
	 * @exception Exception
	 */
	private fWebSocketDriver(fServerHTTPDriver aServer, fHTTPHeader aHeader,
			fDriver aBase) throws Exception 
	{
		super(aServer, aHeader, aBase);
		// createInputStream already stores the WebSocket wrapper when no input stream is set, so
		// this call stores the same object again.
		setInputStream(createInputStream(myBase.getInputStream()));
		// Secure base drivers are reported as wss, plain ones as ws.
		setProtocolIdentifier(aBase.isSecure()?fConnectionDetails.PROTOCOL_IDENTIFIER.wss:fConnectionDetails.PROTOCOL_IDENTIFIER.ws);

		// A request without an Origin header (index -1) skips the check and goes straight to the
		// handshake.
		int tmpOriginStartIndex = aHeader.getOriginStartIndex();
		if (tmpOriginStartIndex > -1)
		{
			// Decodes the Origin value from the header buffer, between its start and end indexes.
			String tmpOrigin = fStringByteConverter.convert(aHeader.getBuffer(), tmpOriginStartIndex, aHeader.getOriginEndIndex() - tmpOriginStartIndex);
			if (!hasMatchingOrigin(tmpOrigin, null))
			{
				// On rejection the 403 goes out, the connection closes and the exception
				// propagates out of createInstance, so no handshake is sent.
				sendNotOKHeaders();
				close();
				throw new fAuthenticationException("Reject origin for websocket request");  
			}
		}
		// The handshake is written directly to the base driver's output stream, before this
		// driver's output stream is wrapped.
		sendInitOKHeaders(aHeader);
		setOutputStream(new fStreamWrapper(getOutputStream()));
		// From here the base driver delivers read notifications to this object's dataReady.
		myBase.registerListener(this);
	}
	
	/**
	 * Hashes the key bytes from aStart up to but not including aEnd, followed by the magic GUID;
	 * the 20-byte SHA-1 digest Base64-encodes to a 28-character accept value.
	 */
	private static String calcAcceptResponse(byte[] aBuffer, int aStart, int aEnd) throws NoSuchAlgorithmException
	{
		MessageDigest tmp = MessageDigest.getInstance("SHA-1");
		tmp.update(aBuffer, aStart, aEnd-aStart);
		tmp.update(sWebSocketMagicKey);
		return Base64.encode(tmp.digest());
	}
	
	/**
	 * Create an instance of this class 
	 * 
	 * @param aServer fServerHTTPDriver
	 * @param aHeader fHTTPHeader
	 * @param aBase fDriver
	 * @return fWebSocketDriver
	 * @exception Exception
	 */
	public static fWebSocketDriver createInstance(fServerHTTPDriver aServer, fHTTPHeader aHeader,
			fDriver aBase) throws Exception 
	{
		// Returns null when the version differs, after the 426 reply has been written, so callers
		// must check the result.
		fWebSocketDriver tmpResult = null;
		if (aHeader.getWSVersion() == sWebSocketVersion)
			tmpResult = new fWebSocketDriver(aServer, aHeader, aBase);
		else versionAdvertisement(aBase);
		return tmpResult;		
	}
	
	/**
	 * This method actually sends the initialisation headers from the server
	 * to the client 
	 */
	@Override
	public void sendInitOKHeaders(fHTTPHeader aHeader)
	{
		// Write failures are only logged, so the constructor carries on and registers the listener
		// even if the 101 never reached the peer.
		try
		{
			myBase.getOutputStream().write(sWebSocketHandshakeHeader);
			myBase.getOutputStream().write(calcAcceptResponse(aHeader.getBuffer(),
					aHeader.getWSSecKeyStart(), aHeader.getWsSecKeyEnd()).getBytes());
			myBase.getOutputStream().write(sLFCR);
			myBase.getOutputStream().write(sLFCR);
			myBase.getOutputStream().flush();
			fConstants.logger.info("WebSocket: Initial WebSocket request received from "+
					myBase.getId()+", upgrade accepted (Protocol Version "+
					getWebSocketVersion()+"), waiting final application handshake");
		}
		catch (Exception e)
		{
			fConstants.logger.error(e);
		}
	}
	
	/**
	 * Close the connection
	 */
	@Override
	public void close()
	{
		// Returns at once whenever setClosed(true) returns true, so none of the closing steps
		// below run in that case.
		if (setClosed(true))
			return;
		try
		{
			super.close();
			if (myBase == null)
				return;
			myBase.close();
			// An IOException at any step ends the remaining closes and is swallowed.
			getOutputStream().close();
			getInputStream().close();
			if (myListener != null)
				myListener.close();
		}
		catch (IOException e)
		{
		}
	}
	
	@Override
	public boolean sendTimeOutEvent()
	{
		return false;
	}

	public boolean isNative()
	{
		return false;
	}

	public void allocate()
	{		
	}

	public void deallocate()
	{		
	}

	public boolean isAllocated()
	{
		return false;
	}

	public boolean supportMultipleRequests()
	{
		return false;
	}

	/**
	 * Reports the HTTP version of the upgrade request.
	 */
	@Override
	public String getVersion() 
	{
		return "1.1";
	}

	/**
	 * Timeout, subject, identifiers, port, connection details and security state all come from the
	 * base driver.
	 */
	@Override
	public void setTimeout(int aTimeout) 
	{
		myBase.setTimeout(aTimeout);	
	}

	@Override
	public int getTimeout() {
		return myBase.getTimeout();
	}

	@Override
	public fSubject getSubject() {
		return myBase.getSubject();
	}

	@Override
	public void setSubject(fSubject aSubject) {
		myBase.setSubject(aSubject);
	}

	@Override
	public String getId() {
		return myBase.getId();
	}

	@Override
	public String getLocalId() {
		return myBase.getLocalId();
	}

	@Override
	public int getLocalPort() {
		return myBase.getLocalPort();
	}

	@Override
	public fConnectionDetails getConnectionDetails() {
		return myBase.getConnectionDetails();
	}

	@Override
	public boolean isSecure() {
		return myBase.isSecure();
	}

	/**
	 * Intentionally empty; the successful upgrade reply is sent by sendInitOKHeaders.
	 */
	@Override
	public void sendOKHeaders(fHTTPHeader aHeaders, boolean aAuth) 
	{
		
	}

	@Override
	public fDriver getLowerDriver() 
	{
		return myBase;
	}
	
	/**
	 * Writes the fixed 403 reply used when the Origin is rejected; write errors are only logged.
	 */
	@Override
	public void sendNotOKHeaders() 
	{
		try
		{
			myBase.getOutputStream().write(sBadOrigin);
			myBase.getOutputStream().flush();
		}
		catch (Exception e)
		{
			fConstants.logger.error(e);
		}	
	}
	
	/**
	 * Builds the frame-reading wrapper only once; later calls return the stream already set.
	 */
	@Override
	public InputStream createInputStream(InputStream aStream)
	{
		if (getInputStream() == null)
			setInputStream(new fWebSocketInputStream(super.createInputStream(aStream), this));
		return getInputStream();
	}
	
	/**
	 * Writes bypass the base's wrapper: channel drivers supply their NIO stream, and any other
	 * base must expose an fEventOutputStream, or the cast throws ClassCastException.
	 */
	@Override
	public OutputStream createOutputStream(OutputStream aStream)
	{
		OutputStream tmpStream;
		if (getOutputStream() == null)
		{
			tmpStream = myBase.getOutputStream();
			if (myBase instanceof fChannelDriver)
				tmpStream = ((fChannelDriver)myBase).getNIOOutputStream();
			else tmpStream = ((fEventOutputStream)tmpStream).getPrimitiveOutputStream();
			setOutputStream(new fWebSocketOutputStream(super.createOutputStream(tmpStream)));
		}
		return getOutputStream();
	}

	/**
	 * Called by the base driver when bytes arrive; a read failure closes this driver and is
	 * rethrown, so the listener is told only after a successful read.
	 */
	public void dataReady() throws IOException 
	{
		try
		{
			((fWebSocketInputStream)getInputStream()).readFromUnderlyingStream();
		}
		catch (IOException e)
		{
			close();
			throw e;
		}
		if (myListener != null)
			myListener.dataReady();
	}

	public fAsyncReadListener getListener() 
	{
		return myListener;
	}

	/**
	 * Fires dataReady at once if bytes were already buffered before registration, so that data is
	 * not left unread waiting for a new arrival.
	 */
	public void registerListener(fAsyncReadListener aListener) throws Exception 
	{
		super.registerListener(aListener);
		if (getInputStream().available() > 0)
			aListener.dataReady();
	}

	public void resumeReading() 
	{
		myBase.resumeReading();
	}

	public boolean supportAsyncWriting() 
	{
		return true;
	}

	public boolean supportAsyncReading() 
	{
		return true;
	}

	/**
	 * Close, ping and pong notifications are accepted and ignored here.
	 */
	public void closeReceived() 
	{

	}

	public void pingReceived() 
	{
	}

	public void pongReceived() 
	{
	}
	
	private int getWebSocketVersion()
	{
		return sWebSocketVersion;
	}
	
	/**
	 * Sends 426 followed by the supported-version header; the first CRLF ends that header line and
	 * the second ends the header block.
	 */
	private static void versionAdvertisement(fDriver aDriver)
	{
		try
		{
			aDriver.getOutputStream().write(sUpgradeRequired);
			aDriver.getOutputStream().write("Sec-WebSocket-Version: 13".getBytes());
			aDriver.getOutputStream().write(sLFCR);
			aDriver.getOutputStream().write(sLFCR);
			aDriver.getOutputStream().flush();
		}
		catch (Exception e)
		{
			fConstants.logger.error(e);
		}
		
	}
}
