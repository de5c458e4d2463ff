package com.zalvavio.foundation.drivers.multicast.crypto;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Base for packet decoders returned by fCryptoHelper.getDecoder. Implementations take key material
 * through changeKey, either at construction or later, and are given the sending side's sequence
 * number with each packet.
 */
abstract public class fBufferDecoder extends fCryptoHelper
{

    /**
     * Constructor.
     */
    public fBufferDecoder()
    {
        super();
    }

    /**
     * Change the encryption key on the fly
     *
     * @param aKey the key to use in decoding
     * @param aSeedVector the seed for the decoder
     * @throws NoSuchAlgorithmException
     * @throws NoSuchPaddingException
     * @throws InvalidKeyException
     * @throws InvalidAlgorithmParameterException
     */
    public abstract void changeKey(byte[] aKey, byte[] aSeedVector) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException;

    /**
     * Decodes an encrypted byte array
     *
     * @param aSequenceNo the sequence number under which the packet was
     * encoded
     * @param tEncoded the encoded data to decode
     * @param aLength the length of the data to decode
     * @return the decoded array
     * @throws IllegalBlockSizeException
     * @throws BadPaddingException
     */
    public abstract byte[] decode(long aSequenceNo, byte[] tEncoded, int aLength) throws IllegalBlockSizeException, BadPaddingException;
}
