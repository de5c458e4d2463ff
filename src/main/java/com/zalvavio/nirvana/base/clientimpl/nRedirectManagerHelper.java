/*
 * Supplies the nRedirectManager to use for a given nSession.
 */
package com.zalvavio.nirvana.base.clientimpl;

import com.zalvavio.nirvana.client.nSession;

public interface nRedirectManagerHelper {
    nRedirectManager getRedirectManager(nSession session);
}
