package com.zalvavio.foundation.base;

public class fStatsManager {
    public static boolean useStats = false;
    private static final fStatsManager myInstance = new fStatsManager();

    /**
     * Column indices into each row: 0 holds the last value, sMin the minimum, sMax the maximum.
     */
    public static final int sMin = 1;
    public static final int sMax = 2;

    /** Time taken in the selector */
    public static final int sSelectorTime = 0;
    /**
     * Row indices (sSelectorTime to sFanoutTime) are a separate axis from the sMin/sMax column
     * indices.
     */
    public static final int sReadStart = 1;
    /** Duration of reading from a channel */
    public static final int sReadTime = 2;
    /** Duration of processing a message */
    public static final int sProcessTime = 3;
    /** Duration of the fanout */
    public static final int sFanoutTime = 4;

    public static fStatsManager getInstance() {
        return myInstance;
    }

    /** Update the current statistic
     * @param stat the idx to use
     */
    public static void update(int stat, long time) {
        // Min starts at Long.MAX_VALUE and max at Long.MIN_VALUE, so the first update sets both.
        if (myInstance.mystats[stat][sMin] > time) myInstance.mystats[stat][sMin] = time;
        if (myInstance.mystats[stat][sMax] < time) myInstance.mystats[stat][sMax] = time;
        myInstance.mystats[stat][0] = time;
    }

    private final int sMaximum = 5;
    /**
     * One row per stat index 0 to 4; any other index throws ArrayIndexOutOfBoundsException.
     */
    private long mystats[][] = new long[sMaximum][3];
    /** Return the timers */
    public static long[][] getTimers() {
        // Returns the live array, not a copy.
        return myInstance.mystats;
    }
    private fStatsManager() {
        for (int i = 0; i < sMaximum; i++) {
            mystats[i][sMin] = Long.MAX_VALUE;
            mystats[i][sMax] = Long.MIN_VALUE;
        }
    }
}
