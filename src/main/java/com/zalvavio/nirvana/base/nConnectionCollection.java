/*
 * Defines the connection-collection contract implemented by nConnectionArray: single or batch
 * adds, removal by reference or ID, lookup, size, snapshot array, clearing, and subject-keyed
 * hooks.
 */
package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.collections.ByteArrayWrapper;
import com.zalvavio.foundation.io.fBaseConnection;

public interface nConnectionCollection {

    nConnectionCollection getInstance();

    fBaseConnection[] getArray();

    nConnectionArray[] getConnectionArrays();

    fBaseConnection[] getIterator(ByteArrayWrapper sub);

    void addToSubjectList(fBaseConnection user);

    int size();

    boolean put(fBaseConnection user);

    void put(fBaseConnection[] users);

    boolean remove(fBaseConnection user);

    /**
     * Returns the removed element or null; nConnectionArray narrows the return type to
     * fBaseConnection.
     */
    Object removeConnection(String cid, ByteArrayWrapper sub, fBaseConnection conn);

    void removeSubjectConnection(String cid, ByteArrayWrapper sub, fBaseConnection user);

    Object get(Object conn);

    Object getConnection(Object cid);

    boolean contains(Object user);

    boolean containsConnection(Object cid);

    void clear();

}
