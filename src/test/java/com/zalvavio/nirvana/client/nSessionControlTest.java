/*
 * Covers session-wide controls against one realm. Pausing ends a pop that is waiting at the realm
 * with nSessionPausedException and refuses new requests until resume; the cancelled pop consumes
 * nothing. An async exception listener receives the realm's refusals of requests that have no
 * caller to throw to. Extension data sent to the realm comes back through the registered callback.
 */
package com.zalvavio.nirvana.client;

import org.junit.Rule;
import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Pause and resume of a session, the asynchronous exception listener, and server extension
 * data.
 */
public class nSessionControlTest
{
	@Rule
	public StandInRealmRule realm = new StandInRealmRule();

	@Test(timeout = 30000)
	public void pauseCancelsWaitingRequestsAndRefusesNewOnesUntilResumed() throws Exception
	{
		nSession session = realm.session();
		nQueue queue = session.createQueue(new nChannelAttributes("/control/paused"));
		nQueueSyncReader reader = queue.createReader(new nQueueReaderContext());
		BlockingQueue<Object> popResult = new LinkedBlockingQueue<Object>();
		// The pop runs on its own thread so that the main thread can pause the session while the
		// pop waits. String.valueOf turns a null result into "null", because LinkedBlockingQueue
		// rejects null elements.
		Thread popper = new Thread(() -> {
			try
			{
				popResult.add(String.valueOf(reader.pop(20000)));
			}
			catch (Exception e)
			{
				popResult.add(e);
			}
		});
		popper.start();
		Thread.sleep(500); // the pop waits at the realm for an event

		session.pause(true);
		assertTrue(session.isPaused());
		// The waiting pop must end with the pause exception within five seconds, well before its
		// 20 second timeout.
		assertTrue(popResult.poll(5, TimeUnit.SECONDS) instanceof nSessionPausedException);
		try
		{
			queue.push(nSubscribeTest.event(0));
			fail("a paused session must not push");
		}
		catch (nSessionPausedException expected)
		{
		}

		session.resume();
		assertFalse(session.isPaused());
		// The event is pushed after the resume, so a pop that had still been pending would have
		// taken it.
		realm.session().findQueue(new nChannelAttributes("/control/paused")).push(nSubscribeTest.event(1));
		// The cancelled pop took nothing: the event is there for the next one.
		assertEquals(1, reader.pop(5000).getProperties().getInt("index"));
	}

	@Test(timeout = 30000)
	public void asyncExceptionListenerIsToldOfServerErrors() throws Exception
	{
		nSession session = realm.session();
		nChannel channel = session.createChannel(new nChannelAttributes("/control/deleted"));
		BlockingQueue<nBaseClientException> errors = new LinkedBlockingQueue<nBaseClientException>();
		session.addAsyncExceptionListener(errors::add);
		// An asynchronous request has no caller to throw to: the realm's refusal goes to the listener.
		channel.purgeEventsAsync(0, 0, "colour = (", false);
		assertTrue(errors.poll(10, TimeUnit.SECONDS) instanceof nSelectorParserException);
		realm.session().deleteChannel(new nChannelAttributes("/control/deleted"));

		// Publishing to the deleted channel yields two errors in no fixed order, so their classes
		// are compared as a set.
		channel.publish(nSubscribeTest.event(0));
		// The realm's answer both removes the store here and reports the publish that failed.
		Set<Class<?>> told = new HashSet<Class<?>>();
		told.add(errors.poll(10, TimeUnit.SECONDS).getClass());
		told.add(errors.poll(10, TimeUnit.SECONDS).getClass());
		assertEquals(new HashSet<Class<?>>(Arrays.asList(nStoreDeletedException.class, nChannelNotFoundException.class)), told);
	}

	@Test(timeout = 30000)
	public void extensionDataIsAnsweredToTheCallback() throws Exception
	{
		nSession session = realm.session();
		BlockingQueue<Object[]> answers = new LinkedBlockingQueue<Object[]>();
		session.registerExtensionCallback((id, payload, headers) -> answers.add(new Object[]{id, payload, headers}));
		nEventProperties properties = new nEventProperties();
		properties.put("from", "extension");
		session.sendExtensionData(42, "abc".getBytes("UTF-8"), properties);

		Object[] answer = answers.poll(10, TimeUnit.SECONDS);
		// The id is sent as the int 42 and arrives at the callback as the long 42L.
		assertEquals(42L, answer[0]);
		// The reply carries "abc" reversed, a "length" header of 3 equal to the payload length,
		// and the "from" header echoed back.
		assertArrayEquals("cba".getBytes("UTF-8"), (byte[]) answer[1]);
		nEventProperties headers = (nEventProperties) answer[2];
		assertEquals("extension", headers.getString("from"));
		assertEquals(3, headers.getInt("length"));
	}
}
