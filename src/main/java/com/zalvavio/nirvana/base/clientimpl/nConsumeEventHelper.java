/*
 * Looks up the nChannelImpl for a given consumed event.
 */
package com.zalvavio.nirvana.base.clientimpl;

import com.zalvavio.nirvana.client.nChannelImpl;
import com.zalvavio.nirvana.client.nConsumeEvent;

public interface nConsumeEventHelper {
    nChannelImpl getEventChannel(nConsumeEvent consumeEvent);
}
