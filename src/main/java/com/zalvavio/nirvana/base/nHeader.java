/*
 * Holds the header fields of a published event, writes and reads them in one fixed binary layout,
 * and answers dictionary and selector lookups by mapping JMS header names to field values.
 * getObjectKeys decides which names are present and getObjectFromString turns each one into an
 * Integer, Long or String; convertToDictionary, getDictionary and toString all go through these
 * two methods. The setters of the private fields go through checkReadOnly, and getClone gives a
 * copy with the read-only flag cleared. readExternal overwrites every serialised field, so the
 * write order and the read order must stay identical.
 */
package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.base.fMissingKeyHandler;
import com.zalvavio.foundation.base.fRuntime;
import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.utils.fStringByteConverter;

import java.io.IOException;

/**
 * The message header of a published event (client/nEventAttributes is its public view).
 * It is also the missing-key handler of the event dictionary, so a selector can name the
 * header fields by their JMS names (JMSMessageID, JMSPriority, ...).
 */
public class nHeader implements fExternalable, fMissingKeyHandler, Cloneable
{
	/**
	 * These names are the keys that getObjectKeys returns and getObjectFromString accepts; a
	 * lookup must match them exactly, because String.equals is case sensitive.
	 */
	public static final String JMS_MESSAGE_ID = "JMSMessageID";
	public static final String JMS_CORRELATION_ID = "JMSCorrelationID";
	public static final String JMS_TYPE = "JMSType";
	public static final String JMS_PRIORITY = "JMSPriority";
	public static final String JMS_DELIVERY_MODE = "JMSDeliveryMode";
	public static final String JMS_TIMESTAMP = "JMSTimestamp";
	public static final String JMS_EXPIRATION = "JMSExpiration";

	/** JMS delivery modes, as JMSDeliveryMode compares them */
	public static final byte NON_PERSISTENT = 1;
	public static final byte PERSISTENT = 2;

	// Flag bits of the boolean fields on the wire
	private static final int REGISTERED = 1;
	/**
	 * Each flag is its own bit, so writeExternal can OR them into one int; for example, registered
	 * plus compressed gives 1 | 4 = 5.
	 */
	private static final int ALLOW_MERGE = 2;
	private static final int COMPRESSED = 4;
	private static final int DELTA = 8;
	private static final int REDELIVERED = 16;
	/**
	 * This bit is set when mySubNames is non-null rather than from a boolean field, and it tells
	 * readExternal that a name list follows the byte arrays.
	 */
	private static final int SUB_NAMES = 32;

	/**
	 * A timestamp or expiration of zero counts as unset: getObjectKeys leaves the name out and
	 * getObjectFromString returns null for it.
	 */
	public long myTimestamp;
	public long myExpiration;
	public byte[] myCorrelationId;
	public byte[] myMessageId;
	public byte[] myType;
	public byte[] myDestination;
	public byte[] myApplicationId;
	public byte[] myUserId;
	public byte[] myReplyToName;
	public byte[] myPubName;
	public byte[] myPubHost;
	public byte[] mySubName;
	public byte[] mySubHost;
	public int mySubId;
	public byte[] myJoinChannel;
	public byte[] myJoinRealm;
	public byte[] myJoinPath;
	public long myJoinEID;
	public byte[] myDeadEventChannel;
	public long myDeadEID;
	/**
	 * The redelivered flag travels as the REDELIVERED bit and redeliveredCount as its own int, so
	 * both survive a write and read.
	 */
	public boolean redelivered;
	public int redeliveredCount;

	/** Priority of an event without a header, see nBasePublishEvent.getPriority */
	private byte myPriority = 4;
	/**
	 * The delivery mode defaults to 0, which is neither mode, so JMSDeliveryMode stays out of the
	 * keys until it is set to 1 or 2.
	 */
	private byte myDeliveryMode;
	private byte myMessageType;
	private byte myReplyType;
	private boolean isRegistered;
	private boolean isAllowMerge;
	private boolean isCompressed;
	private boolean isDelta;
	/**
	 * isReadOnly is not serialised, so readExternal leaves a header's read-only state as it was
	 * before the read.
	 */
	private boolean isReadOnly;
	private String[] mySubNames;

