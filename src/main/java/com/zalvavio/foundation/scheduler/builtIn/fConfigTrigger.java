/*
 * Watches one entry of a configuration group, keeps its latest value and notifies observers when a
 * configuration change brings a different value. setup reads the queue, loads the current value
 * and registers for changes to the group; close unregisters. evaluate compares that value with a
 * fixed one.
 */
package com.zalvavio.foundation.scheduler.builtIn;

import com.zalvavio.foundation.configuration.fConfigManager;
import com.zalvavio.foundation.configuration.fConfigObject;
import com.zalvavio.foundation.configuration.fConfigurationListener;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.scheduler.fTrigger;

import java.util.Hashtable;
import java.util.Queue;

public class fConfigTrigger extends fTrigger implements fConfigurationListener {
	// The value to compare the config entry against
	private String myValue;
	private String myGroup;
	private String myEntry;
	/**
	 * Latest value seen for the entry, compared in evaluate and returned by getValue.
	 */
	private String myCurrentValue;

	public fConfigTrigger() {
		super("Config", "Used to trigger a task when a configuration parameter changes");
	}

	// Operands: 0 ==, 1 <, 2 >, 3 <=, 4 >=, 5 !=
	public boolean evaluate() {
		// == and != compare strings ignoring case, while the ordered operands parse both sides as
		// long: current 3 with < and value 5 gives true, and current abc logs the
		// NumberFormatException and gives false. Unknown operands fall through to false.
		switch (myOperand) {
		case sEquals: {
			return (myCurrentValue.equalsIgnoreCase(myValue));
		}
		case sLessThan: {
			try {
				long val = Long.parseLong(myCurrentValue);
				long triggVal = Long.parseLong(myValue);
				return (val < triggVal);
			} catch (Exception e) {
				fConstants.logger.error(e);
				return (false);
			}
		}
		case sGreaterThan: {
			try {
				long val = Long.parseLong(myCurrentValue);
				long triggVal = Long.parseLong(myValue);
				return (val > triggVal);
			} catch (Exception e) {
				fConstants.logger.error(e);
				return (false);
			}
		}
		case sLessEquals: {
			try {
				long val = Long.parseLong(myCurrentValue);
				long triggVal = Long.parseLong(myValue);
				return (val <= triggVal);
			} catch (Exception e) {
				fConstants.logger.error(e);
				return (false);
			}
		}
		case sGreaterEquals: {
			try {
				long val = Long.parseLong(myCurrentValue);
				long triggVal = Long.parseLong(myValue);
				return (val >= triggVal);
			} catch (Exception e) {
				fConstants.logger.error(e);
				return (false);
			}
		}
		case sNotEquals: {
			return (!myCurrentValue.equalsIgnoreCase(myValue));
		}
		}
		return (false);
	}

	public String getValue() {
		return myCurrentValue;
	}

	public void close() {
		try {
			fConfigManager.removeConfigListener(myGroup, this);
		} catch (Exception e) {
			fConstants.logger.error(e);
		}
	}

	/**
	 * Queue order is an ignored leading item, the group, the operand text, the comparison value,
	 * then the entry name.
	 */
	public void setup(Queue<String> params) {
		params.poll();

		myGroup = params.poll();

		// Get the operand operation to use..
		setupOperand(params.poll());

		// Get the value
		myValue = params.poll();

		// Get the name
		myEntry = params.poll();

		try {
			// If either lookup throws, the exception is only logged, no listener is added and
			// myCurrentValue stays null.
			myCurrentValue = fConfigManager.getGroup(myGroup).find(myEntry).getValue();
			fConfigManager.addConfigListener(myGroup, this);

			// This runs after registration, so a missing entry still gets a listener and an empty
			// non-null value for later comparisons.
			if (myCurrentValue == null) {
				fConstants.logger.log("Config entry for " + myGroup + " " + myEntry + " does not exist");
				myCurrentValue = "";
			}
		} catch (Exception e) {
			fConstants.logger.log("Config Trigger error");
			fConstants.logger.log(e);
		}
	}

	public fTrigger initialise(Queue<String> params) {
		fConfigTrigger trig = new fConfigTrigger();
		trig.setup(params);

		return (trig);
	}

	public String getName() {
		return super.getName();
	}

	/**
	 * Notifies only when the entry's new value differs ignoring case: current 10 and new 10
	 * returns quietly, new 12 stores 12 and notifies. If the lookup throws, the trace is printed
	 * and observers are still notified with the old value kept.
	 */
	public void configure(fConfigObject config) {
		try {
			String newVal = config.find(myEntry).getValue();
			if (newVal.equalsIgnoreCase(myCurrentValue) == false) {
				myCurrentValue = newVal;
			} else {
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		fConstants.logger.log("Config group changed...");
		setChanged();
		notifyObservers();
	}

	public Hashtable<String, String> getParameterNames() {
		Hashtable<String, String> table = super.getParameterNames();
		table.put("GroupName", "Name of the config group");
		table.put("Name", "Name of the config entry");
		table.put("value", "A value to be used with the operand");
		return table;
	}

	public String help() {
		String retVal = "Config trigger.\n";
		retVal += "Config.<elementName>(group) : Used to examine and trigger on configuration values\n";
		retVal += "   where : \n";
		retVal += "      <elementName> is the name of the config value to check\n";
		retVal += "      group is the name of the config group the value belongs to\n";
		return (retVal);
	}
}
