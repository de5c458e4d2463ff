package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.drivers.configuration.fBaseDriverConfig;
import com.zalvavio.foundation.drivers.configuration.fDriverConfig;
import com.zalvavio.foundation.drivers.configuration.fRDMAConfig;
import com.zalvavio.foundation.drivers.configuration.fSharedMemoryConfig;
import com.zalvavio.foundation.drivers.handlers.fAcceptHandler;
import com.zalvavio.foundation.drivers.jdk.fJDKHelper;
import com.zalvavio.foundation.drivers.rdma.fRDMAServerDriver;
import com.zalvavio.foundation.drivers.shm.fSHMServerDriver;
import com.zalvavio.foundation.system.memory.Constants;

import java.io.IOException;

/**
 * Maps a protocol identifier to its concrete server driver. Each branch casts the config to the
 * type that protocol needs, so a mismatched config fails with ClassCastException.
 */
public class fServerDriverFactory
{
    /**
     * Factory method to return a server driver for the given configuration and protocol
     * 
     * @param aConfig
     *            The configuration for the driver
     * @param aHandler
     *            The accept handler for the server
     * @param aPID
     *            The protocol to use, or null to take it from the configuration
     * @return The server driver for the protocol
     * @throws IOException
     *             If the protocol is not supported
     */
    public static fServerDriver getServerDriver(fDriverConfig aConfig, fAcceptHandler aHandler,
        fConnectionDetails.PROTOCOL_IDENTIFIER aPID) throws IOException

    {
        fServerDriver myDriver = null;
        if (aPID == null)
        {
            // With a null protocol, the configuration's protocol is used. If that is also null,
            // the switch throws NullPointerException.
            aPID = aConfig.getProtocolIdentifier();
        }
        switch (aPID)
        {
            case nrsps:
                // The nrsps and nrsp cases pass on the requested identifier, while nsps and nsp
                // pass the configuration's own. The two only differ when the caller overrides the
                // protocol.
                myDriver =
                    fJDKHelper.getSSLServerDriver((fBaseDriverConfig) aConfig, aHandler, aPID);
                break;
            case nrsp:
                myDriver =
                    fJDKHelper.getServerDriver((fBaseDriverConfig) aConfig, aHandler, aPID);
                break;
            case nsps:
                myDriver =
                    fJDKHelper.getSSLServerDriver((fBaseDriverConfig) aConfig, aHandler,
                        aConfig.getProtocolIdentifier());
                break;
            case nsp:
                myDriver =
                    fJDKHelper.getServerDriver((fBaseDriverConfig) aConfig, aHandler,
                        aConfig.getProtocolIdentifier());
                break;
            case nhp:
                myDriver =
                    new fServerHTTPDriver((fBaseDriverConfig) aConfig, aHandler);
                break;
            case nhps:
                // nhps builds the same HTTP driver as nhp, so any TLS must come from the
                // configuration.
                myDriver =
                    new fServerHTTPDriver((fBaseDriverConfig) aConfig, aHandler);
                break;
            case rdma:
                myDriver =
                    new fRDMAServerDriver((fRDMAConfig) aConfig, aHandler);
                break;
            case shm: {
                // Shared memory needs memory mapping support on the host. Without it the request
                // fails with IOException instead of building a driver.
                if (Constants.sMappingSupported) {
                    myDriver = new fSHMServerDriver((fSharedMemoryConfig) aConfig, aHandler);
                } else {
                    throw new IOException("SHM protocol is not supported on current platform");
                }
                break;
            }
            default:
                // The message names the configuration's protocol, which may not be the aPID that
                // was rejected when a caller passed one explicitly.
                throw new IOException("Unsupported Protocol " + aConfig.getProtocolIdentifier());
        }

        return myDriver;
    }

    /**
     * Factory method to return a server driver for the protocol of the given configuration
     * 
     * @param aConfig
     *            The configuration for the driver
     * @param aHandler
     *            The accept handler for the server
     * @return The server driver for the protocol
     * @throws IOException
     *             If the protocol is not supported
     */
    public static fServerDriver getServerDriver(fBaseDriverConfig aConfig, fAcceptHandler aHandler)
        throws IOException

    {
        return getServerDriver(aConfig, aHandler, null);
    }


}
