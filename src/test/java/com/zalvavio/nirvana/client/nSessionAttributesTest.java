/*
 * Checks how nSessionAttributes parses its URL array. Bare URLs form one connection list, and each
 * parenthesised, comma-separated group forms a list of its own. An hsReleaseVersion query after a
 * group sets the lowest supported release. A null entry or an unknown scheme throws
 * nIllegalArgumentException.
 */
package com.zalvavio.nirvana.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.zalvavio.foundation.security.login.ReleaseIdentifiers;

import org.junit.Test;

/**
 * The URLs a session is created with: one connection list per horizontal scalability group.
 */
public class nSessionAttributesTest
{
	@Test
	public void urlsMakeOneListOrOneListPerGroup() throws Exception
	{
		nSessionAttributes plain = new nSessionAttributes(new String[] { "nsp://127.0.0.1:9000", "nhp://127.0.0.1:9001" });
		assertEquals(1, plain.getConnections().size());
		assertEquals(2, plain.getConnections().get(0).size());

		// The first group holds two URLs and gives a two-entry list; the second group's single URL
		// keeps its port 9001.
		nSessionAttributes hs = new nSessionAttributes(new String[] { "(nsp://127.0.0.1:9000,nsp://127.0.0.1:9002)", "(nsp://127.0.0.1:9001)" });
		assertEquals(2, hs.getConnections().size());
		assertEquals(2, hs.getConnections().get(0).size());
		assertEquals(9001, hs.getConnections().get(1).get(0).getPort());

		// A group that gives no release version keeps the one an earlier group gave.
		nSessionAttributes versioned = new nSessionAttributes(new String[] { "(nsp://127.0.0.1:9000)?hsReleaseVersion=10.5", "(nsp://127.0.0.1:9001)" });
		assertEquals(ReleaseIdentifiers.R10_5_0_0, versioned.getLowestSupportedRelease());
	}

	@Test
	public void badUrlIsAnIllegalArgument()
	{
		// Each bad array is tried on its own, so a failure names the array that was accepted.
		for (String[] urls : new String[][] { { "nsp://127.0.0.1:9000", null }, { "nosuch://127.0.0.1:9000" } })
		{
			try
			{
				new nSessionAttributes(urls);
				fail("accepted " + java.util.Arrays.toString(urls));
			}
			catch (nIllegalArgumentException expected)
			{
			}
		}
	}
}
