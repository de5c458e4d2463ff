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
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.drivers.fHTTPDSession;
import com.zalvavio.foundation.drivers.http.fBaseHTTPDriver;
import com.zalvavio.nirvana.base.nConstants;

import java.io.IOException;
import java.io.InputStream;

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

	/**
	 * An nhp or nhps client sends its events in requests of their own; the connection it opened
	 * first only carries the realm's events back. The realm reads that connection as well, so
	 * that it sees the client close it and ends the session (a TLS client waits for that close).
	 */
	static void watchClose(final fDriver driver)
	{
		if (!(driver instanceof fHTTPDSession))
		{
			return;
		}
		final InputStream in = ((fBaseHTTPDriver) ((fHTTPDSession) driver).getRawDriver()).getLowerDriver().getInputStream();
		Thread watcher = new Thread("StandInRealm-HTTPClose:" + driver.getId())
		{
			@Override
			public void run()
			{
				try
				{
					while (in.read() >= 0)
					{
						// nothing is sent on this connection
					}
				}
				catch (IOException e)
				{
					// closed
				}
				try
				{
					driver.close();
				}
				catch (IOException e)
				{
					nConstants.logger.debug(e);
				}
			}
		};
		watcher.setDaemon(true);
		watcher.start();
	}
}
