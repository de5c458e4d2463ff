/*
 * Keeps asynchronous exception listeners that callers add and remove, and receives client
 * exceptions through processException. add and remove may reject their argument with
 * nIllegalArgumentException.
 */
package com.zalvavio.nirvana.base.clientimpl;

import com.zalvavio.nirvana.client.nAsyncExceptionListener;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nIllegalArgumentException;

public interface nExceptionListenerManager {
    void processException(nBaseClientException exception);

    void add(nAsyncExceptionListener l) throws nIllegalArgumentException;

    void remove(nAsyncExceptionListener l) throws nIllegalArgumentException;
}
