package com.zalvavio.foundation.concurrent.threadedQueueExecutor;

/**
 * Interface for batch aware callbacks. These callbacks are informed when a task is the end of the current batch.
 * So for example if there 10 tasks available consecutively in the ring buffer, the first nine tasks that
 * would be run would have the endOfBatch flag set to False and the last task will have the endOfBatch flag set to True.
 * This allows the task implementation to know at run time when it's the end of the current batch. Think If a task needed to wakeup another
 * thread you would wait until the endOfBatch flag is true to perform this operation.
 */
public interface BatchAwareCallbackTask {

    /**
     * endOfBatch is true for the last task taken in the current run of tasks.
     */
    void run(Object task, boolean endOfBatch);

}
