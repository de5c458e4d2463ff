package com.zalvavio.foundation.scheduler.builtIn;

import com.zalvavio.foundation.scheduler.fActionTask;

import java.util.Hashtable;
import java.util.Queue;

/**
 * A timer is a shared counter named "<owner>.<name>-Timer" that the ticker advances.
 */
public class fDuration extends fActionTask {
	protected fCounter myCounter;

	/**
	 * Constructor
	 */
	public fDuration(String timerName) {
		// Each constructed fDuration adds a user to the counter and hands it to the ticker.
		myCounter = fCounter.getCounter(timerName);
		fTicker.getInstance().add(myCounter);
	}

	/**
	 * No real init here...
	 */
	public fActionTask initialise(Queue<String> params) {
		return (null);
	}

	/**
	 * No real execution here
	 */
	public void execute() {
	}

	/**
	 * Setup
	 */
	public void setup(Queue<String> params) {
		String name = params.poll();
		String owner = params.poll();
		// Calling setup on an object that was already constructed takes a second counter use
		// without releasing the first.
		myCounter = fCounter.getCounter(owner + "." + name + "-Timer");
		fTicker.getInstance().add(myCounter);
	}

	/**
	 * Get the parameters
	 */
	public Hashtable<String, String> getParameterNames() {
		Hashtable<String, String> table = new Hashtable<String, String>();
		table.put("Name", "Name of the Timer");
		return table;
	}

	/**
	 * Close the object
	 */
	public void close() {
		myCounter.close();
		fTicker.getInstance().del(myCounter);
	}

	/**
	 * Reset the timer
	 */
	public void reset() {
		// Bypasses set() but still notifies, so triggers watching the timer see the 0.
		myCounter.myActualCounter.myValue = 0;
		myCounter.myActualCounter.notifyObservers();
	}

	/**
	 * Start the timer
	 */
	public void start() {
		fTicker.getInstance().cont(myCounter);
	}

	/**
	 * Stop the timer
	 */
	public void stop() {
		fTicker.getInstance().pause(myCounter);
	}

	/**
	 * get the help information
	 */
	public String help() {
		return ("");
	}
}
