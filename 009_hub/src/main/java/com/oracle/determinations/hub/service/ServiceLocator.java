/*
 * Builds and hands out, per tenant, one set of Hub services wired over a shared JDBC strategy.
 * connectionFactoryForTenant picks the tenant's ConnectionFactory, and the constructor asks
 * StorageLocator for a JDBCStrategy over it. It then pulls the DAOs from that strategy and passes
 * them into each service it builds, along with the shared memcached DAO, clamd DAO, permission
 * service and optional runtime configuration service. Instances live in TenantSingletons:
 * getInstance reads the current one, the test hooks replace or clear it, and destroy shuts down
 * the memcached and clamd DAOs of every existing instance. The getters return what the constructor
 * built.
 */
package com.oracle.determinations.hub.service;

import com.oracle.determinations.hub.encoding.EncoderFactory;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.MemcachedProperties;
import com.oracle.determinations.hub.model.Property;
import com.oracle.determinations.hub.service.impl.ConfigPropertyServiceImpl;
import com.oracle.determinations.hub.service.impl.CustomerLoggingServiceImpl;
import com.oracle.determinations.hub.service.impl.DeploymentServiceImpl;
import com.oracle.determinations.hub.service.impl.ExternalContentServiceImpl;
import com.oracle.determinations.hub.service.impl.HubCollectionServiceImpl;
import com.oracle.determinations.hub.service.impl.PermissionServceImpl;
import com.oracle.determinations.hub.service.impl.ProjectServiceImpl;
import com.oracle.determinations.hub.service.impl.RuntimeConfigurationServiceImpl;
import com.oracle.determinations.hub.service.impl.SecurityTokenServiceImpl;
import com.oracle.determinations.hub.service.impl.StatisticsServiceImpl;
import com.oracle.determinations.hub.storage.AuditDAO;
import com.oracle.determinations.hub.storage.AuthenticationPasswordDAO;
import com.oracle.determinations.hub.storage.ClamdDAO;
import com.oracle.determinations.hub.storage.ConfigPropertyDAO;
import com.oracle.determinations.hub.storage.DataServiceDAO;
import com.oracle.determinations.hub.storage.DeploymentDAO;
import com.oracle.determinations.hub.storage.FunctionStatisticsDAO;
import com.oracle.determinations.hub.storage.HubCollectionDAO;
import com.oracle.determinations.hub.storage.LogEntryDAO;
import com.oracle.determinations.hub.storage.MemcachedDAO;
import com.oracle.determinations.hub.storage.ModuleDAO;
import com.oracle.determinations.hub.storage.ProjectDAO;
import com.oracle.determinations.hub.storage.RoleDAO;
import com.oracle.determinations.hub.storage.RulebaseDAO;
import com.oracle.determinations.hub.storage.SSLPrivateKeyDAO;
import com.oracle.determinations.hub.storage.SSLPublicCertificateDAO;
import com.oracle.determinations.hub.storage.SecurityTokenDAO;
import com.oracle.determinations.hub.storage.SessionStatisticsDAO;
import com.oracle.determinations.hub.storage.SnapshotDAO;
import com.oracle.determinations.hub.storage.StatisticsChartDAO;
import com.oracle.determinations.hub.storage.StorageLocator;
import com.oracle.determinations.hub.storage.UserDAO;
import com.oracle.determinations.hub.storage.jdbc.ConnectionFactory;
import com.oracle.determinations.hub.storage.jdbc.JDBCConnectionFactory;
import com.oracle.determinations.hub.storage.jdbc.JDBCStrategy;
import com.oracle.determinations.hub.storage.jdbc.JNDIConnectionFactory;
import com.oracle.determinations.util.feature.FeatureFlags;
import com.oracle.determinations.util.multitenant.Tenant;
import com.oracle.determinations.util.multitenant.TenantSingletons;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Utility class used to locate the various services and Data Access Objects used by the Hub
 */
public final class ServiceLocator {
    
    private final static Logger log = LogManager.getLogger(ServiceLocator.class);
    
    /**
     * JNDI name of the Hub datasource. It is used for the single tenant when the hub.jdbc
     * environment variable is unset, and always by testConnectionFactory.
     */
    public static final String JNDI_HUB_DATASOURCE = "java:comp/env/hubDS";

