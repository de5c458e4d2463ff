/*
 * Unit of work: execute runs it, and reQueue handles the follow-up.
 */
package com.zalvavio.foundation.threads;

public interface fTask {
	public abstract void execute();


	public abstract boolean reQueue();
}
