package com.zalvavio.foundation.metering;

/*
 * This class makes it easy for the threads that send the stats to LMA, to
 * always get a consistent instance of its data aka cleanup the metering data
 * and not have the race condition with the counter variables in the main
 * container class
 * 
 */
public class ReadOnlyMetricsContainer
{
    private final long bytesIn;
    private final long bytesOut;
    private final long messagesIn;
    private final long messagesOut;
    private final long numberOfClientConnections;
    private final boolean shouldReportToLMA;
    /**
     * Every field is fixed when the object is built, so later updates or resets of the source
     * container do not affect it.
     */
    private final boolean hasChanged;

    public boolean shouldReportToLMA()
    {
        return shouldReportToLMA;
    }

    /**
     * Each counter is read once from the live container. hasChanged is evaluated on the live
     * counters, not on the values copied here.
     */
    ReadOnlyMetricsContainer(MetricsContainer container)
    {
        bytesIn = container.getBytesIn();
        bytesOut = container.getBytesOut();
        messagesIn = container.getMessagesIn();
        messagesOut = container.getMessagesOut();
        numberOfClientConnections = container.getNumberOfClientConnections();

        shouldReportToLMA = container.shouldReportToLMA();
        hasChanged = container.hasChanged();
    }

    public long getBytesIn()
    {
        return bytesIn;
    }

    public long getBytesOut()
    {
        return bytesOut;
    }

    public long getMessagesIn()
    {
        return messagesIn;
    }

    public long getMessagesOut()
    {
        return messagesOut;
    }

    public long getNumberOfClientConnections()
    {
        return numberOfClientConnections;
    }

    public boolean hasChanged()
    {
        return hasChanged;
    }
}
