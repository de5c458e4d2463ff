/*
 * Describes a join from a primary channel to a destination channel, with a hop count, a selector,
 * and routing, purge, archival and interest-manager flags. On the wire the parent's fields are
 * followed by the hop count, a flag byte, the selector and the destination's own externalized
 * form, and performRead reads them back in that same order.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.nChannelAttributes;
import com.zalvavio.nirvana.base.nConstants;

import java.io.IOException;

public class nAddJoin extends nCachedChannelAttributes
{
	private boolean canRoute;
	private boolean allowPurge;
	private String mySelector;
	private int myHopCount;
	private nChannelAttributes myDestination;
	private boolean isArchival;
	private boolean requestedFromInterestManager;

	public nAddJoin()
	{
		super(nEventFactory.ADD_JOIN);
		// The no-argument form, used before performRead fills the fields, starts with the
		// interest-manager flag cleared.
		requestedFromInterestManager = false;
	}

	public nAddJoin(nChannelAttributes primaryChannel, nChannelAttributes joinedChannel, int hopCount, boolean allowRouting, String selector, boolean canPurge, boolean isArchivalJoin)
	{
		// The primary channel contributes only its unique id here; its name is used in the log
		// messages below.
		super(nEventFactory.ADD_JOIN, primaryChannel.getUniqueId());
		requestedFromInterestManager = false;

		if(joinedChannel == null)
		{
			// A null destination is logged but construction carries on.
			nConstants.logger.error("Null destination for join on " + primaryChannel.getName());
		}

		try
		{
			myDestination = joinedChannel;
		}
		catch (Exception e)
		{
			nConstants.logger.error("Error occurred while adding join on :" + primaryChannel.getName() + " : " + e.toString());
		}
		mySelector = selector;
		myHopCount = hopCount;
		canRoute = allowRouting;
		allowPurge = canPurge;
		isArchival = isArchivalJoin;
	}

	public boolean isRequestFromInterestManager()
	{
		return requestedFromInterestManager;
	}

	public void setRequestedFromInterestManager(boolean flag)
	{
		requestedFromInterestManager = flag;
	}

	public boolean isArchival()
	{
		return isArchival;
	}

	public void setArchival(boolean isArchival)
	{
		this.isArchival = isArchival;
	}

	public int getHopCount()
	{
		return myHopCount;
	}

	public boolean canRoute()
	{
		return canRoute;
	}

	public String getSelector()
	{
		return mySelector;
	}

	public nChannelAttributes getDestination()
	{
		return myDestination;
	}

	public boolean allowPurge()
	{
		return allowPurge;
	}

	public String getEventName()
	{
		return "Add Join";
	}

	protected void performRead(fEventInputStream aStream) throws IOException
	{
		super.performRead(aStream);
		myHopCount = aStream.readInt();
		byte fieldIndicator = aStream.readByte();
		canRoute = false;
		allowPurge = false;
		canRoute = (fieldIndicator & 1) != 0;
		allowPurge = (fieldIndicator & 2) != 0;
		isArchival = (fieldIndicator & 4) != 0;
		// Flag bits are 1 routing, 2 purge, 4 archival, 8 requested from the interest manager; a
		// byte of 5 means routing and archival.
		requestedFromInterestManager = (fieldIndicator & 8) != 0;
		mySelector = aStream.readString();
		// A fresh attributes object is built and filled from the stream, replacing any destination
		// held before the read.
		myDestination = new nChannelAttributes();
		myDestination.readExternal(aStream);
	}

	protected void performWrite(fEventOutputStream aStream) throws IOException
	{
		super.performWrite(aStream);
		aStream.writeInt(myHopCount);
		byte fieldIndicator = 0;
		if (canRoute == true)
		{
			fieldIndicator += 1;
		}
		if (allowPurge == true)
		{
			fieldIndicator += 2;
		}
		if (isArchival == true)
		{
			fieldIndicator += 4;
		}
		if (requestedFromInterestManager)
		{
			fieldIndicator += 8;
		}
		aStream.writeByte(fieldIndicator);
		aStream.writeString(mySelector);
		// The destination goes last, matching performRead, which reads it after the selector.
		myDestination.writeExternal(aStream);
	}
}
