package com.zalvavio.foundation.scheduler;

import java.util.Hashtable;
import java.util.Observable;
import java.util.Queue;

/**
 * The trigger objects decide whether the associated fActionTask should be run or not
 *
 */
public abstract class fTrigger extends Observable
{

    /**
     * Operand values
     */
    public static final int sEquals = 0;
    public static final int sLessThan = 1;
    public static final int sGreaterThan = 2;
    public static final int sLessEquals = 3;
    public static final int sGreaterEquals = 4;
    public static final int sNotEquals = 5;
    
    /**
     * These control and document the trigger
     */
    protected String myName, myDescription;

    /**
     * The comparison operand
     */
    protected int myOperand;

    protected boolean traceEnabled = false;
    
    /**
     * Constructor
     *
     */
    public fTrigger()
    {
        super();
    }

    /**
     * Constructor
     *
     * @param theName String
     * @param theDescription String
     */
    public fTrigger(String theName, String theDescription)
    {
        myName = theName;
        myDescription = theDescription;
    }

    /**
     * Set the Trigger's name
     *
     * @param theName String
     */
    public void setName(String theName)
    {
        myName = theName;
    }

    /**
     * Set the Description
     *
     * @param theDescription String
     */
    public void setDescription(String theDescription)
    {
        myDescription = theDescription;
    }

    /**
     * Return the name
     *
     * @return String
     */
    public String getName()
    {
        return myName;
    }

    /**
     * Return the description
     *
     * @return String
     */
    public String getDescription()
    {
        return myDescription;
    }

    /**
     * Enable or Disable Trace
     *
     * @param enabled boolean
     */
    public void setTraceEnabled(boolean enabled)
    {
        this.traceEnabled = enabled;
    }

    /**
     * Retrieve a status
     *
     * @return boolean
     */
    public abstract boolean evaluate();

    /**
     * Retreve a status
     *
     * @return String
     */
    public abstract String getValue();

    /**
     * Returns a description of parameter names and values that are required to set this trigger
     */
    public Hashtable<String, String> getParameterNames()
    {
         Hashtable<String, String> returnVal = new Hashtable<String, String>();
         // Supported operand spellings are listed here; setupOperand does the actual parsing.
         returnVal.put("Operand", "This can be ==, <, >, <=, => or !=");
         return returnVal;
    }

    /**
     * Initialise a sophisticated Trigger
     *
     * @param myTriggers A Queue object
     * @return fTrigger
     */
    public fTrigger initialiseBinary(Queue<fTrigger> myTriggers)
    {
        return null;
    }

    /**
     * Initialise a simple Trigger
     *
     * @param theQ A queue object
     * @return fTrigger
     */
    public abstract fTrigger initialise(Queue<String> theQ);

    /**
     * Verify the operand and set the relevant flags
     *
     * @param theOperand String
     */
    public void setupOperand(String theOperand)
    {
        // Unrecognised operand text falls back to equality rather than failing. A null operand
        // throws NullPointerException.
        if (theOperand.equalsIgnoreCase("!="))
        {
            myOperand = sNotEquals;
        }
        else  if (theOperand.equalsIgnoreCase("=="))
        {
            myOperand = sEquals;
        }
        else if (theOperand.equalsIgnoreCase("<"))
        {
            myOperand = sLessThan;
        }
        else if (theOperand.equalsIgnoreCase(">"))
        {
            myOperand = sGreaterThan;
        }
        else if (theOperand.equalsIgnoreCase(">="))
        {
            myOperand = sGreaterEquals;
        }
        else if (theOperand.equalsIgnoreCase("<="))
        {
            myOperand = sLessEquals;
        }
        else
        {
            myOperand = sEquals;
        }
    }

    /**
     * Releases any resources held by the trigger
     */
    public abstract void close();
}
