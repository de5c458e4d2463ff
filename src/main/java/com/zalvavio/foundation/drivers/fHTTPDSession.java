package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.base.fExceptionHandler;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.drivers.http.fBaseHTTPDriver;
import com.zalvavio.foundation.drivers.http.fHTTPDriver;
import com.zalvavio.foundation.drivers.http.fHTTPHeader;
import com.zalvavio.foundation.drivers.jdk.fJDKHelper;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.io.PipedInputStream;
import com.zalvavio.foundation.io.PipedOutputStream;
import com.zalvavio.foundation.security.fLoginContext;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.foundation.utils.fStringByteConverter;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Map;

/**
 * @exclude
 */
public class fHTTPDSession extends fHTTPInstanceDriver implements ConnectHeaders
{
    /**
     * A carriage return ends a chunk-size line.
     */
    private static final byte sReturn = (byte) 0x0D;
    private static final byte sLineFeed = (byte) 0x0A;
    /**
     * Used both as the pipe capacity and as the read buffer size.
     */
    private static final int sMyBufferSize = 5120;
    private final long myKey;
    /**
     * Holds the hex digits of one chunk size. A field longer than 10 bytes makes findLen throw.
     */
    private final byte[] myLengthBuffer = new byte[10];
    private final String myClientHost;
    private final byte[] myCookie;
    private final PipedOutputStream myPos;
    /**
     * Reused on every read. The push methods are synchronized, so only one push uses it at a time.
     */
    private final byte[] myBuffer = new byte[sMyBufferSize]; // have a buffer to use when reading data

    private final fBaseHTTPDriver myLowerDriver;
    private final fServerHTTPDriver myBase;

    private int myLengthBufferIdx;
    private int notifyCount;
    private boolean inWrite;

    private Throwable myCloseException;

    /**
     * Output goes straight to the lower driver. Input is a pipe that pushData fills from HTTP
     * request bodies. The lower driver gets the same protocol identifier as this session.
     */
    public fHTTPDSession(fBaseHTTPDriver lowerDriver, fLoginContext context, fSubject theSubject, long myKey, String clientHost, fServerHTTPDriver base, byte[] cookie)
    {
        super(context);
        this.myKey = myKey;
        this.myCookie = cookie;
        this.myClientHost = clientHost;
        this.myLowerDriver = lowerDriver;
        this.myLowerDriver.setChain(this);
        setOutputStream(this.myLowerDriver.getOutputStream());

        setInputStream(new PipedInputStream(sMyBufferSize, this));
        // The pipe input must exist before this output end is attached to it.
        this.myPos = new PipedOutputStream((PipedInputStream) getInputStream());
        this.myBase = base;
        mySubject = theSubject;
        if(this.myLowerDriver.isSecure())
        {
            setProtocolIdentifier(fConnectionDetails.PROTOCOL_IDENTIFIER.nhps);
        }
        else
        {
            setProtocolIdentifier(fConnectionDetails.PROTOCOL_IDENTIFIER.nhp);
        }
        this.myLowerDriver.setProtocolIdentifier(getProtocolIdentifier());
    }

    @Override
    public boolean isSecure()
    {
        return myLowerDriver.isSecure();
    }
    
    /* (non-Javadoc)
     * @see com.zalvavio.foundation.drivers.fDriver#isRequireClientAuth()
     */
    public boolean isRequireClientAuth()
    {
        return myLowerDriver.isRequireClientAuth();
    }

    public boolean supportAsyncReading()
    {
        return myLowerDriver.supportAsyncReading();
    }

    public boolean supportAsyncWriting()
    {
        return myLowerDriver.supportAsyncWriting();
    }

    public String getId()
    {
        if (myLowerDriver != null)
        {
            return myLowerDriver.getId();
        }
        return "[Closed]";
    }

    public int getLocalPort()
    {
        return myLowerDriver.getLocalPort();
    }

    public String getLocalId()
    {
        if (myLowerDriver != null)
        {
            return myLowerDriver.getLocalId();
        }
        return "[Closed]";
    }

    public fConnectionDetails getConnectionDetails()
    {
        return myLowerDriver.getConnectionDetails();
    }

