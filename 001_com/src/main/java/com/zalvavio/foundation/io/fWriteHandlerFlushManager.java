/*
 * Keeps one shared pool of flusher threads and hands each caller the least-loaded one. The pool
 * array is built lazily on the first allocateFlusher call, sized from sMyFlushedCount. Before
 * that, setFlushCount only records the count; afterwards it grows or shrinks the live array under
 * the shared static lock. getTotalWork and getTotalExceededTime add up per-flusher counters
 * without taking the lock. The instance registers itself with the monitor when built, and its
 * state() always returns OK.
 */
package com.zalvavio.foundation.io;

import com.zalvavio.foundation.base.fMonitor;
import com.zalvavio.foundation.base.fMonitorState;
import com.zalvavio.foundation.base.fMonitorable;

/**
 *         Internal Class
 */
public class fWriteHandlerFlushManager implements fMonitorable
{
	/**
	 * Static initializers run in textual order, so lock must be declared before sMyInstance: the
	 * constructor reaches setFlushCount, which synchronizes on lock.
	 */
	private static final Object lock = new Object();
	private static final fWriteHandlerFlushManager sMyInstance = new fWriteHandlerFlushManager();
	
	//Default to one
	protected int sMyFlushedCount = 1;
		
	private fWriteHandlerFlusher[] myFlushers = null;
	
	/**
	 * @return the singleton instance of this object
	 */
	public static fWriteHandlerFlushManager getInstance(){
		return sMyInstance;
	}
	
	protected fWriteHandlerFlushManager(){
		fMonitor.getInstance().add(this);
		// myFlushers is still null here, so this only stores the count and starts no threads.
		setFlushCount(sMyFlushedCount);
	}	
	
	public void setFlushCount(int flushCount){
		synchronized (lock) {
			if (myFlushers != null){
				if (flushCount > sMyFlushedCount){
					//Expand the array
					fWriteHandlerFlusher[] tmp = new fWriteHandlerFlusher[flushCount];
					// Surviving flushers keep their index and their registered connections; only
					// the new slots get fresh threads.
					for (int i = 0; i < sMyFlushedCount; i++){
						tmp[i] = myFlushers[i];
					}
					for (int i = sMyFlushedCount; i < flushCount; i++){
						tmp[i] = new fWriteHandlerFlusher(i);
					}
					myFlushers = tmp;
				}else if (flushCount < sMyFlushedCount){
					//Shrink the array
					fWriteHandlerFlusher[] tmp = new fWriteHandlerFlusher[flushCount];
					for (int i = 0; i < flushCount; i++){
						tmp[i] = myFlushers[i];
					}
					for (int i = flushCount; i < sMyFlushedCount; i++){
						// Dropped flushers are not stopped at once; each keeps running until its
						// own connection count falls to zero.
						myFlushers[i].closeWhenEmpty();
					}
					myFlushers = tmp;
				}	
			}
			// This also runs while myFlushers is null, so a count set before the first allocation
			// decides how many flushers the lazy build creates.
			sMyFlushedCount = flushCount;
		}
	}
	
	/*
	 * Calculates and returns the work status of all WriteHandler Flushers
	 */
	public long getTotalWork(){
		long totals = 0;
		// Yields 0 before any flusher exists, because the null check sits in the loop condition.
		for (int i=0;myFlushers != null && i < myFlushers.length; i++){
			if (myFlushers[i] != null){
				totals += myFlushers[i].getRunTotals();
			}
		}
		return totals;
	}
	
	/**
	 * @return the total the WriteHandler Flushers have exceed their polling period
	 */
	public long getTotalExceededTime(){
		long totals = 0;
		for (int i=0;myFlushers != null && i < myFlushers.length; i++){
			if (myFlushers[i] != null){
				// getExceededTime resets each flusher's counter, so this total covers only the
				// time since the previous call.
				totals += myFlushers[i].getExceededTime();
			}
		}
		return totals;
	}
	
	/**
	 * @return the number of flushers in use
	 */
	public int getFlushCount(){
		return sMyFlushedCount;
	}
	
	protected fWriteHandlerFlusher allocateFlusher(){
		synchronized (lock) {
			if (myFlushers == null){
				myFlushers = new fWriteHandlerFlusher[sMyFlushedCount];	
				for (int i = 0; i < myFlushers.length; i++){
					myFlushers[i] = new fWriteHandlerFlusher(i);
				}
			}
			int use = 0;
			for (int i = 0; i < myFlushers.length; i++){
				// Picks the smallest size, and ties keep the lower index; for sizes 3, 1, 1 the
				// flusher at index 1 is returned.
				if (myFlushers[use].size() > myFlushers[i].size()){
					use = i;
				}
			}
			return myFlushers[use];
		}
	}

	@Override
	public fMonitorState state()
	{
		return fMonitorState.OK;
	}

	@Override
	public void rectify() throws Exception
	{		
		
	}
}
