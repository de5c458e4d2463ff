/*
 * Converts a base named object, seen from its originating channel, into a client nDurable.
 */
package com.zalvavio.nirvana.base.clientimpl;

import com.zalvavio.nirvana.base.nBaseNamedObject;
import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nDurable;

public interface nDurableHelper {
    nDurable convert(nChannel originatingChannel, nBaseNamedObject baseNamedObject);
}
