/*
 * Buffers written bytes into pooled ByteBuffers and hands them to an fBufferDriver in batches. A
 * write fills the active buffer, flips each full one into a queue, and forces a flush once more
 * than ten are queued. Flush takes the queue, or a lone active buffer, under internalLock and
 * sends it after releasing the lock. pktCount counts buffers sent but not yet confirmed, and flush
 * does nothing while it is non-zero. sendComplete lowers the count, recycles the buffer, and at
 * zero either flushes what has built up or calls the write-ready callback.
 */
package com.zalvavio.foundation.drivers.nio;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.collections.fCircularQueue;
import com.zalvavio.foundation.drivers.fNIOOutputStream;
import com.zalvavio.foundation.drivers.fWriteReadyCallback;
import com.zalvavio.foundation.drivers.jdk.fBufferManagement;
import com.zalvavio.foundation.drivers.jdk.fJDKHelper;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class fPipedOutputStream extends OutputStream implements fNIOOutputStream{

	
	private final fBufferDriver myPC;
	private final fBufferManagement myBufferManager;
	/**
	 * Holds one cleared buffer returned by sendComplete, reused as the next active buffer before
	 * the pool is asked.
	 */
	private ByteBuffer myLastUsed;
	private ByteBuffer myActiveBuffer;
	private fCircularQueue<ByteBuffer> myList;
	private fWriteReadyCallback myCallback;
	private boolean closed=false;
	private boolean isClosing=false;
	/**
	 * Reused by write(int) so that no array is allocated for each byte.
	 */
	private final byte tmp[]=new byte[1];
	/**
	 * Number of buffers handed to the driver that are still awaiting sendComplete.
	 */
	private int pktCount;
	private final Object internalLock=new Object();
	fPipedOutputStream(fBufferDriver sock,fBufferManagement bufferManager) {
		super();
		myPC=sock;
		myBufferManager=bufferManager;
		myCallback=null;
		myLastUsed=null;
	}
	@Override
	public void registerCallback( fWriteReadyCallback aCallback) {
		myCallback=aCallback;
	}
	@Override
	public void write(int b) throws IOException {
		tmp[0]=(byte)b;
		write(tmp,0,1);
	}
	@Override
	public void write(byte b[]) throws IOException {
	    if (closed==true){
	        throw new IOException("Output Stream is closed");
	    }
		write(b, 0, b.length);
	}
	/**
	 * Example: with 100 bytes free in the active buffer and count 250, 100 bytes fill it, it is
	 * flipped and queued, a new buffer is allocated, and 150 bytes go into it. If count equals the
	 * free space, the loop does not run and the full buffer waits for the next write or flush.
	 */
	@Override
	public void write(byte bytebuf[], int offset, int count)
			throws IOException {
	    if (closed==true){
	        throw new IOException("Output Stream is closed");
	    }
		myPC.setLastWrite();
		boolean doFlush=false;
		synchronized(internalLock){
			if (myActiveBuffer == null) {
				if (myLastUsed != null) {
					myActiveBuffer = myLastUsed;
					myLastUsed=null;
				} else {
					myActiveBuffer = myBufferManager.allocate();
				}	
			}
			int cBufLen=myActiveBuffer.remaining();
			int cLen=count;
			int index=offset;
			while (cLen > cBufLen) {
				myActiveBuffer.put(bytebuf, index,cBufLen);
				myActiveBuffer.flip();
				if (myList == null) {
					myList = new fCircularQueue<ByteBuffer>(12,false,true);
				}
				myList.put(myActiveBuffer);
				index += cBufLen;
				cLen =  cLen - cBufLen;
				if (cLen > 0) {
					myActiveBuffer = myBufferManager.allocate();
					// Uses the limit of the fresh buffer as its free space.
					cBufLen=myActiveBuffer.limit();
				} else {
					myActiveBuffer=null;
					cLen=cBufLen;
				}
			}
			if (myActiveBuffer!=null){
				try{
				    myActiveBuffer.put(bytebuf, index,cLen);
				}catch(Exception ex){
				}
	
			}
			// The flush runs after internalLock is released.
			if (myList != null && myList.size() > 10) {
				doFlush = true;
			}
		}
		if (doFlush){
			flush();
		}
		// Counts every byte requested, including bytes still buffered.
		myPC.updateSent(count);
	}
	@Override
	public void updateUsage() {
		myPC.setLastRead();
		myPC.setLastWrite();
	}
	@Override
	public void flush() throws IOException {
	    if (closed==true){
	        throw new IOException("Output Stream is closed");
	    }
		fCircularQueue<ByteBuffer> temp=null;
		ByteBuffer finalBuffer=null;
		synchronized (internalLock) {
			// While a batch is unconfirmed nothing is sent; sendComplete flushes again when
			// pktCount reaches zero.
			if (isWriting() == true) {
				return;
			}
			if (myActiveBuffer == null&&myList==null) {
				return;			
	    	}
			if (myActiveBuffer != null) {
				myActiveBuffer.flip();
				if (myList != null) {
					myList.put(myActiveBuffer);
				} else {
					finalBuffer = myActiveBuffer;
					// A lone buffer is sent with write(ByteBuffer) and a queue with write(queue);
					// pktCount is set before either send.
					pktCount=1;
				}
				myActiveBuffer=null;
			}
			if (myList != null) {
				pktCount = myList.size();
				temp = myList;
				myList = null;
			}
		}
		// Driver writes happen outside internalLock, so sendComplete can take the lock while a
		// send is under way.
		if (temp!=null){
			myPC.write(temp);
		}
		if (finalBuffer!=null){
			myPC.write(finalBuffer);
		}
	}
	@Override
	public void waitForFlush(long aTimeOut){

		// Retries flush, pausing with park(1) each time, until nothing is queued or the deadline
		// passes. With a callback it also stops when the stream closes; without one it stops if a
		// callback gets registered. It then waits until in-flight buffers are confirmed or the
		// same deadline passes.
		long now=fTimer.getTicks()+aTimeOut;

		//need to make sure all packets are flushed before closing
		if (myCallback!=null){
			while (closed==false&&fTimer.getTicks()<now) {
				fJDKHelper.park(1);
				if (myActiveBuffer != null || myList != null) {
					try {
						flush();
					} catch (IOException e) {
					}
				} else {
					break;
				}
			}
		} else {
			while (myCallback==null&&fTimer.getTicks()<now) {
				fJDKHelper.park(1);
				if (myActiveBuffer != null || myList != null) {
					try {
						flush();
					} catch (IOException e) {
					}
				} else {
					break;
				}
			}
		}
		while (isWriting()==true&&closed==false) {
			fJDKHelper.park(1);
			if (now < fTimer.getTicks()) {
				break;
			}
		}
	
	}
	@Override
	public boolean isClosed() {
		return myPC.isClosed();
	}
	@Override
	public boolean isWriting() {
		if (pktCount<0){
			pktCount=0;
		}
		return pktCount== 0 ? false : true;
	}
	@Override
	public int getBufferSize() {
		synchronized (internalLock) {
			if (pktCount<0){
				pktCount=0;
			}
			if (myList != null) {
				return pktCount + myList.size();
			}
			return pktCount;
		}
	}
	/**
	 * At most one returned buffer is kept for reuse, and the rest go back to the pool. When the
	 * count reaches zero and the stream is not closing: without a callback it always tries to
	 * flush; with a callback it flushes only if data is queued or active, and otherwise calls
	 * writeReady.
	 */
	void sendComplete(ByteBuffer aBuffer) {
		boolean checkFlush=false;
		synchronized (internalLock){
		    if (myLastUsed==null){
		        aBuffer.clear();
		        myLastUsed=aBuffer;
		    }else{
		        myBufferManager.release(aBuffer);
		    }
			pktCount--;
			if (pktCount == 0 && !isClosing) {
				checkFlush=true;
				
			}
		}
		if (checkFlush){
			boolean check = true;
			if (myCallback != null) {
				check = false;
				synchronized (internalLock){
					if (myList != null) {check = (myList.size() != 0 ? true : false);}
				}	
				if (check == false && myActiveBuffer != null) {
					check = true;
				}
			}

			if (check && !isWriting()) {
				try {
					flush();
				} catch (IOException e) {
				}
			} else if (myCallback != null) {
				myCallback.writeReady();
			}
		}
	}
	/**
	 * Drains pending data for up to 10 seconds, then marks closed so new writes fail,
	 * returns unsent buffers to the pool and closes the driver.
	 */
	@Override
	public void close() throws IOException {
		// closed is set before queued buffers are released so new writes fail; myPC.close() closes
		// the owning driver, and fChannelDriver guards that re-entry with its inClose flag.
		myPC.setLastWrite();
		try {
			if (myList != null || myActiveBuffer != null) {
				try {
					flush();
				} catch (IOException e) {
				}
				waitForFlush(10000);	
				closed=true;
				synchronized (internalLock){
					while (myList != null && myList.size() != 0) {
						ByteBuffer aBuffer = myList.get();
						myBufferManager.release(aBuffer);
					}
				}
				if (myLastUsed!=null){
				    myBufferManager.release(myLastUsed);
				}
			}
			closed=true;
			myPC.close();
			synchronized (internalLock){
				myList=null;
				pktCount=0;
			}
		} catch (Exception aE) {
		} 
	}

	/**
	 * Sets isClosing so that the final confirmation no longer triggers another flush or a
	 * writeReady call.
	 */
	void clearForClose() throws IOException { 
	     isClosing=true;
	     flush();
	}
}
