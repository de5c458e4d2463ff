package com.zalvavio.nirvana.client;

/**
 * Permission enum for which the channel access rights can be specified.
 *
 */
public enum nChannelStorePermission
{
	/**Grants the specified IDs the manage permissions*/
	MANAGE(7L),

	/**Grants the specified IDs all permissions*/
	FULL_PRIVILEGES(8L),

	/**Grants the specified IDs the ability to publish to the channel*/
	PUBLISH(32L),

	/**Grants the specified IDs the ability to subscribe to the channel*/
	SUBSCRIBE(64L),

	/**Grants the specified IDs the ability to purge a channel or drop
	a store.*/
	PURGE(128L),

	/**Grants the specified IDs the ability block waiting and return
	the EID of the last event published to a channel.*/
	LAST_EID(512L),

	/**Grants the specified IDs the ability to create a named subscriber from a channel.*/
	NAMED(2048L);

	/**
	 * Values match the sAllow constants in nChannelAttributes. For example, PUBLISH 32 is 1 << 5
	 * and NAMED 2048 is 1 << 11.
	 */
	private long permissionMask;

	private nChannelStorePermission(long permissionMask)
	{
		this.permissionMask=permissionMask;
	}

	/**
	 * MANAGE's mask 7 includes both manage bits (3) and the read ACL bit (4).
	 */
	public long getMask()
	{
		return permissionMask;
	}
}
