/*
 * Encodes written bytes as chunked data. Writes gather in an in-memory buffer. Each flush emits
 * the buffered bytes as one chunk: hex size, CR LF, data, CR LF. Close sends the terminating zero
 * chunk.
 */
package com.zalvavio.foundation.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class fChunkedOutputStream extends OutputStream
{
    private final OutputStream myRealOut;
    private final ByteArrayOutputStream myTemp;

    private final byte[] sizePacker;

    private static final byte[] delimiter = "\r\n".getBytes();
    private static final byte[] closeCmd = "0\r\n\r\n".getBytes();
    private static final byte[] hex = "0123456789ABCDEF".getBytes();

    public fChunkedOutputStream(OutputStream out)
    {
        myRealOut = out;
        myTemp = new ByteArrayOutputStream(1024);
        sizePacker = new byte[8];
    }

    @Override
    public synchronized void close() throws IOException
    {
        // A failure while flushing or writing the end marker is dropped, so close still releases
        // the buffer.
        try
        {
            flush();
            myRealOut.write(closeCmd);
            myRealOut.flush();
        }
        catch (IOException e)
        {

        }
        myTemp.close();
    }

    @Override
    public synchronized void write(int b) throws IOException
    {
        myTemp.write(b);
    }

    @Override
    public void write(byte[] b)
    {
        write(b, 0, b.length);
    }

    @Override
    public synchronized void write(byte[] b, int off, int len)
    {
        myTemp.write(b, off, len);
    }

    @Override
    public synchronized void flush() throws IOException
    {
        final int count = myTemp.size();
        if (count == 0) return; // nothing in our buffer, so do not flush an empty chunk plus delimiters
        int size = count;
        int idx = 7;

        // Fills sizePacker from its last slot backwards with uppercase hex digits; for 300 bytes,
        // slots 7, 6 and 5 get 'C', '2' and '1', idx ends at 4, and the three bytes "12C" are
        // written.
        while (size > 0)
        {
            sizePacker[idx--] = hex[size & 0xf];
            size = size >> 4;
        }
        
        myRealOut.write(sizePacker, idx + 1, 7 - idx);
        myRealOut.write(delimiter);
        myTemp.writeTo(myRealOut);
        myRealOut.write(delimiter);

        myRealOut.flush();
        myTemp.reset();
    }
    
    public OutputStream getBaseStream()
    {
        return myRealOut;
    }
}
