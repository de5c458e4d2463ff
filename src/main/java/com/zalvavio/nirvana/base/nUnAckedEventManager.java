package com.zalvavio.nirvana.base;

import com.zalvavio.nirvana.base.events.nPublished;

import java.util.Collection;
import java.util.NavigableSet;
import java.util.concurrent.ConcurrentSkipListSet;

/**
 * Keeps the IDs of events received but not yet committed or rolled back, in ascending order so
 * that range commits and rollbacks can take subsets.
 */
public class nUnAckedEventManager {

	private final ConcurrentSkipListSet<Long> outstandingEvents;

	public nUnAckedEventManager() {
		outstandingEvents = new ConcurrentSkipListSet<Long>();
	}

	public void clear() {
		outstandingEvents.clear();
	}

	/**
	 * Always hands this manager to the event, even when its ID is negative; only non-negative IDs
	 * are tracked. Adding an ID twice has no effect.
	 */
	public void receivedEvent(nConsumeEvent consumeEvent) {
		if (consumeEvent == null) {
			return;
		}
		consumeEvent.setUnAckedEventManager(this);
		long eventID = consumeEvent.getEventID();
		if (eventID < 0) {
			return;
		}
		outstandingEvents.add(eventID);
	}

	public void receivedEvent(nPublished event) {
		if (event == null) {
			return;
		}
		long eventID = event.getEID();
		if (eventID < 0) {
			return;
		}
		outstandingEvents.add(eventID);
	}

	protected void receivedEvent(long eventID) {
		outstandingEvents.add(eventID);
	}

	public boolean contains(long key) {
		return outstandingEvents.contains(key);
	}

	/**
	 * Removes just the listed IDs; IDs not held are ignored.
	 */
	public void commit(long[] events) {
		for (long eventId : events)
			outstandingEvents.remove(eventId);
	}

	public void commit(long eid) {
		commit(eid, true);
	}

	/**
	 * With applyToAllPrevious, commit 5 on {2,5,9} removes 2 and 5 and leaves 9.
	 */
	public void commit(long eid, boolean applyToAllPrevious) {
		//If applyToAllPrevious is false then only the single specified event will be acknowledged.
		if (!applyToAllPrevious) {
			outstandingEvents.remove(eid);
		} else {
			removeEvents(eid, false);
		}
	}

	/**
	 * With applyToAllPrevious, rollback 5 on {2,5,9} removes 5 and 9 and leaves 2: rollback runs
	 * upward from eid, commit runs downward.
	 */
	public void rollback(long eid, boolean applyToAllPrevious) {
		//If applyToAllPrevious is false then only the single specified event will be rolledback.
		if (!applyToAllPrevious) {
			outstandingEvents.remove(eid);
		} else {
			removeEvents(eid, true);
		}
	}

	public void rollback(long[] events) {
		for (long eventId : events)
			outstandingEvents.remove(eventId);
	}

	/**
	 * removeFrom picks the direction: true takes eid and everything above, false takes 0 up to eid
	 * inclusive.
	 */
	private void removeEvents(long eid, boolean removeFrom) {
		//If negative then we must be specifically committing/rolling back everything.
		if (eid < 0) {
			outstandingEvents.clear();
		} else {
			Collection<Long> eIDsToRemove = getEIDsCollection(eid, removeFrom);

			// The subset is a live view of the set, so removeAll works on the backing set
			// directly.
			if (eIDsToRemove != null) outstandingEvents.removeAll(eIDsToRemove);
		}

	}

	public long[] getEIDs(long eid, boolean applyToAllPrevious) {
		return getEIDs(eid, applyToAllPrevious, false);
	}

	public long[] getEIDsToRollback(long eid, boolean applyToAllPrevious) {
		return getEIDs(eid, applyToAllPrevious, true);
	}

	/**
	 * Without applyToAllPrevious the eid is returned as given, even if it is negative or not held.
	 */
	private long[] getEIDs(long eid, boolean applyToAllPrevious, boolean removeFrom) {
		// If applyToAllPrevious is false then only the single specified event is used.
		if (!applyToAllPrevious) return new long[] { eid };
		Collection<Long> eIDsToUse = getEIDsCollection(eid, removeFrom);
		// A negative eid on the commit path yields an empty array, while removeEvents clears
		// everything in that case.
		if (eIDsToUse != null) return eIDsToUse.stream().mapToLong(l -> l.longValue()).toArray();
		return new long[0];
	}

	private Collection<Long> getEIDsCollection(long eid, boolean removeFrom) {
		NavigableSet<Long> eIDsToRemove = null;
		// A negative eid selects every outstanding event, but only when rolling back.
		if (eid >= 0) {
			//Passing in 0 as the start EID because basically this journal should contain events which have definitely been received
			//and are unacked so we don't have to lower bound the 0:eid subset op.
			if (removeFrom)
				eIDsToRemove = outstandingEvents.subSet(eid, true, Long.MAX_VALUE, true);
			else eIDsToRemove = outstandingEvents.subSet(0L, true, eid, true);

		} else if (removeFrom) eIDsToRemove = outstandingEvents;
		// Returns null for a negative eid when committing; callers treat null as nothing selected.
		return eIDsToRemove;
	}

}
