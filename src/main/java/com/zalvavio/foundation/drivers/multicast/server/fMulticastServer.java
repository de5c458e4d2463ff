package com.zalvavio.foundation.drivers.multicast.server;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.drivers.configuration.fMulticastConfig;
import com.zalvavio.foundation.drivers.http.fCookieGenerator;
import com.zalvavio.foundation.drivers.multicast.crypto.fBufferEncoder;
import com.zalvavio.foundation.drivers.multicast.crypto.fCryptoHelper;
import com.zalvavio.foundation.drivers.multicast.crypto.fDigest;
import com.zalvavio.foundation.drivers.multicast.fBuffer;
import com.zalvavio.foundation.drivers.multicast.fMulticastConstants;
import com.zalvavio.foundation.drivers.multicast.fMulticastManager;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.io.fConnection;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.utils.fStringByteConverter;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.crypto.NoSuchPaddingException;

/**
 * Provides the server connection
 */
public final class fMulticastServer {
	/**
	 * Connections that are registered and receiving; distinct from clients still waiting in the
	 * post execution queue, though both count towards getSize().
	 */
	private final fConnectionManager connections;

	/** Contains all the events we need to send to the clients */
	private final BufferMap myBufferQueue;
	private final fPostExecutionQueue myPostExecutionQueue;
	/**
	 * May stay null; broadcastPackets then waits in 1 ms steps instead of reporting blocking
	 * connections.
	 */
	private fClientBufferOverrun myOverrunHandler;

	private final DatagramSocket myMulticast;
	private final DatagramPacket myPacket;
	/**
	 * Separate packet object for resets so sendReset never overwrites the data of myPacket.
	 */
	private final DatagramPacket myResetPacket;

	private final fMulticastConfig myConfig;
	private final fMulticastOutputStream myOutputStream;
	private final InetAddress myGroup;
	private final String myName;
	private final String myResourceName;
	private final boolean isAckMode;
	private final short myStreamId;
	private byte[] myCRCCookie;
	private fDigest myDigest;
	/**
	 * Set once by start(); nothing here ever clears it.
	 */
	private boolean isStarted; //Once turned on we cant turn off for the life of this server

	private long applyNewEncryptionKeyAt;
	private byte[] currentEncryptionKey;
	private byte[] newEncryptionKey;
	private long E0;
	private long e1;
	private long e2;
	private long e3;
	private long e4;
	private long e5;
	private long e6;
	private long myLastWriteTime;
	private long A0;
	private long A1;
	private long A2;
	private long A3;
	private long A4;
	private long A5;
	private long A6;
	private long myResetsSent;
	private long B0;
	private long B1;
	private long B2;
	private long B3;
	private long B4;
	private long B5;
	private long B6;
	private long myTotalDatagramsSent;
	private long D0;
	private long D1;
	private long D2;
	private long D3;
	private long D4;
	private long D5;
	private long D6;
	private long myBytesSent;
	private long C0;
	private long C1;
	private long C2;
	private long C3;
	private long C4;
	private long C5;
	private long C6;
	private long myRetransmittedPackets;
	private long F0;
	private long F1;
	private long F2;
	private long F3;
	private long F4;
	private long f5;
	private long F6;
	private long myLowestAck;
	private fMissedPacketCheck myMissedPacketTask;
	private fLatestBufferID myLatestBufferID;
	private fRollEncryptionKey myRollEncryptionKeyTask;

