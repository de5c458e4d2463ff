package com.zalvavio.foundation.io;

import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.memory.fMemoryExceptionHandler;
import com.zalvavio.foundation.memory.fMemoryManager;
import com.zalvavio.foundation.utils.fStringByteConverter;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Base class for custom input streams used within Universal Events to 
 * read objects from a flat byte sequence in an optimized manner.
 */
public class fEventInputStream extends InputStream
{

	/** The myMemoryManager is used to allocate byte array. */
    protected static final fMemoryManager myMemoryManager = fMemoryManager.getInstance();
    
	/** The myZeroByte is 0 length byte array reused many times. */
	protected final byte[] myZeroByte = new byte[0];

    /**
     * Buffer used to read a single byte
     */
    private final byte[] myTmpBinary = new byte[1];

    /**
     * Buffer used to build numbers size 4 or 8 bytes.
     */
    protected byte[] myTempBuf;
    
    /**
     * Flag to indicate if this stream should allow compression.
     */
    private boolean canCompressBinary;

    /**
     * The underlying Java Input stream.
     */
    private final InputStream myInputStream;

    /**
     * A count of bytes read, used to track where stream is at
     */
    private long myByteCount;
    
    /**
     * Flag to indicate if calls to the read() methods should always try
     * to read the maximum number of bytes possible (this is the default). If
     * set to false, a call to readComplete() could potentially read 
     * significantly less bytes than requested
     */
    private boolean readFullBuffer = true;
    
    /**
     * Stores the current stream Factory
     */
    private fBaseEventFactory myFactory;

    /**
     * Maximum allowed read size
     */
    protected int myMaxBufferSize;
    
    protected fMemoryExceptionHandler myMemoryHandler;
    
    private Object myContext;

    /**
     * Bytes pushed back by rollback; reads consume these before touching the underlying stream.
     */
    private byte[] myRollbackByte = null;

    /**
     * Initializes the instance with a 10000 maxBuffer
     */
    public fEventInputStream()
    {
        // No underlying stream; available and reads through readComplete fail until one is
        // supplied.
        this(null, 10000, false);
    }

    /**
     * Initializes the instance with a 10000 maxBuffer
     *
     * @param inputStream The Input stream to read data from
     */
    public fEventInputStream(InputStream inputStream)
    {
        this(inputStream, 10000, false);
    }

    /**
     * Initializes the instance with the given maxBuffer
     *
     * @param inputStream The Input stream to read data from
     */
    public fEventInputStream(InputStream inputStream, int bufferSize)
    {
        this(inputStream, bufferSize, false);
    }

    /**
     * Initializes the instance with the given maxBuffer
     * @param inputStream The Input stream to read data from
     */
    public fEventInputStream(InputStream inputStream, int bufferSize, boolean enableCompression)
    {
        myInputStream = inputStream;
        myFactory = null;
        setCanCompressBinary(enableCompression);
        myMemoryHandler = null;
        setMaxBufferSize(bufferSize);
    }

    /**
     * Initializes the instance with a 10000000 byte maxBuffer
     *
     * @param inputStream The Input stream to read data from
     * @param Factory fBaseEventFactory to use for fBaseEvent creation
     */
    @Deprecated
    public fEventInputStream(InputStream inputStream, fBaseEventFactory Factory)
    {
        this(inputStream, Factory, 10000000);
    }

    /**
     * Initializes the instance with a 10000000 byte maxBuffer
     *
     * @param inputStream The Input stream to read data from
     * @param Factory fBaseEventFactory to use for fBaseEvent creation
     * @param enableCompression enables or disables compression on this connection
     */
    @Deprecated
    public fEventInputStream(InputStream inputStream, fBaseEventFactory Factory, boolean enableCompression)
    {
        myInputStream = inputStream;
        myFactory = Factory;
        setCanCompressBinary(enableCompression);
        myMemoryHandler = null;
        setMaxBufferSize(10000000);
    }

