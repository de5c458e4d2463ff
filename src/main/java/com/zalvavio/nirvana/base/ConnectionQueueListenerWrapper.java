/*
 * Adapts a client-side nConnectionQueueListener to the foundation fConnectionQueueListener
 * interface: every queue callback passes its arguments unchanged to the wrapped listener, and
 * getQueueListener hands that listener back. The wrapper holds no state beyond the listener
 * reference.
 */
package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.io.fConnectionQueueListener;
import com.zalvavio.nirvana.client.nConnectionQueueListener;

public class ConnectionQueueListenerWrapper implements fConnectionQueueListener 
{
	/**
	 * Must hold a non-null listener before any callback arrives, because each forwarding method
	 * dereferences it without a check.
	 */
	private nConnectionQueueListener myQueueListener = null;
	
	public ConnectionQueueListenerWrapper( nConnectionQueueListener wrapperListener )
	{
		myQueueListener = wrapperListener;
	}
	
	public ConnectionQueueListenerWrapper( nConnectionQueueListener wrapperListener,
			                               boolean enableAnalytics,
			                               boolean enableSlowQueue,
			                               boolean enableAccessWait,
			                               boolean enablePushWait,
			                               boolean dropEvents )
	{
		myQueueListener = wrapperListener;
	}
	
	@Override
	public  void reachedLWM(long bytesQueued, int eventsQueued)
    {     
    	myQueueListener.reachedLWM(bytesQueued, eventsQueued);    
    }
    
    @Override
    public  void reachedHWM(long bytesQueued, int eventsQueued)
    {   	
    	myQueueListener.reachedHWM(bytesQueued, eventsQueued);  
    }
    
    @Override
    public  void reachedAccessWaitLimit(long bytesQueued, int eventsQueued, long queueBytesLimit, long timeLimit)
    {
    	myQueueListener.reachedAccessWaitLimit(bytesQueued, eventsQueued, queueBytesLimit, timeLimit);
    }
    
    @Override
    public void reachedPushWaitLimit(long bytesQueued, int eventsQueued, long queueBytesLimit, long timeLimit)
    {
    	myQueueListener.reachedPushWaitLimit(bytesQueued, eventsQueued, queueBytesLimit, timeLimit);
    }
    
    @Override
    public void reachedQueueBlockLimit(long bytesQueued, int eventsQueued, long queueBytesLimit, long blockingTime)
    {
    	// Block-limit and unblock notifications pass the byte limit and the blocking or elapsed
    	// time straight through, with no conversion of units.
    	myQueueListener.reachedQueueBlockLimit(bytesQueued, eventsQueued, queueBytesLimit, blockingTime);
    }
  
    @Override
    public void queueUnBlocked(long bytesQueued, int eventsQueued, long queueBytesLimit, long blockedTimeElapsed)
    {  
    	myQueueListener.queueUnBlocked(bytesQueued, eventsQueued, queueBytesLimit, blockedTimeElapsed);
    }

	public nConnectionQueueListener getQueueListener() {
		// Returns the exact listener reference given to the constructor, so callers can match a
		// wrapper back to the listener it was built from.
		return myQueueListener;
	}
}