    public fDriver getRawDriver()
    {
        return myLowerDriver;
    }

    public long getLastRead()
    {
        return myLowerDriver.getLastRead();
    }

    public long getLastWrite()
    {
        return myLowerDriver.getLastWrite();
    }

    /**
     * We are a server enabler in this case passthru this is from the
     * fOutputStream so we dont need to worry
     */
    public void setLastWrite()
    {
        myLowerDriver.setLastWrite();
    }

    public void setLastRead()
    {
        myLowerDriver.setLastRead();
    }

    public int getTimeout()
    {
        return myLowerDriver.getTimeout();
    }

    public String getClientHost()
    {
        return myClientHost;
    }

    public void setTimeout(int timeout)
    {
        try
        {
            myLowerDriver.setTimeout(timeout);
        }
        catch (Exception e)
        {
            fConstants.logger.error(e);
        }
    }

    public synchronized void registerListener(fAsyncReadListener aListener) throws Exception
    {
        // Watches the lower transport so an error or close there also closes this session. Data
        // already in the pipe is announced at once, since no later push would signal it.
        myLowerDriver.getLowerDriver().registerListener(new AsyncListener());
        super.registerListener(aListener);
        if (myListener != null)
        {
            if(getInputStream().available() != 0 )
            {
                myListener.dataReady();
            }
        }
    }

    public void close() throws IOException
    {
        // When setClosed reports true the method returns here, and the teardown below runs only
        // otherwise.
        if (setClosed(true))
        {
            return;
        }

        if (fConstants.logger.isDebugEnabled())
        {
            fConstants.logger.debug("Protocol: " + getProtocolIdentifier().toString() + ": " + getId() + " disconnected.");
        }

        // The session is taken out of the base driver before the lower transport and the pipe ends
        // are closed.
        myBase.closeDriver(this);
        myLowerDriver.close();

        getInputStream().close();
        super.close();

        myPos.close();

        try
        {
            getOutputStream().close();
        }
        catch (IOException i)
        {
        }

        // Tell the listener about the close, passing on any close exception
        if (myListener != null)
        {
            // The listener is given the close cause before it is told about the close.
            if(myListener instanceof fExceptionHandler && myCloseException != null)
            {
                ((fExceptionHandler)myListener).setException(myCloseException);
            }
            myListener.close();
        }

        // Wait briefly for a write in progress to finish
        int x = 0;
        // Waits up to 20 × 10 ms = 200 ms for pushData to clear inWrite. Interrupts are ignored.
        while (inWrite == true && x < 20)
        {
            x++;
            try
            {
                Thread.sleep(10L);
            }
            catch (InterruptedException e)
            {
            }
        }
    }

    public fSubject getSubject()
    {
        // For HTTP the driver will be created first followed by the login
        // we have to get the subject from the underlying driver if it is null
        if (mySubject == null)
        {
            // Read from the lower driver and cached on the first call.
            mySubject = myLowerDriver.getSubject();
        }

        return mySubject;
    }

    public boolean pushData(InputStream in, fHTTPDriver aHTTPDriver, fHTTPHeader aHTTPHeader) throws IOException
    {
        // Always returns true, even after a stall close or when the session is already closed.
        final int contentLenghth = aHTTPHeader.ContentLength();
        final byte[] buffer = aHTTPHeader.getBuffer();
        final int eoh = aHTTPHeader.getEndoOfHeaderLocation();
        final int eob = aHTTPHeader.getEndOfBuffer();

        myLowerDriver.setLastRead();

        // if inWrite is true we want to wait for a future pushThrough, but that may not happen because there is no more data incoming.
        final long timeoutTime = fTimer.currentTimeMillis() + 100;
        while (inWrite == true && timeoutTime > fTimer.currentTimeMillis())
        {
            fJDKHelper.park(1L);
        }

        if (inWrite == true)
        {
            fConstants.logger.error("HTTP: Stalled in data transfer, closing connection");
            close(); //connection stalled, close
            return true;
        }

        synchronized (this)
        {
            try
            {
                if (isClosed() == false)
                {
                    inWrite = true;
                    // Counts dataReady calls made during this push. If none were made, one is sent
                    // below so the listener is always signalled.
                    notifyCount = 0;
                    if (aHTTPHeader.isChunkedInput())
                    {
                        pushDataChunked(in, buffer, eoh, eob);
                    }
                    else
                    {
                        pushDataNormal(in, contentLenghth, buffer, eoh, eob);
                    }

                    if (notifyCount == 0 && myListener != null)
                    {
                        myListener.dataReady();
                    }
                }
                else
                {
                    fConstants.logger.error("HTTP: Partial data pushed as connection was closed");
                }
            }
            finally
            {
                // Cleared even on failure so close() and the next pushData do not wait on it.
                inWrite = false;
            }

            return true;
        }
    }

