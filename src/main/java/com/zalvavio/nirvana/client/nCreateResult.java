package com.zalvavio.nirvana.client;

/**
 * Describes the result of a create channel / queue command
 * 
 *
 */
public class nCreateResult extends nResult
{
    /**
     * @see com.zalvavio.nirvana.client.nResult#wasSuccessful()
     */
    @Override
    public boolean wasSuccessful()
    {
        // Every accessor override only delegates to nResult and changes nothing about the value.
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
        return super.isQueue();
    }
    
    /**
     * @see com.zalvavio.nirvana.client.nResult#isChannel()
     */
    @Override
    public boolean isChannel()
    {
        return super.isChannel();
    }
    
    /**
     * @see com.zalvavio.nirvana.client.nResult#getChannel()
     */
    @Override
    public nChannel getChannel()
    {
        return super.getChannel();
    }
    
    /**
     * @see com.zalvavio.nirvana.client.nResult#getQueue()
     */
    @Override
    public nQueue getQueue()
    {
        return super.getQueue();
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
     * @param topic the created channel
     */
    nCreateResult(nAbstractChannel topic)
    {
        super(topic.getStoreAttributes(), topic);
    }
    
    /**
     * Constructor - on failure
     * 
     * @param attributes the channel/queue attributes
     * @param e the exception if the create failed
     */
    nCreateResult(nChannelAttributes attributes, nBaseClientException e)
    {
        super(attributes, e);
    }
}
