package com.zalvavio.nirvana.client;

/**
 * An Exclusive durable subscription, in comparison with a
 * {@link nSharedDurable} which has multiple {@link nSession}s associated with
 * it, a Exclusive durable is a durable subscription which can only have 1
 * active
 * associated {@link nSession}/nConsumer.
 * 
 * @see {@link nBaseTopicDurable}
 */
public class nExclusiveDurable extends nBaseTopicDurable
{

	
	nExclusiveDurable(nChannel chnl, String dname, long timeout, long priority, boolean isPriority, long subid)
	{
		// An exclusive durable always passes an empty string for the last argument of the
		// superclass constructor.
		super(chnl, dname, timeout, priority, isPriority, subid,"");
	}

	/**
	 * Creates and returns an nDurableViewer for this nExclusiveDurable. This will 
	 * give access over the contents of the underlying durable
	 */
	@SuppressWarnings("deprecation")
	public nDurableViewer createViewer() throws nUnexpectedResponseException, nSessionPausedException,
			nUnknownRemoteRealmException, nIllegalArgumentException, nSessionNotConnectedException,
			nIllegalChannelMode, nRequestTimedOutException, nChannelNotFoundException,
			nSecurityException, nSelectorParserException

	{
		// The viewer is built over this durable and reads its underlying contents.
		return new nBaseDurableViewer(this);
	}
}
