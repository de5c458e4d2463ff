package com.zalvavio.foundation.io;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.base.fPrioritized;

/**
 * An event carried over an fBaseConnection. It has a numeric id, a server assigned key, and
 * dictionaries for attributes and headers.
 */
public interface fBaseEvent extends fExternalable,Cloneable,fPrioritized
{
    public int getId();
    
    /**
     * Get the Unique id associated with the event, as provided by the server
     * 
     * @return Unique Event id
     */
    public long getKey();

    /**
     * Set the Unique id associated with the event. This is set by the server
     * 
     * @param theKey Unique Event id
     */
    public void setKey(long theKey);

    /**
     * Gets the estimated size of the event in the underlying transport
     * 
     * @return Size of the event in the underlying transport
     */
    public int getSize();
    
    /**
     * Gets the associated event dictionary containing the event attributes
     * 
     * @return Associated event dictionary
     */
    public fEventDictionary getDictionary();
    
    /**
     * Gets the associated event dictionary containing event response message information
     * 
     * @return Associated event dictionary
     */
    public fEventDictionary getHeaderDictionary();

    /**
     * Gets the Time To Live value
     * 
     * @return Time To Live value
     */
    public long getTTL();
    
    /**
     * Is this event to be persisted
     * 
     * @return Whether the event is to be persisted
     */
    public boolean isPersistant();
    
    /**
     * Returns a clone of this event
     * @return a clone of  this event
     */
    public fBaseEvent getClone();

    /**
     * Sets the associated event dictionary containing the event attributes
     * 
     * @param theDictionary The replacement dictionary for the event attributes
     */
    public void setDictionary(fEventDictionary theDictionary);

    /**
     * Gets the event data
     * 
     * @return The event data
     */
    public byte[] getData();

    /**
     * Gets the event type
     *
     * @return The event type
     */
    public String getIndentifier();

    /**
     * Forces an immediate loopback, this is not used in streaming fEvents
     * as they do not expect responses.
     *
     */
    public void processLoopback();
    
    /**
     * True if the event is synchronous false otherwise
     * @return true if the event is synchronous false otherwise
     */
    public boolean isSynchronous();
    
    /**
     * Resets the event when constructed from a cache
     */
    public void resetCache();
    
    /**
     * Estimated heap memory held by the event, as distinct from getSize, which is the transport
     * size.
     */
    public long getHeapUsageEstimate();

    /**
     * Is this event filterable, by the server
     * 
     * @return true if the event is filterable
     */
    public boolean isFilterableEvent();
    
    public boolean isDeleted();
}
