/*
 * Decrypts incoming buffers when a decoder is set, and applies each queued key change at the
 * buffer id it names. It then discards data until a start marker appears, and from then on appends
 * every buffer to a queue-backed input stream, notifying the listener each time. push holds this
 * object's lock for the whole decode-and-forward path, so key changes and the marker lock advance
 * in arrival order. As a task, execute separately drains byte arrays from myProcessQueue into the
 * same stream, and reQueue reports whether that queue still holds work. reset drops the marker
 * lock so that the next data must carry a fresh marker; close clears the queues and closes the
 * stream.
 */
package com.zalvavio.foundation.drivers.multicast.client;

import com.zalvavio.foundation.drivers.fAsyncReadListener;
import com.zalvavio.foundation.drivers.multicast.changeKeyInfo;
import com.zalvavio.foundation.drivers.multicast.crypto.fBufferDecoder;
import com.zalvavio.foundation.drivers.multicast.fBuffer;
import com.zalvavio.foundation.drivers.multicast.fMulticastConstants;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.io.fByteArrayQueueInputStream;
import com.zalvavio.foundation.memory.fMemoryManager;
import com.zalvavio.foundation.threads.fTask;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;

import javax.crypto.BadPaddingException;

public class fMulticastInputStream implements fTask, fBufferStreamHandler
{
    protected final LinkedList myProcessQueue;
    private final fMulticastReceiverManager myManager;
    private final fAsyncReadListener myListener;
    private final fByteArrayQueueInputStream myIn = new fByteArrayQueueInputStream(); 
    private final fBufferDecoder myDecoder; 
    private boolean isQueued;
    /**
     * False until a start marker has been found; while it is false, incoming data is discarded.
     */
    private boolean isLocked;
    private boolean isClosed;
    /**
     * Pending key changes in the order they were added; only the head entry is ever compared
     * against buffer ids. close sets this to null.
     */
    private LinkedList<changeKeyInfo> rollingCodes; 
    
    public fMulticastInputStream (fMulticastReceiverManager aManager, fBufferDecoder aDecoder, fAsyncReadListener aListener) throws IOException {
        myListener = aListener;
        myProcessQueue = new LinkedList();
        myManager = aManager;
        isQueued = false;
        isLocked = false;
        isClosed = false;
        myDecoder = aDecoder;
        rollingCodes = new LinkedList<changeKeyInfo>();
    }
	
    public synchronized void push(fBuffer aBuffer) {
//      Decrypt here
        

        byte[] buf = aBuffer.getData();
        if (myDecoder != null) {
            try {
                if (rollingCodes.size() > 0) {
                    //Check is this the time to change the key for decoding
                    changeKeyInfo info = rollingCodes.getFirst();
                    long myChangekeyAt = info.getMyChangekeyAt();
                    if (aBuffer.getId() != fBuffer.sResetId && myChangekeyAt != 0) {
                        if (aBuffer.getId() == myChangekeyAt) {
                            // The key is switched before decoding, so the buffer whose id equals
                            // changeKeyAt is itself decoded with the new key.
                            changeEncodingKey();
                        }
                    }
                }
                byte[] decodedBytes = myDecoder.decode(aBuffer.getId(),buf, buf.length);
                aBuffer.setData(decodedBytes);
            } catch (Exception e) {
                if(e instanceof BadPaddingException)
                {
                    fConstants.logger.error("Bad AES Decryption key");
                }
                fConstants.logger.error(e);
                return;
            }
        }
        // Buffers that decode to zero bytes are dropped before the marker search.
        if (aBuffer.getData().length != 0) {
            handleCompleteMessage(aBuffer);
        }
    }

