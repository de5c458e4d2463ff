/*
 * Decodes a data group admin request, supported only for releases before R10_15_0_0, and refuses
 * to encode one. Reading keeps only the command. Every other field that the flag bits select is
 * consumed and discarded so the stream stays aligned for the frame check that follows.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.security.fAclList;
import com.zalvavio.foundation.security.login.ReleaseIdentifiers;

import java.io.IOException;

public class nDataGroupAdmin extends nSynchronous
{
	private int myCommand;

	public nDataGroupAdmin() {
		super(nEventFactory.DATA_GROUP_ADMIN);
	}

	@Override
	public boolean isSupported(ReleaseIdentifiers aVersion){
		return aVersion.isReleaseLessThan(ReleaseIdentifiers.R10_15_0_0);
	}

	/**
	 * Returns the name of the event
	 *
	 * @return the event name
	 */
	@Override
	public String getEventName()
	{
		return "Data Group Admin";
	}

	@Override
	protected void performWrite(fEventOutputStream aStream) throws IOException
	{
		// Always throws, so this event can only be received, never sent.
		throw new IOException("Unsupported event attempted to be serialized: "+getEventName());
	}

	@Override
	protected void performRead(fEventInputStream aStream) throws IOException
	{
		super.performRead(aStream);
		myCommand = aStream.readInt();
		// Flag bits: 1 is a string, 2 a counted list of groups, 4 a string, 0x10 one group, 0x20 a
		// counted list of strings and 0x40 a dictionary. They are read in that order, so flags
		// 0x12 read a count and that many groups, then one more group.
		int myFlags = aStream.readInt();

		if ((myFlags & 1) != 0)
			aStream.readString();

		if ((myFlags & 2) != 0)
		{
			int myLen = aStream.readInt();
			for (int i = 0; i < myLen; i++)
			{
				readExternalDataGroup(aStream);
			}
		}

		if ((myFlags & 4) != 0)
		{
			aStream.readString();
		}
		if ((myFlags & 0x10) != 0)
		{
			readExternalDataGroup(aStream);
		}
		if ((myFlags & 0x20) != 0)
		{
			int myLen = aStream.readInt();
			for (int i = 0; i < myLen; i++)
			{
				aStream.readString();
			}
		}
		if ((myFlags & 0x40) != 0)
		{
			fEventDictionary myDictionary = new fEventDictionary();
			myDictionary.readExternal(aStream);
		}
	}

	/**
	 * Groups nest recursively: a stream header, a long, a child count where each child has a
	 * boolean prefix (false for a stream, true for a group), then a byte and an ACL list.
	 */
	private void readExternalDataGroup(fEventInputStream aStream) throws IOException{
		readExternalDataStream(aStream);
		aStream.readLong();
		int myLength = aStream.readInt();
		for (int cX = 0; cX < myLength; cX++)
		{
			if (aStream.readBoolean() == false)
				readExternalDataStream(aStream);
			else
				readExternalDataGroup(aStream);
		}
		aStream.readByte();
		new fAclList().readExternal(aStream);
	}

	private void readExternalDataStream(fEventInputStream aStream) throws IOException{
		aStream.readString();
		aStream.readString();
		// Bit 1 of this byte marks one more string after the two fixed ones.
		int myFlags = aStream.readByte();
		if ((myFlags & 1) != 0){
			aStream.readString();
		}
	}

	public int getCommand()
	{
		return myCommand;
	}
}
