/*
 * InputStream view over a MemoryMappedPipeReader: every read form funnels into read(byte[], int,
 * int), which stamps the owning fSHMDriver's last-read time, when a driver was given, before
 * delegating. available, close and the timeout check go straight to the reader.
 */
package com.zalvavio.foundation.drivers.shm;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class MemoryMappedInputStream extends InputStream
{
    private final MemoryMappedPipeReader myReader;
    private final fSHMDriver myDriver;
    /**
     * One-byte scratch array reused by every read() call.
     */
    private final byte[] workingBuffer = new byte[1];
    
    /**
     * @param f
     * @param bufferSize
     * @param driver
     * @param startupTimeout
     * @throws IOException
     */
    public MemoryMappedInputStream(File f, int bufferSize, fSHMDriver driver, long startupTimeout) throws IOException
    {
        myReader = new MemoryMappedPipeReader(f, bufferSize, startupTimeout);
        myDriver = driver;
    }


    /**
     * @return true if the reader has timed out
     */
    public boolean hasTimedOut()
    {
        return myReader.hasTimedOut();
    }

    /**
     * @return available
     */
    public int available() throws IOException
    {
        return myReader.available();
    }


    public void close() throws IOException
    {
        myReader.close();
    }

   	public int read() throws IOException
   	{
   		if (this.read(workingBuffer) == 1)
   		{
   			// Masking maps the signed byte to 0..255, so byte 0xFF returns 255 rather than -1,
   			// which would mean end of stream.
   			return workingBuffer[0] & 0xFF;
   		}
   		return -1;
   	}
    
    /**
     * @see java.io.InputStream#read(byte[])
     */
    public int read(byte[] buff) throws IOException
    {        
        return read(buff, 0, buff.length);
    }
    
    /**
     * @see java.io.InputStream#read(byte[], int, int)
     */
    public int read(byte[] targetBuffer, int offset, int size) throws IOException
    {
    	if (this.myDriver != null)
    	{
    		// The stamp comes before the reader call, so it records read attempts, including ones
    		// that block or throw.
    		this.myDriver.setLastRead();
    	}
        return this.myReader.read(targetBuffer, offset, size);
    }
}
