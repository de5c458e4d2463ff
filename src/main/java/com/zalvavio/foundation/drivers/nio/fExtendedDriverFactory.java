/*
 * Creates a driver for connection details, choosing its class by driver type, then opens and
 * authenticates it under the socket connect timeout. One connect variant uses an anonymous login
 * context and wraps authentication failures in IOException. The other negotiates a Diffie-Hellman
 * server-to-server header that carries the supported releases and a client id. If creation or
 * setup throws, the partly built driver is closed and the exception is rethrown.
 */
package com.zalvavio.foundation.drivers.nio;

import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.drivers.fSSLSocketDriver;
import com.zalvavio.foundation.drivers.fSocketDriver;
import com.zalvavio.foundation.drivers.fURLDriver;
import com.zalvavio.foundation.drivers.nio.handlers.PlainChannelFactory;
import com.zalvavio.foundation.drivers.rdma.fRDMADriver;
import com.zalvavio.foundation.drivers.shm.fSHMDriver;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.io.fConnectionSettings;
import com.zalvavio.foundation.security.auth.fAuthenticationException;
import com.zalvavio.foundation.security.fLoginContext;
import com.zalvavio.foundation.security.fLoginContextSSLAttributes;
import com.zalvavio.foundation.security.login.AuthenticationMode;
import com.zalvavio.foundation.security.login.ConnectionMode;
import com.zalvavio.foundation.security.login.ReleaseIdentifier;
import com.zalvavio.foundation.security.login.ReleaseIdentifiers;
import com.zalvavio.foundation.security.login.client.AnonymousClientLoginContext;
import com.zalvavio.foundation.security.login.client.ClientLoginContextNegotiator;
import com.zalvavio.foundation.security.login.events.ConnectHeader;
import com.zalvavio.foundation.security.login.events.HeaderMap;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

public class fExtendedDriverFactory {
	
	public static fDriver connect(fConnectionDetails aDetails, boolean useNIO) throws IOException {
		try {
			// fAuthenticationException is wrapped so that callers of this variant handle only
			// IOException.
			return attemptConnection(aDetails, useNIO, new AnonymousClientLoginContext());
		} catch (fAuthenticationException e) {
			throw new IOException(e);
		} 
	}

	public static fDriver connect(fConnectionDetails aDetails, String aClientId, boolean useNIO) throws fAuthenticationException, IOException  {
		// Each supported server-to-server release is mapped to its identifier for the connect
		// header.
		List<ReleaseIdentifier> releases = ReleaseIdentifiers.getServerToServerSupportedReleases().stream().map(ReleaseIdentifiers::getReleaseIdentifier).collect(Collectors.toList());
		ConnectHeader aHeader = new ConnectHeader(AuthenticationMode.DIFFIE_HELLMAN_EXCHANGE, releases, ConnectionMode.UM_SERVER, new HeaderMap());
		fLoginContext aContext = new ClientLoginContextNegotiator(aHeader, aClientId, null, null);
		fDriver anOutputPipe = attemptConnection(aDetails, useNIO, aContext);
		// The result is null only when the driver type matched none of the cases.
		if (fConstants.logger.isDebugEnabled()){
			if (anOutputPipe != null) {
				fConstants.logger.debug("Connected to remote server, we have a driver... " + aDetails);
			} else {
				fConstants.logger.debug("Failed to connect to remote host " + aDetails);
			}
		}
		return anOutputPipe;
	}
	
	private static fDriver attemptConnection(fConnectionDetails cd, boolean useNIO, fLoginContext aContext) throws IOException, fAuthenticationException {

		fDriver anOutputPipe=null;
		try {
			// A driver type with no case leaves anOutputPipe null, and null is returned without
			// any error.
			switch (cd.getDriverType()) {
			case shm:
				anOutputPipe = new fSHMDriver(cd.getFile(), aContext);
				break;
			case rdma:
				anOutputPipe = new fRDMADriver(cd.getHost(), cd.getPort(), aContext);
				break;
			case nsp:
				// Only the nsp type honours useNIO; every other type ignores it.
				if (useNIO == true) {
					anOutputPipe = new fChannelDriver(cd.getHost(), cd.getPort(), aContext,new PlainChannelFactory());
				} else {
					anOutputPipe = new fSocketDriver(cd.getHost(), cd.getPort(), aContext);
				}
				break;
			case nsps:
				anOutputPipe = new fSSLSocketDriver(cd.getHost(), cd.getPort(), aContext, new fLoginContextSSLAttributes());
				break;

			case nhp:
				anOutputPipe = new fURLDriver(cd.getHost(), cd.getPort(),	cd.getFile(), aContext, null,null);
				
				break;
			case nhps:
				anOutputPipe = new fURLDriver(cd.getHost(), cd.getPort(),	cd.getFile(), aContext, new fLoginContextSSLAttributes(),null);
				break;
		}

		if (anOutputPipe != null) {
			// The connect timeout bounds open and authenticate and is then reset to 0. For
			// fChannelDriver this sets SO_TIMEOUT, where 0 means reads wait without limit.
			anOutputPipe.setTimeout(fConnectionSettings.getSocketConnectTimeout());
			anOutputPipe.open();
			anOutputPipe.authenticate();
			anOutputPipe.setTimeout(0);
		}

        return anOutputPipe;
        } catch (Exception ex) {
            if (anOutputPipe != null) {
                try {
                    anOutputPipe.close();
                } catch (Exception e) {
                }
            }
            throw ex;
        }


	}
}
