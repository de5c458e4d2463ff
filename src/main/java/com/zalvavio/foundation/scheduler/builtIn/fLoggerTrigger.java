/*
 * Listens to every logger in the list and records whether the latest reported message contains a
 * configured substring. setup registers the trigger as a listener on each logger. Each reported
 * message overwrites the flag and notifies observers, and evaluate returns that flag until the
 * next message arrives. close unregisters from the same loggers.
 */
package com.zalvavio.foundation.scheduler.builtIn;

import com.zalvavio.foundation.logger.fLogListener;
import com.zalvavio.foundation.logger.fLogging;
import com.zalvavio.foundation.scheduler.fTrigger;

import java.util.Hashtable;
import java.util.List;
import java.util.Queue;

public class fLoggerTrigger extends fTrigger implements fLogListener
{
    private String myPattern = null;
    private boolean found = false;
    private List<fLogging> loggers;

    public fLoggerTrigger(List<fLogging> log)
    {
        super("Logger","This monitors the Realm Servers logs looking for the specified pattern");
        loggers = log;
    }


    @Override
    public fTrigger initialise(Queue<String> parms)
    {
        fLoggerTrigger res = new fLoggerTrigger(loggers);
        res.setup(parms);
        return res;
    }

    public void setup(Queue<String> parms)
    {
        // The first two parameters are discarded, the third is given to setupOperand and the
        // fourth becomes the pattern.
        parms.poll();
        parms.poll();
        setupOperand(parms.poll());
        myPattern = parms.poll();
        for (fLogging log:loggers)
        {
            log.addLogListener(this);
        }
    }

    @Override
    public Hashtable<String, String> getParameterNames()
    {
        Hashtable<String, String> parms = new Hashtable<String, String>();
        parms.put("Operand", "This can be ==");
        parms.put("value", "This is the sub string to be matched within the message");
        return parms;
    }

    @Override
    public String getValue()
    {
        return "";
    }

    @Override
    public boolean evaluate()
    {
        return found;
    }

    @Override
    public void report(int level, String msg)
    {
        // The level is ignored, so every message is matched the same way.
        report(msg);
    }

    @Override
    public void report(String msg)
    {
        // Only the latest message counts. With pattern "ERR", "ERR 5" sets found to true and a
        // following "ok" resets it to false. A null pattern makes contains throw
        // NullPointerException.
        found = (msg.contains(myPattern));
        setChanged();
        notifyObservers();
    }


    @Override
    public void close()
    {
        for (fLogging log:loggers)
        {
            log.deleteLogListener(this);
        }
    }


    public String help()
    {
        StringBuilder b = new StringBuilder();
        b.append("Logger trigger.\n");
        b.append("Logger : Searchs the log messages to see if contains the text specified in the == part\n");
        return b.toString();
    }
}
