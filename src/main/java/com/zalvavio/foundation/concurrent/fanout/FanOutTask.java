package com.zalvavio.foundation.concurrent.fanout;

/**
 * A fan-out task interface.
 */
public interface FanOutTask
{
    /**
     * Returns the size of the list of targets that this task needs to fan out the run to.
     *
     * @return number of targets for this task to be invoked on.
     */
    public int getTargetListSize();


    /**
     * Invoked by the executor for the target that it claimed responsible for.
     *
     * @param target<code>index</code> to be run
     */
    public void run(int target);

    /**
     * Called by the cleanup pass on tasks whose age is older than 2000 ms.
     */
    public void reset();

    /**
     * A value of -1 means the task is never reset by cleanup; any other value is compared with the
     * current time in ms.
     */
    public long age();


}
