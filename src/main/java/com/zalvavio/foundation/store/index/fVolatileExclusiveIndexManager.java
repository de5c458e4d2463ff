/*
 * Index manager whose ordered queue lives only in memory: each open builds a new volatile queue
 * from the event store instead of reopening saved state, and startup reset does nothing.
 */
package com.zalvavio.foundation.store.index;

import com.zalvavio.foundation.filters.fFilter;
import com.zalvavio.foundation.logger.storelogger.StoreLogger;
import com.zalvavio.foundation.persist.bitset.fLongOrderedQueue;
import com.zalvavio.foundation.persist.bitset.fVolatileLongOrderedQueue;
import com.zalvavio.foundation.persist.fEventManager;
import com.zalvavio.foundation.store.fStoreImpl;

public class fVolatileExclusiveIndexManager extends fEventExclusiveIndexManager 
{

	public fVolatileExclusiveIndexManager(fStoreImpl store, String nameSpace, long indexId, fFilter filter, int bitSetSize,
			fStoreIndexStatus status, boolean durable, StoreLogger slog)
	{
		super(store, nameSpace, indexId, filter, bitSetSize, status, durable, slog);
	}

	
	protected fLongOrderedQueue<RollbackData> openOrCreate( String pathname, fEventManager store, long indexId, fFilter filter)
	{
		fLongOrderedQueue<RollbackData> newbitset = new fVolatileLongOrderedQueue<RollbackData>(myBitSetSize);
		if (store != null)
		{
			store.copy(newbitset, filter, indexId);
			// Drops entries at or below indexId: with indexId 10 and a copied queue of 8, 10, 12,
			// it polls 8 and 10 and stops at 12; the isEmpty check ends the loop once every entry
			// is gone.
			while (indexId >= newbitset.peek() )
			{
				if(newbitset.isEmpty()) break;
				newbitset.poll();
			}
		}
		return newbitset;
	}


	@Override
	protected void startUpReset()
	{
		//When in volatile mode do nothing on startUp
	}
}
