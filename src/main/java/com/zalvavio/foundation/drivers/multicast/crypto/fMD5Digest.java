package com.zalvavio.foundation.drivers.multicast.crypto;

import java.security.NoSuchAlgorithmException;

/**
 * MD5 digest seeded with the passphrase. Its output is 16 bytes.
 */
public class fMD5Digest extends fStandardDigests
{

    /**
     * Constructor.
     *
     * @param aAAInit the passphrase the digest is seeded with
     * @throws NoSuchAlgorithmException
     */

    public fMD5Digest(byte[] aAAInit) throws NoSuchAlgorithmException
    {
        super("MD5", aAAInit);
    }
}
