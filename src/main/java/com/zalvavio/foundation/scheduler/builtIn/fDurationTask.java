package com.zalvavio.foundation.scheduler.builtIn;

import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.scheduler.fActionTask;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Vector;

public class fDurationTask extends fActionTask {
	protected fDuration myTimer;
	protected String myAction;
	protected Queue<Object> myParameters;

	/**
	 * Build the task list for the system..
	 * 
	 * @param taskList
	 *            the list of tasks that are supported.. This is dynamic to allow
	 *            it to change with the plugableSystem.or functionality
	 */
	public static void setupTaskList(Vector<fActionTask> taskList) {
		taskList.addElement(new fDurationTask("Timer", "Performs actions on the specified counter"));
		// The descriptions of stop and start are swapped; the actions themselves match their
		// names.
		taskList.addElement(new fDurationTask("Timer.stop", "Starts the timer, parameters (timer)"));
		taskList.addElement(new fDurationTask("Timer.start", "Stops the timer, parameters (timer)"));
		taskList.addElement(new fDurationTask("Timer.reset", "Sets the timer back to 0, parameters (timer)"));
	}

	/**
	 * Constructor
	 */
	public fDurationTask(String name, String description) {
		super(name, description);
	}

	/**
	 * Get the parameters
	 */
	public Hashtable<String, String> getParameterNames() {
		Hashtable<String, String> table = new Hashtable<String, String>();
		table.put("Name", "Name of the channel to perform the task on");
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
		fDurationTask timer = new fDurationTask(super.getName(), super.getDescription());

		// The timer title
		String timerName = params.poll();

		// The action to perform on the timer
		timer.myAction = params.poll();

		// Get the parent group
		String parentGroup = params.poll();

		// Get the timer instance
		timer.myTimer = new fDuration(parentGroup + "." + timerName + "-Timer");

		// Work out if there are other parameters
		timer.myParameters = new LinkedList<Object>();
		// Kept for the same layout as the counter task; no timer action reads them.
		while (params.size() != 0) {
			timer.myParameters.add(params.poll());
		}
		if (timer.validate() == false) return (null);
		return (timer);
	}

	/**
	 * Validate the action
	 * 
	 * @return true if the action is valid, false otherwise
	 */
	public boolean validate() {
		// Case is ignored; anything else makes initialise return null.
		return (myAction.equalsIgnoreCase("stop") || myAction.equalsIgnoreCase("start") || myAction.equalsIgnoreCase("reset"));
	}

	/**
	 * Perform the task
	 */
	public void execute() {
		try {
			if (myTimer != null) {
				if (myAction.equalsIgnoreCase("start")) {
					myTimer.start();
				} else if (myAction.equalsIgnoreCase("stop")) {
					myTimer.stop();
				} else if (myAction.equalsIgnoreCase("reset")) {
					myTimer.reset();
				}
			}
		} catch (Exception e) {
			// A non-zero status records that the last run failed; the failure is logged, not
			// thrown.
			myStatus = Failure;
			fConstants.logger.warn(e);
		}
	}

	/**
	 * Close the timer
	 */
	public void close() {
		// we allow the instance to clear down its stuff.
		myTimer.close();
	}

	/**
	 * Get the help information
	 */
	public String help() {
		String retVal = "";
		retVal += "Timer task.\n";
		retVal += "Timer.start(<TimerName>) : Starts a timer called TimerName\n";
		retVal += "Timer.stop(<TimerName>) : Stops a timer called TimerName\n";
		retVal += "Timer.reset(<TimerName>) : Resets a timer called TimerName\n";

		return (retVal);
	}
}