	/**
	 * Creates a Multicast server ready to send multicast messages
	 * 
	 * @param pStreamId
	 *            the stream ID being used
	 * @param pConfig
	 *            the configuration to use
	 * @param pResourceName
	 *            the resource we are connecting to
	 * @throws IOException
	 *             if there is a connection issue
	 */
	protected fMulticastServer(short pStreamId, fMulticastConfig pConfig,
			String pResourceName) throws IOException, InvalidKeyException,
			NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidAlgorithmParameterException {
		// Unique name built as address:port:streamId, also used as an input to the CRC cookie.
		myName = pConfig.getMulticastAddress() + ":" + pConfig.getActivePort() + ":" + pStreamId;
		myStreamId = pStreamId;
		myConfig = pConfig;
		myResourceName = pResourceName;

		connections = new fConnectionManager();
		myPostExecutionQueue = new fPostExecutionQueue(myConfig);
		myRetransmittedPackets = 0;
		myResetsSent = 0;
		myTotalDatagramsSent = 0;

		// Open the broadcast socket
		myGroup = InetAddress.getByName(pConfig.getMulticastAddress());

		// Defaults to the first interface the platform lists; replaced only when a binding adapter
		// is configured.
		NetworkInterface ni = NetworkInterface
				.getNetworkInterfaces().nextElement();
		if (myConfig.getBindingAdapter() != null) {
			InetAddress ia = InetAddress.getByName(myConfig.getBindingAdapter());
			ni = NetworkInterface.getByInetAddress(ia);
		}
		
		if (fMulticastConstants.sDebug) {
			fMulticastConstants.log("IO> Binding to physical address " + ni.getDisplayName());
		}
		if (myGroup.isMulticastAddress()) {
			if (fMulticastConstants.sDebug) {
				fMulticastConstants.log("IO> Binding to multicast address " + myName);
			}

	
			// A multicast group address gets a MulticastSocket with interface, TTL and loopback
			// set; any other address falls back to a broadcast-enabled UDP socket.
			MulticastSocket tmp = new MulticastSocket(myConfig.getActivePort());
			tmp.setNetworkInterface(ni);
			tmp.setTimeToLive(myConfig.getTTL());
			tmp.setLoopbackMode(!myConfig.isAllowLoopback()); // the JDK flag disables loopback
			if (fMulticastConstants.sDebug) {
				fMulticastConstants.log("IO> Setting loopback mode to " + myConfig.isAllowLoopback());
			}
			myMulticast = tmp;
		} else {
			if (fMulticastConstants.sDebug) {
				fMulticastConstants.log("IO> Binding to UDP address " + myName);
			}
			myMulticast = new DatagramSocket(myConfig.getActivePort());
			myMulticast.setBroadcast(true);
		}

		// One-byte placeholder; the real data is set on each send, so the packets only fix the
		// destination group and port here.
		byte[] xBuffer = { 0 };
		if (fMulticastConstants.sDebug) {
			fMulticastConstants.log("Setting send buffer size to " + myConfig.getAdapeterBufferSize());
		}
		myMulticast.setSendBufferSize(myConfig.getAdapeterBufferSize());
		myMulticast.setTrafficClass(myConfig.getQOS());
		myPacket = new DatagramPacket(xBuffer, xBuffer.length, myGroup, myConfig.getActivePort());
		myResetPacket = new DatagramPacket(xBuffer, xBuffer.length, myGroup, myConfig.getActivePort());

		// The cookie seeds the digest and the encoder, and is sent to clients with command 8, so
		// it must exist before either is created.
		myCRCCookie = fStringByteConverter.convert(fCookieGenerator.generateHardenedSessionId("", myGroup.getHostAddress(), myName, myConfig.getUniqueSessionIdSize()));
		if (fMulticastConstants.sDebug) {
			fMulticastConstants.log("Setting CRC Cookie");
		}

		myDigest = fCryptoHelper.getDigest(fMulticastConfig.sDigestNames[myConfig.getSignatureType()], myCRCCookie);
		// mode 2: UDP only, no checking; mode 0: acknowledged
		if (myConfig.getMode() == 2) {
			// Mode 2 keeps a queue bounded at one and never blocks the sender, since no acks are
			// expected.
			myBufferQueue = new BufferMap(1,true);
			isAckMode = false;
		} else {
			// Only mode 0 blocks on the unacked window; other modes still keep a window for
			// retransmission.
			isAckMode = (myConfig.getMode() == 0);
			myBufferQueue = new BufferMap(myConfig.getUnAckedWindowSize(), !isAckMode);
		}
		applyNewEncryptionKeyAt = 0;
		
		if(myConfig.enableEncryption() && myConfig.getEncryptionLevel() >0) {
			currentEncryptionKey = fCryptoHelper.generateNewAESKey(fMulticastConfig.sEncryptionLevel[myConfig.getEncryptionLevel()]);	
		} else {
			currentEncryptionKey = null;
		}
		// An encoder is always built; with encryption off the key is null and the level picks the
		// type.
		fBufferEncoder enc = fCryptoHelper.getEncoder(fMulticastConfig.sEncryptionType[myConfig.getEncryptionLevel()],currentEncryptionKey,myCRCCookie);
		myOutputStream = new fMulticastOutputStream(this, enc, myDigest, myConfig);
	   	isStarted = false;
		
	  	// Key rotation is scheduled at construction, before start(); its task checks the
	  	// encryption level on each run.
	  	myRollEncryptionKeyTask = new fRollEncryptionKey(this);
	   	myRollEncryptionKeyTask.start();
	    
	   	// check connections are in sync
	   	myMissedPacketTask = new fMissedPacketCheck(this);
	   	
	   	// Get the latest bufferID if needed.
	    myLatestBufferID = new fLatestBufferID(this);
	   	myLatestBufferID.start();
	}

