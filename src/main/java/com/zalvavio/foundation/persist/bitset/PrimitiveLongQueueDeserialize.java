package com.zalvavio.foundation.persist.bitset;

import com.zalvavio.foundation.store.index.IndexType;

/**
 * Supplies one serialized page: the index it belongs to, its start offset, its packed words and
 * its metadata bytes.
 */
public interface PrimitiveLongQueueDeserialize
{
    IndexType getIndexType();

    long getStartOffset();

    /**
     * The page's bits as packed longs, 64 values per word.
     */
    long[] getIdentifiers();

    byte[] getMetaData();
}
