/*
 * Pass-through decoder: changeKey ignores its input, and decode returns the given array itself,
 * ignoring length and sequence number.
 */
package com.zalvavio.foundation.drivers.multicast.crypto;

public class fNullDecoder extends fBufferDecoder
{

    /**
     * Constructor.
     */
    fNullDecoder()
    {
        super();

    }

    public void changeKey(byte[] aKey, byte[] aSeedVector)
    {
        // Do absolutely nothing        
    }

    public byte[] decode(long aSequenceNo, byte[] tEncoded, int aLength)
    {
        return tEncoded;
    }
}
