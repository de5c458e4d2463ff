/*
 * Read-only snapshot of queue statistics copied from a details response. The fields are set only
 * in the constructor and have no setters, so later changes on the server are not reflected.
 */
package com.zalvavio.nirvana.client;

import com.zalvavio.nirvana.base.events.nGetDetails;

public class nQueueDetails
{
    private int myNoOfReaders;

    private int myNoEvents;

    private long myFirstEventTime;

    private long myLastEventTime;

    private long myTotalSize;

    public int getNoOfReaders()
    {
        return myNoOfReaders;
    }

    public int getNoOfEvents()
    {
        return myNoEvents;
    }

    public long getTotalMemorySize()
    {
        return myTotalSize;
    }

    public long getFirstEventTime()
    {
        return myFirstEventTime;
    }

    public long getLastEventTime()
    {
        return myLastEventTime;
    }

    protected nQueueDetails(nGetDetails det)
    {
        // Each value is copied once from the response.
        myNoOfReaders = det.getNoOfReaders();
        myNoEvents = det.getNoOfEvents();
        myFirstEventTime = det.getFirstEventTime();
        myLastEventTime = det.getLastEventTime();
        myTotalSize = det.getTotalMemorySize();
    }

}