    /**
     * Static, so it is shared by all tenants. setTenantConnectionFactoryProvider must be called
     * before any tenant other than SINGLE_TENANT is resolved, because connectionFactoryForTenant
     * calls it without checking.
     */
    private static TenantConnectionFactoryProvider tenantConnectionFactoryProvider;

    private final UserService userService;
    private final SecurityTokenService securityTokenService;
    private final DeploymentService deploymentService;
    private final ProjectService projectService;
    /**
     * Java runs field initializers before the constructor body, so this is already set when the
     * constructor passes it into most of the services it builds.
     */
    private final PermissionService permissionService = new PermissionServceImpl();
    private final DataServiceService dataServiceService;
    private final ConfigPropertyService configPropertyService;
    /**
     * Kept so that ModuleDAO is built on the same factory object as the strategy's DAOs.
     */
    private final ConnectionFactory connectionFactory;
    private final CustomerLoggingService customerLoggingService;
    private final ExternalContentService externalContentService;
    private final EncoderService encoderService;
    private final MemcachedDAO memcachedDAO;
    private final HubCollectionService hubCollectionService;
    private final StatisticsService statisticsService;
    private final X509CertificateService certificateService;
    private final SSLPrivateKeyService sslPrivateKeyService;
    private final IdentityManagementService identityManagementService;
    /**
     * Null unless the KUBERNETES feature flag is on; in that case every service that takes it
     * receives null.
     */
    private final RuntimeConfigurationService runtimeConfigurationService;
    private final ClamdDAO clamdDAO;
    private final RulebaseDAO rulebaseDAO;
    private final ModuleService moduleService;
    private final AuditingService auditingService;

    /**
     * Returns the locator that TenantSingletons holds for ServiceLocator in the current tenant
     * context, cast to this type.
     */
    public static ServiceLocator getInstance() {
        return (ServiceLocator) TenantSingletons.getTenantSingleton(ServiceLocator.class);
    }

    /**
     * Builds a locator over the given factory without resolving a tenant, then registers it as the
     * tenant singleton so that later getInstance calls return it.
     */
    public static ServiceLocator setTestInstance(ConnectionFactory cf) {
        ServiceLocator locator = new ServiceLocator(cf);
        TenantSingletons.setTenantSingleton(ServiceLocator.class, locator);
        return locator;
    }
    
    /**
     * Clears the registered locator by storing null. Unlike destroy, it does not shut down the
     * memcached or clamd DAOs of the locator it removes.
     */
    public static void resetLocatorForTest() {
        TenantSingletons.setTenantSingleton(ServiceLocator.class, null);
    }

    public static void setTenantConnectionFactoryProvider(TenantConnectionFactoryProvider provider) {
        tenantConnectionFactoryProvider = provider;
    }
    
    /**
     * Visits each locator already registered and shuts down its clamd DAO, then its memcached DAO,
     * skipping whichever one reports itself disabled.
     */
    public static void destroy() {
        for (ServiceLocator locator : TenantSingletons.getExistingSingletons(ServiceLocator.class)) {
            if (locator.clamdDAO.isEnabled()) {
                locator.clamdDAO.shutdown();
            }
            if (locator.memcachedDAO.isEnabled()) {
                locator.memcachedDAO.shutdown();
            }
        }
    }

    public static ConnectionFactory connectionFactoryForTenant(Tenant t) {
        // Every tenant except SINGLE_TENANT gets its factory from the injected provider.
        if (t != Tenant.SINGLE_TENANT) {
            return tenantConnectionFactoryProvider.getConnectionFactoryForTenant(t);
        }
        // For the single tenant, a non-null hub.jdbc environment variable takes priority and is
        // handed to a JDBCConnectionFactory; otherwise the factory comes from the JNDI lookup.
        String testJDBC = System.getenv("hub.jdbc");
        if (testJDBC != null) {
            
            return new JDBCConnectionFactory(null, testJDBC);
        } else { 
            return JNDIConnectionFactory.getInstance(JNDI_HUB_DATASOURCE);
        }
    }

    /**
     * Resolves the tenant's factory first, so each tenant's services work through that tenant's
     * own connection source.
     */
    public ServiceLocator(Tenant t) {
        this(connectionFactoryForTenant(t));
    }
    
