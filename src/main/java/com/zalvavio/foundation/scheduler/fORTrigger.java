package com.zalvavio.foundation.scheduler;

import java.util.Observable;
import java.util.Observer;
import java.util.Queue;

/**
 * A logical OR trigger whose operands can be any other trigger.  Support chaining
 *
 */
public class fORTrigger extends fTrigger implements Observer
{

    /**
     * The operands
     */
    private fTrigger myRHS, myLHS;


    /**
     * Constructor
     *
     */
    public fORTrigger()
    {
        // This no-operand constructor only serves as a factory; evaluate or close on it would fail
        // because the operands are null.
        super("OR", "Binary OR trigger");
    }

    /**
     * Constructor
     *
     * @param theLHS A trigger
     * @param theRHS 2nd trigger
     */
    public fORTrigger(fTrigger theLHS, fTrigger theRHS)
    {
        myLHS = theLHS;
        myRHS = theRHS;

        // This executor observes both operands, so a change in either re-notifies this trigger's
        // observers.
        myLHS.addObserver(this);
        myRHS.addObserver(this);
    }

    /**
     * A status change event has arrived
     *
     * @param o The observable
     * @param arg An Object to return
     */
    public void update(Observable o, Object arg)
    {
        setChanged();
        notifyObservers();
    }

    /**
     * Setup any properties associated with this Action
     *
     * @param aMyProperties A queue of properties
     */
    public fTrigger initialise(Queue<String> aMyProperties)
    {
        // This returns null because OR is built through initialiseBinary.
        return null;
    }

    /**
     * Initialise the Trigger
     *
     * @param myTriggers A queue containing relevant operands
     * @return A valid Trigger
     */
    public fTrigger initialiseBinary(Queue<fTrigger> myTriggers)
    {
        // Two operands are taken from the queue in order, left then right; missing operands become
        // null.
        return new fORTrigger(myTriggers.poll(), myTriggers.poll());
    }

    /**
     * Retreive a status
     *
     */
    public boolean evaluate()
    {
        // This short-circuits, so the right operand is not evaluated when the left one is true.
        return myLHS.evaluate() || myRHS.evaluate();
    }

    /**
     * Nothing to report
     *
     * @return String
     */
    public String getValue()
    {
        return "";
    }

    /**
     * Closes both operands
     */
    public void close()
    {
        myLHS.close();
        myRHS.close();
    }

}
