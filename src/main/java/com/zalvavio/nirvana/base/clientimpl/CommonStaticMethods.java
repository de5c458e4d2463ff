/*
 * Turns the per-item results of a batched channel request into an array of client exceptions that
 * lines up by index with those results.
 */
package com.zalvavio.nirvana.base.clientimpl;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.nirvana.base.events.nBaseBatchedChannel;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.events.nSecurity;
import com.zalvavio.nirvana.base.nExceptionFactory;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nSecurityException;

public class CommonStaticMethods {

    public static nBaseClientException[] getChannelAttributesException(nBaseBatchedChannel channel) {
        fExternalable[] results = channel.getResults();

        // Has the same length as the results, so index i matches result i. Entries whose result is
        // neither an nExceptionEvent nor an nSecurity stay null, and callers must allow for that.
        nBaseClientException[] es = new nBaseClientException[results.length];
        for (int i = 0; i < results.length; i++) {
            if (results[i] instanceof nExceptionEvent) {
                nExceptionEvent event = (nExceptionEvent) results[i];
                es[i] = nExceptionFactory.getException(event.getExceptionId(), event.getMessage());
            }

            // This test runs after the exception event test, so a result that matches both types
            // ends up as an nSecurityException carrying the security event's message.
            if (results[i] instanceof nSecurity) {
                nSecurity security = (nSecurity) results[i];
                es[i] = new nSecurityException(security.getMessage());
            }
        }
        return es;
    }
}