    /**
     * Order matters here, because each service takes collaborators built above it. The runtime
     * configuration service comes first, then the memcached and clamd DAOs are created and
     * configured from stored properties, then configPropertyService is built, which several later
     * services depend on.
     */
    private ServiceLocator(ConnectionFactory cf) {
        this.connectionFactory = cf;
        // This one strategy supplies every DAO except ModuleDAO, which is built directly from cf
        // and the strategy's type.
        JDBCStrategy strategy = StorageLocator.createJDBCStrategy(connectionFactory);

        ConfigPropertyDAO configPropertyDAO = strategy.getConfigPropertyDAO();
        DeploymentDAO deploymentDAO = strategy.getDeploymentDAO();
        this.rulebaseDAO = strategy.getRulebaseDAO();
        SnapshotDAO snapshotDAO = strategy.getSnapshotDAO();
        DataServiceDAO dataServiceDAO = strategy.getDataServiceDAO();
        SSLPublicCertificateDAO publicCertificateDAO = strategy.getSSLPublicCertificateDAO();
        SSLPrivateKeyDAO privateKeyDAO = strategy.getSSLPrivateKeyDAO();
        HubCollectionDAO hubCollectionDAO = strategy.getHubCollectionDAO();

        // Only with this flag on does the runtime configuration service get the config, rulebase,
        // collection, certificate, data service and private key DAOs.
        if (FeatureFlags.KUBERNETES) {
            this.runtimeConfigurationService = new RuntimeConfigurationServiceImpl(configPropertyDAO, rulebaseDAO, hubCollectionDAO, publicCertificateDAO, dataServiceDAO, privateKeyDAO);
        } else {
            this.runtimeConfigurationService = null;
        }
        // Set up memcached
        this.memcachedDAO = StorageLocator.createMemcachedDAO();
        // Reads the memcached settings from the database at once, so the DAO is configured before
        // any service that uses it is built. A read failure is only logged.
        updateMemcachedProperties(configPropertyDAO);

        this.clamdDAO = StorageLocator.createClamdDAO();
        // Configures clamd from the stored clamd_location property. A storage failure is logged
        // and construction continues.
        updateClamdProperties(configPropertyDAO);
        
        // Built only after memcachedDAO and runtimeConfigurationService exist. It is then passed
        // into the user, deployment and project services below.
        this.configPropertyService = new ConfigPropertyServiceImpl(configPropertyDAO, memcachedDAO, permissionService, runtimeConfigurationService );

        this.encoderService = new EncoderService();

        UserDAO authenticationDAO = strategy.getUserDAO();
        RoleDAO roleDAO = strategy.getRoleDAO();
        AuthenticationPasswordDAO passwordDAO = strategy.getAuthenticationPasswordDAO();
        ProjectDAO projectDAO = strategy.getProjectDAO();
        // Besides its DAOs, the user service gets the standard encoder from EncoderFactory, plus
        // the config property and permission services.
        this.userService = new UserService(authenticationDAO, roleDAO, hubCollectionDAO, passwordDAO, memcachedDAO, configPropertyDAO, projectDAO, EncoderFactory.getStandardEncoder(), configPropertyService,permissionService);
        SecurityTokenDAO securityTokenDAO = strategy.getSecurityTokenDAO();
        this.securityTokenService = new SecurityTokenServiceImpl(securityTokenDAO, authenticationDAO, roleDAO, hubCollectionDAO);

        this.deploymentService = new DeploymentServiceImpl(deploymentDAO, authenticationDAO, hubCollectionDAO, rulebaseDAO, snapshotDAO, memcachedDAO, configPropertyService, dataServiceDAO, clamdDAO, permissionService, runtimeConfigurationService);
        this.projectService = new ProjectServiceImpl(projectDAO, snapshotDAO, authenticationDAO, hubCollectionDAO, permissionService, clamdDAO, configPropertyService);

        LogEntryDAO loggingDAO = strategy.getLogEntryDAO();
        this.customerLoggingService = new CustomerLoggingServiceImpl(loggingDAO, permissionService);
        this.dataServiceService = new DataServiceService(dataServiceDAO, hubCollectionDAO, deploymentDAO, memcachedDAO, encoderService, permissionService, runtimeConfigurationService);
        this.externalContentService = new ExternalContentServiceImpl(configPropertyDAO);
        this.hubCollectionService = new HubCollectionServiceImpl(hubCollectionDAO, dataServiceDAO, authenticationDAO, roleDAO, projectDAO, deploymentDAO, permissionService);

        SessionStatisticsDAO sessionStatisticsDAO = strategy.getSessionStatisticsDAO();
        FunctionStatisticsDAO functionStatisticsDAO = strategy.getFunctionStatisticsDAO();
        StatisticsChartDAO sda = strategy.getStatisticsChartDAO();
        this.statisticsService = new StatisticsServiceImpl(permissionService, deploymentDAO, rulebaseDAO, sessionStatisticsDAO, functionStatisticsDAO, sda, hubCollectionDAO);
        this.certificateService = new X509CertificateService(publicCertificateDAO, permissionService, memcachedDAO, runtimeConfigurationService);
        
        SSLPrivateKeyDAO sslPrivateKeyDAO = strategy.getSSLPrivateKeyDAO();
        this.sslPrivateKeyService = new SSLPrivateKeyService(sslPrivateKeyDAO, dataServiceDAO, permissionService, memcachedDAO, runtimeConfigurationService);
        
        this.identityManagementService = new IdentityManagementService(configPropertyDAO, permissionService, encoderService, memcachedDAO);

        // The strategy does not supply a ModuleDAO, so it is built from the raw factory plus the
        // strategy type.
        ModuleDAO moduleDAO = new ModuleDAO(cf, strategy.getStrategyType());
        this.moduleService = new ModuleService(moduleDAO, permissionService);

        AuditDAO auditDAO = strategy.getAuditDAO();

        this.auditingService = new AuditingService(auditDAO, authenticationDAO, deploymentDAO, projectDAO, hubCollectionDAO, permissionService, publicCertificateDAO, sslPrivateKeyDAO);
    }

