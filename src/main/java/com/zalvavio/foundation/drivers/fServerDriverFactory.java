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

public class fServerDriverFactory {
	/**
	 * This method is used to return a ServerDriver for the given protocol.
	 * 
	 * @param sn
	 *            the server driver name
	 * @param dc
	 *            the server driver configuration
	 * @param eh
	 *            the accept handler
	 * @param id
	 *            the protocol identifier
	 * @return the server driver for the protocol
	 * @exception IOException
	 *                when a error occurs or the protocol is not supported
	 */
	public static fServerDriver getServerDriver(String sn, fDriverConfig dc, fAcceptHandler eh,
			fConnectionDetails.PROTOCOL_IDENTIFIER id) throws IOException {
		// Each case casts dc to the config subclass its driver needs, so a config of the wrong
		// type for the protocol fails with a ClassCastException rather than an IOException.
		switch (id) {
		case nsp:
			return fJDKHelper.getServerDriver(sn, (fBaseDriverConfig) dc, eh, id);
		case nsps:
			return fJDKHelper.getSSLServerDriver(sn, (fBaseDriverConfig) dc, eh, id);
		case shm:
			// Shared memory needs memory-mapping support on this platform; without it the request
			// fails here instead of inside the driver.
			if (Constants.sMappingSupported) {
				return new fSHMServerDriver(sn, (fSharedMemoryConfig) dc, eh);
			} else {
				throw new IOException("SHM protocol is not supported on current platform");
			}

		// Plain and secure HTTP share one driver class; which one is in use is left to the
		// configuration passed in.
		case nhp:
		case nhps:
			return new fServerHTTPDriver(sn, eh, (fBaseDriverConfig) dc);
			
			
		case rdma:
			return new fRDMAServerDriver(sn,(fRDMAConfig)  dc, eh);
		default:
			// The message reports the configured protocol, not id, so it can differ from the value
			// that was switched on.
			throw new IOException("Unsupported Protocol " + dc.getProtocolIdentifier());
		}
	}

	/**
	 * A wrapper method that creates the server driver for the protocol of
	 * the given configuration.
	 * 
	 * @param sn
	 *            a name for the driver
	 * @param dc
	 *            the configuration
	 * @param eh
	 *            the accept handler to use
	 * @return the server driver for the configured protocol
	 * @exception IOException
	 *                if an error occurs
	 */
	public static fServerDriver getServerDriver(String sn, fBaseDriverConfig dc, fAcceptHandler eh) throws IOException {
		// Convenience form that takes the protocol from the configuration itself.
		return getServerDriver(sn, dc, eh, dc.getProtocolIdentifier());
	}
}
