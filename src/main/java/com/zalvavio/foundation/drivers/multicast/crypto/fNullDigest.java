package com.zalvavio.foundation.drivers.multicast.crypto;

public class fNullDigest extends fDigest
{

    /**
     * One empty array is shared by every instance and every call.
     */
    private static final byte[] sDigest = new byte[0];

    /**
     * The password is ignored; nothing is seeded.
     */
    public fNullDigest(byte[] aPassword)
    {

    }

    /**
     * Inherited Method of fDigest. The null digest output is always 0
     * bytes.
     *
     * @return Returns the size of the output
     */
    @Override
    public int getLength()
    {
        return 0;
    }

    /**
     * Ignores the data.
     *
     * @param keys byte array of keys, not used.
     */
    public void update(byte[] keys)
    {
    }

    @Override
    public void update(byte[] aBuffer, int aOffset, int aNum)
    {
    }

    @Override
    public void reset()
    {
    }

    /**
     * Returns the empty digest.
     *
     * @return An empty array.
     */
    public byte[] digest()
    {
        return sDigest;
    }

    @Override
    public fDigest getNewInstance()
    {
        // There is no state, so handing back the same instance behaves the same as a new one.
        return this;
    }
}
