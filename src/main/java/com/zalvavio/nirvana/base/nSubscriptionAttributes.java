/*
 * Holds a subscription's channel name, selector and event ID, and serialises them through a codec
 * chosen by the stream's release identifier. The static table maps each release ordinal to a
 * codec, and writeExternal and readExternal index it with the identifier from the stream's
 * factory.
 */
package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.security.login.ReleaseIdentifiers;

import java.io.IOException;

public class nSubscriptionAttributes implements fExternalable {
    /**
     * Indexed by release ordinal; only releases listed as server-supported receive a codec, all of
     * them the same one.
     */
    private static nSubscriptionAttributesSerialization[] serialization = new nSubscriptionAttributesSerialization[ReleaseIdentifiers.values().length];
    static {
        for (final ReleaseIdentifiers i : ReleaseIdentifiers.getServerSupportedReleases()) {
            serialization[i.ordinal()] = new Version8Protocol();
        }
    }

    @Override
    public void writeExternal(fEventOutputStream os) throws IOException {
        serialization[os.getFactory().getReleaseIdentifier().ordinal()].writeExternal(os, this);
    }

    @Override
    public void readExternal(fEventInputStream is) throws IOException {
        serialization[is.getFactory().getReleaseIdentifier().ordinal()].readExternal(is, this);
    }

    private interface nSubscriptionAttributesSerialization extends fExternalableSerialization<nSubscriptionAttributes> {}

    protected String myChannelName;
    protected String mySelector;
    protected long myEID;
    /**
     * Set only by the constructors and not carried by the codec, so a read instance keeps the
     * empty string from the no-argument constructor.
     */
    private final String myNamedSubscriber;
    public nSubscriptionAttributes() {myNamedSubscriber = "";}
    public nSubscriptionAttributes(String channelName, String selector, long eventId) {
        myEID = eventId;
        mySelector = selector;
        myChannelName = channelName;
        myNamedSubscriber = "";
    }

    public nSubscriptionAttributes(String channelName, String selector, long eventId, String namedSubscriber)
    {
        myEID = eventId;
        mySelector = selector;
        myChannelName = channelName;
        myNamedSubscriber = namedSubscriber;
    }

    public String getChannelName() {
        return myChannelName;
    }

    public String getSelector() {
        return mySelector;
    }

    public long getEID() {
        return myEID;
    }

    public String getNamedSubscriberName()
    {
        return myNamedSubscriber;
    }

    /**
     * Version 8 API protocol
     */
    private static class Version8Protocol implements nSubscriptionAttributesSerialization {

        @Override
        public void writeExternal(fEventOutputStream os, nSubscriptionAttributes e) throws IOException {
            os.writeString(e.myChannelName);
            os.writeString(e.mySelector);
            os.writeLong(e.myEID);
            // Writes a trailing long of -1 after the EID; readExternal reads and discards the
            // matching long, so both sides stay aligned.
            os.writeLong(-1);
        }

        @Override
        public void readExternal(fEventInputStream is, nSubscriptionAttributes e) throws IOException {
            try {
                // Any failure in reading or checking the channel name is rethrown as an
                // IOException carrying only the original message.
                e.myChannelName = nConstants.validate(is.readString());

            } catch (Exception e1) {
                throw new IOException(e1.getMessage());
            }
            e.mySelector = is.readString();
            e.myEID = is.readLong();
            is.readLong();
        }
    }
}
