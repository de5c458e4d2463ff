/*
 * Listener told when a store is destroyed, given its channel and store name.
 */
package com.zalvavio.nirvana.base.clientimpl;

import com.zalvavio.nirvana.client.nAbstractChannel;

public interface StoreManagerStateListener {
    void storeDestroyed(nAbstractChannel storePrefix, String store);
}
