/*
 * Compares a timer counter with a configured number and passes on each change notification it gets
 * from that counter. setup reads the scheduler name, the timer name, the operand and the value
 * from the queue in that order. It then fetches a counter by an id built from the two names,
 * observes the counter and hands it to the ticker. close undoes those steps. evaluate applies the
 * operand chosen by setupOperand to the current count.
 */
package com.zalvavio.foundation.scheduler.builtIn;

import com.zalvavio.foundation.scheduler.fTrigger;

import java.util.Hashtable;
import java.util.Observable;
import java.util.Observer;
import java.util.Queue;

public class fDurationTrigger extends fTrigger implements Observer
{
    private fCounter myCounter;
    private long myValue;

    public fDurationTrigger()
    {
        super("Timer","Used to trigger events based on a time interval");
    }

    @Override
    public boolean evaluate()
    {
        // If myOperand matches none of the six cases, the switch falls through and the trigger
        // counts as met.
        switch(myOperand)
        {
            case sEquals:
                return myCounter.myActualCounter.myValue == myValue;
            case sLessThan:
                return myCounter.myActualCounter.myValue < myValue;
            case sGreaterThan:
                return myCounter.myActualCounter.myValue > myValue;
            case sLessEquals:
                return myCounter.myActualCounter.myValue <= myValue;
            case sGreaterEquals:
                return myCounter.myActualCounter.myValue >= myValue;
            case sNotEquals:
                return myCounter.myActualCounter.myValue != myValue;
        }
        return true;
    }

    @Override
    public void update(Observable arg0, Object arg1)
    {
        // The ticker advances the shared count once per tick for all triggers on the timer; this
        // trigger only passes each change on to its observers.
        setChanged();
        notifyObservers();
    }

    @Override
    public fTrigger initialise(Queue<String> params)
    {
        // Each call configures a new trigger and leaves this instance's counter and value as they
        // were.
        fDurationTrigger result = new fDurationTrigger();
        result.setup(params);
        return result;
    }

    @Override
    public String getValue()
    {
        // Reports the raw count as a decimal string.
        return ""+myCounter.myActualCounter.myValue;
    }

    @Override
    public Hashtable<String, String> getParameterNames()
    {
        Hashtable<String, String> parms = super.getParameterNames();
        parms.put("Name", "Name of the Timer");
        parms.put("value", "Value in seconds to be compared with");
        return parms;
    }

    @Override
    public void close()
    {
        // The ticker's del drops the counter only if its myUsageCount is zero when del runs. The
        // ticker keeps advancing a counter whose usage count is still above zero.
        myCounter.myObservable.deleteObserver(this);
        myCounter.close();
        fTicker.getInstance().del(myCounter);
    }

    public void setup(Queue<String> params)
    {
        String scheduler = params.poll();
        String name = params.poll();
        // For scheduler "S" and name "T" the id is "T.S-Timer", so triggers with the same timer
        // and scheduler names ask fCounter for the same id.
        String id = name+"."+scheduler+"-Timer";
        setupOperand(params.poll());
        // Throws NumberFormatException unless the text is a whole number. The ticker advances the
        // count about once a second, so this value is compared as seconds.
        myValue = Long.parseLong(params.poll()); //Convert to long
        myCounter = fCounter.getCounter(id);
        myCounter.addObserver(this);
        fTicker.getInstance().add(myCounter);
    }

    public String help()
    {
        StringBuilder b = new StringBuilder();
        b.append("Timer trigger.\n");
        b.append("Timer.<TimerName> : Used to check the value of the timer <TimerName>\n");
        return b.toString();
    }
}
