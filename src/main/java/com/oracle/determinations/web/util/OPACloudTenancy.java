/*
 * Keeps one static tenancy provider shared by every caller in the process.
 */
package com.oracle.determinations.web.util;

import com.oracle.determinations.util.multitenant.Tenant;

public class OPACloudTenancy {
    static TenancyProvider tenancyProvider;

    public static TenancyProvider getTenancyProvider() {
        return tenancyProvider;
    }

    public static void setTenancyProvider(TenancyProvider tenancyProvider) {
        OPACloudTenancy.tenancyProvider = tenancyProvider;
        // Multitenancy is activated only when a non-null provider is set; passing null hands false
        // to Tenant.
        Tenant.activateMultitenancy(tenancyProvider != null);
    }
}
