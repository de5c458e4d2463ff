/*
 * Decodes chunked data from the wrapped stream: each chunk is a hexadecimal size line ended by CR
 * LF, that many data bytes, then CR LF, and a zero size ends the body. The read methods and
 * available call readLen whenever the current chunk is used up, and myReadLen counts the data
 * bytes the current chunk still owes. Once the zero chunk is seen, isEnd stays set and every read
 * returns -1.
 */
package com.zalvavio.foundation.io;

import com.zalvavio.foundation.utils.fStringByteConverter;

import java.io.IOException;
import java.io.InputStream;

public class fChunkedInputStream extends InputStream
{
    private final InputStream myIs;
    private int myReadLen;
    private final byte[] mySb;
    /**
     * Stays true until the first size line is read, because that line has no earlier chunk whose
     * trailing CR LF must be checked.
     */
    private boolean isFirst;
    private boolean isEnd;

    private static final byte delimiter = (byte)'\r';
    private static final byte[] incomingDelimiter = {delimiter, (byte)'\n'};
    public fChunkedInputStream(InputStream in) throws IOException
    {
        myIs = in;
        myReadLen = 0;
        mySb = new byte[64];
        isFirst = true;
    }

    public int available() throws IOException
    {
        // A new size line is fetched only when the source already reports bytes, so polling
        // between chunks returns zero.
        if (myReadLen == 0 && !isEnd)
        {
            if (myIs.available() != 0)
            {
                readLen();
            }
        }
        return myReadLen;
    }

    public int read() throws IOException
    {
        if (myReadLen == 0 && !isEnd)
        {
            readLen();
        }
        if (isEnd)
        {
            return -1;
        }
        int value = myIs.read();
        --myReadLen;
        return value;
    }

    public int read(byte[] b) throws IOException
    {
        return read(b, 0, b.length);
    }

    public int read(byte[] b, int off, int len) throws IOException
    {
        if (myReadLen == 0 && !isEnd)
        {
            readLen();
        }
        if (isEnd)
        {
            return -1;
        }

        // Never reads past the current chunk.
        int toRead = myReadLen < len ? myReadLen : len;

        int n;

        // Loops because the source may return fewer bytes than asked for; running out inside a
        // chunk is an error, not a short result.
        for (int idx = 0; idx != toRead; idx += n)
        {
            n = myIs.read(b, off + idx, toRead - idx);
            if (n == -1)
            {
                throw new IOException("End Of File Reached");
            }
        }
        myReadLen -= toRead;

        return toRead;
    }

    private void readLen() throws IOException
    {
        int b = 0;
        int i = 0;
        
        // From the second chunk on, the CR LF ending the previous chunk's data must come before
        // the next size line.
        if(!isFirst)
        {
            b = myIs.read();
            if(b != incomingDelimiter[0]) throw new IOException("Invalid protocol detected");
            b = myIs.read();
            if(b != incomingDelimiter[1]) throw new IOException("Invalid protocol detected");
        }
        
        isFirst = false;
        b = 0;
        while (b != delimiter)
        {
            b = myIs.read();
            if (b == -1)
            {
                throw new IOException("End Of File Reached");
            }
            if (b != delimiter)
            {
                if (i >= mySb.length)
                {
                    throw new IOException("Invalid protocol detected");
                }
                mySb[i] = (byte)b;
            }
            // i also counts the carriage return, so i - 1 is the number of digits stored; for
            // "1A\r\n" the bytes '1' and 'A' are kept, i ends at 3 and the length parses as 0x1A =
            // 26.
            ++i;
        }

        myIs.read(); //skip \n

        myReadLen = Integer.parseInt(fStringByteConverter.convert(mySb, 0, i - 1), 16);
        if (myReadLen < 0)
        {
            myReadLen = 0;
            throw new IOException("Invalid protocol detected");
        }
        if(myReadLen == 0)
        {
            isEnd = true;
            b = myIs.read();
            if(b != incomingDelimiter[0]) return;
            b = myIs.read();
            if(b != incomingDelimiter[1]) return;
        }
    }
}
