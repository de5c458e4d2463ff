package com.zalvavio.foundation.concurrent.threadedQueueExecutor;

/**
 * The callback interface to be used if you want to handle any runtime exceptions
 * that occur when executing a task.
 */
public interface BatchAwareTaskExceptionHandler {

    /**
     * currentTask may be null.
     */
    public void handle(Throwable exception, BatchAwareTask currentTask);

}
