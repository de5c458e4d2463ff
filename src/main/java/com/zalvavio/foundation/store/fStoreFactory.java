/*
 * Builds the fStore for a set of attributes: createStore picks an event manager from the store
 * type, repairs it if it reports corruption, copies the sync batch settings, sets the auto-delete
 * listener, and wraps the manager in fStoreImpl. When Constants.sDebugAccess is set, that
 * fStoreImpl is wrapped again in fStoreDebug. SIMPLE1, JDBC and SPINDLE match no branch, so they
 * leave the manager null and end in an IOException.
 */
package com.zalvavio.foundation.store;

import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.foundation.persist.fBufferedEventManager;
import com.zalvavio.foundation.persist.fEventManager;
import com.zalvavio.foundation.persist.fFileSyncManager;
import com.zalvavio.foundation.persist.fMemoryMappedManager;
import com.zalvavio.foundation.persist.fMixedEventManager;
import com.zalvavio.foundation.persist.fMultiFileStoreManager;
import com.zalvavio.foundation.persist.fPersistantEventManager;
import com.zalvavio.foundation.persist.fReliableEventManager;

import java.io.IOException;

/**
 * The class that is responsible for building a fStore based
 * on a fStoreAttributes object
 *
 */
public class fStoreFactory
{
	/**
	 * Created eagerly when the class loads; the private constructor means this is the only
	 * instance.
	 */
	private static final fStoreFactory myInstance = new fStoreFactory();
	
	public static fStoreFactory getInstance()
	{
		return myInstance;
	}
	
	/**
	 * This method returns the appropriate store type for a fStoreAttributes.
	 * 
	 * @param attributes
	 * @return fStore
	 * @throws IOException
	 */
	public fStore createStore(fStoreAttributes attributes) throws IOException
	{
	    fEventManager es = null;
	    String type="";
	    // Start time for the construct-and-reload duration that is logged once the manager exists.
	    final long start = System.currentTimeMillis();
	    
	    fStoreType storeType = attributes.getType();
	    
		if(storeType == fStoreType.RELIABLE || storeType == fStoreType.SIMPLE || storeType == fStoreType.TRANSIENT || storeType == fStoreType.OFF_HEAP)
		{
		    type="RELIABLE";
			// Four types share this manager; the flag is true only for RELIABLE and false for
			// SIMPLE, TRANSIENT and OFF_HEAP.
			es = new fReliableEventManager(attributes, attributes.getType() == fStoreType.RELIABLE);
		}
		else if(storeType == fStoreType.PERSISTENT)
		{
		    type="PERSISTENT";
		    // A zero or negative events-per-spindle value selects the single-file manager; a
		    // positive value selects the multi-file manager, built with true here and with false
		    // for MIXED.
		    if(attributes.getEventsPerSpindle() <= 0)
		    {
		        es = new fPersistantEventManager(attributes);
		    }
		    else
		    {
		        type="PERSISTENT-MULTI";
		        es = new fMultiFileStoreManager(attributes, true);
		    }
		}
		else if(storeType == fStoreType.MIXED)
		{
		    if(attributes.getEventsPerSpindle() <= 0)
		    {
		        type="MIXED";
		        es = new fMixedEventManager(attributes);
		    }
		    else
		    {
		        type="MIXED-MULTI";
		        es = new fMultiFileStoreManager(attributes, false);
		    }
		}	
		else if(storeType == fStoreType.PAGED)
		{
		    // Memory mapping is tried only when the platform flag allows it; a construction
		    // failure is logged and swallowed, leaving the manager null.
		    if (com.zalvavio.foundation.system.memory.Constants.sMappingSupported)
	        {
	            try
	            {
	                type="PAGED";
	                es = new fMemoryMappedManager(attributes);
	            } 
	            catch (Exception e)
	            {
	                fConstants.logger.log("Unable to load Memory Mapped Event Store, deferring to Persistent Event Store - "+e);
	            }
	            
	        }
	        
	        // Covers both an unsupported platform and a failed mapped construction, so PAGED
	        // always ends with some manager.
	        if(es == null)
	        {
	            fConstants.logger.log("Unable to load Memory Mapped Event Store, functionality not supported on this platform due to JDK bugs");
	            type="PERSISTENT";
	            es = new fPersistantEventManager(attributes);
	        }
		}
		
		if(es != null)
		{
		    // Runs maintenance on a corrupt buffered store before the store is handed out.
		    checkForCorruption(es);
		    setSyncManager(es, attributes);
		    es.setAutoDelEventListener(attributes.getAutoDelEventListener());
		    if (Constants.sDebug)
		        Constants.log(fLogLevel.LOG, "Constructed Store of type "+es.getClass().toString()+" with name "+es.getName()+" containing "+es.getNoEvents());
		    
		    Constants.log(fLogLevel.LOG, "Time to construct and reload store "+es.getName()+" with "+es.getNoEvents()+" took "+(System.currentTimeMillis()-start)+"ms, of type "+type);
		    
		    fStore result = new fStoreImpl(es, attributes);
		    if(Constants.sDebugAccess)
		    {
		    	result = new fStoreDebug(result);
		    }
		    return result;
		}
		
		throw new IOException("Invalid attributes supplied, unable to construct the appropriate store "+attributes.toString());
	}
	
	private void setSyncManager(fEventManager es, fStoreAttributes attributes)
    {
        fFileSyncManager sm = es.getSyncManager();
        // With no sync manager, the attribute batch size and batch time are not applied.
        if (sm != null)
        {
            sm.setSyncBatchSize(attributes.getSyncBatchSize());
            sm.setSyncBatchTime(attributes.getSyncBatchTime());
        }
    }
	
    private void checkForCorruption(fEventManager es)
    {
        if (es instanceof fBufferedEventManager)
        {
            if (((fBufferedEventManager)es).isCorrupted())
            {
                fConstants.logger.log("The file "+es.getName()+" appears to be a corrupt store. Attempting a store maintenance to correct problem.");
                es.performMaintenance();
            }
        }
    }
	
	
	/**
	 * Singleton, use {@link #getInstance()}
	 *
	 */
	private fStoreFactory()
	{}
}
