package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.nirvana.base.nSubscriptionAttributes;

/**
 * Allows a user to find the specified channel names and add a subscription to
 * each.
 * 
 */
public class nFindAndSubscribe extends nBaseBatchedChannel
{
	/**
	 * Kept only locally; it is not part of the serialized form of this event.
	 */
	private Object[] originalAttributes;

	/**
	 * Constructs an instance of nFindAndSubscribe
	 */
	public nFindAndSubscribe()
	{
		super(nEventFactory.FIND_SUBSCRIBE);
	}

	/**
	 * Constructor
	 * 
	 * @param subscriptionAttributes
	 *            The attributes of the subscriptions requested
	 */
	public nFindAndSubscribe(nSubscriptionAttributes[] subscriptionAttributes)
	{
		this(subscriptionAttributes, null);
	}

	/**
	 * Constructor
	 * 
	 * @param subscriptionAttributes
	 *            The attributes of the subscriptions requested
	 * @param originalAttributes
	 *            The original channel name array
	 */
	public nFindAndSubscribe(nSubscriptionAttributes[] subscriptionAttributes, Object[] originalAttributes)
	{
		// Chains to the no-argument constructor so the event id is always FIND_SUBSCRIBE.
		this();
		myRequestAttributes = subscriptionAttributes;
		this.originalAttributes = originalAttributes;
	}

	/**
	 * Gets the attributes of the subscriptions requested
	 * 
	 * @return The attributes of the subscriptions requested
	 */
	public nSubscriptionAttributes[] getSubscriptionAttributes()
	{
		// The cast only holds while the request attributes were set as nSubscriptionAttributes, as
		// the constructors and setter do.
		return (nSubscriptionAttributes[]) getRequestAttributes();
	}

	public fExternalable[] getRequestAttributes(int pSize)
	{
		return new nSubscriptionAttributes[pSize];
	}
	
	public fExternalable getRequestAttribute()
	{
		return new nSubscriptionAttributes();
	}

	/**
	 * Despite its name this stores the response attributes, not the request attributes.
	 */
	public void setAttributes(fExternalable[] pAttributes)
	{
		super.setResponseAttributes(pAttributes);
	}

	/**
	 * Sets the attributes of the subscriptions requested
	 * 
	 * @param subscriptionAttributes
	 *            The attributes of the subscriptions requested
	 */
	public void setSubscriptionAttributes(nSubscriptionAttributes[] subscriptionAttributes)
	{
		super.setRequestAttributes(subscriptionAttributes);
	}

	/**
	 * Gets the original channel name array
	 * 
	 * @return The original channel name array
	 */
	public Object[] getOriginalAttributes()
	{
		return originalAttributes;
	}

	/* (non-Javadoc)
	 * @see com.zalvavio.foundation.io.fBaseEvent#getEventName()
	 */
	public String getEventName()
	{
		return "Find and Subscribe";
	}
}
