package com.zalvavio.foundation.scheduler;

import java.util.Observable;
import java.util.Observer;
import java.util.Queue;

/**
 * A logical AND trigger whose operands can be any other trigger.  Support chaining
 *
 */
public class fANDTrigger extends fTrigger implements Observer
{

    /**
     * The operands
     */
    private fTrigger myRHS, myLHS;


    /**
     * Constructor
     *
     */
    public fANDTrigger()
    {
        // This no-operand constructor only serves as a factory; evaluate or close on it would fail
        // because the operands are null.
        super("AND", "Binary AND trigger");
    }

    /**
     * Constructor
     *
     * @param theLHS A trigger
     * @param theRHS 2nd trigger
     */
    public fANDTrigger(fTrigger theLHS, fTrigger theRHS)
    {
        myLHS = theLHS;
        myRHS = theRHS;

        // Each operand change is passed on to this trigger's observers, so chained triggers
        // propagate.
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
     * @param theStringOperands A queue of properties
     */
    public fTrigger initialise(Queue<String> theStringOperands)
    {
       // This returns null because AND is built through initialiseBinary, not from string
       // operands.
       return null;
    }

    /**
     * Initialise the Trigger
     *
     * @return A valid Trigger
     */
    public fTrigger initialiseBinary(Queue<fTrigger> myTriggers)
    {
        // Two operands are taken from the queue in order, left then right; a queue with fewer than
        // two gives null operands.
        return new fANDTrigger(myTriggers.poll(), myTriggers.poll());
    }

    /**
     * Retreive a status
     *
     */
    public boolean evaluate()
    {
        // This short-circuits, so the right operand is not evaluated when the left one is false.
        return myLHS.evaluate() && myRHS.evaluate();
    }

    /**
     * Nothing to report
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
