package com.zalvavio.foundation.security;

/**
 * Told when a member added to a group with a time-to-live has expired and left the group.
 */
public interface fGroupTimeout
{
    /**
     * Called after the member has already been removed from the group.
     */
    void timedOut(fAclGroup group, fSubject member);
}
