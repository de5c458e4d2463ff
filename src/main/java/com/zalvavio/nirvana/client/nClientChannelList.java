/*
 * Holds the client-side delivery state for one channel: at most one subscriber, a set of
 * connection listeners, and a priority queue of pending items that a pooled nPushTask drains.
 * Published events, purges, connection updates and asynchronous iterator responses arrive through
 * the push methods. Events for a multiplexer subscriber are delivered on the calling thread;
 * everything else is put on the queue, and the first put after the queue has gone idle schedules
 * the task on the thread manager. The isQueued flag and the task's close check are guarded by the
 * queue's own monitor. Queue size is compared with the subscriber high and low water marks to stop
 * and restart flow. Consume events and purges are dropped until addSub or startSubscribers has set
 * isSubscribed.
 */
package com.zalvavio.nirvana.client;

import com.zalvavio.foundation.base.fPrioritized;
import com.zalvavio.foundation.collections.Queue;
import com.zalvavio.foundation.collections.SortedObject;
import com.zalvavio.foundation.collections.fQueue;
import com.zalvavio.foundation.collections.multiq.fConcurrentLinkedPriorityQueue;
import com.zalvavio.foundation.collections.multiq.fPriorityQueueFactory;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.foundation.threads.fTask;
import com.zalvavio.nirvana.base.ClientEventTraceLoggerContext;
import com.zalvavio.nirvana.base.events.nConnectionUpdate;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.events.nPurge;
import com.zalvavio.nirvana.base.nBaseMultiplexer;
import com.zalvavio.nirvana.base.nRegisteredEventManager;
import com.zalvavio.nirvana.base.nThreadManager;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Equality, hashing and ordering all delegate to the wrapped channel's attributes, so two lists
 * over matching attributes compare equal and hash alike.
 */
public class nClientChannelList implements SortedObject
{
    private static final String CLASS_NAME;
    private final nThreadManager myThreadManager;
    /**
     * Pending items ordered by their fPrioritized priority; its monitor also guards isQueued and
     * the task's close check.
     */
    private final fQueue<fPrioritized> myEventQueue;
    private final nChannelImpl myBaseImpl;
    private final boolean isQueue;
    /**
     * Present only for event-update-engine channels with exactly one publish key; it sees every
     * consumed event and takes purges when no subscriber handles them.
     */
    private final nRegisteredEventManager myRegisteredEventMgr;
    private final nPushTask myTask;
    private final CopyOnWriteArrayList<nChannelConnectionListener> myConListeners;
    /**
     * The single subscriber; addSub refuses another until deleteSub clears it.
     */
    private nEventListener channelSub;
    /**
     * True while the push task is scheduled or still has items; set in addToQueue and recomputed
     * by nPushTask.reQueue.
     */
    private boolean isQueued;
    /**
     * Gate for consume events and purges; set by startSubscribers and cleared by deleteSub.
     */
    private boolean isSubscribed;
    private boolean isDeleted;
    
    @Override
    public boolean equals(final Object o) {
        return this.isMatch(o);
    }
    
    @Override
    public int hashCode() {
        return this.myBaseImpl.getBaseChannelAttributes().hashCode();
    }
    
    public boolean isQueue() {
        return this.isQueue;
    }
    
    public boolean hasSubscribers() {
        return this.channelSub != null;
    }
    
    public com.zalvavio.nirvana.base.nChannelAttributes getAttributes() {
        return this.myBaseImpl.getBaseChannelAttributes();
    }
    
    public boolean isMatch(final Object o) {
        return this.myBaseImpl.getBaseChannelAttributes().isMatch(o);
    }
    
    @Override
    public boolean lessThan(final Object o) {
        return this.myBaseImpl.getBaseChannelAttributes().lessThan(o);
    }
    
    @Override
    public boolean equals(final long n) {
        return this.myBaseImpl.getBaseChannelAttributes().equals(n);
    }
    
    @Override
    public boolean lessThan(final long n) {
        return this.myBaseImpl.getBaseChannelAttributes().lessThan(n);
    }
    
    public String getName() {
        return this.myBaseImpl.getBaseChannelAttributes().getName();
    }
    
