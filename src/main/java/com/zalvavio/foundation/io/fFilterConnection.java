package com.zalvavio.foundation.io;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.filters.fFilter;
import com.zalvavio.foundation.security.fSubject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * <p>Title: fFilterConnection</p>
 * <p>Description: Wraps an fBaseConnection and only writes
 * events to it that match the filter of this connection</p>
 *
 */

public class fFilterConnection implements fBaseConnection
{
    private fBaseConnection myCon;
    private fFilter myFilter;
    private String mySelector;
    /**
     * Both timeouts default to 300000 ms, five minutes, and are kept here; they are never passed
     * to the wrapped connection.
     */
    private long rxTimeOut = 300000;
    private long txTimeOut = 300000;

    public fFilterConnection(fBaseConnection client, fFilter filter, String aSelector)
    {
        myCon =  client;
        myFilter = filter;
        mySelector = aSelector;
    }
    /**
     * Leaves the wrapped connection null until readExternal runs; nearly every method dereferences
     * it before that.
     */
    public fFilterConnection()
    {
    }

    /**
     * Adds a CloseListener to the wrapped fBaseConnection. This listener will be notified
     * should the fBaseConnection be closed unexpectadly or shutdown.
     *
     * @param listener fCloseListener
     */
    public void addCloseListener(fCloseListener listener)
    {
        myCon.addCloseListener(listener);
    }

    /**
     * <p>This sets the initial buffer size in bytes for the buffers used in the input/output
     * streams of the wrapped connection</p>
     * @param bufferSize int the size on byte for the initial buffer size.
     */
    public void setBufferSize( int bufferSize )
    {
        myCon.setBufferSize(bufferSize);
    }
    /**
     * Returns the parent connection
     * @return fBaseConnection the wrapped connection.
     */
    public fBaseConnection getConnection()
    {
        return myCon;
    }
    /**
     * Returns the InputStream the wrapped connection uses to read data
     * @return InputStream of the fBaseConnection
     * @throws fException
     */
    public InputStream getSockInputStream() throws fException
    {
        return myCon.getSockInputStream();
    }
    /**
     * Returns the OutputStream the wrapped connection uses to write data
     * @return OutputStream of the fBaseConnection
     * @throws fException
     */
    public OutputStream getSockOutputStream() throws fException
    {
        return myCon.getSockOutputStream();
    }
    /**
     * Returns the fEventInputStream of the fFilterConnection
     * @return fEventInputStream
     */
    public fEventInputStream getInputStream()
    {
        return myCon.getInputStream();
    }
    /**
     * Returns the fEventOutputStream of the fFilterConnection
     * @return fEventOutputStream
     */
    public fEventOutputStream getOutputStream()
    {
        return myCon.getOutputStream();
    }

    /**
     * Passes the event to writeDelay of the wrapped connection. The filter
     * is not applied.
     * @param event fBaseEvent the event to put onto the socket
     * @return boolean the result of the wrapped connection
     * @throws IOException
     */
    public boolean writeDelay(fBaseEvent event) throws IOException
    {
      // Unlike the write methods, this sends the event even if the filter would reject it.
      return myCon.writeDelay(event);
    }

