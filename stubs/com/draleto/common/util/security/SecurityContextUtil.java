// Stand-in for the platform's security library: gives this thread a fresh security context and
// correlation id.
package com.draleto.common.util.security;

import com.draleto.base.model.BaseSecurityContext;
import com.draleto.base.security.threads.BaseSecurityContextThreadLocal;

import java.util.UUID;

public final class SecurityContextUtil {

    private SecurityContextUtil() {
    }

    public static void resetSecurityContext() {
        BaseSecurityContextThreadLocal.set(new BaseSecurityContext());
        BaseSecurityContextThreadLocal.setCorrelationID(UUID.randomUUID().toString());
    }
}
