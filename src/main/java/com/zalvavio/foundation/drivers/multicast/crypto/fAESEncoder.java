package com.zalvavio.foundation.drivers.multicast.crypto;

import com.zalvavio.foundation.drivers.configuration.fMulticastConfig;
import com.zalvavio.foundation.memory.fMemoryManager;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;

/**
 * AES encoder, the counterpart of fAESDecoder. The sequence number is accepted but does not change
 * the output.
 */
public class fAESEncoder extends fBufferEncoder
{

    private Cipher myCipher;

    /**
     * Create a new encoder for AES symmetric encryption using the key passed
     * in and initialised with the vector passed in
     *
     * @param aKey the key to use in encoding
     * @param aSeedVector the seed for the encoder
     * @throws NoSuchAlgorithmException
     * @throws NoSuchPaddingException
     * @throws InvalidKeyException
     * @throws InvalidAlgorithmParameterException
     */
    fAESEncoder(byte[] aKey, byte[] aSeedVector) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException
    {
        changeKey(aKey, aSeedVector);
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
    public void changeKey(byte[] aKey, byte[] aSeedVector) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException
    {
        Key tKey = produceKey(aKey, "AES");

        myCipher = Cipher.getInstance(fMulticastConfig.sEncryptionAESEncryptionPadding);
        // This IV derivation must stay identical to the one in fAESDecoder. Any change here has to
        // be made there too, or decoding fails.
        byte[] tIV = fMemoryManager.getInstance().allocateBuffer(16);
        // The seed is XORed cyclically into 16 bytes over four passes of its length. For example,
        // a 4-byte seed gives 16 steps, one seed byte per IV position.
        for (int i = 0; i < aSeedVector.length * 4; i++)
        {
            tIV[i % tIV.length] ^= aSeedVector[i % aSeedVector.length];
        }
        // The transformation string is shared with the decoder through fMulticastConfig.
        myCipher.init(Cipher.ENCRYPT_MODE, tKey, new IvParameterSpec(tIV));
    }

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
    public byte[] encode(long aSequenceNo, byte[] tInput, int aOffset, int aLength) throws IllegalBlockSizeException, BadPaddingException
    {
        // Returns a new array whose length can differ from aLength once padding is added. The
        // cipher resets afterwards, so each packet encrypts independently under the same key and
        // IV.
        return myCipher.doFinal(tInput, aOffset, aLength);
    }

    /**
     * Encodes an array.
     *
     * @param aSequenceNo the sequence number to encode the packet on
     * @param tInput the array to encode
     * @return the encoded array
     * @throws IllegalBlockSizeException
     * @throws BadPaddingException
     */
    public byte[] encode(long aSequenceNo, byte[] tInput) throws IllegalBlockSizeException, BadPaddingException
    {
        // Encodes the whole array. This is the same as the offset form with offset 0 and the full
        // length.
        return myCipher.doFinal(tInput);
    }
}
