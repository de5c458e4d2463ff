package com.zalvavio.foundation.concurrent;

import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.utils.fEnvironment;
import com.zalvavio.foundation.utils.fSystemConfiguration;

/**
 * Common constants
 */
public class Constants
{
    private static final long DEFAULT_SPIN_COUNT = 1L;
    private static final long DEFAULT_LOCK_WAIT = 500000L;

    public static final long SPIN_COUNT;

    public static final long LOCK_WAIT;

    public static final boolean sEnabled;

    static
    {
        boolean archReqMet = fEnvironment.getCoreSpin();
        // The CORE_SPIN setting overrides the environment's own detection.
        boolean coreSpin=fSystemConfiguration.getBoolean("CORE_SPIN", archReqMet);

        // CoreSpin flag is true, check to make sure we have enough processors
        // in the machine
        if(coreSpin)
        {
            // Kept when CORE_COUNT cannot be parsed as a number.
            int coreCount = 8;
            try
            {
                coreCount = fSystemConfiguration.getInt("CORE_COUNT", fEnvironment.getCoreCount());
            }
            catch(NumberFormatException e)
            {
                // ignore invalid types, will use default instead
            }

            // Spinning stays enabled only when the JVM sees at least coreCount processors.
            coreSpin = Runtime.getRuntime().availableProcessors() >= coreCount;

            // Not enough processors, so spinning is disabled
            if(!coreSpin)
            {
                final String m = "Environment:> Disabling Spin threads as there is not enough CPU cores detected. To obtain the best low latency result more than "
                        + coreCount
                        + " cores are needed, however if you wish to override this set -DCORE_COUNT=n where n is the desired number of cores";
                fConstants.logger.log(m);
                System.err.println(m);
            }

        }
        else
        {
            final String m = "Environment:> Disabling high performance threads due to CORE_SPIN not being set, if low latency is required please set -DCORE_SPIN=true";
            fConstants.logger.log(m);
            System.err.println(m);
        }

        boolean setSpinCount = true;
        boolean setLockWait = true;
        long spinCount = DEFAULT_SPIN_COUNT;
        long lockWait = DEFAULT_LOCK_WAIT;

        try
        {
            // A missing or non-numeric SPIN_COUNT throws NumberFormatException, which keeps the
            // default and leaves calibration on.
            spinCount = Long.parseLong(fSystemConfiguration.getProperty("SPIN_COUNT"));

            // if user supplied a value
            setSpinCount = false;
        }
        catch(NumberFormatException e)
        {
            /* ignore */ }

        try
        {
            // The property read here is SPIN_WAIT, although it sets LOCK_WAIT.
            lockWait = Long.parseLong(fSystemConfiguration.getProperty("SPIN_WAIT"));

            // if user supplied a value
            setLockWait = false;
        }
        catch(NumberFormatException e)
        {
            /* ignore */ }

        // If enough cores and no user values were supplied, calibrate the defaults
        if(coreSpin)
        {
            // Without spinning, the user values still apply, but no calibration runs.
            if(setSpinCount)
            {
                // try to calibrate spin count based on the machine
                // busy wait at least 10ms
                long busyWhile = System.nanoTime() + (DEFAULT_LOCK_WAIT * 20);
                // The deadline above is 500000 * 20 = 10,000,000 ns, that is 10 ms of counted loop
                // iterations.
                long count = 0;
                while(busyWhile > System.nanoTime())
                {
                    ++count;
                }

                final long loopCount = count;

                // now time a million calls to System.nanoTime()
                long start = System.nanoTime();

                for(int i = 0; i < 1000000; i++)
                {
                    System.nanoTime();
                }

                final long envSpinTime = System.nanoTime() - start;

                int mult = 2;

                // Scales loops-per-10ms by the cost of a million nanoTime calls. For example,
                // 200,000 loops and 15,000,000 ns give 3,000,000, which is doubled to 6,000,000.
                spinCount = (loopCount * envSpinTime) / 1000000;

                spinCount *= mult;

            }

            if(setLockWait)
            {
                // With spinning enabled, the default wait drops from 500000 to 1.
                lockWait = 1L;
            }
        }

        sEnabled = coreSpin;
        // The int cast truncates values outside the int range before the result widens back to
        // long.
        LOCK_WAIT = (int) lockWait;
        SPIN_COUNT = spinCount;
    }
}
