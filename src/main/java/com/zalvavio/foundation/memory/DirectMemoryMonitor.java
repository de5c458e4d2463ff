/*
 * Tracks how much of the JVM's direct (off-heap) buffer memory is in use against a limit. The
 * limit comes from the last -XX:MaxDirectMemorySize JVM argument, and falls back to the given max
 * heap size when that flag is absent or can't be parsed. The warning threshold is that limit times
 * warningFraction. usedDirect stays 0 until update() copies the current figure from the platform's
 * "direct" buffer pool bean, so update() must run before isThresholdExeeded, getFree or
 * getUsedDirectMemory show real use.
 */
package com.zalvavio.foundation.memory;

import com.zalvavio.foundation.fConstants;

import java.lang.management.BufferPoolMXBean;
import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.Optional;

public class DirectMemoryMonitor {

    private final long warningUsedThreshold;

    private final long totalDirectMemory;

    private long usedDirect;

    BufferPoolMXBean directMemPool;

    public DirectMemoryMonitor(final float warningFraction, final long maxHeapMemory) {
        this.totalDirectMemory = getTotalDirectMemory(maxHeapMemory);
        // For example, a 1024 MB limit with a fraction of 0.8 gives a threshold of about 819 MB;
        // the multiplication is done in float before the cast truncates it.
        this.warningUsedThreshold = (long) (totalDirectMemory * warningFraction);
        this.usedDirect = 0;
        // update() reads from the pool found here, so it relies on a pool named "direct" being
        // present.
        final List<BufferPoolMXBean> pools = ManagementFactory.getPlatformMXBeans(BufferPoolMXBean.class);
        for (final BufferPoolMXBean pool : pools) {
            if ("direct".equals(pool.getName())) {
                this.directMemPool = pool;
                break;
            }
        }
    }

    private static long getTotalDirectMemory(final long maxHeapMemory) {
        long totalMemory = maxHeapMemory;
        List<String> jvmArgs = ManagementFactory.getRuntimeMXBean().getInputArguments();
        final Optional<String> directMemoryArgValue = jvmArgs.stream()
                .filter(arg -> arg.contains("-XX:MaxDirectMemorySize"))
                .reduce((first, second) -> second);

        if (directMemoryArgValue.isPresent()) {
            String directMemoryArg = directMemoryArgValue.get();
            try {
                // This receives the whole argument, such as "-XX:MaxDirectMemorySize=512m"; if the
                // text can't be parsed as a number, the catch below restores the heap-size
                // default.
                totalMemory = convertToByte(directMemoryArg);
                fConstants.logger.info("Setting the max direct memory -XX:MaxDirectMemorySize " + (totalMemory / (1024l * 1024l)) + "M");
            } catch (NumberFormatException e) {
                totalMemory = maxHeapMemory;
                fConstants.logger.info("value is not set in the right format. It is currently set to " + (totalMemory / (1024l * 1024l))
                        + "MSetting max direct to max heap" + (maxHeapMemory / (1024l * 1024l)) + "M");
            }
        } else {
            fConstants.logger.info("Setting the max direct memory as max heap memory  " + ((maxHeapMemory / (1024l * 1024l))) + "M");
        }

        return totalMemory;
    }

    boolean isThresholdExeeded() {
        // Use exactly at the threshold counts as exceeded.
        return this.usedDirect >= this.warningUsedThreshold;
    }

    long getFree() {
        return totalDirectMemory - usedDirect;
    }

    long getUsedDirectMemory() {
        return this.usedDirect;
    }

    void update() {
        this.usedDirect = this.directMemPool.getMemoryUsed();
    }

    public long getMax() {
        return this.totalDirectMemory;
    }

    /**
     * The M or m is case-insensitive, and specifies megabytes. The G or g is case-insensitive, and specifies gigabytes. The T or t is case-insensitive, and specifies terabytes.
     */
    static long convertToByte(String s) {
        // Worked example: "-XX:MaxDirectMemorySize=512m" is uppercased, c becomes 'M', the text
        // between '=' and the last character gives 512, and the result is 512 * 1024 * 1024 =
        // 536870912 bytes.
        long result;
        // Stays 0 for purely numeric input, so the switch falls through to default and returns the
        // number as bytes.
        char c=0;
        if (isNumeric(s)) {
            result = Long.parseLong(s);
        } else {
            s = s.toUpperCase();
            c = s.charAt(s.length() - 1);

            // a value without a unit suffix is already in bytes
            if (Character.isDigit(c)) {
                result = Long.parseLong(s.substring(s.indexOf("=") + 1));
            } else {
                result = Long.parseLong(s.substring(s.indexOf("=") + 1, s.length() - 1));
            }
        }
        // Any suffix letter other than K, M, G or T also reaches default, so the parsed number is
        // returned without scaling.
        switch (c) {
            case 'K':
                return result * 1024l;
            case 'M':
                return result * 1024l * 1024l;
            case 'G':
                return result * 1024l * 1024l * 1024l;
            case 'T':
                return result * 1024l * 1024l * 1024l * 1024l;
            default:
                return result;
        }
    }

    private static boolean isNumeric(String s) {
        return s.matches("-?\\d+(\\.\\d+)?");
    }
}
