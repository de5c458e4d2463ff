package com.zalvavio.nirvana.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.zalvavio.nirvana.client.nBaseClientException;

import org.junit.Test;

/**
 * Error codes travel in nExceptionEvents and come back as typed exceptions; the horizontal
 * scalability layer sends an exception on again by its getID(), so the code must survive.
 */
public class nExceptionFactoryTest
{
	@Test
	public void typedExceptionsKeepTheirCodeThroughARoundTrip()
	{
		// Each listed code must keep its number in getID() and must rebuild into the same class
		// from that number.
		int[] codes = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 11, 12, 13, 14, 16, 18, 22, 23, 29, 36, 38, 39, 40 };
		for (int code : codes)
		{
			nBaseClientException e = nExceptionFactory.getException(code, "x");
			assertEquals("code " + code, code, e.getID());
			assertSame("code " + code, e.getClass(), nExceptionFactory.getException(e.getID(), e.getMessage()).getClass());
		}
		// A code with no type of its own still comes back as the base class, with its code intact.
		nBaseClientException unknown = nExceptionFactory.getException(nExceptionFactory.sessionNotConnected, "gone");
		assertSame(nBaseClientException.class, unknown.getClass());
		assertEquals(nExceptionFactory.sessionNotConnected, unknown.getID());
	}
}
