package com.zalvavio.foundation.drivers.configuration;

import com.zalvavio.foundation.drivers.fConnectionDetails;

/**
 * Configuration of an RDMA interface: the adapter and port the RDMA server listens on.
 */
public class fRDMAConfig extends fDriverConfig
{
    public fRDMAConfig(String aName, String anAdapter, int aPort)
    {
        // The protocol is fixed to rdma and the last argument is always true.
        super(aName, fConnectionDetails.PROTOCOL_IDENTIFIER.rdma, anAdapter, aPort, true);
    }
}
