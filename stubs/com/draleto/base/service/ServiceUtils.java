// Stand-in for the platform's service registry: one instance of each service client, and the
// retry loop of the readiness checks.
package com.draleto.base.service;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public final class ServiceUtils {

    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<Class<?>, Object>();

    private ServiceUtils() {
    }

    public static <T> T getService(Class<T> type) {
        return type.cast(SERVICES.computeIfAbsent(type, key -> {
            try {
                return key.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create the service " + key.getName(), e);
            }
        }));
    }

    /**
     * Runs the check up to maxRetry times, sleeping the interval after each failure, and tells
     * whether it once succeeded.
     */
    public static boolean retry(int retryIntervalInSeconds, int maxRetry, Callable<?> check) {
        for (int i = 0; i < maxRetry; i++) {
            try {
                check.call();
                return true;
            } catch (Exception e) {
                try {
                    TimeUnit.SECONDS.sleep(retryIntervalInSeconds);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
        return false;
    }
}