	public String getResourceName() {
		return myResourceName;
	}
	
	public fMulticastConfig getConfig() {
		return myConfig;
	}
	
	/**
	 * Turn the server on allowing it to start broadcasting packets
	 * @throws IOException 
	 */
	public synchronized void start() throws IOException
	{
	   	// Only the first call sends a reset, so repeated calls from getOutputStream are cheap.
	   	if(!isStarted) {
	      isStarted = true;
	      sendReset();
	   	}	
	}

	public void setOverrunHandler(fClientBufferOverrun pOverrunHandler) {
		myOverrunHandler = pOverrunHandler;
	}

	public fClientBufferOverrun getOverRunHandler() {
		return myOverrunHandler;
	}

	/**
	 * Stop the server and remove it from the connection manager
	 */
	public synchronized void stop() {
	   fMulticastManager.getInstance().deleteStream(myStreamId);
	}

	/**
	 * This is performed by the Multicast manager. Closes all the child threads.
	 */
	protected void close() {
	   myLatestBufferID.stop();
	   myRollEncryptionKeyTask.stop();
	   myMissedPacketTask.stop();
	   myOutputStream.close();
	   myMulticast.close();
	   myBufferQueue.clear();
	   connections.close();
	}

	/**
	 * Retrieve the outputstream for sending data
	 * 
	 * @return the outputstream
	 */
	public OutputStream getOutputStream() throws IOException {
	   start();
	   return myOutputStream;
	}

	/**
	 * @return the unique name of the server
	 */
	public String getName() {
		return myName;
	}

	/**
	 * Connection hasn't connected yet so we are going to register it to be
	 * added once it has connected. When it does connect we are going to return
	 * the latest Event Id so it can setup correctly
	 * 
	 * @param pConnectionId the ID of the connection
	 * @param pClient the fClientInSync object responsible for the connection state transition
	 */
	public synchronized void registerConnectionForLater(String pConnectionId, fClientInSync pClient) {
		// A late joiner starts from the oldest held buffer so it can recover everything still
		// queued; with nothing queued it starts from the current TX id.
		if (myBufferQueue.size() != 0) {
			pClient.setBufferId(myBufferQueue.getFirst().getId());
		} else {
			pClient.setBufferId(myOutputStream.getCurrentTXId());
		}
		myPostExecutionQueue.add(pConnectionId, pClient);
	}

	/**
	 * Adds a connection to the table. Makes the assumption that this is the
	 * latest event
	 * 
	 * @param pConnection
	 *            the connection to add to the tables
	 */
	public void addConnection(fConnection pConnection) {
		// Removing first keeps one entry per id; the removal also recalculates acks or clears the
		// queue.
		removeConnection(pConnection.getID());
		connections.add(new fConnectionInfo(pConnection));
	}

	/**
	 * Remove a connection from the queue so it no longer receives events
	 * 
	 * @param pConnectionId
	 *            the connection to remove from the tables
	 */
	public synchronized void removeConnection(String pConnectionId) {
		// Once no connections remain, held buffers are dropped and the latest-id task stops, since
		// nothing will ack them.
		if(connections.del(pConnectionId) == 0) {  //This means the connections are now empty
	   		myLatestBufferID.stop();
			myBufferQueue.clear();
		} else {
			ack();
		}
	}

	/**
	 * Returns an iterator for the connections
	 * 
	 * @return the iterator
	 */
	public Iterator<fConnectionInfo> getConnections() {
		return connections.iterator();
	}

	/**
	 * Checks to see if we are all synced. This could include clients that are
	 * waiting to establish dropped vents
	 * 
	 * @return true if we are all in sync
	 */
	public boolean isAllSynced() {
		return connections.isAllSynced() && myPostExecutionQueue.size() == 0;
	}

	/**
	 * Return last lastACK for a given connection
	 * 
	 * @param pID
	 *            the connection id we are interested in
	 * @return the last acknowledged value
	 */
	public synchronized long getLastAck(String pID) {
		fConnectionInfo xInfo = connections.get(pID);
		if (xInfo != null) {
			return xInfo.getLastAck();
		}
		return 0;
	}

