package com.zalvavio.foundation.drivers.multicast.crypto;

import java.security.NoSuchAlgorithmException;

/**
 * The JDK resolves "SHA" to SHA-1, giving 20-byte digests.
 */
public class fSHA1Digest extends fStandardDigests
{

    /**
     * Constructor.
     *
     * @param aPassPhrase the passphrase the digest is seeded with
     * @throws NoSuchAlgorithmException
     */
    public fSHA1Digest(byte[] aPassPhrase) throws NoSuchAlgorithmException
    {
        super("SHA", aPassPhrase);
    }
}