    private synchronized void pushDataChunked(InputStream in, byte[] buffer, int eoh, int eob)
    {
        // Starts each request with an empty size field.
        Arrays.fill(myLengthBuffer, (byte) 0x00);
        myLengthBufferIdx = 0;

        boolean done = false;
        try
        {
            int x = eoh;
            // Looks for the first chunk size in the bytes left over after the header. The data
            // that follows it is pushed from the same buffer.
            while (x < eob && done == false)
            {
                if (findLen(buffer[x]))
                {
                    int chunkLen = parseChunkLength(myLengthBufferIdx);
                    myLengthBufferIdx = 0;
                    done = true;
                    int start = x + 2; // Skip the byte following the carriage return
                    if (start > eob)
                    {
                        in.read();
                        start = eob;
                    }
                    pushDataNormal(in, chunkLen, buffer, start, eob);
                    if (chunkLen == 0)
                    {
                        return;
                    }
                }
                x++;
            }

            // Once completed all we have to do is to keep grabbing data and if
            // the len is 0 stop.
            int b = 0;
            // Afterwards every CR ends a size field, the byte after it is skipped, and that many
            // bytes are piped. The zero-size chunk or end of stream ends this loop; any error,
            // including a malformed size, closes the session.
            while (b != -1)
            {
                b = in.read();
                if (b != -1)
                {
                    // An empty field is the CR that follows chunk data.
                    if (findLen((byte) b) && myLengthBufferIdx > 0)
                    {
                        int chunkLen = parseChunkLength(myLengthBufferIdx);
                        in.read(); // Skip the byte following the carriage return
                        if (chunkLen == 0)
                        {
                            // The zero-size chunk ends the body; its closing CR LF is taken.
                            in.read();
                            in.read();
                            return;
                        }
                        pushDataNormal(in, chunkLen, null, eob, eob);
                        myLengthBufferIdx = 0;
                    }
                }
            }
        }
        catch (Throwable e)
        {
            fConstants.logger.error("HTTP: Failed to read chunked data, closing connection");
            setException(e);
            try
            {
                close();
            }
            catch (Exception ex)
            {
            }
        }
    }

    private int parseChunkLength(int len)
    {
        String sHex = fStringByteConverter.convert(myLengthBuffer, 0, len);
        // Parsed as hex, so "1A" gives 26. A value of "-5" parses and is rejected below. More than
        // 8 digits, or any value above 7FFFFFFF, throws NumberFormatException.
        int chunkLen = Integer.parseInt(sHex, 16);
        if (chunkLen < 0)
        {
            throw new NumberFormatException("Invalid chunk length: " + sHex);
        }
        return chunkLen;
    }

    private boolean findLen(byte aByte)
    {
        // The CR itself is not stored.
        if (aByte == sReturn)
        {
            return true;
        }
        // A LF is skipped.
        if (aByte == sLineFeed)
        {
            return false;
        }
        if (myLengthBufferIdx >= myLengthBuffer.length)
        {
            throw new NumberFormatException("Chunk length field too long");
        }
        myLengthBuffer[myLengthBufferIdx] = aByte;
        myLengthBufferIdx++;
        return false;
    }

