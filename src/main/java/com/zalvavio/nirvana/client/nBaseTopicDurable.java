package com.zalvavio.nirvana.client;

/**
 * Base of the exclusive (named) durable of a channel. Events of such a durable are consumed by
 * acknowledging them through its subscription; they cannot be removed from it one by one.
 */
public abstract class nBaseTopicDurable extends nDurable
{
    nBaseTopicDurable(nChannel topic, String name, long id, long eid, boolean persistent, long size, String selector)
    {
        super(topic, name, id, eid, persistent, size, selector);
    }

    @Override
    public void remove(long eid) throws nBaseClientException
    {
        // Each removal form is refused with the same kind of exception, naming the operation that
        // was attempted.
        throw notSupported("remove(long eid)");
    }

    @Override
    public void remove(long start, long end) throws nBaseClientException
    {
        throw notSupported("remove(long start, long end)");
    }

    @Override
    public void remove(String selector) throws nBaseClientException
    {
        throw notSupported("remove(String filter)");
    }

    @Override
    public void removeAll() throws nBaseClientException
    {
        throw notSupported("removeAll()");
    }

    /**
     * Returns the exception instead of throwing it so callers can write "throw notSupported(...)".
     * The message names this durable.
     */
    private nIllegalArgumentException notSupported(String operation)
    {
        return new nIllegalArgumentException(operation + " is only supported on shared and serial durables, not on " + myName);
    }
}
