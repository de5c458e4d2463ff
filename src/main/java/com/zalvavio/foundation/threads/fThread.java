/*
 * Wraps an abstract run in an hThread and reuses hThreads kept in a shared circular buffer. Each
 * instance takes a stored hThread when the buffer yields one, otherwise it creates a new one, and
 * resets it to this wrapper. Static counters count every wrapper handed out and every reused
 * hThread. localRun runs run, then stops the hThread and drops the reference, after which the
 * name, alive and native queries return null or false.
 */
package com.zalvavio.foundation.threads;

import com.zalvavio.foundation.collections.fCircularBuffer;

public abstract class fThread {
	public static int sMyReuseSize = 10;
	private static long sMyVendedThreads = 0;
	private static long sMyReusedThreads = 0;
	/**
	 * Capacity is fixed from sMyReuseSize when the class loads, so later changes to that field
	 * don't resize the buffer.
	 */
	private static final fCircularBuffer<hThread> sMyReuseQueue = new fCircularBuffer<hThread>(sMyReuseSize);

	public static int getStoredThreads() {
		return sMyReuseQueue.size();
	}


	public static void putStoredThread(hThread t) {
		sMyReuseQueue.put(t);
	}


	public static long getVendedThreads() {
		return sMyVendedThreads;
	}


	public static long getReUsedThreads() {
		return sMyReusedThreads;
	}

	/**
	 * This field initializer runs before the constructor body, so the constructor sees either a
	 * stored hThread or null.
	 */
	private hThread myThread = sMyReuseQueue.get();


	public fThread() {
		if (myThread != null) {
			// A reused thread gets a placeholder name and nameSet false until setName is called.
			myThread.setName("ReUsed->waiting name");
			myThread.nameSet = false;
			sMyReusedThreads++;
		} else {
			myThread = new hThread();
		}
		myThread.reset(this);
		sMyVendedThreads++;
	}


	public void setName(String name) {
		// Once localRun has cleared myThread, setName does nothing.
		if (myThread == null) {
			return;
		}

		myThread.setName(name);
		myThread.nameSet = true;
	}


	public String getName() {
		// The local copy keeps the null check and the call on the same reference even if localRun
		// clears the field in between.
		hThread currentThread = myThread;
		if (currentThread == null) {
			return null;
		}
		return currentThread.getName();
	}


	public void start() {
		myThread.start();
	}


	public void setDaemon(boolean daemon) {
		return;
	}


	public void setPriority(int priority) {

		if (priority > Thread.MAX_PRIORITY) {
			// Clamped into the valid range: a request of 15 becomes Thread.MAX_PRIORITY.
			priority = Thread.MAX_PRIORITY;
		}
		if (priority < Thread.MIN_PRIORITY) {
			priority = Thread.MIN_PRIORITY;
		}

		myThread.setPriority(priority);
	}


	public boolean isAlive() {
		if (myThread == null) {
			return false;
		}
		return myThread.isAlive();
	}


	public void sleep(long millisecond) throws InterruptedException {
		// Thread.sleep pauses the calling thread, which need not be the wrapped one.
		Thread.sleep(millisecond);
	}


	public boolean isThread(Thread thread) {
		hThread currentThread = myThread;
		if (currentThread == null) {
			return false;
		}
		return currentThread.isThread(thread);
	}


	public Thread getNative() {
		hThread currentThread = myThread;
		if (currentThread == null) {
			return null;
		}
		return currentThread.getNative();
	}


	public abstract void run();


	protected void localRun() {
		try {
			this.run();
		} finally {
			myThread.stop();
			myThread = null;
		}
	}
}
