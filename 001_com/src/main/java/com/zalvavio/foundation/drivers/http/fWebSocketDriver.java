package com.zalvavio.foundation.drivers.http;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.drivers.fAsyncReadListener;
import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.fConstants;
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

/**
 * The fWebSocketDriver sits on top of a fBaseHTTPDriver and implements the
 * server side of the WebSocket protocol (RFC 6455). It starts with the HTTP driver
 * and allows for a "hand off" into the WebSocket protocol.
 * Currently NOT Supported:
 * - Extensions "Sec-WebSocket-Extensions:" header
 * - Subprotocol Negotiation "Sec-WebSocket-Protocol:" Header
 */
public class fWebSocketDriver extends fBaseHTTPDriver implements fAsyncReadListener, fWebSocketProtocol
{
	private static final int sWebSocketVersion = 13;

    /**
     * Static reply for Handshaking with the Client,
     * completed with the accept key in sendInitOKHeaders()
     */
    private static final byte sWebSocketHandshakeHeader[] = ("HTTP/1.1 101 Switching Protocols\r\n" + 
                                                      "Upgrade: WebSocket\r\n" +
    		                                          "Connection: Upgrade\r\n" +
    		                                          "Sec-WebSocket-Accept: ").getBytes();

    private static final byte sLFCR[] = "\r\n".getBytes();

    private static final byte sBadOrigin[] = ("HTTP/1.1 403 Forbidden\r\nDate: "+new Date()+"\r\nCache-Control: no-cache\r\nNrvResp: Invalid\r\nContent-Length: 0\r\n\r\n").getBytes();

    /**
     * This ends with a single CRLF because versionAdvertisement() adds the Sec-WebSocket-Version
     * line and the closing blank line.
     */
    private static final byte sUpgradeRequired[] = ("HTTP/1.1 426 Upgrade Required\r\nDate: "+new Date()+"\r\nCache-Control: no-cache\r\nNrvResp: Invalid\r\nContent-Length: 0\r\n").getBytes();

