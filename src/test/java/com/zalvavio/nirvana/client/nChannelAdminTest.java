/*
 * Drives channel administration against a realm that StandInRealmRule starts before the test. Two
 * sessions are used, so each check reflects the realm's state and not what one session created.
 * Single create, find and delete calls are mixed with their batch forms. Each batch returns one
 * result per request, in request order, and a failing entry carries its exception instead of
 * throwing.
 */
package com.zalvavio.nirvana.client;

import org.junit.Rule;
import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Channels are created, found, listed and deleted, one at a time and in batches.
 */
public class nChannelAdminTest
{
	@Rule
	public StandInRealmRule realm = new StandInRealmRule();

	@Test(timeout = 30000)
	public void createFindListDeleteOneAndInBatches() throws Exception
	{
		nSession session = realm.session();
		nChannel created = session.createChannel(new nChannelAttributes("/admin/one"));
		assertEquals("/admin/one", created.getName());

		// a second session knows nothing of the channel until it finds it
		nSession other = realm.session();
		assertEquals("/admin/one", other.findChannel(new nChannelAttributes("/admin/one")).getName());

		// The last name in this batch already exists, so only that entry fails, with
		// nChannelAlreadyExistsException, while the other two are created.
		nCreateResult[] batch = session.create(new nChannelAttributes[]{
				new nChannelAttributes("/admin/two"), new nChannelAttributes("/admin/three", 100, 0, nChannelAttributes.MIXED_TYPE),
				new nChannelAttributes("/admin/one")});
		assertTrue(batch[0].wasSuccessful());
		assertTrue(batch[1].wasSuccessful());
		assertFalse(batch[2].wasSuccessful());
		assertTrue(batch[2].getException() instanceof nChannelAlreadyExistsException);

		// The second session lists all three channels, including the two the first session created
		// in the batch.
		assertEquals(new HashSet<String>(Arrays.asList("/admin/one", "/admin/two", "/admin/three")), names(other.getChannels()));

		nFindResult[] found = other.find(new nChannelAttributes[]{
				new nChannelAttributes("/admin/two"), new nChannelAttributes("/admin/missing")});
		assertEquals(2, found.length);
		assertTrue(found[0].wasSuccessful());
		assertEquals("/admin/two", found[0].getChannel().getName());
		assertTrue(found[1].getException() instanceof nChannelNotFoundException);
		// The max events of 100 given in the batch reads back through the other session.
		assertEquals(100, other.findChannel(new nChannelAttributes("/admin/three")).getChannelAttributes().getMaxEvents());

		other.deleteChannel(new nChannelAttributes("/admin/one"));
		// /admin/one was already deleted through the other session, so its entry fails with
		// nChannelNotFoundException and only /admin/three remains.
		nDeleteResult[] deleted = session.delete(new nChannelAttributes[]{
				new nChannelAttributes("/admin/two"), new nChannelAttributes("/admin/one")});
		assertTrue(deleted[0].wasSuccessful());
		assertTrue(deleted[1].getException() instanceof nChannelNotFoundException);
		assertEquals(new HashSet<String>(Arrays.asList("/admin/three")), names(session.getChannels()));

		try
		{
			other.findChannel(new nChannelAttributes("/admin/one"));
			fail("found a deleted channel");
		}
		catch (nChannelNotFoundException expected)
		{
		}
	}

	/**
	 * Collects the names into a set so the comparison ignores the order that getChannels returns
	 * them in.
	 */
	private static Set<String> names(nChannelAttributes[] attributes)
	{
		Set<String> names = new HashSet<String>();
		for (nChannelAttributes each : attributes)
		{
			names.add(each.getName());
		}
		return names;
	}
}
