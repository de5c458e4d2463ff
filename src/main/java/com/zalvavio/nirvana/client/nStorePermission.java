package com.zalvavio.nirvana.client;

import java.util.Collection;

/**
 * nStorePermission represents a permission on a specific channel or queue.
 * 
 *
 */
public class nStorePermission {
	/**
	 * All accessors delegate to this wrapped base permission; it is set once in a constructor and
	 * never reassigned.
	 */
	private com.zalvavio.nirvana.base.nStorePermission storePermission;
	
	/**
	 * Creates a new store permission for a specific group.
	 * 
	 * @param group The name of the group to create the permission for.
	 * @param permissionsMask The permissions mask to assign to the group
	 * @return nStorePermission object with permissions set on a group basis.
	 * @throws com.zalvavio.nirvana.base.nIllegalArgumentException if name is null
	 */
	public static nStorePermission createForGroup(String group, long permissionsMask) throws com.zalvavio.nirvana.base.nIllegalArgumentException {
		// The boolean true marks the name as a group, so the host-less constructor is reused for
		// groups.
		return new nStorePermission(group, permissionsMask, true);
	}
	
	/**
	 * Creates a new store permission for a specific user.
	 * 
	 * @param user Specify the user name which will be granted permission over a specific store.
	 * @param host Specify the host from which the user will be granted permission for a store.
	 * @param permissionsMask The permissions mask to assign to a store
	 * @return com.zalvavio.nirvana.client.nStorePermission object with permissions set on a user basis.
	 * @throws com.zalvavio.nirvana.base.nIllegalArgumentException if user is null, host is null or user name is invalid.
	 */
	public static nStorePermission createForUser(String user, String host, long permissionsMask) throws com.zalvavio.nirvana.base.nIllegalArgumentException {
		return new nStorePermission(user, host, permissionsMask);
	}
	
	/**
	 * Creates a new store permission for a specific user.
	 * 
	 * @param user Specify the user name which will be granted permission over a specific store.
	 * @param permissionsMask The permissions mask to assign to a store
	 * @return com.zalvavio.nirvana.client.nStorePermission object with permissions set on a user basis.
	 * @throws com.zalvavio.nirvana.base.nIllegalArgumentException if user is null.
	 */
	public static nStorePermission createForUser(String user, long permissionsMask) throws com.zalvavio.nirvana.base.nIllegalArgumentException {
		// False marks the name as a user; no host is given, unlike the three-argument overload.
		return new nStorePermission(user, permissionsMask, false);
	}
	
	/**
	 * Instantiates an nStorePermission object with permissions set on a user
	 * and host basis.
	 * 
	 * @param user    the user name that should have access to the store.
	 * @param host    the host from which users are allowed to connect and to be
	 *                granted access to the store.
	 * @param permissionsMask  the permissions assigned to the user and host pair.
	 * @throws com.zalvavio.nirvana.base.nIllegalArgumentException if user is null, host is null or user name is invalid.
	 */
	private nStorePermission(String user, String host, long permissionsMask) throws com.zalvavio.nirvana.base.nIllegalArgumentException {
		storePermission = new com.zalvavio.nirvana.base.nStorePermission(user, host, permissionsMask);
	}
	
	/**
	 * instantiates an nStorePermission object with permissions set on
	 * either a user and host or group basis
	 * 
	 * @param name    if isGroup is set to false, a valid user name should be
	 *                specified. If isGroup is set to true, a valid group name
	 *                should be specified.
	 * @param permissionsMask  the permissions assigned to the user.
	 * @throws com.zalvavio.nirvana.base.nIllegalArgumentException if user is null
	 */
	private nStorePermission(String name, long permissionsMask, boolean isGroup) throws com.zalvavio.nirvana.base.nIllegalArgumentException {
		storePermission = new com.zalvavio.nirvana.base.nStorePermission(name, permissionsMask, isGroup);
	}
	
	/**
	 * Check if the permissions granted to "name" apply to a group or user
	 * 
	 * @return returns true if the permissions granted to "name" apply to a group, false if they apply to a user.
	 */
	public boolean isGroup() {
		return storePermission.isGroup();
	}
	
	/**
	 * returns the subject of the permissions set.
	 * @return the subject of the permissions
	 */
	public String getSubject(){
		return this.storePermission.getSubject();
	}
	
	/**
	 * returns the Principal of who the permission is granted to.
	 * @return the name in the principal
	 */
	public String getName(){
		return this.storePermission.getName();
	}
	
	/**
	 * returns the host this permission applies to.
	 * @return the host
	 */
	public String getHost(){
		 return this.storePermission.getHost();
	}
	
	/**
	 * returns the bit masked long containing the permission attributes
	 * @return the permissions
	 */
	public long getPermissions(){
		return this.storePermission.getPermissions();
	}
	
	/**
	 * Add manage privileges to a store
	 * Needed for the following operations
	 * 1. Add capacity enforcers and store event processors to the store
	 * 2. Delete a store
	 * 3. Empty a store (get data from store)
	 * 4. Non destructive get data - Peek operations
	 * 5. Get store properties
	 * 6. Set store properties
	 * 7. Set store permissions
	 * 8. Obtain an nStoreMonitor instance 
	 * 9. Update store description
	 * @return true if the principal has the manage permission mask
	 */
	public boolean canManage(){
		return this.storePermission.canManage();
	}
	
