/*
 * Writing side of PrimitiveLongQueueDeserialize: takes the index type and each page's start
 * offset, packed words and metadata bytes.
 */
package com.zalvavio.foundation.persist.bitset;

import com.zalvavio.foundation.store.index.IndexType;

public interface PrimitiveLongQueueSerializer
{
    void setIndexType(IndexType aType);

    void writePage(long aStartOffset, long[] aData, byte[] aMetaData) throws Exception;
}
