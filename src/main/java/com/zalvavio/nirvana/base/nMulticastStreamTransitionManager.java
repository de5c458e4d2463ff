package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.nirvana.base.events.nPublished;

import java.util.LinkedList;

/**
 * Multicast stream manager maintains the information required 
 * to correctly handle the TCP to multicast transition
 */
public class nMulticastStreamTransitionManager
{
    /**
     * The resource name
     */
    private final String myName;
    
    /**
     * The resource id
     */
    private final long myResourceID; 
    
    /**
     * The callback to use 
     */
    private final nMulticastInSyncCallback mySyncCallback;
    
    /**
     * The list of un-processed events
     */
    private final LinkedList<nPublished> myUnprocessed = new LinkedList<nPublished>();
 
    /**
     * The id of the first multicast event
     * in the undelievered queue
     */
    private long myMulticastId;
    
    /**
     * The id of the last TCP event processed
     */
    private long myTCPID;
    
    /**
     * Records the last time the time of the most recent 
     * event recieved over TCP
     */
    private long TCPEventTime;
    
    /**
     * Flag indicating that the multicast and TCP event streams are 
     * now In sync
     */
    private boolean inSync;
    
    /**
     * -1 in both event id fields means no event seen yet on that stream.
     */
    public nMulticastStreamTransitionManager(long resourceID, String name, nMulticastInSyncCallback callback)
    {
        mySyncCallback = callback;
        myResourceID = resourceID;
        myTCPID = -1;
        myMulticastId = -1;
        myName = name;
        inSync = false;
    }

    /**
     * Retrieves the name of the resource
     */
    public String getName()
    {
        return myName;
    }
    
    /**
     * Retrieve the number of unprocessed events
     */
    public int size()
    {
        return myUnprocessed.size();
    }
    
    /**
     * Forces the Transition manager into an InSync State
     * so that all queued events are flushed to the 
     * in sync callback
     */
    public void setInsync()
    {
        // Forces sync only if no TCP event has been seen yet, or TCP is directly before the first
        // queued multicast event, as with TCP 9 and multicast 10. Queued events are then flushed
        // in order.
        if ((!inSync && myTCPID == -1) || (myTCPID + 1 == myMulticastId))
        {
            inSync = true;
            TCPEventTime = fTimer.currentTimeMillis();
            
            while (myUnprocessed.size() != 0)
            {
                mySyncCallback.processEvent(myUnprocessed.removeFirst());
            }
        }
    }
    
    /**
     * Retrieve the current insync state
     * @return the current insync state
     */
    public boolean inSync()
    {
        if (inSync)
        {
            while (myUnprocessed.size() != 0)
            { 
                mySyncCallback.processEvent(myUnprocessed.removeFirst());
            }
        }
        return inSync;
    }
    
    /**
     * Retrieves the next unprocessed event
     */
    public nPublished getNext()
    {
        // Throws NoSuchElementException from LinkedList when the queue is empty.
        return myUnprocessed.removeFirst();
    }
    
    /**
     * Processes an event from either the TCP or multicast streams
     * 
     * @return true if it is safe to process the event false otherwise
     */
    public boolean process(nPublished event)
    {
        // Before sync, TCP events always run and track the highest TCP id; multicast events are
        // queued until one lines up with TCP, that is the same id or the next one.
        if (!inSync)
        {
            if (!event.isMulticastDelivered())
            {
                // If this is the first regular DATA event then record
                // its ID. Otherwise record the highest ID seen for 
                // events before we maybe inSync
                if (myTCPID == -1)
                {
                    // Record the id of the last TCP EID 
                    myTCPID = event.getEID();
                    // Now prune the undelivered queue
                    alignUndeliveredQueue();
                }
                else
                {
                    // Record the id of the last TCP EID 
                	// Now maybe we have enough to be in Sync
                    myTCPID = event.getEID();
                }
                
                if (myMulticastId != -1)
                {
                    if (event.getEID() == myMulticastId)
                    {
                        // the streams have met, switch to in sync
                        inSync = true;
                        TCPEventTime = fTimer.currentTimeMillis();
                        alignUndeliveredQueue();
                    }
                }
                
                // Allow data events from the regular channel to be processed
                return true;
            }
            else // we have a multicast event
            {
                if (myTCPID != -1)
                {
                    if (myTCPID == event.getEID() ||
                       (myTCPID + 1 == event.getEID()))
                    {
                        // the streams have met, switch to in sync
                        inSync = true;
                        TCPEventTime = fTimer.currentTimeMillis();
                        alignUndeliveredQueue();
                        
                        myMulticastId = event.getEID();
                        
                        // A multicast event equal to the last TCP id was already handled over TCP
                        // so it is dropped; only the next id, such as TCP 9 and multicast 10, is
                        // run.
                        if (myTCPID + 1 == event.getEID())
                        {
                            return true;
                        }
                    }
                    else
                    {    
                        // Not in sequence so add it to the undelivered queue
                        if (event.getEID() > myTCPID)
                        {
                            if (myMulticastId == -1 && myUnprocessed.size() == 0)
                            {
                                myMulticastId = event.getEID();
                            }
                            myUnprocessed.addLast(event);
                        }
                    }
                }
                else
                {
                    // We cant run this event as we dont know what preceeds it
                	// on the regular channel
                    if (event.getEID() > myTCPID)
                    {
                        // Add this event to the undelivered queue
                        if (myMulticastId == -1 && myUnprocessed.size() == 0)
                        {
                            myMulticastId = event.getEID();
                        }
                        myUnprocessed.addLast(event);
                    }
                }
            }
        }
        else
        {
            // Currently in sync  
            if (event.isMulticastDelivered())
            {
                // Once in sync, only newer multicast events count; while the queue is non-empty,
                // new ones are appended behind it to keep order. TCP events only refresh the
                // timestamp and are not run.
                if (event.getEID() > myMulticastId)
                {
                    // Ok we are inSync so check to make sure the queue is empty
                    // if it is not empty then we need to queue this
                    if (myUnprocessed.size() == 0)
                    {
                        myMulticastId = event.getEID();
                        return true;
                    }
                    else
                    {
                        if (event.getEID() > myMulticastId)
                        {
                            // Add this to the end of the queue
                            myUnprocessed.addLast(event);
                        }
                    }
                }
            }
            else
            {
                TCPEventTime = fTimer.currentTimeMillis();
            }
        }
        return false;
    }
    
    /**
     * Removes undelivered events that may have been processed
     * and have been superseded by the most recent TCP message
     */
    private void alignUndeliveredQueue()
    {
        // Drops queued events already covered by TCP, e.g. with TCP at 12 and queue 11,12,13, only
        // 13 remains and becomes the first multicast id.
        while (myUnprocessed.size() > 0 && myUnprocessed.getFirst().getEID() <= myTCPID)
        {
            myUnprocessed.removeFirst();
        }
        
        if (myUnprocessed.size() > 0)
        {
            myMulticastId = myUnprocessed.getFirst().getEID();
        }
    }
    
    /**
     * Retrieves the last time a TCP event was seen regardless 
     * of which channel it was received on
     */
    public long lastTCPEventIn()
    {
        return this.TCPEventTime;
    }
    
    /**
     * Return the resource ID associated with this transition manager
     * 
     * @return the resource ID for this transition manager
     */
    public long getResourceID()
    {
        return myResourceID;
    }
}
