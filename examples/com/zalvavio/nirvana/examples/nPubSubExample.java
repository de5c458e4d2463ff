package com.zalvavio.nirvana.examples;

import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nChannelNotFoundException;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nEventListener;
import com.zalvavio.nirvana.client.nEventProperties;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.client.nSessionFactory;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A short example of the client library: it opens a session on the URL given, creates or finds a
 * channel, subscribes, publishes the events given on the command line, prints what it receives,
 * and closes.
 * <p>
 * Usage: {@code nPubSubExample <url> <channel> <event>...}, for example
 * {@code nPubSubExample nsp://127.0.0.1:9000 /example/demo hello world}.
 */
public class nPubSubExample
{
	public static void main(String[] args) throws Exception
	{
		// With fewer than two arguments the program exits with status 1. Zero events is allowed:
		// the latch then starts at 0 and await returns at once.
		if (args.length < 2)
		{
			System.out.println("Usage: nPubSubExample <url> <channel> <event>...");
			System.exit(1);
		}
		nSession session = nSessionFactory.create(new nSessionAttributes(new String[]{args[0]}));
		session.init();
		try
		{
			System.out.println("Connected to realm " + session.getServerRealmName());
			nChannelAttributes attributes = new nChannelAttributes(args[1]);
			nChannel channel;
			try
			{
				channel = session.findChannel(attributes);
			}
			catch (nChannelNotFoundException e)
			{
				channel = session.createChannel(attributes);
			}

			// One count per event to publish. For example "url /example/demo hello world" gives
			// args.length 4 and a count of 2.
			final CountDownLatch received = new CountDownLatch(args.length - 2);
			nEventListener listener = event -> {
				System.out.println("Received event " + event.getEventID() + ": "
						+ new String(event.getEventData(), StandardCharsets.UTF_8) + " index=" + event.getProperties().get("index"));
				received.countDown();
			};
			// The subscriber is added before the publish loop, so the listener is in place when
			// the events are sent.
			channel.addSubscriber(listener);
			for (int i = 2; i < args.length; i++)
			{
				nEventProperties properties = new nEventProperties();
				// The index counts from 0 in publish order, so the printed index ties each
				// received event to its argument.
				properties.put("index", i - 2);
				channel.publish(new nConsumeEvent(properties, args[i].getBytes(StandardCharsets.UTF_8)));
			}
			// On a timeout the program still unsubscribes and closes. getCount is how many events
			// never arrived.
			if (!received.await(10, TimeUnit.SECONDS))
			{
				System.out.println("Timed out waiting for " + received.getCount() + " event(s)");
			}
			channel.removeSubscriber(listener);
		}
		finally
		{
			// Runs even if a step above throws, so the session is always closed.
			nSessionFactory.close(session);
		}
	}
}
