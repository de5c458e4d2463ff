/*
 * Tracks one memory figure from the memory manager singleton (free memory, total memory or the
 * count of out-of-memory errors) and tests it against a configured number with the operand held by
 * the base trigger. The manager pushes events into update: the regular event after each monitoring
 * cycle and the out-of-memory event from its exception handling. Each refresh notifies observers.
 * Registration with the manager happens in the constructor and is undone by close.
 */
package com.zalvavio.foundation.memory;

import com.zalvavio.foundation.scheduler.fTrigger;

import java.util.Hashtable;
import java.util.Queue;

public class fMemoryTrigger extends fTrigger
{
    /**
     * Selectors for myParameter; since the field starts at zero, a trigger whose name is
     * unrecognised keeps tracking free memory.
     */
    public final static int sFreeMemory  = 0;
    public final static int sTotalMemory = 1;
    public final static int sOutOfMemory = 2;

    private int            myParameter;

    private long           myValue;

    /**
     * Last sampled figure; getValue reports it and evaluate compares it with myValue.
     */
    private long           myCurrentValue;

    /**
     * Build the Trigger
     * 
     */
    public fMemoryTrigger()
    {
        // The no-argument form always registers, so every trigger built through initialise
        // receives manager events.
        this(true);
    }

    /**
     * Build the Memory Trigger
     * 
     * @param aAdd
     *            Add to the memory monitoring
     */
    public fMemoryTrigger(final boolean aAdd)
    {
        super("MemoryManager", "Used to evaluate System memory");

        if (aAdd)
        {
            fMemoryManager.getInstance().addTrigger(this);
        }
    }

    /**
     * Initialize the trigger.
     * 
     * @see com.zalvavio.foundation.scheduler.fTrigger#initialise(java.util.Queue)
     */
    @Override
    public fTrigger initialise(final Queue<String> aCommandQueue)
    {
    	fMemoryTrigger vTask = new fMemoryTrigger();
        vTask.setup(aCommandQueue);
        return vTask;
    }

    /**
     * This setups up the trigger
     * @param aQueue
     */
    public void setup(final Queue<String> aQueue)
    {
        // The queue is read in a fixed order: name, type, operand, comparison value, then the
        // figure name. A missing or non-numeric value makes parseLong throw NumberFormatException.
        // A missing figure name fails at equalsIgnoreCase.
        aQueue.poll(); // Drop name
        aQueue.poll(); // Drop type

        super.setupOperand(aQueue.poll());
        myValue = Long.parseLong(aQueue.poll());
        final String vS = aQueue.poll();
        if (vS.equalsIgnoreCase("freeMemory"))
        {
            myParameter = sFreeMemory;
        }
        else if (vS.equalsIgnoreCase("totalMemory"))
        {
            myParameter = sTotalMemory;
        }
        else if (vS.equalsIgnoreCase("outOfMemory"))
        {
            myParameter = sOutOfMemory;
        }

        // Seeds the current value at once, so evaluate has a real figure before the manager's next
        // cycle, which is two seconds later by default.
        if (myParameter == sFreeMemory)
        {
            myCurrentValue = fMemoryManager.getInstance().getFreeMemory();
        }
        else if (myParameter == sTotalMemory)
        {
            myCurrentValue = fMemoryManager.getInstance().getTotalMemory();
        }
        else if (myParameter == sOutOfMemory)
        {
            myCurrentValue = fMemoryManager.getInstance().getOutOfMemoryErrors();
        }

    }

    /**
     * This gets the trigger value as a string
     * @return the trigger value as a string
     * @see com.zalvavio.foundation.scheduler.fTrigger#getValue()
     */
    @Override
    public String getValue()
    {
        return "" + myCurrentValue;
    }

    /**
     * close the trigger by removing from the memory monitoring
     * 
     * @see com.zalvavio.foundation.scheduler.fTrigger#close()
     */
    @Override
    public void close()
    {
        // Once removed, update is no longer called and the reported value stays at its last
        // sample.
        fMemoryManager.getInstance().delTrigger(this);
    }

    /**
     * Return the parameters for this trigger
     * @return the Hashtable of Parameter names
     * @see com.zalvavio.foundation.scheduler.fTrigger#getParameterNames()
     */
    @Override
    public Hashtable<String, String> getParameterNames()
    {
        final Hashtable<String, String> vReturn = super.getParameterNames();
        vReturn.put("Name", "This can be FreeMemory, TotalMemory or OutOfMemory count");
        vReturn.put("value", "A long value to be used with the operand");
        vReturn.put("validation", "FreeMemory, TotalMemory, OutOfMemory");
        return vReturn;
    }
    
    /**
     * Update the value
     */
    public void update(Object aObj)
    {
        // Only Long events are handled. A free or total memory trigger refreshes on the update
        // event, and an out-of-memory trigger refreshes only on the out-of-memory event.
        if (aObj != null && aObj instanceof Long)
        {
            final long vI = (Long) aObj;
            if (vI == fMemoryManager.UpdateEvent)
            {
                if (myParameter == sFreeMemory)
                {
                    myCurrentValue = fMemoryManager.getInstance().getFreeMemory();
                    // The trigger is marked as changed before notifyObservers, so observers are
                    // told of the new figure.
                    setChanged();
                    notifyObservers();
                }
                if (myParameter == sTotalMemory)
                {
                    myCurrentValue = fMemoryManager.getInstance().getTotalMemory();
                    setChanged();
                    notifyObservers();
                }
            }
            // This is a separate check rather than an else, so each event value is tested against
            // both kinds independently.
            if (vI == fMemoryManager.OutOfMemoryEvent)
            {
                if (myParameter == sOutOfMemory)
                {
                    myCurrentValue = fMemoryManager.getInstance().getOutOfMemoryErrors();
                    setChanged();
                    notifyObservers();
                }
            }
        }
    }


    /**
     * Get the current evaluation of the trigger
     */
    public boolean evaluate()
    {
        // Operands: equals, less than, greater than, less than or equals, greater than or equals, not equals
        switch (myOperand)
        {
            // For example, with a less-than operand, a value of 1048576 and free memory of 524288,
            // the trigger evaluates true.
            case sEquals:
            {
                return myCurrentValue == myValue;
            }
            case sLessThan:
            {
                return myCurrentValue < myValue;
            }
            case sGreaterThan:
            {
                return myCurrentValue > myValue;
            }
            case sLessEquals:
            {
                return myCurrentValue <= myValue;
            }
            case sGreaterEquals:
            {
                return myCurrentValue >= myValue;
            }
            case sNotEquals:
            {
                return myCurrentValue != myValue;
            }
        }
        // An operand matching none of the cases makes the trigger evaluate true.
        return true;
    }

    /**
     * Return the description 
     * @see com.zalvavio.foundation.scheduler.fTrigger#help()
     */
    public String help()
    {
        String vS = "MemoryManager trigger.\n";
        vS += "MemoryManager.freeMemory, Triggers on the available free memory for the Realm Server\n";
        vS += "MemoryManager.totalMemory, Triggers on the total memory allocated to the JVM for the Realm Server\n";
        vS += "MemoryManager.outOfMemory, Triggers when the Realm Server handles a JVM OutOfMemory Exception\n";
        return vS;
    }
}
