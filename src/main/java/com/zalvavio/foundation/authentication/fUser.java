package com.zalvavio.foundation.authentication;

import java.util.Hashtable;

/**
 * A user that a session authenticates against, in one or more stages.
 */
public abstract class fUser
{
	/**
	 * Authenticates one stage of a session
	 * @param aPassword Password bytes
	 * @param endOfStream True when this is the final authentication stage
	 * @param aSessionState Session properties
	 * @return the result of this stage
	 */
	public abstract String login(byte[] aPassword, boolean endOfStream, Hashtable aSessionState);

	/**
	 * Authenticates one stage of a session
	 * @param aPassword Password
	 * @param endOfStream True when this is the final authentication stage
	 * @param aSessionState Session properties
	 * @return the result of this stage
	 */
	public abstract String login(String aPassword, boolean endOfStream, Hashtable aSessionState);
}
