/*
 * Reads datagrams on a daemon thread started by the constructor and routes each one to a
 * per-stream buffer manager that feeds an fMulticastInputStream. The constructor resolves a local
 * interface and opens a socket: a multicast socket joined to the group when the configured address
 * is multicast, or a plain datagram socket otherwise. It then builds the decoder, input stream,
 * buffer manager and recovery tasks. run accepts only packets whose sender matches the configured
 * binding address and port, and processPacket handles resets and keep-alives, stores data buffers,
 * and either queues the missing-packet task on gaps or checks acknowledgements. close stops the
 * loop, closes the socket and waits up to one second for run to end before closing the other
 * parts.
 */
package com.zalvavio.foundation.drivers.multicast.client;

import com.zalvavio.foundation.drivers.configuration.fMulticastConfig;
import com.zalvavio.foundation.drivers.fAsyncReadListener;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.drivers.multicast.crypto.fBufferDecoder;
import com.zalvavio.foundation.drivers.multicast.crypto.fCryptoHelper;
import com.zalvavio.foundation.drivers.multicast.crypto.fDigest;
import com.zalvavio.foundation.drivers.multicast.fBuffer;
import com.zalvavio.foundation.drivers.multicast.fMulticastConstants;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.memory.fMemoryManager;
import com.zalvavio.foundation.threads.fThread;
import com.zalvavio.foundation.utils.fResolveLocalInterface;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.NoSuchPaddingException;

public class fMulticastReceiver extends fThread
{
    private final DatagramSocket myMulticast;
	private final String myName;
	private final short myStreamId;
	private boolean isRunning;
	private final fMissingPacketTask myMissingPacketTask;
	private final fLastBufferMonitorTask lastBufferIn;
	private final fMulticastReceiverManager myManager;
	private final fMulticastInputStream myIn;
	private final fBufferManager myBuffers;
	private final fMulticastConfig myConfig;
	private final SocketAddress mySource;
	private final boolean sendAck;
	private final boolean broadcastMode;
	/**
	 * Passed to each new fBuffer; it is null until setCRCSessionCookie is called, and a change
	 * affects only packets received afterwards.
	 */
	private fDigest myDigest;

	/**
	 * Sum of payload lengths of data packets only; reset and keep-alive packets are not counted.
	 */
	private long bytesReceived;
	
    public fMulticastReceiver(short aStreamId, fMulticastConfig aConfig, fMulticastReceiverManager aManager, byte[] aMHKey, fAsyncReadListener aListener, fBufferSynchronisation aSync,byte[] cookie, fDriver aDriver) throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException
    {
        myConfig = aConfig;
        // The name has the form address:port:streamId and is reused in the thread name.
        myName = myConfig.getMulticastAddress()+":"+myConfig.getActivePort()+":"+aStreamId;
        myStreamId = aStreamId;
        myManager = aManager;
	    setDaemon(true);
	    setName("PacketReader:"+myName);
	    isRunning = true;
	        
	    NetworkInterface localNic = null;
        InetAddress address = InetAddress.getByName(myConfig.getMulticastAddress());
	    // With an explicit binding adapter, a lookup failure is swallowed and leaves localNic
	    // null, so the socket keeps the system default interface; without one, the interface comes
	    // from the driver and any failure propagates.
	    if (myConfig.getLocalBindingAdapter() != null) {
            try {
                localNic = fResolveLocalInterface.resolveLocalInterface(myConfig.getLocalBindingAdapter(),address instanceof Inet6Address);
            } catch (Exception e) {
                if(fMulticastConstants.sDebug)
                {
                    fMulticastConstants.log("Could not find Binding adapter: "+myConfig.getLocalBindingAdapter());
                }
            }
        } else {
            localNic = fResolveLocalInterface.resolveLocalInterface(aDriver,address instanceof Inet6Address);
        }
        if(fMulticastConstants.sDebug)
        {
            fMulticastConstants.log("Binding multicast adapter to "+ (localNic!=null ? localNic.toString() : "Null"));
        }
        // Only a multicast address needs a group join; any other address is served by a plain
        // socket bound to the same port.
        if (address.isMulticastAddress())
        {
            MulticastSocket s = new MulticastSocket(myConfig.getActivePort());
            if(localNic!=null) s.setNetworkInterface(localNic);
            s.joinGroup(address);
            myMulticast=s;
        }
        else
        {
            myMulticast = new DatagramSocket(myConfig.getActivePort());
        }
        myMulticast.setTrafficClass(aConfig.getQOS());
        myMulticast.setReceiveBufferSize(myConfig.getAdapeterBufferSize());
        if(fMulticastConstants.sDebug)
        {
            fMulticastConstants.log("Set receive buffer size to "+myConfig.getAdapeterBufferSize());
        }
        // Every received packet is compared to this address and port, so datagrams from any other
        // sender are ignored.
        mySource = new InetSocketAddress(myConfig.getBindingAdapter(),myConfig.getActivePort());
        
        // The encryption level indexes sEncryptionType to choose the decoder type; the input
        // stream also accepts a null decoder and then skips decryption.
        fBufferDecoder decoder = fCryptoHelper.getDecoder(fMulticastConfig.sEncryptionType[myConfig.getEncryptionLevel()], aMHKey, cookie);
        myIn = new fMulticastInputStream(aManager, decoder, aListener);
        
	    myBuffers = new fBufferManager(myIn,aSync,myConfig.getOutstandingPacketsQueueSize());
	    myMissingPacketTask = new fMissingPacketTask(myManager,myBuffers);
	    // mode 2 is broadcast, mode 0 sends acks
	    if(myConfig.getMode()!=2)
		{
		    // Any mode other than 0 and 2 still monitors the last buffer but never sends acks.
		    sendAck = myConfig.getMode()==0;
			lastBufferIn = new fLastBufferMonitorTask(aManager,myBuffers,myMissingPacketTask,myConfig);
			broadcastMode = false;
		}
		else
		{
		    sendAck = false;
			lastBufferIn = null;
			broadcastMode = true;
		}
	    // The thread starts only after every final field is set, since run reads them straight
	    // away.
	    start();
	}
    public String getName()
    {
        return myName;
    }
    public void close()
	{
        // Closing the socket makes a blocked receive throw; the loop logs the error, sees
        // isRunning false and exits.
        isRunning = false;
        myMulticast.close();
	    synchronized (this)
	    {
	        try
            {
                // This wait is bounded and is ended by the notify at the end of run; if run has
                // already finished, it simply times out after one second before the remaining
                // parts are closed.
                this.wait(1000);
            }
            catch (InterruptedException e)
            {
                fConstants.logger.warn(e);
            }
	    }

	    myBuffers.close();
	    if (lastBufferIn!=null){
            lastBufferIn.close();
        }
	    myMissingPacketTask.close();
	    myIn.close();
	}
	
