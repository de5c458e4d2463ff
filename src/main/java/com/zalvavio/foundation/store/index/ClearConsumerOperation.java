package com.zalvavio.foundation.store.index;

/**
 * What clearing a consumer did with its pending events.
 */
public enum ClearConsumerOperation
{
    /**
     * ROLLBACK is also used for the empty result of an unknown consumer.
     */
    ACK, ROLLBACK
}
