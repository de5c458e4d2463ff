/*
 * Extends a caller's timeout in milliseconds by a fixed margin, five minutes for a reset and
 * thirty seconds for a delay, capping at Long.MAX_VALUE when the sum overflows.
 */
package com.zalvavio.nirvana.client;

class RequestTimeoutHelper {
    
    private static final long DELAY_TIMEOUT = 30000;
    private static final long RESET_CONNECTION_TIMEOUT = 1000L*60L*5L;

    static long getResetTimeout(long timeout) {
        long result;
        // A negative timeout is returned unchanged here, while getDelayTimeout turns it into
        // Long.MAX_VALUE.
        if (timeout < 0) {
            result = timeout;
        }
        else { 
            // A sum past Long.MAX_VALUE wraps negative; Long.MAX_VALUE - 1000 plus 300000 wraps,
            // so the result is capped.
            if (timeout + RESET_CONNECTION_TIMEOUT < 0) { // overflow
                result = Long.MAX_VALUE;
            }
            else {
                result = timeout + RESET_CONNECTION_TIMEOUT;
            }
        }
        return result;
     }

    static long getDelayTimeout(long timeout) {
        long result;
        if (timeout < 0) {
            result = Long.MAX_VALUE;
        }
        else { 
            if (timeout + DELAY_TIMEOUT < 0) { // overflow
                result = Long.MAX_VALUE;
            }
            else {
                result = timeout + DELAY_TIMEOUT;
            }
        }
        return result;
     }
   
}