	/**
	 * Returns how many stored events are being held on this resource
	 * 
	 * @return the total number of events that are currently stored for this
	 *         resource
	 */
	public int getUnAckedEventSize() {
		return myBufferQueue.size();
	}

	/**
	 * Process an ACK value
	 */
	public void ack() {
		myLowestAck = connections.getLowestAck();
		// Long.MAX_VALUE or 0 means there is no usable ack yet, so nothing is released.
		if (myLowestAck == Long.MAX_VALUE || myLowestAck == 0) {
			return;
		}
		// Buffers up to one below the lowest ack are released; for example a lowest ack of 50
		// frees ids up to 49.
		myLowestAck -= 1;
		long x = myPostExecutionQueue.getLowestBufferId();
		// Waiting clients hold the release point back so their starting buffer is still available
		// when they sync.
		if (x!= 0 && myLowestAck > x){ 
				myLowestAck = myPostExecutionQueue.getLowestBufferId();
		}
		synchronized (this) {
			boolean xCheckOver = false;
			// Checked before removal so the sender blocked in broadcastPackets is woken only if it
			// was over the window.
			if (myBufferQueue.size() > myConfig.getUnAckedWindowSize()) {
				xCheckOver = true;
			}
			myBufferQueue.removeTo(myLowestAck);
			if (xCheckOver) {
				notify();
			}
		}
	}

	/**
	 * Perform a resend of data
	 * 
	 * @param pStream
	 *            the stream to send the event on
	 * @param pID
	 *            the event id to resend
	 */
	public void resend(fEventOutputStream pStream, long pID) {
		fBuffer xEvent = null;
		synchronized (this) {
			// Only the lookup is locked; the out-of-band send runs without holding the server
			// monitor.
			xEvent = myBufferQueue.get(pID);
		}
		if (xEvent != null) {
			// 1: retransmission
			fMulticastConstants.sendOOBPacketNoFlush(pStream, myStreamId,
					(byte) 1, xEvent
							.packBuffer(null));
		}
	}

	/**
	 * Performs a resend of data between two event Ids
	 * 
	 * @param pStartID
	 *            the startid to start resends on
	 * @param pEndID
	 *            the end event ID to stop on
	 * @return true if we were able to send all events in the range
	 * @exception java.io.IOException
	 *                On a stream error
	 */
	public synchronized boolean retransmit(long pStartID, long pEndID)
			throws IOException {
		// Stops at the first id no longer held and returns false; ids before it have already been
		// resent.
		for (long i = pStartID; i <= pEndID; i++) {
			fBuffer xPacket = myBufferQueue.get(i);
			if (xPacket == null) {
				return false;
			} else {
				// Sign the data in the buffer
				byte[] xDageram = xPacket.packBuffer(myDigest);
				myPacket.setData(xDageram);
				myPacket.setLength(xDageram.length);
				sendPacket(myPacket);
			}
		}
		return true;
	}

	private synchronized void sendReset() throws IOException {
		byte[] xData = fBuffer.getResetBuffer(myDigest);
		myResetPacket.setData(xData);
		myResetPacket.setLength(xData.length);
		sendPacket(myResetPacket);
		myResetsSent++;
	}

	private void sendPacket(DatagramPacket pPacket) throws IOException {
		sendPacket(pPacket,false);
	}


	/**
	 * Broadcasts the current multicast packet
	 * @param pBuffer the buffer for this event
	 */
	protected synchronized void broadcastPackets(fBuffer	 pBuffer) throws IOException {
		// With no connected or waiting clients the buffer is neither sent nor stored.
		if(getSize()==0) {
			return;
		}
		byte[] xPacket = pBuffer.packBuffer(myDigest);
		myPacket.setData(xPacket);
		myPacket.setLength(xPacket.length);
		sendPacket(myPacket);
		//NOW check to see if the encryption key needs to be changed
		if (newEncryptionKey != null && pBuffer.getId() == applyNewEncryptionKeyAt) {
			currentEncryptionKey = newEncryptionKey;
			newEncryptionKey = null;
			applyNewEncryptionKeyAt = -1000 * 10;
		}
		myBufferQueue.add(pBuffer);
		if (isAckMode) {
			int i=0;
			// In ack mode the sender is throttled while the queue exceeds the window, giving up
			// after 100 rounds so a stuck client cannot block forever.
			while(myBufferQueue.size() > myConfig.getUnAckedWindowSize() && i < 100){
				try { 
					i++;
					if(myOverrunHandler != null) {
						final ArrayList<fConnectionInfo> blockingConns = new ArrayList<fConnectionInfo>();
						// Connections whose ack lags the lowest ack are handed to the overrun
						// handler; that branch does not wait, so rounds pass quickly.
						connections.getBlockingConnections(myLowestAck, blockingConns);            
						if(blockingConns.size() != 0) {
							myOverrunHandler.bufferExceeded(blockingConns);
						}           
					}
					else {
						wait(1);
					}
				} catch (InterruptedException e) {
					fConstants.logger.debug(e);
				}
			}
		}
	}

