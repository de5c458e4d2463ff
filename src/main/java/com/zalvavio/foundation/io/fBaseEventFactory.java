package com.zalvavio.foundation.io;

import com.zalvavio.foundation.security.login.ReleaseIdentifiers;

import java.io.IOException;

/**
 * Creates, reads and writes events for one protocol, and supplies its keep alive event.
 */
public interface fBaseEventFactory 
{

	/**
	 * Out of bound multiplexed request
	 * 
	 */
	public static final int OOB_MULTIPLEX_REQUEST = 120;
	
	/**
	 * Out of bound multicast request
	 * 
	 */
	public static final int OOB_MULTICAST_REQUEST = 121;	
	
	/**
	 * Out of bound multicast marker, this accompanies a message
	 * indicating that the message is being sent via multicast.
	 * 
	 */
	public static final int OOB_MULTICAST_MARKER = 8;
	
	/**
	 * Returns a new event of the given id
	 * 
	 * @param theEventId The id of type of event being produced
	 * @return An event of the correct type
	 */
	public fBaseEvent getEvent(int theEventId);
	
	/**
	 * Gets the ketalive event
	 * 
	 * @return The keepalive
	 */
	public fBaseEvent getKeepAlive();
	
	/**
	 * Returns the interval for the keepalives in milliseconds
	 * 
	 * @return interval for the keepalives in milliseconds
	 */
	public long getKeepAliveTime();
    
    /**
     * Returns the keep alive specific to this connection
     * 
     * @return the keep alive specific to this connection
     */
    public fBaseEvent getKeepAlive(fConnection theConnection);	

	/**
	 * Writes the event to the stream
	 * 
	 * @param theEvent The event to write
	 * @param theStream The stream
	 * @exception IOException Stream error
	 */
	public void write(fBaseEvent theEvent, fEventOutputStream theStream) throws IOException; 

	/**
	 * Reads an event from the protocol
	 * 
	 * @param theConnection Currently processird connection
	 * @param theHandlers OOB handlders that are registered
	 * @return An event of the correct type
	 * @exception IOException Stream error
	 */
	
	public fBaseEvent read(fConnection theConnection,fOutOfBandEventHandler[] theHandlers) throws IOException; //id here is read at protocol level

	/**
	 * Reads an event from the protocol
	 * 
	 * @param theStream The stream
	 * @return An event of the correct type
	 * @exception IOException Stream error
	 */
	public fBaseEvent read(fEventInputStream theStream) throws IOException; //id here is read at protocol level
	
	/**
	 * Cleans up any threads, not designed to be reusable
	 *
	 */
	public void close();
	
	/**
	 * Whether compression is enabled
	 * 
	 * @return true if compression is enabled
	 */
	public boolean enableCompression();
	
	/**
	 * The release identifiers for the protocol implementation
	 * @return the Release indentifier
	 */
	 public ReleaseIdentifiers getReleaseIdentifier();

	 /**
	  * Reports whether this protocol implementation has multicast enabled.
	  */
	 public boolean isMulticastEnabled();
}