	/**
	 * Add purge privileges to a store
	 * Needed for the following operations
	 * 1. Publish to a channel specifying ChannelPurgeType 
	 * 2. Delete a store
	 * 3. Remove all data from a store
	 * @return true if the principal has the purge permission mask
	 */
	public boolean canPurge(){
		return this.storePermission.canPurge();
	}
	
	/**
	 * Add permission to obtain eid of the last event in the store
	 * @return true if the principal has the get last event id permission mask
	 */
	public boolean canGetLastEventId(){
		return this.storePermission.canGetLastEventId();
	}
	
	/**
	 * Add permission to publish to the store
	 * @return true if the principal has the write new data permission mask
	 */
	public boolean canWrite(){
		return this.storePermission.canWrite();
	}
	
	/**
	 * Add permission to consume from the store
	 * Needed for the following operations
	 * 1. Start an nSyncEventConsumer instance
	 * 2. Start an nEventConsumer instance
	 * @return true if the principal has the get data permission mask
	 */
	public boolean canRead(){
		return this.storePermission.canRead();
	}
	
	/**
	 * Add permission to destructively retrieve events from a store
	 * Needed for the following operations 
	 * 1. Start an nEventFetcher instance
	 * 2. Destructively get data from the store
	 * @return true if the principal has the get and delete data permission mask
	 */
	public boolean canPop(){
		return this.storePermission.canPop();
	}
	
	/**
	 * Add permission to use named subscriptions
	 * Needed for the following operations
	 * 1. Connect to a named subscription
	 * 2. Connect to a named multicast subscription. Requires an nPublisherAttributes object created with enableMulticast=false
	 * 3. Create a named subscription
	 * 4. Disconnect from a named subscription
	 * 5. Retrieve a list of named subscriptions for a channel
	 * 6. Delete a durable subscription
	 * @return true if the principal has the use named subscriptions permission mask
	 */ 
	public boolean canUseNamedSubscription(){
		return this.storePermission.canUseNamedSubscription();
	}
	
	/**
	 * 
	 * @return true, if the principal has full store permissions set.
	 */
	public boolean hasFullPrivileges(){
		return this.storePermission.hasFullPrivileges();
	}
	
	@Override
	public String toString(){
		return this.storePermission.toString();
	}
	
	/**
	 * returns the wrapped com.zalvavio.nirvana.base.nStorePermission entry
	 * @return com.zalvavio.nirvana.base.nStorePermission
	 */
	private com.zalvavio.nirvana.base.nStorePermission getStorePermissionEntry(){
		return this.storePermission;
	}
	
	/**
	 * Make sure that the store permissions used are valid. 
	 * Queue permissions can not be used on channels and vice-versa.
	 * @param type channel type, 100 for channel and 101 for queue. 
	 * @throws nIllegalArgumentException if the queue permissions are used on a channel and vice-versa.
	 */
	private void validateUsage(int type) throws nIllegalArgumentException{
		// 101 means queue and 100 means channel; any other type value skips both checks and is
		// accepted.
		if(type == nChannelAttributes.QUEUE_MODE && (this.storePermission.canGetLastEventId() || this.storePermission.canUseNamedSubscription())){
			// Last event id and named subscription bits are channel-only, so either one on a queue
			// is rejected.
			throw new nIllegalArgumentException("Permissions applicable only for channels are set when trying to create a queue.");
		}
		else if(type == nChannelAttributes.CHANNEL_MODE && this.storePermission.canPop()){
			throw new nIllegalArgumentException("Permissions applicable only for queues are set when trying to create a channel.");
		}
	}
	
	/**
	 * builds an array of <code>com.zalvavio.nirvana.base.nStorePermission</code> objects based on a 
	 * collection of <code>nStorePermission</code> objects.
	 * 
	 * @param storePermissions the store permissions to evaluate and translate into <code>com.zalvavio.nirvana.base.nStorePermission</code>
	 *  objects.
	 * @param type channel type, 100 for channel and 101 for queue.
	 * @return the array of <code>com.zalvavio.nirvana.base.nStorePermission objects</code> generated based on the 
	 * input <code>Collection</code>
	 * @throws nIllegalArgumentException if the queue permissions are used on a channel and vice-versa.
	 */
	static com.zalvavio.nirvana.base.nStorePermission[] getBaseStorePermissions(Collection<nStorePermission> storePermissions, int type) throws nIllegalArgumentException{
		// The array is sized from the collection up front; if any entry fails validation the whole
		// call throws and no partial array is returned.
		com.zalvavio.nirvana.base.nStorePermission[] permissions = new com.zalvavio.nirvana.base.nStorePermission[storePermissions.size()];
		int counter = 0;
		for (nStorePermission perm : storePermissions) {
			// Validation runs per entry before it is added, so the first invalid permission stops
			// processing.
			perm.validateUsage(type);
			permissions[counter++] = perm.getStorePermissionEntry();
		}
		return permissions;
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// getClass comparison means a subclass instance never equals a plain nStorePermission.
		if (o == null || getClass() != o.getClass()) return false;

		nStorePermission that = (nStorePermission) o;

		// Equality and hashCode both depend only on the wrapped base permission, keeping them
		// consistent.
		return storePermission != null ? storePermission.equals(that.storePermission) : that.storePermission == null;

	}

	@Override
	public int hashCode() {
		return storePermission != null ? storePermission.hashCode() : 0;
	}
}
