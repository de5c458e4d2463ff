/*
 * Synchronous request to purge events from an indexed durable, identified by topic id and durable
 * id, with the command byte choosing one of the four sRemove modes. The public constructor fixes
 * the command and ids, while the EID bounds and selector start at -1 and null and are changed
 * through setters. performWrite and performRead move the six fields in the same order, and
 * isSupported limits the event to clients at release R10_0_0_0 or later.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.security.login.ReleaseIdentifiers;

import java.io.IOException;

/**
 * Request to purge events from an indexed durable, either a single event, a
 * range, all events or those matching a filter.
 * 
 */
public class nIndexedDurablePurgeEvent extends nSynchronous {
	/**
	 * Command codes stored in myCommand and written as a single byte; nothing in this class checks
	 * that a command is one of these values.
	 */
	public static final byte sRemove = 0x01;
	public static final byte sRemoveRange = 0x02;
	public static final byte sRemoveAll = 0x03;
	public static final byte sRemoveFilter = 0x04;
	private byte myCommand;
	private long myTopicId;
	private long myDurableId;
	private long myCurrentEID;
	private long myEndEID;
	private String mySelector;

	/**
	 * Creates an empty event.
	 */
	nIndexedDurablePurgeEvent() {
		// Leaves every field at its Java default (0 or null) until performRead fills them.
		super(nEventFactory.INDEXED_DURABLE_PURGE);
	}

	/**
	 * Creates a purge request.
	 * 
	 * @param command
	 * @param topicId
	 * @param durableId
	 */
	public nIndexedDurablePurgeEvent(byte command, long topicId, long durableId) {
		super(nEventFactory.INDEXED_DURABLE_PURGE);
		myCommand = command;
		myTopicId = topicId;
		myDurableId = durableId;
		// Both EID bounds stay at -1 until setCurrentEID or setEndEID is called, and are sent as
		// -1 if never set.
		myCurrentEID = -1;
		myEndEID = -1;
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

	public String getEventName() {
		return "Indexed Durable Purge";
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
		out.writeLong(myEndEID);
		out.writeString(mySelector);
	}

	protected void performRead(fEventInputStream in) throws IOException {
		super.performRead(in);
		myCommand = in.readByte();
		myTopicId = in.readLong();
		myDurableId = in.readLong();
		myCurrentEID = in.readLong();
		myEndEID = in.readLong();
		mySelector = in.readString();
	}
}
