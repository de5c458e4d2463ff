package com.zalvavio.nirvana.client;

/**
 * Queue permissions, each with its numeric mask.
 */
public enum nQueueStorePermission {
    MANAGE(7),
    FULL_PRIVILEGES(8),
    PUSH(32),
    PEEK(64),
    PURGE(128),
    POP(1024);

    private long permissionMask;

    private nQueueStorePermission(long mask) {
        permissionMask = mask;
    }

    /**
     * Returns the permission mask
     * @return mask as a long
     */
    public long getMask() {
        return permissionMask;
    }
}
