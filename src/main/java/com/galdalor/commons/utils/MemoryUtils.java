package com.galdalor.commons.utils;

/**
 * Reports the memory and processors of the running Java virtual machine, for statistics pages.
 */
public final class MemoryUtils {

    /**
     * 1024 * 1024 = 1,048,576 bytes.
     */
    private static final long MEGABYTE = 1024L * 1024L;

    private MemoryUtils() {
    }

    /**
     * @return the free memory of the heap as currently sized, e.g. "120 MB"
     */
    public static String getFreeMemory() {
        return toMegabytes(Runtime.getRuntime().freeMemory());
    }

    /**
     * @return the most memory the virtual machine will try to use
     */
    public static String getMaxMemory() {
        // The runtime reports Long.MAX_VALUE when there is no limit, which prints as 8796093022207
        // MB.
        return toMegabytes(Runtime.getRuntime().maxMemory());
    }

    /**
     * @return the memory the heap currently holds, used and free
     */
    public static String getTotalMemory() {
        return toMegabytes(Runtime.getRuntime().totalMemory());
    }

    /**
     * @return the number of processors available to the virtual machine
     */
    public static int getAvailableProcessors() {
        return Runtime.getRuntime().availableProcessors();
    }

    private static String toMegabytes(long bytes) {
        // Integer division truncates. For example, 1,572,863 bytes gives "1 MB", and anything
        // below 1,048,576 bytes gives "0 MB".
        return (bytes / MEGABYTE) + " MB";
    }
}
