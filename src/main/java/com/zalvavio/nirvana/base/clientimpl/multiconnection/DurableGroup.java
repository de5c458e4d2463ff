/*
 * Keeps one hidden durable per connection slot for a public named object, where the first durable
 * stored in a slot wins.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection;

import com.zalvavio.nirvana.base.nBaseNamedObject;
import com.zalvavio.nirvana.client.nDurable;

/**
 * Holds the hidden durables, one slot per connection, that belong to a public named object
 */
public class DurableGroup {
    private final nDurable[] hiddenDurableList;
    private final nBaseNamedObject baseNamedObject;

    DurableGroup(nDurable[] hiddenDurableList, nBaseNamedObject baseNamedObject) {
        this.hiddenDurableList = hiddenDurableList;
        this.baseNamedObject = baseNamedObject;
    }

    /**
     * Returns the array held by this group, so later calls to addHiddenDurable show up in it.
     */
    public nDurable[] getHiddenDurableList() {
        return hiddenDurableList;
    }

    public nBaseNamedObject getBaseNamedObject() {
        return baseNamedObject;
    }

    /**
     * A slot that is already filled is kept, so a second durable for the same connection is
     * dropped. The position must be less than the array length.
     */
    public void addHiddenDurable(nDurable nDurable, int successfulConnectionPosition) {
        if(hiddenDurableList[successfulConnectionPosition] == null)
            hiddenDurableList[successfulConnectionPosition] = nDurable;
    }
}
