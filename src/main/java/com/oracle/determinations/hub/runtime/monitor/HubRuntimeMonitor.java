/*
 * Keeps one monitor per tenant that watches for hub configuration changes and passes them to
 * registered listeners. Each refresh first decides what to check: lists that just got their first
 * listener, changed timestamps in the memcached messages, or everything when memcached could not
 * be polled. It then pushes updates through the runtime configuration service and reads the
 * flagged data from the database over one borrowed connection. Only after that does it apply log
 * settings and fire listeners with what differs from the last stored state. Adding a listener
 * starts the background thread, and removing the last counted listener stops it.
 */
package com.oracle.determinations.hub.runtime.monitor;

import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.DataServiceMeta;
import com.oracle.determinations.hub.model.IdentityManagement;
import com.oracle.determinations.hub.model.Property;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimeDataServiceChangeEvent;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimeDataServiceChangeListener;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimeFeatureSetChangeEvent;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimeFeatureSetChangeListener;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimePropertyChangeEvent;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimePropertyChangeListener;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimeIdentityManagerChangeEvent;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimeIdentityManagerChangeListener;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimeMonitorHeartbeatEvent;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimeMonitorHeartbeatListener;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimePropertiesChangeEvent;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimePropertiesChangeListener;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimeSSLCertificateChangeEvent;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimeSSLCertificateChangeListener;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimeSSLPrivateKeyChangeEvent;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimeShutdownListener;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimeUserEvent;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimeUserListener;
import com.oracle.determinations.hub.service.IdentityManagementService;
import com.oracle.determinations.hub.service.RuntimeConfigurationService;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.model.HubFeatureSet;
import com.oracle.determinations.hub.storage.ConfigPropertyDAO;
import com.oracle.determinations.hub.storage.DataServiceDAO;
import com.oracle.determinations.hub.storage.MemcachedDAO;
import com.oracle.determinations.hub.storage.RulebaseDAO;
import com.oracle.determinations.hub.storage.SSLPrivateKeyDAO;
import com.oracle.determinations.hub.storage.SSLPublicCertificateDAO;
import com.oracle.determinations.hub.storage.StorageLocator;
import com.oracle.determinations.hub.storage.jdbc.ConnectionFactory;
import com.oracle.determinations.hub.storage.jdbc.JDBCStrategy;
import com.oracle.determinations.util.logging.ActionCaptureServiceActionLogger;
import com.oracle.determinations.util.multitenant.Tenant;
import com.oracle.determinations.util.multitenant.TenantSingletons;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Vector;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;

/**
 * The add and remove methods are synchronized on the monitor. refresh reads the first-run flags,
 * the stored metadata and the property maps, which are volatile so that threads calling the add
 * methods see the values refresh wrote.
 */
public final class HubRuntimeMonitor {

    private static final Logger log = LogManager.getLogger(HubRuntimeMonitor.class);

    /**
     * The property set fetched whenever properties are checked. refresh uses log_level,
     * db_message_log_enabled, the memcached_* names and the three hub config keys directly, and
     * tells the properties listeners of a change in any of them. Removing one of those names here
     * silently disables its handling.
     */
    private static final String[] propertyNames;
    /**
     * Handed to each HubRuntimeMonitorRunnable that startMonitorThread creates; no other code here
     * reads it.
     */
    private static final int SLEEP_TIME_PER_MONITOR = 7000;

    /**
     * These zero-length arrays serve as type hints for toArray and as the snapshots used when
     * refresh finds nothing to check. That branch then allocates nothing, and the length checks in
     * the fire methods skip notification.
     */
    private static final HubRuntimePropertiesChangeListener[] EMPTY_PROPERTIES_CHANGE_LISTENERS = new HubRuntimePropertiesChangeListener[0];
    private static final HubRuntimeDataServiceChangeListener[] EMPTY_DATA_SERVICE_CHANGE_LISTENERS = new HubRuntimeDataServiceChangeListener[0];
    private static final HubRuntimeSSLCertificateChangeListener[] EMPTY_SSL_CERTIFICATE_CHANGE_LISTENERS = new HubRuntimeSSLCertificateChangeListener[0];
    private static final HubRuntimeMonitorHeartbeatListener[] EMPTY_MONITOR_HEARTBEAT_LISTENERS = new HubRuntimeMonitorHeartbeatListener[0];
    private static final HubRuntimeIdentityManagerChangeListener[] EMPTY_IDM_CHANGE_LISTENERS = new HubRuntimeIdentityManagerChangeListener[0];

    static {
        // The first three names are the only ones starting with runtime_, which is the prefix
        // addDisablePropertiesListener's adapter filters on. The last three before
        // db_message_log_enabled are the keys copied into hubConfigProps.
        propertyNames = new String[]{
                "runtime_disabled_for_sessions",
                "runtime_disabled_for_users",
                "runtime_enabled_for_employees",
                "log_level",
                "memcached_enabled",
                "memcached_serverList",
                "memcached_keyPrefix",
                "web_service_api_status",
                "log_billingId",
                "log_instanceId",
                "log_trackingHost",
                "det_server_request_validation",
                "det_server_response_validation",
                "file_attach_max_mb_single",
                "file_attach_max_mb_total",
                "file_attach_name_max_chars",
                "det_server_batch_request_max_mb",
                "det_server_soap_action_pattern",
                "det_server_cors_whitelist",
                "cloud_batch_concurrent_limit_enabled",
                "cloud_batch_concurrent_proc_max",
                "cloud_batch_concurrent_queue_max",
                "interview_timeout_warning_enabled",
                "interview_cors_whitelist",
                "deployment_stats_logging_interval",
                "deployment_stats_cases_per_interaction",
                "wsc_req_timeout_for_metadata",
                "osvc_allow_duplicate_emails",
                "osvc_asynchronous_checkpoints",
                "osvc_connect_api_version",
                "osvc_req_timeout_for_metadata",
                "osvc_req_timeout_for_enum_values",
                "osvc_max_enum_list_length",
                "hub_cors_whitelist",
                "clamd_location",
                "opa_app_version",
                "db_message_log_enabled"
        };
    }

    /**
     * Milliseconds shutdownMonitorThread waits in Thread.join, 30000 ms being 30 seconds. If the
     * thread is still alive after that, a warning is logged and the thread fields are cleared
     * anyway.
     */
    private static final long SHUTDOWN_TIMEOUT = 30000L;

    /**
     * Set once in the constructor; only getTenant reads it.
     */
    private final Tenant tenant;

    private Thread monitorThread = null;
    /**
     * A non-null runnable is what marks the monitor as started. startMonitorThread tests this
     * field, not monitorThread, and shutdownMonitorThread clears both.
     */
    private HubRuntimeMonitorRunnable monitorRunnable = null;

    /**
     * Supplies a fresh connection for each database pass in refresh; that connection is closed by
     * try-with-resources at the end of the pass.
     */
    private ConnectionFactory jndiConnectionFactory;
    /**
     * Holds the one connection borrowed for the current pass. The DAOs are built once over this
     * object, so each pass swaps the connection inside it instead of creating new DAOs, and
     * clearConnection empties it afterwards.
     */
    private ProvidedConnectionFactory connFactory = new ProvidedConnectionFactory();
    /**
     * Null until the first refresh calls setupMemcachedConnection; static shutdown checks for that
     * null.
     */
    private MemcachedDAO memcachedDAO;
    private ConfigPropertyDAO propertyDAO;
    private DataServiceDAO dataServiceDAO;
    private SSLPublicCertificateDAO sslCertificateDAO;
    private SSLPrivateKeyDAO sslPrivateKeyDAO;
    private RulebaseDAO rulebaseDAO;
    /**
     * Resolved from ServiceLocator when the monitor is constructed. refresh pushes deployments,
     * data services, keystores, configuration and users through it.
     */
    private RuntimeConfigurationService runtimeConfigService = ServiceLocator.getInstance().getRuntimeConfigurationService();

