package com.zalvavio.foundation.metric;

/**
 * Interface required by a fMetricManager listener to be notified of changes
 * flagged by a metric manager
 *
 */
public interface fMetricListener {

    /**
     * implement this method to perform any actions that need to be taken after a
     * metric is updated
     * 
     * @param aData
     *            the metric data that was updated
     */
    public void update(fMetricData aData);
}
