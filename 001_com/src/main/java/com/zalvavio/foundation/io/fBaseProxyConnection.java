/*
 * Adapts an existing connection so that sent events go to the subclass's processEvent instead of
 * the wire. Identity, liveness, counters, timeouts, queue state and writeDelay pass through to the
 * wrapped connection. Close does nothing and the four stream getters return null. Reading,
 * listeners, reconnection handlers, buffer sizing, setting the unique id and externalisation all
 * throw Error.
 */
package com.zalvavio.foundation.io;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.security.fSubject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class fBaseProxyConnection implements fBaseConnection
{

	/**
	 * Wrapped connection, fixed at construction; every forwarding method below reads through it.
	 */
	private final fBaseConnection actual;
	
	public fBaseProxyConnection(fBaseConnection theActual)
	{
		actual  = theActual;
	}
	
	public fBaseConnection getBaseConnection() 
	{
		return actual;
	}

	/**
	 * Receives every event passed to any of the three write overloads; an exception thrown here
	 * reaches the caller of write.
	 */
	public abstract void processEvent(fBaseEvent theEvent) throws Exception;

	public InputStream getSockInputStream() throws fException 
	{
		return null;
	}

	public OutputStream getSockOutputStream() throws fException 
	{
		return null;
	}

	/**
	 * Unlike write, this skips processEvent and uses the wrapped connection's own delaying logic.
	 */
	public boolean writeDelay(fBaseEvent theEvent) throws IOException 
	{
		return actual.writeDelay(theEvent);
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
	 * Left empty so the shared wrapped connection stays open; close it through getBaseConnection
	 * when needed.
	 */
	public void close() 
	{
		//dont allow the underlying connection to close
	}

	public boolean isAlive() 
	{
		return actual.isAlive();
	}

	public boolean write(fBaseEvent theEvent) throws Exception 
	{
		processEvent(theEvent);
		return true;
	}

	/**
	 * Both flags are ignored: the event is handed to processEvent at once, and true is returned
	 * whenever that completes without throwing.
	 */
	public boolean write(fBaseEvent theEvent, boolean sync, boolean timeout) throws Exception 
	{
		processEvent(theEvent);
		return true;
	}

	public boolean write(fBaseEvent theEvent, boolean timeout) throws Exception 
	{
		processEvent(theEvent);
		return true;
	}

	/**
	 * Throws Error rather than an exception, so callers catching only Exception will not intercept
	 * it.
	 */
	public fBaseEvent read() throws Exception 
	{
		throw new Error("Not Supported");
	}

	public void addReconnectionHandler(fReconnectionHandler toAdd) 
	{
		throw new Error("Not Supported");
	}

	public void removeReconnectionHandler(fReconnectionHandler toRem) 
	{
		throw new Error("Not Supported");
	}

	public Object getDisconnectedList(Object lock) 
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

	public void setTxTimeOut(long time) 
	{
		actual.setTxTimeOut(time);
	}

	public void setRxTimeOut(long time) 
	{
		actual.setRxTimeOut(time);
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

	public void addConnectionQueueListener(fConnectionQueueListener theListener, boolean isAsync, boolean isFull, boolean isEmpty, boolean isGC, boolean isSelector) 
	{
		throw new Error("Not Supported");
	}

	public void addCloseListener(fCloseListener c) 
	{
		throw new Error("Not Supported");
	}

	public void setBufferSize(int i) 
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

	/**
	 * Only the getter forwards, so the proxy always reports the wrapped connection's id.
	 */
	public void setUniqueId(long id) 
	{
		throw new Error("Not Supported");
	}

	public long getUniqueId() 
	{
		return actual.getUniqueId();
	}

	/**
	 * Externalisation is not supported, so this object cannot be written to or read from the event
	 * streams.
	 */
	public void writeExternal(fEventOutputStream theOut) throws IOException 
	{
		throw new Error("Not Supported");
	}

	public void readExternal(fEventInputStream theIn) throws IOException 
	{
		throw new Error("Not Supported");
	}

	

}
