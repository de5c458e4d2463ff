package com.zalvavio.foundation.drivers.nio;

import com.zalvavio.foundation.drivers.nio.io.SelectorThread;

import java.io.IOException;
import java.nio.channels.SocketChannel;

/**
 * A change of one interest bit (read or write) of a channel, queued by another thread and run on
 * the channel's selector thread: adds the bit, or removes it after setAdd(false).
 */
public class fModChannel implements Runnable {
	private final SelectorThread mySelectorThread;
	private final SocketChannel myChannel;
	private final int myInterest;
	/**
	 * Volatile because setAdd and run can happen on different threads; the value seen when run
	 * executes decides whether the bit is added or removed.
	 */
	private volatile boolean isAdd = true;

	public fModChannel(SelectorThread selectorThread, SocketChannel channel, int interest) {
		mySelectorThread = selectorThread;
		myChannel = channel;
		myInterest = interest;
	}

	public void setAdd(boolean add) {
		isAdd = add;
	}

	public void run() {
		try {
			if (isAdd)
				mySelectorThread.RegisterImmediateChannelInterest(myChannel, myInterest);
			else
				mySelectorThread.UnRegisterImmediateChannelInterest(myChannel, myInterest);
		} catch (IOException e) {
			// Runnable.run cannot throw checked exceptions, so the IOException is rethrown
			// unchecked with the original as cause.
			throw new IllegalStateException(e);
		}
	}
}
