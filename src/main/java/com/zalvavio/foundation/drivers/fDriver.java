/*
 * Base class for transport drivers. It holds the connection's input and output streams, login
 * state, read and write tick times, a closed flag, and links to the vending server and an optional
 * chained driver. A subclass first supplies raw streams, usually through createInputStream and
 * createOutputStream. open() then wraps them in event streams, and authenticate() runs the login
 * handshake over those wrapped streams. close() marks the driver closed, closes any chained
 * driver, and detaches it from its server. Subclasses provide the timeout, ids, async support and
 * connection details.
 */
package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.concurrent.CacheLinePaddedLong;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.io.fStreamFactory;
import com.zalvavio.foundation.security.auth.fAuthenticationException;
import com.zalvavio.foundation.security.fLoginContext;
import com.zalvavio.foundation.security.fLoginResponse;
import com.zalvavio.foundation.security.fSubject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class fDriver 
{

    /**
     * Writes only when the static comms debug flag is on. Callers test the same flag first so that
     * no message string is built when debugging is off.
     */
    public static void log(String message)
    {
        if (com.zalvavio.foundation.drivers.fConnectionDetails.sEnableConnectionDebug)
        {
            fConstants.logger.info("Comms> " + message);
        }
    }
    
    private StreamType streamType = StreamType.UNKNOWN;

    protected final fLoginContext myAuthHandler;

    protected String myID;

    protected String myFile;

    private InputStream myInputStream;

    private OutputStream myOutputStream;

    protected fSubject mySubject;

    protected fAsyncReadListener myListener;

    private final AtomicBoolean isClosed = new AtomicBoolean(false);

    private fDriver myChainedDriver;

    fLoginResponse myLoginResponse;

    /**
     * Both tick counters start at the current fTimer ticks, so a new driver's idle time counts
     * from its creation rather than from zero.
     */
    private final CacheLinePaddedLong myLastRead;

    private final CacheLinePaddedLong myLastWrite;

    public fDriver(fLoginContext pLoginHandler)
    {
        myAuthHandler = pLoginHandler;
        setClosed(false);

        myLastRead = new CacheLinePaddedLong(fTimer.getTicks()); 
        myLastWrite = new CacheLinePaddedLong(fTimer.getTicks()); 
    }

    public InputStream getInputStream()
    {
        return myInputStream;
    }

    public OutputStream getOutputStream()
    {
        return myOutputStream;
    }

    public void setInputStream(InputStream in)
    {
        myInputStream = in;
    }

    public void setOutputStream(OutputStream out)
    {
        myOutputStream = out;
    }

    public abstract void setTimeout(int time);

    public abstract int getTimeout();

    public abstract String getId();

    public abstract String getLocalId();

    public abstract int getLocalPort();

    public abstract boolean supportAsyncReading();

    public abstract boolean supportAsyncWriting();

    public abstract fConnectionDetails getConnectionDetails();

    public boolean isSecure()
    {
        return false;
    }

    public boolean isRequireClientAuth()
    {
        return false;
    }

    public void resumeReading()
    {
    
    }

    public String getFile()
    {
        return "";
    }

    public void open() throws IOException
    {
        if (fConnectionDetails.sEnableConnectionDebug) log("Opening connection for " + myID);
        // Wraps whatever streams are set at this moment, so a subclass must set its raw streams
        // before calling open().
        setupStreamsForAuth();
    }

    private void setupStreamsForAuth()
    {
        fEventInputStream eventStream = fStreamFactory.createInputStream(getInputStream(), null, true);
        eventStream.setMaxBufferSize(10000);
        setInputStream(eventStream);
        // The event streams replace the raw ones. Later getInputStream and getOutputStream calls
        // return the wrappers, and authenticate() relies on that.
        fEventOutputStream eventOutStream = new fEventOutputStream(getOutputStream(), null, true);
        setOutputStream(eventOutStream);
    }

    public final void authenticate() throws IOException, fAuthenticationException
    {
        // The casts throw ClassCastException if open() has not replaced the streams with event
        // streams first.
        myLoginResponse = myAuthHandler.login(this, (fEventInputStream) getInputStream(),  (fEventOutputStream) getOutputStream());
        // The timeout is set before the login result is checked, so it applies whether login
        // succeeded or failed.
        setTimeout(300000);
        if (myLoginResponse.authenticated() == false)
        {
            final StringBuilder msg = new StringBuilder();
            msg.append("An error occurred while authenticating driver ");
            msg.append(getId());
        	// The subject is added only when one has been set; the driver id is always included.
        	if (getSubject() != null)
        	{
                msg.append(", with subject ");
                msg.append(getSubject());
        	}
            throw new fAuthenticationException(msg.toString());
        }
        else
        {
        	if (fConstants.logger.isTraceEnabled())
        	{
        		fConstants.logger.trace("Protocol: " +  getProtocolIdentifier() + ": " + getId() + " connected, with subject " + getSubject());
        	}
        }
    }

    public fLoginResponse getLoginResponse()
    {
        return myLoginResponse;
    }

    public void close() throws IOException
    {
        if (fConnectionDetails.sEnableConnectionDebug)
        {
            log("Closing connection for " + myID);
        }

        // The flag is set before the chained driver is closed. getAndSet's previous value is not
        // checked here, so each call repeats the chain close and the server removal.
        setClosed(true);

        if (myChainedDriver != null)
        {
            myChainedDriver.close();
        }
        remove();
    }

    public void setChain(fDriver pChainedDriver)
    {
        myChainedDriver = pChainedDriver;
    }

    public void abortAllIO()
    {
        if (fConnectionDetails.sEnableConnectionDebug)
        {
            log("Abort All I/O for connection " + myID);
        }
    }

    public boolean isIPC()
    {
        return false;
    }

    public boolean isNative()
    {
        return true;
    }

    /**
     * Rejects the listener with a plain Exception when the subclass reports no async reading
     * support, leaving any earlier listener in place.
     */
    public void registerListener(fAsyncReadListener handler) throws Exception
    {
        if (supportAsyncReading() == false)
        {
            throw new Exception("Driver does not support async reading");
        }
        myListener = handler;
    }

    /**
     * The async flag is ignored; this behaves exactly like the one-argument form.
     */
    public void registerListener(fAsyncReadListener eh, boolean async) throws Exception
    {
        registerListener(eh);
    }

    public fAsyncReadListener getListener()
    {
        return myListener;
    }

    public fVendorDriver getVendingDriver()
    {
        return myServer;
    }

    public fVendorDriver myServer;

    fConnectionDetails myConnDet;

    public long getLastRead()
    {
        return myLastRead.get();
    }

    public long getLastWrite()
    {
        return myLastWrite.get();
    }

    public void setLastWrite()
    {
        myLastWrite.set(fTimer.getTicks());
    }

    public void setLastRead()
    {
        myLastRead.set(fTimer.getTicks());
    }

    /**
     * Only the first stream is kept. Once a stream is set, later calls return it and ignore pIn.
     * With bandwidth monitoring on, the stream is wrapped unless it is already a
     * MonitoredInputStream, so bytes are not counted twice.
     */
    protected synchronized InputStream createInputStream(InputStream pIn)
    {
        if (getInputStream() == null)
        {
            if (fConnectionDetails.sAllowBandwidthMonitoring && pIn instanceof MonitoredInputStream == false)
                setInputStream(new MonitoredInputStream(pIn, this));
            else
                setInputStream(pIn);
        }

        return getInputStream();
    }

    /**
     * Same rule as createInputStream: the first output stream wins, and it is wrapped for
     * monitoring only if it is not already monitored.
     */
    protected synchronized OutputStream createOutputStream(OutputStream pOut)
    {
        if (getOutputStream() == null)
        {
            if (fConnectionDetails.sAllowBandwidthMonitoring && pOut instanceof MonitoredOutputStream == false)
                setOutputStream(new MonitoredOutputStream(pOut, this));
            else
                setOutputStream(pOut);
        }
        return getOutputStream();
    }

    public boolean sendTimeOutEvent()
    {
        return true;
    }

    protected String myLocalID;

    private fConnectionDetails.PROTOCOL_IDENTIFIER myProtocolIdentifier;

    public boolean isClosed()
    {
        return isClosed.get();
    }

    /**
     * Does nothing when the driver was never attached to a vending server.
     */
    protected void remove()
    {
        if (myServer != null)
        {
            myServer.remove(this);
        }
    }

    public fSubject getSubject()
    {
        return mySubject;
    }

    public void setSubject(fSubject pSubject)
    {
        mySubject = pSubject;
    }

    public fConnectionDetails.PROTOCOL_IDENTIFIER getProtocolIdentifier()
    {
        return myProtocolIdentifier;
    }

    public void setProtocolIdentifier(fConnectionDetails.PROTOCOL_IDENTIFIER pProtocolIdentifier)
    {
        myProtocolIdentifier = pProtocolIdentifier;
    }

    /**
     * The local id takes the first id given and keeps it; a later setID changes myID but leaves
     * myLocalID as it was.
     */
    void setID(String pId)
    {
        myID = pId;
        if (myLocalID == null)
        {
           myLocalID = pId;
        }
    }

    protected void setFile(String pFile)
    {
        myFile = pFile;
    }

    /**
     * Counts bytes only when monitoring is enabled and a server is attached. Any failure is logged
     * and swallowed, so usage accounting never breaks the read path.
     */
    public void updateReceived(int pBytes)
    {
        try
        {
            if (fConnectionDetails.sAllowBandwidthMonitoring && myServer != null ) myServer.getUsage().updateRead(pBytes);
        }
        catch (Exception e)
        {
            fConstants.logger.warn(e);
        }
    }

    /**
     * Mirrors updateReceived for written bytes, with the same guard and the same swallowing of
     * failures.
     */
    public void updateSent(int pBytes)
    {
        try
        {
            if (fConnectionDetails.sAllowBandwidthMonitoring && myServer != null )myServer.getUsage().updateWrite(pBytes);
        }
        catch (Exception e)
        {
            fConstants.logger.warn(e);
        }
    }

    /**
     * Returns the previous state, so a caller can tell whether this call actually changed the
     * flag.
     */
    protected boolean setClosed(boolean pClosed)
    {
        return isClosed.getAndSet(pClosed);
    }

    public void setStreamType(StreamType pStreamType)
    {
        streamType = pStreamType;
    }

    public StreamType getStreamType()
    {
        return streamType;
    }
}
