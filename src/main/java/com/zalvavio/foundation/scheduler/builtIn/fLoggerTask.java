/*
 * Provides scheduler actions that write an entry to a log, change its level or roll it over.
 * setupTaskList registers four template tasks that share one fLogging. initialise builds a new
 * task from a parameter queue, and the command code it stores decides what execute does.
 */
package com.zalvavio.foundation.scheduler.builtIn;

import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.foundation.logger.fLogging;
import com.zalvavio.foundation.scheduler.fActionTask;

import java.util.Hashtable;
import java.util.Queue;
import java.util.Vector;

public class fLoggerTask extends fActionTask
{
    private String myMessage = "Blank Message, use ('your string here')";
    /**
     * Command code: 0 makes execute do nothing, 1 reports, 2 sets the level and 3 rolls the log.
     */
    private int myCommand = 0;
    /**
     * Taken from the global logger when each task is constructed. A setlevel with a missing or
     * unusable argument therefore reapplies the level that was current at initialise time.
     */
    private fLogLevel myLevel = fConstants.logger.getLogLevel();
    private fLogging myLogger;

    public static void setupTaskList(Vector<fActionTask> tasks, fLogging logger)
    {
        // All four templates hold the same logger, and initialise passes it on to every task it
        // builds.
        tasks.add(new fLoggerTask("Logger", "Nirvana Realms logger task",logger));
        tasks.add(new fLoggerTask("Logger.report", "Logs an entry into the Nirvana realms log file",logger));
        tasks.add(new fLoggerTask("Logger.setlevel", "Logs an entry into the Nirvana realms log file",logger));
        tasks.add(new fLoggerTask("Logger.roll", "Logs an entry into the Nirvana realms log file",logger));
    }

    public fLoggerTask(String name, String description, fLogging log)
    {
        super(name, description);
        myLogger = log;
    }

    @Override
    public void execute()
    {
        switch(myCommand)
        {
            case 1:
                // The entry is prefixed with the name from the first parameter. For example, name
                // "n" and message "hi" log "<n>hi".
                myLogger.log("<"+myName+">"+myMessage);
                break;
            case 2:
                myLogger.setLogLevel(myLevel);
                break;
            case 3:
                myLogger.rollLog();
                break;
        }
    }

    @Override
    public fActionTask initialise(Queue<String> params)
    {
        fLoggerTask r = new fLoggerTask(super.getName(), super.getDescription(),myLogger);
        // The queue is read as name, then command, then an optional argument. If the command is
        // missing, poll returns null and equalsIgnoreCase throws NullPointerException.
        r.myName = params.poll();
        String command = params.poll();
        // An unrecognised command leaves myCommand at 0, so the task is built but execute does
        // nothing.
        if ( command.equalsIgnoreCase("report"))
        {
            r.myCommand=1;
            if ( params.size() != 0)
            {
                r.myMessage = params.poll();
            }
        }
        else if ( command.equalsIgnoreCase("setlevel"))
        {
            r.myCommand=2;
            if ( params.size() != 0)
            {
                String at = params.poll().toString();
                try
                {
                    int i = Integer.parseInt(at);
                    // An index past the end is clamped to the last level; if there were five
                    // levels, 7 would select index 4. A negative number throws
                    // ArrayIndexOutOfBoundsException and non-numeric text throws
                    // NumberFormatException. Both are swallowed below, and the default level is
                    // kept.
                    if ( i <fLogLevel.values().length)
                    {
                        r.myLevel = fLogLevel.values()[i];
                    }
                    else
                    {
                        r.myLevel = fLogLevel.values()[fLogLevel.values().length-1];
                    }
                }
                catch( Exception e)
                {
                    //Ignore.
                }
            }
        }
        else if ( command.equalsIgnoreCase("roll"))
        {
            r.myCommand=3;
        }
        return r;
    }

    @Override
    public Hashtable<String, String> getParameterNames()
    {
        Hashtable<String, String> h = new Hashtable<String, String>();
        h.put("Name", "Action to perform, can be 'report', 'roll', 'setlevel'");
        h.put("message", "Message to write to the log file, valid if report");
        h.put("level", "New level to set the log file, valid if setlevel");
        return h;
    }

    @Override
    public void close()
    {
    }

    @Override
    public String help()
    {
        StringBuilder b = new StringBuilder();
        b.append("Logger task.\n");
        b.append("Logger.report(\"Text\") : Places the text into the Nirvana Realms log file\n");
        b.append("Logger.setlevel(<log value>) : Sets the Nirvana Realms current log level\n");
        b.append("Logger.roll() : Closes the Nirvana Realms current log file, renames it and opens a new file\n");
        return b.toString();
    }
}