    /**
     * Pushes exactly count bytes into the pipe. The first ones come from buffer[start, end),
     * capped at count, and the rest are read from the stream. For example, count 100 with start 40
     * and end 70 takes 30 from the buffer and reads 70.
     */
    private synchronized void pushDataNormal(InputStream in, int count, byte[] buffer, int start, int end) throws IOException
    {
        int remainingBytes = count;

        int fromMyBuffer = (end - start);
        if (count < fromMyBuffer)
        {
            fromMyBuffer = count;
        }

        // Handle data left over from the header pushDataChunked push through
        // It is assumed that the remainingBytes comes from the header
        // this will not contain more data than is specified by the countLen
        boolean pushThrough = false;
        if (start < end)
        {
            // If the pipe is empty, data goes in with notifications. If data is already waiting,
            // the listener is woken first and then everything is written.
            if (getInputStream().available() == 0)
            {
                pushAllWithNotify(buffer, start, fromMyBuffer);
                pushThrough = true;
            }
            else
            {
                if (myListener != null)
                {
                    myListener.dataReady();
                    notifyCount++;
                }
                pushAll(buffer, start, fromMyBuffer);
            }
        }

        // Pull data from the rest of the instream
        int tot = fromMyBuffer;
        remainingBytes = remainingBytes - tot;
        if (remainingBytes == 0)
        {
            myPos.flush();
            if (pushThrough == false && myListener != null)
            {
                myListener.dataReady();
                notifyCount++;
            }
            return;
        }

        while (remainingBytes != 0)
        {
            int len = 0;
            // Reads never ask for more than remainingBytes, so bytes of a following message stay
            // in the stream.
            if (remainingBytes < sMyBufferSize)
            {
                len = in.read(myBuffer, 0, remainingBytes);
            }
            else
            {
                len = in.read(myBuffer, 0, sMyBufferSize);
            }

            if (len != -1)
            {
                remainingBytes = remainingBytes - len;
                tot = tot + len;

                if (tot >= count)
                {
                    // Probably a user sending multiple messages back to back remove the second
                    // message from the 1st push
                    int diff = (tot - count);
                    len = len - diff;
                }

                pushAllWithNotify(myBuffer, 0, len); // Got a buffers worth of data now from the inputstream
            }
            else
            {
                // End of stream before count bytes arrived closes the session.
                if (tot != count)
                {
                    fConstants.logger.error("HTTP: Partial data received before connection closed");
                    try
                    {
                        close();
                        return;
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
        }
    }

    private void pushAll(byte[] buffer, int start, int len) throws IOException
    {
        myPos.write(buffer, start, len);
        myPos.flush();
    }

    /**
     * Larger pushes are split: 10 bytes, a notify, then the rest. For example, 25 bytes goes as
     * 10, notify, then 15. Pushes of 10 bytes or fewer are written whole and then notified.
     */
    private void pushAllWithNotify(byte[] buffer, int start, int len) throws IOException
    {
        if (len > 10)
        {
            pushAll(buffer, start, 10);
            start = start + 10;
            len = len - 10;
            if (myListener != null)
            {
                myListener.dataReady();
                notifyCount++;
            }
            pushAll(buffer, start, len);
        }
        else
        {
            pushAll(buffer, start, len);
            if (myListener != null)
            {
                myListener.dataReady();
                notifyCount++;
            }
        }
    }

    public long getKey()
    {
        return myKey;
    }

    public byte[] getCookieAsBytes()
    {
        return myCookie;
    }

    public void setException(Throwable e)
    {
        myCloseException = e;
    }

    public Throwable getException()
    {
        return myCloseException;
    }

    // Listens on the lower driver: when data is signalled it checks that the
    // lower input stream is still readable, and on an error or a close from
    // the lower driver this session is closed
    public class AsyncListener implements fAsyncReadListener
    {
        AsyncListener()
        {
        }

        public void dataReady()
        {
            try
            {
                // available() is only a probe. An IOException means the lower stream is broken, so
                // its cause is stored and the session is closed.
                myLowerDriver.getInputStream().available();
            }
            catch (IOException e)
            {
                setException(e);
                // Calls the listener's close, which closes the session and logs any failure.
                this.close();
            }
        }

        public void close()
        {
            try
            {
                fHTTPDSession.this.close();
            }
            catch (Exception e)
            {
                fConstants.logger.warn(e);
            }
        }
    }

    @Override
    public Map<String, String> getExtraConnectHeaders()
    {
        return myLowerDriver.getExtraConnectHeaders();
    }
}