    /**
     * A missing property and a property whose value is null both end the same way: null is passed
     * to updateServiceLocation.
     */
    private void updateClamdProperties(ConfigPropertyDAO configPropertyDAO) {
        try {
            Property prop = configPropertyDAO.getProperty("clamd_location", false);
            if (prop == null || prop.isValueNull()) {
                clamdDAO.updateServiceLocation(null);
            } else {
                clamdDAO.updateServiceLocation(prop.getStringValue());
            }
        } catch (HubStorageException e) {
            // The error is swallowed, so a storage failure while reading clamd_location does not
            // stop the locator from being built.
            log.error("Error initializing clamav", e);
        }
    }
    
    /**
     * Public, so the memcached settings can be re-read after construction. It builds
     * MemcachedProperties from three keys of the memcached property set; Map.get passes any absent
     * key as null. Only HubRuntimeException is caught and logged.
     */
    public void updateMemcachedProperties(ConfigPropertyDAO configPropertyDAO) {
        try {
            Map<String, Property> properties = configPropertyDAO.getPropertySet(ConfigPropertyService.MEMCACHED_PROPERTIES_SET);
            MemcachedProperties p = MemcachedProperties.getFromProperties(
                    properties.get("memcached_enabled"),
                    properties.get("memcached_serverList"),
                    properties.get("memcached_keyPrefix")
            );
            memcachedDAO.setProperties(p);
        } catch (HubRuntimeException e) {
            log.error("Error initializing memcached", e);
        }
    }
    
    /**
     * Passes the address straight to the clamd DAO, unlike updateClamdProperties, which reads it
     * from configuration. Null is forwarded as it is.
     */
    public void updateClamdServerAddress(String address) {
        clamdDAO.updateServiceLocation(address);
    }

    /**
     * Get an instance of <code>UserService</code>
     *
     * @return the user service
     */
    public UserService getUserService() {
        return this.userService;
    }
    
    public PermissionService getPermissionService() {
        return this.permissionService;
    }

    /**
     * Get an instance of {@link com.oracle.determinations.hub.service.SecurityTokenService SecurityTokenService}.
     * 
     * @return An instance of <code>SecurityTokenService</code> suitable for handling security tokens.
     */
    public SecurityTokenService getSecurityTokenService() {
        return securityTokenService;
    }

    /**
     * Get an instance of <code>DeploymentService</code>
     *
     * @return the deployment service
     */
    public DeploymentService getDeploymentService() {
        return this.deploymentService;
    }

    /**
     * Get an instance of <code>ProjectService</code>
     *
     * @return the project service
     */
    public ProjectService getProjectService() {
        return this.projectService;
    }

    /**
     * Get an instance of <code>DataServiceService</code>
     *
     * @return the data service service
     */
    public DataServiceService getDataServiceService() {
        return this.dataServiceService;
    }

