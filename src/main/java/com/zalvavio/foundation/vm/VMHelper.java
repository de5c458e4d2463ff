package com.zalvavio.foundation.vm;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class VMHelper
{


	private static LinkedHashMap<String,Timer> myTimers = new LinkedHashMap<String,Timer>();

	
	public static boolean supportsJMX()
 	{
  		return true;
 	}
	
	/**
	 * Gets a Timer by name, creating a daemon Timer if none exists yet
	 * @param aName the name of the timer
	 * @return the timer registered under the name
	 */
	public static Timer getTimer(final String aName) {
	     // Every lookup and insert holds the map's lock, so two callers asking for the same name
	     // always share one Timer.
	     synchronized (myTimers) {
	         Timer t = myTimers.get(aName);
	         if (t == null) {
	             // The daemon flag means a Timer made here never keeps the JVM alive on its own.
	             t = new Timer(aName, true);
	         }
	         myTimers.put(aName, t);
	         return t;
	     }
	}
	
	/**
	 * Cancel a Timer
	 * @param aTimer the timer to remove and cancel
	 */
	public static void cancelTimer(final Timer aTimer) {
	     synchronized (myTimers) {
	         final Iterator<Timer> it = myTimers.values().iterator();
	         while (it.hasNext()) {
	             // Compared by identity, so only the exact Timer instance is unregistered; a Timer
	             // never obtained here is still cancelled below.
	             if (it.next() == aTimer) {
	                 it.remove();
	                 break;
	             }
	         }
	         aTimer.cancel();
	     }
	}
	
	
	public static Thread allocateThread(final Runnable r){
		return new Thread(r);
	}
	
	public static Thread allocateThread(final Callable<?> c){
		// The Callable's result and any exception it throws stay inside the FutureTask, which the
		// caller never receives.
		FutureTask<?> future = new FutureTask<>(c);
		return new Thread(future);
	}

	
	/**
     * Schedule the supplied TimerTask on a timer
     * 
     * @param timer the timer to schedule the task on
     * @param task the task to schedule
     * @param delay an amount of delay to wait before first run
     * @param interval the interval between runs
     */
    public static TimerTask schedule(final Timer timer, final TimerTask task, final long delay, final long interval) {
        timer.schedule(task, delay, interval);

        return task;
    }
    
    

	
	 /**
     * Schedule the supplied TimerTask on a timer at a fixed rate
     * 
     * @param timer the timer to schedule the task on
     * @param task the task to schedule
     * @param delay an amount of delay to wait before first run
     * @param interval the interval between runs
     */
    public static TimerTask scheduleAtFixedRate(final Timer timer, final TimerTask task, final long delay, final long interval) {
        timer.scheduleAtFixedRate(task, delay, interval);

        return task;
    }


	

}
