package com.zalvavio.foundation.scheduler;

import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.foundation.threads.fTask;

import java.util.Hashtable;
import java.util.Queue;

/**
 * All actions derive from this - status is maintained in order to control the next steps in an action tree
 *
 */
public abstract class fActionTask implements fTask
{
    /**
     * Status values
     */
    public static final int Success = 0;
    public static final int Failure = 1;

    /**
     * The descriptor/documentation
     */
    protected String myName, myDescription;

    /**
     * The exit state
     */
    protected int myStatus;
    
    /**
     * If true then will output trace to logger
     */
    protected boolean traceEnabled = false;

    /**
     * The user that the task is run on behalf of
     */
    protected fSubject mySubject = null;
    
    /**
     * Constructor
     *
     */
    public fActionTask()
    {
        super();
    }

    /**
     *
     * Constructor
     *
     * @param theStrings
     */
    public fActionTask(Queue theStrings)
    {
        // This calls the subclass's abstract initialise before the subclass fields are set, and
        // the returned task is discarded.
        initialise(theStrings);
    }

    /**
     * Constructor
     *
     * @param theName
     * @param theDescription
     */
    public fActionTask(String theName, String theDescription)
    {
        myName = theName;
        myDescription = theDescription;
    }

    /**
     * Set the name of the Task
     *
     * @param theName
     */
    public void setName(String theName)
    {
        myName = theName;
    }

    /**
     * The description of the Task
     *
     * @param theDescription
     */
    public void setDescription(String theDescription)
    {
        myDescription = theDescription;
    }

    public fSubject getSubject() {
        return mySubject;
    }

    public void setSubject(fSubject theSubject) {
        this.mySubject = theSubject;
    }
    
    /**
     * Return the Task's name
     *
     * @return
     */
    public String getName()
    {
        return myName;
    }

    /**
     * return the Description
     *
     * @return
     */
    public String getDescription()
    {
        return myDescription;
    }

    /**
     * Return the result of the Task
     *
     * @return
     */
    public int getResults()
    {
        return myStatus;
    }
    
    public boolean isTraceEnabled() {
        return traceEnabled;
    }
    
    public void setTraceEnabled(boolean b) {
        traceEnabled = b;
    }

    /**
     * Generate a new number based on current value and a +X or -X requirement, or an absolute value
     *
     * @param origValue
     * @param suffix
     * @return
     */
    public long calculateValue(long origValue, String suffix)
    {
        // A leading + adds to the original value; for example, origValue 10 with "+5" gives 15.
        if (suffix.startsWith("+"))
        {
            long incr = Long.parseLong(suffix.substring(1));
            return origValue+incr;
        }

        // A leading - subtracts; for example, 10 with "-3" gives 7.
        if (suffix.startsWith("-"))
        {
            long decre = Long.parseLong(suffix.substring(1));
            return origValue-decre;
        }

        // Anything else is an absolute value; a non-numeric suffix throws NumberFormatException,
        // and a null suffix throws NullPointerException.
        return Long.parseLong(suffix);
    }

    /**
     * Always return false - once is only...once
     */
     public boolean reQueue()
     {
        // Action tasks run once and are never re-queued by the thread scheduler.
        return false;
     }

     /**
	 * Returns the parameter names required for this task
	 * @return Names of parameters needed to configure this task
	 */
	public abstract Hashtable<String, String> getParameterNames();

	/**
	 * Returns a sample file that could be used by this task
	 * @return Sample file
	 */
	public abstract String help();

     /**
      * All TaskProcesses implement this
      */
    public abstract void execute();

    public abstract fActionTask initialise(Queue<String> theStringOperands);

    public abstract void close();
}
