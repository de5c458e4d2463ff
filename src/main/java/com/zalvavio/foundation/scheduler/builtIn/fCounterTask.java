package com.zalvavio.foundation.scheduler.builtIn;

import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.scheduler.fActionTask;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Vector;

/**
 * One instance per scheduled action; the named entries registered below act as prototypes.
 */
public class fCounterTask extends fActionTask {
	protected fCounter myCounter;
	protected String myAction;
	protected Queue<String> myParameters;

	/**
	 * Build the task list for the system..
	 * 
	 * @param taskList
	 *            the list of tasks that are supported.. This is dynamic to allow
	 *            it to change with the plugableSystem.or functionality
	 */
	public static void setupTaskList(Vector<fActionTask> taskList) {
		taskList.addElement(new fCounterTask("Counter", "Performs actions on the specified counter"));
		taskList.addElement(new fCounterTask("Counter.inc", "increments the counter, parameters (counterName)"));
		taskList.addElement(new fCounterTask("Counter.dec", "decrements the counter, parameters (counterName)"));
		taskList.addElement(new fCounterTask("Counter.set", "set the counter to the specified value, parameters (counterName, value)"));
		taskList.addElement(new fCounterTask("Counter.reset", "set the counter to 0, parameters (counterName)"));
	}

	/**
	 * Constructor
	 */
	public fCounterTask(String name, String description) {
		super(name, description);
	}

	/**
	 * Get the parameters
	 */
	public Hashtable<String, String> getParameterNames() {
		Hashtable<String, String> table = new Hashtable<String, String>();
		table.put("Name", "Name of the counter to perform the task on");
		return table;
	}

	/**
	 * Initialise the objects ...
	 * 
	 * @param params
	 *            the strings to use to configure the object
	 */
	public fActionTask initialise(Queue<String> params) {
		// The object to return
		fCounterTask counter = new fCounterTask(super.getName(), super.getDescription());

		// The counter title
		String counterName = params.poll();

		// The action to perform on the counter
		counter.myAction = params.poll();

		// Get the parent group
		String parentGroup = params.poll();

		// Get the counter instance
		counter.myCounter = fCounter.getCounter(parentGroup + "." + counterName);

		// Work out if there are other parameters
		counter.myParameters = new LinkedList<String>();
		// Everything left is kept so that "set" can read its value later.
		while (params.size() != 0) {
			counter.myParameters.add(params.poll());
		}
		if (counter.validate() == false) return (null);
		return (counter);
	}

	/**
	 * Validate the action
	 * 
	 * @return true if the action is valid, false otherwise
	 */
	public boolean validate() {
		// Case is ignored, so "INC" is accepted too; the action text is all that is checked, not
		// the counter.
		return (myAction.equalsIgnoreCase("inc") || myAction.equalsIgnoreCase("dec") || myAction.equalsIgnoreCase("set") || myAction.equalsIgnoreCase("reset"));
	}

	/**
	 * Perform the task
	 */
	public void execute() {
		try {
			if (myCounter != null) {
				if (myAction.equalsIgnoreCase("inc")) {
					myCounter.increment();
				} else if (myAction.equalsIgnoreCase("dec")) {
					myCounter.decrement();
				} else if (myAction.equalsIgnoreCase("set")) {
					long val = 0;
					// "set" with no value sets 0; a value that is not a number is caught below and
					// sets myStatus to Failure.
					if (myParameters.size() > 0) val = Long.parseLong(myParameters.peek());
					myCounter.set(val);
				} else if (myAction.equalsIgnoreCase("reset")) {
					myCounter.reset();
				}
			}
		} catch (Exception e) {
			myStatus = Failure;
			fConstants.logger.warn(e);
		}
	}

	/**
	 * Close the counter
	 */
	public void close() {
		// we allow the instance to clear down its stuff.
		myCounter.close();
	}

	/**
	 * Get the help information
	 */
	public String help() {
		String retVal = "";
		retVal += "Counter task.\n";
		retVal += "Counter.inc(<name>) : Used to increment the counter specified by <name> \n";
		retVal += "Counter.dec(<name>) : Used to decrement the counter specified by <name> \n";
		retVal += "Counter.set(<name>, value) : Used to set the counter specified by <name> to the new value \n";
		retVal += "Counter.reset(<name>) : Used to reset the counter specified by <name> to 0 \n";

		return (retVal);
	}
}
