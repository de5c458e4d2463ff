package com.zalvavio.foundation.scheduler;

/**
 * Root class for all Executor implementations
 *
 */
public interface fExecutor
{
    public String getDescription();

    /**
     * The name and description are those of the wrapped action.
     */
    public String getName();
    /**
     * Execute the task
     */
    public void execute();

    /**
     * start
     */
    public void start();

    /**
     * close
     */
    public void stop();
}
