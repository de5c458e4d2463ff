package com.zalvavio.foundation.drivers.multicast.crypto;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Base for packet encoders returned by fCryptoHelper.getEncoder. Whatever an implementation
 * produces from a key and seed must be reversible by the matching fBufferDecoder given the same
 * key and seed. The two encode forms must agree when the offset is 0 and the length covers the
 * whole array.
 */
abstract public class fBufferEncoder extends fCryptoHelper
{

    /**
     * Constructor.
     */
    public fBufferEncoder()
    {
        super();
    }

    /**
     * Change the encryption key on the fly
     *
     * @param aKey the key to use in encoding
     * @param aSeedVector the seed for the encoder
     * @throws NoSuchAlgorithmException
     * @throws NoSuchPaddingException
     * @throws InvalidKeyException
     * @throws InvalidAlgorithmParameterException
     */
    public abstract void changeKey(byte[] aKey, byte[] aSeedVector) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException;

    /**
     * Encodes aLength bytes of the array starting at the offset into a new
     * array.
     *
     * @param aSequenceNo the sequence number to encode the packet on
     * @param tInput the array to encode
     * @param aOffset the start offset to begin encoding
     * @param aLength the number of bytes to encode
     * @return the encoded array
     * @throws IllegalBlockSizeException
     * @throws BadPaddingException
     */
    public abstract byte[] encode(long aSequenceNo, byte[] tInput, int aOffset, int aLength) throws IllegalBlockSizeException, BadPaddingException;

    /**
     * Encodes an array.
     *
     * @param aSequenceNo the sequence number to encode the packet on
     * @param tInput the array to encode
     * @return the encoded array
     * @throws IllegalBlockSizeException
     * @throws BadPaddingException
     */
    public abstract byte[] encode(long aSequenceNo, byte[] tInput) throws IllegalBlockSizeException, BadPaddingException;
}
