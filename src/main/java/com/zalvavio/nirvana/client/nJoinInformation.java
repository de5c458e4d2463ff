/*
 * Client-side view of join information that wraps a base-package nJoinInformation and forwards
 * every getter to it. The public constructor builds the wrapped object from the given values.
 */
package com.zalvavio.nirvana.client;

public class nJoinInformation
{
	private final com.zalvavio.nirvana.base.nJoinInformation myInformation;

	public nJoinInformation(String dest, int hop, String selector, boolean isSource, long lastEID, boolean allowsPurge, boolean isArchival)
	{
		myInformation = new com.zalvavio.nirvana.base.nJoinInformation(dest, hop, selector, isSource, lastEID, allowsPurge, isArchival);
	}

	/**
	 * The given base object is stored as is, so the getters read from that same instance.
	 */
	protected nJoinInformation(com.zalvavio.nirvana.base.nJoinInformation info)
	{
		myInformation = info;
	}

	public String getDestination()
	{
		return myInformation.getDestination();
	}

	public String getSource()
	{
		return myInformation.getSource();
	}

	public String getSelector()
	{
		return myInformation.getSelector();
	}

	public int getHopCount()
	{
		return myInformation.getHopCount();
	}

	public long getLastEID()
	{
		return myInformation.getLastEID();
	}

	public boolean isSource()
	{
		return myInformation.isSource();
	}

	public boolean allowPurgeRequests()
	{
		return myInformation.allowPurgeRequests();
	}
	
	public boolean isArchival()
	{
		return myInformation.isArchival();
	}
}
