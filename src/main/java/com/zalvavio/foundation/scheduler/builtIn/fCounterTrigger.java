package com.zalvavio.foundation.scheduler.builtIn;

import com.zalvavio.foundation.scheduler.fTrigger;

import java.util.Hashtable;
import java.util.Observable;
import java.util.Observer;
import java.util.Queue;

/**
 * The counter trigger is used to trigger actions of the value (or comparison of
 * a value) of a counter.
 */
public class fCounterTrigger extends fTrigger implements Observer {
	// The instance of the counter object.
	private fCounter myCounter;

	// The value to compare the counter against
	private long myValue = 0;

	public fCounterTrigger() {
		super("Counter", "Used to trigger a task when a counter evaluation returns true");
	}

	/**
	 * Evaluate this trigger... Operands: 0 ==, 1 <, 2 >, 3 <=, 4 >=, 5 !=
	 */
	public boolean evaluate() {
		// Reads the shared value directly, so changes made by any holder of the counter name are
		// seen.
		switch (myOperand) {
		case sEquals: {
			return (myCounter.myActualCounter.myValue == myValue);
		}
		case sLessThan: {
			return (myCounter.myActualCounter.myValue < myValue);
		}
		case sGreaterThan: {
			return (myCounter.myActualCounter.myValue > myValue);
		}
		case sLessEquals: {
			return (myCounter.myActualCounter.myValue <= myValue);
		}
		case sGreaterEquals: {
			return (myCounter.myActualCounter.myValue >= myValue);
		}
		case sNotEquals: {
			return (myCounter.myActualCounter.myValue != myValue);
		}
		// An unknown operand makes this trigger always true.
		default: {
			return (true);
		}
		}
	}

	/**
	 * Return the value as a string..
	 */
	public String getValue() {
		return ("" + myCounter.myActualCounter.myValue);
	}

	/**
	 * If the counter changes it will ping us.. The update here passes the whole
	 * thing through as we have already been 'notified'
	 */
	public void update(Observable o, Object arg) {
		setChanged();
		notifyObservers();
	}

	public fTrigger initialise(Queue<String> params) {
		fCounterTrigger trig = new fCounterTrigger();
		trig.setup(params);

		return (trig);
	}

	/**
	 * Parameter order: counter name, parent group, operand, value; the value must parse as a long.
	 */
	public void setup(Queue<String> params) {
		// Get the counter name
		String counterName = params.poll();
		// Get the parent group
		String parentGroup = params.poll();

		// Build the full counter name
		String fullName = parentGroup + "." + counterName;

		// Get the operand operation to use..
		setupOperand(params.poll());

		// Get the value
		myValue = Long.parseLong(params.poll());

		// Get hold of the counter
		myCounter = fCounter.getCounter(fullName);
		// Each counter change passes straight through update to this trigger's observers.
		myCounter.addObserver(this);
	}

	/**
	 * Get the list of parameter names and descriptions
	 */
	public Hashtable<String, String> getParameterNames() {
		Hashtable<String, String> table = super.getParameterNames();
		table.put("Name", "Name of the counter");
		table.put("value", "A long value to be used with the operand");
		return table;
	}

	/**
	 * close the object
	 */
	public void close() {
		// Releases one use of the shared counter; this trigger stays registered as an observer.
		myCounter.close();
	}

	/**
	 * Get the help text
	 */
	public String help() {
		String retVal = "";
		retVal += "Counter trigger.\n";
		retVal += "Counter.<name> : Used to trigger on the counter with the specified <name> \n";
		return (retVal);
	}
}
