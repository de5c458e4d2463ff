package com.zalvavio.foundation.io;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.utils.fStringByteConverter;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.zip.CRC32;

/**
 * This class is responsible for generating a unique key from a fExternalable
 * objects
 */
public class fGenerateUniqueId {

    private static SecureRandom sSecureRandom;

    /**
     * Produces a unique long representation of the information held in the
     * fExternalable
     *
     * @param aConstraint
     *            The fExternalable object the use to create a long
     *
     * @return a unique long representation of the fExternalable object
     */
    public static long generate(fExternalable aConstraint) {
        // The same serialized bytes always give the same result. The CRC is not reset between the
        // two passes, so the second value covers the bytes forward and then backward. That value
        // is added to the first CRC shifted left 24 bits, so the two overlap in bits 24 to 31.
        try {
            ByteArrayOutputStream L_bao = new ByteArrayOutputStream(100);
            fEventOutputStream L_fco = new fEventOutputStream(L_bao);
            aConstraint.writeExternal(L_fco);
            L_fco.flush();

            CRC32 checker = new CRC32();

            byte[] L_ba = L_bao.toByteArray();

            checker.update(L_ba);

            long id = checker.getValue() << 24;

            for (int i = L_ba.length; i != 0; i--) {
                checker.update(L_ba[i - 1]);
            }

            L_bao.reset();

            id += checker.getValue();

            return id;
        } catch (Exception e) {
            fConstants.logger.trace("Failed to generate unique ID", e);
            // On any failure the current time is returned instead, and that result is not
            // reproducible.
            return System.currentTimeMillis();
        }
    }

    @SuppressWarnings("nls")
    public static int generate(String aString) {
        // Only the first call's string seeds the generator, and later arguments are ignored.
        // Results lie between 0 and Integer.MAX_VALUE - 1.
        if (sSecureRandom == null) {
            sSecureRandom = new SecureRandom(fStringByteConverter.convert(aString));
        }
        return (sSecureRandom.nextInt(Integer.MAX_VALUE));
    }

}