    /**
     * Get an instance of <code>ConfigPropertyService</code>
     *
     * @return the config property service
     */
    public ConfigPropertyService getConfigPropertyService() {
        return this.configPropertyService;
    }
    
    public CustomerLoggingService getCustomerLoggingService() {
        return this.customerLoggingService;
    }

    public ExternalContentService getExternalContentService() {
        return externalContentService;
    }

    /**
     * Get an instance of the {@link com.oracle.determinations.hub.service.StatisticsService}.
     *
     * @return An instance of StatisticsService.
     */
    public StatisticsService getStatisticsService() {
        return statisticsService;
    }

    /**
     * Get an instance of the certificate service
     * @return  An instance of the {@link com.oracle.determinations.hub.service.X509CertificateService}
     */
    public X509CertificateService getCertificateService() {
        return certificateService;
    }
    
    /**
     * Get an instance of the private key service
     * @return an instance of {@link com.oracle.determinations.hub.service.SSLPrivateKeyService}
     */
    public SSLPrivateKeyService getSSLPrivateKeyService() {
        return sslPrivateKeyService;
    }

    /**
     * Get an instance of <code>EncoderService</code>
     *
     * @return the encoder service
     */
    public EncoderService getEncoderService() {
        return this.encoderService;
    }

    public HubCollectionService getHubCollectionService() {
        return this.hubCollectionService;
    }

    public AuditingService getAuditingService() {
        return auditingService;
    }

    /**
     * Static check that uses only the JNDI datasource, whatever the tenant or hub.jdbc setting. It
     * asks for a connection without waiting and runs a count over ROLE. The count is discarded;
     * only getting a row matters. try-with-resources closes the result set, statement and
     * connection in reverse order.
     */
    public static void testConnectionFactory() throws HubRuntimeException {
        try {
            ConnectionFactory cf = JNDIConnectionFactory.getInstance(JNDI_HUB_DATASOURCE);
            try (Connection conn = cf.getConnection(ConnectionFactory.WaitForConnection.NO_WAIT);
                    PreparedStatement ps = conn.prepareStatement("SELECT COUNT(*) FROM ROLE"); 
                    ResultSet rs = ps.executeQuery();) {
                if (rs.next()) {
                    rs.getInt(1);
                } else {
                    // A COUNT query returns one row when it succeeds, so an empty result is
                    // reported as a failed connection test.
                    throw new HubRuntimeException("Error testing the database connection: no results from table 'ROLE'");
                }
            }
        } catch (SQLException e) {            
            // Any SQLException from getting the connection, preparing or running the query is
            // wrapped, so callers see only HubRuntimeException.
            throw new HubRuntimeException("Error testing the database connection", e);
        }
    }

    public boolean isMemcachedEnabled() {
        // Null-safe: false when the DAO is missing or disabled.
        return memcachedDAO != null && memcachedDAO.isEnabled();
    }

    /**
     * Fails fast when memcached is off. Otherwise it calls getMessages and discards the result, so
     * the method succeeds unless that call throws.
     */
    public void testAndGetMemcachedConnectionStatus() throws HubRuntimeException {
        if (!isMemcachedEnabled()) {
            throw new HubRuntimeException("Memcached is not enabled");
        }
        memcachedDAO.getMessages();
    }

    public MemcachedDAO getMemcachedDAO() {
        return this.memcachedDAO;
    }

    public ClamdDAO getClamdDAO() {
        return this.clamdDAO;
    }
    
    public boolean isClamdEnabled() {
        // Same null-safe pattern as isMemcachedEnabled, applied to the clamd DAO.
        return clamdDAO != null && clamdDAO.isEnabled();
    }

    public IdentityManagementService getIdentityManagementService() {
        return this.identityManagementService;
    }

    /**
     *
     * @return A {@link RulebaseDAO} used for direct data storage access for rulebases.
     */
    public RulebaseDAO _getRulebaseDAO() {
        // Hands out the rulebase DAO for direct storage access, without going through a service.
        return this.rulebaseDAO;
    }

    /**
     * @return A {@link RuntimeConfigurationService} used to access the runtime configuration API
     */
    public RuntimeConfigurationService getRuntimeConfigurationService() {
        // Null when the KUBERNETES feature flag is off, so callers must check before using it.
        return runtimeConfigurationService;
    }

    public ModuleService getModuleService() {
        return moduleService;
    }
    
}
