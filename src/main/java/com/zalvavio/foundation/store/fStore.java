/*
 * Declares the operations of an event store keyed by long: allocating keys; adding, replacing,
 * reading and removing events by key, by key range or by filter; building indexes over the events;
 * setting up its task manager; and tuning sync and caching. fStoreDebug implements it by passing
 * each call to another fStore and logging the call.
 */
package com.zalvavio.foundation.store;

import com.zalvavio.foundation.base.fChangeNotifiable;
import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.filters.fFilter;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.logger.storelogger.StoreLogger;
import com.zalvavio.foundation.persist.fEventIterator;
import com.zalvavio.foundation.persist.fEventManager;
import com.zalvavio.foundation.persist.fMaintenanceListener;
import com.zalvavio.foundation.persist.tasks.fStoreTaskManager;
import com.zalvavio.foundation.store.index.fFilteredExclusiveIndexManager;
import com.zalvavio.foundation.store.index.fStoreIndexStatus;

import java.io.IOException;

/**
 * A store of events with its indexes and background tasks, as built by {@link fStoreFactory}.
 */
public interface fStore
{
	void close() throws IOException;

	void destroy() throws IOException;

	fEventIndexManager createIndex(String name, long deliverFrom, fFilter filter, fStoreIndexStatus status, boolean eidList, StoreLogger auditor) throws IOException;

	/**
	 * Takes a parent index and, unlike createIndex, declares no IOException. When called through
	 * fStoreDebug the parent must be non-null, because its name is written into the log line.
	 */
	fFilteredExclusiveIndexManager createFilteredIndex(String name, fFilter filter, fEventIndexManager parent, StoreLogger auditor);

	boolean tasksRunning();

	void setupEventTasks(Object source, fChangeNotifiable notify, long checkInterval, boolean autoPurge);

	fStoreTaskManager getEventTasks();

	fEventManager getEventStore();

	void add(fEventIndexManager mgr);

	void remove(fEventIndexManager mgr);

	fBaseEvent getEvent(long key);

	int getEvents(long key, fBaseEvent[] events);

	fBaseEvent[] getEvents(fFilter filter);

	long getFirstEventKey();

	void setLastEventKey(long eid) throws IOException;

	boolean containsEvent(long eid);

	long getLastEventKey();

	long getLastEventAvailableKey();

	long allocateEventKey();

	long getNumberOfEvents();

	float getPercentageFree();

	int removeEvent(long eid);

	int removeEvents(long earliestEid, long latestEid);

	/**
	 * Takes the same earliest-to-latest range as the two-argument form, plus a filter. Both forms
	 * return an int, which fStoreDebug logs as the call's result.
	 */
	int removeEvents(long earliestEid, long latestEid, fFilter filter);

	void addEvent(fBaseEvent event);

	void replaceEvent(fBaseEvent event);

	void performMaintenance(fMaintenanceListener maintenanceListener);

	void renameStore(String maintenancePath);

	boolean isCorrupt();

	void setSync(boolean sync);

	void setSyncBatchSize(int sync);

	void setSyncBatchTime(int syncTime);

	void forceEventKeyPersist() throws IOException;

	void removeAll();

	void setAutoPurge(boolean purge);

	fEventIterator getEventIterator();

	long usedSpace();

	/**
	 * The only member here that declares fException rather than IOException.
	 */
	long getEventTimeStored(long eid) throws fException;

	float getCacheHitRatio();

	long getUsedMemory();
}
