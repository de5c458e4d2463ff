package com.zalvavio.foundation.store.index;

/**
 * The pending events of a cleared consumer and whether they were acknowledged or rolled back.
 */
public class ClearConsumerResult
{
    private final String myConsumer;
    private final long[] myEids;
    private final ClearConsumerOperation myType;

    public ClearConsumerResult(String consumer, long[] eids, ClearConsumerOperation type)
    {
        myConsumer = consumer;
        // The array is kept as passed, so later changes to it show through getEids.
        myEids = eids;
        myType = type;
    }

    public long[] getEids()
    {
        return myEids;
    }

    public ClearConsumerOperation getType()
    {
        return myType;
    }

    public String toString()
    {
        // A null EID array makes toString throw.
        return myType + " of " + myEids.length + " events for consumer " + myConsumer;
    }
}
