/*
 * Receives events from one multicast stream and passes each to the multicast manager. The
 * constructor registers this object with fMulticastManager as the read listener for the stream.
 * Each dataReady call puts this task on the thread manager at most once at a time, guarded by the
 * queued flag. execute drains the available events, and reQueue decides whether the task runs
 * again. Any exception while reading closes the receiver, which deregisters it everywhere and
 * nulls the client, so later notifications are ignored. After each run, the transition manager is
 * dropped once it is in sync and no TCP event has arrived for over ten seconds.
 */
package com.zalvavio.nirvana.base.clientimpl.singleconnection;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.drivers.fAsyncReadListener;
import com.zalvavio.foundation.drivers.multicast.fMulticastClient;
import com.zalvavio.foundation.drivers.multicast.fMulticastManager;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fStreamFactory;
import com.zalvavio.foundation.threads.fTask;
import com.zalvavio.foundation.utils.fSystemConfiguration;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nMulticastDetails;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.nMulticastStreamTransitionManager;
import com.zalvavio.nirvana.base.nThreadManager;

import java.io.IOException;

/**
 * Reads events from a multicast stream and hands them to the multicast manager.
 */
public class nMulticastReceiver implements fTask, fAsyncReadListener {
    
    private final short myMulticastStreamId;
    private final nMulticastManager myMulticastManager;
    private final nThreadManager myThreadManager;
    private fMulticastClient myMulticastClient;
    private fEventInputStream myMulticastReceiver;
    private nMulticastStreamTransitionManager myTransitionManager;
    private final ClientConnectionManagerImpl myConnectionManager;
    /**
     * Guarded by this object's monitor. It is true while the task is waiting on or running in the
     * thread manager, which stops dataReady from adding the same task twice.
     */
    private boolean queued;
    
    nMulticastReceiver(nMulticastManager mc, nMulticastDetails details, nMulticastStreamTransitionManager manager, nThreadManager threadMgr,ClientConnectionManagerImpl cci)  {
        myMulticastManager = mc;
        queued = false;
        myMulticastStreamId = details.getStreamId();
        // The binding interface is written into the config before the receiver is created from
        // that config.
        details.getConfig().setLocalBindingAdapter(fSystemConfiguration.getProperty("BindingInterface"));
        myMulticastClient = fMulticastManager.getInstance().createReceiver(details.getStreamId(), details.getConfig(),
                                                            cci.getConnection(),this);
        myMulticastClient.sendReady();
        myTransitionManager = manager;
        myThreadManager = threadMgr;
        myConnectionManager = cci;
    }
    
    public void dataReady() {
        synchronized(this) {
            // A null client means close has run, so no further work is scheduled.
            if(!queued && myMulticastClient != null) {
                queued = true;
                myThreadManager.addTask(this);
            }
        }
    }

    public void execute() {
        try{
         // The event stream is created lazily on the first run, wrapping the client's input stream
         // with the connection's factory.
         if(myMulticastReceiver == null) {
             myMulticastReceiver = fStreamFactory.createInputStream(myMulticastClient.getInputStream(),myConnectionManager.getConnection().getFactory());
         }
         
         while (myMulticastReceiver.available() != 0)
         {
             nEvent e = (nEvent) myMulticastReceiver.readEvent();
             // Published events are flagged as multicast-delivered before the manager sees them.
             if (e instanceof nPublished)
                 ((nPublished)e).setMulticastDelivered(true);
             myMulticastManager.processEvent(e);
         }
        }catch(Exception ex) {
         // Any failure, including a bad cast of the read object, ends the stream by closing this
         // receiver.
         close();
        }
        // With lastTCPEventIn at 1000 and the current time at 11001, 1000 + 10000 < 11001 holds,
        // so the transition is removed and the field cleared.
        if (myTransitionManager != null && myTransitionManager.inSync() 
                && myTransitionManager.lastTCPEventIn() + 10 * 1000 < fTimer.currentTimeMillis())
        {
            myMulticastManager.removeTransition(myTransitionManager.getResourceID());
            myTransitionManager = null; 
        }
    }

    /**
     * This clears queued and sets it again only if more data is already waiting, so the returned
     * value tells whether to run again. When it returns false, the next dataReady can queue the
     * task. After close, it always returns false.
     */
    public synchronized boolean reQueue() {
        queued = false;
        try{
         if(myMulticastClient != null) {
             queued = (myMulticastReceiver.available() != 0);
         }
        } catch(IOException ioe) {
            queued = false;
        }
        return queued;
    }
    
    /**
     * Deregisters the transition and the receiver from the multicast manager on every call. It
     * closes the stream and the fMulticastManager registration only while the client is still set,
     * so a second call skips that part.
     */
    public void close() {
        if(myTransitionManager != null) {
         myMulticastManager.removeTransition(myTransitionManager.getResourceID());
        }
     myMulticastManager.removeReceiver(myMulticastStreamId);
        if (myMulticastClient != null)
        {
         if(myMulticastReceiver != null) 
             myMulticastReceiver.close();
         fMulticastManager.getInstance().removeReceiver(myMulticastStreamId);
            myMulticastClient = null;
        }
    }
}
