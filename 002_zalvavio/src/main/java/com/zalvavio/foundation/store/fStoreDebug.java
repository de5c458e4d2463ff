package com.zalvavio.foundation.store;

import com.zalvavio.foundation.base.fChangeNotifiable;
import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.filters.fFilter;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.foundation.logger.storelogger.StoreLogger;
import com.zalvavio.foundation.persist.fEventIterator;
import com.zalvavio.foundation.persist.fEventManager;
import com.zalvavio.foundation.persist.fMaintenanceListener;
import com.zalvavio.foundation.persist.tasks.fStoreTaskManager;
import com.zalvavio.foundation.store.index.fFilteredExclusiveIndexManager;
import com.zalvavio.foundation.store.index.fStoreIndexStatus;

import java.io.IOException;

/**
 * Wraps a store and logs each call made on it, with its arguments and any plain result, at DEBUG
 * level. {@link fStoreFactory} uses it when the StoreAccess debug category is on.
 */
public class fStoreDebug implements fStore
{
	private final fStore myStore;

	public fStoreDebug(fStore store)
	{
		myStore = store;
	}

	private void debug(String call)
	{
		Constants.log(fLogLevel.DEBUG, "Access " + myStore.getEventStore().getName() + " : " + call);
	}

	public void close() throws IOException
	{
		myStore.close();
		debug("close()");
	}

	public void destroy() throws IOException
	{
		myStore.destroy();
		debug("destroy()");
	}

	public fEventIndexManager createIndex(String name, long deliverFrom, fFilter filter, fStoreIndexStatus status, boolean eidList, StoreLogger auditor) throws IOException
	{
		debug("createIndex(" + name + ", " + deliverFrom + ", " + filter + ", " + status + ", " + eidList + ", " + auditor + ")");
		return myStore.createIndex(name, deliverFrom, filter, status, eidList, auditor);
	}

	public fFilteredExclusiveIndexManager createFilteredIndex(String name, fFilter filter, fEventIndexManager parent, StoreLogger auditor)
	{
		debug("createFilteredIndex(" + name + ", " + filter + ", " + parent.getName() + ", " + auditor + ")");
		return myStore.createFilteredIndex(name, filter, parent, auditor);
	}

	public boolean tasksRunning()
	{
		boolean result = myStore.tasksRunning();
		debug("tasksRunning() = " + result);
		return result;
	}

	public void setupEventTasks(Object source, fChangeNotifiable notify, long checkInterval, boolean autoPurge)
	{
		myStore.setupEventTasks(source, notify, checkInterval, autoPurge);
		debug("setupEventTasks(" + source + ", " + notify + ", " + checkInterval + ", " + autoPurge + ")");
	}

	public fStoreTaskManager getEventTasks()
	{
		debug("getEventTasks()");
		return myStore.getEventTasks();
	}

	public fEventManager getEventStore()
	{
		debug("getEventStore()");
		return myStore.getEventStore();
	}

	public void add(fEventIndexManager mgr)
	{
		myStore.add(mgr);
		debug("add(" + mgr + ")");
	}

	public void remove(fEventIndexManager mgr)
	{
		myStore.remove(mgr);
		debug("remove(" + mgr + ")");
	}

	public fBaseEvent getEvent(long key)
	{
		debug("getEvent(" + key + ")");
		return myStore.getEvent(key);
	}

	public int getEvents(long key, fBaseEvent[] events)
	{
		int result = myStore.getEvents(key, events);
		debug("getEvents(" + key + ", " + events.length + ") = " + result);
		return result;
	}

	public fBaseEvent[] getEvents(fFilter filter)
	{
		debug("getEvents(" + filter + ")");
		return myStore.getEvents(filter);
	}

	public long getFirstEventKey()
	{
		long result = myStore.getFirstEventKey();
		debug("getFirstEventKey() = " + result);
		return result;
	}

	public void setLastEventKey(long eid) throws IOException
	{
		myStore.setLastEventKey(eid);
		debug("setLastEventKey(" + eid + ")");
	}