	/**
	 * When doNotSaveForLaterSend is false, every datagram is also copied out of band to
	 * registered, live connections that are not yet in sync.
	 */
	protected void sendPacket(DatagramPacket pPacket,boolean doNotSaveForLaterSend) throws IOException {
		myMulticast.send(pPacket);
		myLastWriteTime = fTimer.currentTimeMillis();
		myTotalDatagramsSent++;
		
		if(!doNotSaveForLaterSend) {
			synchronized (connections) {
				if (!connections.isAllSynced()) {
					for (Iterator<fConnectionInfo> iter = connections.iterator(); iter.hasNext();) {
						fConnectionInfo xInfo = iter.next();
						if (xInfo.isOOBRegistered() && !xInfo.isInSync() && xInfo.getConnection().isAlive()) {
							// 1: retransmission
							fMulticastConstants.sendOOBPacket(xInfo.getConnection().getOutputStream(), myStreamId, (byte) 1, pPacket.getData());
						}
					}
				}
			}
		}
		myBytesSent += pPacket.getLength();
	}	
	
	protected void changeEncodingKey() {
		// A rotation already queued on the output stream is not replaced.
		if (!myOutputStream.hasQueuedKeyEncoding()) {
			try {
				// With nothing sent yet no switch point exists, so no new key is generated.
				if (myOutputStream.getCurrentTXId() > 0) {
					newEncryptionKey = fCryptoHelper.generateNewAESKey(fMulticastConfig.sEncryptionLevel[myConfig.getEncryptionLevel()]);
					// Example: current TX id 1000 with a rotate count of 50 switches keys at
					// buffer 1050, giving clients time to receive the new key first.
					applyNewEncryptionKeyAt = myOutputStream.getCurrentTXId() + myConfig.getRotateEncryptionKeyCount();
					for (Iterator<fConnectionInfo> iter = connections.iterator(); iter.hasNext();) {
						fConnectionInfo xInfo = iter.next();
						if (xInfo.isOOBRegistered() && xInfo.getConnection().isAlive()) {
							sendEncryptionKey(xInfo, applyNewEncryptionKeyAt, newEncryptionKey);
						}
					}
					// Clients are sent the key before the stream is told to switch, so none get
					// data under a key they lack.
					myOutputStream.changeEncodingKey(applyNewEncryptionKeyAt, newEncryptionKey, myCRCCookie);
				}
			} catch (Exception e) {
				fConstants.logger.warn(e);
			}
		}
	}

	private void sendEncryptionKey(fConnectionInfo pInfo, long pActivateAt, byte[] pKey) {
		// 7: encryption key
		fMulticastConstants.sendOOBPacket(pInfo.getConnection().getOutputStream(), myStreamId,(byte) 7, pActivateAt, pKey);
	}

	private void updateClient(fConnectionInfo pInfo) {
	
		// 8: cookie and digest update
		fMulticastConstants.sendOOBPacket(pInfo.getConnection().getOutputStream(),myStreamId,(byte) 8,myCRCCookie,fMulticastConfig.sDigestNames[myConfig.getSignatureType()]);
			
		synchronized (this) {
			// Activation 0 marks the key in use now; a pending key with its switch point follows.
			sendEncryptionKey(pInfo, 0, currentEncryptionKey);
		}
		if (newEncryptionKey != null) {
			sendEncryptionKey(pInfo, applyNewEncryptionKeyAt, newEncryptionKey);
		}
	   // Also called when a client reports ready, restarting the latest-id task after it was
	   // stopped for an empty server.
	   myLatestBufferID.start();
	}

