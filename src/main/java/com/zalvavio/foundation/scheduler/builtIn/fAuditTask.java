package com.zalvavio.foundation.scheduler.builtIn;

import com.zalvavio.foundation.logger.fAudit;
import com.zalvavio.foundation.scheduler.fActionTask;

import java.util.Hashtable;
import java.util.Queue;
import java.util.Vector;

/**
 * Registers itself as prototypes: the scheduler calls initialise on a registered entry to make the
 * working copy.
 */
public class fAuditTask extends fActionTask {
	/**
	 * Build the task list for the system..
	 * 
	 * @param taskList
	 *            the list of tasks that are supported.. This is dynamic to allow
	 *            it to change with the plugableSystem.or functionality
	 */
	public static void setupTaskList(Vector<fActionTask> taskList) {
		taskList.add(new fAuditTask("Audit", "Nirvana Realm audit archive task"));
		taskList.add(new fAuditTask("Audit.archive", "Performs the archive of the audit channel"));
	}

	/**
	 * Constructor
	 * 
	 * @param name
	 *            the name of the object / Task
	 */
	public fAuditTask(String name, String description) {
		super(name, description);
	}

	/**
	 * Archive the audit file...
	 */
	public void execute() {
		fAudit.archiveAudit();
	}

	/**
	 * Initialise the objects ...
	 * 
	 * @param params
	 *            the strings to use to configure the object
	 */
	public fActionTask initialise(Queue<String> params) {
		fAuditTask ret = new fAuditTask(super.getName(), super.getDescription());
		// The first parameter becomes the name of the new task, replacing the one given to the
		// constructor for myName.
		ret.myName = params.poll();
		// The second parameter is read and dropped, so callers must still supply it to keep the
		// queue aligned.
		params.poll();
		return ret;
	}

	/**
	 * Return the list of parameter names
	 * 
	 * @return the list of parameter names
	 */
	public Hashtable<String, String> getParameterNames() {
		Hashtable<String, String> table = new Hashtable<String, String>();
		table.put("Name", "Action to perform such as 'archive'");
		return table;
	}

	/**
	 * Close the object ..
	 */
	public void close() {
	}

	/**
	 * Get the help text
	 */
	public String help() {
		String retVal = "Audit task.\n";
		// The help text lists only "archive", but execute always archives whatever name was given.
		retVal += "Audit.archive(\"Text\") : Performs an archive of the audit file\n";
		return (retVal);
	}
}
