package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.utils.fSystemConfiguration;

/**
 * Container class for Default Client Event Store settings, these are applied
 * when creating Client Event Stores.
 */
public final class nClientDefaultStoreValues {

    public static final boolean CLIENT_CAPACITY_HONORING = true;
    public static final boolean CLIENT_AUTO_MAINTANANCE = true;
    /**
     * Read once when the class loads, defaulting to 50000 when the property is absent, so later
     * property changes have no effect.
     */
    public static final int CLIENT_EVENTS_PER_SPINDLE = loadDefaultEventsPerSpindle();

    private static int loadDefaultEventsPerSpindle() {
        return fSystemConfiguration.getInt("com.zallador.um.client.store.EventPerSpindle", 50000);
    }
}
