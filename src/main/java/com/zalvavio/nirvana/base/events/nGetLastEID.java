package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.nChannelAttributes;

import java.io.IOException;

/**
 * Wrapper event representing a request to get the last eid for a channel. 
 */
public class nGetLastEID extends nCachedChannelAttributes {

	private int mySize;
	private long myEID;
	
	/**
	 * Constructs a new nGetLastEID event
	 */
	public nGetLastEID() {
		// The number 3 is this event's type id; the no-arg form exists for building an instance
		// before performRead fills it.
		super(nEventFactory.GET_LAST_EID);
	}
	
	/**
	 * constructs a wrapped get lastEID event.
	 * 
	 * @param attr
	 *            channel to request last eid for.
	 */
	public nGetLastEID(nChannelAttributes attr) {
		super(nEventFactory.GET_LAST_EID, attr.getUniqueId());
	}
	
	/**
	 * @return the event count for the channel.
	 */
	public int getEventCount() {
		return mySize;
	}
	
	/**
	 * Sets the event count for the channel.
	 * 
	 * @param eventCount the event count for the channel.
	 */
	public void setEventCount(int eventCount){
		mySize = eventCount;
	}
	
	/**
	 * @return the last eid for a channel.
	 */
	public long getEID() {
		return myEID;
	}
	
	/**
	 * Sets the last eid for a channel.
	 * 
	 * @param eid the last eid for a channel.
	 */
	public void setEID(long eid){
		myEID = eid;
	}

	/**
	 * @return "Last EID"
	 */
	public String getEventName() {
		return "Last EID";
	}

	/**
	 * Does the reading of data from an input stream
	 * 
	 * @param in stream to read data from
	 * 
	 * @throws IOException if there is an error reading the data from the stream
	 */
	protected void performRead(fEventInputStream in) throws IOException {
		super.performRead(in);

		// The EID is read before the count, matching the write order; swapping either side
		// corrupts the stream.
		myEID = in.readLong();
		mySize = in.readInt();
	}

	/**
	 * Performs the writing of the data contained in this object to an output
	 * stream
	 * 
	 * @param out stream to write data to
	 * 
	 * @throws IOException if there is an error writing the data to the stream
	 */
	protected void performWrite(fEventOutputStream out) throws IOException {
		super.performWrite(out);

		// Written as long then int (12 bytes after the parent's data).
		out.writeLong(myEID);
		out.writeInt(mySize);
	}
}
