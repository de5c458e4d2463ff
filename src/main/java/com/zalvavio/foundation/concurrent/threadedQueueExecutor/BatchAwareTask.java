package com.zalvavio.foundation.concurrent.threadedQueueExecutor;

/**
 * Interface for batch aware tasks. These task are informed when the task is the end of a batch of items on the queue
 */
public interface BatchAwareTask {

    /**
     * endOfBatch is true when this task is the last one in the current batch.
     */
    void run(boolean endOfBatch);

}