    nClientChannelList(final nChannelImpl myBaseImpl, final nThreadManager myThreadManager) {
        this.channelSub = null;
        this.isQueued = false;
        this.isSubscribed = false;
        this.isDeleted = false;
        this.myThreadManager = myThreadManager;
        this.myBaseImpl = myBaseImpl;
        this.myEventQueue = new fConcurrentLinkedPriorityQueue<fPrioritized>(fPriorityQueueFactory.sPriorityQueueNumber);
        this.myConListeners = new CopyOnWriteArrayList<nChannelConnectionListener>();
        // Only channel mode 101 sets isQueue, and isQueue channels never record myLastEID on
        // delivery.
        this.isQueue = (this.myBaseImpl.getBaseChannelAttributes().getChannelMode() == 101);
        nRegisteredEventManager myRegisteredEventMgr = null;
        // The manager is named after the single publish key; with zero keys, several keys or a
        // null key array it stays null.
        if (this.myBaseImpl.getBaseChannelAttributes().isEventUpdateEngine() && this.myBaseImpl.getBaseChannelAttributes().getPublishKeys() != null && this.myBaseImpl.getBaseChannelAttributes().getPublishKeys().length == 1) {
            myRegisteredEventMgr = new nRegisteredEventManager(this.myBaseImpl.getBaseChannelAttributes().getPublishKeys()[0].getName());
        }
        this.myRegisteredEventMgr = myRegisteredEventMgr;
        // One task per channel, created once and rescheduled each time the queue goes from idle to
        // non-empty.
        this.myTask = new nPushTask(this);
    }
    
    public int getQueueSize() {
        return this.myEventQueue.size();
    }
    
    public void disconnected() {
        // Holds the queue monitor for the whole pass so no put or drain interleaves with it.
        synchronized (this.myEventQueue) {
            final Queue<fPrioritized> queue = new Queue<fPrioritized>();
            while (this.myEventQueue.size() != 0) {
                final fPrioritized entry = this.myEventQueue.pop();
                if (entry instanceof WrappedConsumeEvent) {
                    final nConsumeEvent event = ((WrappedConsumeEvent)entry).event;
                }
            }
            while (queue.size() != 0) {
                this.myEventQueue.put(queue.pop());
            }
        }
    }
    
    /**
     * Keeps only wrapped consume events pending, dropping connection updates, purges and async
     * responses, then re-establishes the subscription and listeners on the channel.
     */
    public void reconnect() {
        synchronized (this.myEventQueue) {
            final Queue<fPrioritized> queue = new Queue<fPrioritized>();
            while (this.myEventQueue.size() != 0) {
                final fPrioritized entry = this.myEventQueue.pop();
                if (entry instanceof WrappedConsumeEvent) {
                    queue.put(entry);
                    final nConsumeEvent event = ((WrappedConsumeEvent)entry).event;
                }
            }
            // Popping into a FIFO local queue and putting back rebuilds the priority queue with
            // only the surviving items.
            while (queue.size() != 0) {
                this.myEventQueue.put(queue.pop());
            }
        }
        try {
            // The subscription is restored only when both the flag and a subscriber are set;
            // listeners are restored independently whenever any are registered.
            if (this.isSubscribed && this.hasSubscribers()) {
                this.myBaseImpl.reconnectSub();
            }
            if (this.hasListeners()) {
                this.myBaseImpl.reconnectListeners();
            }
        }
        catch (final nSessionNotConnectedException e) {
            nConstants.logger.error("Failed to reconnect listeners - " + e);
            com.zalvavio.nirvana.base.nConstants.logger.debug(e);
        }
        catch (final Exception e) {
            nConstants.logger.error(e);
        }
    }
    
    public boolean hasListeners() {
        return !this.myConListeners.isEmpty();
    }
    
    public boolean containsListener(final nChannelConnectionListener listener) {
        return this.myConListeners.contains(listener);
    }
    
    public void addConnectionListener(final nChannelConnectionListener listener) {
        this.myConListeners.add(listener);
    }
    
    public void delConnectionListener(final nChannelConnectionListener listener) {
        this.myConListeners.remove(listener);
    }
    
    public void delAllConnectionListener() {
        this.myConListeners.clear();
    }
    
    /**
     * For an add update, the subject's principals are turned into strings once and shared by every
     * listener's newConnection; for example, a subject with two principals yields a two-element
     * array. Any other state goes to delConnection with just the connection id.
     */
    private void callbackListeners(final nConnectionUpdate update) {
        if (this.myConListeners.size() != 0) {
            String[] array = new String[0];
            if (update.getState() == nConnectionUpdate.add) {
                final fSubject subject = update.getSubject();
                array = new String[subject.getPrincipals().size()];
                for (int i = 0; i < array.length; ++i) {
                    array[i] = subject.getPrincipals().elementAt(i).toString();
                }
            }
            // The CopyOnWriteArrayList iterator is a snapshot, so listeners added or removed
            // during callbacks do not change this pass.
            final Iterator<nChannelConnectionListener> iterator = this.myConListeners.iterator();
            while (iterator.hasNext()) {
                final nChannelConnectionListener listener = iterator.next();
                if (update.getState() == nConnectionUpdate.add) {
                    listener.newConnection(update.getConnectionId(), array, update.getSelector(), update.getProtocol(), update.getName(), update.getJavaVersion(), update.getOSVersion(), update.getOSName(), update.getBuildName(), update.getBuildDate(), update.isMulticastEnabled());
                }
                else {
                    listener.delConnection(update.getConnectionId());
                }
            }
        }
    }
    
