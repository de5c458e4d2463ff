/*
 * Modify-channel event: the superclass carries the existing attributes' id, and this class adds a
 * channel type and a full replacement nChannelAttributes. The type int and then the new attributes
 * are serialised after the superclass fields, in the same order both ways.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.nChannelAttributes;

import java.io.IOException;

public class nChangeAttributes extends nCachedChannelAttributes {
	public static int TXCHAN = 1;
	public static int USERCHAN = 2;
	private nChannelAttributes myNewAttrib;
	/**
	 * Starts at 2, the same value as USERCHAN, unless the three-argument constructor sets it.
	 */
	private int myChanType = 2;

	public nChangeAttributes() {
		super(nEventFactory.MOD_CHANNEL);
	}

	public int getChanType() {
		return myChanType;
	}

	public nChangeAttributes(nChannelAttributes oldAttrib, nChannelAttributes newAttrib) {
		// Only the old attributes' unique id is kept; the old object itself is not stored.
		super(nEventFactory.MOD_CHANNEL, oldAttrib.getUniqueId());
		myNewAttrib = newAttrib;
	}

	public nChangeAttributes(nChannelAttributes oldAttrib, nChannelAttributes newAttrib, int chanType) {
		super(nEventFactory.MOD_CHANNEL, oldAttrib.getUniqueId());
		myChanType = chanType;
		myNewAttrib = newAttrib;
	}

	public nChannelAttributes getNewAttributes() {
		return myNewAttrib;
    }
    
	public String getEventName()
	{
		return "Modify Channel";
	}

	protected void performRead(fEventInputStream in) throws IOException
	{
		super.performRead(in);
		myChanType = in.readInt();
		// Reading always builds new attributes; writing needs myNewAttrib set, so an event made
		// with the no-argument constructor has to be read before it is written.
		myNewAttrib = new nChannelAttributes();
		myNewAttrib.readExternal(in);
	}

	protected void performWrite(fEventOutputStream out) throws IOException
	{
		super.performWrite(out);
		out.writeInt(myChanType);
		myNewAttrib.writeExternal(out);
	}
}