	/**
	 * Read a message from the OOB data
	 * 
	 * @param pConn
	 *            the connection to read the message from
	 */
	public void readOOBMessage(fConnection pConn) {
		try {
			final fEventInputStream xIn = pConn.getInputStream();
			byte cmd = xIn.readByte();
			switch (cmd) {
				case 0: // close
					pConn.close();
					break;
				case 1: { // retransmission
					// Commands the server only sends are read and ignored so the stream stays
					// aligned.
					xIn.readByteArray();
					break;
				}
				case 2: { // unicast retransmission
					long xEventId = xIn.readLong();
					byte[] xConnectionId = xIn.readByteArray();
					// get the fConnectionInfo for this connection
					fConnectionInfo xInfo = connections.setOutOfBandReady(pConn.getID());
					// update the ACK in the connection
					connections.setAck(pConn.getID(), xEventId - 1);
					// queue a byte array with a ref to the connection
					MissedEventsStorage dets = new MissedEventsStorage(xEventId, xConnectionId, pConn);
					myMissedPacketTask.queueTask(xInfo, dets);
					break;
				}
				case 3: // enable
					connections.setSyncFlag(pConn.getID(), true);
					// An enable from an unknown connection registers it and completes any pending
					// post-execution sync.
					if (connections.get(pConn.getID()) == null) {
						fConnectionInfo xInfo = new fConnectionInfo(pConn);
						connections.add(xInfo);
						connections.setSyncFlag(pConn.getID(), true);
						fClientInSync sync = myPostExecutionQueue.remove(pConn.getID());
						if (sync != null) sync.inSync(pConn);
					}
					break;
				case 4: // disable
					connections.setSyncFlag(pConn.getID(), false);
					break;
				case 5: { // ready
					fConnectionInfo xInfo = connections.setOutOfBandReady(pConn.getID());
					if (xInfo == null) {
						// An unregistered connection still gets the cookie and keys through a
						// temporary info object.
						xInfo = new fConnectionInfo(pConn);
					}
					updateClient(xInfo);
					break;
				}
				case 6: // stop
					connections.resetOutOfBandReady(pConn.getID());
					break;
				case 7: { // encryption key
					xIn.readLong();
					xIn.readByteArray();
					break;
				}
				case 8: { // cookie and digest update
					xIn.readByteArray();
					xIn.readString();
					break;
				}
				case 9: { // expecting id
					connections.setExpectingId(pConn.getID(), xIn.readLong());
					break;
				}
				case 11: { // ack
					final long aLong = xIn.readLong();
					connections.setAck(pConn.getID(), aLong);
					ack();
					break;
				}
				default:
					// An unknown command closes only this connection.
					pConn.close();
					break;
			}
		} catch (Exception e) {
			// Any read or handling failure closes just this connection.
			fConstants.logger.fatal(e);
			pConn.close();
		}

	}

	/**
	 * @return the stream ID for this server
	 */
	public short getStreamId() {
		return myStreamId;
	}

	/**
	 * @return number of re-transmitted packets
	 */
	public long getRetransmittedPackets() {
		return myRetransmittedPackets;
	}

	/**
	 * @return number of reset events sent
	 */
	public long getResetsSent() {
		return myResetsSent;
	}

	/**
	 * @return the total datagrams sent
	 */
	public long getTotalDatagramsSent() {
		return myTotalDatagramsSent;
	}

	/**
	 * @return the total bytes sent
	 */
	public long getBytesSent() {
		return myBytesSent;
	}

	/**
	 * Check the clients that are still waiting to establish
	 */
	public void checkPostExecutionQueue() {
		myPostExecutionQueue.validate();
	}

	/**
	 * @return the number of connections to this resource
	 */
	public int getSize() {
		int s =0;
		s+=connections.size();
		s+=myPostExecutionQueue.size();
		return s;
	}
	
	/**
	 * @return The current queue size.
	 */
	public int getQueueSize() {
		return myBufferQueue.size();
		
	}

	/**
	 * @return the fDigest object in use
	 */
	public fDigest getDigest() {
		return myDigest;
	}

	/**
	 * increment the number of re-transmitted count
	 * @param pReTransmitted the number to re-transmit
	 */
	public void incrementReTXCounter(long pReTransmitted) {
		myRetransmittedPackets+=pReTransmitted;
	}

	/**
	 * @return the address we are broadcasting to
	 */
	public InetAddress getGroupAddress() {
		return myGroup;
	}

	/**
	 * @return the last time a packet was written in epoch
	 */
	public long getLastWriteTime() {
		return myLastWriteTime;
	}

	
	/**
	 * With an empty queue the last id handed out is returned instead.
	 */
	public synchronized long getFirstId ()  {
		if(myBufferQueue.size()>0) {
			return myBufferQueue.getFirst().getId();
		} 
		return myBufferQueue.getLastId();
	}
}
