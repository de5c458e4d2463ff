/*
 * Registers each DurableGroup under two keys, a numeric id from an atomic counter and the
 * subscription name, so a group can be found either way. createDurable builds one named object
 * shared by the group from the first non-null durable in the list. The lookups and the two index
 * updates run under the instance lock.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection;

import com.zalvavio.foundation.collections.fast.Long2ObjectOpenAddressingHashMap;
import com.zalvavio.foundation.collections.fast.String2ObjectOpenAddressingHashMap;
import com.zalvavio.nirvana.base.events.nManageNamedSub;
import com.zalvavio.nirvana.base.nBaseNamedObject;
import com.zalvavio.nirvana.client.nDurable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class nDurableManagerImpl
{
    private final AtomicLong uniqueDurableIdCounter = new AtomicLong();
    private final Long2ObjectOpenAddressingHashMap<DurableGroup> durableListLongIndex = new Long2ObjectOpenAddressingHashMap<DurableGroup>();
    private final String2ObjectOpenAddressingHashMap<DurableGroup> durableListStringIndex = new String2ObjectOpenAddressingHashMap<DurableGroup>();
    nDurableManagerImpl()
    {
        
    }
    public DurableGroup createDurable(nManageNamedSub nMNS, nDurable[] durableList)
    {
        // The id is taken before the lock; the atomic counter on its own keeps ids unique,
        // starting at 0.
        long durableId = uniqueDurableIdCounter.getAndIncrement();

        synchronized (this)
        {
            nBaseNamedObject ro = null;
            // Only the first non-null durable shapes the group's named object, which carries the
            // group id; if every entry is null, the group gets a null object.
            for (nDurable durable : durableList)
            {
                if (durable != null)
                {
                    ro = new nBaseNamedObject(durable.getName(), -1L, durableId, 0, nMNS.isPersistant(), false, 
                            false, durable.isShared(), false, -1L, durable.getSelector(), durable.isSerial());
                    break;
                }
            }
            DurableGroup dg = new DurableGroup(durableList, ro);
            durableListLongIndex.put(durableId, dg);
            // A name already present is replaced in the name index, while the earlier group stays
            // reachable by its id.
            durableListStringIndex.put(nMNS.getName(), dg);
            return dg;
        }
    }
    
    public DurableGroup getDurableGroup(long durableId)
    {
        synchronized (this)
        {
            return durableListLongIndex.get(durableId);
        }
    }
    
    public DurableGroup getDurableGroup(String name)
    {
        synchronized (this)
        {
            return durableListStringIndex.get(name);
        }
    }
    
    public List<DurableGroup> getDurableGroups()
    {
        // Copies the name index values without taking the lock, so groups that were replaced by
        // name are left out.
        return new ArrayList<DurableGroup>(durableListStringIndex.values());
    }
}
