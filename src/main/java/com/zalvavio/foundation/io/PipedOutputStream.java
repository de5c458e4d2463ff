package com.zalvavio.foundation.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writing end of a PipedInputStream: bytes written here are copied into the pipe's ring buffer
 * (waiting while it is full) and flush wakes the reader. Closing marks the pipe closed by the
 * writer, so the reader sees end of stream once it has read what is left.
 */
public class PipedOutputStream extends OutputStream
{
	private final PipedInputStream mySink;
	private final byte[] mySingle = new byte[1];

	public PipedOutputStream(PipedInputStream sink)
	{
		mySink = sink;
	}

	@Override
	public void write(int b) throws IOException
	{
		// Guards the shared one-byte array so concurrent single-byte writes cannot overwrite it
		// before it is pushed.
		synchronized (mySingle)
		{
			mySingle[0] = (byte) b;
			mySink.pushData(mySingle, 0, 1);
		}
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException
	{
		mySink.pushData(b, off, len);
	}

	@Override
	public void flush()
	{
		// notifyAll needs the sink's monitor, which is also the lock its waits use.
		synchronized (mySink)
		{
			mySink.notifyAll();
		}
	}

	@Override
	public void close()
	{
		synchronized (mySink)
		{
			// Only marks the pipe closed; bytes already buffered stay readable.
			mySink.isClosedByWriter = true;
			mySink.notifyAll();
		}
	}
}
