/*
 * Adapts an action task to the calendar scheduler, so that the task runs whenever its calendar
 * fires. start registers this wrapper with the scheduler singleton, and stop removes it and then
 * closes the wrapped task. execute runs the task, logging its start and end only when the task's
 * trace is enabled. The name and description come from the wrapped task.
 */
package com.zalvavio.foundation.scheduler;

import com.zalvavio.foundation.calendar.fCalendar;
import com.zalvavio.foundation.calendar.fCalendarScheduler;
import com.zalvavio.foundation.calendar.fCalendarTask;
import com.zalvavio.foundation.fConstants;

/**
 * Executes Action tasks on schedule
 *
 */
public class fSchedulerExecutor extends fCalendarTask implements fExecutor
{
    /**
     * The action to execute
     */
    private fActionTask myTask;

    /**
     * Constructor
     *
     * @param theTask An action task
     * @param theCalendar A time trigger
     */
    public fSchedulerExecutor(fActionTask theTask, fCalendar theCalendar)
    {
        super(theCalendar);
        myTask = theTask;
    }

    public String getDescription()
    {
        return myTask.getDescription();
    }

    public String getName()
    {
        return myTask.getName();
    }

    /**
     * START
     */
    public void start()
    {
        fCalendarScheduler.getInstance().addTask(this);
    }

    /**
     * STOP
     */
    public void stop()
    {
        fCalendarScheduler.getInstance().delTask(this);

        myTask.close();
    }

    /**
     * Execute the task
     */
    public void execute()
    {
        try
        {
            if(myTask.traceEnabled)
                fConstants.logger.info("Starting Scheduled Task " + myTask.getName());

            myTask.execute();

            if(myTask.traceEnabled)
                fConstants.logger.info("Finished Scheduled Task " + myTask.getName());
        }
        catch (Throwable t)
        {
            // Catching Throwable keeps any error or exception thrown by the task from propagating
            // out of execute to the scheduler that called it; it is only logged.
            fConstants.logger.info("Exception raised in Scheduled Task " + myTask.getName());
            fConstants.logger.info(t);
        }
    }
}
