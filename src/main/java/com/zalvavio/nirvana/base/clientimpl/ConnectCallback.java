/*
 * Reports a connection manager's connect outcome: success with the manager, or failure with the
 * manager and its exception.
 */
package com.zalvavio.nirvana.base.clientimpl;

import com.zalvavio.nirvana.client.nBaseClientException;

public interface ConnectCallback {
    void connectionEstablished(ClientConnectionManager clientConnectionManager) throws nBaseClientException;

    void connectionFailed(ClientConnectionManager clientConnectionManager, nBaseClientException e);
}
