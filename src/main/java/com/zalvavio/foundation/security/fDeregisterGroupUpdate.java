package com.zalvavio.foundation.security;

/**
 * Sent by fAclGroup.deregister to its observers, so they drop the group that is going away.
 */
public class fDeregisterGroupUpdate
{
    private final fAclGroup myGroup;

    public fDeregisterGroupUpdate(fAclGroup group)
    {
        myGroup = group;
    }

    /**
     * Returns the group passed to the constructor; the field is final and never replaced.
     */
    public fAclGroup getfAclGroup()
    {
        return myGroup;
    }
}