	/**
	 * When the flag is set this always logs, but it throws only when
	 * fRuntime.sThrowErrorOnReadOnly is on; otherwise the calling setter goes ahead and the write
	 * still happens.
	 */
	private void checkReadOnly()
	{
		if (isReadOnly)
		{
			nConstants.logger.log("Error: Read Only flag set");
			if (fRuntime.sThrowErrorOnReadOnly)
				throw new Error("Read Only flag set");
		}
	}

	public byte[] getMessageId()
	{
		return myMessageId;
	}

	public void setMessageId(byte[] messageId)
	{
		checkReadOnly();
		myMessageId = messageId;
	}

	public byte getPriority()
	{
		return myPriority;
	}

	public void setPriority(byte priority)
	{
		checkReadOnly();
		myPriority = priority;
	}

	public byte getDeliveryMode()
	{
		return myDeliveryMode;
	}

	public void setDeliveryMode(byte deliveryMode)
	{
		checkReadOnly();
		myDeliveryMode = deliveryMode;
	}

	public byte getMessageType()
	{
		return myMessageType;
	}

	public void setMessageType(byte messageType)
	{
		checkReadOnly();
		myMessageType = messageType;
	}

	public byte getReplyType()
	{
		return myReplyType;
	}

	public void setReplyType(byte replyType)
	{
		checkReadOnly();
		myReplyType = replyType;
	}

	public byte[] getType()
	{
		return myType;
	}

	public byte[] getPubName()
	{
		return myPubName;
	}

	public byte[] getPubHost()
	{
		return myPubHost;
	}

	public long getTimestamp()
	{
		return myTimestamp;
	}

	public byte[] getSubName()
	{
		return mySubName;
	}

	public void setSubName(byte[] name)
	{
		checkReadOnly();
		mySubName = name;
	}

	public void setSubNames(String[] names)
	{
		checkReadOnly();
		mySubNames = names;
	}

	public boolean isRegistered()
	{
		return isRegistered;
	}

	public void setRegistered(boolean registered)
	{
		checkReadOnly();
		isRegistered = registered;
	}

	public boolean isAllowedMerge()
	{
		return isAllowMerge;
	}

	public void setAllowMerge(boolean allowMerge)
	{
		checkReadOnly();
		isAllowMerge = allowMerge;
	}

	public boolean isCompressed()
	{
		return isCompressed;
	}

	public void setCompressed(boolean compressed)
	{
		checkReadOnly();
		isCompressed = compressed;
	}

	public boolean isDelta()
	{
		return isDelta;
	}

	/**
	 * setReadOnly does not call checkReadOnly, so it can always clear the flag again.
	 */
	public void setReadOnly(boolean readOnly)
	{
		isReadOnly = readOnly;
	}

	/**
	 * @return a new dictionary holding the header fields under their JMS names
	 */
	public fEventDictionary getDictionary()
	{
		// Each call builds a new dictionary, so changes to it do not reach this header.
		fEventDictionary dictionary = new fEventDictionary();
		convertToDictionary(dictionary);
		return dictionary;
	}

	/**
	 * Puts every header field that is set into the dictionary, under its JMS name.
	 */
	public void convertToDictionary(fEventDictionary dictionary)
	{
		// Keys come from getObjectKeys, so unset fields never reach the dictionary.
		for (Object key : getObjectKeys())
		{
			dictionary.put((String) key, getObjectFromString((String) key));
		}
	}

	/**
	 * @return the JMS names of the header fields that are set
	 */
	@Override
	public Vector getObjectKeys()
	{
		Vector<String> keys = new Vector<String>();
		if (myMessageId != null)
			keys.add(JMS_MESSAGE_ID);
		if (myCorrelationId != null)
			keys.add(JMS_CORRELATION_ID);
		if (myType != null)
			keys.add(JMS_TYPE);
		// JMSPriority is always listed, because the priority has a default value and no unset
		// state.
		keys.add(JMS_PRIORITY);
		// Only the two known modes add the key; any other byte, including the default 0, leaves it
		// out.
		if (myDeliveryMode == PERSISTENT || myDeliveryMode == NON_PERSISTENT)
			keys.add(JMS_DELIVERY_MODE);
		if (myTimestamp != 0)
			keys.add(JMS_TIMESTAMP);
		if (myExpiration != 0)
			keys.add(JMS_EXPIRATION);
		return keys;
	}

