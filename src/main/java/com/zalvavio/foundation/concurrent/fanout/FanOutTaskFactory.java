package com.zalvavio.foundation.concurrent.fanout;

/**
 * A factory used to produce instances of {@link FanOutTask}s when constructing a {@link FanOutExecutor}
 *
 * @param <T> the task type
 */
public interface FanOutTaskFactory<T extends FanOutTask>
{
    /**
     * @return A new {@link FanOutTask} instance.
     */
    public T newInstance();

}
