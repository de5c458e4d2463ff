package com.zalvavio.nirvana.client;

/**
 * Describes the result of a delete channel / queue command
 * 
 *
 */
public class nDeleteResult extends nResult
{
    /**
     * Stays true when the failure constructor is used, so a failed result always reports a
     * channel, never a queue.
     */
    private boolean isChannel = true;
    
    /**
     * @see com.zalvavio.nirvana.client.nResult#wasSuccessful()
     */
    @Override
    public boolean wasSuccessful()
    {
        return super.wasSuccessful();
    }
    
    /**
     * @see com.zalvavio.nirvana.client.nResult#getException()
     */
    @Override
    public nBaseClientException getException()
    {
        return super.getException();
    }
    
    /**
     * @see com.zalvavio.nirvana.client.nResult#isQueue()
     */
    @Override
    public boolean isQueue()
    {
        // A delete result is always either a queue or a channel, never both.
        return !isChannel;
    }
    
    /**
     * @see com.zalvavio.nirvana.client.nResult#isChannel()
     */
    @Override
    public boolean isChannel()
    {
        return isChannel;
    }
    
    /**
     * @see com.zalvavio.nirvana.client.nResult#getChannel()
     */
    @Override
    public nChannel getChannel()
    {
        // The object no longer exists after a delete, so both getChannel and getQueue always
        // return null whatever the kind.
        return null;
    }
    
    /**
     * @see com.zalvavio.nirvana.client.nResult#getQueue()
     */
    @Override
    public nQueue getQueue()
    {
        return null;
    }
    
    /**
     * @see com.zalvavio.nirvana.client.nResult#getAttributes()
     */
    @Override
    public nChannelAttributes getAttributes()
    {
        return super.getAttributes();
    }

    /**
     * Constructor - on success
     * 
     * @param attributes the channel/queue attributes
     */
    nDeleteResult(nChannelAttributes attributes)
    {
        // attributes must not be null, because its channel mode is read straight after the super
        // call.
        super(attributes);
        // channel mode 100 denotes a channel, anything else a queue
        isChannel = attributes.getChannelMode() == 100;
    }
    
    /**
     * Constructor - on failure
     * 
     * @param attributes the channel/queue attributes
     * @param e the exception if the delete failed
     */
    nDeleteResult(nChannelAttributes attributes, nBaseClientException e)
    {
        super(attributes, e);
    }
}
