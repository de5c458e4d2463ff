/*
 * A fixed-size circular byte buffer that one thread fills through pushData while another drains it
 * through the InputStream read methods. Both sides coordinate with wait and notifyAll on this
 * object's monitor. inputByteNumber is the next write position and myOut the next read position; a
 * write position of -1 marks the buffer empty, and equal positions mark it full. Each side blocks
 * in one-second steps while it cannot proceed, and it fails with an IOException once the counted
 * wait reaches getWaitTime. close hands the buffer back to fMemoryManager.
 */
package com.zalvavio.foundation.io;

import com.zalvavio.foundation.concurrent.CacheLinePaddedLong;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.memory.fMemoryManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

public class PipedInputStream extends InputStream
{
	/**
	 * Waits are counted in these steps rather than measured, so a wait that a notifyAll cuts short
	 * still counts as a full step.
	 */
	private final static long sMyTimeout = 1000;
	private final byte buffer[];
	/**
	 * Write index, or -1 when the buffer holds no unread bytes.
	 */
	private final CacheLinePaddedLong inputByteNumber;
	public final CacheLinePaddedLong myOut;

	/**
	 * A set, non-zero driver timeout takes precedence; otherwise the limit is twice the
	 * keep-alive, so a keep-alive of 3000 gives 6000, which is six wait steps.
	 */
	private long getWaitTime() {
		if (myDriver != null && myDriver.getTimeout()!=0){
			return myDriver.getTimeout();
		}
		else {
			return ConnectionSingletons.getKeepAlive()*2L;
		}
	}
	private boolean isClosedByReader = false;
	/**
	 * When set, a read on an empty buffer returns -1 instead of waiting, and pushData rejects
	 * further data.
	 */
	boolean isClosedByWriter = false;
	private final fDriver myDriver;
	
	public PipedInputStream(int buffersize)
	{
		this(buffersize, null);
	}

	public PipedInputStream(int theSize, fDriver driver)
	{
		super();
		myDriver = driver;
		buffer = fMemoryManager.getInstance().allocateBuffer(theSize);

		inputByteNumber = new CacheLinePaddedLong(-1);
		myOut = new CacheLinePaddedLong(0);
	}

	@Override
	public synchronized int read()
		throws IOException
	{
		if (isClosedByReader) {
			throw new IOException("Stream closed");
		}
		long waitTime = 0;
		// The notifyAll before each wait wakes a writer that is blocked on a full buffer, because
		// both sides share this monitor.
		while ((inputByteNumber.get() < 0) && (waitTime <= getWaitTime())) {
			if (isClosedByWriter || isClosedByReader) {
				return -1;
			}
			notifyAll();
			try {
				wait(sMyTimeout);
				waitTime += sMyTimeout;
			} catch (InterruptedException e) {
				throw new InterruptedIOException();
			}
		}
		if (waitTime >= (getWaitTime())) {
			fConstants.logger.debug("Input stream timeout, "
					+ "current state of isClosedByReader: "+isClosedByReader+", isClosedByWriter: "+isClosedByWriter );
			throw new IOException("Timeout : Failed to read data from connection for "+waitTime+"ms");
		}
		// The mask keeps the result in 0..255, so a stored byte above 127 is not returned as a
		// negative value that callers would read as end of stream.
		int ret = buffer[(int) myOut.getAndincrement()] & 0xff;
		if (myOut.get() >= buffer.length) {
			myOut.set(0);
		}
		// Reading the last unread byte makes the two indexes equal, which would look like a full
		// buffer, so the write index is reset to -1 to mark the buffer empty.
		if (inputByteNumber.get() == myOut.get()) {
			inputByteNumber.set(-1);
		}
		return ret;
	}

