/*
 * Stores realms under a local name, with put, remove and lookup by name.
 */
package com.zalvavio.nirvana.base.clientimpl;

import com.zalvavio.nirvana.base.nRealm;

public interface nRealmManager {
    void put(String localName, nRealm info);

    void remove(String localName);

    nRealm get(String name);
}