    protected void handleCompleteMessage(fBuffer aBuffer)
    {
        byte[] data = aBuffer.getData();
        if (isLocked == false){
            // check the buffer for a Start HEX Sequence. 
            for (int i=0;i<data.length ; i++){
                if (data[i] == (byte)0x08){
                    // the bytes starting here should match the marker
                    if ((i+5) <= data.length){
                        boolean found = true;
                        for (int k=0; k<(fMulticastConstants.sMyMarker.length); k++){
                            if (data[i+k] != fMulticastConstants.sMyMarker[k]){
                                found = false;
                                    }
                        }
                        if (found){
                           byte[] tmp = fMemoryManager.getInstance().allocateBuffer(data.length - (5+i));
                           System.arraycopy(data, i+5, tmp, 0, tmp.length);
                           data = tmp;
                           tmp=null;
                           // Once locked, every later buffer is forwarded whole, without searching
                           // again, until reset clears the flag.
                           isLocked = true;
                           break;
                        }
                    }
                }
            }
        }
        
        // A buffer in which no marker was found is discarded.
        if (isLocked){
            myIn.push(data);
            try
            {
                myListener.dataReady();
            }
            catch(IOException e)
            {
                fConstants.logger.warn(e);
            }
            return;
        }
    }

	public int getBufferSize()
    {
        return myIn.getQueueSize();
    }
    
    /**
     * An overrun is handled exactly like a reset: the lock is dropped, the listener is closed and
     * the manager is told.
     */
    public void bufferOverRun()
    {
       reset();
    }
    
    protected void reset(){
        isLocked = false;
        if(myListener!=null)
        {
            myListener.close();
        }
        myManager.receivedReset();
    }

    public InputStream getInputStream()
    {
        return myIn;
    }


    /**
     * First closes the listener if the consumer has closed the stream, then stops if this object
     * is closed; otherwise it moves queued arrays into the stream one at a time.
     */
    public void execute()
    {
        if(myIn.isClosed())
        {
            try { myListener.close(); } catch (Exception e) { fConstants.logger.warn(e); }
        }
        if(isClosed)
        {
            return;
        }
        while(myProcessQueue.size()!=0)
        {
            byte[] data = null;
            // The size is checked again under the lock because another thread may have emptied the
            // queue after the unsynchronised loop test.
            synchronized (this)
            {
                if(myProcessQueue.size()==0)
                {
                    return;
                }
                data = (byte[]) myProcessQueue.removeFirst();
            }
            if(data!=null)
            {
                try
                {
                    // The listener is notified outside the stream lock; a failure on one array is
                    // logged, and the loop goes on with the next.
                    synchronized(myIn)
                    {
                        myIn.push(data);
                    }
                    myListener.dataReady();
                    data = null;
                }
                catch (Exception e)
                {
                    fConstants.logger.warn(e);
                }
            }
        }
    }    
    
    /**
     * Returns whether execute has more work to do; after close it returns false whatever the queue
     * holds.
     */
    public synchronized boolean reQueue()
    {
        if(isClosed)
        {
            return false;
        }
        isQueued = (myProcessQueue.size()!=0);
        return isQueued;
    }
    
    /**
     * @param changeKeyAt - message id to do this on
     * @param newKey - new key
     * @param cookie - new session cookie
     */
    public void changeEncodingKey(long changeKeyAt,byte[] newKey,byte[] cookie)
    {
        rollingCodes.addLast(new changeKeyInfo(changeKeyAt,newKey,cookie));
    }
    private void changeEncodingKey()
    {
        try {
            changeKeyInfo info = rollingCodes.removeFirst();  
            myDecoder.changeKey(info.getMyNewKey(),info.getCookie());
        } catch (Exception e) {
            fConstants.logger.warn(e);
        }
    }

    public void close() 
    {
        try
        {
            // The flag is set first so that a concurrent execute or reQueue stops handing out
            // work.
            isClosed = true;
            myProcessQueue.clear();
            rollingCodes.clear();
            rollingCodes = null;
            myIn.close();
        }
        catch(Exception e)
        {
            fConstants.logger.warn(e);
        }
    }
}
