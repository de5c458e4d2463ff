package com.zalvavio.nirvana.client;

import static org.junit.Assert.*;

import org.junit.Rule;
import org.junit.Test;

/**
 * A realm is added to another, listed and deleted; both realms register each other.
 */
public class nRealmTest
{
	@Rule
	public StandInRealmRule realm = new StandInRealmRule();

	@Rule
	public StandInRealmRule other = new StandInRealmRule("otherrealm");

	/**
	 * Returns the realm with that name. Returns null when there is none, and also when the array
	 * itself is null.
	 */
	private static nRealm named(nRealm[] realms, String name)
	{
		for (int i = 0; realms != null && i < realms.length; i++)
		{
			if (realms[i].getName().equals(name))
			{
				return realms[i];
			}
		}
		return null;
	}

	@Test(timeout = 30000)
	public void addListDelete() throws Exception
	{
		nSession session = realm.session();
		nSession otherSession = other.session();
		// With no realms added, getRealms returns null, not an empty array.
		assertNull(session.getRealms());

		// The name given is replaced by the one the other realm reports for itself.
		nRealm added = new nRealm("alias", new String[]{other.getURL()});
		session.addRealm(added);
		assertEquals("otherrealm", added.getName());
		nRealm listed = named(session.getRealms(), "otherrealm");
		assertNotNull(listed);
		assertEquals(other.getURL(), listed.getProtocols()[0]);
		// The other realm has been told of this one
		assertNotNull(named(otherSession.getRealms(), StandInRealmRule.REALM_NAME));

		try
		{
			// A second add of the same realm throws nRealmAlreadyBoundException.
			session.addRealm(added);
			fail("added twice");
		}
		catch (nRealmAlreadyBoundException expected)
		{
		}

		// Deleting on one side removes the realm from both, so both lists are null again.
		session.deleteRealm(added);
		assertNull(session.getRealms());
		assertNull(otherSession.getRealms());
		try
		{
			session.getRealm("otherrealm");
			fail("deleted realm still found");
		}
		catch (nRealmNotFoundException expected)
		{
		}
	}
}
