package com.zalvavio.nirvana.client;

//Helper class to create a channel iterator
class nChannelIteratorHelper implements com.zalvavio.nirvana.base.clientimpl.nChannelIteratorHelper
{
    //Creates an iterator for the channel
    @Override
    public nChannelIterator createIterator(nChannel ch, long startId, String filterExpression, nDurable durable, boolean acknowledge, int defaultWindowSize ) throws nNameAlreadyBoundException, nSelectorParserException, nUnexpectedResponseException, nSessionPausedException, nSessionNotConnectedException, nRequestTimedOutException
    {
        // Each call creates a separate iterator. The exceptions declared on this method propagate
        // from the iterator constructor.
        return new nChannelIterator(ch,startId,filterExpression,durable,acknowledge);
    }
    //Attempts to reconnect an iterator
	@Override
	public void reconnect(nChannelIterator ch)
	{
		ch.reconnect();
	}
}
