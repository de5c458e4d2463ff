/*
 * Holds a string as either a String or a byte array, converting lazily to the other form with
 * fStringByteConverter and caching the result. Equality compares Strings when both entries have
 * one, and otherwise compares bytes. Hashing and compare always work on the byte form.
 */
package com.zalvavio.foundation.base;

import com.zalvavio.foundation.utils.fStringByteConverter;

import java.util.Arrays;

public class fStringEntry {

    private static final byte NULLBYTES[] = new byte[0];

    private static final String EMPTY_STRING = "";

    private byte[] myData;
    private String myString;
    private int hash;
    public static final int SIZE_ESTIMATE = 40;

    public fStringEntry(byte []str) {
        // A null array becomes the shared empty array, so this constructor never leaves myData
        // null.
        myData = str == null? NULLBYTES:str;
    }
    public fStringEntry(String str) {
        myString = str;
    }

    public String getString() {
        if (myString != null) {
            return myString;
        }
        // Empty data yields "" without calling the converter and without caching a String.
        if (myData == null || myData.length == 0) {
            return EMPTY_STRING;
        }
        myString = fStringByteConverter.convert(myData);
        return myString;
    }

    public byte[] getBytes() {
        // An entry built from a null String gets the empty array.
        if (myData == null) {
            if (myString == null) {
                myData = NULLBYTES;
            } else {
                myData = fStringByteConverter.convert(myString);
            }
        }
        return myData;
    }

    @Override
    public boolean equals(Object o)
    {
        if (o == this) return true;
        if (o instanceof fStringEntry == false) return false;

        fStringEntry x = (fStringEntry)o;

        if (!x.canEqual(this)) return false;

        // When both sides have a String, no conversion is needed. Otherwise both byte forms are
        // built and cached.
        if (myString != null && x.myString != null) {
            return myString.equals(x.myString);
        }

        return Arrays.equals(getBytes(),x.getBytes());
    }
    public boolean canEqual(Object o) {
        return (o instanceof fStringEntry);
    }
    @Override
    public int hashCode()
    {
        // Zero marks an uncomputed hash, so bytes that hash to 0, such as empty data, are rehashed
        // on each call. Bytes are treated as unsigned: -1 adds 255.
        if (hash == 0) {
            // First time in.
            for (byte x : getBytes()) {
                if (x < 0) {
                    hash = 31*hash + 256+x;
                } else {
                    hash = 31*hash+x;
                }
            }
        }
        return hash;
    }

    protected int compare(Object o) {
        // Null sorts first. A String that fails conversion also gives -1, and any other type is
        // compared through its toString.
        if (o == null) {
            return -1;
        }

        if (o instanceof fStringEntry) {
            fStringEntry id = (fStringEntry)o;
            return compareBytes(getBytes(),id.getBytes());
        } else if (o instanceof String) {
            String str = (String)o;
            try {
                return compareBytes(getBytes(),fStringByteConverter.convert(str));
            } catch (Exception e) {
                return -1;
            }
        } else if (o instanceof byte[]) {
            byte[] otherBuffer = (byte[])o;
            return compareBytes(getBytes(),otherBuffer);
        }
        return compare(o.toString());
    }

    private static int compareBytes(byte buffer1[], byte buffer2[]) {
        int len1 = buffer1.length;
        int len2 = buffer2.length;
        int lim = Math.min(len1, len2);

        int k = 0;
        while (k < lim) {
            byte c1 = buffer1[k];
            byte c2 = buffer2[k];
            if (c1 != c2) {
                // Bytes are compared signed, so -128 sorts before 65. If one array is a prefix of
                // the other, the shorter one sorts first.
                return c1-c2;
            }
            k++;
        }
        return len1 - len2;
    }

    public fStringEntry copy() {
        if (myString != null) {
            return new fStringEntry(myString);
        }
        // The copy gets its own array, so changes to the original's bytes do not reach it.
        byte[] x = new byte[getBytes().length];
        System.arraycopy(myData, 0, x, 0, myData.length);
        return new fStringEntry(x);
    }
    @Override
    public String toString() {
        return getString();
    }
}
