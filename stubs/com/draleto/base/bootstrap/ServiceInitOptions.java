// Stand-in for the platform's service bootstrap: the retry settings of the start-up checks,
// from the system properties retryIntervalInSeconds (default 5) and maxRetry (default 3).
package com.draleto.base.bootstrap;

public class ServiceInitOptions {

    public int getRetryIntervalInSeconds() {
        return Integer.getInteger("retryIntervalInSeconds", 5);
    }

    public int getMaxRetry() {
        return Integer.getInteger("maxRetry", 3);
    }
}