    /**
     * Initializes the instance with a specified maxBuffer and Factory
     *
     * @param inputStream The Input stream to read data from
     * @param Factory The Factory to find events from
     * @param bufferSize the maximum allowed byte array socket read size
     */
    @Deprecated
    public fEventInputStream(InputStream inputStream, fBaseEventFactory Factory, int bufferSize)
    {
        myInputStream = inputStream;
        myFactory = Factory;
        // Unlike the other constructors, a null Factory throws here.
        setCanCompressBinary(Factory.enableCompression());
        myMemoryHandler = null;
        setMaxBufferSize(bufferSize);
    }

    /**
     * Initializes the instance with a specified maxBuffer and Factory
     *
     * @param inputStream The Input stream to read data from
     * @param Factory The Factory to find events from
     * @param bufferSize the maximum allowed byte array socket read size
     * @param enableCompression enables or disables compression on this connection
     */
    public fEventInputStream(InputStream inputStream, fBaseEventFactory Factory, int bufferSize, boolean enableCompression)
    {
        myInputStream = inputStream;
        myFactory = Factory;
        setCanCompressBinary(enableCompression);
        myMemoryHandler = null;
        setMaxBufferSize(bufferSize);
    }

    public Object getContext()
    {
        return myContext;
    }

    public void setContext(Object context)
    {
        this.myContext = context;
    }
    
    /**
     * @return the input stream, this stream contains data from which this
     * fEventInputStream reads
     */
    public InputStream getPrimitiveInputStream()
    {
        return (myInputStream);
    }

    /**
     * Sets the fMemoryExceptionHandler
     * Defaults to null
     *
     * @param handler the fMemoryExceptionHandler to be used
     */
    public void setMemoryExceptionHandler(fMemoryExceptionHandler handler)
    {
        myMemoryHandler = handler;
    }

    /**
     * Set the max buffer size allowed for a single fBaseEvent
     *
     * @param bufferSize The max bufferSize allowed
     */
    public void setMaxBufferSize(int bufferSize)
    {
        myMaxBufferSize = bufferSize;
    }

    /**
     * Returns the flag for readComplete() to determine if the stream should always try to read the requested
     * number of bytes, it may throw an EOFException if socket reaches end of stream before can read the requested
     * number of bytes
     *
     * @return true if attempts to read the full buffer and false if READ calls may return partial data
     */
    public boolean isReadFullBuffer()
    {
        return readFullBuffer;
    }
    
    /**
     * Sets a flag for readComplete() to control whether or not to always try to read the requested number of bytes.
     * If set to true, method may throw an EOFException if reaches end of stream before can read the requested number
     * of bytes. Defaults to true
     *
     * @param fullBuffer true if always attempts to read full buffer, false if READ calls may not read full buffer
     *                   but return partial data
     */
    public void setReadFullBuffer(boolean fullBuffer)
    {
        readFullBuffer = fullBuffer;
    }

    /**
     * Method returns whether this stream allows the compression of integral data types.
     *
     * @return   true if compression allowed false otherwise
     */
    public boolean isCanCompressBinary()
    {
    	return canCompressBinary;
    }
    
    /**
     * Sets whether this stream allows the compression of integral data types.
     *
     * @param canCompress   the flag value
     */
    public void setCanCompressBinary(final boolean canCompress)
    {
    	canCompressBinary = canCompress;
		// Compressed integers are decoded through myTmpBinary, so the 8-byte native buffer is only
		// held when compression is off and is returned to the memory manager otherwise.
		if (canCompressBinary)
		{
			if(myTempBuf != null)
			{
				myMemoryManager.release(myTempBuf);
				myTempBuf = null;
			}
		}
		else
		{
			myTempBuf = myMemoryManager.allocateBuffer(8);
		}
    }
    
    /**
     * Report how many bytes are available for reading on this InputStream
     * (rolled back bytes plus the underlying InputStream's available count)
     *
     * @exception IOException
     * @return the number of bytes
     */
    public int available() throws IOException
    {
        return (myRollbackByte == null ? 0 : myRollbackByte.length) + myInputStream.available();
    }

