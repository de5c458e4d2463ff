package com.zalvavio.nirvana.client;

import com.zalvavio.foundation.logger.storelogger.StoreLogger;
import com.zalvavio.nirvana.base.clientimpl.ClientConnectionManager;
import com.zalvavio.nirvana.base.events.nChangeAttributes;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.nExceptionEventProcessor;

import java.util.List;

/**
 * Common base of nChannel and nQueue: the public store object of the session. It holds the channel
 * engine (nChannelImpl) that does the work on the connection, and the state checks every public
 * operation runs first.
 */
public abstract class nAbstractChannel
{
    /**
     * getBaseChannel and getChannel both return this same engine.
     */
    private final nChannelImpl myChannel;
    private final boolean isQueue;
    private final nSession mySession;
    private final ClientConnectionManager myConnectionManager;
    private final nChannelAttributes myStoreAttributes;

    nAbstractChannel(nChannelImpl channel, boolean isQueue, nSession session, ClientConnectionManager connectionManager)
    {
        myChannel = channel;
        this.isQueue = isQueue;
        mySession = session;
        myConnectionManager = connectionManager;
        // Built once from the base attributes. Later changes reach it only through this class, as
        // in updateProtobufDefinitions.
        myStoreAttributes = new nChannelAttributes(channel.getBaseChannelAttributes());
    }

    /**
     * The exception thrown by checkIllegalState once the store has been deleted on the server
     */
    protected abstract nIllegalArgumentException createObsoleteException();

    nChannelImpl getBaseChannel()
    {
        return myChannel;
    }

    nChannelImpl getChannel()
    {
        return myChannel;
    }

    public nSession getSession()
    {
        return mySession;
    }

    ClientConnectionManager getConnectionManager()
    {
        return myConnectionManager;
    }

    com.zalvavio.nirvana.base.nChannelAttributes getBaseAttributes()
    {
        return myChannel.getBaseChannelAttributes();
    }

    public nChannelAttributes getStoreAttributes()
    {
        return myStoreAttributes;
    }

    public boolean isQueue()
    {
        return isQueue;
    }

    /**
     * A store object is invalid once its channel list was marked deleted, that is once the store
     * was deleted on the server or the session closed.
     */
    public boolean isStoreObjectInvalid()
    {
        return myChannel.getChannelList().isDeleted();
    }

    void checkIllegalState() throws nIllegalArgumentException
    {
        if (isStoreObjectInvalid())
        {
            throw createObsoleteException();
        }
    }

    /**
     * The same check for methods that declare nUnexpectedResponseException instead of
     * nIllegalArgumentException.
     */
    void checkIllegalStateUnexpected() throws nUnexpectedResponseException
    {
        if (isStoreObjectInvalid())
        {
            // Only the message of the obsolete exception is carried over, not its type.
            throw new nUnexpectedResponseException(createObsoleteException().getMessage());
        }
    }

    /**
     * Replaces the protobuf descriptors of the store on the server with an nChangeAttributes
     * (id 6), and here once the server has sent it back.
     */
    public void updateProtobufDefinitions(List<ProtobufDescriptor> descriptors) throws nIllegalArgumentException,
            nSecurityException, nChannelNotFoundException, nSessionNotConnectedException, nSessionPausedException,
            nRequestTimedOutException, nUnexpectedResponseException
    {
        checkIllegalState();
        // The change is made on a copy so the current attributes stay untouched until the server
        // confirms. The request carries both the old and the new attributes.
        com.zalvavio.nirvana.base.nChannelAttributes updated = new com.zalvavio.nirvana.base.nChannelAttributes(getBaseAttributes());
        // The public wrapper is used only to set the descriptors on the copy.
        new nChannelAttributes(updated).setProtobufDescriptors(descriptors);
        nEvent response = myChannel.writeEvent(new nChangeAttributes(getBaseAttributes(), updated));
        if (response instanceof nChangeAttributes)
        {
            // Local attributes are updated only after the server echoes the change back.
            myStoreAttributes.setProtobufDescriptors(descriptors);
            return;
        }
        // Each check throws when the response is that error; a response matching none of them
        // falls through to the unexpected-response exception.
        nExceptionEventProcessor.checkSecurityException(response);
        nExceptionEventProcessor.checkChannelNotFound(response);
        nExceptionEventProcessor.checkIllegalArgument(response);
        throw nChannelImpl.handleUnexpectedResponse(response, "updateProtobufDefinitions");
    }

    public StoreLogger getTraceLogger()
    {
        return myChannel.getTraceLogger();
    }
}
