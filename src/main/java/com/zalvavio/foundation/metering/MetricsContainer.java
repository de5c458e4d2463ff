/*
 * Counts bytes and messages in each direction, plus client connections, in AtomicLong counters
 * that any thread can update without locking. A reporter calls getValuesAndResetContainer to take
 * a frozen ReadOnlyMetricsContainer covering the interval since the previous call. The
 * shouldReportToLMA flag is carried into each snapshot unchanged. hasChanged is true once any
 * counter is non-zero.
 */
package com.zalvavio.foundation.metering;

import java.util.concurrent.atomic.AtomicLong;

public class MetricsContainer
{
    private final AtomicLong bytesIn;
    private final AtomicLong bytesOut;
    private final AtomicLong messagesIn;
    private final AtomicLong messagesOut;
    private final AtomicLong numberOfClientConnections;
    private final boolean shouldReportToLMA;


    public boolean shouldReportToLMA()
    {
        return shouldReportToLMA;
    }

    public MetricsContainer(boolean shouldReportToLMA)
    {
        this.shouldReportToLMA = shouldReportToLMA;
        bytesIn = new AtomicLong(0);
        bytesOut = new AtomicLong(0);
        messagesIn = new AtomicLong(0);
        messagesOut = new AtomicLong(0);
        numberOfClientConnections = new AtomicLong(0);
    }

    /**
     * Each counter is read and zeroed in one atomic step, so no addition made between the read
     * and the reset is lost. The returned values cover the period since the previous call.
     */
    public ReadOnlyMetricsContainer getValuesAndResetContainer() {
        // A fresh container is built so ReadOnlyMetricsContainer can copy it through the normal
        // getters. Each getAndSet(0) moves the value across; for example, live bytesIn 1500
        // becomes snapshot 1500 and live 0. The five counters are taken one after another, so two
        // updates made together can land in different intervals.
        MetricsContainer snapshot = new MetricsContainer(shouldReportToLMA);
        snapshot.bytesIn.set(bytesIn.getAndSet(0));
        snapshot.bytesOut.set(bytesOut.getAndSet(0));
        snapshot.messagesIn.set(messagesIn.getAndSet(0));
        snapshot.messagesOut.set(messagesOut.getAndSet(0));
        snapshot.numberOfClientConnections.set(numberOfClientConnections.getAndSet(0));
        return new ReadOnlyMetricsContainer(snapshot);
    }

    private void resetCounters() {
        bytesIn.set(0);
        bytesOut.set(0);
        messagesIn.set(0);
        messagesOut.set(0);
        numberOfClientConnections.set(0);
    }

    public long getBytesIn()
    {
        return bytesIn.get();
    }

    public long getBytesOut()
    {
        return bytesOut.get();
    }

    public long getMessagesIn()
    {
        return messagesIn.get();
    }

    public long getMessagesOut()
    {
        return messagesOut.get();
    }


    /**
     * Amounts are added as given with no check, so a negative value lowers the counter.
     */
    public void addBytesIn(long addBytesIn)
    {
        bytesIn.addAndGet(addBytesIn);
    }

    public void addBytesOut(long addBytesOut)
    {
        bytesOut.addAndGet(addBytesOut);
    }

    public void addMessagesIn(long addMsgsIn)
    {
        messagesIn.addAndGet(addMsgsIn);
    }

    public void incrementMessagesIn()
    {
        messagesIn.incrementAndGet();
    }

    public void incrementMessagesOut()
    {
        messagesOut.incrementAndGet();
    }

    /**
     * Each call adds one. The count returns to zero through getValuesAndResetContainer, so it
     * counts connections made during an interval.
     */
    public void incrementClientConnectionsCount()
    {
        numberOfClientConnections.incrementAndGet();
    }

    public void addMessagesOut(long addMsgsOut)
    {
        messagesOut.addAndGet(addMsgsOut);
    }

    public long getNumberOfClientConnections()
    {
        return numberOfClientConnections.get();
    }

    public void addClientConnectionsCount(long addCCC)
    {
        numberOfClientConnections.addAndGet(addCCC);
    }

    /**
     * Reads the five counters separately, so under concurrent updates each is seen at a slightly
     * different moment. It returns false on a new or just-reset container.
     */
    public boolean hasChanged() {
        return !(bytesIn.get() == 0 && bytesOut.get() == 0 && messagesIn.get() == 0 && messagesOut.get() == 0 && numberOfClientConnections.get() == 0);
    }
}