    /**
     * Close InputStream.
     * Release tmp read buffer.
     */
    public void close()
    {
    	try
    	{
	        if (myInputStream != null)
	        {
	            myInputStream.close();
	        }
    	}
    	catch (Exception e)
    	{
    		fConstants.logger.debug("Failed to close InputStream=" +  myInputStream + " - " + e);
    	}

        // The temp buffer stays referenced after release, so reading native values after close
        // reuses a released array.
        myMemoryManager.release(myTempBuf);
    }

    /**
     * Read boolean, reads a single byte.
     * This requires the InputStream to support blocking read operation.
     *
     * @return the boolean read
     * @throws IOException
     */
    public boolean readBoolean() throws IOException
    {
        // Any byte other than 1, including values such as 2, reads as false.
        return readByte() == 1;
    }

    /**
     * Read a byte
     * This requires the InputStream to support blocking read operation.
     *
     * @return the byte read
     * @throws IOException
     */
    public byte readByte() throws IOException
    {      
        readComplete(myTmpBinary, 0, 1);
        return myTmpBinary[0];
    }

    /**
     * Read some bytes into provided buffer.
     *
     * @param b bytes to read into
     * @param off offset in byte array to start writing
     * @param len length in bytes to read
     * @exception IOException
     * @return number of bytes read
     */
    public int read (byte[] b, int off, int len) throws IOException
    {
        return readComplete (b, off, len);
    }
    
    /**
     * Implements the abstract InputStream read() function
     */
    public int read() throws IOException
    {
        int count;
        try
        {
            count = readComplete(myTmpBinary, 0, 1);
        }
        catch (EOFException e)
        {
            return -1;
        }
        if (count < 0)
        {
            return -1;
        }
        return (myTmpBinary[0] & 0xFF);
    }

    /**
     * Read an Integer, either compressed and non-compressed
     * This requires the InputStream to support blocking read operation.
     *
     * @return the Integer object read
     * @exception IOException
     */
    public int readInt() throws IOException
    {
    	if (canCompressBinary)
    	{
    		return ((int) readBinary());
    	}
    	else
    	{
    		return ((int) readNative(4));
    	}
    }

    /**
     * Read a Short, either compressed and non-compressed
     * This requires the InputStream to support blocking read operation.
     *
     * @return the Short object read
     * @exception IOException
     */
    public short readShort() throws IOException
    {
    	if (canCompressBinary)
    	{
    		// Compressed values are decoded as long and then narrowed, so high bits are dropped
    		// silently.
    		return ((short) ((int) readBinary()));
    	}
    	else
    	{
    		return ((short) ((int) readNative(2)));
    	}
    }

    /**
     * Read a Long, either compressed and non-compressed
     * This requires the InputStream to support blocking read operation.
     *
     * @return the Long object read
     * @exception IOException
     */
    public long readLong() throws IOException
    {
    	if (canCompressBinary)
    	{
    		return (readBinary());
    	}
    	else
    	{
    		return (readNative(8));
    	}
    }

    /**
     * Read a Float
     * This requires the InputStream to support blocking read operation.
     *
     * @return the Float object read
     * @exception IOException
     */
    public float readFloat() throws IOException
    {
    	if (canCompressBinary)
    	{
    		return (Float.intBitsToFloat((int) readBinary()));
    	}
    	else
    	{
    		return (Float.intBitsToFloat((int) readNative(4)));
    	}
    }

    /**
     * Read a Double
     * This requires the InputStream to support blocking read operation.
     *
     * @return the Double object read from the InputStream
     * @exception IOException
     */
    public double readDouble() throws IOException
    {
    	if (canCompressBinary)
    	{
    		return (Double.longBitsToDouble(readBinary()));
    	}
    	else
    	{
    		return (Double.longBitsToDouble(readNative(8)));
    	}
    }
    
    /**
     * Rolls back data into the input stream, this data will be returned on the next read
     * @param b Byte to rollback
     */
    public void rollback(byte b)
    {
        byte[] bs = new byte[1];
        bs[0] = b;

        rollback(bs, 0, bs.length);
    }

