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
 * AES decoder for multicast packets. The cipher is rebuilt on every key change. The sequence
 * number given to decode does not affect the result.
 */
public class fAESDecoder extends fBufferDecoder
{

    private Cipher myCipher;
    /**
     * Create a new decoder for AES symmetric encryption using the key passed in
     * and initialised with the vector passed in
     *
     * @param aKey the key to use in decoding
     * @param aSeedVector the seed for the decoder
     * @throws NoSuchAlgorithmException
     * @throws NoSuchPaddingException
     * @throws InvalidKeyException
     * @throws InvalidAlgorithmParameterException
     */
    fAESDecoder(byte[] aKey, byte[] aSeedVector) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException
    {
        changeKey(aKey, aSeedVector);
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
    public void changeKey(byte[] aKey, byte[] aSeedVector) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException
    {
        Key tKey = produceKey(aKey, "AES");

        myCipher = Cipher.getInstance(fMulticastConfig.sEncryptionAESEncryptionPadding);
        // The IV must be derived exactly as in fAESEncoder, or the same key and seed will not
        // decrypt what the encoder produced.
        byte[] tIV = fMemoryManager.getInstance().allocateBuffer(16);
        // The seed is XORed cyclically into 16 bytes over four passes of its length. A 4-byte seed
        // gives 16 steps, and IV byte k takes seed[k % 4]. An empty seed runs no steps; a null
        // seed throws.
        for (int i = 0; i < aSeedVector.length * 4; i++)
        {
            tIV[i % tIV.length] ^= aSeedVector[i % aSeedVector.length];
        }
        // The padding and mode come from shared configuration, so both ends use the same
        // transformation.
        myCipher.init(Cipher.DECRYPT_MODE, tKey, new IvParameterSpec(tIV));
    }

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
    public byte[] decode(long aSequenceNo, byte[] tEncoded, int aLength) throws IllegalBlockSizeException, BadPaddingException
    {
        // doFinal returns the cipher to its initialised state, so every packet is decrypted on its
        // own with the same key and IV. Input always starts at offset 0.
        return myCipher.doFinal(tEncoded, 0, aLength);
    }
}