	/**
	 * @return the value of the header field with this JMS name, or null
	 */
	@Override
	public Object getObjectFromString(String key)
	{
		// Each comparison calls equals on the constant, so a null key matches nothing and the
		// method returns null.
		if (JMS_MESSAGE_ID.equals(key))
			return toString(myMessageId);
		if (JMS_CORRELATION_ID.equals(key))
			return toString(myCorrelationId);
		if (JMS_TYPE.equals(key))
			return toString(myType);
		// The priority byte is boxed as an Integer; a fresh header gives 4.
		if (JMS_PRIORITY.equals(key))
			return Integer.valueOf(myPriority);
		if (JMS_DELIVERY_MODE.equals(key))
		{
			// The mode is given as a name, not a number: 2 gives "PERSISTENT", 1 gives
			// "NON_PERSISTENT", and anything else gives null.
			if (myDeliveryMode == PERSISTENT)
				return "PERSISTENT";
			if (myDeliveryMode == NON_PERSISTENT)
				return "NON_PERSISTENT";
			return null;
		}
		if (JMS_TIMESTAMP.equals(key))
			return myTimestamp != 0 ? Long.valueOf(myTimestamp) : null;
		if (JMS_EXPIRATION.equals(key))
			return myExpiration != 0 ? Long.valueOf(myExpiration) : null;
		// Any other name gives null, and this is how the event dictionary sees a key that the
		// header does not have.
		return null;
	}

	@Override
	public Object getObjectFromBytes(byte[] bytes)
	{
		// The key arrives as bytes, is converted to a String and then goes through the same
		// lookup; null bytes give null.
		return bytes == null ? null : getObjectFromString(fStringByteConverter.convert(bytes));
	}

	private static String toString(byte[] value)
	{
		// This static overload converts a field to text and is separate from the Object.toString
		// override below; null stays null.
		return value == null ? null : fStringByteConverter.convert(value);
	}

	/**
	 * @return a copy of this header that can be changed
	 */
	public nHeader getClone()
	{
		try
		{
			// Object.clone copies field by field, so the copy's byte[] fields refer to the same
			// arrays as this header.
			nHeader copy = (nHeader) clone();
			// The copy always starts writable, even when this header is read-only, so its setters
			// pass checkReadOnly.
			copy.isReadOnly = false;
			if (mySubNames != null)
				copy.mySubNames = mySubNames.clone();
			return copy;
		}
		catch (CloneNotSupportedException e)
		{
			// nHeader is Cloneable
			return null;
		}
	}

	/**
	 * The index in this array gives both the presence bit and the write order of each field;
	 * readExternal assigns fields[0] to fields[14] in the same order, so any change here must be
	 * made there as well.
	 */
	private byte[][] byteFields()
	{
		return new byte[][] { myCorrelationId, myMessageId, myType, myDestination, myApplicationId, myUserId,
				myReplyToName, myPubName, myPubHost, mySubName, mySubHost, myJoinChannel, myJoinRealm, myJoinPath,
				myDeadEventChannel };
	}