	public InputStream getInputStream()
	{
	    return myIn.getInputStream();
	}

	/**
	 * Change the current encoding key but only when the message with changeKeyAt id arrives
	 * @param changeKeyAt - when to change the key
	 * @param newKey - new key
	 * @param cookie - new session cookie
	 */
    public void changeEncodingKey(long changeKeyAt, byte[] newKey, byte[] cookie) 
    {
        myIn.changeEncodingKey(changeKeyAt,newKey,cookie);
    }
    
    /**
     * If we are using any kind of crc then this gets set
     */
    public void setCRCSessionCookie(fDigest aCookie)
    {
        myDigest = aCookie;
    }
    
    public long getBytesReceived()
    {
        return bytesReceived;
    }

    /**
     * Acks the last buffer when a monitor exists, marks the task done, then rescans so that any
     * gap still open is queued again.
     */
    public void recoveryComplete()
    {
        if(lastBufferIn!=null)
        {
            lastBufferIn.sendAck();
        }
        myMissingPacketTask.completed();
        scanForMissingEvents();
    }
    
    private void scanForMissingEvents()
    {
        if(myBuffers.isMissingPacket())
        {
            // A false result means the task was not queued; both outcomes are only logged.
            if (myMissingPacketTask.queue())
            {
                if (fMulticastConstants.sDebug)
                {
                    fMulticastConstants.log("Rescan has found missed events has queued task");
                }
            }
            else
            {
                if (fMulticastConstants.sDebug)
                {
                    fMulticastConstants.log("Rescan has found missed but task is not queued");
                }
            }
            
        }
        else
        {
            if (fMulticastConstants.sDebug)
            {
                fMulticastConstants.log("Rescan has found no missed events registered...");
            }
        }

    }
    
    public void pushToBuffer(fBuffer aBuffer)
    {
        myBuffers.push(aBuffer);
    }
    
    public short getStreamId()
    {
        return myStreamId;
    }

    public void setLastBroadcastMessage(long aMessageId)
    {
        myBuffers.setLatestBufferId(aMessageId);
    }

    public int getReceivedBuffers()
    {
        return myBuffers.getReceivedBuffers();
    }

    public int getMissedBuffers()
    {
        return myBuffers.getMissedBuffers();
    }

    public int getDuplicateBuffers()
    {
        return myBuffers.getDuplicateBuffers();
    }
    
    public int getQueueSize()
    {
        return myBuffers.getQueueSize();
    }
    
    private void processPacket(fBuffer s, InetAddress address)
    {
        if (!isRunning)
        {
            return;
        }
        // id -1 marks a server reset
        if(s.getId() == fBuffer.sResetId)
        {
            myManager.receivedReset();
            myManager.bindingToServer(address);
            // The reset packet itself is neither counted nor stored, and the stream drops its
            // marker lock, so the next data must start with a new marker.
            myIn.reset();
            myBuffers.reset();
            return;
        }
        // id -2 carries the latest broadcast id
        if (s.getId() == fBuffer.sKeepAliveId)
        {
            setLastBroadcastMessage(s.getKeepAliveId());
        }
        else
        {
            bytesReceived+=s.getData().length;
            if (broadcastMode)
            {
                myBuffers.pushNoWait(s);
            }
            else
            {
                myBuffers.push(s);
            }
        }

        // Keep-alives also reach this check, so a newer latest id can reveal a gap and queue the
        // missing-packet task; acks are checked only when no packet is missing.
        if(myBuffers.isMissingPacket())
        {
            myMissingPacketTask.queue();
        }
        else if(sendAck)
        {
            lastBufferIn.checkAck();
        }
    }
    
    public void run()
    {
        setPriority(Thread.MAX_PRIORITY);
        // This is 100 bytes above the configured packet size; DatagramPacket truncates any longer
        // datagram to the buffer length.
        byte[] buffer = fMemoryManager.getInstance().allocateBuffer(myConfig.getPacketSize()+100);
        DatagramPacket dgram = new DatagramPacket(buffer,buffer.length);
        while (isRunning)
        {
            try
            {
                myMulticast.receive(dgram);
                // The comparison covers both the sender address and the port.
                if (dgram.getSocketAddress().equals(mySource))
                {
                    processPacket(new fBuffer(dgram.getData(),dgram.getLength(),myDigest),dgram.getAddress());
                }
            }
            catch (IOException e)
            {
                // Errors, including the one raised when close shuts the socket, are logged, and
                // the loop continues until isRunning is false.
                fConstants.logger.warn(e);
            }
         }
        // Wakes close, which waits on this object.
        synchronized(this) 
        {
            notify();
        }
        
    }
}
