package com.zalvavio.foundation.scheduler;

import java.util.Hashtable;
import java.util.Queue;
import java.util.Vector;

/**
 * This can be used to order task executions; the actions are run inline in list order
 *
 */
public class fActionListTask extends fActionTask
{

    /**
     * List of Task objects
     */
    private Vector myList;

    /**
     * Constructor
     *
     */
    public fActionListTask(Vector theList)
    {
        super();
        myList = theList;
    }

    /**
     * Execute the actions
     */
    public void execute()
    {
        // The tasks run one after another on the calling thread, and an exception stops the rest
        // of the list.
        for (int loop = 0; loop < myList.size();loop++)
        {
            // Every element must be an fActionTask, or the cast throws.
            fActionTask aTask = (fActionTask)myList.elementAt(loop);

            aTask.execute();
        }
    }

    /**
     * Closes each task in the list
     */
    public void close() {
        // An exception thrown while closing one task leaves the later tasks unclosed.
        for (int loop = 0; loop < myList.size();loop++)
        {
            fActionTask aTask = (fActionTask)myList.elementAt(loop);
            aTask.close();
        }
    }
    
    public Hashtable<String, String> getParameterNames() {
        return new Hashtable<String, String>();
    }

    @Override
    public fActionTask initialise(Queue<String> theStringOperands) {
        return null;
    }

    @Override
    public String help() {
        return "";
    }
}
