/*
 * Synchronous iterate request on an indexed durable, naming the topic and durable ids, a command
 * byte (only sNext is defined here) and a current EID; the same event also carries a list of
 * nPublished events. Only the command, ids, current EID and event list are serialized, so an end
 * EID or selector set on the sending side is not present after reading. isSupported admits clients
 * at R10_0_0_0 or later.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.security.login.ReleaseIdentifiers;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Iterator request on an indexed durable; also carries the events returned
 * for the request.
 * 
 */
public class nIndexedDurableViewerEvent extends nSynchronous {
	public static final byte sNext = 0x01;
	private byte myCommand;
	private long myTopicId;
	private long myDurableId;
	private long myCurrentEID;
	private long myEndEID;
	private String mySelector;
	/**
	 * Null until setEvents or performRead; a null or empty list is written as count 0, and a count
	 * of 0 or less leaves the field untouched on read, so an empty list arrives as null on a
	 * freshly built event.
	 */
	private ArrayList<nPublished> myEvents;

	protected nIndexedDurableViewerEvent() {
		// The no-arg constructor leaves the command, ids and EIDs at 0 and the event list null.
		super(nEventFactory.SHARED_DURABLE_ITERATE);
	}

	public nIndexedDurableViewerEvent(byte command, long topicId, long durableId) {
		super(nEventFactory.SHARED_DURABLE_ITERATE);
		myCommand = command;
		myTopicId = topicId;
		myDurableId = durableId;
		myCurrentEID = -1;
		myEndEID = -1;
		myEvents = null;
		mySelector = null;
	}

	public byte getCommand() {
		return myCommand;
	}

	public long getCurrentEID() {
		return myCurrentEID;
	}

	public long getTopicId() {
		return myTopicId;
	}

	public long getDurableId() {
		return myDurableId;
	}

	public ArrayList<nPublished> getEvents() {
		return myEvents;
	}

	public String getSelector() {
		return mySelector;
	}

	public long getEndEID() {
		return myEndEID;
	}

	public void setCurrentEID(long currentEID) {
		myCurrentEID = currentEID;
	}

	public void setEndEID(long endEID) {
		myEndEID = endEID;
	}

	public void setSelector(String selector) {
		mySelector = selector;
	}

	public void setEvents(ArrayList<nPublished> events) {
		myEvents = events;
	}

	public String getEventName() {
		return "Shared Durable Iterator";
	}

	public boolean isSupported(ReleaseIdentifiers clientVersion) {
		return clientVersion.isReleaseGreatThanEqualTo(ReleaseIdentifiers.R10_0_0_0);
	}

	protected void performWrite(fEventOutputStream out) throws IOException {
		super.performWrite(out);
		out.writeByte(myCommand);
		out.writeLong(myTopicId);
		out.writeLong(myDurableId);
		out.writeLong(myCurrentEID);
		if (myEvents != null && myEvents.size() > 0) {
			out.writeInt(myEvents.size());
			// Each nPublished is written with writeEvent and read back through readEvent and a
			// cast to nPublished.
			for (nPublished pub : myEvents) {
				out.writeEvent(pub);
			}
		} else {
			out.writeInt(0);
		}
	}

	protected void performRead(fEventInputStream in) throws IOException {
		super.performRead(in);
		myCommand = in.readByte();
		myTopicId = in.readLong();
		myDurableId = in.readLong();
		myCurrentEID = in.readLong();
		int size = in.readInt();
		if (size > 0) {
			myEvents = new ArrayList<nPublished>();
			for (int i = 0; i < size; i++) {
				myEvents.add((nPublished) in.readEvent());
			}
		}
	}
}
