/*
 * Test fixture event holding a key, a TTL, a persistent flag and a text. It writes these four
 * fields in that order and reads them back in the same order. Its Factory writes the event id
 * ahead of the body. On reading, it builds a blank event from that id and lets the event fill
 * itself. getEvent ignores the id, so every read yields a StoreTestEvent.
 */
package com.zalvavio.foundation.store;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fBaseEventFactory;
import com.zalvavio.foundation.io.fConnection;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.io.fOutOfBandEventHandler;
import com.zalvavio.foundation.security.login.ReleaseIdentifiers;

import java.io.IOException;

/**
 * Test fixture: a plain event holding a key, a TTL, a persistent flag and a text, with the
 * factory the stores use to write and read it.
 */
public class StoreTestEvent implements fBaseEvent
{
	/**
	 * One shared instance; it has no state, so every store in the tests can pass it.
	 */
	public static final Factory FACTORY = new Factory();

	long key;
	long ttl;
	boolean persistent;
	String text;

	public StoreTestEvent(long key, String text, boolean persistent, long ttl)
	{
		this.key = key;
		this.text = text;
		this.persistent = persistent;
		this.ttl = ttl;
	}

	public String getText() { return text; }
	/**
	 * Always 1; this is the id the factory writes ahead of each body.
	 */
	public int getId() { return 1; }
	public long getKey() { return key; }
	public void setKey(long theKey) { key = theKey; }
	/**
	 * A fixed 25 plus one per character, so text "abc" reports 28.
	 */
	public int getSize() { return 25 + text.length(); }
	public fEventDictionary getDictionary() { return null; }
	public fEventDictionary getHeaderDictionary() { return null; }
	public long getTTL() { return ttl; }
	public boolean isPersistant() { return persistent; }
	/**
	 * A new event with the same four fields; the text String is shared, which is harmless since
	 * strings cannot change.
	 */
	public fBaseEvent getClone() { return new StoreTestEvent(key, text, persistent, ttl); }
	public void setDictionary(fEventDictionary eb) { }
	/**
	 * Uses the platform's default charset.
	 */
	public byte[] getData() { return text.getBytes(); }
	public String getIndentifier() { return "StoreTestEvent"; }
	public void processLoopback() { }
	public boolean isSynchronous() { return false; }
	/**
	 * 64 plus two per character, so "abc" gives 70.
	 */
	public long getHeapUsageEstimate() { return 64 + text.length() * 2L; }
	public boolean isFilterableEvent() { return true; }
	public boolean isDeleted() { return false; }
	public boolean isSupported(ReleaseIdentifiers identifier) { return true; }
	public int getId(ReleaseIdentifiers identifier) { return 1; }
	public boolean isProducerEvent() { return true; }
	public int getPriority() { return sDefaultPriority; }

	/**
	 * The field order here must match readExternal exactly, or stored events read back garbled.
	 */
	public void writeExternal(fEventOutputStream out) throws IOException
	{
		out.writeLong(key);
		out.writeLong(ttl);
		out.writeBoolean(persistent);
		out.writeString(text);
	}

	public void readExternal(fEventInputStream in) throws IOException
	{
		key = in.readLong();
		ttl = in.readLong();
		persistent = in.readBoolean();
		text = in.readString();
	}

	public static class Factory implements fBaseEventFactory
	{
		/**
		 * Returns a blank placeholder whatever the id; readExternal overwrites all four fields.
		 */
		public fBaseEvent getEvent(int theEventId) { return new StoreTestEvent(0, "", true, 0); }
		public fBaseEvent getKeepAlive() { return null; }
		public long getKeepAliveTime() { return 0; }
		public fBaseEvent getKeepAlive(fConnection theConnection) { return null; }
		public void write(fBaseEvent theEvent, fEventOutputStream theStream) throws IOException
		{
			// The id goes first so read can choose which event to build before reading the body.
			theStream.writeInt(theEvent.getId());
			theEvent.writeExternal(theStream);
		}
		public fBaseEvent read(fConnection theConnection, fOutOfBandEventHandler[] theHandlers) throws IOException
		{
			return read(theConnection.getInputStream());
		}
		public fBaseEvent read(fEventInputStream theStream) throws IOException
		{
			// Consumes the id int that write put in front of the body.
			fBaseEvent e = getEvent(theStream.readInt());
			e.readExternal(theStream);
			return e;
		}
		public void close() { }
		public boolean enableCompression() { return false; }
		public ReleaseIdentifiers getReleaseIdentifier() { return ReleaseIdentifiers.HIGHEST_SUPPORT_RELEASE; }
		public boolean isMulticastEnabled() { return false; }
	}
}
