// Plain stand-in for the platform's HBase helper: no HBase server runs here, so it is always alive
// and has nothing to clean up.
package com.draleto.common.hbase;

public final class HBaseHelper {

    private HBaseHelper() {
    }

    public static boolean isAlive(int retryIntervalInSeconds, int maxRetry) {
        return true;
    }

    public static void cleanup() {
    }
}
