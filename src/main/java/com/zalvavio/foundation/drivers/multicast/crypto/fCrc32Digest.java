package com.zalvavio.foundation.drivers.multicast.crypto;

import com.zalvavio.foundation.memory.fMemoryManager;

import java.io.IOException;
import java.util.zip.CRC32;

/**
 * CRC32 check seeded with the password, so both ends must hold the same password to agree. The
 * output is padded to 8 bytes.
 */
public class fCrc32Digest extends fDigest
{

    private CRC32 crc = new CRC32();
    private byte[] myPassword;

    /**
     * This constructor receives the passphrase upon which the crc is
     * generated.
     *
     * @param aPassword Passphrase used to encrypt the sender side and decrypt
     * the receiving side.
     */
    public fCrc32Digest(byte[] aPassword)
    {
        // The password is fed in first so every digest covers the password followed by the data.
        // reset repeats this to keep that order.
        crc.update(aPassword);
        // The reference is kept for reset and getNewInstance, which both replay it.
        myPassword = aPassword;
    }

    /**
     * Inherited Method of fDigest. The crc digest output is always 8
     * bytes.
     *
     * @return Returns the size of the output
     */
    @Override
    public int getLength()
    {
        return 8;
    }

    /**
     * Inserts the bytes of data into the crc object.
     *
     * @param keys byte array of keys to insert into the crc.
     */
    public void update(byte[] keys)
    {
        crc.update(keys);
    }

    @Override
    public void update(byte[] aBuffer, int aOffset, int aNum)
    {
        crc.update(aBuffer, aOffset, aNum);
    }

    @Override
    public void reset()
    {
        crc.reset();
        crc.update(myPassword);
    }

    /**
     * Generates the crc from the current data in the crc object.
     *
     * @return The crc value as 8 bytes, most significant first.
     */
    public byte[] digest()
    {
        // getValue does not clear the CRC, so digest can be called repeatedly. Later updates keep
        // accumulating until reset.
        byte[] tReturn = fMemoryManager.getInstance().allocateBuffer(8);
        // CRC32 values fit in 32 bits, so the first four bytes are always zero. For example,
        // 0x1234ABCD becomes 00 00 00 00 12 34 AB CD.
        int tShift = 56;
        long tCrcVal = crc.getValue();
        for (int i = 0; i < 8; i++)
        {
            tReturn[i] = (byte) ((tCrcVal >> tShift) & 0xFF);
            tShift -= 8;
        }

        return tReturn;
    }

    /**
     * Tests if the received crc is valid or not.
     *
     * @return true if valid
     * @throws IOException if the received crc does not match
     */
    public boolean test(byte[] values) throws IOException
    {
        return super.test(values);
    }

    @Override
    public fDigest getNewInstance()
    {
        return new fCrc32Digest(myPassword);
    }
}
