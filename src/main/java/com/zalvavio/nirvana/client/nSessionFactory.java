package com.zalvavio.nirvana.client;

/**
 * Creates and closes nSessions. A session returned by create still needs init() to connect.
 */
public class nSessionFactory
{
	/**
	 * Read once from the client licence (SAGClientIDReader); empty when there is none.
	 */
	private static String sSAGAppID;

	/**
	 * Private, so the class is used only through its static methods.
	 */
	private nSessionFactory()
	{
	}

	/**
	 * Creates a session that logs in as the user running this JVM.
	 */
	public static nSession create(nSessionAttributes attributes) throws nIllegalArgumentException
	{
		return new nSession(attributes);
	}

	/**
	 * Creates a session that logs in as the given user, with no password.
	 */
	public static nSession create(nSessionAttributes attributes, String username) throws nIllegalArgumentException
	{
		return new nSession(attributes, null, username, null);
	}

	/**
	 * Closes the session and its connection to the realm.
	 */
	public static void close(nSession session) throws nIllegalArgumentException
	{
		if (session == null)
		{
			throw new nIllegalArgumentException("Must supply a valid non null nSession");
		}
		// The null check comes first, so a null session gives nIllegalArgumentException rather
		// than a NullPointerException from this call.
		session.mainClose();
	}

	/**
	 * @return the client application id from the licence, or an empty String
	 */
	static synchronized String getSAGAppID()
	{
		// Synchronized, so concurrent first callers read the licence only once. A null result is
		// not kept, so the read would repeat on the next call.
		if (sSAGAppID == null)
		{
			sSAGAppID = SAGClientIDReader.initializeSAGClientID();
		}
		return sSAGAppID;
	}
}
