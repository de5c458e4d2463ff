package com.zalvavio.foundation.drivers.multicast.crypto;

import java.io.IOException;

/**
 * Base for packet digests. Both ends seed and feed data in the same order, and the receiver
 * compares its result with the digest received using test.
 */
abstract public class fDigest
{

    /**
     * Gets the length of the digest
     *
     * @return the length of the digest
     */
    public abstract int getLength();

    /**
     * Updates the digest with new data
     *
     * @param aBuffer the buffer to digest
     */
    public abstract void update(byte[] aBuffer);

    /**
     * Updates the digest with new data
     *
     * @param aBuffer the buffer to digest
     * @param aOffset the offset to begin digesting at
     * @param aNum the number of bytes to include in the digest
     */
    public abstract void update(byte[] aBuffer, int aOffset, int aNum);

    /**
     * Resets the digester to an initial state
     */
    public abstract void reset();

    /**
     * Tests if the received digest is valid or not.
     *
     * @return true if valid
     * @throws IOException if the lengths or the digests do not match
     */
    public boolean test(byte[] aValues) throws IOException
    {
        // Whether computing the digest here clears accumulated state depends on the subclass.
        // MessageDigest-based ones reset; fCrc32Digest does not.
        byte[] tCrcVals = digest();
        // A mismatch is never reported as false. The method either returns true or throws
        // IOException.
        if (tCrcVals.length == aValues.length)
        {
            for (int i = 0; i < aValues.length; i++)
            {
                if (tCrcVals[i] != aValues[i])
                {
                    throw new IOException("CRCException: Digests do not match");
                }
            }
        }
        else
        {
            throw new IOException("CRCException: lengths do not match");
        }
        return true;
    }

    /**
     * Generates the digest from the current data.
     *
     * @return The digest ready to be sent to the receiving side.
     */
    public abstract byte[] digest();

    /**
     * Stringify the digest array
     *
     * @param tInput the array to stringify
     * @return the stringified array
     */
    public String byteArrayToString(byte[] tInput)
    {
        // A null array throws NullPointerException.
        return byteArrayToString(tInput, tInput.length);
    }

    /**
     * Stringify the digest array
     *
     * @param tInput the array to stringify
     * @param aLength the number to bytes to include
     * @return the stringified array
     */
    public String byteArrayToString(byte[] tInput, int aLength)
    {
        StringBuffer tRet = new StringBuffer("[");
        for (int i = 0; i < aLength; i++)
        {
            // Bytes are widened with their sign. Negative values are mapped by negating and adding
            // 128: -1 prints as 81 and -128 as 100. Values are not zero-padded, so 5 prints as 5.
            long tTmp = tInput[i];
            if (tTmp < 0)
            {
                tTmp = (tTmp * -1) + 128;
            }
            tRet.append(Long.toHexString(tTmp)).append(",");
        }
        // The output keeps a trailing comma before the closing bracket and ends with a newline.
        tRet.append("]\n");
        return tRet.toString();
    }

    /**
     * Gets a new instance of ourselves
     *
     * @return a new instance
     */
    public abstract fDigest getNewInstance();
}
