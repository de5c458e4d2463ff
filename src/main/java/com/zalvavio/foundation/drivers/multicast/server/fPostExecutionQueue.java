/*
 * Keeps the clients that registered before connecting, keyed by connection id in insertion order,
 * and tracks the lowest buffer id any of them still needs. The server caps its acknowledgement
 * trimming at that id so that buffered packets a waiting client must replay are not dropped before
 * it syncs.
 */
package com.zalvavio.foundation.drivers.multicast.server;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.drivers.configuration.fMulticastConfig;

import java.util.Iterator;
import java.util.LinkedHashMap;

public class fPostExecutionQueue {
	   private final LinkedHashMap<String, fClientInSync> myPostExecutionQueue;
	   private fMulticastConfig myConfig;
	   private long myLowestBufferId;
	   
	   public fPostExecutionQueue(fMulticastConfig pConfig) {  
	      myPostExecutionQueue = new LinkedHashMap<String, fClientInSync>();
	      myConfig = pConfig;
	   }
	   
	   public long getLowestBufferId() {
	      return myLowestBufferId;
	   }

	   /**
	    * A repeated connection id replaces the earlier entry. The minimum can only move down here:
	    * adding ids 40 then 25 leaves 25, and adding 60 next still leaves 25.
	    */
	   public synchronized void add(String connectionId, fClientInSync pClient) {
	      myPostExecutionQueue.put(connectionId,pClient);
	      // With one entry, its id is taken outright rather than compared, so a stale value left
	      // from earlier entries cannot win.
	      if(myPostExecutionQueue.size() == 1) {
	         myLowestBufferId = pClient.getBufferId();
	      } else {
	         if(myLowestBufferId > pClient.getBufferId()) {
	            myLowestBufferId = pClient.getBufferId();
	         }
	      }
	   }

	   public synchronized fClientInSync remove(String pConnId) {
	      fClientInSync buffer = myPostExecutionQueue.remove(pConnId);
	      recalculateBufferId();
	      return buffer;
	   }

	   public int size() {
	      return myPostExecutionQueue.size();
	   }
	   
	   /**
	    * An entry expires once its initial time plus the establishment timeout falls before now.
	    * It is removed through the iterator, so the loop can keep going, and is then told it timed
	    * out.
	    */
	   public synchronized void validate() {
	      if(myPostExecutionQueue.size() > 0) {
	         long currentTime = fTimer.currentTimeMillis();
	         Iterator<fClientInSync> iter = myPostExecutionQueue.values().iterator();
	         while(iter.hasNext()) {
	            fClientInSync info = iter.next();
	            if( (info.getInitialTime() + myConfig.getClientEstablishmentTimeout()) < currentTime) {
	               iter.remove();
	               info.timedOut();
	            }
	         }
	         recalculateBufferId();
	      }
	   }

	   /**
	    * Scans every entry for the minimum. An empty queue yields Long.MAX_VALUE, which the
	    * server's ack check never treats as a lower bound.
	    */
	   private void recalculateBufferId() {
	      if (myPostExecutionQueue.size() != 0){
	           Iterator<fClientInSync>  iter = myPostExecutionQueue.values().iterator();
	           myLowestBufferId = Long.MAX_VALUE;
	           while(iter.hasNext()) {
	              fClientInSync item = iter.next();
	              if (item.getBufferId() < myLowestBufferId) {
	                 myLowestBufferId = item.getBufferId();
	              }
	           }
	        } else {
	           myLowestBufferId = Long.MAX_VALUE;
	        }
	   }
	   
	}