    /**
     * The metadata fields start as DataServiceMeta.EMPTY. Because of that, the first non-empty
     * data service read differs from the stored value and is reported as added, event type 1.
     */
    private volatile DataServiceMeta dsMeta = DataServiceMeta.EMPTY;
    private volatile DataServiceMeta sslMeta = DataServiceMeta.EMPTY;
    private volatile DataServiceMeta keyMeta = DataServiceMeta.EMPTY;
    /**
     * Null until a log_level property is read. updateLogLevel treats a null old value as "never
     * set".
     */
    private volatile String logLevel = null;
    /**
     * Starts true, so a first read that yields enabled calls nothing. Only a change to false
     * reaches the customer logging service.
     */
    private volatile boolean dbLoggingEnabled = true;
    /**
     * Replaced as a whole on each properties read and never changed in place. The unmodifiable
     * view handed out by addHubConfigPropsListener therefore stays a consistent snapshot of the
     * moment it was returned.
     */
    private volatile Map<String, Property> hubConfigProps = new HashMap<>();
    /**
     * Every property of propertyNames as last read, for the listeners of the properties outside
     * the three hub config keys; replaced as a whole like hubConfigProps.
     */
    private volatile Map<String, Property> properties = new HashMap<>();
    /**
     * Null until the first identity management read. While it is null, refresh fires the identity
     * listeners without comparing values.
     */
    private volatile Map<String, Property> idmProps;
    /**
     * Null until an identity management read finishes. addIdentityManagementChangeListener can
     * therefore return null when the thread was already running and no read has happened yet.
     */
    private volatile IdentityManagement identityManagement;

    /**
     * Each add method sets its flag when its list was empty. refresh copies the flags into its
     * check booleans, so a new kind of listener gets a database read in the next cycle without any
     * memcached signal, and the finally block of every refresh clears them.
     */
    private volatile boolean firstRunInterviewListener;
    private volatile boolean firstRunWebServiceListener;
    private volatile boolean firstRunPropertiesListener;
    private volatile boolean firstRunDataServiceListener;
    private volatile boolean firstRunSSLCertificateListener;
    private volatile boolean firstRunFeatureSetListener;
    private volatile boolean firstRunIdmListener;

    /**
     * Holds the last timestamp seen for each memcached message. Each starts null, so the first
     * value seen always counts as a change. Any different value counts, not only a larger one.
     */
    private Long memPropertyTS = null;
    private Long memRulebaseInsertTS = null;
    private Long memRulebaseUpdateTS = null;
    private Long memRulebaseRemoveTS = null;
    private Long memRulebaseCompatTS = null;

    private Long memDataServiceTS = null;
    private Long memSSLCertificateTS = null;
    private Long memSSLPrivateKeyTS = null;

    private Long memRuntimeUserChangeTS = null;
    private Long memIdentityManagementChangeTS = null;

    /**
     * Vector lists are synchronized on their own. refresh copies them to arrays before notifying,
     * so listeners added or removed during a notification do not affect the pass in progress.
     */
    private List<HubRuntimeDataServiceChangeListener> dataServiceListeners = new Vector<>();
    private List<HubRuntimeSSLCertificateChangeListener> sslCertificateListeners = new Vector<>();
    private List<HubRuntimeMonitorHeartbeatListener> heartbeatListeners = new Vector<>();
    /**
     * Receive change events only for hub_cors_whitelist, clamd_location and opa_app_version. The
     * feature set adapters are kept on this list.
     */
    private List<HubRuntimePropertiesChangeListener> hubConfigPropsListeners = new Vector<>();
    /** Told of every changed property of propertyNames; counted with hubConfigPropsListeners. */
    private List<HubRuntimePropertiesChangeListener> propertiesListeners = new Vector<>();
    private List<HubRuntimeIdentityManagerChangeListener> idmChangeListeners = new Vector<>();
    /**
     * Only changed under the monitor's lock in addShutdownListener. These listeners neither start
     * the thread nor count toward keeping it running.
     */
    private List<HubRuntimeShutdownListener> shutdownListeners = new ArrayList<>();

    private HubRuntimeMonitor(Tenant tenant, ConnectionFactory connFactory) {
        this.tenant = tenant;
        // A null factory fails here with NullPointerException rather than at the first refresh;
        // the tenant is not checked.
        this.jndiConnectionFactory = Objects.requireNonNull(connFactory);
    }

    public static HubRuntimeMonitor getInstance() {
        log.debug("HubRuntimeMonitor getInstance() called");

        // Which monitor is returned, and whether one is created, is up to TenantSingletons.
        return TenantSingletons.getTenantSingleton(HubRuntimeMonitor.class);
    }

    /**
     * Creates a monitor for the given tenant using the tenant's connection factory.
     */
    public HubRuntimeMonitor(Tenant t) {
        // A null factory returned by the locator is rejected by requireNonNull in the private
        // constructor.
        this(t, ServiceLocator.connectionFactoryForTenant(t));
    }

    /*
     * Creates a single tenant monitor with the specified ConnectionFactory and registers it
     * as the tenant singleton returned by getInstance().
     */
    public static HubRuntimeMonitor setTestInstance(ConnectionFactory cf) {
        log.debug("HubRuntimeMonitor setTestInstance(cf) called");

        // Builds the monitor for Tenant.SINGLE_TENANT. A monitor registered earlier is not shut
        // down by this method.
        HubRuntimeMonitor testMonitor = new HubRuntimeMonitor(Tenant.SINGLE_TENANT, cf);

        TenantSingletons.setTenantSingleton(HubRuntimeMonitor.class, testMonitor);
        return testMonitor;
    }

    /**
     * Notifies the registered shutdownListeners that the HubRuntimeMonitor is being shutdown,
     * then stops the monitor thread and shuts down memcached for every existing monitor.
     */
    public static void shutdown() {
        log.warn("HubRuntimeMonitor shutdown() called");

        // For each monitor the order is: listeners first, then the thread join (up to
        // SHUTDOWN_TIMEOUT each), then memcached. An exception thrown by a listener propagates out
        // of shutdown and skips the remaining steps.
        for (HubRuntimeMonitor monitor : TenantSingletons.getExistingSingletons(HubRuntimeMonitor.class)) {
            for (HubRuntimeShutdownListener listener : monitor.shutdownListeners) {
                listener.shutdown();
            }
            monitor.shutdownMonitorThread();

            // Null when that monitor never ran a refresh.
            if (monitor.memcachedDAO != null) {
                monitor.memcachedDAO.shutdown();
            }
        }
    }

    /**
     * Register a listener that will be notified each time the HubRuntimeMonitor
     * completes a refresh cycle.
     * <p>
     * Listeners are notified when each refresh cycle has completed rather than
     * only after an update has been detected. The HubRuntimeMonitor will be started if
     * it has not already been started.
     */
    public synchronized void addHeartbeatListener(HubRuntimeMonitorHeartbeatListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener cannot be null");
        }

