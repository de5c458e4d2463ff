package com.zalvavio.foundation.logger.storelogger;

import com.zalvavio.foundation.fConstants;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * Enum for the different levels of logging for the store
 */
public enum StoreLogConfigLevel {
    /**
     * Declaration order fixes the ordinals that getLevel(int) accepts: 0 is TRACE, 1 is INFO, 2 is
     * OFF. Reordering changes what stored integers mean.
     */
    TRACE, INFO, OFF;

    /**
     * converts a string trace level to the enum
     * 
     * @param traceLogLevel  - a string representing the enum
     * @return - the StoreLogConfigLevel
     * @throws IllegalArgumentException
     *             if invalid traceLogLevel
     */
    public static StoreLogConfigLevel getLevel(String traceLogLevel) {
        try {
            // Matching is exact and case-sensitive. A null name throws NullPointerException, which
            // this catch does not handle.
            return valueOf(traceLogLevel);
        } catch (IllegalArgumentException e) {
            String errorMsg = "Invalid trace log level specified: "
                    + traceLogLevel + ". Valid trace log level values: "
                    + Arrays.stream(values()).map(Enum::name)
                            .collect(Collectors.joining(", "));
            fConstants.logger.error(errorMsg);
            throw new IllegalArgumentException(errorMsg);
        }
    }

    /**
     * converts an int trace level to the enum
     * 
     * @param traceLogLevel  - an integer representing the enum
     * @return - the StoreLogConfigLevel
     * @throws IllegalArgumentException
     *             if invalid traceLogLevel
     */
    public static StoreLogConfigLevel getLevel(int traceLogLevel) {
        StoreLogConfigLevel[] values = StoreLogConfigLevel.values();
        // The range is checked before indexing, so an out-of-range number gets an error listing
        // the valid values instead of ArrayIndexOutOfBoundsException.
        if (traceLogLevel < 0 || traceLogLevel >= values.length) {
            String errorMsg = "Invalid trace log level specified: "
                    + traceLogLevel + ". Valid trace log level values: "
                    + Arrays.stream(values()).map(x -> x.ordinal() + " - " + x.name())
                            .collect(Collectors.joining(", "));
            fConstants.logger.error(errorMsg);
            throw new IllegalArgumentException(errorMsg);
        }
        return values[traceLogLevel];
    }
    
}
