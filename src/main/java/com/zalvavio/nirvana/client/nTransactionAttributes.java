package com.zalvavio.nirvana.client;

/**
 * Represents the attributes of a transaction
 * 
 *
 */
public class nTransactionAttributes {
	private long myTTL;
	private nAbstractChannel myChannel;
	private long myTimeout;

	/**
	 * Constructs a transaction factory object Only used for transactions that contain a single command
	 * 
	 */
	public nTransactionAttributes() {
		// -2 is the TTL value documented as meaning the server default, and 0 uses the operation
		// default timeout; no channel is set.
		this.myChannel = null;
		this.myTTL = -2;
		this.myTimeout = 0;
	}

	/**
	 * Constructor
	 * 
	 * @param channel BaseChannel to construct the transaction for
	 * @param timeToLiveMillis Expires a transaction <code>timeToLiveMillis</code> millis after being opened. A value of <code>-2</code> indicates using the
	 *        default, unlimited, value for the server
	 * @param opTimeout Wait until timeout operation times out,<code>opTimeout > 0<code/> sets the operation time out, <code>== 0<code/> uses operation default time out,
	 *  <code>< 0<code/> waits indefinitely. 
	 * @throws nTransactionException if the requested timeout is greater than the servers max and not equal to -2
	 */
	public nTransactionAttributes(nAbstractChannel channel, long timeToLiveMillis, long opTimeout) throws nTransactionException {
		if (channel == null) {
			throw new nTransactionException("Channel can not be null");
		}
		// An invalidated store object is rejected, and the message says whether a queue or channel
		// lookup should be repeated.
		if(channel.isStoreObjectInvalid()){
			if(channel.isQueue()){
				throw new nTransactionException("This queue object is obsolete please perform a findQueue and discard this object");
			}else{
				throw new nTransactionException("This channel object is obsolete please perform a findChannel and discard this object");
			}
		}
		this.myChannel = channel;

		// TTL must lie between -2 and the server-provided maximum inclusive; for example with a
		// server maximum of 60000, 60001 or -3 throws.
		if ((timeToLiveMillis <= channel.getConnectionManager().getServerProvidedTransactionTTL()) && (timeToLiveMillis >= -2)) {
			this.myTTL = timeToLiveMillis;
			this.myTimeout = opTimeout;
		} else {
			// The server maximum is carried in the exception so callers can retry within it.
			throw new nTransactionException("The time out specified exceeds the servers", channel.getConnectionManager().getServerProvidedTransactionTTL());
		}
	}

	/**
	 * Constructor The timeout is set to infinity
	 * 
	 * @param channel BaseChannel to construct the TXID for
	 * @param timeToLiveMillis Expires a transaction <code>timeToLiveMillis</code> millis after being opened. A value of <code>-2</code> indicates using the
	 *        default, unlimited, value for the server
	 * @throws nTransactionException if the requested timeout is greater than the servers max and not equal to -2
	 */
	public nTransactionAttributes(nAbstractChannel channel, long timeToLiveMillis) throws nTransactionException {
		this(channel, timeToLiveMillis, 0);
	}

	/**
	 * Constructor The ServersTimeToLive is used for the timeout and the timeout is set to infinity
	 * 
	 * @param channel BaseChannel to construct the TXID for
	 * @throws nTransactionException if the requested timeout is greater than the servers max and not equal to -2
	 */
	public nTransactionAttributes(nAbstractChannel channel) throws nTransactionException {
		// Uses the server's maximum TTL, which always passes the range check, and the default
		// operation timeout.
		this(channel, channel.getConnectionManager().getServerProvidedTransactionTTL(), 0);
	}

	/**
	 * Returns the Transaction Attributes Channel
	 * 
	 * @return Returns the Transaction Attributes Channel
	 */
	public nAbstractChannel getChannel() {
		return myChannel;
	}

	/**
	 * Returns the Transaction Attributes time to live
	 * 
	 * @return Returns the Transaction Attributes time to live
	 */
	public long getTTL() {
		return myTTL;
	}

	/**
	 * Set the transaction Channel
	 * 
	 * @param channel set the transaction channel attribute
	 */
	public void setChannel(nChannel channel) {
		// Accepts only nChannel although the field holds any nAbstractChannel; no validity check
		// is repeated here.
		myChannel = channel;
	}

	/**
	 * Set the transaction timeout
	 * 
	 * @param ttl set the transaction ttl attribute
	 */
	public void setTTL(long ttl) {
		// Bypasses the range check applied in the constructor.
		myTTL = ttl;
	}

	/**
	 * Returns the Transaction Attributes timeout
	 * 
	 * @return Returns the Transaction Attributes timeout.
	 */
	public long getTimeout() {
		return myTimeout;
	}

	/**
	 * Used to set the operation timeout
	 * 
	 * @param timeoutmillis Wait until timeout operation times out,<code>timeoutmillis > 0<code/> sets the operation time out, <code>== 0<code/> uses operation
	 *        default time out, <code>< 0<code/> waits indefinitely. 
	 */
	public void setTimeout(long timeoutmillis) {
		myTimeout = timeoutmillis;
	}
}
