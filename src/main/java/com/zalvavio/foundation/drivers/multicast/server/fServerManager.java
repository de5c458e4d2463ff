/*
 * Holds a single registry of multicast servers keyed by stream id. Create returns the existing
 * server for an id or builds and stores a new one. Close and closeAll shut servers down and then
 * drop them from the map.
 */
package com.zalvavio.foundation.drivers.multicast.server;

import com.zalvavio.foundation.collections.fast.Long2ObjectOpenAddressingHashMap;
import com.zalvavio.foundation.drivers.configuration.fMulticastConfig;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;

import javax.crypto.NoSuchPaddingException;

public class fServerManager {
	   private static final fServerManager myInstance = new fServerManager();
	   private final Long2ObjectOpenAddressingHashMap<fMulticastServer> myServers;

	   private fServerManager() {
	      myServers = new Long2ObjectOpenAddressingHashMap<fMulticastServer>();
	   }

	   public static fServerManager getInstance() {
	      return myInstance;
	   }

	   /**
	    * The short stream id is widened to the map's long key. This lookup is not synchronized.
	    */
	   public fMulticastServer find(short pStreamId) {
	      return myServers.get(pStreamId);
	   }

	   
	   /**
	    * When a server already exists for the id, the config and address passed here are ignored.
	    * If the constructor throws, nothing is stored.
	    */
	   public synchronized fMulticastServer create(short pStreamId, fMulticastConfig pConfig,String pConnIP) throws IOException, InvalidKeyException, 
	   																												NoSuchAlgorithmException, NoSuchPaddingException, 
	   																												InvalidAlgorithmParameterException {
	      fMulticastServer server = find(pStreamId);
	      if(server == null) {
	         server = new fMulticastServer(pStreamId,pConfig,pConnIP);
	         myServers.put(pStreamId, server);
	      }
	      return server;
	   }
	   
	   /**
	    * An unknown id does nothing.
	    */
	   public synchronized void close(short pStreamId) throws IOException {
	      fMulticastServer server = find(pStreamId);
	      if(server != null) {
	         server.close();
	         myServers.remove(pStreamId);
	      }
	   }

	   /**
	    * Entries are removed through the iterator. Null values are skipped for closing but still
	    * removed.
	    */
	   public synchronized void closeAll() throws IOException {
	      Iterator<fMulticastServer> iter = myServers.values().iterator();
	      while(iter.hasNext()) {
	         fMulticastServer item = iter.next();
	         if(item != null) {
	            item.close();
	         }
	         iter.remove();
	      }
	   }

	}
