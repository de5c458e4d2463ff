/*
 * A synchronous transaction commit that carries a transaction id, start and end event ids, a
 * channel attribute id, a TTL and a publish time. After the inherited request id, a
 * Version3Protocol serializer picked through the release identifier's ordinal writes these as six
 * longs and reads them back in the same order. getClone copies every field, including the request
 * id, into a new instance.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;
import java.util.Collections;

public class nTXCommit extends nSynchronous implements nTransactionalEvent {
	
	@SuppressWarnings("unchecked")
	private static final nEventSerialization<nTXCommit>[] serialization = EventShim.<nTXCommit>loadProtocol(
		Collections.singletonList(new Version3Protocol()));

	private long myTXId;
	private long myStartEID;
	private long myEndEID;
	private long myChannelAttributeId, myTTL;
	/**
	 * Stays -1 when the event is built with the no-argument constructor and never read from a
	 * stream.
	 */
	private long myPublishTime = -1;

	public nTXCommit() {
		super(nEventFactory.USER_TX_COMMIT);
	}

	/**
	 * Goes through this(), so the request id comes from the shared nSynchronous counter; use the
	 * five-argument form to reuse a known request id.
	 */
	public nTXCommit(long channelAttributeId, long aTXId, long aTTL,long publishTime) {
		this();
		myChannelAttributeId = channelAttributeId;
		myTXId = aTXId;
		myTTL = aTTL;
		myPublishTime = publishTime;
	}
	/**
	 * 
	 * @param channelAttributeId
	 * @param aTXId
	 * @param syncReqId - the request id used to match this request with its response
	 * @param aTTL
	 * @param publishTime
	 */
	public nTXCommit(long channelAttributeId, long aTXId, int syncReqId, long aTTL, long publishTime) {
		// Takes the given request id instead of drawing one from the shared counter, so the
		// counter does not advance.
		super(nEventFactory.USER_TX_COMMIT, syncReqId);
		myChannelAttributeId = channelAttributeId;
		myTXId = aTXId;
		myTTL = aTTL;
		myPublishTime = publishTime;
	}
	/**
	 * Get key TXId
	 */
	public long getTXId() {
		return myTXId;
	}
	/**
	 * Gets startEID
	 * 
	 * @return Long
	 */
	public long getStartEID() {
		return myStartEID;
	}
	/**
	 * Sets startEID
	 * 
	 * @param startEId
	 */
	public void setStartEID( long startEId) {
		// No constructor sets the start and end event ids; they stay 0 until these setters or
		// performRead fill them.
		myStartEID=startEId;
	}

	public long getChannelAttributesId() {
		return myChannelAttributeId;
	}

	/**
	 * Gets endEID
	 * 
	 * @return Long
	 */
	public long getEndEID() {
		return myEndEID;
	}

	/**
	 * Sets endEID
	 * 
	 * @param endEID
	 */
	public void setEndEID( long endEID) {
		myEndEID = endEID;
	}

	/**
	 * Returns transaction TTL
	 * 
	 * @return Long
	 */
	public long getTTL() {
		return myTTL;
	}

	public void setTTL(long ttl)
	{
		myTTL = ttl;
	}
	/**
	 * Returns publish time
	 * 
	 * @return Long
	 */
	public long getPublishTime(){
		return myPublishTime;
	}
	
	public boolean isProducerEvent() {
		return true;
	}
	
	public String getEventName()
	{
		return "TX Commit";
	}

	public fBaseEvent getClone() {
		// The no-argument constructor draws a value from the shared request-id counter and throws
		// it away once setRequestId restores the original id.
		nTXCommit rtn = new nTXCommit();
		rtn.setRequestId(myUniqueRequestId);
		rtn.setId(nEventFactory.USER_TX_COMMIT);
		rtn.isSync = isSync;
		rtn.myTXId = this.myTXId;
		rtn.myStartEID = this.myStartEID;
		rtn.myEndEID = this.myEndEID;
		rtn.myChannelAttributeId = this.myChannelAttributeId;
		rtn.myTTL = this.myTTL;
		rtn.myPublishTime = this.myPublishTime;
		return rtn;
	}

	@Override
	protected void performRead(fEventInputStream aStream) throws IOException {
		super.performRead(aStream);
		serialization[aStream.getFactory().getReleaseIdentifier().ordinal()].performRead(aStream, this);
	}

	@Override
	protected void performWrite(fEventOutputStream out) throws IOException {
		super.performWrite(out);
		serialization[out.getFactory().getReleaseIdentifier().ordinal()].performWrite(out, this);
	}

	@Override
	public String toString() {
		// Unlike nSynchronous.toString, this leaves out the class name and the request id.
		return "nTXCommit [txId=" + myTXId + ", startEID=" + myStartEID + ", endEID=" + myEndEID + ", channelId="
				+ myChannelAttributeId + ", ttl=" + myTTL + ", publishTime=" + myPublishTime + "]";
	}

	private static class Version3Protocol implements nEventSerialization<nTXCommit> {

		@Override
		public void performWrite(fEventOutputStream out, nTXCommit aCommit) throws IOException {
			// This order must match performRead exactly: transaction id, start, end, channel
			// attribute id, TTL, publish time.
			out.writeLong(aCommit.myTXId);
			out.writeLong(aCommit.myStartEID);
			out.writeLong(aCommit.myEndEID);
			out.writeLong(aCommit.myChannelAttributeId);
			out.writeLong(aCommit.myTTL);
			out.writeLong(aCommit.myPublishTime);
		}

		@Override
		public void performRead(fEventInputStream aStream, nTXCommit aCommit) throws IOException {
			aCommit.myTXId = aStream.readLong();
			aCommit.myStartEID = aStream.readLong();
			aCommit.myEndEID = aStream.readLong();
			aCommit.myChannelAttributeId = aStream.readLong();
			aCommit.myTTL = aStream.readLong();
			aCommit.myPublishTime = aStream.readLong();
		}
	}
}
