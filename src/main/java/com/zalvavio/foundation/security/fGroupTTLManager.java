package com.zalvavio.foundation.security;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.threads.fScheduledTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Removes the members that fAclGroup.addAll(subjects, ttl) added once their time-to-live (in
 * milliseconds) has passed. It runs on the thread scheduler every interval milliseconds and
 * tells the group's fGroupTimeout, if any, of each member it removes.
 */
public class fGroupTTLManager extends fScheduledTask
{
    private final fAclGroup myGroup;
    private final long myInterval;
    private final fGroupTimeout myTimeout;
    /**
     * Concurrent so that add can run while execute iterates. Each subject has one deadline, and
     * adding it again replaces that deadline.
     */
    private final Map<fSubject, Long> myExpiries = new ConcurrentHashMap<>();

    public fGroupTTLManager(fAclGroup group, long interval, fGroupTimeout timeout)
    {
        myGroup = group;
        myInterval = interval;
        myTimeout = timeout;
    }

    public void add(fSubject subject, long ttl)
    {
        // A subject added at 1000 with ttl 500 is removed on the first run at or after 1500. A
        // zero or negative ttl expires on the next run.
        myExpiries.put(subject, fTimer.currentTimeMillis() + ttl);
    }

    public void execute()
    {
        long now = fTimer.currentTimeMillis();
        List<fSubject> expired = new ArrayList<>();
        for (Map.Entry<fSubject, Long> entry : myExpiries.entrySet())
        {
            if (entry.getValue() <= now)
                expired.add(entry.getKey());
        }
        for (fSubject subject : expired)
        {
            myExpiries.remove(subject);
            myGroup.remove(subject);
            if (myTimeout != null)
                myTimeout.timedOut(myGroup, subject);
        }
    }

    public long reSchedule()
    {
        return myInterval;
    }
}
