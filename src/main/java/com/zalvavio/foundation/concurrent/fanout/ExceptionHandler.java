package com.zalvavio.foundation.concurrent.fanout;

/**
 * The callback interface to be used if you want to handle any runtime exceptions
 * that occur when executing a task.
 *
 */
public interface ExceptionHandler
{

    /**
     * Handles the runtime exception that was caught.
     *
     * @param exception the exception object
     * @param task The task that the exception was thrown during execution.
     */
    public void handle(Throwable exception, FanOutTask task);


}
