/*
 * Instrumentation plugin for batch contexts that enforces two site limits. When the Assess API
 * feature is off, a request is stopped once it reads a second case. When concurrency limiting is
 * on, such a request must take a permit from a process-wide ConcurrencyThrottle and return it when
 * the session is finalised. getInstance reads the current settings and builds a new configured
 * plugin sharing the static throttle. The throttle is created lazily, and a static listener keeps
 * its limits in step with changed properties until shutdown.
 */
package com.oracle.determinations.hub.runtime.cloud;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.model.CloudBatchAssessProperties;
import com.oracle.determinations.hub.model.Property;
import com.oracle.determinations.hub.runtime.monitor.HubRuntimeMonitor;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimePropertiesChangeEvent;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimePropertiesChangeListener;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimeShutdownListener;
import com.oracle.determinations.hub.service.ConfigPropertyService;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.server.instrumentation.BatchContextCasePreparedEvent;
import com.oracle.determinations.server.instrumentation.BatchContextSessionFinalisedEvent;
import com.oracle.determinations.server.plugins.instrumentation.BatchContextInstrumentationPlugin;
import com.oracle.determinations.server.plugins.instrumentation.BatchContextInstrumentationRegisterArgs;
import com.oracle.determinations.util.concurrency.ConcurrencyThrottle;
import com.oracle.determinations.util.plugins.instrumentation.InstrumentationEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CloudBatchContextInstrumentationPlugin implements BatchContextInstrumentationPlugin {

    private static final Logger LOGGER = LogManager.getLogger( CloudBatchContextInstrumentationPlugin.class );

    /**
     * Shared by every plugin instance; getBatchConcurrencyThrottle creates it on first use, and
     * the change listener retunes it later.
     */
    private static ConcurrencyThrottle BATCH_CONCURRENCY_THROTTLE;
    private static CloudBatchRuntimeProperiesChangeListener RUNTIME_PROPERTIES_CHANGE_LISTENER;

    /**
     * Synchronized on the class, so concurrent first calls create one throttle and register the
     * listeners once. If initialisation throws, the field is reset to null, null is returned, and
     * a later call tries again.
     */
    private static final synchronized ConcurrencyThrottle getBatchConcurrencyThrottle() {

	if (BATCH_CONCURRENCY_THROTTLE == null) {
	    try {
		LOGGER.debug( "Initialising concurrency throttle for Batch Assess service" );
		CloudBatchAssessProperties props = ServiceLocator.getInstance().getConfigPropertyService()._getCloudBatchAssessProperties();
		int processMax = props.getConcurrentProcessingMax();
		int queuedMax = props.getConcurrentQueuedMax();
		// These two limits are the values the listener later updates through
		// setMaximumPermitsGranted and setMaximumPermitsRequested.
		BATCH_CONCURRENCY_THROTTLE = new ConcurrencyThrottle( processMax, queuedMax );

		LOGGER.debug( "Attaching runtime properties change listener for concurrency throttle" );
		RUNTIME_PROPERTIES_CHANGE_LISTENER = new CloudBatchRuntimeProperiesChangeListener();
		HubRuntimeMonitor.getInstance().addCloudPropertiesChangeListener( RUNTIME_PROPERTIES_CHANGE_LISTENER );

		// On shutdown, removes the properties listener registered just above, so the monitor stops
		// calling it.
		HubRuntimeMonitor.getInstance().addShutdownListener( new HubRuntimeShutdownListener() {
		    public void shutdown() {
			HubRuntimeMonitor.getInstance().removeCloudPropertiesChangeListener( RUNTIME_PROPERTIES_CHANGE_LISTENER );

			LOGGER.debug( "Removed runtime properties change listener" );
		    }
		} );
	    } catch (HubRuntimeException ex) {
		LOGGER.warn( "Could not initialise concurrency throttle for Batch Assess service. Continuing without it" );
		BATCH_CONCURRENCY_THROTTLE = null;
	    }
	}

	return BATCH_CONCURRENCY_THROTTLE;
    }

    /**
     * Fixed at construction. The no-argument constructor sets both to false with no throttle, so
     * that instance stops any request that reads a second case.
     */
    private final boolean batchAssessAPIEnabled;
    private final boolean batchConcurrencyLimitEnabled;

    private final ConcurrencyThrottle concurrencyThrottle;
    /**
     * Records whether this instance holds a permit, so it acquires at most once and releases only
     * what it took.
     */
    private boolean throttled;

    public CloudBatchContextInstrumentationPlugin() {
	this.batchAssessAPIEnabled = false;
	this.batchConcurrencyLimitEnabled = false;
	this.concurrencyThrottle = null;
    }

    public CloudBatchContextInstrumentationPlugin(boolean batchAssessAPIEnabled, boolean batchConcurrencyLimitEnabled, ConcurrencyThrottle concurrencyThrottle) {
	this.batchAssessAPIEnabled = batchAssessAPIEnabled;
	this.batchConcurrencyLimitEnabled = batchConcurrencyLimitEnabled;
	this.concurrencyThrottle = concurrencyThrottle;
    }

    public BatchContextInstrumentationPlugin getInstance(BatchContextInstrumentationRegisterArgs args) {
	try {
	    ConfigPropertyService service = ServiceLocator.getInstance().getConfigPropertyService();

	    // Settings are read on each call, so a changed feature set or limit affects only instances
	    // created afterwards.
	    boolean batchAssessAPIEnabled = service._getHubFeatureSet().isEnabledAssessAPI();
	    boolean batchConcurrencyLimitEnabled = service._getCloudBatchAssessProperties().isConcurrentLimitEnabled();
	    ConcurrencyThrottle throttle = getBatchConcurrencyThrottle();

	    return new CloudBatchContextInstrumentationPlugin( batchAssessAPIEnabled, batchConcurrencyLimitEnabled, throttle );
	} catch (Exception ex) {
	    LOGGER.error( "Could not initialise '" + CloudBatchContextInstrumentationPlugin.class.getSimpleName() + "': " + ex.getMessage() );
	    throw new RuntimeException( "Could not initialise '" + CloudBatchContextInstrumentationPlugin.class.getSimpleName() + "'", ex );
	}
    }

    public void log(Object sender, InstrumentationEvent event) {
	if (event instanceof BatchContextCasePreparedEvent) {
	    BatchContextCasePreparedEvent caseEvent = (BatchContextCasePreparedEvent) event;
	    // Checks start at the second case: casesRead of 1 passes untouched, while 2 or more
	    // applies the licensing or concurrency rule.
	    if (caseEvent.getBatchSession() != null && caseEvent.getBatchSession().getCasesRead() > 1) {
		if (!batchAssessAPIEnabled) {
		    LOGGER.debug( "Interrupting process as site is not configured to allow multiple cases" );
		    throw new RuntimeException( "The current site configuration prevents processing more than one case in each request. Consult Oracle Policy Automation licensing information for more details." );
		} else if (batchConcurrencyLimitEnabled && concurrencyThrottle != null) {
		    if (!throttled) {
			try {
			    // A false result means the limits are reached; no permit is held, so throttled
			    // stays false. An interruption while waiting is turned into a runtime failure.
			    if (!concurrencyThrottle.acquirePermit()) {
				// Too many concurrent requests. Terminate with error
				throw new RuntimeException( "Too many Batch Assess API calls are already running." );
			    } else {
				throttled = true;
			    }
			} catch (InterruptedException ex) {
			    LOGGER.error( "Unexpected interruption while waiting for concurrency permit: " + ex.getMessage() );
			    throw new RuntimeException( "Unexpected interruption while waiting for concurrency permit", ex );
			}
		    } else {
			// Already throttled. No need to re-acquire permit
		    }
		}
	    }
	} else if (event instanceof BatchContextSessionFinalisedEvent) {
	    // A permit is released only if this instance took one. Resetting throttled stops a
	    // repeated finalise event from releasing twice.
	    if (concurrencyThrottle != null && throttled) {
		// Throttle was enabled previously - release the permit
		concurrencyThrottle.releasePermit();
		throttled = false;
	    }
	}
    }

    /**
     * Static, so it touches only the static throttle. Events arriving before the throttle exists
     * are ignored, and properties other than the two limits are skipped.
     */
    private static final class CloudBatchRuntimeProperiesChangeListener implements HubRuntimePropertiesChangeListener {
	public void notify(HubRuntimePropertiesChangeEvent event) {
	    if (BATCH_CONCURRENCY_THROTTLE != null) {
		for (Property p : event.getProperties()) {
		    if (p.getName().equals( "cloud_batch_concurrent_proc_max" )) {
			BATCH_CONCURRENCY_THROTTLE.setMaximumPermitsGranted( p.getIntegerValue() );
		    } else if (p.getName().equals( "cloud_batch_concurrent_queue_max" )) {
			BATCH_CONCURRENCY_THROTTLE.setMaximumPermitsRequested( p.getIntegerValue() );
		    }
		}
	    }
	}

    }

}
