/*
 * Builds event caches for a requested type and works out the default type once, during class
 * initialisation, from the CACHE_TYPE configuration property. The property value must match an
 * enum constant name exactly. If it is absent, soft-reference caching is used; if it is unknown,
 * an error is logged and soft-reference caching is used as well.
 */
package com.zalvavio.foundation.persist.cache;

import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.persist.fPersistentConstants;
import com.zalvavio.foundation.utils.fSystemConfiguration;

import java.util.Arrays;
import java.util.stream.Collectors;

public class fEventCacheFactory {

    private static final String CACHE_TYPE_SYSTEM_PROP = "CACHE_TYPE";
    
    public enum CACHE_TYPE {
        NULL,
        FIXED_WEAK_REFERENCE,
        FIXED_SOFT_REFERENCE;
    }

    /**
     * Computed during static initialisation, so later changes to the property are not picked up.
     */
    public static final CACHE_TYPE DEFAULT_CACHE_TYPE = initDefaultCacheType();

    private fEventCacheFactory() {}

    /**
     * Both fixed-size caches get the same capacity constant. A null type throws
     * NullPointerException from the switch rather than reaching the default branch.
     */
    public static fEventCache create(CACHE_TYPE cacheType) {
        switch (cacheType) {
        case FIXED_WEAK_REFERENCE:
            return new fFixedSizeWeakEventCache(fPersistentConstants.CACHE_SIZE);
        case FIXED_SOFT_REFERENCE:
            return new fFixedSizeSoftEventCache(fPersistentConstants.CACHE_SIZE);
        case NULL:
        default:
            return new fNullCache();
        }
    }

    private static CACHE_TYPE initDefaultCacheType() {
        CACHE_TYPE defaultCacheType = CACHE_TYPE.FIXED_SOFT_REFERENCE;
        String cacheTypeString = fSystemConfiguration.getProperty(CACHE_TYPE_SYSTEM_PROP);
        if (cacheTypeString == null) {
            return defaultCacheType;
        }
        try {
            // valueOf is case-sensitive, so a value such as "fixed_weak_reference" throws and
            // lands in the catch.
            return CACHE_TYPE.valueOf(cacheTypeString);
        } catch (IllegalArgumentException ex) {
            fConstants.logger.error("Invalid '" + CACHE_TYPE_SYSTEM_PROP + "' system property value specified: "
                    + cacheTypeString + ". Supported cache types: " + Arrays.stream(CACHE_TYPE.values())
                            .map(CACHE_TYPE::name)
                            .collect(Collectors.joining(","))
                    + ". Using default cache type: " + defaultCacheType.name());
            return defaultCacheType;
        }
    }

}
