/*
 * Base for drivers that are handed their incoming data instead of reading it: pushData feeds an
 * HTTP request body in, while getKey and getCookieAsBytes identify the session.
 */
package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.drivers.http.fHTTPDriver;
import com.zalvavio.foundation.drivers.http.fHTTPHeader;
import com.zalvavio.foundation.security.fLoginContext;

import java.io.IOException;
import java.io.InputStream;

public abstract class fHTTPInstanceDriver extends fDriver
{
	public fHTTPInstanceDriver(final fLoginContext aLoginContext)
	{
		super(aLoginContext);
	}
	public abstract boolean pushData(InputStream aIs, fHTTPDriver aDriver, fHTTPHeader aHeader) throws IOException;
	public abstract long getKey();
	public abstract byte[] getCookieAsBytes();
}
