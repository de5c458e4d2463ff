/*
 * Wraps another fStore, passes every call straight to it, and writes a DEBUG line through
 * Constants.log prefixed with the wrapped store's event manager name. Calls that change the store,
 * such as addEvent or close, delegate first and log afterwards, so a call that throws leaves no
 * line. Calls that return an object, such as getEvent or createIndex, log before delegating, so
 * the attempt is recorded even if it fails. Calls returning a boolean, int, long or float go
 * through the generic debug helper, which appends the result to the line.
 */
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
	/**
	 * The store that every call is passed to. Its getEventStore name prefixes each log line.
	 */
	private final fStore myStore;

	public fStoreDebug(fStore store)
	{
		myStore = store;
	}

	/**
	 * Takes the name from the wrapped store's getEventStore, not from this wrapper's, so writing a
	 * log line does not itself log another getEventStore() call.
	 */
	private void debug(String call)
	{
		Constants.log(fLogLevel.DEBUG, "Access " + myStore.getEventStore().getName() + " : " + call);
	}

	/**
	 * Java evaluates the wrapped call as the argument before this method runs, so the line is
	 * written after the call returns and is skipped if the call throws. For example,
	 * getFirstEventKey() returning 5 is boxed and logged as getFirstEventKey() = 5.
	 */
	private <T> T debug(String call, T result)
	{
		debug(call + " = " + result);
		return result;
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

	/**
	 * Logged before delegating, so the line appears even when index creation throws IOException.
	 * The returned manager itself is not logged.
	 */
	public fEventIndexManager createIndex(String name, long deliverFrom, fFilter filter, fStoreIndexStatus status, boolean eidList, StoreLogger auditor) throws IOException
	{
		debug("createIndex(" + name + ", " + deliverFrom + ", " + filter + ", " + status + ", " + eidList + ", " + auditor + ")");
		return myStore.createIndex(name, deliverFrom, filter, status, eidList, auditor);
	}

	public fFilteredExclusiveIndexManager createFilteredIndex(String name, fFilter filter, fEventIndexManager parent, StoreLogger auditor)
	{
		// parent must be non-null, because parent.getName() is called while building the line,
		// before the store sees the call.
		debug("createFilteredIndex(" + name + ", " + filter + ", " + parent.getName() + ", " + auditor + ")");
		return myStore.createFilteredIndex(name, filter, parent, auditor);
	}

	public boolean tasksRunning()
	{
		return debug("tasksRunning()", myStore.tasksRunning());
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
		// Logs only the array's length, not its contents, so events must be non-null. The int
		// returned by the store is appended as the result.
		return debug("getEvents(" + key + ", " + events.length + ")", myStore.getEvents(key, events));
	}

	public fBaseEvent[] getEvents(fFilter filter)
	{
		debug("getEvents(" + filter + ")");
		return myStore.getEvents(filter);
	}

	public long getFirstEventKey()
	{
		return debug("getFirstEventKey()", myStore.getFirstEventKey());
	}

	public void setLastEventKey(long eid) throws IOException
	{
		myStore.setLastEventKey(eid);
		debug("setLastEventKey(" + eid + ")");
	}

	public boolean containsEvent(long eid)
	{
		return debug("containsEvent(" + eid + ")", myStore.containsEvent(eid));
	}

	public long getLastEventKey()
	{
		return debug("getLastEventKey()", myStore.getLastEventKey());
	}

	public long getLastEventAvailableKey()
	{
		return debug("getLastEventAvailableKey()", myStore.getLastEventAvailableKey());
	}

	public long allocateEventKey()
	{
		return debug("allocateEventKey()", myStore.allocateEventKey());
	}

	public long getNumberOfEvents()
	{
		return debug("getNumberOfEvents()", myStore.getNumberOfEvents());
	}

	public float getPercentageFree()
	{
		return debug("getPercentageFree()", myStore.getPercentageFree());
	}

	public int removeEvent(long eid)
	{
		return debug("removeEvent(" + eid + ")", myStore.removeEvent(eid));
	}

	public int removeEvents(long earliestEid, long latestEid)
	{
		return debug("removeEvents(" + earliestEid + ", " + latestEid + ")", myStore.removeEvents(earliestEid, latestEid));
	}

	public int removeEvents(long earliestEid, long latestEid, fFilter filter)
	{
		return debug("removeEvents(" + earliestEid + ", " + latestEid + ", " + filter + ")", myStore.removeEvents(earliestEid, latestEid, filter));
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
		return debug("isCorrupt()", myStore.isCorrupt());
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
		return debug("usedSpace()", myStore.usedSpace());
	}

	public long getEventTimeStored(long eid) throws fException
	{
		return debug("getEventTimeStored(" + eid + ")", myStore.getEventTimeStored(eid));
	}

	public float getCacheHitRatio()
	{
		return debug("getCacheHitRatio()", myStore.getCacheHitRatio());
	}

	public long getUsedMemory()
	{
		return debug("getUsedMemory()", myStore.getUsedMemory());
	}
}
