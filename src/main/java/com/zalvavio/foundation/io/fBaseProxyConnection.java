/*
 * An abstract fBaseConnection that wraps another connection. Identity, liveness, queue, counter,
 * timestamp and timeout calls are forwarded to the wrapped connection, while every write overload
 * hands the event to the subclass's processEvent instead. The stream accessors return null and
 * close does nothing. Reading, listener registration, buffer sizing, externalization and
 * setUniqueId throw Error.
 */
package com.zalvavio.foundation.io;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.security.fSubject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

abstract public class fBaseProxyConnection implements fBaseConnection
{
    private final fBaseConnection actual;
    public fBaseProxyConnection(fBaseConnection conn)
    {
        actual = conn;
    }

    public fBaseConnection getBaseConnection()
    {
    	return actual;
    }
    
    /**
     * Receives every event passed to any write overload; anything it throws propagates out of that
     * write.
     */
    abstract public void processEvent(fBaseEvent be) throws Exception;

    public InputStream getSockInputStream() throws fException {
    	return null;
    }

    public OutputStream getSockOutputStream() throws fException {
    	return null;
    } 

    /**
     * Unlike write, this call goes straight to the wrapped connection and does not pass through
     * processEvent.
     */
    public boolean writeDelay(fBaseEvent content) throws IOException
    {
        return actual.writeDelay(content);
    }

    public fEventInputStream getInputStream()
    {
        return null;
    }

    public fEventOutputStream getOutputStream()
    {
        return null;
    }

    public fSubject getSubject()
    {
        return actual.getSubject();
    }

    public String getID()
    {
        return actual.getID();
    }

    public String getLocalID()
    {
        return actual.getLocalID();
    }

    /**
     * Does not close the wrapped connection.
     */
    public void close()
    {
    }

    public boolean isAlive()
    {
        return actual.isAlive();
    }

    /**
     * Returns true whenever processEvent completes without throwing; a failure surfaces only as an
     * exception.
     */
    public boolean write(fBaseEvent content) throws Exception
    {
        processEvent(content);
        return true;
    }

    public boolean write(fBaseEvent content, boolean internal, boolean synch) throws Exception
    {
        // The internal and synch flags are not passed on, so this overload behaves like the
        // others.
        processEvent(content);
        return true; 
    }

    public boolean write(fBaseEvent content, boolean synch) throws Exception
    {
        processEvent(content);
        return true;
    }

    public fBaseEvent read() throws IOException
    {
        // Error is not an Exception, so neither a declared IOException handler nor a catch of
        // Exception intercepts it.
        throw new Error("Not Supported");
    }

    public void addReconnectionHandler(fReconnectionHandler handle)
    {
        throw new Error("Not Supported");
    }

    public void removeReconnectionHandler(fReconnectionHandler handle)
    {
        throw new Error("Not Supported");
    }

    public Object getDisconnectedList(Object client)
    {
        throw new Error("Not Supported");
    }

    public long getQueueSize()
    {
        return actual.getQueueSize();
    }

    public boolean wouldBlock()
    {
        return actual.wouldBlock();
    }

    public String getSelector()
    {
        return actual.getSelector();
    }

    public long getEventTxCount()
    {
        return actual.getEventTxCount();
    }

    public long getEventRxCount()
    {
        return actual.getEventRxCount();
    }

    public long getLastTxTime()
    {
        return actual.getLastTxTime();
    }

    public long getLastRxTime()
    {
        return actual.getLastRxTime();
    }

    public long getTxTimeOut()
    {
        return actual.getTxTimeOut();
    }

    public long getRxTimeOut()
    {
        return actual.getRxTimeOut();
    }

    public void setTxTimeOut(long theNewLimit)
    {
        actual.setTxTimeOut(theNewLimit);
    }

    public void setRxTimeOut(long theNewLimit)
    {
        actual.setRxTimeOut(theNewLimit);
    }

    public int getLastTxEventId()
    {
        return actual.getLastTxEventId();
    }

    public int getLastRxEventId()
    {
        return actual.getLastRxEventId();
    }

    public long getOutputByteCount()
    {
        return actual.getOutputByteCount();
    }

    public long getInputByteCount()
    {
        return actual.getInputByteCount();
    }

    public void addConnectionQueueListener(fConnectionQueueListener theListener)
    {
        throw new Error("Not Supported");
    }

    public void addConnectionQueueListener(fConnectionQueueListener theListener, boolean recvHWM,
                                           boolean recvLWM, boolean recvAcc, boolean recvPush,
                                           boolean recvBlock)
    {
        throw new Error("Not Supported");
    }

    public void addCloseListener(fCloseListener listener)
    {
        throw new Error("Not Supported");
    }

    public void setBufferSize(int bufferSize)
    {
        throw new Error("Not Supported");
    }

    public long getLastOutputByteCount()
    {
        return actual.getLastOutputByteCount();
    }

    public long getLastInputByteCount()
    {
        return actual.getLastInputByteCount();
    }

    public void writeExternal(fEventOutputStream eos) throws IOException
    {
        throw new Error("Not Supported");
    }

    public void readExternal(fEventInputStream eis) throws IOException
    {
        throw new Error("Not Supported");
    }

    public void setUniqueId(long id)
    {
        // setUniqueId is rejected here while getUniqueId below reports the wrapped connection's
        // id, so an id can only be set through getBaseConnection().
        throw new Error("Not Supported");
    }

	public long getUniqueId()
	{
		return actual.getUniqueId();
	}
}
