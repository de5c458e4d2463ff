/*
 * Adapts a non-blocking SocketChannel to the driver model. Outgoing bytes are batched by an
 * fPipedOutputStream into pooled ByteBuffers and passed to write, which hands them to the
 * PacketChannel; incoming bytes are read from the PacketChannel's Channel by the
 * fBufferInputStream created with this driver. The PacketChannel calls back packetArrived,
 * packetSent, socketException and channelClosed, which wake the listener, recycle a sent buffer,
 * force a close, or close normally. Drivers built from host and port share one lazily created
 * SelectorThread, while the other constructor takes its monitor and buffer manager from the
 * caller.
 */
package com.zalvavio.foundation.drivers.nio;

import com.zalvavio.foundation.collections.fCircularQueue;
import com.zalvavio.foundation.drivers.fAsyncReadListener;
import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.drivers.fNIOManager;
import com.zalvavio.foundation.drivers.jdk.fBufferManagement;
import com.zalvavio.foundation.drivers.jdk.fJDKHelper;
import com.zalvavio.foundation.drivers.nio.handlers.Channel;
import com.zalvavio.foundation.drivers.nio.handlers.ChannelFactory;
import com.zalvavio.foundation.drivers.nio.handlers.PacketChannel;
import com.zalvavio.foundation.drivers.nio.handlers.PacketChannelListener;
import com.zalvavio.foundation.drivers.nio.io.SelectorThread;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.security.fLoginContext;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public class fChannelDriver extends fDriver implements PacketChannelListener,fBufferDriver {
	
	private static SelectorThread sClientMonitor;
	
	

	/**
	 * Created on first use and then shared by every driver built from host and port; synchronized
	 * so two concurrent first connections cannot each create a thread.
	 */
	private static synchronized SelectorThread getClientMonitor() throws IOException {
		if (sClientMonitor == null) {
			sClientMonitor =  new SelectorThread("Client NIO Selector thread");
		}
		return  sClientMonitor;
	}
	
	protected final SocketChannel myChannel;
	
	private final fPipedOutputStream myOutputProcessor;
	
	protected final SelectorThread myMonitor; 
	private final fBufferManagement myBufferManager;
	final PacketChannel myPacketChannel;
	/**
	 * Set by abortAllIO; when true, actualClose skips draining pending output.
	 */
	private boolean isAborted=false;
	private int myTimeOut;
	/**
	 * Volatile so that notifyListener, which can run on another thread, sees a close that has
	 * started and stops notifying.
	 */
	private volatile boolean inClose=false;
	
	/**
	 * Uses the first buffer manager from fNIOManager and calls fJDKHelper.setupSocket, which the
	 * other constructor does not.
	 */
	fChannelDriver(String peerHost, int peerPort, fLoginContext aContext,ChannelFactory factory) throws IOException {
		super(aContext);
		isAborted=false;

		InetSocketAddress socketAddress = new InetSocketAddress(peerHost, peerPort);
		// SocketChannel.open(address) connects in blocking mode, so it returns only once connected
		// or throws; socketSetup then switches the channel to non-blocking.
		myChannel = SocketChannel.open(socketAddress);
		myMonitor =getClientMonitor();
		myBufferManager=fNIOManager.getBufferManager()[0];
		setProtocolIdentifier(fConnectionDetails.PROTOCOL_IDENTIFIER.nsp);
		fJDKHelper.setupSocket(myChannel.socket());
		socketSetup();
		setInputStream(new fBufferInputStream(myBufferManager, this));	
		myOutputProcessor = new fPipedOutputStream(this,myBufferManager);
		setOutputStream(myOutputProcessor);
		myPacketChannel = new PacketChannel(myChannel,myMonitor,myBufferManager,this,factory);	
		setLastRead();
		setLastWrite();
	}
	
	/**
	 * Wraps an already open SocketChannel, using the monitor and buffer manager supplied by the
	 * caller.
	 */
	fChannelDriver(SocketChannel aSocket, fLoginContext aContext,SelectorThread monitor,fBufferManagement bufferManager,ChannelFactory factory) throws Exception {
		super(aContext);
		isAborted=false;
		myChannel=aSocket;
		myMonitor=monitor;
		myBufferManager=bufferManager;
		setProtocolIdentifier(fConnectionDetails.PROTOCOL_IDENTIFIER.nsp);
		socketSetup();
		setInputStream(new fBufferInputStream(myBufferManager, this));
		myOutputProcessor = new fPipedOutputStream(this,myBufferManager);
		setOutputStream(myOutputProcessor);
		myPacketChannel = new PacketChannel(myChannel,myMonitor,myBufferManager,this,factory);
		setLastRead();
		setLastWrite();
	}

    public Channel getChannel() {
        return myPacketChannel.getChannel();
    }

    @Override
	public fPipedOutputStream getNIOOutputStream() {
		return myOutputProcessor;
	}
	
	/**
	 * finishConnect returns at once for a connected channel; non-blocking mode is required before
	 * a channel can be registered with a selector.
	 */
	private void socketSetup() throws IOException {
		myChannel.finishConnect();
		myChannel.configureBlocking(false);
	}

	@Override
	public synchronized void write(fCircularQueue<ByteBuffer> aQueue) throws IOException {
		myPacketChannel.sendVector(aQueue);
		setLastWrite();
	}

	@Override
	public synchronized void write(ByteBuffer aBuffer) throws IOException {
		myPacketChannel.sendBuffer(aBuffer);
		setLastWrite();
	}

	@Override
	public int read(ByteBuffer aDest) throws IOException {
	    return myPacketChannel.getChannel().read(aDest);
	}

	@Override
	public int getTimeOut() {
		return myTimeOut;
	}

	@Override
	public void setTimeout(int aTimeOut) {
		try {
			if (myChannel.socket() != null) {
				myChannel.socket().setSoTimeout(aTimeOut);
			}
			myTimeOut=aTimeOut;
		} catch (Exception e) {
		}
	}
	@Override
	public int getTimeout() {
		try {
			return myChannel.socket().getSoTimeout();
		} catch (Exception aE) {
			return -1;
		}
	}
	@Override
	public String getId() {
		if (myID == null) {
			myID = "NIO:Socket closed";
			if (myChannel != null) {
				if (myChannel.socket() != null && myChannel.socket().getInetAddress() != null) {
					myID = myChannel.socket().getInetAddress().getHostAddress() + ":" + myChannel.socket().getPort();
				}
			} else {
				myID = "NIO:Channel Closed";
			}
		}
		return myID;
	}
	private void notifyListener() throws IOException {
		if (myListener != null&&!inClose) {
			myListener.dataReady();
		}
	}
	@Override
	public void registerListener(fAsyncReadListener aListener)
			throws Exception {
		registerListener(aListener, true);

	}
	@Override
	public void registerListener(fAsyncReadListener aListener, boolean aPreLoadedFlag)	throws Exception {
		if (super.isClosed()==true){
		    return;
		}
		super.registerListener(aListener);	
		if (aListener != null) {
			if (aPreLoadedFlag == true && getInputStream().available() != 0) {
				notifyListener();
			}
			myPacketChannel.reactivateReading();
		}
	}
	@Override
	public String getLocalId() {
		if (myLocalID == null) {
			myLocalID = myChannel.socket().getLocalAddress().getHostAddress() + ":" + myChannel.socket().getLocalPort();
		}
		return myLocalID;
	}
	@Override
	public int getLocalPort() {
		return myChannel.socket().getLocalPort();
	}
	@Override
	public boolean supportAsyncReading() {
		return true;
	}
	@Override
	public boolean supportAsyncWriting() {
		return true;
	}
	@Override
	public fConnectionDetails getConnectionDetails() {
		String tmpHost;
		if (fConnectionDetails.sEnableReverseDNSLookups){
			try {
				tmpHost = myChannel.socket().getInetAddress().getHostName();
			} catch (Exception e) {
				tmpHost=myChannel.socket().getInetAddress().getHostAddress();
			}
		} else {
			tmpHost=myChannel.socket().getInetAddress().getHostAddress();
		}
		int localPort = 0;
		try {
			localPort = myChannel.socket().getLocalPort();
		} catch (Exception e) { }
		return new fConnectionDetails(getProtocolIdentifier(), tmpHost,	localPort, "");
	}
	@Override
	public void packetArrived(PacketChannel channel) {
		try {
			notifyListener();
		} catch (Exception e) {
			fConstants.logger.info(e);
			try{
			    close();
			}catch(Exception ex){}
		}
	}
	@Override
	public void resumeReading() {
		if (super.isClosed()==true){
		    return;
		}
		try {
			if (myPacketChannel!=null){
			    myPacketChannel.reactivateReading();
    		}
		} catch (IOException e) {
			fConstants.logger.warn(e);
		}
	}
	@Override
	public void packetSent(PacketChannel channel, ByteBuffer buffer) {
		myOutputProcessor.sendComplete(buffer);
	}
	@Override
	public boolean isClosed() {
		// Closed if the base driver says so, or if the socket is closed or no longer connected.
		return (myChannel != null && myChannel.socket() != null && (myChannel.socket().isClosed()||!myChannel.socket().isConnected()))||super.isClosed();
	}
	@Override
	public void abortAllIO() {
		isAborted=true;
	}
	@Override
	public void close() throws IOException {
		try {
			actualClose(false);
		} catch (Exception aE) {
		} finally {
			super.close();
		}
	}
	
	/**
	 * Reached from socketException; it passes forced=true, so pending output is not flushed.
	 */
	private void forceClose() throws IOException {
		try {
			actualClose(true);
		} catch (Exception aE) {
		} finally {
			super.close();
		}
	}
	

	/**
	 * Actually deals with the closure of the pipe and connection.
	 * @throws Exception
	 */
	private void actualClose(boolean forced) throws Exception {
		if (inClose==true){
			return;
		}
		if (super.isClosed()==true){
			return;
		}
		inClose = true;
		if (isAborted==false&&myChannel.isOpen()){
			try{
				// clearForClose marks the stream as closing, so sendComplete stops auto-flushing,
				// and then flushes pending data.
				myOutputProcessor.clearForClose();
				if (forced==false){
					myOutputProcessor.flush();
				}
			}catch(Exception e){}
		}
		myOutputProcessor.close();
		myPacketChannel.close();
		try {
			// Each shutdown is tried on its own so that one failure does not skip the others; an
			// IOException from a later close skips the remaining steps, but setClosed still runs.
			try{
			    myChannel.socket().shutdownOutput();
			}catch(IOException e){}
			try{
			    myChannel.socket().shutdownInput();
			}catch(IOException e){}
			try{
    			myPacketChannel.disableReading();
			}catch(IOException e){}
			getInputStream().close();
			myChannel.socket().close();
			myChannel.close();
			if(myListener != null){
			    myListener.close();
			}
			myListener = null;
		} catch (IOException e1) {
			fConstants.logger.warn(e1);
		}
		setClosed(true);		
	}

	@Override
	public void socketException(PacketChannel channel, Exception exception) {
	    try{
	        forceClose();
	    }catch(Exception ex){}
	}

    @Override
    public void channelClosed() {
        try {
            close();
        } catch (Throwable ex) {
        }
    }

    public String toString() { 
        return getId();
    }

}
