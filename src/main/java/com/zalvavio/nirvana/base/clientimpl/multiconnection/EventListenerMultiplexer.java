/*
 * Fans events in from several connections into one public store. For each connection index from 0
 * to connectionsCount - 1, a hidden listener is created. When a listener receives an event, it
 * first records the event in the store group under its own connection index and then pushes the
 * event to the public store's channel list.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection;

import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.nirvana.base.clientimpl.nStoreManagerHelper;
import com.zalvavio.nirvana.client.nClientChannelList;
import com.zalvavio.nirvana.client.nConsumeEvent;
import com.zalvavio.nirvana.client.nEventListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides one listener per connection and publishes the events they receive to the public store
 */
public class EventListenerMultiplexer {
    private final StoreGroup storeGroup;
    private final List<nEventListener> hiddenEventListeners;
    private final nClientChannelList publicStore;

    public EventListenerMultiplexer(StoreGroup storeGroup, nStoreManagerHelper storeManagerHelper, int connectionsCount, boolean storeEventMappings) {
        this.storeGroup = storeGroup;
        // The public store's channel list is looked up once and shared by all the hidden
        // listeners.
        this.publicStore = storeManagerHelper.getBaseChannel(storeGroup.getPublicStore()).getChannelList();
        this.hiddenEventListeners = new ArrayList<>();
        //setup event listeners
        for(int i=0; i<connectionsCount; i++){
            hiddenEventListeners.add(new HiddenEventListener(this, i, storeEventMappings));
        }
    }

    /**
     * The list's order matches the connection index, so entry i must be attached to connection i.
     */
    public List<nEventListener> getHiddenEventListeners() {
        return hiddenEventListeners;
    }

    private static class HiddenEventListener implements nEventListener{
        private final EventListenerMultiplexer eventListenerMultiplexer;
        private final int connectionLocation;
        private final boolean storeEventMapping;

        HiddenEventListener(EventListenerMultiplexer eventListenerMultiplexer, int connectionLocation, boolean storeEventMapping) {
            this.eventListenerMultiplexer = eventListenerMultiplexer;
            this.connectionLocation = connectionLocation;
            this.storeEventMapping = storeEventMapping;
        }

        @Override
        public void go(nConsumeEvent event) {
            // Events with ID -2, which the log text calls channel-deleted events, are neither
            // allocated nor pushed.
            if(event.getEventID() == -2) {
                HSLogger.println(fLogLevel.TRACE, "Received a channel deleted event, suppressing");
                return;
            }
            // The event is allocated to the group with this listener's index before the push, so
            // the group has recorded it by the time the public store sees it.
            this.eventListenerMultiplexer.storeGroup.allocateEvent(event, connectionLocation, storeEventMapping);
            eventListenerMultiplexer.publicStore.push(event);
        }
    }

}