	/**
	 * Layout: priority, delivery mode, message type, reply type, flags, presence bits of the
	 * byte[] fields, the longs and ints, each present byte[] field in byteFields() order, then
	 * the subscriber names if flagged.
	 */
	@Override
	public void writeExternal(fEventOutputStream out) throws IOException
	{
		// Four single bytes come first, in the order that readExternal reads them back.
		out.writeByte(myPriority);
		out.writeByte(myDeliveryMode);
		out.writeByte(myMessageType);
		out.writeByte(myReplyType);
		int flags = 0;
		if (isRegistered)
			flags |= REGISTERED;
		if (isAllowMerge)
			flags |= ALLOW_MERGE;
		if (isCompressed)
			flags |= COMPRESSED;
		if (isDelta)
			flags |= DELTA;
		if (redelivered)
			flags |= REDELIVERED;
		if (mySubNames != null)
			flags |= SUB_NAMES;
		// Booleans travel packed into one int rather than as separate bytes.
		out.writeInt(flags);
		byte[][] fields = byteFields();
		int present = 0;
		for (int i = 0; i < fields.length; i++)
		{
			// Bit i marks that field i is present; with only the message id (index 1) and the type
			// (index 2) set, present = 2 | 4 = 6.
			if (fields[i] != null)
				present |= (1 << i);
		}
		out.writeInt(present);
		out.writeLong(myTimestamp);
		out.writeLong(myExpiration);
		out.writeLong(myJoinEID);
		out.writeLong(myDeadEID);
		out.writeInt(mySubId);
		out.writeInt(redeliveredCount);
		// Only present arrays are written, so an absent field costs no bytes beyond its zero bit.
		for (byte[] field : fields)
		{
			if (field != null)
				out.writeByteArray(field);
		}
		if (mySubNames != null)
		{
			// The count goes first so the reader knows how many strings follow.
			out.writeInt(mySubNames.length);
			for (String name : mySubNames)
				out.writeString(name);
		}
	}

	@Override
	public void readExternal(fEventInputStream in) throws IOException
	{
		// Every read here mirrors a write in writeExternal, in the same order.
		myPriority = in.readByte();
		myDeliveryMode = in.readByte();
		myMessageType = in.readByte();
		myReplyType = in.readByte();
		// Bits that match no flag are ignored.
		int flags = in.readInt();
		isRegistered = (flags & REGISTERED) != 0;
		isAllowMerge = (flags & ALLOW_MERGE) != 0;
		isCompressed = (flags & COMPRESSED) != 0;
		isDelta = (flags & DELTA) != 0;
		redelivered = (flags & REDELIVERED) != 0;
		int present = in.readInt();
		myTimestamp = in.readLong();
		myExpiration = in.readLong();
		myJoinEID = in.readLong();
		myDeadEID = in.readLong();
		mySubId = in.readInt();
		redeliveredCount = in.readInt();
		// The 15 slots must equal the number of arrays in byteFields, because the presence bits
		// are indexed the same way.
		byte[][] fields = new byte[15][];
		for (int i = 0; i < fields.length; i++)
		{
			// A cleared bit leaves that slot null, so the field reads back as null.
			if ((present & (1 << i)) != 0)
				fields[i] = in.readByteArray();
		}
		myCorrelationId = fields[0];
		myMessageId = fields[1];
		myType = fields[2];
		myDestination = fields[3];
		myApplicationId = fields[4];
		myUserId = fields[5];
		myReplyToName = fields[6];
		myPubName = fields[7];
		myPubHost = fields[8];
		mySubName = fields[9];
		mySubHost = fields[10];
		myJoinChannel = fields[11];
		myJoinRealm = fields[12];
		myJoinPath = fields[13];
		myDeadEventChannel = fields[14];
		// Resetting to null stops names from an earlier read from surviving when the SUB_NAMES bit
		// is clear.
		mySubNames = null;
		if ((flags & SUB_NAMES) != 0)
		{
			mySubNames = new String[in.readInt()];
			for (int i = 0; i < mySubNames.length; i++)
				mySubNames[i] = in.readString();
		}
	}

	@Override
	public String toString()
	{
		// A fresh header prints as "  Header: JMSPriority=4" followed by a newline, because
		// priority is its only set field.
		StringBuilder buffer = new StringBuilder("  Header:");
		for (Object key : getObjectKeys())
		{
			buffer.append(' ').append(key).append('=').append(getObjectFromString((String) key));
		}
		// The publisher name and host are not dictionary keys, so they are added to the text
		// separately.
		if (myPubName != null)
			buffer.append(" pubName=").append(toString(myPubName));
		if (myPubHost != null)
			buffer.append(" pubHost=").append(toString(myPubHost));
		return buffer.append('\n').toString();
	}
}