    /**
     * Connection updates are queued whether or not a subscriber exists, so listeners receive them
     * on the push task.
     */
    public void push(final nConnectionUpdate update) {
        this.addToQueue(update);
    }
    
    public void push(final nPurge purge) {
        if (!this.isSubscribed) {
            return;
        }
        this.addToQueue(purge);
    }
    
    /**
     * Schedules the task only on the idle-to-busy transition; for example, three puts before the
     * task runs add it once and it drains all three.
     */
    private void addToQueue(final fPrioritized entry) {
        synchronized (this.myEventQueue) {
            this.myEventQueue.put(entry);
            if (!this.isQueued) {
                this.isQueued = true;
                this.myThreadManager.addTask(this.myTask);
            }
        }
    }
    
    /**
     * An asynchronous channel iterator response is queued like the events, so the push task
     * hands it to its callback in order.
     */
    public void pushAsyncResponse(final ChannelIteratorCallback channelIteratorCallback, final nEvent response) {
        this.addToQueue(new WrappedAsyncResponse(channelIteratorCallback, response));
    }
    
    /**
     * Converts the published event into a consume event bound to this channel, then takes the
     * consume-event path.
     */
    public void push(final nPublished published) {
        final nConsumeEvent event = this.myBaseImpl.convertPublishedToConsumeEvent(published);
        if (this.myBaseImpl.getTraceLogger().isTraceEnabled()) {
            this.myBaseImpl.getTraceLogger().trace("Publishing response to client. nConsumeEvent={" + ClientEventTraceLoggerContext.addConsumeEventTraceInfo(event) + "}", nClientChannelList.CLASS_NAME);
        }
        this.push(event);
    }
    
    public void push(final nConsumeEvent event) {
        if (!this.isSubscribed) {
            if (this.myBaseImpl.getTraceLogger().isTraceEnabled()) {
                this.myBaseImpl.getTraceLogger().trace("Received event w/o subscription. nConsumeEvent={" + ClientEventTraceLoggerContext.addConsumeEventTraceInfo(event) + "}", nClientChannelList.CLASS_NAME);
            }
            return;
        }
        if (this.myBaseImpl.getTraceLogger().isTraceEnabled()) {
            this.myBaseImpl.getTraceLogger().trace("Received event on client. nConsumeEvent={" + ClientEventTraceLoggerContext.addConsumeEventTraceInfo(event) + "}", nClientChannelList.CLASS_NAME);
        }
        // Channel and durable are attached before delivery so the event can be acknowledged
        // through its channel.
        event.setChannel(this.myBaseImpl);
        event.setDurable(this.myBaseImpl.myDurable);
        // A multiplexer subscriber gets the event inline, bypassing the queue and its ordering;
        // any other subscriber type gets it later through the push task.
        if (this.channelSub instanceof nBaseMultiplexer) {
            final long eventID = event.getEventID();
            this.pushCallback(event);
            if (!this.isQueue) {
                this.myBaseImpl.myLastEID = eventID;
            }
            if (this.isSubscribed && this.myBaseImpl.isAutoAck()) {
                try {
                    event.ack();
                }
                catch (final Exception ex) {}
            }
        }
        else {
            // Priority is normalised before wrapping because WrappedConsumeEvent reports the
            // event's own priority and the queue orders on it.
            this.checkPriority(event);
            this.addToQueue(new WrappedConsumeEvent(event));
        }
        synchronized (this) {
            // Flow is stopped only when the size equals the high water mark exactly; the push task
            // restarts it when the size equals the low water mark.
            if (this.myEventQueue.size() == nConstants.getSubHighWater()) {
                this.myBaseImpl.stopFlow();
            }
        }
    }
    
