package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.nChannelAttributes;

import java.io.IOException;

/**
 * Wrapper event representing a request to get the last stored eid for a
 * channel.
 */
public class nGetLastStoredEID extends nCachedChannelAttributes {
	private long myEID;

	/**
	 * Constructs a new nGetLastStoredEID instance.
	 */
	public nGetLastStoredEID() {
		// The number 7 is this event's type id.
		super(nEventFactory.GET_LAST_STORED_EID);
	}
	
	/**
	 * Constructs a wrapped get last stored eid event.
	 * 
	 * @param attr
	 *            channel to get last stored eid for.
	 */
	public nGetLastStoredEID(nChannelAttributes attr) {
		super(nEventFactory.GET_LAST_STORED_EID, attr.getUniqueId());
	}
	
	/**
	 * @return the last stored eid for a channel.
	 */
	public long getEID() {
		return myEID;
	}

	/**
	 * Sets the last stored eid for a channel.
	 * 
	 * @param eid last stored eid for a channel.
	 */
	public void setEID(long eid){
		myEID = eid;
	}
	
	/**
	 * @return "Last Stored EID"
	 */
	public String getEventName() {
		return "Last Stored EID";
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

		// Only a single long follows the parent's fields.
		myEID = in.readLong();
	}

	/**
	 * Does the writing of data to an output stream
	 * 
	 * @param out stream to write data to
	 * 
	 * @throws IOException if there is an error writing the data to the stream
	 */
	protected void performWrite(fEventOutputStream out) throws IOException {
		super.performWrite(out);

		out.writeLong(myEID);
	}
}
