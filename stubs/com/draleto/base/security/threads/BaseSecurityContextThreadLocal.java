// Stand-in for the platform's security library: the security context and correlation id of the
// current thread.
package com.draleto.base.security.threads;

import com.draleto.base.model.BaseSecurityContext;

public final class BaseSecurityContextThreadLocal {

    private static final ThreadLocal<BaseSecurityContext> CONTEXT = new ThreadLocal<BaseSecurityContext>();
    private static final ThreadLocal<String> CORRELATION_ID = new ThreadLocal<String>();

    private BaseSecurityContextThreadLocal() {
    }

    public static BaseSecurityContext get() {
        return CONTEXT.get();
    }

    public static void set(BaseSecurityContext context) {
        CONTEXT.set(context);
    }

    public static String getCorrelationID() {
        return CORRELATION_ID.get();
    }

    public static void setCorrelationID(String correlationID) {
        CORRELATION_ID.set(correlationID);
    }
}
