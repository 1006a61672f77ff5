package com.oracle.determinations.cloud.runtime;

import com.oracle.determinations.util.logging.ActionCaptureServiceActionLogger;
import com.oracle.determinations.util.logging.ActionLogger;
import com.oracle.determinations.util.multitenant.TenantSingletons;

/**
 * A class that retrieves the tenant-specific action logger for the current tenant.
 */
public class MultiTenantActionLoggerRegistry {

    /**
     * Retrieve the current action logger from the current tenant.
     *
     * @return the tenant-specific action logger.
     */
    public ActionLogger getCurrentActionLogger() {
        // Looks up the singleton registered under ActionCaptureServiceActionLogger for the current
        // tenant. The cast fails if that singleton isn't an ActionLogger.
        ActionLogger result = (ActionLogger)
                TenantSingletons.getTenantSingleton(ActionCaptureServiceActionLogger.class);
        return result;
    }
}
