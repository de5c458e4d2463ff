/*
 * Wraps all messages written between flushes in one script element that passes them as an array to
 * a function a. The first markStartOfMessage after a flush writes SCRIPT_START, later ones write a
 * comma, and flush writes SCRIPT_END. Every write first checks the closed flag and adds the bytes
 * it wrote to bytesSent.
 */
package com.zalvavio.foundation.io.javascript;

import java.io.IOException;
import java.io.OutputStream;

public class fScriptTagInsertion extends fStreamWrapperInterface {

    public final static byte[] SCRIPT_START = "<script>a([".getBytes();
	public final static byte[] SCRIPT_END = "]);</script>".getBytes();

	public fScriptTagInsertion(OutputStream aOutputStream)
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

        // isQueued marks an open batch; mark, write X, mark, write Y, flush produces
        // <script>a([X,Y]);</script>.
        if (isQueued){
            writeArraySeparator();
        }else{

            isQueued = true;
            myOutputStream.write(SCRIPT_START);
            bytesSent += SCRIPT_START.length;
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
            throw new IOException("Stream Closed, Unable to Flush");
        }

        if (isQueued){

            // With no open batch, flush writes no closing tag and adds no bytes, so repeated
            // flushes cannot leave a stray "]);</script>".
            myOutputStream.write(SCRIPT_END);
            bytesSent += SCRIPT_END.length;
            isQueued = false;
        }

        myOutputStream.flush();
    }
}
