/*
 * Carries an acknowledgement for a named subscription: one acked event id, a name id, and
 * optionally a name and a list of individually acked ids. On the wire the parent's fields are
 * followed by two longs, a padding byte, a flag byte and then the optional name and id list, so
 * performRead must consume exactly what performWrite produces.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.nChannelAttributes;

import java.io.IOException;

public class nAckEvent extends nCachedChannelAttributes
{
	private long myAckedEID;
	private long myUniqueId;
	private String myName;
	private long[] myAckedEIDs;
	private boolean isAckIndividual;
	private boolean isCommit;
	private boolean isJoin;
	public nAckEvent()
	{
		super(nEventFactory.ACK_NAMEDSUB);
		myAckedEID = 0;
		myName = null;
		myAckedEIDs = null;
		isAckIndividual = false;
		isCommit = true;
		isJoin = false;
	}

	public nAckEvent(long anEID)
	{
		// Uses -1 as the channel attributes id and leaves the name id, id list and the individual
		// and join flags at their defaults.
		super(nEventFactory.ACK_NAMEDSUB, -1L);
		isCommit = true;
		myAckedEID = anEID;
	}

	public nAckEvent(nChannelAttributes aChan, long anEID, long aUniqueId, boolean commit)
	{
		this(aChan,anEID,aUniqueId,null,false, commit);
	}

	public nAckEvent(nChannelAttributes aChan, long anEID, long aUniqueId, long[] individualEventIds, boolean multipleAck, boolean commit)
	{
		this(aChan.getUniqueId(),anEID,aUniqueId,individualEventIds,multipleAck,commit);
	}

	public nAckEvent(long channelAttributesId, long anEID, long aUniqueId, long[] individualEventIds, boolean multipleAck, boolean commit)
	{
		super(nEventFactory.ACK_NAMEDSUB,channelAttributesId);
		myAckedEID = anEID;
		myUniqueId = aUniqueId;
		myAckedEIDs = individualEventIds;
		// When the single id is -1 but a list is given, the last entry becomes the acked id; for
		// ids {5, 9, 12} getEID() returns 12.
		if(myAckedEID == -1 && myAckedEIDs != null && myAckedEIDs.length > 0)
		{
			myAckedEID = myAckedEIDs[myAckedEIDs.length -1];
		}
		isAckIndividual = multipleAck;
		isCommit = commit;
	}

	public boolean isCommit()
	{
		return isCommit;
	}

	public long getEID()
	{
		return myAckedEID;
	}

	public long[] getEIDs()
	{
		return myAckedEIDs;
	}

	public boolean isAckIndividual()
	{
		return isAckIndividual;
	}

	public long getNameId()
	{
		return myUniqueId;
	}

	public void setNameId(long uniqueId)
	{
		myUniqueId = uniqueId;
	}

	public String getName()
	{
		return myName;
	}

	public void setName(String name)
	{
		myName = name;
	}

	public boolean isJoin()
	{
		return isJoin;
	}

	public void setJoin(boolean isJoin)
	{
		this.isJoin = isJoin;
	}

	protected void performRead(fEventInputStream aStream) throws IOException
	{
		super.performRead(aStream);
		myAckedEID = aStream.readLong();
		myUniqueId = aStream.readLong();
		// Skips the padding byte that performWrite always writes as zero.
		aStream.readByte();
		byte fieldIndicator = aStream.readByte();
		isSync = (fieldIndicator & 2) != 0;
		// Bits 8 and 16 are inverted: a set bit means not individual and not commit, so a flag
		// byte of 0 reads as individual and commit.
		isAckIndividual = (fieldIndicator & 8) == 0;
		isCommit = (fieldIndicator & 0x10) == 0;
		isJoin = (fieldIndicator & 0x20) != 0;
		if ((fieldIndicator & 1) != 0)
		{
			myName = aStream.readString();
		}
		if((fieldIndicator & 4) != 0)
		{
			myAckedEIDs = aStream.readLongArray();
		}
	}

	public String getEventName()
	{
		return "Ack Event";
	}

	protected void performWrite(fEventOutputStream aStream) throws IOException
	{
		super.performWrite(aStream);
		aStream.writeLong(myAckedEID);
		aStream.writeLong(myUniqueId);
		aStream.writeByte((byte) 0);
		// Bit layout is 1 name present, 2 sync, 4 id list present, 8 not individual, 16 not
		// commit, 32 join; an individual commit ack with only an id list gives a byte of 4.
		byte fieldIndicator = 0;
		if (myName != null)
		{
			fieldIndicator += 1;
		}
		if (isSync)
		{
			fieldIndicator += 2;
		}
		if(myAckedEIDs != null)
		{
			fieldIndicator += 4;
		}
		if (isAckIndividual == false)
		{
			fieldIndicator += 8;
		}
		if(isCommit == false)
		{
			fieldIndicator += 16;
		}
		if(isJoin)
		{
			fieldIndicator += 32;
		}
		aStream.writeByte(fieldIndicator);
		if (myName != null)
		{
			aStream.writeString(myName);
		}
		if(myAckedEIDs != null)
		{
			aStream.writeLongArray(myAckedEIDs);
		}
	}
}
