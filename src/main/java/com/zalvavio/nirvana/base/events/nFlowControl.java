package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

/**
 * In paused mode a controlling client can ask a server to begin flow control.
 * the server will then stop sending events to all non-flowcontroller clients
 * until capacity is regained.
 * 
 */
public class nFlowControl extends nEvent
{
	/**
	 * Turns flow control off for the requested channel
	 */
	public static final byte XON = 1;

	/**
	 * Turns flow control on for the requested channel
	 */
	public static final byte XOFF = 0;

	/**
	 * Finds out if multicast is active on the requested channel
	 */
	public static final byte MULTICAST = 2;

	private byte myFlag;
	private long myChannelId;

	/**
	 * Constructs an instance of nFlowControl
	 */
	public nFlowControl()
	{
		super(nEventFactory.USER_FLOW_CONTROL);
	}

	/**
	 * Constructor
	 * 
	 * @param pChannelId
	 *            The channel ID
	 * @param pFlag
	 *            The request type
	 */
	public nFlowControl(long pChannelId, byte pFlag)
	{
		super(nEventFactory.USER_FLOW_CONTROL);
		myFlag = pFlag;
		myChannelId = pChannelId;
	}

	/**
	 * Gets if flow control is turned on
	 * 
	 * @return True if flow control is on
	 */
	public boolean isFlowOn()
	{
		// Only XON counts as on; XOFF, MULTICAST and any other value all return false.
		if (myFlag == XON)
		{
			return true;
		}
		return false;
	}

	/**
	 * The flag associated with this message
	 * 
	 * @return The flag
	 */
	public byte getFlag()
	{
		return myFlag;
	}

	/**
	 * Gets the channel ID associated with this event
	 * 
	 * @return The channel ID
	 */
	public long getChannelId()
	{
		return myChannelId;
	}

	/* (non-Javadoc)
	 * @see com.zalvavio.foundation.io.fBaseEvent#getEventName()
	 */
	public String getEventName()
	{
		return "Flow Control";
	}

	/**
	 * Flag byte then channel id; the order must match performWrite.
	 */
	protected void performRead(fEventInputStream in) throws IOException
	{
		myFlag = in.readByte();
		myChannelId = in.readLong();
	}

	protected void performWrite(fEventOutputStream out) throws IOException
	{
		out.writeByte(myFlag);
		out.writeLong(myChannelId);
	}
}