    /**
     * Returns the subject bound to the wrapped connection
     * @return fSubject representation of Subject
     */
    public fSubject getSubject()
    {
        return myCon.getSubject();
    }
    /**
     * Returns the ID of the wrapped connection
     * @return String the ID
     */
    public String getID()
    {
        return myCon.getID();
    }
    /**
     * Returns the local ID of the wrapped connection
     * @return String the Identifier
     */
    public String getLocalID()
    {
       return myCon.getLocalID();
    }
    /**
     * Sets a unique identifier for the wrapped connection
     * @param newid long the identfier to attach to the wrapped connection
     */
    public void setUniqueId(long newid)
    {
         myCon.setUniqueId(newid);
    }
    /**
     * Returns the unique identifier of the wrapped connection
     * @return long the unique identifier for that connection
     */
    public long getUniqueId()
    {
         return myCon.getUniqueId();
    }
    /**
     * Closes the wrapped connection
     */
    public void close()
    {
         myCon.close();
    }
    /**
     * Returns the number of events transmitted over the wrapped connection
     * @return long the total events transmitted.
     */
    public long getEventTxCount()
    {
        return myCon.getEventTxCount();
    }
    /**
     * This will return the bytes written from the connection
     * @return long the number of bytes written to the fBaseConnection
     */
    public long getOutputByteCount()
    {
       return myCon.getOutputByteCount();
    }
     /**
     * This will return the byte read from the connection
     * @return long the number of bytes read from the fBaseConnection
     */
    public long getInputByteCount()
    {
      return myCon.getInputByteCount();
    }
    /**
     * Returns the number of bytes written to output stream the last time the
     * counts were reported.
     * @return long
     */
    public long getLastOutputByteCount()
    {
        return myCon.getLastOutputByteCount();
    }
    /**
     * Returns the number of bytes read from the input stream the last time the
     * counts were reported.
     * @return long
     */
    public long getLastInputByteCount()
    {
        return myCon.getLastInputByteCount();
    }
    /**
     * Returns how many events the node has received on this fBaseConnection
     * @return long the total number of events received
     */
    public long getEventRxCount()
    {
        return myCon.getEventRxCount();
    }
    /**
     * Returns the last event transmit time.
     * @return long as a time in millis
     */
    public long getLastTxTime()
    {
        return myCon.getLastTxTime();
    }
    /**
     * Returns the last event received time.
     * @return long as a time in millis
     */
    public long getLastRxTime()
    {
        return myCon.getLastRxTime();
    }
    /**
     * Returns the timeout on the sending of events
     * @return long the time in millis
     */
    public long getTxTimeOut()
    {
        return txTimeOut;
    }
    /**
     * Returns the timeout on the receiving of events
     * @return long the time in millis
     */
    public long getRxTimeOut()
    {
        return rxTimeOut;
    }
    /**
     * Sets the timeout on the sending of events
     * @param to long the time in millis
     */
    public void setTxTimeOut(long to)
    {
        txTimeOut = to;
    }
    /**
     * Sets the timeout on the received of events
     * @param to long the time in millis
     */
    public void setRxTimeOut(long to)
    {
        rxTimeOut = to;
    }
    /**
     * Returns the ID of the last transmitted event.
     * @return int the id of the last transmitted event
     */
    public int getLastTxEventId()
    {
      return myCon.getLastTxEventId();
    }
    /**
     * Returns the ID of the last received event.
     * @return int the id of the last received event
     */
    public int  getLastRxEventId()
    {
        return myCon.getLastRxEventId();
    }
    /**
     * Returns true if the fBaseConnection is still alive.
     * @return boolean indicating if the fBaseConnection is alive or not
     */
    public boolean isAlive()
    {
        return myCon.isAlive();
    }
   /**
    * Used to determine if the writes to the underlying connection will block.
    * @return boolean
    */
   public boolean wouldBlock()
   {
       return myCon.wouldBlock();
   }
   /**
    * Writes the event to the wrapped connection if it passes the filter
    * @param event the event to deliver
    * @return true if the event was written, false if it was filtered out
    * @exception Exception
    */
    public synchronized boolean write(fBaseEvent event) throws Exception
    {
        // Events the filter rejects are dropped quietly; callers see false and no exception.
        if( checkEvent(event) )
        {
            myCon.write(event);
            return true;
        }
        return false;
    }
    /**
     * Writes the event to the wrapped connection if it passes the filter
     * @param event the event to deliver
     * @return true if the event was written, false if it was filtered out
     * @exception Exception
     */
    public synchronized boolean write(fBaseEvent event, boolean flag)
        throws Exception
    {
        if( checkEvent(event) )
        {
            myCon.write(event,flag);
            return true;
        }
        return false;
    }
    /**
     * Writes the event to the wrapped connection if it passes the filter
     * @param event the event to deliver
     * @return true if the event was written, false if it was filtered out
     * @exception Exception
     */
     public synchronized boolean write(fBaseEvent event, boolean isWritable, boolean writeDeactivatedErrors)
         throws Exception
     {
         if( checkEvent(event) )
         {
             myCon.write(event,isWritable,writeDeactivatedErrors);
             return true;
         }
         return false;
     }

     /**
      * 4 bytes plus the ID length plus 1; an ID of 10 characters gives 15. This counts characters,
      * not encoded bytes.
      */
     public int getSize()
    {
      return (4 + myCon.getID().length() + 1);
    }


    public long getQueueSize()
    {
        return myCon.getQueueSize();
    }
    public fBaseEvent read() throws IOException
    {
        return myCon.read();
    }


    public void addReconnectionHandler(fReconnectionHandler h)
    {
        myCon.addReconnectionHandler(h);
    }

   public void removeReconnectionHandler(fReconnectionHandler h)
    {
        myCon.removeReconnectionHandler(h);
    }
    /**
     * Returns the disconnected list of the wrapped connection for the given identifier.
     * @param uid the identifier to get the disconnected list of
     * @return Object an object that needs to be cast to the specific type
     */
    public Object getDisconnectedList(Object uid)
    {
        return  myCon.getDisconnectedList(uid);
    }
    /**
     * This returns the selector that makes up the filter of this connection
     * @return String the fSelector expression used to filter events on this connection.
     */
	public String getSelector()
	{
		return mySelector;
	}

	public String toString()
	{
		return myCon.toString();						
	}
	@Override
    public void readExternal(fEventInputStream is) throws IOException	
	{
		// Always rebuilds the wrapped connection as an fConnection, whatever type was written. The
		// filter is not restored, so only the selector survives; a later setFilter is needed for
		// filtering.
		myCon = new fConnection();
		myCon.readExternal(is);
		mySelector = is.readString();
	}
	

	@Override
    public void writeExternal(fEventOutputStream os) throws IOException
	{
		// Must match readExternal: the wrapped connection first, then the selector string.
		myCon.writeExternal(os);
		os.writeString(mySelector);		
	}
	public void setFilter(fFilter filter, String selector)
	{
		myFilter = filter;
		mySelector = selector;
	}	
    public boolean checkEvent(fBaseEvent event)
	{
		// With no filter, or for events that are not filterable, every event passes.
		if( myFilter != null )
		{
			if( event.isFilterableEvent() )
				return myFilter.isMatch(event);
		}
		return true;
	}
    public void addConnectionQueueListener(fConnectionQueueListener listener)
	{
    	myCon.addConnectionQueueListener(listener);
	}
    public void addConnectionQueueListener(fConnectionQueueListener listener, boolean recvHWM, 
    		boolean recvLWM, boolean recvAcc, boolean recvPush, boolean recvBlock)
	{
    	myCon.addConnectionQueueListener(listener, recvHWM, recvLWM, recvAcc, recvPush, recvBlock);
	}
    public fFilter getFilter()
    {
    	return myFilter;
    }
}
