package com.zalvavio.foundation.metric;

/**
 * holds the data for a metric
 */
public final class fMetricData {

    /**
     * Immutable. By the getMaxValue contract, value runs from 0 (empty) to maxValue (full), e.g.
     * 250 of 1000 means a quarter used.
     */
    private final fMetricType type;
    private final long value;
    private final long maxValue;

    /**
     * initialises all the member variables
     * 
     * @param aType
     *            the type of data gathered
     * @param aValue
     *            the value gathered
     * @param aMax
     *            the max value possible
     */
    public fMetricData(fMetricType aType, long aValue, long aMax) {
        // No range or null checks; callers must supply consistent values.
        type = aType;
        value = aValue;
        maxValue = aMax;
    }

    /**
     * the type of data gathered by the metric
     * 
     * @return the metric type
     */
    public fMetricType getType() {
        return type;
    }

    /**
     * the value gathered
     * 
     * @return the current value of the metric
     */
    public long getValue() {
        return value;
    }

    /**
     * for a full usage value equals this, for an empty usage value is 0
     * 
     * @return the maximum possible value for this metric
     */
    public long getMaxValue() {
        return maxValue;
    }
}
