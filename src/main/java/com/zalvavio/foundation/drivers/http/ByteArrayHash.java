/*
 * Hashes a byte range to a long by multiplying a running value and mixing in a table value per
 * byte; the table is filled randomly once at class load, so equal bytes hash alike within one run
 * but not across runs.
 */
package com.zalvavio.foundation.drivers.http;

import java.util.Random;

public final class ByteArrayHash {
    private static final long sHashStartPrime = 5600748293801l;
    private static final long sHashMultiplier = 1073807359L;
    private static final short[] sHashLookupTable = new short[256];

    static {
        Random r = new Random(System.nanoTime());
        long l = 0;
        // A zero seed would stay zero under the shifts below and fill the table with zeros.
        while (l == 0) {
            l = r.nextLong();
        }
        for (int i = 0; i < sHashLookupTable.length; i++) {
            for (int j = 0; j < 31; j++) {
                l = (l >>> 7) ^ l;
                l = (l << 11) ^ l;
                l = (l >>> 10) ^ l;
            }

            sHashLookupTable[i] = (short) (l & 0xff);
        }
    }

    public static long hash(byte[] message) {
        return hash(message, 0, message.length);
    }

    public static long hash(byte[] message, int start, int len) {
        long h = sHashStartPrime;
        for (int i = start; i < start + len; i++) {
            // Multiplication binds tighter than XOR, so the product comes first; masking with 0xff
            // turns negative bytes into indexes 0 to 255.
            h = h * sHashMultiplier ^ sHashLookupTable[message[i] & 0xff];
        }
        return h;
    }
}
