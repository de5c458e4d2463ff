package com.zalvavio.nirvana.client;

import com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers.nSubscriptionAttributesFriend;

/**
 * nSubscriptionAttributes the attributes of a subscription.
 * To get the status of the subscription use the wasSuccessful() method,
 * if this returns false you can get the reason from the getException() method.
 * 
 *
 */
public final class nSubscriptionAttributes extends nSubscriptionAttributesFriend
{
	private String myChannelName;
	private String mySelector;
	private long myEID;
	private nEventListener myCallback;
	private nChannel myChannel;
	private nBaseClientException myException;

	public nSubscriptionAttributes(String channelName, String filter, long eid, nEventListener cb) throws nIllegalArgumentException
	{
		// Only the channel name is required; filter and callback may be null.
		if (channelName == null) 
			throw new nIllegalArgumentException("Channel name cannot be null");
		this.myEID = eid;
		this.mySelector = filter;
		this.myChannelName = channelName;
		this.myCallback = cb;		
	}

	/**
	 * Returns the Channel name held in the attributes
	 * 
	 * @return the Channel name held in the attributes
	 */
	public String getChannelName()
	{
		return this.myChannelName;
	}

	/**
	 * returns the selector used in this subscription
	 * 
	 * @return the selector used in this subscription
	 */
	public String getSelector()
	{
		return this.mySelector;
	}

	/**
	 * returns the event id passed in
	 * 
	 * @return the event id passed in
	 */
	public long getEID()
	{
		return this.myEID;
	}

	/**
	 * Returns the current listener which handles events
	 * @return current listener
	 */
	@Override
	public nEventListener getListener()
	{
		return myCallback;
	}

	/**
	 * To determine if the connection was successful. If this returns true, then you can use getChannel(), if false
	 * then use getException()
	 * 
	 * @return true if the connect was successful
	 */
	public boolean wasSuccessful()
	{
		// Success is inferred solely from a channel having been set; the exception field is not
		// consulted.
		return (this.myChannel != null);
	}

	/**
	 * Returns the nChannel object used for the subscription, if it was successful
	 * 
	 * @return the nChannel object used for the subscription, if it was successful, null otherwise
	 */
	public nChannel getChannel()
	{
		return this.myChannel;
	}

	/**
	 * Returns the nBaseClientException if there was an error with the subscription
	 * 
	 * @return the error with the subscription, if any
	 */
	public nBaseClientException getException()
	{
		return this.myException;
	}

	/**
	 * Sets the nChannel object used
	 * 
	 * @param myChannel the channel used for the subscription
	 */
	@Override
	protected void setChannel(nChannel myChannel)
	{
		// Called from the friend superclass once the subscription outcome is known.
		this.myChannel = myChannel;
	}

	/**
	 * Sets the nBaseClientException if there was an error connecting to the Channel
	 * 
	 * @param myException the error that occurred
	 */
	@Override
	protected void setException(nBaseClientException myException)
	{
		this.myException = myException;
	}
}