    /**
     * Rolls back data into the input stream, this data will be returned on the next read
     * @param b Byte[] to rollback
     */
    public void rollback(byte[] b, int off, int len)
    {

      // New bytes go in front of any already rolled back, so the most recent rollback is read
      // first.
      if(myRollbackByte == null)
      {
        myRollbackByte = new byte[len];
        System.arraycopy(b, off, myRollbackByte, 0, len);
      }
      else
      {
          byte[] tmp = new byte[myRollbackByte.length+len];
          System.arraycopy(b, off, tmp, 0, len);
          System.arraycopy(myRollbackByte, 0, tmp, len, myRollbackByte.length);
          myRollbackByte = tmp;
      }

      // Byte count is reduced so bytes re-read after rollback are not counted twice.
      myByteCount = myByteCount-len;
    }

    /**
     * Method to read a String from this InputStream
     * This requires the InputStream to support blocking read operation.
     *
     * @exception IOException
     * @return the read String object
     */
    public String readString() throws IOException
    {
        int size = readInt();
        
        // Negative sizes pass this check and, with size not above 0, yield an empty string.
        if ((myMaxBufferSize > 0) && (size > myMaxBufferSize))
        {
            fConstants.logger.error("IO : Input exceeded input buffer size requested " + size + " limit " + myMaxBufferSize);
            throw new IOException("IO : Input exceeded input buffer size requested " + size + " limit " + myMaxBufferSize);
        }

        if (size > 0)
        {
            byte[] ret = myMemoryManager.allocateBuffer(size, myMemoryHandler);
            readComplete(ret, 0, size);
            return (fStringByteConverter.convert(ret));
        }
        return ("");
    }

    /**
     * Method to read a byte array from this InputStream
     * This requires the InputStream to support blocking read operation.
     * @return the read byte array object
     * @exception IOException
     */
    public byte[] readByteArray() throws IOException
    {
    	byte[] ret = readByteArrayNull();
    	if (ret == null)
    	{
    		return myZeroByte;
    	}
    	return ret;
    }
    
    public byte[] readByteArrayNull() throws IOException
    {
        int size = readInt();
        
        if ((myMaxBufferSize > 0) && (size > myMaxBufferSize))
        {
            fConstants.logger.error("IO : Input exceeded input buffer size:" + myMaxBufferSize + " requested [" + size + "]");
            throw new IOException("IO : Input exceeded input buffer size requested " + size + " limit " + myMaxBufferSize);
        } 

        // Size -1 means a null array; any other non-positive size yields the shared empty array,
        // which callers must not modify.
        if (size > 0)
        {
            byte[] ret = myMemoryManager.allocateBuffer(size, myMemoryHandler);
            readComplete(ret, 0, size);
            return (ret);
        }
        else if(size == -1)
        {
        	return null;
        }
    	return myZeroByte;
    }

    /**
     * Get the next fBaseEvent from the input stream.
     *
     * @return the fBaseEvent read
     * @exception IOException
     */
    public fBaseEvent readEvent() throws IOException
    {
    	if (myFactory != null)
    	{
    		return (myFactory.read(this));
    	}
    	throw new IOException("No factory to load fBaseEvent classes");
    }

	/**
	 * @param b byte array to fill
	 * @see java.io.InputStream#read(byte[])
	 */
	public int read(byte[] b) throws IOException
	{
        return readComplete(b, 0, b.length);
	}
	
	/**
	 * @return number of bytes read from this input stream
	 */
	public long getByteCount()
	{
		return (myByteCount);
	}

