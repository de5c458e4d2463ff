package com.zalvavio.foundation.security.login.client;

/**
 * Client side counterpart of ServerLoginContextFactory. Client login contexts are made per
 * connection (the negotiator by fDriverFactory, the anonymous one by fExtendedDriverFactory), so
 * no shared state is kept and reset leaves the client on these defaults.
 */
public class ClientLoginContextFactory
{
	/**
	 * Does nothing, since there is no client-side state to clear.
	 */
	public static void reset()
	{
	}
}
