package com.zalvavio.foundation.drivers.shm;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public class MemoryMappedOutputStream extends OutputStream
{
    private final MemoryMappedPipeWriter myMemoryMap;
    private final fSHMDriver myDriver;
    private volatile boolean isClosed;
    /**
     * @param f
     * @param bufferSize
     * @param driver
     * @throws IOException
     */
    public MemoryMappedOutputStream(File f, int bufferSize, fSHMDriver driver) throws IOException
    {        
        myMemoryMap = new MemoryMappedPipeWriter(f, bufferSize);
        myDriver = driver;
        isClosed = false;
    }

    /**
     * Timeout the wait loop on the writer waiting for the reader to connect
     * @param timeout
     * @throws IOException
     */
    public void waitForReader(long timeout) throws IOException
    {
        myMemoryMap.waitForReaderToConnect(timeout);
    }
    
    /**
     * @throws IOException
     */
    public void close() throws IOException
    {
        // isClosed is set only after the writer closes without error. If close throws, flush keeps
        // succeeding.
        myMemoryMap.close();
        isClosed = true;
    }
    
    /**
     * @return poll
     */
    public long poll() throws IOException
    {
        // Always returns 0.
        return 0;
    }

    @Override
    public void write(int value) throws IOException
    {
        // A one-byte array is allocated on every call.
        byte[] buff = new byte[1];
        buff[0] = (byte) value;
        write(buff);
    }
    

    /**
     * @param buff
     */
    @Override
    public void write(byte[] buff) throws IOException
    {
        write(buff, 0, buff.length);
    }
    
    /**
     * @param buff
     * @param offset
     * @param length
     * @throws IOException
     */
    public void write(byte[] buff, int offset, int length) throws IOException
    {
        myMemoryMap.write(buff, offset, length);
        if (myDriver != null)
        {
            // The driver's last-write time is updated only after the write returns normally.
            myDriver.setLastWrite();
        }
    }

    /**
     * Fails once the stream has been closed
     * 
     * @see java.io.OutputStream#flush()
     */
    public void flush() throws IOException
    {
        
        // flush does no work. It only reports a stream that has been closed.
        if (isClosed)
        {
            throw new IOException("End of file");
        }
    }
}
