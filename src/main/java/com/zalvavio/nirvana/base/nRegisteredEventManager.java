package com.zalvavio.nirvana.base;

import com.zalvavio.nirvana.base.events.nPurge;
import com.zalvavio.nirvana.client.nConsumeEventFactory;
import com.zalvavio.nirvana.client.nEventProperties;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Class used by clients consuming from registered event channels to maintain a
 * list of the current values for registered events. Implements support for
 * new events (where the key is not yet held), existing event replace and
 * merge on publish.
 * Updates are no guarantee that the event being updated has been seen
 * before.
 *
 */
public class nRegisteredEventManager {


	/**
	 * Latest event per primary-key value. Insertion order runs from the least to the most recently
	 * updated key.
	 */
	private LinkedHashMap<Object, nConsumeEvent> myEvents;
	private String myPrimaryKey;
	
	/**
	 * Create a new registered event manager object to process update and
	 * purge to the registered event channels consisting of a given primary key. 
	 * 
	 * @param primaryKey primary key to be processed
	 */
	public nRegisteredEventManager(String primaryKey)
	{
		myPrimaryKey = primaryKey;
		myEvents = new LinkedHashMap<Object, nConsumeEvent>();
	}
	
	/**
	 * Update and return the event that will be delivered to the user. 
	 *  
	 * @param registeredEvent update for the event value after processing.
	 * @return equivalent registered event payload. Event that will be delivered
	 * to the user.
	 */
	public com.zalvavio.nirvana.client.nConsumeEvent update(nConsumeEvent registeredEvent)
	{
		// Only registered events that carry properties are tracked. All others are returned
		// unchanged.
		if (registeredEvent.getHeader() != null && registeredEvent.getHeader().isRegistered() && registeredEvent.getProperties() != null) {
			return processRegisteredEvent(registeredEvent);
		}
		return (com.zalvavio.nirvana.client.nConsumeEvent) registeredEvent;
	}
	
	/**
	 * Purge the supplied registered event range. A user may elect to use this
	 * method to purge the map and control the size of the registered state map or 
	 * to remove a specific range of current updates held against keys.
	 * 
	 * @param purgeEvent purge event record
	 */
	public void purge(nPurge purgeEvent)
	{
		// Keys are collected first and removed afterwards, because removing while iterating the
		// entry set would throw ConcurrentModificationException. Both ends are inclusive: start 5
		// and end 7 remove IDs 5, 6 and 7.
		ArrayList<Object> events = new ArrayList<Object>();

		for (Map.Entry<Object, nConsumeEvent> entry: this.myEvents.entrySet()) {
			if (entry.getValue().getEventID() <= purgeEvent.getEndEID() && entry.getValue().getEventID() >= purgeEvent.getStartEID()) {
				events.add(entry.getKey());
			}
		}
		
		for (Object key : events) {
			this.myEvents.remove(key);
		}
	}
	
	private com.zalvavio.nirvana.client.nConsumeEvent processRegisteredEvent(nConsumeEvent registeredEvent)
	{
		nEventProperties props = registeredEvent.getProperties();
		Object key = props.get(myPrimaryKey);
		// Events without the primary-key property pass through without being stored.
		if (key != null) {
			if (registeredEvent.getHeader().isAllowedMerge() ) {
				nConsumeEvent storedEvent = this.myEvents.get(key);
				if (storedEvent != null) {
					// Stored properties are copied, then the incoming ones are merged over them.
					// The new event takes the incoming tag, data, TTL, persistence and ID, but the
					// stored event's channel.
					nEventProperties mergedProperties = new nEventProperties(storedEvent.getProperties(), true);
					mergedProperties.merge(props, true, false);

					nConsumeEvent newRegisteredEvent = nConsumeEventFactory.create(registeredEvent.getEventTag(), mergedProperties, registeredEvent.getEventData(), registeredEvent.getTTL(), registeredEvent.isPersistant());
					newRegisteredEvent.setEventID(registeredEvent.getEventID());
					registeredEvent = newRegisteredEvent;
					registeredEvent.setChannel(storedEvent.getChannel());
				}
			}
			
			// remove before put so the key moves to the end of the insertion order
			this.myEvents.remove(key);
			this.myEvents.put(key, registeredEvent);
		}		
		return (com.zalvavio.nirvana.client.nConsumeEvent) registeredEvent;
	}
}