    /**
     * Routes a purge to the first taker: a multiplexer that requests purges, else a channel
     * watcher, else the registered event manager; any exception is logged as fatal.
     */
    private void pushPurgeCallback(final nPurge purge) {
        try {
            if (this.channelSub instanceof nBaseMultiplexer && ((nBaseMultiplexer)this.channelSub).requestPurge()) {
                ((nBaseMultiplexer)this.channelSub).purge(purge.getStartEID(), purge.getEndEID(), purge.getSelector());
            }
            else if (this.channelSub instanceof nChannelWatcher) {
                ((nChannelWatcher)this.channelSub).purge(purge.getStartEID(), purge.getEndEID(), purge.getSelector());
            }
            else if (this.myRegisteredEventMgr != null) {
                this.myRegisteredEventMgr.purge(purge);
            }
        }
        catch (final Exception e) {
            nConstants.logger.fatal(e);
        }
    }
    
    /**
     * The registered event manager sees every event before the subscriber. Subscriber exceptions
     * are swallowed, so auto-ack still runs afterwards. With no subscriber the event is only
     * logged and dropped. Events whose id is -2 are never auto-acked.
     */
    private void pushCallback(final nConsumeEvent event) {
        try {
            if (this.myRegisteredEventMgr != null) {
                this.myRegisteredEventMgr.update(event);
            }
            try {
                if (this.channelSub != null) {
                    if (this.myBaseImpl.getTraceLogger().isInfoEnabled()) {
                        this.myBaseImpl.getTraceLogger().info("Received event for asynchronous subscriber. nConsumeEvent={" + ClientEventTraceLoggerContext.addConsumeEventTraceInfo(event) + "}", nClientChannelList.CLASS_NAME);
                    }
                    this.channelSub.go(event);
                }
                else if (this.myBaseImpl.getTraceLogger().isWarnEnabled()) {
                    this.myBaseImpl.getTraceLogger().warn("Processing event will be dropped as no subscriber set. nConsumeEvent={" + ClientEventTraceLoggerContext.addConsumeEventTraceInfo(event) + "}", nClientChannelList.CLASS_NAME);
                }
            }
            catch (final Throwable t) {}
        }
        catch (final Throwable e) {
            nConstants.logger.fatal(e);
        }
        try {
            if (this.myBaseImpl.isAutoAck() && event.getEventID() != -2L) {
                event.ack();
            }
        }
        catch (final Exception ex) {
            nConstants.logger.warn("Auto ack for event: " + event.getEventID() + " failed.", ex);
        }
    }
    
    public boolean isSubscribed() {
        return this.isSubscribed;
    }
    
    /**
     * Clears the subscriber and flag under the queue monitor, then drains everything pending;
     * connection updates still queued go to the listeners at once, and the rest is discarded.
     */
    public synchronized void deleteSub() {
        if (!this.isSubscribed) {
            return;
        }
        synchronized (this.myEventQueue) {
            this.channelSub = null;
            this.isSubscribed = false;
            while (this.myEventQueue.size() != 0) {
                final Object pop = this.myEventQueue.pop();
                if (pop instanceof com.zalvavio.nirvana.base.nConsumeEvent) {
                    final com.zalvavio.nirvana.base.nConsumeEvent event = (com.zalvavio.nirvana.base.nConsumeEvent)pop;
                    continue;
                }
                if (pop instanceof nConnectionUpdate) {
                    this.callbackListeners((nConnectionUpdate)pop);
                }
            }
        }
        if (this.isSubscribed) {
            this.myBaseImpl.myAutoAck = false;
        }
    }
    
    /**
     * Throws when a subscriber is already set; otherwise installs it, turns off auto-ack on the
     * channel and opens the subscription gate.
     */
    public synchronized void addSub(final nEventListener channelSub) throws nChannelAlreadySubscribedException {
        if (this.channelSub != null) {
            throw new nChannelAlreadySubscribedException();
        }
        this.channelSub = channelSub;
        this.myBaseImpl.myAutoAck = false;
        this.startSubscribers();
    }
    
    public synchronized void startSubscribers() {
        this.isSubscribed = true;
    }
    
    public nEventListener getSubscriber() {
        return this.channelSub;
    }
    
    public nThreadManager getThreadManager() {
        return this.myThreadManager;
    }
    
    public void setDeleted() {
        this.isDeleted = true;
    }
    
    public boolean isDeleted() {
        return this.isDeleted;
    }
    
    static {
        CLASS_NAME = nClientChannelList.class.getSimpleName();
    }
    
    /**
     * Drains one channel's queue on a thread-manager thread; execute is synchronized, so a task
     * runs one drain at a time.
     */
    private static class nPushTask implements fTask
    {
        final nClientChannelList myChannel;
        private boolean isClosed;
        
        nPushTask(final nClientChannelList myChannel) {
            this.isClosed = false;
            this.myChannel = myChannel;
        }
        
