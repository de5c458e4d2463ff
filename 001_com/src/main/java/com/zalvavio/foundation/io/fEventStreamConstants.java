package com.zalvavio.foundation.io;

import java.io.IOException;

/**
 *
 * Constants for use within the fInputStream and fOutputStream
 */
public class fEventStreamConstants {
    /**
     * Writes val as a variable-length integer and returns the number of bytes used. The first byte
     * holds a continuation flag (0x80), a sign flag (0x40) and the low 6 bits. Each later byte
     * holds a continuation flag and 7 more bits. Negative values are complemented first so small
     * magnitudes stay short, and -1 becomes the single byte 0x40. The worst case is 10 bytes, so
     * buffer must hold at least that many.
     */
    static int encodeCompressed(long val, byte[] buffer) {
        int intBuf = 0;
        long b = (val >>> 63) << 6;
        if (b != 0) {
            val = ~val;
        }
        b |= (val & 0x3F);
        val >>>= 6;
        while (val != 0) {
            buffer[intBuf++] = (byte) (b | 0x80);
            b = val & 0x7F;
            val >>>= 7;
        }
        // Example: 100 is written as 0xA4 then 0x01, and the method returns 2.
        buffer[intBuf++] = (byte) (b);

        return intBuf;
    }

    /**
     * Reverses encodeCompressed, reading one byte at a time into b[0], so b needs at least one
     * element. Groups are added at bit offsets 6, 13, 20 and so on, so 0xA4, 0x01 decodes as 36 +
     * (1 << 6) = 100.
     */
    static long decodeCompressed(byte[] b, fEventInputStream in) throws IOException {
        long val = 0;
        in.readComplete(b, 1);
        val += (b[0] & 0x3F);
        boolean more = (b[0] & 0x80) == 0x80;
        boolean neg = (b[0] & 0x40) == 0x40;
        int offset = 6;
        while (more) {
            in.readComplete(b, 1);
            val += (long) ((b[0] & 0x7F)) << offset;
            more = (b[0] & 0x80) == 0x80;
            offset += 7;
        }

        // Undoes the complement applied to negative values when encoding.
        if (neg) {
            val = ~val;
        }
        return val;
    }

    /**
     * Encodes a long value into a byte buffer.
     *
     * @param l
     *            The value to be encoded
     * @param l_size
     *            Number of bytes to encode to - valid values are 8 = 8 byte
     *            long, 4 = 4 byte int and any other value = 2 byte short
     * @param buffer
     *            The byte array to encode the values to
     */
    public static void encodeNative(long l, int l_size, byte[] buffer) {
        // Big-endian, most significant byte first. buffer must hold at least l_size bytes, or 2
        // for any other size, and bits above the chosen width are dropped.
        if (l_size == 8) {
            buffer[0] = (byte) ((l >>> 56) & 0xFF);
            buffer[1] = (byte) ((l >>> 48) & 0xFF);
            buffer[2] = (byte) ((l >>> 40) & 0xFF);
            buffer[3] = (byte) ((l >>> 32) & 0xFF);
            buffer[4] = (byte) ((l >>> 24) & 0xFF);
            buffer[5] = (byte) ((l >>> 16) & 0xFF);
            buffer[6] = (byte) ((l >>> 8) & 0xFF);
            buffer[7] = (byte) ((l >>> 0) & 0xFF);
        } else if (l_size == 4) {
            buffer[0] = (byte) ((l >>> 24) & 0xFF);
            buffer[1] = (byte) ((l >>> 16) & 0xFF);
            buffer[2] = (byte) ((l >>> 8) & 0xFF);
            buffer[3] = (byte) ((l >>> 0) & 0xFF);
        } else {
            buffer[0] = (byte) ((l >>> 8) & 0xFF);
            buffer[1] = (byte) ((l >>> 0) & 0xFF);
        }
    }

    /**
     * Decodes a long value from a byte buffer.
     *
     * @param l_size
     *            Number of bytes to decode from - valid values are 8 = 8 byte
     *            long, 4 = 4 byte int and any other value = 2 byte short
     * @param buffer
     *            The byte array to decode the value from
     *
     * @return The decoded value from the buffer
     */

    public static long decodeNative(int l_size, byte[] buffer) {
        // The 4- and 2-byte forms are read as unsigned, so FF FF FF FF with l_size 4 returns
        // 4294967295, not -1. Only the 8-byte form can return a negative value.
        long i = 0;

        if (l_size == 8) {
            i = (buffer[0] & 0xFFL) << 56;
            i += (buffer[1] & 0xFFL) << 48;
            i += (buffer[2] & 0xFFL) << 40;
            i += (buffer[3] & 0xFFL) << 32;
            i += (buffer[4] & 0xFFL) << 24;
            i += (buffer[5] & 0xFF) << 16;
            i += (buffer[6] & 0xFF) << 8;
            i += (buffer[7] & 0xFF);
        } else if (l_size == 4) {
            i += (buffer[0] & 0xFFL) << 24;
            i += (buffer[1] & 0xFF) << 16;
            i += (buffer[2] & 0xFF) << 8;
            i += (buffer[3] & 0xFF);
        } else {
            i += (buffer[0] & 0xFFL) << 8;
            i += (buffer[1] & 0xFF);
        }
        return i;
    }
}