        // No first-run flag is set, because heartbeats go out at the end of every refresh whatever
        // changed.
        heartbeatListeners.add(listener);

        startMonitorThread();
    }

    /**
     * Register a listener that will be notified whenever determinations api
     * properties are updated. The HubRuntimeMonitor will be started if it has not
     * already been started.
     *
     * @return the current HubConfig properties
     * @throws IllegalArgumentException if the listener is null
     */
    public synchronized Map<String, Property> addHubConfigPropsListener(HubRuntimePropertiesChangeListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener cannot be null");
        }

        // Both property lists are checked because they share one database read and one first-run
        // flag. A first hub config listener added after properties listeners exist therefore sets
        // nothing new; the shared read already happens.
        boolean wasEmpty = noPropertiesListeners();
        hubConfigPropsListeners.add(listener);

        if (wasEmpty) {
            // make this the first listener of this type so that it is updated
            firstRunPropertiesListener = true;
        }

        startMonitorThread();

        // When this call started the monitor, the synchronous refresh has already filled the map.
        // When the thread was already running, the map is whatever the last read produced,
        // possibly still empty.
        return Collections.unmodifiableMap(hubConfigProps);
    }

    /**
     * Register a listener that will be notified whenever a DataService is
     * updated. The current DataService metadata is returned. The
     * HubRuntimeMonitor will be started if it has not already been started.
     *
     * @return the current DataService metadata
     * @throws IllegalArgumentException if the listener is null
     */
    public synchronized DataServiceMeta addDataServiceListener(HubRuntimeDataServiceChangeListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener cannot be null");
        }

        // Same pattern as the other lists: only the transition from empty to one listener sets the
        // first-run flag.
        boolean wasEmpty = dataServiceListeners.isEmpty();
        dataServiceListeners.add(listener);
        if (wasEmpty) {
            // make this the first listener of this type so that it is updated
            firstRunDataServiceListener = true;
        }

        startMonitorThread();

        // When the thread was already running, the data service is only read in a later cycle, so
        // this can still be EMPTY or an older value.
        return dsMeta;
    }

    /**
     * Register a listener that will be notified whenever an SSL Certificate or
     * private key is added, updated or removed. The current SSL certificate
     * metadata is returned. The HubRuntimeMonitor will be started if it
     * has not already been started.
     *
     * @return the current SSL certificate metadata
     * @throws IllegalArgumentException if the listener is null
     */
    public synchronized DataServiceMeta addSSLCertificateListener(HubRuntimeSSLCertificateChangeListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener cannot be null");
        }

        // Both certificates and private keys are read on the first run, and both kinds of event
        // reach these listeners.
        boolean wasEmpty = sslCertificateListeners.isEmpty();
        sslCertificateListeners.add(listener);
        if (wasEmpty) {
            // make this the first listener of this type so that it is updated
            firstRunSSLCertificateListener = true;
        }

        startMonitorThread();

        // Only the certificate metadata is returned. Private key metadata reaches the listener
        // only through events.
        return sslMeta;
    }

    /**
     * Register a listener that will be notified whenever the identity management properties change.
     * The current identity management will be returned immediately.
     *
     * @return the current identity management.
     */

    public synchronized IdentityManagement addIdentityManagementChangeListener(HubRuntimeIdentityManagerChangeListener listener) {
        assert listener != null;

        boolean wasEmpty = idmChangeListeners.isEmpty();
        idmChangeListeners.add(listener);
        if (wasEmpty) {
            // make this the first listener of this type so that it is updated
            firstRunIdmListener = true;
        }
        startMonitorThread();

        // Null until an identity management read has finished; see the identityManagement field.
        return identityManagement;
    }

    /**
     * Register a listener that will be notified when the HubRuntimeMonitor is
     * told to shutdown. Clients can use this to release resources.
     */
    public synchronized void addShutdownListener(HubRuntimeShutdownListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener cannot be null");
        }

        // Not counted by checkMonitorThread and not starting the thread. Static shutdown calls
        // these listeners in the order they were added.
        shutdownListeners.add(listener);
    }

    /**
     * Removes a listener of the specified type.
     * <p>
     * If no listeners remain after the listener is removed the HubRuntimeMonitor
     * will be stopped.
     *
     * @param listener a listener previously added by calling the corresponding
     *                 addListener method
     */
    public synchronized void removeHeartbeatListener(HubRuntimeMonitorHeartbeatListener listener) {
        // List.remove drops only the first equal entry, so a listener added twice must be removed
        // twice before the thread can stop.
        boolean removed = heartbeatListeners.remove(listener);
        if (removed) {
            log.info("removing Heartbeat listener.");

            checkMonitorThread();
        } else {
            log.warn("Request to remove unknown heartbeat listener " + listener);
        }
    }

    public synchronized void removeHubConfigPropsListener(HubRuntimePropertiesChangeListener listener) {
        boolean removed = hubConfigPropsListeners.remove(listener);
        if (removed) {
            log.info("removing determinations api property listener.");

            // Clears the first-run flag only when both property lists are empty, so a pending
            // first read is kept for the remaining properties listeners.
            checkPropertiesListeners();

            checkMonitorThread();
        } else {
            log.warn("Request to remove unknown hub configuration properties listener " + listener);
        }
    }

    public synchronized void removeDataServiceListener(HubRuntimeDataServiceChangeListener listener) {
        boolean removed = dataServiceListeners.remove(listener);
        if (removed) {
            log.info("removing DataService listener.");

            // Without clearing, the pending flag would make the next refresh push data service
            // updates and open a connection for a list that is now empty.
            if (dataServiceListeners.isEmpty()) {
                firstRunDataServiceListener = false;
            }

            checkMonitorThread();
        } else {
            log.warn("Request to remove unknown dataservice listener " + listener);
        }
    }

    public synchronized void removeSSLCertificateListener(HubRuntimeSSLCertificateChangeListener listener) {
        boolean removed = sslCertificateListeners.remove(listener);
        if (removed) {
            log.info("removing SSL Certificate Service listener.");

            // Same reason as for data services: a stale flag would force a keystore push and a
            // database pass with nobody listening.
            if (sslCertificateListeners.isEmpty()) {
                firstRunSSLCertificateListener = false;
            }

            checkMonitorThread();
        } else {
            log.warn("Request to remove unknown ssl certificate listener " + listener);
        }
    }

    public synchronized void removeIdentityManagementChangeListener(HubRuntimeIdentityManagerChangeListener listener) {
        boolean removed = idmChangeListeners.remove(listener);
        if (removed) {
            log.info("removing Identity Management change listener.");

            // Same clearing rule as the other lists, so no forced identity read is left pending
            // for an empty list.
            if (idmChangeListeners.isEmpty())
                firstRunIdmListener = false;

            checkMonitorThread();
        } else {
            log.warn("Request to remove unknown feature set change listener " + listener);
        }
    }

    private void startMonitorThread() {
        // Called under the caller's lock. Once a runnable exists, repeated calls do nothing. The
        // runnable is assigned before refresh, so a listener that registers another listener
        // during this refresh finds the monitor started and does not start a second thread.
        if (monitorRunnable == null) {

            monitorRunnable = new HubRuntimeMonitorRunnable(this, SLEEP_TIME_PER_MONITOR);

            log.warn("HubRuntimeMonitor is starting monitor thread");
            try {
                // Runs one cycle synchronously on the caller's thread, so the value the add method
                // returns reflects this first read. A failure is only logged, so registration
                // still succeeds and the thread still starts.
                refresh();
            } catch (Throwable ex) {
                log.error(ex.getMessage(), ex);
            }

            monitorThread = new Thread(monitorRunnable);
            monitorThread.setName("HubRuntimeMonitorThread");
            monitorThread.start();
        }
    }

    /**
     * Every listener list that startMonitorThread serves is counted here. The thread stops once
     * they are all empty.
     */
    private void checkMonitorThread() {
        // Every list that starts the thread is counted; shutdownListeners is not. Example: one
        // data service listener and one runtime user listener give 2, and removing both gives 0,
        // which stops the thread.
        int listenerCount = sslCertificateListeners.size()
                + dataServiceListeners.size()
                + heartbeatListeners.size()
                + hubConfigPropsListeners.size()
                + propertiesListeners.size()
                + idmChangeListeners.size()
                + runtimeUserListeners.size();

        log.info("Total listeners remaining = " + listenerCount);
        // If this is last remaining listener then stop the monitor
        if (listenerCount < 1) {
            log.warn("HubRuntimeMonitor has no listeners, shutting down.");
            shutdownMonitorThread();
        }
    }

    private void shutdownMonitorThread() {
        if (monitorRunnable != null) {
            // The runnable is told to stop before the join, so the join waits only for the current
            // cycle to finish.
            monitorRunnable.stop();

            if (monitorThread != null) {
                try {
                    monitorThread.join(SHUTDOWN_TIMEOUT);

                    if (monitorThread.isAlive()) {
                        log.warn("Could not shutdown the monitor thread after {} ms.", SHUTDOWN_TIMEOUT);
                    }
                    log.debug("HubRuntimeMonitorThread ended");
                } catch (InterruptedException e) {
                    log.warn("Exception trying to join HubRuntimeMonitorThread", e);
                }
                // Cleared even when the thread outlived the timeout or the join was interrupted.
                // The next startMonitorThread then creates a new thread and runnable.
                monitorThread = null;
            }

            monitorRunnable = null;
        }
    }

    /**
     * One cycle has four phases: decide the checks, push service updates, read flagged data over
     * one connection, then apply log settings and fire listeners. Heartbeats go last. A
     * HubStorageException from the database pass propagates and skips the firing and heartbeat
     * phases. The first-run flags are cleared in every case.
     */
    void refresh() throws HubStorageException {
        // values read from the database are collected first and events are fired afterwards
        Map<String, Property> newProperties = null;
        DataServiceMeta newSSLMeta = null;
        DataServiceMeta newKeyMeta = null;
        DataServiceMeta newDsMeta = null;
        // used for special processing of log level
        Property newLogLevelProperty = null;
        // used for special processing of db message logging
        Property dbMessageLogEnabled = null;

        Map<String, Property> newIdmProps = null;

        if (memcachedDAO == null) {
            // setupMemcachedConnection also raises firstRunPropertiesListener. The flags are
            // copied just below, so the first refresh always reads the properties, including the
            // memcached, log level and db logging settings.
            setupMemcachedConnection();
        }

        // The checks work on local copies. The memcached signals and the forced fallback then
        // raise checks without touching the shared flags, which only the finally block resets.
        boolean checkSSLCertificates = firstRunSSLCertificateListener;
        boolean checkSSLPrivateKeys = firstRunSSLCertificateListener;
        boolean checkDataService = firstRunDataServiceListener;
        boolean checkInterviewRulebases = firstRunInterviewListener;
        boolean checkWebServiceRulebases = firstRunWebServiceListener;
        boolean checkProperties = firstRunPropertiesListener;
        boolean checkFeatureSet = firstRunFeatureSetListener;
        boolean checkIdentityManagement = firstRunIdmListener;


        try {
            // Stays false when memcached is disabled or getMessages fails anywhere in the block.
            // That forces every check, so the database still catches changes.
            boolean memachedPolled = false;

            if (memcachedDAO.isEnabled()) {
                try {

                    // A message missing from the map gives null, which the tests below treat as no
                    // change.
                    Map<String, Long> messages = memcachedDAO.getMessages();

                    Long newRulebaseInsertTS = messages.get("rulebase_add");
                    Long newRulebaseUpdateTS = messages.get("rulebase_update");
                    Long newRulebaseRemoveTS = messages.get("rulebase_remove");
                    Long newRulebaseCompatTS = messages.get("rulebase_compatibility");
                    Long newPropertyTS = messages.get("public_property_change");
                    Long newSSLCertificateTS = messages.get("ssl_certificate_meta_change");
                    Long newSSLPrivateKeyTS = messages.get("ssl_private_key_meta_change");
                    Long newDataServiceTS = messages.get("data_service_meta_change");
                    Long newRuntimeUserChangeTS = messages.get("runtime_user_change");
                    Long newIdentityManagementChangeTS = messages.get("identity_management_change");

                    // Example: memRulebaseInsertTS is null and the message holds 41, so both
                    // rulebase checks are set and 41 is stored. The next cycle with 41 again sets
                    // nothing; 40 or 42 would set both again.
                    if (newRulebaseInsertTS != null
                            && !newRulebaseInsertTS.equals(memRulebaseInsertTS)) {
                        memRulebaseInsertTS = newRulebaseInsertTS;
                        checkInterviewRulebases = true;
                        checkWebServiceRulebases = true;
                    }
                    if (newRulebaseUpdateTS != null
                            && !newRulebaseUpdateTS.equals(memRulebaseUpdateTS)) {
                        memRulebaseUpdateTS = newRulebaseUpdateTS;
                        checkInterviewRulebases = true;
                        checkWebServiceRulebases = true;
                    }
                    if (newRulebaseRemoveTS != null
                            && !newRulebaseRemoveTS.equals(memRulebaseRemoveTS)) {
                        memRulebaseRemoveTS = newRulebaseRemoveTS;
                        checkInterviewRulebases = true;
                        checkWebServiceRulebases = true;
                    }
                    if (newRulebaseCompatTS != null
                            && !newRulebaseCompatTS.equals(memRulebaseCompatTS)) {
                        memRulebaseCompatTS = newRulebaseCompatTS;
                        checkInterviewRulebases = true;
                        checkWebServiceRulebases = true;
                    }
                    // A property message also marks the feature set for checking, because the
                    // feature set is derived from properties.
                    if (newPropertyTS != null
                            && !newPropertyTS.equals(memPropertyTS)) {
                        memPropertyTS = newPropertyTS;
                        checkProperties = true;
                        checkFeatureSet = true;
                    }
                    if (newSSLCertificateTS != null
                            && !newSSLCertificateTS.equals(memSSLCertificateTS)) {
                        memSSLCertificateTS = newSSLCertificateTS;
                        checkSSLCertificates = true;
                    }
                    if (newSSLPrivateKeyTS != null
                            && !newSSLPrivateKeyTS.equals(memSSLPrivateKeyTS)) {
                        memSSLPrivateKeyTS = newSSLPrivateKeyTS;
                        checkSSLPrivateKeys = true;
                    }
                    if (newDataServiceTS != null
                            && !newDataServiceTS.equals(memDataServiceTS)) {
                        memDataServiceTS = newDataServiceTS;
                        checkDataService = true;
                    }

                    if (newIdentityManagementChangeTS != null
                            && !newIdentityManagementChangeTS.equals(memIdentityManagementChangeTS)) {
                        memIdentityManagementChangeTS = newIdentityManagementChangeTS;
                        checkIdentityManagement = true;
                    }

                    // Runtime user changes are handled right here rather than in the fire phase,
                    // and need no database read. A listener that throws lands in the catch below
                    // and forces all checks. The timestamp is already stored, so those listeners
                    // are not told again next cycle.
                    if (newRuntimeUserChangeTS != null
                            && !newRuntimeUserChangeTS.equals(memRuntimeUserChangeTS)) {
                        memRuntimeUserChangeTS = newRuntimeUserChangeTS;
                        runtimeConfigService.pushUpdatedUsers();
                        // Notified from a snapshot array, so these listeners can add or remove
                        // listeners while being notified.
                        for (HubRuntimeUserListener l : runtimeUserListeners.toArray(new HubRuntimeUserListener[0])) {
                            l.notify(new HubRuntimeUserEvent());
                        }
                    }


                    memachedPolled = true;
                } catch (Throwable e) {
                    log.error("Cannot refresh information from memcached - " + e.getMessage(), e);
                }
            }

            // Treat everything as changed, so without memcached each cycle pushes all updates and
            // rereads the database.
            if (!memachedPolled) {
                log.debug("Force retrieving updates from database");
                checkSSLCertificates = true;
                checkSSLPrivateKeys = true;
                checkDataService = true;
                checkInterviewRulebases = true;
                checkWebServiceRulebases = true;
                checkProperties = true;
                checkFeatureSet = true;
                checkIdentityManagement = true;
            }

            // The pushes run whether or not any listener is registered, and before any database
            // read in this cycle.
            if (checkInterviewRulebases || checkWebServiceRulebases) {
                runtimeConfigService.pushUpdatedDeployments();
            }

            if (checkDataService) {
                runtimeConfigService.pushUpdatedDataServices();

            }

            if (checkSSLCertificates || checkSSLPrivateKeys) {
                runtimeConfigService.pushUpdatedKeystores();
            }

            if (checkProperties) {
                runtimeConfigService.pushUpdatedConfiguration();
            }

            HubRuntimeSSLCertificateChangeListener[] sslCertificateListenerArr;
            HubRuntimeDataServiceChangeListener[] dataServiceListenerArr;
            HubRuntimePropertiesChangeListener[] hubConfigPropsListenerArr;
            HubRuntimeIdentityManagerChangeListener[] idmListenerArr;

            // When nothing is flagged, no connection is opened and the empty arrays keep every
            // change listener silent. The heartbeat still goes out at the end.
            if (!checkSSLCertificates
                    && !checkSSLPrivateKeys
                    && !checkDataService
                    && !checkProperties
                    && !checkInterviewRulebases
                    && !checkWebServiceRulebases
                    && !checkFeatureSet
                    && !checkIdentityManagement) {

                dataServiceListenerArr = EMPTY_DATA_SERVICE_CHANGE_LISTENERS;
                sslCertificateListenerArr = EMPTY_SSL_CERTIFICATE_CHANGE_LISTENERS;
                hubConfigPropsListenerArr = EMPTY_PROPERTIES_CHANGE_LISTENERS;
                idmListenerArr = EMPTY_IDM_CHANGE_LISTENERS;
            } else {
                // take a snapshot of the listeners so they don't change from underneath
                sslCertificateListenerArr = sslCertificateListeners.toArray(EMPTY_SSL_CERTIFICATE_CHANGE_LISTENERS);
                dataServiceListenerArr = dataServiceListeners.toArray(EMPTY_DATA_SERVICE_CHANGE_LISTENERS);
                hubConfigPropsListenerArr = hubConfigPropsListeners.toArray(EMPTY_PROPERTIES_CHANGE_LISTENERS);

                idmListenerArr = idmChangeListeners.toArray(EMPTY_IDM_CHANGE_LISTENERS);

                // An SQLException, whether from getting or from closing the connection, is only
                // logged. The cycle then continues with whatever was read before the failure.
                try (Connection conn = jndiConnectionFactory.getConnection()) {
                    connFactory.setConnection(conn);

                    // Throws HubStorageException if no connection was set. On the first pass it
                    // also creates the DAOs over connFactory.
                    initializeDAOs(connFactory);

                    // Certificate, key and data service reads are skipped when their lists are
                    // empty. The stored metadata is then left unchanged even though a change was
                    // signalled.
                    if (checkSSLCertificates && sslCertificateListenerArr.length > 0) {
                        log.trace("Checking ssl certificates");
                        newSSLMeta = sslCertificateDAO.lastUpdate();
                    }
                    if (checkSSLPrivateKeys && sslCertificateListenerArr.length > 0) {
                        log.trace("Checking ssl private keys");
                        newKeyMeta = sslPrivateKeyDAO.lastUpdate();
                    }
                    if (checkDataService && dataServiceListenerArr.length > 0) {
                        log.trace("Checking data service");
                        newDsMeta = dataServiceDAO.lastUpdate();
                    }
                    // Properties are read whenever flagged, even with no properties listener. Log
                    // level, db logging and memcached settings depend on this read.
                    if (checkProperties) {
                        log.trace("Checking log, stats, ACS, memcached properties, determinations api");
                        // Names with no database entry are missing from the result, so either of
                        // the two special properties can be null.
                        newProperties = propertyDAO.getPropertySet(propertyNames, false);
                        newLogLevelProperty = newProperties.get("log_level");
                        dbMessageLogEnabled = newProperties.get("db_message_log_enabled");
                    }
                    if (checkIdentityManagement) {
                        log.trace("Checking identity management");
                        // Always returns the identity management property set; the firing code
                        // below reads externally_managed_identity from it.
                        newIdmProps = propertyDAO.getPropertySet(IdentityManagementService.IDENTITY_MGMT_PROPERTIES_SET);
                    }

                } catch (SQLException ex) {
                    log.warn("Exception occurred when closing connection", ex);
                } catch (HubStorageException ex) {
                    // The database was not read, so the next cycle reads again what memcached
                    // signalled in this one.
                    memPropertyTS = null;
                    // The rulebase and runtime user timestamps are kept; their push and
                    // notification already ran earlier in this cycle.
                    memSSLCertificateTS = null;
                    memSSLPrivateKeyTS = null;
                    memDataServiceTS = null;
                    memIdentityManagementChangeTS = null;
                    throw ex;
                } finally {
                    // Just in case to avoid a memory leak
                    connFactory.clearConnection();
                }
            }
            // special processing for log level
            if (newLogLevelProperty != null) {
                String newLogLevel = newLogLevelProperty.getStringValue();
                updateLogLevel(logLevel, newLogLevel);

                logLevel = newLogLevel;
            }

            // When the property is absent, logging is left as it is rather than reset, because
            // updateDbMessageLogging is not called.
            if (dbMessageLogEnabled != null) {
                updateDbMessageLogging(dbMessageLogEnabled);
            }

            //######fire the updates#######
            if (newSSLMeta != null && !newSSLMeta.equals(sslMeta)) {
                HubRuntimeMonitor.fireSSLCertificateListeners(
                        newSSLMeta,
                        sslCertificateListenerArr);

                sslMeta = newSSLMeta;
            }
            if (newKeyMeta != null && !newKeyMeta.equals(keyMeta)) {
                HubRuntimeMonitor.fireSSLPrivateKeyListeners(
                        newKeyMeta,
                        sslCertificateListenerArr);

                keyMeta = newKeyMeta;
            }
            // The old dsMeta is passed in so the fire method can tell added, removed or updated
            // apart.
            if (newDsMeta != null && !newDsMeta.equals(dsMeta)) {
                HubRuntimeMonitor.fireDataServiceListeners(
                        dsMeta,
                        newDsMeta,
                        dataServiceListenerArr);

                dsMeta = newDsMeta;
            }
            if (newIdmProps != null) {
                // A null value maps to INTERNAL; otherwise the integer value is mapped through
                // IdentityManagement. The field is set before firing, so listeners and new
                // registrants see the new mode.
                identityManagement = newIdmProps.get("externally_managed_identity").isValueNull() ? IdentityManagement.INTERNAL : IdentityManagement.getIdentityManagement(newIdmProps.get("externally_managed_identity").getIntegerValue().intValue());

                if (idmProps != null) {
                    // Each key of the new set is looked up in the old one. The first differing
                    // value fires once and stops the loop, so two changed properties still give
                    // one event.
                    for (String propertyName : newIdmProps.keySet()) {
                        Property p = idmProps.get(propertyName);
                        Property newP = newIdmProps.get(propertyName);
                        if (!p.equalValue(newP)) {
                            HubRuntimeMonitor.fireIdentityManagementListeners(identityManagement, idmListenerArr);
                            break;
                        }
                    }
                } else
                    HubRuntimeMonitor.fireIdentityManagementListeners(identityManagement, idmListenerArr);

                idmProps = newIdmProps;

            }
            // Only these three keys are forwarded to hub config listeners, every changed property
            // to the properties listeners. A key absent from the database result is left out of
            // the map.
            if (newProperties != null) {

                //force reload action capture service to grab properties
                ActionCaptureServiceActionLogger.getInstance().updateConfiguration(runtimeConfigService.getACSConfiguration());

                //Build properties list and only fire properties if they have changed
                Map<String, Property> newHubConfigProps = new HashMap<>(2);
                copyIfPresent(newProperties, newHubConfigProps, "hub_cors_whitelist");
                copyIfPresent(newProperties, newHubConfigProps, "clamd_location");
                copyIfPresent(newProperties, newHubConfigProps, "opa_app_version");
                // Only differences among the three keys reach these listeners; an unchanged read
                // fires nothing. The stored map is replaced after firing, so the next diff
                // compares against this read.
                firePropertiesListeners(hubConfigProps, newHubConfigProps, hubConfigPropsListenerArr);
                hubConfigProps = newHubConfigProps;
                // This snapshot is taken now, not with the others, so a properties listener added
                // earlier in this cycle is included.
                firePropertiesListeners(properties, newProperties, propertiesListeners.toArray(EMPTY_PROPERTIES_CHANGE_LISTENERS));
                properties = newProperties;
            }
            // separate handling for memcached 'enabled' property changes
            if (checkProperties && newProperties != null && newProperties.containsKey("memcached_enabled")) {
                Property enabledProp = newProperties.get("memcached_enabled");
                Property serverList = newProperties.get("memcached_serverList");
                Property keyPrefix = newProperties.get("memcached_keyPrefix");

                // A null integer value counts as disabled. Example: 1 enables memcached; 0 or null
                // disables it.
                boolean newEnabled = enabledProp.getIntegerValue() != null
                        && enabledProp.getIntegerValue() == 1;
                boolean updateMemcached = newEnabled != memcachedDAO.isEnabled();

                // While memcached stays enabled, a reload is still needed when the server list or
                // key prefix differs from the DAO's current value. A null on one side and a value
                // on the other also counts as a difference.
                if (!updateMemcached && newEnabled) {
                    updateMemcached = (serverList.getStringValue() == null && memcachedDAO.getServerList() != null)
                            || (serverList.getStringValue() != null && !serverList.getStringValue().equals(memcachedDAO.getServerList()))
                            || (keyPrefix.getStringValue() == null && memcachedDAO.getKeyPrefix() != null)
                            || (keyPrefix.getStringValue() != null && !keyPrefix.getStringValue().equals(memcachedDAO.getKeyPrefix()));
                }

                if (updateMemcached) {
                    // A fresh connection is set into connFactory, so propertyDAO, which is bound
                    // to that factory, can be used by ServiceLocator for the reload.
                    try (Connection conn = jndiConnectionFactory.getConnection()) {
                        connFactory.setConnection(conn);
                        ServiceLocator.getInstance().updateMemcachedProperties(propertyDAO);
                    } catch (SQLException ex) {
                        log.warn("Exception occurred when closing connection", ex);
                    } finally {
                        // Just in case to avoid a memory leak
                        connFactory.clearConnection();
                    }
                }
            }

            // Sent at the end of every cycle that gets this far, changed or not; one listener's
            // failure is logged and the rest are still notified.
            HubRuntimeMonitorHeartbeatListener[] heartbeatListenerArr = heartbeatListeners.toArray(EMPTY_MONITOR_HEARTBEAT_LISTENERS);

            if (heartbeatListenerArr.length > 0) {
                HubRuntimeMonitorHeartbeatEvent event = new HubRuntimeMonitorHeartbeatEvent();
                for (HubRuntimeMonitorHeartbeatListener l : heartbeatListenerArr) {
                    try {
                        l.notify(event);
                    } catch (Throwable e) {
                        log.error("Error while performing heartbeat notify - " + e.getMessage(), e);
                    }
                }
            }
        } finally {
            // Clearing here, even after an exception, means a first-run request is served by at
            // most one cycle.
            firstRunInterviewListener = false;
            firstRunWebServiceListener = false;
            firstRunPropertiesListener = false;
            firstRunDataServiceListener = false;
            firstRunSSLCertificateListener = false;
            firstRunFeatureSetListener = false;
            firstRunIdmListener = false;
        }
    }

    private static void copyIfPresent(final Map<String, Property> propertyList, final Map<String, Property> target, final String propName) {
        // Uses containsKey, so a key that maps to null is still copied. A key missing from the
        // read is left out, and firePropertiesListeners then reports no change for it.
        if (propertyList.containsKey(propName)) {
            target.put(propName, propertyList.get(propName));
        }
    }

    private void initializeDAOs(ConnectionFactory connFactory) throws HubStorageException {

        // Checked before any DAO use, so a pass without a connection fails fast with
        // HubStorageException.
        if (!connFactory.hasConnection()) {
            throw new HubStorageException("Provided Connection factory has no connection");
        }

        // A strategy is built only when at least one DAO is missing, and only the missing ones are
        // filled from it. DAOs created on earlier passes are kept.
        if (propertyDAO == null
                || dataServiceDAO == null
                || sslCertificateDAO == null
                || sslPrivateKeyDAO == null
                || rulebaseDAO == null) {

            JDBCStrategy strategy = StorageLocator.createJDBCStrategy(connFactory);

            if (propertyDAO == null) {
                propertyDAO = strategy.getConfigPropertyDAO();
            }
            if (dataServiceDAO == null) {
                dataServiceDAO = strategy.getDataServiceDAO();
            }
            if (sslCertificateDAO == null) {
                sslCertificateDAO = strategy.getSSLPublicCertificateDAO();
            }
            if (sslPrivateKeyDAO == null) {
                sslPrivateKeyDAO = strategy.getSSLPrivateKeyDAO();
            }
            if (rulebaseDAO == null) {
                rulebaseDAO = strategy.getRulebaseDAO();
            }
        }
    }

    private void setupMemcachedConnection() {
        memcachedDAO = ServiceLocator.getInstance().getMemcachedDAO();

        // Forces a properties read on the next check, which is how the monitor first learns the
        // memcached, log level and db logging settings.
        firstRunPropertiesListener = true;
    }

    /**
     * Example: old "DEBUG" and new null becomes "". Level.toLevel("", WARN) yields WARN, and
     * because "" is not "WARN", the unknown level error is logged before the root logger is set to
     * WARN. "verbose" also ends at WARN with the error; "warn" ends at WARN without it.
     */
    private static void updateLogLevel(String oldLogLevel, String newLogLevel) {

        // property removed: nothing to do if it was never set
        if (newLogLevel == null) {
            if (oldLogLevel == null) {
                return;
            }

            // reset to default
            newLogLevel = "";
        } else if (newLogLevel.equalsIgnoreCase(oldLogLevel)) {
            // no change, do nothing
            return;
        }

        newLogLevel = newLogLevel.trim().toUpperCase();

        Level lvl = Level.toLevel(newLogLevel, Level.WARN);

        if (lvl == Level.WARN
                && !"WARN".equalsIgnoreCase(newLogLevel)) {
            log.error("unknown log level '" + newLogLevel + '\'');
        }
        log.info("setting root logger to " + newLogLevel.toUpperCase());
        Configurator.setRootLevel(lvl);
    }

    private void updateDbMessageLogging(Property enabledProp) {

        // An absent property or a null value means enabled; otherwise the boolean value decides.
        // Example: stored true and value false calls _setEnabled(false) and stores false.
        boolean newEnabled = enabledProp == null
                || enabledProp.getValue() == null
                || enabledProp.getBooleanValue();

        if (newEnabled != dbLoggingEnabled) {
            log.warn("Setting dbLogging enabled to " + newEnabled);
            ServiceLocator.getInstance().getCustomerLoggingService()._setEnabled(newEnabled);
            dbLoggingEnabled = newEnabled;
        }
    }

    /**
     * refresh calls this only when the two values differ, so both are never EMPTY. Example: old
     * EMPTY and new non-empty give 1; old non-empty and new EMPTY give 2.
     */
    private static void fireDataServiceListeners(DataServiceMeta oldDsMeta, DataServiceMeta newDsMeta, HubRuntimeDataServiceChangeListener[] listeners) {
        if (listeners.length > 0) {
            // 3 = updated, 1 = added, 2 = removed
            int eventType = 3;
            if (DataServiceMeta.EMPTY.equals(oldDsMeta)) {
                eventType = 1;
            } else if (DataServiceMeta.EMPTY.equals(newDsMeta)) {
                eventType = 2;
            }
            HubRuntimeDataServiceChangeEvent event = new HubRuntimeDataServiceChangeEvent(newDsMeta, eventType);

            for (HubRuntimeDataServiceChangeListener listener : listeners) {
                try {
                    listener.notify(event);
                } catch (Throwable e) {
                    log.error("Error while performing data service notify - " + e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Each listener gets the same event object; a failing listener is logged and the others are
     * still notified.
     */
    private static void fireSSLCertificateListeners(DataServiceMeta newSSLMeta, HubRuntimeSSLCertificateChangeListener[] listeners) {
        if (listeners.length > 0) {

            HubRuntimeSSLCertificateChangeEvent event = new HubRuntimeSSLCertificateChangeEvent(newSSLMeta);

            for (HubRuntimeSSLCertificateChangeListener listener : listeners) {
                try {
                    listener.notify(event);
                } catch (Throwable e) {
                    log.error("Error while performing ssl certificate notify - " + e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Private key changes go to the SSL certificate listeners, with their own event type.
     */
    private static void fireSSLPrivateKeyListeners(DataServiceMeta newSSLMeta, HubRuntimeSSLCertificateChangeListener[] listeners) {
        if (listeners.length > 0) {

            HubRuntimeSSLPrivateKeyChangeEvent event = new HubRuntimeSSLPrivateKeyChangeEvent(newSSLMeta);

            for (HubRuntimeSSLCertificateChangeListener listener : listeners) {
                try {
                    listener.notify(event);
                } catch (Throwable e) {
                    log.error("Error while performing ssl private key notify - " + e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Only keys of the new map are compared, so a key dropped from the new read causes no event.
     * Example: null to null is no change, null to "x" is a change, and "x" to null is a change.
     * All changes go out in one event.
     */
    private static void firePropertiesListeners(Map<String, Property> oldProperties,
                                                Map<String, Property> newProperties,
                                                HubRuntimePropertiesChangeListener[] listeners) {

        if (listeners.length > 0) {
            ArrayList<Property> eventProps = new ArrayList<>();
            //Loop through new properties and add to eventProps if the new property value does not match the old
            for (String propName : newProperties.keySet()) {
                // property existed before
                if (oldProperties.containsKey(propName)) {
                    if (
                            (newProperties.get(propName).getValue() == null && oldProperties.get(propName).getValue() != null)
                                    ||
                                    (newProperties.get(propName).getValue() != null && !newProperties.get(propName).getValue().equals(oldProperties.get(propName).getValue()))
                    ) {
                        eventProps.add(newProperties.get(propName));
                    }
                } else {
                    eventProps.add(newProperties.get(propName));
                }
            }
            if (eventProps.size() > 0) {
                HubRuntimePropertiesChangeEvent event = new HubRuntimePropertiesChangeEvent(eventProps.toArray(new Property[eventProps.size()]));

                for (HubRuntimePropertiesChangeListener l : listeners) {
                    try {
                        l.notify(event);
                    } catch (Throwable e) {
                        log.error("Error while performing properties notify - " + e.getMessage(), e);
                    }
                }
            }
        }
    }

    private static void fireIdentityManagementListeners(IdentityManagement newIdentityManagement, HubRuntimeIdentityManagerChangeListener[] listeners) {
        if (listeners.length > 0) {
            // A single event carries the current mode, not which properties changed.
            HubRuntimeIdentityManagerChangeEvent changeEvent = new HubRuntimeIdentityManagerChangeEvent(newIdentityManagement);
            for (HubRuntimeIdentityManagerChangeListener l : listeners) {
                try {
                    l.notify(changeEvent);
                } catch (Throwable e) {
                    log.error("Error while performing identity notify - " + e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Both property lists share one first-run flag, so it is cleared only when neither list has
     * listeners left.
     */
    private void checkPropertiesListeners() {
        if (noPropertiesListeners()) {
            firstRunPropertiesListener = false;
        }
    }

    private boolean noPropertiesListeners() {
        return hubConfigPropsListeners.isEmpty() && propertiesListeners.isEmpty();
    }

    /**
     * Registers a listener told of every changed property of propertyNames, starting the monitor
     * as addHubConfigPropsListener does; returns the properties as last read.
     */
    private Map<String, Property> addPropertiesListener(HubRuntimePropertiesChangeListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener cannot be null");
        }
        if (noPropertiesListeners()) {
            firstRunPropertiesListener = true;
        }
        propertiesListeners.add(listener);
        startMonitorThread();
        // The view wraps the map as last read. Like hubConfigProps, that map is replaced rather
        // than changed, so the view does not change afterwards.
        return Collections.unmodifiableMap(properties);
    }

    private boolean removePropertiesListener(HubRuntimePropertiesChangeListener listener) {
        // The result tells removeAdapter whether to try the hub config list next.
        boolean removed = propertiesListeners.remove(listener);
        if (removed) {
            checkPropertiesListeners();
            checkMonitorThread();
        }
        return removed;
    }

    /**
     * @return the tenant
     */
    public Tenant getTenant() {
        return tenant;
    }

    //
    // Narrower listeners (feature set, single properties). Each is carried by an adapter on the
    // HubConfig properties listeners or on the properties listeners, so they fire in the same
    // refresh cycle as those.
    //

    private final Map<Object, HubRuntimePropertiesChangeListener> listenerAdapters = new java.util.IdentityHashMap<>();

    /**
     * A RuntimeException is logged instead of thrown, and a HubFeatureSet built from 0 stands in.
     * Registration and the adapter comparisons then carry on.
     */
    private static HubFeatureSet readFeatureSet() {
        try {
            return ServiceLocator.getInstance().getConfigPropertyService()._getHubFeatureSet();
        } catch (RuntimeException e) {
            log.error("Could not read the hub feature set - " + e.getMessage(), e);
            return new HubFeatureSet(0);
        }
    }

    /**
     * Registers a listener told when the hub feature set (derived from the HubConfig properties)
     * changes; returns the current feature set.
     */
    public synchronized HubFeatureSet addHubFeatureSetChangeListener(final HubRuntimeFeatureSetChangeListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener cannot be null");
        }
        // Read on the caller's thread before the adapter exists, and used to seed the adapter's
        // last value. Only changes after registration are reported.
        final HubFeatureSet current = readFeatureSet();
        HubRuntimePropertiesChangeListener adapter = new HubRuntimePropertiesChangeListener() {
            // Each hub config change makes the adapter read the feature set again. Example: last 5
            // and now 5 fires nothing; now 7 fires one event and stores 7.
            private int last = current.getFeaturesEnabled();

            @Override
            public void notify(HubRuntimePropertiesChangeEvent event) {
                HubFeatureSet now = readFeatureSet();
                if (now.getFeaturesEnabled() != last) {
                    last = now.getFeaturesEnabled();
                    listener.notify(new HubRuntimeFeatureSetChangeEvent(now));
                }
            }
        };
        // The adapter map compares keys by identity. Registering the same listener twice replaces
        // its map entry, while the first adapter stays on the list.
        listenerAdapters.put(listener, adapter);
        // Placed on the hub config list, so the feature set is read again only when one of the
        // three hub config keys changed.
        addHubConfigPropsListener(adapter);
        return current;
    }

    public synchronized void removeHubFeatureSetChangeListener(HubRuntimeFeatureSetChangeListener listener) {
        removeAdapter(listener);
    }

    /**
     * Registers a listener told of each change of runtime_disabled_for_sessions,
     * runtime_disabled_for_users and runtime_enabled_for_employees (one event per property);
     * returns the current properties.
     */
    public synchronized Map<String, Property> addDisablePropertiesListener(final HubRuntimePropertyChangeListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener cannot be null");
        }
        // Events contain every changed property. The adapter forwards one event for each property
        // starting with runtime_, which matches only the first three names of propertyNames.
        HubRuntimePropertiesChangeListener adapter = new HubRuntimePropertiesChangeListener() {
            @Override
            public void notify(HubRuntimePropertiesChangeEvent event) {
                for (Property p : event.getProperties()) {
                    if (p.getName().startsWith("runtime_")) {
                        listener.notify(new HubRuntimePropertyChangeEvent(p));
                    }
                }
            }
        };
        listenerAdapters.put(listener, adapter);
        // The returned map holds every property of propertyNames, not just the three runtime_
        // ones.
        return addPropertiesListener(adapter);
    }

    public synchronized void removeDisabledProperties(HubRuntimePropertyChangeListener listener) {
        removeAdapter(listener);
    }

    /**
     * Registers a listener told when the web_service_api_status property changes; returns its
     * current value (null until the monitor has read the properties).
     */
    public synchronized Property addWebServiceApiPropertiesListener(final HubRuntimePropertyChangeListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener cannot be null");
        }
        HubRuntimePropertiesChangeListener adapter = new HubRuntimePropertiesChangeListener() {
            @Override
            public void notify(HubRuntimePropertiesChangeEvent event) {
                for (Property p : event.getProperties()) {
                    if ("web_service_api_status".equals(p.getName())) {
                        listener.notify(new HubRuntimePropertyChangeEvent(p));
                    }
                }
            }
        };
        listenerAdapters.put(listener, adapter);
        // Null when the properties have not been read yet, or when the database had no entry for
        // this name.
        return addPropertiesListener(adapter).get("web_service_api_status");
    }

    public synchronized void removeWebServiceAPIPropertyListener(HubRuntimePropertyChangeListener listener) {
        removeAdapter(listener);
    }

    /**
     * Notified only from the memcached phase of refresh. While memcached is disabled or its poll
     * fails, these listeners hear nothing.
     */
    private final List<HubRuntimeUserListener> runtimeUserListeners = new Vector<>();

    /**
     * Registers a listener told when runtime users or their passwords change (the
     * runtime_user_change message of memcached).
     */
    public synchronized void addRuntimeUserListener(HubRuntimeUserListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener cannot be null");
        }
        // No first-run flag, because user changes involve no database read here. The listener
        // still keeps the thread running.
        runtimeUserListeners.add(listener);
        startMonitorThread();
    }

    public synchronized void removeRuntimeUserListener(HubRuntimeUserListener listener) {
        // A listener that is not registered is ignored without the warning the other remove
        // methods log.
        if (runtimeUserListeners.remove(listener)) {
            checkMonitorThread();
        }
    }

    /** The web determinations configuration properties are among the properties. */
    public synchronized Map<String, Property> addWDConfigPropsListener(HubRuntimePropertiesChangeListener listener) {
        // Shares the properties list, so the listener gets every changed property of
        // propertyNames.
        return addPropertiesListener(listener);
    }

    public synchronized void removeWDConfigPropsListener(HubRuntimePropertiesChangeListener listener) {
        removePropertiesListener(listener);
    }

    /** The statistics logging properties are among the properties. */
    public synchronized Map<String, Property> addStatisticsLoggingPropertiesChangeListener(HubRuntimePropertiesChangeListener listener) {
        // Same list and same events as addWDConfigPropsListener.
        return addPropertiesListener(listener);
    }

    public synchronized void removeStatisticsLoggingPropertiesListener(HubRuntimePropertiesChangeListener listener) {
        removePropertiesListener(listener);
    }

    private void removeAdapter(Object listener) {
        // A listener without an adapter is ignored quietly. Adapters for single properties live on
        // the properties list, and feature set adapters on the hub config list, so the second
        // removal runs only when the first finds nothing.
        HubRuntimePropertiesChangeListener adapter = listenerAdapters.remove(listener);
        if (adapter != null && !removePropertiesListener(adapter)) {
            removeHubConfigPropsListener(adapter);
        }
    }
}
