package com.zalvavio.nirvana.base;

/**
 * Holds one join's parameters. The single channel name is reported either as destination or as
 * source depending on isSource.
 */
public class nJoinInformation
{
    private String myChannel;
    private String mySelector;
    private int	myHopCount;
    private long   myLastEID;
    private boolean isSource;
    private boolean isArchival;
    private boolean allowPurgeRequests;
    
    /**
     * Constructs a new nJoinInformation object
     * 
     * @param aChannel the source or destination channel
     * @param aHops the hopcount to apply to the join
     * @param aSelector the selector to use on the channel
     * @param isSource indicates whether the channel is the source channel
     * @param lastSyncedEid the eid to start from when performing a partial join
     * @param allowpurgerequests whethe the client (as a source) will allow trailing by purge requests
     * @param isArchivalStore the destination is an archive store
     */
    public nJoinInformation(String aChannel, int aHops, String aSelector, boolean isSource, long lastSyncedEid, boolean allowpurgerequests, boolean isArchivalStore)
    {
        myChannel = aChannel;
        myHopCount = aHops;
        mySelector = aSelector;
        this.isSource = isSource;
        myLastEID = lastSyncedEid;
        isArchival = isArchivalStore;
        allowPurgeRequests = allowpurgerequests;
    }
    
    /**
     * Retrieves the destination channel
     * 
     * @return the destination channel
     */
    public String getDestination()
    {
        // When this side is the source, the stored channel is the destination; otherwise this
        // returns null.
        if (this.isSource)
        {
            return this.myChannel;
        }
        else
        {
            return null;
        }
    }
    
    /**
     * Retrieves the source channel
     * 
     * @return the source channel
     */
    public String getSource()
    {
        // Mirror of getDestination: returns the channel only when this side is not the source.
        if (!this.isSource)
        {
            return this.myChannel;
        }
        else
        {
            return null;
        }
    }
    public String getSelector() {return mySelector;}
    public int getHopCount() {return myHopCount;}
    public long getLastEID() { return myLastEID;}
    public boolean isSource()
    {
        return isSource;
    }
    public boolean allowPurgeRequests() {return allowPurgeRequests;}
    public boolean isArchival()
    {
        return isArchival;
    }
}
