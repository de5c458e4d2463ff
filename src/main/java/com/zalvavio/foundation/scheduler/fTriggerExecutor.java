package com.zalvavio.foundation.scheduler;

import com.zalvavio.foundation.fConstants;

import java.util.Observable;
import java.util.Observer;

/**
 * Executes Action tasks based on Triggers
 *
 */
public class fTriggerExecutor implements Observer, fExecutor
{
    /**
     * Action Task to execute
     */
    protected fActionTask myTask;
    
    /**
     * Action Task to execute if Trigger state changes
     */
    protected fActionTask myElseTask;

    /**
     * Internal state
     */
    protected boolean myCurrentState = false;

    /**
     * Event trigger
     */
    protected fTrigger myCheck;

    /**
     * Constructor
     *
     * @param theCheck Trigger to use
     * @param theTask action to execute
     * @param anElseTask action to execute if state changes
     */
    public fTriggerExecutor(fTrigger theCheck, fActionTask theTask, fActionTask anElseTask)
    {
        myTask = theTask;
        myCheck = theCheck;
        myElseTask = anElseTask;
    }

    /**
     * Start Listening
     */
    public void start()
    {
        myCheck.addObserver(this);

        // The state is evaluated once at start, so the task runs straight away if the trigger
        // already holds.
        update(myCheck, null);
    }

    /**
     * Stop listening
     */
    public void stop()
    {
        // The observer is removed before the resources are closed, so no update runs against
        // closed tasks.
        myCheck.deleteObserver(this);

        myCheck.close();
        myTask.close();
        if (myElseTask != null)
        {
            myElseTask.close();
        }
    }

    /**
     * @return the Action Task
     */
    public fActionTask getTask()
    {
        return myTask;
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
     * Runs the task or the else task when the trigger state changes
     */
    public void update(Observable arg0, Object arg1)
    {
        // Actions run only on edges: the main task when the trigger becomes true, and the else
        // task when it becomes false. Repeated notifications in the same state do nothing.
        if (myCheck.evaluate())
        {
            if (!myCurrentState)
            {
                myCurrentState = true;
                execute();
            }
        }
        else
        {
            if (myCurrentState)
            {
                myCurrentState = false;
                executeElse();
            }
        }
    }

    public void execute()
    {
        if (myTask != null)
        {
            try
            {
                if(myTask.traceEnabled)
                    fConstants.logger.info("Starting Trigger " + myTask.getName());

                myTask.execute();

                if(myTask.traceEnabled)
                    fConstants.logger.info("Finished Trigger " + myTask.getName());
            }
            catch (Throwable t)
            {
                fConstants.logger.info("Exception raised in Trigger " + myTask.getName());
                fConstants.logger.info(t);
            }
        }
    }

    /**
     * Execute the optional Else task
     */
    public void executeElse()
    {
        if (myElseTask != null)
        {
            try
            {
                if(myElseTask.traceEnabled)
                    fConstants.logger.info("Starting Trigger " + myElseTask.getName() + " else block");

                myElseTask.execute();

                if(myElseTask.traceEnabled)
                    fConstants.logger.info("Finished Trigger " + myElseTask.getName() + " else block");
            }
            catch (Throwable t)
            {
                fConstants.logger.info("Exception raised in Trigger " + myElseTask.getName() + " else block");
                fConstants.logger.info(t);
            }
        }
    }
}
