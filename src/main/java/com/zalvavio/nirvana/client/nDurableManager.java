package com.zalvavio.nirvana.client;

/**
 * Helper class to manage channel durable's easily.
 *
 */
public class nDurableManager
{
    private final nChannel myTopic;
    
    /**
     * Create a durable on the channel described by the supplied attributes
     * 
     * @param attributes the attributes of the durable
     * @return a nDurable object
     * 
     * @throws nIllegalArgumentException if the attributes provided are invalid
     * @throws nSessionPausedException if the session is paused
     * @throws nSecurityException if the current user does not have permission to perform the function
     * @throws nChannelNotFoundException if the channel cannot be found on the server
     * @throws nSessionNotConnectedException if the session is not connected
     * @throws nNameAlreadyBoundException the supplied durable name is already in use
     * @throws nRequestTimedOutException if the operation timed out
     * @throws nUnexpectedResponseException if there is an issue with the response after a operation
     * @throws nSelectorParserException if the selector cannot be parsed
     */
    public nDurable add(nDurableAttributes attributes) throws nIllegalArgumentException,
            nSessionPausedException, nSecurityException, nChannelNotFoundException,
            nSessionNotConnectedException, nNameAlreadyBoundException, nRequestTimedOutException, nUnexpectedResponseException, nSelectorParserException
    {
        // The channel state is checked before any request goes out to the server.
        myTopic.checkIllegalState();
        // Durable creation is delegated to the base channel.
        return myTopic.getBaseChannel().createDurable(attributes, true);        
    }
    
    /**
     * Retrieve a durable
     * @param name  the name of the durable to return
     * @return the durable
     * 
     * @throws nIllegalArgumentException if the name provided is invalid
     * @throws nSessionPausedException if the session is paused
     * @throws nSecurityException if the current user does not have permission to perform the function
     * @throws nChannelNotFoundException if the channel cannot be found on the server
     * @throws nSessionNotConnectedException if the session is not connected
     * @throws nRequestTimedOutException if the operation timed out
     * @throws nUnexpectedResponseException if there is an issue with the response after a operation
     * @throws nNameDoesNotExistException if there cannot be a name found on the channel
     */
    public nDurable get(String name) throws nIllegalArgumentException, nSessionPausedException, nSecurityException,
            nChannelNotFoundException, nSessionNotConnectedException, nNameDoesNotExistException, nRequestTimedOutException,
            nUnexpectedResponseException
    {
        // Only null is rejected here; an empty name goes on to the server lookup.
        if(name == null)
        {
            throw new nIllegalArgumentException("Must supply a valid name");
        }
        myTopic.checkIllegalState();
        return myTopic.getBaseChannel().getNamedObject(name);
    }
    
    /**
     * Retrieve a list of durables available
     * @return the durables
     * 
     * @throws nIllegalArgumentException if the name provided is invalid
     * @throws nSessionPausedException if the session is paused
     * @throws nSecurityException if the current user does not have permission to perform the function
     * @throws nChannelNotFoundException if the channel cannot be found on the server
     * @throws nSessionNotConnectedException if the session is not connected
     * @throws nRequestTimedOutException if the operation timed out
     * @throws nUnexpectedResponseException if there is an issue with the response after a operation
     * @throws nNameDoesNotExistException if there cannot be a name found on the channel
     */
    public nDurable[] getAll() throws nIllegalArgumentException, nSessionPausedException, nSecurityException,
            nChannelNotFoundException, nSessionNotConnectedException, nNameDoesNotExistException, nRequestTimedOutException,
            nUnexpectedResponseException
    {
        myTopic.checkIllegalState();
        // Returns every durable on the channel with no filtering on the client side.
        return myTopic.getBaseChannel().getNamedObject();
    }
    
    /**
     * unbind the durable so it is available for another session to join.
     * @param durable the durable to unbind
     * 
     * @throws nIllegalArgumentException if the name provided is invalid
     * @throws nSecurityException if the current user does not have permission to perform the function
     * @throws nChannelNotFoundException if the channel cannot be found on the server
     * @throws nSessionNotConnectedException if the session is not connected
     * @throws nSessionPausedException if the session is paused
     * @throws nRequestTimedOutException if the operation timed out
     * @throws nNameDoesNotExistException if there cannot be a name found on the channel
     * @throws nUnexpectedResponseException if there is an issue with the response after a operation
     */
    public void unbind(nDurable durable) throws nIllegalArgumentException, nSecurityException,
            nChannelNotFoundException, nSessionNotConnectedException, nSessionPausedException, nNameDoesNotExistException, nRequestTimedOutException,
            nUnexpectedResponseException
    {
        // A null durable is rejected with the same "valid name" message used by the name-based
        // methods.
        if(durable == null)
        {
            throw new nIllegalArgumentException("Must supply a valid name");
        }
        myTopic.checkIllegalState();
        // Unbinding keeps the durable on the channel, so another session can join it afterwards.
        myTopic.getBaseChannel().unbindNamedObject(durable);
    }
        
    /**
     * Delete the supplied durable from the channel
     * @param durable the durable to delete
     * 
     * @throws nIllegalArgumentException if the name provided is invalid
     * @throws nSecurityException if the current user does not have permission to perform the function
     * @throws nChannelNotFoundException if the channel cannot be found on the server
     * @throws nSessionNotConnectedException if the session is not connected
     * @throws nSessionPausedException if the session is paused
     * @throws nRequestTimedOutException if the operation timed out
     * @throws nNameDoesNotExistException if there cannot be a name found on the channel
     * @throws nUnexpectedResponseException if there is an issue with the response after a operation
     */
    public void delete(nDurable durable) throws nIllegalArgumentException, nSecurityException,
            nChannelNotFoundException, nSessionNotConnectedException, nSessionPausedException, nNameDoesNotExistException, nRequestTimedOutException,
            nUnexpectedResponseException
    {
        if(durable == null)
        {
            throw new nIllegalArgumentException("Must supply a valid name");
        }
        myTopic.checkIllegalState();
        // Local viewers are closed before the server delete, and their close failures are ignored,
        // so they cannot block the delete.
        durable.close();
        // If the server delete throws, the viewers remain closed.
        myTopic.getBaseChannel().delNamedObject(durable);
    }
    
    /**
     * Delete the supplied durable from the channel
     * @param name the name of the durable to delete
     * 
     * @throws nIllegalArgumentException if the name provided is invalid
     * @throws nSecurityException if the current user does not have permission to perform the function
     * @throws nChannelNotFoundException if the channel cannot be found on the server
     * @throws nSessionNotConnectedException if the session is not connected
     * @throws nSessionPausedException if the session is paused
     * @throws nRequestTimedOutException if the operation timed out
     * @throws nNameDoesNotExistException if there cannot be a name found on the channel
     * @throws nUnexpectedResponseException if there is an issue with the response after a operation
     */
    public void delete(String name) throws nIllegalArgumentException, nSecurityException,
            nChannelNotFoundException, nSessionNotConnectedException, nSessionPausedException, nNameDoesNotExistException, 
            nRequestTimedOutException,nUnexpectedResponseException
    {
        if(name == null)
        {
            throw new nIllegalArgumentException("Must supply a valid name");
        }
        // The lookup runs first and its result goes through delete(nDurable), which checks state,
        // closes viewers and deletes; a name that does not exist fails at the lookup.
        delete(myTopic.getBaseChannel().getNamedObject(name));
    }
        
    /**
     * Constructor - invoked by Channel
     * 
     * @param topic the channel this is on
     */
    nDurableManager(nChannel topic)
    {
        myTopic = topic;
    }
}
