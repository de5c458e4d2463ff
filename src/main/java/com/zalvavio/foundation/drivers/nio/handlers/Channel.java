package com.zalvavio.foundation.drivers.nio.handlers;

import com.zalvavio.foundation.drivers.nio.fModChannel;
import com.zalvavio.foundation.drivers.nio.io.SelectorThread;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

/**
 * A socket channel registered with a selector thread, with the read and write interest changes
 * that other threads queue for that selector (myReadMod, myWriteMod). The selector thread calls
 * handleRead and handleWrite when the socket is ready; subclasses pass them on to myListener.
 */
public abstract class Channel {
	/**
	 * Interest changes made from other threads go through this thread's delayed queue, via
	 * myReadMod and myWriteMod.
	 */
	protected final SelectorThread mySelectorThread;
	protected final SocketChannel mySocketChannel;
	protected final ChannelListener myListener;
	protected final fModChannel myReadMod;
	protected final fModChannel myWriteMod;

	public Channel(SelectorThread selectorThread, SocketChannel socketChannel, ChannelListener listener) {
		mySelectorThread = selectorThread;
		mySocketChannel = socketChannel;
		myListener = listener;
		// There is one modifier per interest bit. Each one adds or removes its bit depending on
		// setAdd when it runs.
		myReadMod = new fModChannel(selectorThread, socketChannel, SelectionKey.OP_READ);
		myWriteMod = new fModChannel(selectorThread, socketChannel, SelectionKey.OP_WRITE);
	}

	public SocketChannel getSocketChannel() {
		return mySocketChannel;
	}

	/**
	 * Registers the channel with its selector thread once it is set up.
	 */
	public abstract void complete() throws IOException;

	public abstract int read(ByteBuffer buff) throws IOException;

	public abstract int write(ByteBuffer buff) throws IOException;

	public abstract void registerForRead() throws IOException;

	public abstract void registerForWrite() throws IOException;

	public abstract void unregisterForRead() throws IOException;

	public abstract void unregisterForWrite() throws IOException;

	public abstract void close() throws IOException;

	public abstract void handleRead();

	public abstract void handleWrite();
}
