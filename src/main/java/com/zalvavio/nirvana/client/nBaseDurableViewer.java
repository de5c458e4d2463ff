package com.zalvavio.nirvana.client;

/**
 * Viewer of an exclusive durable: it reads the channel events after the durable's last
 * acknowledged event, with the durable's selector, through a channel iterator that is not bound
 * to the durable, so viewing consumes nothing.
 */
@Deprecated
class nBaseDurableViewer extends nDurableViewer
{
    private final nChannelIterator myIterator;

    nBaseDurableViewer(nExclusiveDurable durable) throws nSelectorParserException, nSessionNotConnectedException,
            nSessionPausedException, nRequestTimedOutException, nUnexpectedResponseException
    {
        super(durable);
        try
        {
            // Starts one past the durable's EID, for example EID 41 gives a start of 42. No
            // durable is bound and strict mode is on.
            myIterator = new nChannelIterator(durable.myChannel, durable.getEID() + 1, durable.getSelector(), null, true);
        }
        catch (nNameAlreadyBoundException e)
        {
            // only an iterator bound to a durable can find its name bound
            throw new nUnexpectedResponseException(e.getMessage(), e);
        }
        // Registered with the durable only after the iterator exists, so a failed iterator leaves
        // the durable without this viewer.
        durable.viewerAdded(this);
    }

    /**
     * @return the next event, or null when there is none yet
     */
    @Override
    public nConsumeEvent next() throws nChannelNotFoundException, nSelectorParserException, nSecurityException,
            nSessionNotConnectedException, nRealmNotFoundException, nSessionPausedException, nUnexpectedResponseException
    {
        try
        {
            // Waits up to VIEWER_DEFAULT_WAIT for the next event.
            return myIterator.getNext(VIEWER_DEFAULT_WAIT);
        }
        catch (nRequestTimedOutException e)
        {
            // A timeout is reported as null, the same as having no event yet.
            return null;
        }
    }

    @Override
    public void close()
    {
        // The iterator is closed before the durable forgets this viewer.
        myIterator.close();
        myDurable.viewerDeleted(this);
    }
}
