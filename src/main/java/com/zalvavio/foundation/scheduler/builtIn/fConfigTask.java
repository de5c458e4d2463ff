package com.zalvavio.foundation.scheduler.builtIn;

import com.zalvavio.foundation.configuration.fConfigManager;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.scheduler.fActionTask;

import java.util.Hashtable;
import java.util.Queue;

/**
 * Sets one config entry to a fixed value each time it runs.
 */
public class fConfigTask extends fActionTask {
	private String myGroup;
	private String myEntry;
	private String myValue;

	/**
	 * Constructor
	 */
	public fConfigTask() {
		super("Config", "Configures an entry in the config group");
	}

	/**
	 * Set the config entry in the group to the new value
	 */
	public void execute() {
		try {
			// The last true argument and myName are passed through as given; any failure,
			// including a missing group, is logged, not thrown.
			fConfigManager.getGroup(myGroup).changeKeyValuePair(myEntry, myValue, true, myName);
		} catch (Exception e) {
			fConstants.logger.error(e);
		}
	}

	/**
	 * Initialise the objects ...
	 * 
	 * @param params
	 *            the strings to use to configure the object
	 */
	public fActionTask initialise(Queue<String> params) {
		fConfigTask ret = new fConfigTask();
		// Wrapped in angle brackets, so a name "x" is stored as "<x>".
		ret.myName = "<" + params.poll() + ">";

		// The order is: name, entry, group, value; a missing value throws on toString here.
		ret.myEntry = params.poll();
		ret.myGroup = params.poll();
		ret.myValue = params.poll().toString();
		return ret;
	}

	/**
	 * Return a list of all the parameters
	 * 
	 * @return a list of all the parameters
	 */
	public Hashtable<String, String> getParameterNames() {
		Hashtable<String, String> table = new Hashtable<String, String>();
		table.put("Name", "Name of the element");
		table.put("group", "The configuration group");
		table.put("value", "New level to set for the config entry");
		return table;
	}

	/**
	 * Close the object
	 */
	public void close() {

	}

	/**
	 * Get the help text
	 */
	public String help() {
		String retVal = "Config task\n";
		retVal += "Config.elementName(group, value): Where :- \n";
		retVal += "   elementName is the config entry\n";
		retVal += "   group is the config group the element belongs to\n";
		retVal += "   value is the value to set the entry to\n";
		return (retVal);
	}
}
