/*
 * Opens a session through the realm rule, checks that it is connected, that the realm's time lies
 * between two local readings, and that it reports the realm's name, then closes it. A session
 * pointed at a free port, where nothing listens, must fail in init with
 * nRealmUnreachableException. The finally block closes that session even though init throws.
 */
package com.zalvavio.nirvana.client;

import org.junit.Rule;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * A session over nsp opens, reports the server time and the realm name, and closes.
 */
public class nSessionTest
{
	@Rule
	public StandInRealmRule realm = new StandInRealmRule();

	@Test(timeout = 30000)
	public void sessionReportsServerTimeAndRealmNameAndCloses() throws Exception
	{
		long before = System.currentTimeMillis();
		nSession session = realm.session();
		assertTrue(session.isConnected());

		long serverTime = session.getServerTime();
		// The bounds are local times taken before the session and after the call, so the realm's
		// clock must agree with the test's clock.
		assertTrue(serverTime >= before && serverTime <= System.currentTimeMillis());
		assertEquals(StandInRealmRule.REALM_NAME, session.getServerRealmName());

		nSessionFactory.close(session);
		assertFalse(session.isConnected());
	}

	@Test(timeout = 30000, expected = nRealmUnreachableException.class)
	public void unreachableRealmFailsInit() throws Exception
	{
		nSession session = nSessionFactory.create(new nSessionAttributes(
				new String[]{"nsp://127.0.0.1:" + StandInRealmRule.freePort()}));
		try
		{
			session.init();
		}
		finally
		{
			nSessionFactory.close(session);
		}
	}
}
