package com.zalvavio.foundation.drivers.configuration;

import com.zalvavio.foundation.drivers.fConnectionDetails;

/**
 * Configuration of a socket (nsp or nsps) interface; adds the policy server flag, which the
 * socket server drivers read to answer policy requests on the same port.
 */
public class fSocketConfig extends fBaseDriverConfig
{
    public fSocketConfig()
    {
        super();
    }

    public fSocketConfig(String aName, fConnectionDetails.PROTOCOL_IDENTIFIER protocolIdentifier, String anAdapter, int aPort, boolean anAutoStart)
    {
        super(aName, protocolIdentifier, anAdapter, aPort, anAutoStart);
    }

    public boolean isEnablePolicyServer()
    {
        // enablePolicyServer is inherited from fBaseDriverConfig; this class only exposes it.
        return enablePolicyServer;
    }
}
