package com.zalvavio.nirvana.base.acl;

/**
 * A list of permissions that can be applied to a client ACL. A bitmask is applied
 * to specify individual permissions.
 *
 */
public class nAclPermission
{
    /** Allows the client to add to the current list */
    public static final int ACL_ADD = 0;
    /** Allows a remove of an existing item */
    public static final int ACL_REMOVE = 1;
    /** Allows a list operation of the current ACL */
    public static final int ACL_LIST = 2;
    /** Allows all operations to occur on all items include adding other clients and setting any
     * permissions for that client.*/
    public static final int ACL_FULL_PRIVILEGES = 3;
    
    /** Allows joins to occur */
    public static final int CHANNEL_JOIN = 4;
    /** Allows publishes to occur */
    public static final int CHANNEL_PUB = 5;
    /** Allows subscribes to occur */
    public static final int CHANNEL_SUB = 6;
    /** Allows purges to occur */
    public static final int CHANNEL_PURGE = 7;
    /** Allows LastEid to occur */
    public static final int CHANNEL_LAST_EID = 9;
    /** Allows POP to occur */
    public static final int CHANNEL_POP = 10;
    /** Allows NamedUsers publish to a channel */
    public static final int CHANNEL_NAMED = 11;
}
