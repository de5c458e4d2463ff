/*
 * Frames output like fStreamWrapper, except that flush closes a pending batch with "]" and then
 * ";". Each flushed batch thus ends as a complete array-literal statement before the underlying
 * stream is flushed.
 */
package com.zalvavio.foundation.io.javascript;

import java.io.IOException;
import java.io.OutputStream;

public class fChunkedStreamWrapper extends fStreamWrapper{

	private static final byte[] sSemicolon = ";".getBytes();
	
	public fChunkedStreamWrapper(OutputStream aOutputStream) throws IOException {
		super(aOutputStream);
	}

	@Override
	public void flush() throws IOException {
		if (isClosed){
			throw new IOException("Stream Closed, Unable to Flush");
		}
		if (isQueued){
			writeArrayEnd();
			myOutputStream.write(sSemicolon);
			bytesSent += sSemicolon.length;
			isQueued = false;
		}
		myOutputStream.flush();
	}
}