	@Override
	public synchronized int read(byte[] b, int off, int len)
		throws IOException
	{
		if (b == null) {
			throw new NullPointerException();
		} else if (len == 0) {
			return 0;
		} else if (off < 0 || off > b.length || len < 0 || off + len > b.length || off + len < 0) {
			throw new IndexOutOfBoundsException();
		}

		// Only this first byte may block. The loop below copies just what is already buffered, so
		// the call can return fewer than len bytes; for example, a len of 4 allows at most three
		// more bytes.
		int c = read();

		if (c < 0)	{
			return -1;
		}
		b[off] = (byte) c;
		int rlen = 1;
		while ((inputByteNumber.get() >= 0) && (--len > 0)) {
			b[off + rlen] = buffer[(int) myOut.getAndincrement()];
			rlen++;

			if (myOut.get() >= buffer.length) {
				myOut.set(0);
			}
			if (inputByteNumber.get() == myOut.get()) {
				inputByteNumber.set(-1);
			}
		}
		return rlen;
	}

	@Override
	public synchronized int available()
	{
		if (isClosedByReader || isClosedByWriter) {
			return 0;
		} else {
			if (inputByteNumber.get() < 0) {
				return 0;
			} else if (inputByteNumber.get() == myOut.get()) {
				return buffer.length;
			} else if (inputByteNumber.get() > myOut.get()) {
				return (int) (inputByteNumber.get() - myOut.get());
			} else {
				// Wrapped case: with a length of 8, a write index of 2 and a read index of 6, this
				// gives 2 + 8 - 6 = 4 bytes.
				return (int) (inputByteNumber.get() + buffer.length - myOut.get());
			}
		}
	}

	@Override
	public void close()
		throws IOException
	{
		// The flag is set before taking the lock so that a side blocked in wait sees it on its
		// next wake-up; the buffer is emptied under the lock to stay consistent with the
		// synchronized index checks.
		isClosedByReader = true;
		synchronized (this) {
			inputByteNumber.set(-1);
		}
		fMemoryManager.getInstance().release(buffer);
	}

	/**
	 * Called by pushData while it holds the monitor and the buffer is full. It waits for a reader
	 * to free space and fails if the reader closes or the step count reaches getWaitTime.
	 */
	private void waitForWriter()
		throws IOException
	{
		long waitTime = 0;
		while ((inputByteNumber.get() == myOut.get()) && (waitTime < getWaitTime())) {
			if (isClosedByReader) {
				throw new IOException("Stream has been closed");
			}
			notifyAll();
			try {
				wait(sMyTimeout);
			} catch (InterruptedException e) {
				throw new InterruptedIOException();
			}
			waitTime += sMyTimeout;
			if (waitTime >= (getWaitTime())) {
				throw new IOException("Timeout : Failed to read data from connection for "+waitTime+"ms");
			}
		}
	}

	synchronized void pushData(byte[] b, int off, int len)
		throws IOException
	{
		if (isClosedByWriter || isClosedByReader) {
			throw new IOException("Stream closed");
		}

		int readyToCopy;

		while (len > 0) {
			if (inputByteNumber.get() == myOut.get()) {
				waitForWriter();
				if (isClosedByReader) {
					throw new IOException("Stream closed");
				}
			}

			// Reader behind writer: the free space runs from the write index to the end of the
			// array.
			if (myOut.get() < inputByteNumber.get()) {
				readyToCopy = (int) (buffer.length - inputByteNumber.get());
			} else if (inputByteNumber.get() < myOut.get()) {
				// Empty buffer: both indexes restart at 0 so the whole array is free.
				if (inputByteNumber.get() == -1) {
					inputByteNumber.set(0);
					myOut.set(0);
					readyToCopy = (int) (buffer.length - inputByteNumber.get());
				} else {
					// Writer wrapped behind reader: the free space ends at the read index.
					readyToCopy = (int) (myOut.get() - inputByteNumber.get());
				}
			} else {
				readyToCopy = 0;
			}

			if (readyToCopy > len) {
				readyToCopy = len;
			}

			// Example with a length of 8, read index 3, write index 6 and 5 bytes to push: the
			// first pass copies 2 bytes up to the end and wraps the write index to 0, then the
			// second pass copies 3 bytes up to index 3, leaving the buffer full.
			System.arraycopy(b, off, buffer, (int) inputByteNumber.get(), (int) readyToCopy);
			len -= readyToCopy;
			off += readyToCopy;

			inputByteNumber.set(inputByteNumber.get() + readyToCopy);

			if (inputByteNumber.get() >= buffer.length) {
				inputByteNumber.set(0);
			}
		}
	}
}