	public boolean containsEvent(long eid)
	{
		boolean result = myStore.containsEvent(eid);
		debug("containsEvent(" + eid + ") = " + result);
		return result;
	}

	public long getLastEventKey()
	{
		long result = myStore.getLastEventKey();
		debug("getLastEventKey() = " + result);
		return result;
	}

	public long getLastEventAvailableKey()
	{
		long result = myStore.getLastEventAvailableKey();
		debug("getLastEventAvailableKey() = " + result);
		return result;
	}

	public long allocateEventKey()
	{
		long result = myStore.allocateEventKey();
		debug("allocateEventKey() = " + result);
		return result;
	}

	public long getNumberOfEvents()
	{
		long result = myStore.getNumberOfEvents();
		debug("getNumberOfEvents() = " + result);
		return result;
	}

	public float getPercentageFree()
	{
		float result = myStore.getPercentageFree();
		debug("getPercentageFree() = " + result);
		return result;
	}

	public int removeEvent(long eid)
	{
		int result = myStore.removeEvent(eid);
		debug("removeEvent(" + eid + ") = " + result);
		return result;
	}

	public int removeEvents(long earliestEid, long latestEid)
	{
		int result = myStore.removeEvents(earliestEid, latestEid);
		debug("removeEvents(" + earliestEid + ", " + latestEid + ") = " + result);
		return result;
	}

	public int removeEvents(long earliestEid, long latestEid, fFilter filter)
	{
		int result = myStore.removeEvents(earliestEid, latestEid, filter);
		debug("removeEvents(" + earliestEid + ", " + latestEid + ", " + filter + ") = " + result);
		return result;
	}

	public void addEvent(fBaseEvent event)
	{
		myStore.addEvent(event);
		debug("addEvent(" + event + ")");
	}

	public void replaceEvent(fBaseEvent event)
	{
		myStore.replaceEvent(event);
		debug("replaceEvent(" + event + ")");
	}

	public void performMaintenance(fMaintenanceListener maintenanceListener)
	{
		myStore.performMaintenance(maintenanceListener);
		debug("performMaintenance(" + maintenanceListener + ")");
	}

	public void renameStore(String maintenancePath)
	{
		myStore.renameStore(maintenancePath);
		debug("renameStore(" + maintenancePath + ")");
	}

	public boolean isCorrupt()
	{
		boolean result = myStore.isCorrupt();
		debug("isCorrupt() = " + result);
		return result;
	}

	public void setSync(boolean sync)
	{
		myStore.setSync(sync);
		debug("setSync(" + sync + ")");
	}

	public void setSyncBatchSize(int sync)
	{
		myStore.setSyncBatchSize(sync);
		debug("setSyncBatchSize(" + sync + ")");
	}

	public void setSyncBatchTime(int syncTime)
	{
		myStore.setSyncBatchTime(syncTime);
		debug("setSyncBatchTime(" + syncTime + ")");
	}

	public void forceEventKeyPersist() throws IOException
	{
		myStore.forceEventKeyPersist();
		debug("forceEventKeyPersist()");
	}

	public void removeAll()
	{
		myStore.removeAll();
		debug("removeAll()");
	}

	public void setAutoPurge(boolean purge)
	{
		myStore.setAutoPurge(purge);
		debug("setAutoPurge(" + purge + ")");
	}

	public fEventIterator getEventIterator()
	{
		debug("getEventIterator()");
		return myStore.getEventIterator();
	}

	public long usedSpace()
	{
		long result = myStore.usedSpace();
		debug("usedSpace() = " + result);
		return result;
	}

	public long getEventTimeStored(long eid) throws fException
	{
		long result = myStore.getEventTimeStored(eid);
		debug("getEventTimeStored(" + eid + ") = " + result);
		return result;
	}

	public float getCacheHitRatio()
	{
		float result = myStore.getCacheHitRatio();
		debug("getCacheHitRatio() = " + result);
		return result;
	}

	public long getUsedMemory()
	{
		long result = myStore.getUsedMemory();
		debug("getUsedMemory() = " + result);
		return result;
	}
}
