package com.zalvavio.foundation.memory;

import com.zalvavio.foundation.scheduler.fActionTask;

import java.util.Hashtable;
import java.util.Queue;
import java.util.Vector;

public class fMemoryTask extends fActionTask
{
    private boolean force = false;

    /**
     * This will add a memory task into the tasks vector
     * @param aTasks
     */
    public static void setupTaskList(final Vector<fActionTask> aTasks)
    {
        // Both names use the same class and run identically. Only the parameter read from the
        // command queue changes behaviour.
        aTasks.add(new fMemoryTask("MemoryManager", "Forces the Realms Memory Manager to release used memory"));
        aTasks.add(new fMemoryTask("MemoryManager.flush", "Forces the Realms Memory Manager to release used memory"));
    }

    /**
     * Creates the task using a name and a description
     * 
     * @param aName
     *            the name of the task
     * @param aDescription
     *            the description of the task
     */
    public fMemoryTask(final String aName, final String aDescription)
    {
        super(aName, aDescription);
    }

    /**
     * Get a hash table of the parameters to this task
     * @return the Hashtable of the parameters
     * @see com.zalvavio.foundation.scheduler.fActionTask#getParameterNames()
     */
    @Override
    public Hashtable<String, String> getParameterNames()
    {
        final Hashtable<String, String> vReturn = new Hashtable<String, String>();
        vReturn.put("parameter", "If parameter = true then all used memory that can be released will be\nIf parameter = false then only used memory that is marked to be freed will be");
        return vReturn;
    }

    /**
     * Sets up the memory task to use a parameter
     */
    public void setup(final Queue<String> aCommandQueue)
    {
        // Queue order is name, type, then an optional boolean. Boolean.valueOf yields false for
        // anything but "true" in any case.
        aCommandQueue.poll(); // Drop name
        aCommandQueue.poll(); // Drop type
        if (aCommandQueue.size() > 0)
        {
            force = Boolean.valueOf(aCommandQueue.poll());
        }

    }

    /**
     * @see com.zalvavio.foundation.scheduler.fActionTask#initialise(java.util.Queue)
     */
    @Override
    public fActionTask initialise(final Queue<String> aCommandQueue)
    {
        // Each use gets its own instance, so one force flag is not shared between scheduled runs.
        final fMemoryTask vTask = new fMemoryTask(super.getName(), super.getDescription());
        vTask.setup(aCommandQueue);
        return vTask;
    }

    /**
     * This is called when the task is run
     */
    public void execute()
    {
        // Same target as the monitor's warning pass. It may return without calling any user if it
        // lands inside the rate-limit window.
        fMemoryManager.getInstance().callMemoryUsers(fMemoryManager.getInstance().getTotalMemory() - fMemoryManager.getInstance().getWarningMemoryThreshold(), force);
    }

    /**
     * Clean up the task before it is deleted
     */
    public void close()
    {
    }

    /**
     * Get this object as a string This returns the task description
     */
    public String help()
    {
        StringBuilder vS = new StringBuilder();
        vS.append("MemoryManager task.\n");
        vS.append("MemoryManager.flush(<boolean>), the boolean parameter is optional and defaults to false.\n");
        return vS.toString();
    }

}
