/*
 * Builds the multicast crypto objects from configuration names: static factories choose an AES
 * encoder or decoder and a digest, and generate fresh AES key bytes. produceKey wraps raw key
 * bytes for the AES subclasses' changeKey.
 */
package com.zalvavio.foundation.drivers.multicast.crypto;

import com.zalvavio.foundation.fConstants;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class fCryptoHelper
{

    public static byte[] generateNewAESKey(int aLength)
    {
        // Zero yields null; other lengths go to the key generator as a size in bits, such as 128.
        if (aLength == 0)
        {
            return null;
        }
        try
        {
            KeyGenerator tKeyGen = KeyGenerator.getInstance("AES");
            tKeyGen.init(aLength);
            return tKeyGen.generateKey().getEncoded();
        }
        catch (Exception e)
        {
            // Any failure, such as an unsupported size, is logged and turned into null, so callers
            // must check the result.
            fConstants.logger.warn(e);
            return null;
        }
    }

    Key produceKey(byte[] aKey, String aCipher)
    {
        // Bytes that SecretKeySpec rejects, such as null or empty, are logged and null is
        // returned, so the error surfaces later when the cipher is initialised.
        SecretKeySpec tRC4Key = null;
        try
        {
            tRC4Key = new SecretKeySpec(aKey, aCipher);
        }
        catch (Exception ex)
        {
            fConstants.logger.warn(ex);
        }
        return tRC4Key;
    }

    /*
     * This is the factory method to get our encrypter
     */
    public static fBufferEncoder getEncoder(String aEncryptionName, byte[] aInitialKey, byte[] aAAInit) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException
    {
        // Names match regardless of case; any name other than AES gives null, unlike getDecoder.
        if (aEncryptionName.equalsIgnoreCase("AES"))
        {
            return new fAESEncoder(aInitialKey, aAAInit);
        }
        return null;
    }

    /*
     * This is the factory method to get our decrypter
     */
    public static fBufferDecoder getDecoder(String aEncryptionName, byte[] aInitialKey, byte[] aAAInit) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException
    {
        if (aEncryptionName.equalsIgnoreCase("AES"))
        {
            return new fAESDecoder(aInitialKey, aAAInit);
        }
        // An unknown name gives a pass-through decoder, so data arrives unchanged.
        return new fNullDecoder();
    }

    /*
     * This is the factory method to get our digester
     */
    public static fDigest getDigest(String aDigest, byte[] aAAInit) throws NoSuchAlgorithmException
    {
        // Names are case-sensitive; "NULL" gives null, but any unrecognised name gives an empty
        // fNullDigest.
        if (aDigest.equals("SHA"))
        {
            return new fSHA1Digest(aAAInit);
        }
        else if (aDigest.equals("MD5"))
        {
            return new fMD5Digest(aAAInit);
        }
        else if (aDigest.equals("CRC"))
        {
            return new fCrc32Digest(aAAInit);
        }
        else if (aDigest.equals("NULL"))
        {
            return null;
        }
        return new fNullDigest(aAAInit);
    }
}
