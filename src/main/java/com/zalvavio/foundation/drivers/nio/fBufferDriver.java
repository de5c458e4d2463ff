package com.zalvavio.foundation.drivers.nio;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.collections.fCircularQueue;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Abstraction over a non-blocking connection that moves data as ByteBuffers, used by
 * fPipedOutputStream to push queued buffers and by input streams to pull bytes.
 */
public interface fBufferDriver {
	   /**
     * Sets a time stamp which is used for time outs. This allows the calling object to keep
     * track of when the object was last used.
     */
    void setLastWrite();

    /**
     * Sets a time stamp which is used for time outs. This allows the calling object to keep
     * track of when the object was last used.
     */
    void setLastRead();

    /**
     * Updates the current amount sent.
     * @param aBytesSent the amount of bytes sent
     */
    void updateSent(int aBytesSent);

    /**
     * Updates the current amount received.
     * @param aBytesRecvd the amount of bytes received
     */
    void updateReceived(int aBytesRecvd);

    /**
     * Method that supports writing a queue of ByteBuffer to the real connection object
     * @param aQueue The queue of ByteBuffer to send
     * @throws IOException
     */
    void write(fCircularQueue<ByteBuffer> aQueue) throws IOException;
    /**
     * Method that supports writing a single ByteBuffer to the real connection object
     * @param aBuffer The ByteBuffer to send
     * @throws IOException
     */
    void write(ByteBuffer aBuffer) throws IOException;

    /**
     * Supports reading from the actual connection.
     * @param aBuffer The buffer to read into
     * @return The number of bytes read
     * @throws IOException
     */
    int read(ByteBuffer aBuffer) throws IOException;

    /**
     * Returns a timeout 
     * @return Gets the time out on this interface
     */
    int getTimeOut();
    
    /**
     * Gets the closed status of this object.
     * @return true is this object is closed.
     */
    boolean isClosed();
     /**
     * Closes the connection described in the interface.
     * @throws IOException
     */
    void close() throws IOException, fException;

    /**
     * Returns the output stream that buffers writes into pooled ByteBuffers and hands them back to
     * this driver for sending.
     */
    fPipedOutputStream getNIOOutputStream();
    
}
