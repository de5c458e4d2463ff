package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.base.fExternalable;

/**
 * Event representing a request to create multiple channels, as a batch of
 * {@link nMakeChannel} requests.
 *
 * @see com.zalvavio.nirvana.base.nChannelAttributes
 */
public class nMakeChannels extends nBaseBatchedChannel {

    /**
     * Constructs a new nMakeChannels event
     */
    public nMakeChannels() {
        super(nEventFactory.ADD_CHANNELS);
    }

    /**
     * Constructs a nMakeChannels event using the supplied list
     *
     * @param requests array of nMakeChannel elements to be processed
     */
    public nMakeChannels(nMakeChannel[] requests) {
        this();
        // Stores the array of nMakeChannel requests as the batch to process.
        setRequestAttributes(requests);
    }

    /**
     * Creates an array of nMakeChannel events
     *
     * @param size the size of the array to be created
     */
    public fExternalable[] getRequestAttributes(int size) {
        // Lets the batched base class create typed arrays when reading a batch from a stream.
        return new nMakeChannel[size];
    }

    /**
     * Creates an nMakeChannel events
     *
     */
    public fExternalable getRequestAttribute() {
        // Each batch element is read into a fresh nMakeChannel built with the no-arg constructor.
        return new nMakeChannel();
    }
    /**
     * The value "Make Channels"
     */
    public String getEventName() {
        return "Make Channels";
    }

}
