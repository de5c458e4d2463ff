/*
 * Builds SSL contexts from an SSL config, typed as Object, and loads SecureRandom instances by
 * algorithm and provider.
 */
package com.zalvavio.foundation.drivers.jdk;

import com.zalvavio.foundation.drivers.configuration.fBaseSSLConfig;

import java.io.IOException;
import java.security.SecureRandom;

public interface fSSLContextFactory
{
	public Object getContext(fBaseSSLConfig sslConfig) throws IOException;
	
	SecureRandom loadSecureRandom(String algorithm, String provider);

}
