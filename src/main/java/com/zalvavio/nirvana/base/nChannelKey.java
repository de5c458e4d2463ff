/*
 * Indexes a store's events by the value each event's dictionary holds under one key, keeping per
 * value up to depth event ids, oldest first. add appends an event's id; when a value already holds
 * depth ids, removeFromBottom first purges the oldest event from the host store, so each value
 * keeps only its most recent events. del removes an id and drops a value's entry once it is empty,
 * except while add is running, so the entry add is working on survives. All public mutators
 * synchronize on the instance.
 */
package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.filters.fFilterable;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.persist.fEventManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class nChannelKey {

	private final String myKey;
	/**
	 * LinkedHashMap keeps insertion order, so getAllValues lists values in the order they were
	 * first seen.
	 */
	private final LinkedHashMap<Object,PrimaryKey> myInstances;
	private final int myDepth;
	/**
	 * Set for the duration of add so that a del reached meanwhile does not remove the value entry
	 * add is using.
	 */
	private boolean isInAdd;
	
	public nChannelKey(String key, int depth){
		myDepth = depth;
		myKey=key;
		myInstances = new LinkedHashMap<Object,PrimaryKey>();
		isInAdd=false;
	}
	
	public String getKey(){
		return myKey;
	}
	
	public int getDepth(){
		return myDepth;
	}
	
    public synchronized ArrayList<String> getAllValues(){
        ArrayList<String> values = new ArrayList<String>();
        for (Object o : myInstances.keySet()){
            values.add(o.toString());
        }
        return values;
    }
	
	/**
	 * Returns the first event id held for the given value
	 * @param value
	 * @return the event id, or -1 if the value is not known
	 */
	public synchronized long lookup(Object value){
		PrimaryKey pk = myInstances.get(value);
		if (pk!=null){
			return pk.getFirstEntry();
		}
		return -1;
	}
	
	public synchronized void resetKeyEntries(){
		for (PrimaryKey pk: myInstances.values()){
			pk.reset();
		}
	}
	
	public synchronized void add(fEventManager host, fBaseEvent event){
		fEventDictionary fed=dictionaryLookup(event);
		// Events without a dictionary, or without a value under the key, are not indexed.
		if (fed ==null){
			return;
		}
		isInAdd =true;
		try{
			Object value = fed.get(myKey);
			if (value!=null){
				PrimaryKey pk = myInstances.get(value);
				if (pk !=null){
					try{
						// The oldest event is purged before appending so the array has room; if
						// addEntry still finds it full it throws, and the error is logged with the
						// event left unindexed.
						removeFromBottom(host,pk, event.getKey());
						pk.addEntry(event.getKey());
					}catch (Exception e) {
						nConstants.logger.error("Problem with key "+myKey+", in store "+host.getName());
						nConstants.logger.error(e);
					}
				}else {
					// The new entry is put into the map only after its first id is stored, so a
					// failed add leaves no empty entry.
					pk = new PrimaryKey(value, myDepth);
					try {
						pk.addEntry(event.getKey());
						myInstances.put(value, pk);
					}catch (Exception e) {
						nConstants.logger.error("Problem with key.. "+myKey );
						nConstants.logger.error(e);
					}
				}
			}
		}finally{
			isInAdd =false;
		}
	}
	
	public synchronized void del(fBaseEvent event){
		fEventDictionary fed =  dictionaryLookup(event);
		if (fed!=null){
			Object key = fed.get(myKey);
			if (key!=null){
				PrimaryKey pk = myInstances.get(key);
				if (pk!=null){
					pk.removeEntry(event.getKey());
					// A value is forgotten once its last id is removed, unless this call happens
					// during add.
					if (pk.getCurrentDepth()==0 && !isInAdd){
						myInstances.remove(key);
					}
				}
			}
		}
	}
	
	/**
	 * Extracts the dictionary from an event. Manages the event in the filterable and non filterable modes.
	 * @param event
	 * @return	The dictionary associated with the event
	 */
	private fEventDictionary dictionaryLookup(fBaseEvent event) 
	{
		fEventDictionary fed;
		// A filterable event's filterable dictionary takes precedence over its ordinary
		// dictionary.
		if (event instanceof fFilterable){
			fed = ((fFilterable) event).getFilterableDictionary();
		}else{
			fed= event.getDictionary();
		}
		return fed;
	}
	
	private void removeFromBottom( fEventManager host, PrimaryKey pk, long eid) {
		int curdepth = pk.getCurrentDepth();
		// At capacity, the oldest id is evicted. A -1 in the first slot means the list has gaps:
		// ids no longer found in the store are cleared and the list is compacted, with no purge in
		// this branch.
		if (curdepth ==myDepth){
			long toRemove = pk.getFirstEntry();
			if (toRemove==-1){
				nConstants.logger.error("nChannelKey: List seems corrupt, will rebuild for store "+host.getName()+" key:"+myKey+" value:"+pk);
				for (int i=0;i<pk.myDepth.length;i++){
					if (pk.myDepth[i]!=-1 &&host.getEvent(pk.myDepth[i])==null ){
						nConstants.logger.error("nChannelKey: List has EID : "+pk.myDepth[i]+" in list, but it is not in store "+host.getName()+" key:"+myKey+" value:"+pk+", removing from list");
						pk.myDepth[i]=-1;
					}
				}
				pk.rebuild();
			}else {
				long count = host.getNoEvents();
				
				// Evicting the id currently being added is logged but still carried out.
				if (toRemove== eid) {
					nConstants.logger.error("nChannelKey: Purging already assigned eid: " + toRemove + " for key: " + myKey + ". This will result in purging the event while we have not yet finished adding it to the store.");
				}
				
				// Each of these checks drops the id from the list if the purge did not take
				// effect: no events purged, store count unchanged, event still retrievable, or id
				// still first in the list.
				long loopc=host.purgeEvents(toRemove);
				if (loopc==0){
					nConstants.logger.error("nChannelKey: Did not remove event for EID "+toRemove+" from store "+host.getName()+" key:"+myKey+" value:"+pk);
					pk.removeEntry(toRemove);
				}
				else {
					// Each check drops the EID from the list if the purge did not take effect
					if (host.getNoEvents()==count){
						nConstants.logger.error("nChannelKey: Failed to purge event for EID "+toRemove+" from store "+host.getName()+" key:"+myKey+" value:"+pk);
						pk.removeEntry(toRemove);
					}
					if (host.getEvent(toRemove)!=null){
						nConstants.logger.error("nChannelKey: Failed to purge event for EID "+toRemove+" from store "+host.getName()+" key:"+myKey+" value:"+pk);
						pk.removeEntry(toRemove);
					}
					if (pk.getFirstEntry()==toRemove){
						nConstants.logger.error("nChannelKey: Failed to remove EID "+toRemove+" from list for store "+host.getName()+" key:"+myKey+" value:"+pk);
						pk.removeEntry(toRemove);
					}
				}
			}
		}else if (curdepth >myDepth){
			// Above depth, the list is compacted and eviction retried once; if it is still above
			// depth, every slot is cleared.
			nConstants.logger.error("nChannelKey: Depth exceeded, rebuilding indexes for store "+host.getName()+" key:"+myKey+" value:"+pk);
			pk.rebuild();
			if (pk.getCurrentDepth() <=myDepth){
				removeFromBottom(host, pk, eid);
			}else{
				nConstants.logger.error("nChannelKey: Index still indicates depth has been exceeded for store "+host.getName()+" key:"+myKey+" value:"+pk+" reseting indexes");
				pk.reset();
			}
		}
	}
	
	
	public static final class PrimaryKey{
		
		/**
		 * Event ids in arrival order, with -1 marking an empty slot; myPos counts the filled
		 * leading slots and is the next write index.
		 */
		private long myDepth[];
		private int myPos;
		private final Object myValue;
		
		PrimaryKey(Object value, int depth){
			myDepth = new long[depth];
			myValue=value;
			reset();
		}
		
		public String toString(){
			return myValue+"";
		}
		
		public int getCurrentDepth(){
			return myPos;
		}
		
		public void reset() {
			for (int i = 0 ; i<myDepth.length;i++){
				myDepth[i]=-1;
			}
			myPos=0;
		}
		
		public void rebuild(){
			// Moves non-empty ids to the front in order; for example, [-1, 5, -1, 9] becomes [5,
			// 9, -1, -1] with myPos 2.
			long[] newDepth = new long[myDepth.length];
			int pos=0;
			for (int i = 0 ; i<newDepth.length;i++){
				newDepth[i]=-1;
			}
			for (long event: myDepth){
				if (event!=-1){
					newDepth[pos]=event;
					pos++;
				}
			}
			
			myDepth = newDepth;
			myPos=pos;
		}
		
		public void addEntry(long key) throws Exception{
			if (myPos>=myDepth.length){
				throw new Exception("Exceeded depth");
			}
			myDepth[myPos]=key;
			myPos++;
		}
		
		public void removeEntry(long id){
			// A single pass clears matching ids and pulls the next slot left into each hole, then
			// sets myPos one past the last filled slot. For example, removing 4 from [4, 5, 6]
			// gives [5, 6, -1] with myPos 2.
			myPos=0;
			for (int i=0;i<myDepth.length;i++){
				if (myDepth[i]==id){
					myDepth[i]=-1;
				}
				if (myDepth[i]==-1 && i+1!=myDepth.length){
					myDepth[i]=myDepth[i+1];
					myDepth[i+1]=-1;
				}
				if (myDepth[i]!=-1){
					myPos=i+1;
				}
			}
		}
		
		public long getFirstEntry(){
			// Slot 0 holds the oldest id, or -1 when the list is empty or starts with a gap.
			return myDepth[0];
		}
	}
}