	protected int readComplete(byte[] buffer, int offset, int length) throws IOException
	{
	    // The limit applies to each call, so even a one-byte read fails if myMaxBufferSize is set
	    // below 1.
	    if ((myMaxBufferSize > 0) && (length > myMaxBufferSize))
	    {
	        throw new IOException("Exceeded maximum buffer length requested "+length+" limit "+myMaxBufferSize);
	    }
	    
	    // An IOException rather than IndexOutOfBoundsException, so callers see bad bounds like any
	    // stream failure.
	    if (buffer.length < (offset + length))
	    {
	        throw new IOException("IndexOutOfBounds: length is larger than byte array provided. Buffer Size: "+buffer.length+" requested offset: "+offset+" length: "+length);
	    }
	    
	    int curLength = 0;

	    if(myRollbackByte != null)
	    {
	      int cpLen = Math.min(length, myRollbackByte.length);
	      System.arraycopy(myRollbackByte, 0, buffer, offset, cpLen);

	      curLength = curLength+cpLen;
	      offset = offset+cpLen;

	      if(cpLen == myRollbackByte.length)
	      {
	        myRollbackByte = null;
	      }
	      else
	      {
	        // Only reached when cpLen equals length, so the remainder is the rolled-back bytes
	        // beyond this request.
	        byte[] tmp = new byte[myRollbackByte.length - curLength];
	        System.arraycopy(myRollbackByte, curLength, tmp, 0, tmp.length);
	        myRollbackByte = tmp;
	      }
	    }

	    if (readFullBuffer)
	    {
	        int toRead;
	        int read;
	        // Loops until filled; a zero-byte read from the underlying stream just loops again.
	        while(curLength < length)
	        {
	            toRead = length - curLength;

	            read = myInputStream.read(buffer, offset, toRead);
	            if (read == -1)
	          	{
	            	throw new EOFException("Socket Stream reach EOF");
	          	}

	            curLength += read;
	            offset+=read;
	        }

	        myByteCount += curLength;
	        return curLength;
	    }
	    else
	    {
            // Partial mode reads once only if nothing came from rollback or more is already
            // available, so it returns fewer bytes than asked.
            if ((0 == curLength) || ((curLength < length) && (myInputStream.available() > 0)))
            {
                // A -1 from end of stream is added here, so the returned count can be one less
                // than the bytes actually copied.
                curLength += myInputStream.read(buffer, offset, length - curLength);
	        }
	        myByteCount += curLength;
	        return curLength;
	    }
	}

    /**
	 * Read a non-compressed binary value
     *
	 * @param bytesToRead the number of bytes to read
	 * @exception IOException
	 * @return the long object read from the InputStream
	 */
    protected long readNative(final int bytesToRead) throws IOException
    {
        readComplete(myTempBuf, 0, bytesToRead);
		// myTempBuf is 8 bytes, so bytesToRead above 8 fails the bounds check in readComplete.
		return (fEventStreamConstants.decodeNative (bytesToRead, myTempBuf));
    }

    /**
     * Read a long on a binary compressed form.
     * This requires the InputStream to support blocking read operation.
     *
     * @exception IOException
     * @return the long read
     */
    private long readBinary() throws IOException
    {
		// myTmpBinary is shared with readByte as scratch space, so the two must not run at the
		// same time.
		return (fEventStreamConstants.decodeCompressed(myTmpBinary, this));
    }

	/** 
     * Gets factory
     *
     * @return   the factory
     */
	public fBaseEventFactory getFactory()
	{
		return myFactory;
	}

	/**
     * Sets factory
     *
     * @param factory   the factory
     */
	public void setFactory(fBaseEventFactory factory)
	{
		myFactory = factory;
		
		if (myFactory != null)
		{
			// Switching factory also toggles compression, which allocates or releases the native
			// temp buffer.
			setCanCompressBinary(factory.enableCompression());
		}
	}

    public long[] readLongArray() throws IOException
    {
        int size = readInt();

        if (size < 0)
        {
            throw new IOException("IO : Invalid array length requested " + size);
        }

        // The limit counts elements, not bytes; each element is a full readLong.
        if ((myMaxBufferSize > 0) && (size > myMaxBufferSize))
        {
            fConstants.logger.error("IO : Input exceeded input buffer size requested " + size + " limit " + myMaxBufferSize);
            throw new IOException("IO : Input exceeded input buffer size requested " + size + " limit " + myMaxBufferSize);
        }

        long[] rtn = new long[size];

        for (int i=0;i<rtn.length;i++)
        {
            rtn[i] = readLong();
        }

        return rtn;
    }
}