    /**
     * Static reference to the WebSocket key, that will be appended to the key
     * received in the clients initial handshake.
     */
    private static final byte sWebSocketMagicKey[] = ("258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes();

    /**
     * Initializes the WebSocket Stream on top of a fBaseHTTPDriver. (Protocol handoff)
     * @param aServerDriver The HTTP driver that received the upgrade request
     * @param aInitialHeaders the header of the HTTP request.
     * @param aBase The underlying driver stream
     * @throws Exception if anything goes wrong.
     */
    private fWebSocketDriver(fServerHTTPBaseDriver aServerDriver, fHTTPHeader aInitialHeaders, fDriver aBase) throws Exception
    {
        super(aServerDriver, aInitialHeaders, aBase);
        // The initial HTTP request is no longer needed
        aServerDriver.release(new fHTTPHeader());

        // Both streams are replaced by WebSocket framing streams over the base streams. The create
        // methods build them only if none is set yet.
        setOutputStream(createOutputStream(this.myBase.getOutputStream()));
        setInputStream(createInputStream(this.myBase.getInputStream()));

	    // The identifier is wss when the base driver is secure and ws otherwise.
	    setProtocolIdentifier(aBase.isSecure() ? fConnectionDetails.PROTOCOL_IDENTIFIER.wss : fConnectionDetails.PROTOCOL_IDENTIFIER.ws);
        int originStart = aInitialHeaders.getOriginStartIndex();
        // The origin is checked only when the request carries an Origin header. Without one the
        // upgrade is accepted.
        if (originStart > -1)
        {
            String originName = fStringByteConverter.convert(aInitialHeaders.getBuffer(), originStart, aInitialHeaders.getOriginEndIndex() - originStart);
            if (!hasMatchingOrigin(originName, null))
            {
                // The 403 reply is sent and the connection closed before throwing, so the client
                // gets an answer and the caller receives no driver.
                sendNotOKHeaders();
                close();
                throw new fAuthenticationException("Reject origin for websocket request");
            }
        }
        // The handshake is written straight to myBase's output stream, so it goes out unframed.
        sendInitOKHeaders(aInitialHeaders);
        // The stream must be wrapped after initial headers have been sent
        this.setOutputStream(new fStreamWrapper(getOutputStream()));
        // From here on the base driver calls dataReady() on this driver when bytes arrive.
        myBase.registerListener(this);
    }

    /**
     * Calculates the response for the Key send from the Client according to
     * the RFC6455.
     * @param aBase Byte array that holds the Key send by the client
     * @param aBegin Start offset of the Key in the byte array.
     * @param aEnd End of the key in the byte array (one byte after the key ends).
     * @return The response string for the "Sec-WebSocket-Accept:" header.
     * @throws NoSuchAlgorithmException if the SHA-1 message digest type is not available
     */
    private static String calcAcceptResponse(byte aBase[], int aBegin, int aEnd) throws NoSuchAlgorithmException
    {
        // Create a new instance of a SHA-1 MessageDigest, get instance throws an NoSuchAlgorithmException
        MessageDigest md = MessageDigest.getInstance("SHA-1");
    
        // Add the Key sent by the client
        md.update(aBase, aBegin, aEnd - aBegin);
    
        // Add the WebSocket magic key
        md.update(sWebSocketMagicKey);
    
        // Calculate the SHA-1 Digest of the key and the magic key and return it Base64 encoded
        return Base64.encode(md.digest());
    }

    /**
     * Factory Method for creating a WebSocket on top of a HTTP Driver.
     * If we receive unsupported upgrade requests we send "426 Upgrade Required" and the supported version number.
     * If we receive a valid request we send back an upgrade accepted response status 101 with
     * the final server based handshake.
     *
     * @param aServerDriver The fHTTPDriver that has received the initial HTTP Upgrade Request
     * @param aInitialHeaders The HTTP Request Headers that may hold valid WebSocket data
     * @param aBase The underlying driver
     * @return the upgraded Driver or null if the requested version is not supported
     */
    public static fWebSocketDriver createInstance(fServerHTTPBaseDriver aServerDriver, fHTTPHeader aInitialHeaders, fDriver aBase) throws Exception
    {
        fWebSocketDriver nDriver = null;

        // Check if we support the WebSocket version requested by the client
        if( aInitialHeaders.getWSVersion() == sWebSocketVersion )
        {
            // Create our Version
            nDriver = new fWebSocketDriver(aServerDriver, aInitialHeaders, aBase);
        }
        else
        {
            // We do not support the WebSocket Request
            versionAdvertisement(aBase);
        }

        // This is null when the version was unsupported, so callers must check before use.
        return nDriver;
    }

    /**
     * Sends the final handshake to the client to indicate a successful
     * upgrade to the WebSocket protocol.
     *
     * Sub classes may override this method to add custom headers.
     *
     * @param aBase The fHTTPHeader that holds the client's WebSocket key.
     */
    public void sendInitOKHeaders(fHTTPHeader aBase)
    {
        // The accept key is Base64(SHA-1(client key bytes + magic GUID)), and the 20-byte digest
        // becomes 28 characters. With the RFC 6455 sample key "dGhlIHNhbXBsZSBub25jZQ==" the
        // result is "s3pPLMBiTxaQ9kYGzzhZRbK+xOo=".
        try
        {
            // Send the static handshake
            this.myBase.getOutputStream().write( sWebSocketHandshakeHeader );
    
            // Calculate the Accept Key
            String nMask = calcAcceptResponse(aBase.getBuffer(), aBase.getWSSecKeyStart(), aBase.getWsSecKeyEnd());
    
            // Append the accept Key
            this.myBase.getOutputStream().write( nMask.getBytes() );
    
            // End the Header transmission
            this.myBase.getOutputStream().write( sLFCR );
            // The first CRLF ends the Sec-WebSocket-Accept line and the second is the blank line
            // that ends the response headers.
            this.myBase.getOutputStream().write( sLFCR );
            this.myBase.getOutputStream().flush();
            
            fConstants.logger.info("WebSocket: Initial WebSocket request received from "+myBase.getId()+", upgrade accepted "+"(Protocol Version " + getWebSocketVersion()+")"+", waiting final application handshake");
        }
        catch(Exception ex)
        {
            // Failures are only logged, so the constructor goes on to wrap the stream and register
            // the listener even if the 101 reply was never fully written.
            fConstants.logger.error(ex);
        }
    }

    /**
     * closes this web socket driver.
     */
    @Override
    public void close()
    {
        try
        {
            // If myBase is null, the method returns after super.close() without marking the driver
            // closed or closing the streams.
            super.close();
            if (myBase == null) return;

            // The base is closed before the flag is set and the streams are closed. An fException
            // or IOException stops the remaining steps silently, so close() never throws them.
            myBase.close();
            setClosed(true);

            getOutputStream().close();
            getInputStream().close();

            if (myListener != null) myListener.close();
        } catch (fException|IOException e)
        {
        }
    }

    /**
     * UNSUPPORTED
     * @return false
     */
    public boolean sendTimeOutEvent()
    {
        return false;
    }

    /**
     * UNSUPPORTED
     */
    public boolean isNative()
    {
        return false;
    }

    /**
     * Returns the underlying fDriver that this driver manages.
     */
    public fDriver getLowerDriver()
    {
        return myBase;
    }

    /**
     * UNSUPPORTED
     */
    public void allocate()
    {
    }

    /**
     * UNSUPPORTED
     */
    public void deallocate()
    {
    }

    /**
     * UNSUPPORTED
     */
    public boolean isAllocated()
    {
        return false;
    }

    /**
     * UNSUPPORTED
     */
    public boolean supportMultipleRequests()
    {
        return false;
    }

    /**
     * Returns the version of the HTTP Protocol
     */
    public String getVersion()
    {
        return "1.1";
    }

    /**
     * TCP SOCKET DELEGATE
     * Sets the read timeout on the socket stream.
     * (see fDriver.setTimeout())
     */
    public void setTimeout(int aTimeout)
    {
        myBase.setTimeout( aTimeout );
    }

    /**
     * TCP SOCKET DELEGATE
     * Gets the read timeout on the socket stream.
     * (see fDriver.getTimeout())
     */
    public int getTimeout()
    {
        return myBase.getTimeout();
    }

    /**
     * TCP SOCKET DELEGATE
     * get the subject of this driver.
     */
    public fSubject getSubject()
    {
        return myBase.getSubject();
    }

    /**
     * TCP SOCKET DELEGATE
     * sets the subject of this driver.
     */
    public void setSubject(fSubject aSubject)
    {
        myBase.setSubject( aSubject );
    }

    /**
     * TCP SOCKET DELEGATE
     * gets the string identifying this driver.
     */
    public String getId()
    {
        return myBase.getId();
    }

    public String getLocalId()
    {
        return myBase.getLocalId();
    }

    public int getLocalPort()
    {
        return myBase.getLocalPort();
    }

    public fConnectionDetails getConnectionDetails()
    {
        return myBase.getConnectionDetails();
    }

    public boolean isSecure()
    {
        return myBase.isSecure();
    }

    /**
     * UNSUPPORTED
     */
    public void sendOKHeaders(fHTTPHeader aHeader, boolean keepAlive)
    {
    }

    /**
     * Sends a 403 Forbidden response to the client,
     * indicating that the protocol upgrade failed.
     */
    public void sendNotOKHeaders()
    {
        try
        {
            myBase.getOutputStream().write( sBadOrigin );
            myBase.getOutputStream().flush();
        } catch (Exception ex)
        {
            fConstants.logger.error(ex);
        }

    }

    public InputStream createInputStream(InputStream aBaseInput)
    {
        if( getInputStream() == null)
        {
            setInputStream( new fWebSocketInputStream(super.createInputStream( aBaseInput ), this) );
        }

        return getInputStream();
    }

    public OutputStream createOutputStream(OutputStream aBaseOutput)
    {
        if( getOutputStream() == null )
        {
            setOutputStream( new fWebSocketOutputStream(super.createOutputStream( aBaseOutput )) );
        }

        return getOutputStream();
    }

    @Override
    public void dataReady() throws IOException
    {
        // Frames are pulled from the base stream into the WebSocket input stream. The cast needs
        // the input stream to stay an fWebSocketInputStream, which is why only the output stream
        // is rewrapped in the constructor.
        try
        {
            ((fWebSocketInputStream) getInputStream()).readFromUnderlyingStream();
        }
        catch (IOException e)
        {
            // A read failure closes the whole driver before the exception is rethrown to the base.
            close();
            throw e;
        }

        // The listener is notified only after a successful read.
        if (myListener != null) myListener.dataReady();
    }

    @Override
    public fAsyncReadListener getListener()
    {
        return myListener;
    }

    @Override
    public void registerListener(fAsyncReadListener aListener) throws Exception
    {
        super.registerListener(aListener);
        // Data may already be buffered before a listener registers. Without this call, those bytes
        // would wait for the next arrival from the base.
        if (getInputStream().available() > 0)
        {
            aListener.dataReady();
        }
    }

    @Override
    public void resumeReading()
    {
        // Flow control is left to the base driver.
        myBase.resumeReading();
    }

    @Override
    public boolean supportAsyncWriting()
    {
        return true;
    }

    @Override
    public boolean supportAsyncReading()
    {
        return true;
    }

    /**
     * This is a hook only. The close frame itself is not answered here.
     */
    @Override
    public void closeReceived()
    {
        // A close frame was received; no action is taken here
    }

    @Override
    public void pingReceived()
    {
        // A ping frame was received; no action is taken here
    }

    @Override
    public void pongReceived()
    {
        // A pong frame was received; no action is taken here
    }

    /**
     * Returns the WebSocketProtocol Version used in this Driver Instance
     * @return Hard coded currently
     */
    private int getWebSocketVersion()
    {
        return sWebSocketVersion;
    }

    /**
     * Sends a "426 Upgrade Required" response advertising the supported WebSocket version.
     * @param aBase the driver to write the response to
     */
    private static void versionAdvertisement(fDriver aBase)
    {
        try
        {
            aBase.getOutputStream().write(sUpgradeRequired);
            // This literal must stay equal to sWebSocketVersion, the only version createInstance()
            // accepts.
            aBase.getOutputStream().write("Sec-WebSocket-Version: 13".getBytes());
            aBase.getOutputStream().write(sLFCR);
            aBase.getOutputStream().write(sLFCR);
            aBase.getOutputStream().flush();
        } catch (Exception ex)
        {
            fConstants.logger.error(ex);
        }
    }
}
