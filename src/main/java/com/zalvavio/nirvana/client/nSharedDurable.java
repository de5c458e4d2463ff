package com.zalvavio.nirvana.client;

/**
 * Shared durable event stream<br>
 * <br>
 * A shared durable will store events on behalf of a durable subscription until
 * that subscription delivers them to a subscriber, or the subscription is
 * deleted. When a persistent subscription is deleted, the shared durable that
 * it uses will also be deleted.
 * 
 *
 */
public class nSharedDurable extends nIndexedDurable
{
	/**
	 * Package-private, so shared durables are only created inside this package; all arguments pass
	 * unchanged to the indexed durable.
	 */
	nSharedDurable(nChannel ch, String name, long sessionID, long storeID, boolean active, long backName, String hash)
	{
		super(ch, name, sessionID, storeID, active, backName, hash);
	}

	/**
	 * Always true, which is what distinguishes this durable from other indexed durables.
	 */
	@Override
	public boolean isShared()
	{
		return true;
	}
}
