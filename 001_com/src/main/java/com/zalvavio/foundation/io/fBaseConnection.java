package com.zalvavio.foundation.io;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.metering.MetricsContainer;
import com.zalvavio.foundation.security.fSubject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A connection that carries fBaseEvent objects. It exposes the raw socket streams, the protocol
 * streams, and statistics.
 */
public interface fBaseConnection extends fExternalable
{	
	/**
	 * The default has no metrics container and returns null. Implementations that want metering
	 * override this.
	 */
	default MetricsContainer getMetrics()
	{
		return null;
	}
	
	/**
	 * The default ignores the container.
	 */
	default void setMetrics(MetricsContainer m)
	{
		
	}
	/**
	 * Get the underlying socket InputStream 
	 * @return the InputStream of the underlying connection
	 * @throws fException
	 */
	public InputStream getSockInputStream() throws fException;
	
	/**
	 * Get the underlying socket OutputStream 
	 * @return the OutputStream of the underlying connection
	 * @throws fException
	 */
	public OutputStream getSockOutputStream() throws fException;
	
	/**
	 * Get the procotol processing InputStream 
	 * @return the fEventInputStream 
	 */
    public fEventInputStream getInputStream();
    
	/**
	 * Get the procotol processing OutputStream 
	 * @return the fEventOutputStream 
	 */
    public fEventOutputStream getOutputStream();    
    
	/**
	 * Write an event to the connection if it is a synchronous event it will be delayed until the response has been received
	 * otherwise it will be delayed until the write does not cause an overflow of the filter queue or unaquitted events queue
	 * 
	 * @param theEvent The event to push onto the connection
	 * @return True if the operation succeeded
	 */
	public boolean writeDelay(fBaseEvent theEvent) throws IOException ;
	
    /**
     * Gets the subject on the connection object
     * 
     * @return the subject attached to the connection
     */
    public fSubject getSubject();        

    /**
     * Get the id associated with the connection, as provided by the server
     * 
     * @return String The connection id
     */
    public String getID();

    /**
     * Get the local id associated with the connection
     * 
     * @return String The local connection id
     */
    public String getLocalID();
    
    /**
     * Close the connection
     */
    public void close();    
    
    /**
     * Returns true if the connection is still alive.
     * 
     * @return true if the connection is still alive
     */
    public boolean isAlive();    
    
    /**
     * Sends an Event on the connection in a non-blocking way
     * 
     * @param theEvent   The event to send
     * @return True if the write was accepted for processing by the connection writer
     * @exception Exception Thrown if the event could not be sent
     */    
    public boolean write(fBaseEvent theEvent) throws Exception;    
    
    /**
     * Sends an Event on the connection in either a blocking or non-blocking way
     * 
     * @param theEvent   The event to send
     * @param useSync    True if the send must be performed synchronously (See "Working with Synchronous fEvents")
     * @param addToQueue This parameter is ignored and should have the same value as useSync.
     * @return True if the write was accepted for processing by the connection writer
     * @exception Exception Thrown if the event could not be sent
     */
    public boolean write(fBaseEvent theEvent, boolean useSync, boolean addToQueue ) throws Exception;
    
    

    /**
     * Sends an Event on the connection
     * 
     * @param ev      The event to send.
     * @return True if the write was accepted for processing by the connection writer.
     * @exception Exception Thrown if the event could not be sent.
     */
    public boolean write(fBaseEvent ev, boolean timeout) throws Exception;
    
    /**
     * Reads an event from the connection input source. This will only return events that do not match any callbacks on the dispatcher associated with this connection.
     * 
     * @return fBaseEvent The read fEvent
     */
    public fBaseEvent read() throws Exception;
    
    /**
     * Add an event reconnection handler
     * 
     * @param toAdd The fReconnectionHandler to add
     */    
    public void addReconnectionHandler(fReconnectionHandler toAdd);
    
    /**
     * Remove an event reconnection handler
     * 
     * @param toRem The fReconnectionHandler to remove
     */        
    public void removeReconnectionHandler(fReconnectionHandler toRem);
    
    /** 
     * Gets disconnected events from the underlying queue
     * 
     * @param lock the list of locks
     * @return the dis-connected events from the previous connection
     */
	public Object getDisconnectedList(Object lock);
	/**
	 * Counters and times below are reported by the implementation. Proxies pass them through from
	 * the wrapped connection.
	 */
	public long getQueueSize();
	public boolean wouldBlock();
	public String getSelector();
	public long getEventTxCount();
	public long getEventRxCount();
    public long getLastTxTime();
    public long getLastRxTime();

    public long getTxTimeOut();
    
    public long getRxTimeOut();
    
    public void setTxTimeOut(long time);
    
    public void setRxTimeOut(long time);

	public int getLastTxEventId();
	public int getLastRxEventId();
    public long getOutputByteCount();
    public long getInputByteCount();    
    public long getLastOutputByteCount();
    public long getLastInputByteCount();    
    public void addConnectionQueueListener(fConnectionQueueListener theListener);
    public void addConnectionQueueListener(fConnectionQueueListener theListener,boolean isAsync,boolean isFull,boolean isEmpty,boolean isGC,boolean isSelector);
    
    public void addCloseListener(fCloseListener c);

    public void setBufferSize(int i);
    
    public void setUniqueId(long id);
    
    public long getUniqueId();
    
}
