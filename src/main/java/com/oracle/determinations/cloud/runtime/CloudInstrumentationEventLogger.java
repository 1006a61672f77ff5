package com.oracle.determinations.cloud.runtime;

import com.oracle.determinations.util.StaticExecutor;
import com.oracle.determinations.util.configuration.RuntimeConfigurationProvider;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.multitenant.OPACloudTenancy;
import com.oracle.determinations.util.multitenant.RequestContext;
import com.oracle.determinations.util.multitenant.TenancyProvider;
import com.oracle.determinations.util.multitenant.Tenant;

import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class handles logging of instrumentation events.  The main purpose of
 * this class is to forward logged entries to the underlying cloud backplane.
 *
 */
public class CloudInstrumentationEventLogger {

	/** Class logger. */
	private static Logger logger 
		= LogManager.getLogger(CloudInstrumentationEventLogger.class);

	/** Tenant for which this logger is logging statistics. */
	private final Tenant tenant;

	/** Queue of messages to be logged. */
    private BlockingQueue<JSONObject> logQueue;

    /** Runtime configuration provider for the tenant. */
    private RuntimeConfigurationProvider provider;

    /**
     * Create an instrumentation logger for a tenant.
     * 
     * @param t the tenant.
     */
    public CloudInstrumentationEventLogger(Tenant t) {
        this.logQueue = new LinkedBlockingQueue<JSONObject>();
        this.provider = null;
        this.tenant = t;
        
        TenancyProvider tenancyProvider
            = OPACloudTenancy.getTenancyProvider();
        
        // A tenancy provider must be registered before the first logger is built.
        provider = tenancyProvider.getRuntimeConfigurationForTenant(tenant.getName());

        //TODO do we need to cancel the task if it is no longer needed?
        StaticExecutor.getScheduledExecutor().scheduleWithFixedDelay(new Runnable() {
        	
            // The first flush runs 7 seconds after construction, and each later one 7 seconds
            // after the previous flush finishes.
            @Override
            public void run() {
                
                // Each flush runs under this tenant's request context. The finally block ends that
                // context even when sending fails.
                RequestContext.startRequestContext(tenant);
                
                try {
                    // every 7 seconds, drain the queue and send its contents
                    ArrayList<JSONObject> events =
                        new ArrayList<JSONObject>();
                    
                    // Takes everything queued so far. Events added during the send wait for the
                    // next run.
                    logQueue.drainTo(events);
                    
                    if (!events.isEmpty()) {
                        try {
                            JSONArray items = new JSONArray(events.toArray(new JSONObject[events.size()]));                    
                            provider.getBackplaneClient().sendEvents(items);
    
                        }
                        catch (Exception ex) {
                            // Send failures are only logged and the drained batch is dropped.
                            // Catching here also keeps one failure from stopping the fixed-delay
                            // task for good.
                            logger.error("Error trying to send instrumentation events", ex);
                        }
                    }
                }
                finally {
                    RequestContext.completeRequestContext();
                }
            }
        }, 7, 7, TimeUnit.SECONDS);
    }

    
    /**
     * Check this logger is enabled.
     * 
     * @return {@code true} if the logger is active, {@code false} if logging
     *                      should not occur.
     */
    public boolean isEnabled() {
        
        // Without a provider nothing is logged.
        return (provider != null) && provider.getRuntimeConfiguration().isDeploymentStatsEnabled();
    }
    
    /**
     * Queue a statistics event if this logger is enabled.
     * 
     * @param event log event.
     */
    public void logStatsEvent(JSONObject event) {
        if (isEnabled()) {
            // The "__" marker separates stats entries ("S") from hub log entries ("L") in the
            // shared queue. The caller's object is changed in place.
            event.put("__", "S");
            logQueue.add(event);
        }
    }
    
    public void sendHubLogEntry(JSONObject logEntry) {
        // Log entries are queued whether or not deployment stats are enabled.
        logEntry.put("__", "L");
        logQueue.add(logEntry);
    }

}
