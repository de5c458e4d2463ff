/*
 * Reads a value out of the raw payload for a command chosen at construction. The offset and length
 * operands are resolved first, each either a quoted integer literal or anything
 * fEventNumericFilters.convert can resolve, and if either cannot be resolved the result is null.
 * The switch then returns the payload length, a number read big-endian at the offset, a byte range
 * decoded as a String, or the key itself. Integer reads yield Long and float reads yield Double.
 * An offset at or past the end yields null.
 */
package com.zalvavio.foundation.filters;

import com.zalvavio.foundation.base.fEventDictionary;

public class fEventDataOperation implements fOperation
{
    /**
     * Command codes 1 to 9 selected by the switch in getValue.
     */
    public final static int sLength = 1;
    public final static int sAsByte = 2;
    public final static int sAsShort = 3;
    public final static int sAsInt = 4;
    public final static int sAsLong = 5;
    public final static int sAsFloat = 6;
    public final static int sAsDouble = 7;
    public final static int sAsString = 8;
    public final static int sAsTag = 9;

    private int myCommand;
    private Object myOffset;
    private Object myLength;

    public fEventDataOperation(int command, Object offset, Object length)
    {
        this.myCommand = command;
        this.myOffset = offset;
        this.myLength = length;
    }

    public Object getValue(String key, fEventDictionary dict, byte[] data)
    {
        // A null payload returns null when an offset is set. sLength with a null payload
        // also returns null.
        if (data == null && myOffset != null)
            return null;
        Object aVal = null;
        // -1 means no operand was given. The switch treats it as not set.
        int offset = -1;
        int length = -1;

        if (myOffset != null)
        {
            Object f = myOffset;
            if (myOffset instanceof String)
            {
                String s = (String) myOffset;
                // For example, "'12'" becomes 12L. "'x'" fails to parse and makes the whole result
                // null.
                if (s.charAt(0) == '\'' && s.charAt(s.length() - 1) == '\'')
                {
                    String ss = s.substring(1, s.length() - 1);
                    try
                    {
                        f = (long) Integer.parseInt(ss);
                    }
                    catch (Exception e)
                    {
                        // Not an int.
                        return null;
                    }
                }
            }
            Object aO = fEventNumericFilters.convert(f, key, dict, data);
            if (aO == null)
                return null;
            // The long is cast to int, so values outside the int range wrap.
            offset = (int) fEventNumericFilters.convertToLong(aO);
        }
        if (myLength != null)
        {
            Object f = myLength;
            if (myLength instanceof String)
            {
                String s = (String) myLength;
                if (s.charAt(0) == '\'' && s.charAt(s.length() - 1) == '\'')
                {
                    String ss = s.substring(1, s.length() - 1);
                    try
                    {
                        f = (long) Integer.parseInt(ss);
                    }
                    catch (Exception e)
                    {
                        // Not an int.
                        return null;
                    }
                }
            }
            Object aO = fEventNumericFilters.convert(f, key, dict, data);
            if (aO == null)
                return null;
            length = (int) fEventNumericFilters.convertToLong(aO);
        }
        switch (myCommand)
        {
        // Only returns null when data is null, even if offset or length were given.
        case (sLength):
            return data == null ? null : new Long(data.length);
        case (sAsByte):
            // When data is null and no offset was given, offset stays -1 and the check
            // short-circuits before data.length is read. A byte is signed, so 0xFF reads as -1L.
            if (offset != -1 && offset < data.length)
                aVal = new Long(data[offset]);
            break;
        case (sAsInt):
            if (offset != -1 && offset < data.length)
                aVal = new Long(readNativeInt(data, offset));
            break;
        case (sAsShort):
            if (offset != -1 && offset < data.length)
                aVal = new Long(readNativeShort(data, offset));
            break;
        case (sAsLong):
            if (offset != -1 && offset < data.length)
                aVal = new Long(readNativeLong(data, offset));
            break;
        case (sAsFloat):
            if (offset != -1 && offset < data.length)
                aVal = new Double(Float.intBitsToFloat(readNativeInt(data,
                        offset)));
            break;
        case (sAsDouble):
            if (offset != -1 && offset < data.length)
                aVal = new Double(Double.longBitsToDouble(readNativeLong(data,
                        offset)));
            break;
        case (sAsString):
            // Needs offset + length <= data.length. For example, offset 2 and length 3 need at
            // least 5 bytes. Bytes are decoded with the platform default charset.
            if (offset != -1 && length != -1 && offset + length - 1 < data.length)
                aVal = new String(data, offset, length);
            break;
        case (sAsTag):
            // Returns the key passed in and ignores the payload. A null data with an offset set
            // has already returned null above.
            if (key != null)
                aVal = key;
            break;
        }
        return aVal;
    }

    // Big-endian reads; too short a buffer yields 0
    private long readNativeLong(byte[] buff, int off)
    {
        if (buff.length < off + 8)
            return 0;
        long lng = 0;
        int shift = 56;
        for (int i = 0; i < 8; i++)
        {
            // Masking with 0xFFL stops a negative byte from sign-extending into the higher bits.
            lng |= ((buff[i + off] & 0xFFL) << shift);
            shift -= 8;
        }
        return lng;
    }

    private int readNativeInt(byte[] buff, int off)
    {
        if (buff.length < off + 4)
            return 0;
        int l = 0;
        int shift = 24;
        for (int i = 0; i < 4; i++)
        {
            // The first byte shifts into the sign bit, so 80 00 00 00 reads as Integer.MIN_VALUE.
            l |= ((buff[i + off] & 0xFF) << shift);
            shift -= 8;
        }
        return l;
    }

    private int readNativeShort(byte[] buff, int off)
    {
        if (buff.length < off + 2)
            return 0;
        int l = 0;
        int shift = 8;
        for (int i = 0; i < 2; i++)
        {
            l |= ((buff[i + off] & 0xFF) << shift);
            shift -= 8;
        }
        return l;
    }

    public String toString()
    {
        // Prints the raw command code, then the offset and length as given, before resolution.
        return "" + myCommand + " " + myOffset + " " + myLength;
    }
}
