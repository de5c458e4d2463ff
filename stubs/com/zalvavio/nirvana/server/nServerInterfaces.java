/*
 * Part of the stand-in for the realm server (see nRealmServer): the driver configuration of each
 * kind of interface a realm listens on.
 */
package com.zalvavio.nirvana.server;

import com.zalvavio.foundation.drivers.configuration.fBaseDriverConfig;
import com.zalvavio.foundation.drivers.configuration.fDriverConfig;
import com.zalvavio.foundation.drivers.configuration.fHTTPConfig;
import com.zalvavio.foundation.drivers.configuration.fSSLConfig;
import com.zalvavio.foundation.drivers.configuration.fSharedMemoryConfig;
import com.zalvavio.foundation.drivers.fConnectionDetails;

import java.io.IOException;

/**
 * Builds the configuration that fServerDriverFactory needs for the protocol of a URL: nsp, nhp,
 * nsps and nhps (which use the key store given as their key and trust store) and shm (whose
 * URL names the directory the clients connect through).
 */
class nServerInterfaces
{
	/** Size of each shared memory buffer of a shm interface. */
	private static final int sSHMBufferSize = 1024 * 1024;

	static fDriverConfig config(String name, fConnectionDetails cd, String keyStore, String password) throws IOException
	{
		fBaseDriverConfig config;
		switch (cd.getDriverType())
		{
			case shm:
				return new fSharedMemoryConfig(name, cd.getFile(), sSHMBufferSize);
			case nhp:
				config = new fHTTPConfig(name, cd.getHost(), cd.getPort());
				break;
			case nsps:
			case nhps:
				if (keyStore == null)
				{
					throw new IOException(cd + " needs a key store");
				}
				fSSLConfig ssl = new fSSLConfig(name, cd.getDriverType(), cd.getHost(), cd.getPort());
				ssl.setKeyStore(keyStore);
				ssl.setKeyStorePassword(password);
				ssl.setTrustStore(keyStore);
				ssl.setTrustStorePassword(password);
				config = ssl;
				break;
			default:
				config = new fBaseDriverConfig(name, cd.getDriverType(), cd.getHost(), cd.getPort(), true);
				break;
		}
		config.setAllowNIO(false);
		return config;
	}
}
