package com.zalvavio.nirvana.client;

import com.zalvavio.nirvana.base.nUnAckedEventManager;

import java.util.ArrayList;

/**
 * A Named object, acting as a durable. 
 * 
 * 
 */
public abstract class nDurable extends nNamedObject
{
    /**
     * Guarded by its own monitor; viewers register and unregister through viewerAdded and
     * viewerDeleted.
     */
    private final ArrayList<nDurableViewer> myViewers = new ArrayList<nDurableViewer>();
    
    /**
     * Remove events with eids lower or equal to the supplied
     * @param eid the maximum eid to delete
     * 
     * @throws nBaseClientException
     */
    public abstract void remove(long eid) throws nBaseClientException;
    
    /**
     * Remove events between the supplied smallest eid and the supplied largest eid
     * 
     * @param eid1 The smallest eid between events.
     * @param eid2 the largest eid between events
     * 
     * @throws nBaseClientException
     */
    public abstract void remove(long eid1, long eid2) throws nBaseClientException;
    
    /**
     * Remove the specified eids
     * @param eids the eids to delete
     * 
     * @throws nBaseClientException
     */
    public abstract void remove(String eids) throws nBaseClientException;
    
    /**
     * Remove all events from the durable
     * 
     * @throws nBaseClientException
     */
    public abstract void removeAll() throws nBaseClientException;
    
    /**
     * Create a viewer.  This viewer iterates from the durables current position to the end of store
     * and presents the events as a nConsumeEvent.
     * 
     * @return a nDurableViewer
     * 
     * @throws nBaseClientException
     */
    public abstract nDurableViewer createViewer() throws nBaseClientException;
    
    /**
     * @see com.zalvavio.nirvana.client.nNamedObject#wrapEventListener(com.zalvavio.nirvana.client.nEventListener nEventListener, com.zalvavio.nirvana.base.nUnAckedEventManager nUnAckedEventManager)
     */
    @Override
    protected nEventListener wrapEventListener(nEventListener listener, nUnAckedEventManager manager)
    {
        // Durables hand the listener back unchanged, and the unacked event manager is not used.
        return listener;
    }
    
    /**
     * Closes all viewers registered on this durable, ignoring any failures
     */
    protected void close()
    {
        // The viewers are copied under the lock and closed outside it, so the lock is never held
        // during a viewer's close.
        ArrayList<nDurableViewer> toRemove = new ArrayList<nDurableViewer>();
        synchronized(myViewers)
        {
            // Copying keeps myViewers itself untouched while the viewers are being closed.
            toRemove.addAll(myViewers);
        }
        while(toRemove.size() != 0)
        {
            nDurableViewer viewer = toRemove.remove(0);
            // A failing viewer is skipped silently, so one bad close does not stop the remaining
            // viewers from closing.
            try
            {
                viewer.close();
            }
            catch (Exception e)
            {               
            }
        }
    }
    
    /**
     * Create an instance of a nDurable
     * 
     * @param topic the channel the durable lives on
     * @param name the name of the durable
     * @param id the id of the durable
     * @param eid the current eid of the durable
     * @param persistent if the durable is persistent or not
     * @param size the size of the durable
     * 
     * @param selector the durable selector
     */
    nDurable(nChannel topic, String name, long id, long eid, boolean persistent, long size, String selector)
    {
        super(topic, name, id, eid, persistent, size, selector);
    }
    
    /**
     * Registers a viewer on this durable
     * 
     * @param viewer the viewer to register
     */
    void viewerAdded(nDurableViewer viewer)
    {
        synchronized(myViewers)
        {
            myViewers.add(viewer);
        }
    }
    
    /**
     * Unregisters a viewer from this durable
     * 
     * @param viewer the viewer to unregister
     * @return true if the viewer was registered
     */
    boolean viewerDeleted(nDurableViewer viewer)
    {
        synchronized(myViewers)
        {
            // Returns false when the viewer was never registered or has already been removed.
            return myViewers.remove(viewer);
        }
    }
}
