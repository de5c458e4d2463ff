/*
 * Declares the operations of a connection that reads and writes fBaseEvent objects: raw socket and
 * event streams, traffic counters and timestamps, timeouts, unique ids, and registration of
 * reconnection, queue and close listeners. It also inherits fExternalable. Only the two metrics
 * accessors have bodies, and both default to doing nothing.
 */
package com.zalvavio.foundation.io;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.metering.MetricsContainer;
import com.zalvavio.foundation.security.fSubject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface fBaseConnection extends fExternalable  {
    
    /**
     * Returns null unless an implementation overrides it, so callers must allow for a missing
     * container.
     */
    public default MetricsContainer getMetrics(){
		return null;
	};
	/**
	 * Discards its argument unless overridden, so a later getMetrics on such an implementation
	 * still returns null.
	 */
	public default void setMetrics(MetricsContainer metrics){};


	public InputStream getSockInputStream() throws fException;

	public OutputStream getSockOutputStream() throws fException;

	public boolean writeDelay(fBaseEvent content) throws IOException;

	public fEventInputStream getInputStream();

	public fEventOutputStream getOutputStream();

	public fSubject getSubject();

	public String getID();

	public String getLocalID();

	public void close();

	public boolean isAlive();

	public boolean write(fBaseEvent content) throws Exception;

	/**
	 * All three write overloads declare Exception, so callers must handle any checked failure from
	 * an implementation.
	 */
	public boolean write(fBaseEvent content, boolean internal, boolean synch) throws Exception;

	public boolean write(fBaseEvent content, boolean synch) throws Exception;

	public fBaseEvent read() throws IOException;

	public void addReconnectionHandler(fReconnectionHandler handle);

	public void removeReconnectionHandler(fReconnectionHandler handle);

	public Object getDisconnectedList(Object client);

	public long getQueueSize();

	public boolean wouldBlock();

	public String getSelector();

	public long getEventTxCount();

	public long getEventRxCount();

	public long getLastTxTime();

	public long getLastRxTime();

	public long getTxTimeOut();

	public long getRxTimeOut();

	public void setTxTimeOut(long theNewLimit);

	public void setRxTimeOut(long theNewLimit);

	public int getLastTxEventId();

	public int getLastRxEventId();

	public long getOutputByteCount();

	public long getInputByteCount();

	public void addConnectionQueueListener(fConnectionQueueListener theListener);

	public void addConnectionQueueListener(fConnectionQueueListener theListener, boolean recvHWM, boolean recvLWM, boolean recvAcc, boolean recvPush,
                                                       boolean recvBlock);

	public void addCloseListener(fCloseListener listener);

	public void setBufferSize(int bufferSize);

	public long getLastOutputByteCount();

	public long getLastInputByteCount();

	public void setUniqueId(long id);

	public long getUniqueId();
		
}
