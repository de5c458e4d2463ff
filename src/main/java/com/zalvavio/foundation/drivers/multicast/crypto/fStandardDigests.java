package com.zalvavio.foundation.drivers.multicast.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class fStandardDigests extends fDigest
{

    protected MessageDigest myDigest;
    protected byte[] myPassphrase;

    /**
     * Constructor.
     *
     * @param aName the digest name
     * @param aPassPhrase the passphrase to use to encrypt/decrypt in the
     * multicast driver
     * @exception NoSuchAlgorithmException
     */
    public fStandardDigests(String aName, byte[] aPassPhrase) throws NoSuchAlgorithmException
    {
        // Throws NoSuchAlgorithmException if the JDK has no digest under this name.
        myDigest = MessageDigest.getInstance(aName);
        myPassphrase = aPassPhrase;
        // The passphrase is fed in first so every digest covers the passphrase followed by the
        // data.
        myDigest.update(aPassPhrase);
    }

    /**
     * Inherited Method of fDigest. The digest length of the underlying
     * algorithm.
     *
     * @return Returns the size of the output
     */
    @Override
    public int getLength()
    {
        // For example, 16 for MD5 and 20 for SHA.
        return myDigest.getDigestLength();
    }

    /**
     * Inserts the bytes of data into the digest.
     *
     * @param keys byte array of keys to insert into the digest.
     */
    public void update(byte[] keys)
    {
        myDigest.update(keys);

    }

    @Override
    public void update(byte[] aBuffer, int aOffset, int aNum)
    {
        myDigest.update(aBuffer, aOffset, aNum);
    }

    /**
     * Generates the digest from the current data in the digest.
     *
     * @return The digest ready to be sent to the receiving side.
     */
    @Override
    public byte[] digest()
    {
        // MessageDigest.digest also resets, which drops the passphrase. Call reset before reuse so
        // the next digest includes it again.
        return myDigest.digest();
    }

    @Override
    public fDigest getNewInstance()
    {
        try
        {
            // The name comes from getAlgorithm, so copies come back as plain fStandardDigests
            // sharing the same passphrase array. A failed lookup returns null.
            return new fStandardDigests(myDigest.getAlgorithm(), myPassphrase);
        }
        catch (NoSuchAlgorithmException ex)
        {
        }
        return null;
    }

    @Override
    public void reset()
    {
        myDigest.reset();
        myDigest.update(myPassphrase);
    }
}
