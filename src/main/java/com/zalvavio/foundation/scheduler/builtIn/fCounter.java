package com.zalvavio.foundation.scheduler.builtIn;

import com.zalvavio.foundation.scheduler.fActionTask;

import java.util.Hashtable;
import java.util.Observable;
import java.util.Observer;
import java.util.Queue;

/**
 * The counter class does two things :- first it can be used by other tasks,
 * such as fCounterTask to perform counter maintenance. Second its used by the
 * "timer" class...
 */
public class fCounter extends fActionTask {
	/**
	 * The hash table of all the counters
	 */
	private static Hashtable<String, fCounter> sMyHashTable = new Hashtable<String, fCounter>();

	// How many users share this counter
	protected int myUsageCount = 0;

	// If the counter is used by other trigger / actions we keep a record of it
	// here
	protected fCounter myActualCounter;

	// The value of the counter
	protected long myValue;

	// The observable object
	protected CounterObservable myObservable = new CounterObservable();

	public class CounterObservable extends Observable {
		/**
		 * When a counter changes we send an update...
		 */
		public void sendUpdate() {
			super.setChanged();
			super.notifyObservers(fCounter.this);
		}
	}

	/**
	 * Constructor
	 */
	public fCounter(String name) {
		super(name, "Internal counter");
	}

	/**
	 * Setup the counter, if its already been used, we simply pick up a
	 * reference to the counter object. If its not, then we add a counter to the
	 * hash list and set its value to 0
	 * 
	 * @param st
	 *            The parameters of the counter
	 */
	public void setup(Queue<String> st) {
		// Get the name
		String counterName = st.poll();
		String fullName = st.poll() + "." + counterName;

		// get this instance from the hashtable, if it exists and increase the
		// usage count
		fCounter counter = sMyHashTable.get(fullName);
		// The first user owns the shared value; later users point myActualCounter at it and bump
		// its usage count.
		if (counter == null) {
			// If this is null we create the new instance of the thing..
			myValue = 0;
			myActualCounter = this;
			myUsageCount = 1;
			sMyHashTable.put(fullName, this);
		} else {
			myActualCounter = counter;
			counter.myUsageCount++;
			// This copy is only a snapshot; live reads go through myActualCounter.
			myValue = counter.myValue;
		}
	}

	/**
	 * Close the object
	 */
	public void close() {
		// decease the count
		myActualCounter.myUsageCount--;

		// if this is 0 remove from the hashlist
		if (myActualCounter.myUsageCount == 0) {
			// Removal uses the owner's getName; counters made through setup were built with "" as
			// their name, so the key "owner.name" may not match.
			sMyHashTable.remove(myActualCounter.getName());
		}
	}

	/**
	 * Initialise the counter
	 */
	public fActionTask initialise(Queue<String> params) {
		fCounter counter = new fCounter("");
		counter.setup(params);
		return (counter);
	}

	/**
	 * get the parameter names
	 */
	public Hashtable<String, String> getParameterNames() {
		Hashtable<String, String> table = new Hashtable<String, String>();
		table.put("Name", "Name of the counter");
		return table;
	}

	/**
	 * Attempt to get a counter object
	 * 
	 * @param counterName
	 *            the name of the counter
	 * @return the instance of the counter
	 */
	public static fCounter getCounter(String counterName) {
		// firstly we check the hashtable to see if this counter already exists
		// if it does we return it and increase the usage count by 1
		if (sMyHashTable.containsKey(counterName)) {
			fCounter counter = sMyHashTable.get(counterName);
			counter.myUsageCount++;
			return (counter);
		} else {
			// Create this new instance of the thing..
			fCounter newCounter = new fCounter(counterName);
			newCounter.myValue = 0;
			newCounter.myActualCounter = newCounter;
			newCounter.myUsageCount = 1;
			sMyHashTable.put(counterName, newCounter);
			return (newCounter);
		}
	}

	public void execute() {
	}

	/**
	 * Add a observer object
	 * 
	 * @param evt
	 *            the listener object
	 */
	public void addObserver(Observer evt) {
		myObservable.addObserver(evt);
	}

	/**
	 * fire a notification
	 */
	public void notifyObservers() {
		myObservable.sendUpdate();
	}

	/**
	 * Increment the counter
	 */
	public void increment() {
		// Changes always go to the shared instance, so every holder of the name sees the same
		// value and observers.
		myActualCounter.myValue++;
		myActualCounter.notifyObservers();
	}

	/**
	 * Decrement the counter
	 */
	public void decrement() {
		myActualCounter.myValue--;
		myActualCounter.notifyObservers();
	}

	/**
	 * Set the counter to the specified value...
	 * 
	 * @param value
	 *            the value to set the counter to
	 */
	public void set(long value) {
		myActualCounter.myValue = value;
		myActualCounter.notifyObservers();
	}

	/**
	 * reset the counter
	 */
	public void reset() {
		set(0);
	}

	/**
	 * get the help information
	 */
	public String help() {
		return ("");
	}
}
