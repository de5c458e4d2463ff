package com.zalvavio.foundation.drivers.nio.handlers;

import com.zalvavio.foundation.collections.fCircularQueue;
import com.zalvavio.foundation.drivers.jdk.fBufferManagement;
import com.zalvavio.foundation.drivers.nio.io.SelectorThread;
import com.zalvavio.foundation.fConstants;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * Write state: outBuffer is the buffer currently being written, and outBuffers holds the ones
 * still queued.
 */
public class PacketChannel implements ChannelListener {
    protected final PacketChannelListener myListener;
	protected final Channel myChannel;

	protected final fBufferManagement myBufMgr;
	protected ByteBuffer outBuffer;
	protected fCircularQueue<ByteBuffer> outBuffers;
	protected boolean isWriteWaiting;
	protected boolean closeRequested;

	public PacketChannel(SocketChannel channel, SelectorThread selectorThread, fBufferManagement bufferManager,
                         PacketChannelListener listener, ChannelFactory channelFactory) throws IOException {
		
		myListener = listener;
		isWriteWaiting = false;
		closeRequested = false;
		
		myBufMgr = bufferManager;

		// Passes this as listener before the constructor ends. myListener and myBufMgr are already
		// assigned for any early callback.
		myChannel = channelFactory.createChannel(channel, selectorThread, this);

		try{
			// If registration fails, the channel is closed and the exception rethrown, so no
			// half-set-up socket is left open.
			myChannel.complete();
		}catch(Exception e){
			try{
				myChannel.close();
			}catch(Throwable t){}
			throw e;
		}
	}

	public Channel getChannel() {
		return myChannel;
	}

	/**
	 * While both a queue and a current buffer exist, close is only recorded. handleAsyncWrite
	 * performs it after the last packetSent.
	 */
	public void close() {
		try {
			if(outBuffers == null || outBuffer == null)
			{
				myChannel.close();
			}else{
				closeRequested = true;
			}
		} catch (IOException e) {
			fConstants.logger.warn(e);
		}
	}

	public void handleRead() {
		try {
			processInBuffer();
		} catch (IOException e) {
			myListener.socketException(this, e);
			close();
		} catch (Throwable e){
			myListener.socketException(this, new IOException(e.getMessage()));
			close();
		}
	}

	public void handleClose() {
		myListener.channelClosed();
	}
	
	public void disableReading() throws IOException {
		myChannel.unregisterForRead();
	}

	public void reactivateReading() throws IOException {
		myChannel.registerForRead();
	}

	private void processInBuffer() throws IOException {
		myListener.packetArrived(this);
	}

	/**
	 * This method will copy the given vector of ByteBuffers to the channels internal queue of buffers and attempt writing then to the
	 * underlying socket IMMEDIATELY.  If the write does not block for the length of the given vector, it won't register for write events
	 * for any of the buffers that aren't fully written to the socket, just the first one that isn't.  Once that is completed it will
	 * unregister again.
	 * 
	 * @param buffers
	 *            A list of buffers to write out
	 */
	public synchronized void sendVector(fCircularQueue<ByteBuffer> buffers) {
		// Appends to a pending queue by draining the caller's queue. Otherwise the caller's queue
		// object itself becomes the internal queue.
		if(outBuffers != null){
			while(buffers.size() != 0){
				outBuffers.put(buffers.get());
			}
		}else{
			outBuffers = buffers;
		}

		handleWrite();
	}

	/**
	 * This method will attempt writing the ByteBuffer out to the channel.  If the ByteBuffer cannot be completely copied to the socket a
	 * Write event will be registered for it.
	 * 
	 * @param buffer
	 *            The ByteBuffer to write out
	 */
	public synchronized void sendBuffer(ByteBuffer buffer) {
		if(outBuffers != null){
			outBuffers.put(buffer);
		}else{
			outBuffer = buffer;
		}

		handleWrite();
	}

	private void requestWrite() throws IOException {
		myChannel.registerForWrite();
	}

	/**
	 * A waiting writer is woken instead of writing here. isWriteWaiting is cleared so only one
	 * writer is woken per event.
	 */
	public void handleWrite() {
		//wake a waiting writer instead of writing asynchronously
		synchronized(this){
			if(isWriteWaiting){
				isWriteWaiting = false;
				this.notify();
				return;
			}
		}
		handleAsyncWrite();
	}
	
	/**
	 * Each pass takes the next queued buffer and writes it once. Leftover bytes register OP_WRITE
	 * and resume on the next write event. Queued buffers are reported inside the lock. The last
	 * buffer is reported after the lock is released.
	 */
	private void handleAsyncWrite(){
		ByteBuffer writtenBuffer = null;
		boolean notifyPacketSent = false;
		synchronized(this){
			try{
				boolean mightRemaining=true,hasRemaining=true;
				while(hasRemaining)
				{
					mightRemaining=false;
					/*
					 * look for other buffers
					 */
					if(outBuffers != null && outBuffer == null){
						ByteBuffer buffer = outBuffers.get();
						// Emptying the queue sets it to null, so outBuffers == null means
						// outBuffer is the last buffer.
						if(outBuffers.size() == 0){
							outBuffers = null;
						}
						outBuffer = buffer;
					}

					/*
					 * We found no buffers
					 */
					if(outBuffer == null)
						return;

					doWrite();

					hasRemaining=false;
					/*
					 * It is possible a user is marshalling and sending on the same thread.
					 * we will let them know that a buffer has been written if the entire buffer has been written
					 */
					if (outBuffer.hasRemaining()) {// try registering for write
						mightRemaining=true;
					} else if(outBuffers != null){// check that outBuffers is not null, because another thread might have closed the client driver
						writtenBuffer = outBuffer;
						outBuffer = null;
						myListener.packetSent(this, writtenBuffer);

						if(outBuffers != null && outBuffers.size() != 0)
							hasRemaining=true;
					}
				}
				if (mightRemaining) {
					requestWrite();
				} else {
					if(outBuffers == null){ // no more packets is available for write
						writtenBuffer = outBuffer;
						outBuffer = null;
						notifyPacketSent = true;
					}
				}
			} catch (Throwable e) {
				// Any failure closes the channel and reports an IOException that carries only the
				// message.
				try {
					myChannel.close();
				} catch (IOException ioe) {
					fConstants.logger.warn(ioe);
				}
				IOException ex = new IOException(e.getMessage());
				myListener.socketException(this, ex);
			}
		}
		//notify packet sent handlers
		if(notifyPacketSent){
			myListener.packetSent(this, writtenBuffer);
			if(closeRequested){
				close();
			}
		}
	
	}
	
	/**
	 * A single write call, which may write only part of the buffer.
	 */
	public void doWrite() throws IOException{
		myChannel.write(outBuffer);
	}
}
