package com.zalvavio.foundation.drivers.nio.handlers;

import com.zalvavio.foundation.drivers.nio.io.SelectorThread;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

/**
 * Non-TLS channel whose reads and writes go straight to the socket.
 */
public class PlainChannel extends Channel {
	public PlainChannel(SelectorThread s, SocketChannel sc,
			ChannelListener listener) {
		super(s, sc, listener);
	}

	public void complete() throws IOException {
		// Registers with interest 0, so no events arrive until registerForRead or registerForWrite
		// is called.
		mySelectorThread.RegisterDelayedChannelInterest(mySocketChannel, 0,
				this);
	}

	public int read(ByteBuffer buff) throws IOException {
		return mySocketChannel.read(buff);
	}

	public int write(ByteBuffer buff) throws IOException {
		return mySocketChannel.write(buff);
	}

	public void registerForRead() throws IOException {
		// Selection keys are changed directly on the selector thread. Other threads queue the
		// change for it.
		if(mySelectorThread.isThread(Thread.currentThread())){
			//we are in the selector thread already
			//we can register the interest right away
			mySelectorThread.RegisterImmediateChannelInterest(mySocketChannel, SelectionKey.OP_READ);
		}else{
			//otherwise queue the change for the selector thread
			myReadMod.setAdd(true);
			mySelectorThread.RegisterDelayedChannelInterest(myReadMod);
		}
	}

	public void registerForWrite() throws IOException {
		if(mySelectorThread.isThread(Thread.currentThread())){
			//we are in the selector thread already
			//we can register the interest right away
			mySelectorThread.RegisterImmediateChannelInterest(mySocketChannel, SelectionKey.OP_WRITE);
		}else{
			//otherwise queue the change for the selector thread
			myWriteMod.setAdd(true);
			mySelectorThread.RegisterDelayedChannelInterest(myWriteMod);
		}
	}

	public void unregisterForRead() {
		//queue the change for the selector thread
		myReadMod.setAdd(false);
		mySelectorThread.UnRegisterDelayedChannelInterest(myReadMod);
	}

	public void unregisterForWrite() {
		//queue the change for the selector thread
		myWriteMod.setAdd(false);
		mySelectorThread.UnRegisterDelayedChannelInterest(myWriteMod);
	}

	public void close() throws IOException {
		// Interest is dropped before the socket is closed.
		unregisterForWrite();
		unregisterForRead();
		mySocketChannel.close();
	}

	public void handleRead() {
		myListener.handleRead();
	}

	public void handleWrite() {
		myListener.handleWrite();
	}
}
