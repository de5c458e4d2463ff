/*
 * Plain holder for the settings used when opening an iterator.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection;

public class IteratorMetaData {

    /**
     * The fields are protected and there are no getters, so readers in this package or in
     * subclasses use the fields directly.
     */
    protected long startEID;
    protected boolean autoAck;
    protected int maxUnackedEvents;
    protected boolean storeEventMappings;
    protected String selector;
    protected long durableID;

    public IteratorMetaData(long startEID, boolean autoAck, int maxUnackedEvents, boolean storeEventMappings, String selector, long durableID){
        this.startEID = startEID;
        this.autoAck = autoAck;
        this.maxUnackedEvents = maxUnackedEvents;
        this.storeEventMappings = storeEventMappings;
        this.selector = selector;
        this.durableID = durableID;
    }
}
