package com.zalvavio.foundation.persist.bitset;

import com.zalvavio.foundation.store.index.IndexType;

/**
 * Supplies one stored page for readExternal: its start offset, packed bit words and metadata,
 * along with store, durable and index identifiers.
 */
public interface fLongOrderedQueueDeserialize
{
    public long getDurableIdentifier();
    
    public long getStoreIdentifier();
    
    public IndexType getIndexType();
    
    public long getStartOffset();
    
    public long[] getIdentifiers();
    
    public byte[] getMetaData();
    
    public boolean isFirstEvent();
}
