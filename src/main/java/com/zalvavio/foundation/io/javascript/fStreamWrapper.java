/*
 * Plain framing: all messages between flushes go out as one bracketed, comma-separated array, and
 * flush closes it before flushing the underlying stream. fChunkedStreamWrapper builds on this by
 * adding a semicolon after the closing bracket.
 */
package com.zalvavio.foundation.io.javascript;

import java.io.IOException;
import java.io.OutputStream;

public class fStreamWrapper extends fStreamWrapperInterface{

	public fStreamWrapper(OutputStream aOutputStream)
			throws IOException {
		super(aOutputStream);
	}

	@Override
	public void markStartOfMessage() throws IOException{
		if (isClosed){
			throw new IOException("Stream Closed, Unable to write");
		}

		// Two marks with messages A and B, then a flush, give [A,B].
		if (isQueued){
			writeArraySeparator();
		}else{
            isQueued = true;
            writeArrayStart();
		}
	}
	
	@Override
	public void write(int b) throws IOException {
		if (isClosed){
			throw new IOException("Stream Closed, Unable to write");
		}
		myOutputStream.write(b);
		bytesSent += 1;
	}

	@Override
	public void write(byte[] data) throws IOException {
		if (isClosed){
			throw new IOException("Stream Closed, Unable to write");
		}
		myOutputStream.write(data);
		bytesSent += data.length;
	}

	@Override
	public void write(byte[] data, int off, int len) throws IOException {
		if (isClosed){
			throw new IOException("Stream Closed, Unable to write");
		}
		myOutputStream.write(data, off, len);
		bytesSent += len;
	}
	
	@Override
	public void flush() throws IOException {
		if (isClosed){
			throw new IOException("Stream Closed, Unable to flush");
		}
		
		// A flush with no open batch adds no bytes, so idle flushes never emit an empty "[]" or a
		// lone "]".
		if (isQueued){
			writeArrayEnd();
			isQueued = false;
		}
		
		myOutputStream.flush();
	}
}
