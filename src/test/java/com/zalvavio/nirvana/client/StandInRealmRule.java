package com.zalvavio.nirvana.client;

import com.zalvavio.nirvana.server.nRealmServer;
import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the stand-in realm server on a free loopback port before each test, opens the sessions a
 * test asks for, and closes them and stops the realm afterwards.
 */
public class StandInRealmRule extends ExternalResource
{
	static final String REALM_NAME = "testrealm";

	private final String myName;
	/**
	 * Each rule gets its own folder for the realm, deleted again in after().
	 */
	private final TemporaryFolder myFolder = new TemporaryFolder();
	private final List<nSession> mySessions = new ArrayList<nSession>();
	private nRealmServer myRealm;
	private String myURL;

	public StandInRealmRule()
	{
		this(REALM_NAME);
	}

	/** A realm of the given name, for tests that use more than one realm. */
	public StandInRealmRule(String name)
	{
		myName = name;
	}

	@Override
	protected void before() throws Throwable
	{
		myFolder.create();
		// A free port per rule keeps two realms in one test apart.
		myURL = "nsp://127.0.0.1:" + freePort();
		myRealm = new nRealmServer(myName, myFolder.getRoot());
		myRealm.addInterface(myURL);
	}

	@Override
	protected void after()
	{
		// Sessions are closed before the realm stops; a close that throws does not keep the rest
		// or the realm from shutting down.
		for (nSession session : mySessions)
		{
			try
			{
				nSessionFactory.close(session);
			}
			catch (Exception e)
			{
				// already closed
			}
		}
		myRealm.stop();
		myFolder.delete();
	}

	String getURL()
	{
		return myURL;
	}

	nRealmServer getRealm()
	{
		return myRealm;
	}

	/** A session on the realm, initialised. */
	nSession session() throws Exception
	{
		return session(new nSessionAttributes(new String[]{myURL}));
	}

	/** A session with the attributes given (any realm), initialised; it is closed after the test. */
	nSession session(nSessionAttributes attributes) throws Exception
	{
		// Recorded before init, so a session whose init throws is still closed after the test.
		nSession session = nSessionFactory.create(attributes);
		mySessions.add(session);
		session.init();
		return session;
	}

	/**
	 * Port 0 asks the system for any free port; the socket closes on return and leaves the number
	 * for the realm.
	 */
	static int freePort() throws IOException
	{
		try (ServerSocket socket = new ServerSocket(0))
		{
			return socket.getLocalPort();
		}
	}
}
