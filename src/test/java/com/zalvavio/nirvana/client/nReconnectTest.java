package com.zalvavio.nirvana.client;

import static org.junit.Assert.*;

import com.zalvavio.nirvana.base.nConstants;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The realm stops and starts again on the same port; the session reconnects, tells its
 * reconnect handler, and its subscriber receives again.
 */
public class nReconnectTest
{
	@Rule
	public StandInRealmRule realm = new StandInRealmRule();

	private long myInterval;
	private boolean myImmediately;

	/** Reconnect attempts every 100 ms instead of the growing back-off, to keep the test short. */
	@Before
	public void fastReconnect()
	{
		myInterval = nConstants.getReconnectInterval();
		myImmediately = nConstants.getReconnectImmediately();
		nConstants.setReconnectInterval(100);
		nConstants.setReconnectImmediately(true);
	}

	@After
	public void restoreReconnect()
	{
		nConstants.setReconnectInterval(myInterval);
		nConstants.setReconnectImmediately(myImmediately);
	}

	/** Tells each call in the queue; tryAgain calls are told only when it answers no. */
	private static class Handler implements nReconnectHandler
	{
		private final BlockingQueue<String> myTold;
		private final boolean myTryAgain;

		Handler(BlockingQueue<String> told, boolean tryAgain)
		{
			myTold = told;
			myTryAgain = tryAgain;
		}

		public void disconnected(nSession session)
		{
			myTold.add("disconnected");
		}

		public void reconnected(nSession session)
		{
			myTold.add("reconnected");
		}

		/**
		 * tryAgain is told only when it answers no. The reconnecting test polls told in exact
		 * order and must not see an entry for every 100 ms attempt.
		 */
		public boolean tryAgain(nSession session)
		{
			if (!myTryAgain)
			{
				myTold.add("tryAgain");
			}
			return myTryAgain;
		}
	}

	@Test(timeout = 30000)
	public void sessionReconnectsAndSubscriberReceivesAgain() throws Exception
	{
		BlockingQueue<String> told = new LinkedBlockingQueue<String>();
		nSession session = realm.session();
		session.addReconnectHandler(new Handler(told, true));
		nChannel channel = session.createChannel(new nChannelAttributes("/reconnect/events"));
		BlockingQueue<nConsumeEvent> events = new LinkedBlockingQueue<nConsumeEvent>();
		channel.addSubscriber(events::add);
		channel.publish(new nConsumeEvent("tag", "before".getBytes("UTF-8")));
		assertEquals("before", new String(events.poll(10, TimeUnit.SECONDS).getEventData(), "UTF-8"));

		// Stopping the interfaces drops the session's connection. The realm itself keeps running,
		// and its interfaces start again on the same port.
		realm.getRealm().stopInterfaces();
		assertEquals("disconnected", told.poll(10, TimeUnit.SECONDS));
		assertFalse(session.isConnected());
		realm.getRealm().startInterfaces();
		assertEquals("reconnected", told.poll(10, TimeUnit.SECONDS));
		assertTrue(session.isConnected());

		channel.publish(new nConsumeEvent("tag", "after".getBytes("UTF-8")));
		nConsumeEvent after = events.poll(10, TimeUnit.SECONDS);
		assertNotNull(after);
		assertEquals("after", new String(after.getEventData(), "UTF-8"));
		// The id follows the "before" event (id 0), so the channel kept its events across the
		// stop.
		assertEquals(1, after.getEventID());
		// Exactly one disconnect and one reconnect were told.
		assertNull(told.poll(100, TimeUnit.MILLISECONDS));
	}

	/** A handler that says not to try again leaves the session closed when the realm comes back. */
	@Test(timeout = 30000)
	public void handlerStopsReconnecting() throws Exception
	{
		BlockingQueue<String> told = new LinkedBlockingQueue<String>();
		nSession session = realm.session();
		session.addReconnectHandler(new Handler(told, false));
		realm.getRealm().stopInterfaces();
		assertEquals("disconnected", told.poll(10, TimeUnit.SECONDS));
		assertEquals("tryAgain", told.poll(10, TimeUnit.SECONDS));
		realm.getRealm().startInterfaces();
		// Nothing is told for a second after the realm comes back, and the session stays
		// disconnected.
		assertNull(told.poll(1, TimeUnit.SECONDS));
		assertFalse(session.isConnected());
	}
}
