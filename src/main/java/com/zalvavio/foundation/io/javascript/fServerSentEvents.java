/*
 * Frames all messages written between flushes as one server-sent event whose data line holds an
 * array. The first markStartOfMessage after a flush writes "data: [", later ones write a comma,
 * and flush writes "]" plus the blank line that ends the event. Every write first checks the
 * closed flag and adds the bytes it wrote to bytesSent.
 */
package com.zalvavio.foundation.io.javascript;

import java.io.IOException;
import java.io.OutputStream;

public class fServerSentEvents extends fStreamWrapperInterface {

    public final static byte[] sSSEPaddingStart = "data: [".getBytes();
    public final static byte[] sSSEPaddingEnd = "]\n\n".getBytes();

    public fServerSentEvents(OutputStream aOutputStream)
            throws IOException
    {
        super(aOutputStream);
    }

    @Override
    public void markStartOfMessage() throws IOException
    {
        if (isClosed){
            throw new IOException("Stream Closed, Unable to write");
        }

        // Mark, write A, mark, write B, flush produces "data: [A,B]" followed by two newlines.
        if (isQueued){
            writeArraySeparator();
        }else{
            isQueued = true;
            myOutputStream.write(sSSEPaddingStart);
            bytesSent += sSSEPaddingStart.length;
        }
    }

    @Override
    public void write(int b) throws IOException
    {
        if (isClosed){
            throw new IOException("Stream Closed, Unable to write");
        }
        myOutputStream.write(b);
        bytesSent += 1;
    }

    @Override
    public void write(byte data[]) throws IOException
    {
        if (isClosed){
            throw new IOException("Stream Closed, Unable to write");
        }
        myOutputStream.write(data);
        bytesSent += data.length;
    }

    @Override
    public void write(byte data[], int off, int len) throws IOException
    {
        if (isClosed){
            throw new IOException("Stream Closed, Unable to write");
        }
        myOutputStream.write(data, off, len);
        bytesSent += len;
    }

    @Override
    public void flush() throws IOException
    {
        if (isClosed){
            throw new IOException("Stream Closed, Unable to flush");
        }
        if (isQueued){

            // In the server-sent events format the two newlines end an event, so a client receives
            // the batch only after this flush.
            myOutputStream.write(sSSEPaddingEnd);
            bytesSent += sSSEPaddingEnd.length;
            isQueued = false;
        }
        myOutputStream.flush();
    }
}
