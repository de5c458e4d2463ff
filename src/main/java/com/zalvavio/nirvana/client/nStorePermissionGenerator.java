/*
 * Combines a set of queue or channel permission values into one long mask by OR-ing each value's
 * mask, so an empty set gives 0.
 */
package com.zalvavio.nirvana.client;

import java.util.EnumSet;

public class nStorePermissionGenerator {

    public static long getQueuePermissions(EnumSet<nQueueStorePermission> permissions) {
        long result = 0;
        for(nQueueStorePermission qsp : permissions) {
            // For example, masks 1 and 4 give 5, and a bit shared by two values counts once.
            result |= qsp.getMask();
        }
        return result;
    }

    public static long getChannelPermissions(EnumSet<nChannelStorePermission> permissions) {
        long result = 0;
        for(nChannelStorePermission csp : permissions) {
            result |= csp.getMask();
        }
        return result;
    }

}
