package com.zalvavio.foundation.store.index;

/**
 * Which queue of an exclusive index a serialized page belongs to: the events still to deliver
 * (outstanding) or those delivered and waiting for acknowledgement (transactional).
 */
public enum IndexType
{
    /**
     * clusterRecoveryRead sends any value other than outstanding to the pending queue.
     */
    outstanding, transactional
}