        /**
         * Under the queue monitor, sets isQueued to whether items remain and returns it, so
         * addToQueue schedules again only after an empty answer; once closed it returns false and
         * leaves isQueued untouched.
         */
        @Override
        public boolean reQueue() {
            synchronized (this.myChannel.myEventQueue) {
                if (this.isClosed) {
                    return false;
                }
                this.myChannel.isQueued = (this.myChannel.myEventQueue.size() != 0);
                return this.myChannel.isQueued;
            }
        }

        /**
         * Connection updates, async responses, purges and consume events each take their own
         * branch; any other type is ignored.
         */
        public void handleEvent(final Object o) {
            if (o instanceof nConnectionUpdate) {
                this.myChannel.callbackListeners((nConnectionUpdate)o);
                return;
            }
            if (o instanceof WrappedAsyncResponse) {
                ((WrappedAsyncResponse)o).callback.execute(((WrappedAsyncResponse)o).response);
                return;
            }
            nConsumeEvent event = null;
            if (o instanceof WrappedConsumeEvent) {
                event = ((WrappedConsumeEvent)o).event;
            }
            else if (o instanceof nPurge) {
                this.myChannel.pushPurgeCallback((nPurge)o);
            }
            if (event != null) {
                // Normalised again here, before the subscriber callback.
                this.myChannel.checkPriority(event);
                try {
                    this.myChannel.pushCallback(event);
                }
                catch (final Throwable t) {
                    nConstants.logger.log(t);
                }
                final long eventID = event.getEventID();
                // isSubscribed is checked again because deleteSub may have run while the callback
                // was executing.
                if (!this.myChannel.isQueue && this.myChannel.isSubscribed) {
                    this.myChannel.myBaseImpl.myLastEID = eventID;
                }
                synchronized (this.myChannel) {
                    // Flow restarts when the drain brings the size to exactly the low water mark.
                    if (this.myChannel.myEventQueue.size() == nConstants.getSubLowWater()) {
                        this.myChannel.myBaseImpl.startFlow();
                    }
                }
            }
        }
        
        /**
         * Each item is popped under the queue monitor but handled outside it, so pushes are not
         * blocked by slow callbacks; the loop ends when the queue is empty or the task is closed.
         */
        @Override
        public synchronized void execute() {
            Object pop = null;
            boolean hasMore = true;
            while (hasMore && !this.isClosed) {
                synchronized (this.myChannel.myEventQueue) {
                    if (this.myChannel.myEventQueue.size() != 0) {
                        pop = this.myChannel.myEventQueue.pop();
                    }
                    else {
                        hasMore = false;
                    }
                }
                if (pop != null) {
                    this.handleEvent(pop);
                }
                else {
                    hasMore = false;
                }
                pop = null;
            }
        }
        
        /**
         * The running drain stops after its current item, and reQueue returns false from then on.
         */
        public void close() {
            this.isClosed = true;
        }
    }
    
    /**
     * An out-of-range priority is replaced by the channel's "Priority" metadata, cast to byte, or
     * else by the default; for example, a priority above sMaxPriority on a channel whose metadata
     * Priority is 5 becomes 5. Events without attributes are left untouched.
     */
    private void checkPriority(final nConsumeEvent event) {
        if (event.hasAttributes()) {
            final byte priority = event.getAttributes().getPriority();
            if (priority < fPrioritized.sMinPriority || priority > fPrioritized.sMaxPriority) {
                byte defaultPriority = fPrioritized.sDefaultPriority;
                if (this.myBaseImpl.getBaseChannelAttributes().getMetaData().containsKey("Priority")) {
                    defaultPriority = (byte)this.myBaseImpl.getBaseChannelAttributes().getMetaData().getInt("Priority");
                }
                event.getAttributes().setPriority(defaultPriority);
            }
        }
    }
    
    /**
     * An asynchronous channel iterator response with the callback that takes it.
     */
    private static final class WrappedAsyncResponse implements fPrioritized
    {
        private final ChannelIteratorCallback callback;
        private final nEvent response;
        
        WrappedAsyncResponse(final ChannelIteratorCallback callback, final nEvent response) {
            this.callback = callback;
            this.response = response;
        }
        
        @Override
        public final int getPriority() {
            // Async responses are ordered in the queue by the response's own priority.
            return this.response.getPriority();
        }
    }
    
    /**
     * Queue entry for a consume event; its priority is read from the event's attributes at each
     * call, after checkPriority has normalised them.
     */
    private static final class WrappedConsumeEvent implements fPrioritized
    {
        private final nConsumeEvent event;
        
        WrappedConsumeEvent(final nConsumeEvent event) {
            this.event = event;
        }
        
        @Override
        public final int getPriority() {
            return this.event.getAttributes().getPriority();
        }
    }
}
