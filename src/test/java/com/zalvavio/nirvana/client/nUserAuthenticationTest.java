package com.zalvavio.nirvana.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalvavio.nirvana.authserver.nAuthServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * nUserAuthentication main checks a user against the stand-in HTTP auth server.
 */
public class nUserAuthenticationTest
{
	private nAuthServer myServer;

	@Before
	public void start() throws Exception
	{
		myServer = new nAuthServer(0, "alice:secret:Alice Smith");
	}

	@After
	public void stop()
	{
		myServer.stop();
	}

	private String runMain(String password, String path, int type) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream old = System.out;
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try
		{
			nUserAuthentication.main(new String[] { "alice", password, "http://127.0.0.1:" + myServer.getPort() + path, Integer.toString(type) });
		}
		finally
		{
			System.setOut(old);
		}
		return out.toString("UTF-8");
	}

	@Test(timeout = 20000)
	public void mainPrintsUserDescriptionAndTokenForEachLoginType() throws Exception
	{
		String[][] logins = { { "/auth", "0" }, { "/auth", "1" }, { "/login", "2" } };
		for (String[] login : logins)
		{
			String printed = runMain("secret", login[0], Integer.parseInt(login[1]));
			assertTrue(printed, printed.contains("Username  : alice"));
			assertTrue(printed, printed.contains("Desc      : Alice Smith"));
			assertTrue(printed, printed.matches("(?s).*Token     : [0-9a-f-]{36}.*"));
		}
		assertEquals(0, new nUserAuthentication("alice", "secret", "http://127.0.0.1:" + myServer.getPort() + "/auth").getGroupId().length);
	}

	@Test(timeout = 20000)
	public void mainRejectsWrongPassword() throws Exception
	{
		assertEquals("Invalid username/password", runMain("wrong", "/auth", nUserAuthentication.BASIC).trim());
	}
}
