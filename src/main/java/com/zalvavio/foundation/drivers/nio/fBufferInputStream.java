package com.zalvavio.foundation.drivers.nio;

import com.zalvavio.foundation.drivers.jdk.fBufferManagement;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.concurrent.locks.LockSupport;

/**
 * Input stream over a non-blocking fBufferDriver. available() reads what the channel holds now
 * without waiting, so the asynchronous read handlers can drain it; read() polls the channel until
 * data comes, up to the driver's timeout (0 waits for ever). At end of stream read() gives -1 and available()
 * throws EOFException, so an asynchronous reader closes instead of waiting again.
 */
public class fBufferInputStream extends InputStream {
	private final fBufferManagement myBufferManager;
	private final fBufferDriver myDriver;
	private ByteBuffer myBuffer;
	private boolean isEOF = false;
	private volatile boolean isClosed = false;
	private final byte[] mySingle = new byte[1];

	/**
	 * Reads through the driver and takes its working buffer from the given buffer manager.
	 */
	fBufferInputStream(fBufferManagement bufferManager, fBufferDriver driver) {
		myBufferManager = bufferManager;
		myDriver = driver;
	}

	/**
	 * Bytes buffered after one read from the channel if none were, or -1 at end of stream.
	 */
	private synchronized int fill() throws IOException {
		if (isClosed)
			throw new IOException("Input stream is closed");
		if (myBuffer != null && myBuffer.hasRemaining())
			return myBuffer.remaining();
		if (isEOF)
			return -1;
		// The buffer is allocated once and reused for every fill. A 64 KB heap buffer is used when
		// the manager supplies none.
		if (myBuffer == null) {
			myBuffer = myBufferManager.allocate();
			if (myBuffer == null)
				myBuffer = ByteBuffer.allocate(64 * 1024);
		}
		// Clear before the read and flip after it, so the buffer holds exactly the bytes just
		// read. At end of stream it is left empty.
		myBuffer.clear();
		int n = myDriver.read(myBuffer);
		myBuffer.flip();
		if (n < 0) {
			isEOF = true;
			return -1;
		}
		// A zero-byte read does not count as activity, so the last-read time is not advanced.
		if (n > 0) {
			myDriver.setLastRead();
			myDriver.updateReceived(n);
		}
		return myBuffer.remaining();
	}

	@Override
	public int available() throws IOException {
		int n = fill();
		if (n < 0)
			throw new EOFException("End of stream");
		return n;
	}

	@Override
	public int read() throws IOException {
		// The mask maps the byte to 0..255, so only end of stream yields -1.
		return read(mySingle, 0, 1) == -1 ? -1 : (mySingle[0] & 0xff);
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (len == 0)
			return 0;
		int timeout = myDriver.getTimeOut();
		// The deadline is fixed once per call. With a timeout of 2000 the call fails about 2 s
		// after entry, however many polls ran.
		long deadline = System.currentTimeMillis() + timeout;
		// The pause starts at 0.1 ms and doubles each empty poll: 0.1, 0.2, 0.4 … 3.2 ms, then
		// stays at 5 ms.
		long pause = 100000;
		while (true) {
			// The lock is held only around the fill, so close and available() can run while this
			// thread is parked.
			synchronized (this) {
				int n = fill();
				if (n < 0)
					return -1;
				if (n > 0) {
					// Returns at most what is already buffered, which can be fewer than len.
					int count = Math.min(n, len);
					myBuffer.get(b, off, count);
					return count;
				}
			}
			if (timeout > 0 && System.currentTimeMillis() > deadline)
				throw new SocketTimeoutException("Read timed out");
			// Polls more slowly the longer nothing comes, up to every 5 ms.
			LockSupport.parkNanos(pause);
			pause = Math.min(pause * 2, 5000000);
		}
	}

	@Override
	public synchronized void close() {
		isClosed = true;
		if (myBuffer != null) {
			myBufferManager.release(myBuffer);
			myBuffer = null;
		}
	}
}
