/*
 * Synchronous-consumer form of the outgoing multiplex wrapper. It keeps the consumer manager so
 * that a wait can return at once when an event is already ready. It also clears the inherited
 * countdown latch when no callback was supplied.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection;

import com.zalvavio.nirvana.base.events.nSynchronous;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class SynchronousConsumerOutgoingEventMultiplexWrapper extends OutgoingEventMultiplexWrapper 
{
	private final SynchronousEventConsumerManager synchronousEventConsumerManager;
	
	public SynchronousConsumerOutgoingEventMultiplexWrapper(Thread shutdowner, nSynchronous parent, nSynchronousConsumerEventCallbackWrapper[] callbacks, SynchronousEventConsumerManager synchronousEventConsumerManager, CountDownLatch countDownLatch)
	{
		super(shutdowner, parent, callbacks, countDownLatch);
		
		this.synchronousEventConsumerManager = synchronousEventConsumerManager;
		// Only the presence of a non-null callback matters, so the loop stops at the first one and
		// notNull ends as 0 or 1.
		int notNull = 0;
		for(nSynchronousConsumerEventCallbackWrapper callback : callbacks)
		{
			if(callback != null)
			{
				++notNull;
				break;
			}
		}
		if(notNull == 0)
		{
			// An empty or all-null callback array clears the latch here in the constructor.
			clearCountDownLatch();
		}
	}

	@Override
	public boolean waitForComplete(long msTimeout) throws InterruptedException
	{
		//Short circuit - we already have the event
		if(synchronousEventConsumerManager.hasEventReady())
		{
			clearCountDownLatch();
			return true;
		}
		
		// Returns false if msTimeout milliseconds pass before the latch reaches zero; a timeout of
		// zero or less checks once without waiting.
		return countDownLatch.await(msTimeout, TimeUnit.MILLISECONDS);
	}
}
