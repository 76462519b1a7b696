// Stand-in for the platform's security library: the tenant of this installation, from the
// system property tenantName.
package com.draleto.common.util.security;

public final class TenantHelper {

    private TenantHelper() {
    }

    public static String getTenantName() {
        return System.getProperty("tenantName");
    }
}
