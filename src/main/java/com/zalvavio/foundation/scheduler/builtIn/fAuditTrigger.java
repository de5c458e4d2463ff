/*
 * Compares an audit measure, the entry count from fAudit.getNumEntries or the figure from
 * fAudit.getSpace, against a fixed long with the operand chosen by setupOperand. Every audit log
 * event notifies observers, which then call evaluate. setup reads the queue, picks the measure and
 * registers this object with fAudit.log, and close removes it. The list entries act as prototypes,
 * and initialise builds a new configured trigger from each parameter queue.
 */
package com.zalvavio.foundation.scheduler.builtIn;

import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.logger.fAudit;
import com.zalvavio.foundation.logger.fAuditListener;
import com.zalvavio.foundation.scheduler.fTrigger;

import java.util.Hashtable;
import java.util.Queue;
import java.util.Vector;

public class fAuditTrigger extends fTrigger implements fAuditListener {
	/**
	 * Selectors for myOperation; 0 is the default, so any name other than sizeKB compares the
	 * entry count.
	 */
	private static final int sNumOfEntries = 0;
	private static final int sSizeKB = 1;
	private long myValue;
	private int myOperation = 0;

	public fAuditTrigger() {
		super();
	}

	public fAuditTrigger(String name, String description) {
		super(name, description);
	}

	public static void setupTriggerList(Vector<fTrigger> trigList) {
		trigList.addElement(new fAuditTrigger("Audit", "The nirvana realm server audit"));
		trigList.addElement(new fAuditTrigger("Audit.numOfEntries", "Trigger based on the number of audit entries"));
		trigList.addElement(new fAuditTrigger("Audit.sizeKB", "Trigger based on the number amount of memory consumed bye the audit channel"));
	}

	public fTrigger initialise(Queue<String> params) {
		fAuditTrigger trigger = new fAuditTrigger();
		trigger.setup(params);
		return (trigger);
	}

	/**
	 * Queue order is an ignored leading item, the name, the operand text, then the value; a
	 * non-numeric value makes parseLong throw before the listener is added.
	 */
	public void setup(Queue<String> params) {
		params.poll();

		// Get the Name
		String name = params.poll();
		// Get the operand operation to use..
		setupOperand(params.poll());
		// Get the value to compare against ...
		myValue = Long.parseLong(params.poll());
		// The match ignores case, so SizeKB also switches to fAudit.getSpace.
		if (name.equalsIgnoreCase("sizeKB")) myOperation = sSizeKB;

		fAudit.log.addListener(this);
	}

	public Hashtable<String, String> getParameterNames() {
		Hashtable<String, String> table = new Hashtable<String, String>();
		table.put("Operand", "This can be ==, >=, >, <, <=, !=");
		table.put("Value", "This is the value that will be evaluated within the trigger");
		return table;
	}

	public String getValue() {
		return ("");
	}

	// Operands: 0 ==, 1 <, 2 >, 3 <=, 4 >=, 5 !=
	public boolean evaluate() {
		// With name numOfEntries, operand > and value 100, 150 entries give true; an operand
		// outside the six known ones returns false.
		switch (myOperation) {
		case sNumOfEntries: {
			long curValue = fAudit.getNumEntries();
			switch (myOperand) {
			case sEquals: {
				return (curValue == myValue);
			}
			case sLessThan: {
				return (curValue < myValue);
			}
			case sGreaterThan: {
				return (curValue > myValue);
			}
			case sLessEquals: {
				return (curValue <= myValue);
			}
			case sGreaterEquals: {
				return (curValue >= myValue);
			}
			case sNotEquals: {
				return (curValue != myValue);
			}
			default: {
				return (false);
			}
			}
		}
		case sSizeKB: {
			long curValue = fAudit.getSpace();
			switch (myOperand) {
			case sEquals: {
				return (curValue == myValue);
			}
			case sLessThan: {
				return (curValue < myValue);
			}
			case sGreaterThan: {
				return (curValue > myValue);
			}
			case sLessEquals: {
				return (curValue <= myValue);
			}
			case sGreaterEquals: {
				return (curValue >= myValue);
			}
			case sNotEquals: {
				return (curValue != myValue);
			}
			default: {
				return (false);
			}
			}
		}
		}
		return (false);
	}

	/**
	 * Every audit event marks the trigger changed without checking the value; observers decide by
	 * calling evaluate.
	 */
	public void report(fBaseEvent evt) {
		setChanged();
		notifyObservers();
	}

	public void close() {
		fAudit.log.delListener(this);
	}

	public String help() {
		String retVal = "Audit trigger.\n";
		retVal += "Audit.numOfEntries : checks the number of audit entries\n";
		retVal += "Audit.sizeKB : checks the size of the audit channel in KB\n";
		return (retVal);
	}
}
