/*
 * A single session whose URLs form two connection groups, one per realm run by the two rules,
 * spreads a channel and its events over both realms. Each test opens that session through the
 * first rule, publishes six events and waits up to ten seconds for each on a blocking queue fed by
 * the subscriber. It then opens a session on each realm alone to read that realm's stored count.
 * Both counts must be nonzero and add up to six. The second test reaches the channel through find
 * instead of create.
 */
package com.zalvavio.nirvana.client;

import static org.junit.Assert.*;

import org.junit.Rule;
import org.junit.Test;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * One session over two realms (one connection list each) creates a channel on both,
 * publishes through both and its subscriber receives what each realm delivers.
 */
public class nHorizontalScalabilityTest
{
	/**
	 * Two rules with different realm names give each test two realms with their own URLs.
	 */
	@Rule
	public StandInRealmRule first = new StandInRealmRule("firstrealm");

	@Rule
	public StandInRealmRule second = new StandInRealmRule("secondrealm");

	@Test(timeout = 30000)
	public void publishAndReceiveThroughBothRealms() throws Exception
	{
		// Wrapping each URL in parentheses makes it a group of its own, so the attributes hold two
		// connection lists instead of one list of two URLs.
		nSessionAttributes attributes = new nSessionAttributes(new String[]{"(" + first.getURL() + ")", "(" + second.getURL() + ")"});
		assertEquals(2, attributes.getConnections().size());
		nSession session = first.session(attributes);

		nChannel channel = session.createChannel(new nChannelAttributes("/scalability/events"));
		BlockingQueue<nConsumeEvent> events = new LinkedBlockingQueue<nConsumeEvent>();
		channel.addSubscriber(events::add);
		int count = 6;
		for (int i = 0; i < count; i++)
		{
			channel.publish(new nConsumeEvent("tag", ("event " + i).getBytes("UTF-8")));
		}
		// The set takes bodies in any arrival order; a duplicate delivery would leave it smaller
		// than six.
		Set<String> received = new HashSet<String>();
		for (int i = 0; i < count; i++)
		{
			nConsumeEvent event = events.poll(10, TimeUnit.SECONDS);
			assertNotNull("only " + received + " received", event);
			received.add(new String(event.getEventData(), "UTF-8"));
		}
		assertEquals(count, received.size());

		// Each realm has the channel and stored a share of the events.
		long onFirst = first.session().findChannel(new nChannelAttributes("/scalability/events")).getEventCount();
		// A session on one realm alone counts only the events that realm stored.
		long onSecond = second.session().findChannel(new nChannelAttributes("/scalability/events")).getEventCount();
		assertTrue(onFirst + " and " + onSecond, onFirst > 0 && onSecond > 0);
		// For example, 3 and 3 or 2 and 4 pass; an event stored on both realms would push the sum
		// above six.
		assertEquals(count, onFirst + onSecond);
	}

	@Test(timeout = 30000)
	public void foundChannelPublishesThroughBothRealms() throws Exception
	{
		nSessionAttributes attributes = new nSessionAttributes(new String[]{"(" + first.getURL() + ")", "(" + second.getURL() + ")"});
		first.session(attributes).createChannel(new nChannelAttributes("/scalability/found"));

		// A second session knows the channel only through what both realms report for it.
		nFindResult[] found = first.session(attributes).find(new nChannelAttributes[]{new nChannelAttributes("/scalability/found")});
		// find returns one result per requested attribute, so index 0 is the single channel asked
		// for.
		assertTrue(found[0].wasSuccessful());
		nChannel channel = found[0].getChannel();
		BlockingQueue<nConsumeEvent> events = new LinkedBlockingQueue<nConsumeEvent>();
		channel.addSubscriber(events::add);
		int count = 6;
		for (int i = 0; i < count; i++)
		{
			channel.publish(new nConsumeEvent("tag", ("event " + i).getBytes("UTF-8")));
		}
		for (int i = 0; i < count; i++)
		{
			assertNotNull(events.poll(10, TimeUnit.SECONDS));
		}
		long onFirst = first.session().findChannel(new nChannelAttributes("/scalability/found")).getEventCount();
		long onSecond = second.session().findChannel(new nChannelAttributes("/scalability/found")).getEventCount();
		assertTrue(onFirst + " and " + onSecond, onFirst > 0 && onSecond > 0);
		assertEquals(count, onFirst + onSecond);
	}
}
