/*
 * Builds and hands out the hub's services for one tenant, with one locator per tenant held by
 * TenantSingletons. A connection factory is chosen per tenant: a registered provider, else the
 * hub.jdbc environment variable, else the JNDI datasource. A JDBC strategy built on that factory
 * supplies the DAOs, and the constructor wires them into services in dependency order. The
 * services share one permission service, memcached DAO, clamd DAO and runtime configuration
 * service. Static helpers manage the per-tenant instance for tests, shut down the cache and clamav
 * clients, and probe the database.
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
import com.oracle.determinations.hub.service.impl.MasterRuntimeConfigurationService;
import com.oracle.determinations.hub.service.impl.OperationServiceImpl;
import com.oracle.determinations.hub.service.impl.PermissionServceImpl;
import com.oracle.determinations.hub.service.impl.ProjectServiceImpl;
import com.oracle.determinations.hub.service.impl.SecurityTokenServiceImpl;
import com.oracle.determinations.hub.service.impl.StatisticsServiceImpl;
import com.oracle.determinations.hub.storage.AssessmentStatisticsDAO;
import com.oracle.determinations.hub.storage.AuditDAO;
import com.oracle.determinations.hub.storage.AuthenticationPasswordDAO;
import com.oracle.determinations.hub.storage.ClamdDAO;
import com.oracle.determinations.hub.storage.ConfigPropertyDAO;
import com.oracle.determinations.hub.storage.DataServiceDAO;
import com.oracle.determinations.hub.storage.DeploymentDAO;
import com.oracle.determinations.hub.storage.FunctionStatisticsDAO;
import com.oracle.determinations.hub.storage.HubCollectionDAO;
import com.oracle.determinations.hub.storage.KeyDAO;
import com.oracle.determinations.hub.storage.LogEntryDAO;
import com.oracle.determinations.hub.storage.MemcachedDAO;
import com.oracle.determinations.hub.storage.ModuleDAO;
import com.oracle.determinations.hub.storage.OperationDAO;
import com.oracle.determinations.hub.storage.ProjectDAO;
import com.oracle.determinations.hub.storage.RoleDAO;
import com.oracle.determinations.hub.storage.RuleElementStatisticsDAO;
import com.oracle.determinations.hub.storage.RulebaseDAO;
import com.oracle.determinations.hub.storage.SSLPrivateKeyDAO;
import com.oracle.determinations.hub.storage.SSLPublicCertificateDAO;
import com.oracle.determinations.hub.storage.SecurityTokenDAO;
import com.oracle.determinations.hub.storage.SessionStatisticsDAO;
import com.oracle.determinations.hub.storage.SnapshotDAO;
import com.oracle.determinations.hub.storage.StatisticsAggregateDAO;
import com.oracle.determinations.hub.storage.StatisticsChartDAO;
import com.oracle.determinations.hub.storage.StorageLocator;
import com.oracle.determinations.hub.storage.UserDAO;
import com.oracle.determinations.hub.storage.jdbc.ConnectionFactory;
import com.oracle.determinations.hub.storage.jdbc.JDBCConnectionFactory;
import com.oracle.determinations.hub.storage.jdbc.JDBCStrategy;
import com.oracle.determinations.hub.storage.jdbc.JNDIConnectionFactory;
import com.oracle.determinations.util.multitenant.Tenant;
import com.oracle.determinations.util.multitenant.TenantSingletons;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ServiceLocator {

	private static final Logger log = LogManager.getLogger(ServiceLocator.class);

	/**
	 * JNDI name of the hub datasource. If no tenant connection factory provider is set, the "hub.jdbc" environment variable may be used instead to
	 * set up a direct JDBC connection.
	 */
	public static final String JNDI_HUB_DATASOURCE = "java:comp/env/hubDS";

	/**
	 * Optional provider of connection factories for individual tenants in a multi-tenant environment.
	 */
	private static TenantConnectionFactoryProvider tenantConnectionFactoryProvider = null;

	/**
	 * The final fields below are assigned once in the private constructor, so each getter returns
	 * the same instance for this locator's lifetime.
	 */
	private final UserService userService;
	private final SecurityTokenService securityTokenService;
	private final DeploymentService deploymentService;
	private final ProjectService projectService;
	/**
	 * Initialised at declaration, so it exists before the constructor body runs; the same instance
	 * is handed to most of the services built there.
	 */
	private final PermissionService permissionService = new PermissionServceImpl();
	private final DataServiceService dataServiceService;
	private final ConfigPropertyService configPropertyService;
	private final ConnectionFactory connectionFactory;
	private final CustomerLoggingService customerLoggingService;
	private final ExternalContentService externalContentService;
	private final EncoderService encoderService;
	private final MemcachedDAO memcachedDAO;
	private final HubCollectionService hubCollectionService;
	private final OperationService operationService;
	private final StatisticsService statisticsService;
	private final X509CertificateService certificateService;
	private final SSLPrivateKeyService sslPrivateKeyService;
	private final IdentityManagementService identityManagementService;
	private final ClamdDAO clamdDAO;
	private final RulebaseDAO rulebaseDAO;
	private final ModuleService moduleService;
	private final AuditingService auditingService;
	private final OperationDAO operationDAO;
	private final DeploymentDAO deploymentDAO;
	private final KeyService keyService;

	/**
	 * Not final because initaliseConfigService can replace it after construction; reads go through
	 * the synchronized getter, which shares that method's lock.
	 */
	private RuntimeConfigurationService runtimeConfigurationService;
	
	/**
	 * These DAO fields must be assigned before initaliseConfigService runs, because that method
	 * passes all of them, together with rulebaseDAO, to the runtime configuration service.
	 */
	private DataServiceDAO dataServiceDAO;
	private SSLPrivateKeyDAO privateKeyDAO;
	private SSLPublicCertificateDAO publicCertificateDAO;
	private HubCollectionDAO hubCollectionDAO;
	private ProjectDAO projectDAO;
	private ModuleDAO moduleDAO;
	private ConfigPropertyDAO configPropertyDAO;
	
	/**
	 * Looks up the locator that TenantSingletons holds for the current tenant, keyed by this
	 * class.
	 */
	public static ServiceLocator getInstance(){
		return TenantSingletons.getTenantSingleton(ServiceLocator.class);
	}
	
	/**
	 * Builds a locator on the given factory, skipping the provider, environment and JNDI lookup,
	 * and registers it for the current tenant so that getInstance returns it.
	 */
	public static ServiceLocator setTestInstance(ConnectionFactory cf){
		ServiceLocator locator = new ServiceLocator(cf);

		TenantSingletons.setTenantSingleton(ServiceLocator.class, locator);

		return locator;
	}
	
	/**
	 * Clears the current tenant's registered locator by storing null.
	 */
	public static void resetLocatorForTest(){
		TenantSingletons.setTenantSingleton(ServiceLocator.class,null);
	}
	
	/**
	 * Set a handler to get connection factories for tenants
	 */
	public static void setTenantConnectionFactoryProvider(TenantConnectionFactoryProvider tcp){
		// Static, so one provider serves every tenant; it only affects locators and connection
		// tests made after it is set, because the factory is chosen then.
		tenantConnectionFactoryProvider = tcp;
	}
	
	/**
	 * Clean up any singleton members that need a shutdown
	 */
	public static void destroy() {
		// Walks every locator already created across tenants and shuts down only the clients that
		// report themselves enabled.
		for(ServiceLocator s:TenantSingletons.getExistingSingletons(ServiceLocator.class)){
			if(s.clamdDAO.isEnabled()) s.clamdDAO.shutdown();
			if(s.memcachedDAO.isEnabled()) s.memcachedDAO.shutdown();
		}
	}

	/**
	 * Precedence is fixed: a registered provider wins outright, then the hub.jdbc environment
	 * variable, then the JNDI hubDS datasource. Only the provider receives the tenant; both
	 * fallbacks ignore it, so in those cases every tenant gets the same database.
	 */
	public static ConnectionFactory connectionFactoryForTenant(Tenant t){
		if(tenantConnectionFactoryProvider != null){
			//If there is a handler defined to get the extra info
			 return tenantConnectionFactoryProvider.getConnectionFactoryForTenant(t);
		}
		
		String testJDBC = System.getenv("hub.jdbc");
		// Each call creates a new JDBCConnectionFactory, with null as its first argument and the
		// variable's value as its second.
		if (testJDBC != null) return new JDBCConnectionFactory(null, testJDBC);
		
		return JNDIConnectionFactory.getInstance(JNDI_HUB_DATASOURCE);
	}
	
	/**
	 * Sets up the ServiceLocator for the given tenant
	 */
	public ServiceLocator(Tenant t){
		// Resolves the tenant's factory first and then delegates, so all of the wiring lives in
		// the private constructor.
		this(connectionFactoryForTenant(t));
	}

	private ServiceLocator(ConnectionFactory cf) {
		connectionFactory = cf;

		// Every DAO except ModuleDAO comes from this one strategy and so shares this connection
		// factory.
		JDBCStrategy strategy = StorageLocator.createJDBCStrategy(connectionFactory);
		configPropertyDAO = strategy.getConfigPropertyDAO();
		deploymentDAO = strategy.getDeploymentDAO();
		rulebaseDAO = strategy.getRulebaseDAO();
		SnapshotDAO snapshotDAO = strategy.getSnapshotDAO();
		dataServiceDAO = strategy.getDataServiceDAO();
		publicCertificateDAO = strategy.getSSLPublicCertificateDAO();
		privateKeyDAO = strategy.getSSLPrivateKeyDAO();
		hubCollectionDAO = strategy.getHubCollectionDAO();
		projectDAO = strategy.getProjectDAO();
		RuleElementStatisticsDAO ruleElementStatsDAO = strategy.getRuleElementStatisticsDAO();
		
		// ModuleDAO is built directly from the factory and the strategy's type rather than taken
		// from the strategy.
		moduleDAO = new ModuleDAO(cf, strategy.getStrategyType());
		operationDAO = strategy.getOperationDAO();
		
		// Must come after the DAO assignments above, which it reads from fields, and before every
		// service below that takes runtimeConfigurationService; if it ran later, those services
		// would receive null.
		initaliseConfigService();

		memcachedDAO = StorageLocator.createMemcachedDAO();
		// The DAO is configured from the database before any service receives it.
		updateMemcachedProperties(configPropertyDAO);

		clamdDAO = StorageLocator.createClamdDAO();
		updateClamdProperties(configPropertyDAO);

		encoderService = new EncoderService();

		// Must be built before dataServiceService, userService and the other services that take it
		// as a constructor argument.
		configPropertyService = new ConfigPropertyServiceImpl(configPropertyDAO, memcachedDAO, permissionService, runtimeConfigurationService);
		dataServiceService = new DataServiceService(dataServiceDAO, hubCollectionDAO, deploymentDAO, memcachedDAO, encoderService, permissionService, configPropertyService, runtimeConfigurationService);
		KeyDAO keyPairDAO = strategy.getKeyDAO();
		keyService = new KeyService(keyPairDAO, encoderService);


		UserDAO authenticationDAO = strategy.getUserDAO();
		RoleDAO roleDAO = strategy.getRoleDAO();
		AuthenticationPasswordDAO passwordDAO = strategy.getAuthenticationPasswordDAO();
		// Receives the standard encoder from EncoderFactory, not the locator's encoderService.
		userService = new UserService(authenticationDAO, roleDAO, hubCollectionDAO, passwordDAO, memcachedDAO, configPropertyDAO, projectDAO, EncoderFactory.getStandardEncoder(), configPropertyService,
		        permissionService, dataServiceService, runtimeConfigurationService);
		operationService = new OperationServiceImpl(operationDAO, deploymentDAO, hubCollectionDAO, permissionService);

		SecurityTokenDAO securityTokenDAO = strategy.getSecurityTokenDAO();
		securityTokenService = new SecurityTokenServiceImpl(securityTokenDAO, authenticationDAO, roleDAO, hubCollectionDAO);
		deploymentService = new DeploymentServiceImpl(deploymentDAO, authenticationDAO, hubCollectionDAO, rulebaseDAO, snapshotDAO, memcachedDAO, configPropertyService, dataServiceDAO, clamdDAO,
		        operationDAO, ruleElementStatsDAO, permissionService, runtimeConfigurationService);
		projectService = new ProjectServiceImpl(projectDAO, snapshotDAO, authenticationDAO, hubCollectionDAO, permissionService, clamdDAO, configPropertyService, runtimeConfigurationService);

		LogEntryDAO loggingDAO = strategy.getLogEntryDAO();
		// Defaults to true: if reading the flag throws HubRuntimeException, the error is logged
		// and database logging stays on instead of construction failing.
		boolean logEntryEnabled = true;
		try {
			logEntryEnabled = configPropertyService._isDBLogEnabled();
		} catch (HubRuntimeException e) {
			log.error("Error getting log entry enabled property", e);
		}
		customerLoggingService = new CustomerLoggingServiceImpl(loggingDAO, permissionService, logEntryEnabled);
		externalContentService = new ExternalContentServiceImpl(configPropertyDAO);

		hubCollectionService = new HubCollectionServiceImpl(hubCollectionDAO, dataServiceDAO, authenticationDAO, roleDAO, projectDAO, deploymentDAO, permissionService);

		SessionStatisticsDAO sessionStatisticsDAO = strategy.getSessionStatisticsDAO();
		AssessmentStatisticsDAO assessmentStatisticsDAO = strategy.getAssessmentStatisticsDAO();
		FunctionStatisticsDAO functionStatisticsDAO = strategy.getFunctionStatisticsDAO();
		StatisticsChartDAO statisticsChartDAO = strategy.getStatisticsChartDAO();
		StatisticsAggregateDAO statisticsAggregateDAO = strategy.getStatisticsAggregateDAO();
		

		statisticsService = new StatisticsServiceImpl(permissionService, configPropertyService, deploymentDAO, rulebaseDAO, sessionStatisticsDAO, assessmentStatisticsDAO, functionStatisticsDAO,
		        statisticsAggregateDAO, statisticsChartDAO, hubCollectionDAO);
		certificateService = new X509CertificateService(publicCertificateDAO, permissionService, memcachedDAO, runtimeConfigurationService);
		// This DAO is fetched separately from the strategy; it goes to the SSL key and auditing
		// services, while the privateKeyDAO field feeds runtime configuration.
		SSLPrivateKeyDAO sslPrivateKeyDAO = strategy.getSSLPrivateKeyDAO();
		sslPrivateKeyService = new SSLPrivateKeyService(sslPrivateKeyDAO, dataServiceDAO, permissionService, memcachedDAO, runtimeConfigurationService);
		identityManagementService = new IdentityManagementService(configPropertyDAO, permissionService, encoderService, memcachedDAO);
		
		moduleService = new ModuleService(moduleDAO, hubCollectionDAO, permissionService);

		AuditDAO auditDAO = strategy.getAuditDAO();
		auditingService = new AuditingService(auditDAO, authenticationDAO, deploymentDAO, projectDAO, hubCollectionDAO, permissionService, publicCertificateDAO, sslPrivateKeyDAO);
	}
	
	/**
	 * Creates a new MasterRuntimeConfigurationService from the DAO fields and calls pushAll on it.
	 * A later call only swaps the field, so services built in the constructor keep the instance
	 * they were given. Because it is synchronized with the getter, a reader waits until pushAll
	 * has finished.
	 */
	public synchronized void initaliseConfigService(){
		runtimeConfigurationService = new MasterRuntimeConfigurationService(configPropertyDAO,rulebaseDAO,hubCollectionDAO,publicCertificateDAO,dataServiceDAO,privateKeyDAO,projectDAO,moduleDAO);
		runtimeConfigurationService.pushAll();
	}

	/**
	 * Reads clamd_location; an absent property, or one with a null value, passes null as the
	 * location. A HubStorageException is logged and not rethrown, so construction continues
	 * without a location being set.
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
			log.error("Error initializing clamav", e);
		}
	}

	/**
	 * Builds the memcached settings from three keys of the property set; a key missing from the
	 * map reaches getFromProperties as null. On HubRuntimeException the error is logged and
	 * setProperties is skipped. Being public, it can reapply settings later from any
	 * ConfigPropertyDAO.
	 */
	public void updateMemcachedProperties(ConfigPropertyDAO configPropertyDAO) {
		try {
			Map<String, Property> properties = configPropertyDAO.getPropertySet(ConfigPropertyService.MEMCACHED_PROPERTIES_SET);
			MemcachedProperties p = MemcachedProperties.getFromProperties(properties.get("memcached_enabled"), properties.get("memcached_serverList"),
			        properties.get("memcached_keyPrefix"));
			memcachedDAO.setProperties(p);
		} catch (HubRuntimeException e) {
			log.error("Error initializing memcached", e);
		}
	}

	/**
	 * Sets the address directly, without reading or writing the clamd_location property.
	 */
	public void updateClamdServerAddress(String address) {
		clamdDAO.updateServiceLocation(address);
	}

	public UserService getUserService() {
		return userService;
	}

	public PermissionService getPermissionService() {
		return permissionService;
	}

	public SecurityTokenService getSecurityTokenService() {
		return securityTokenService;
	}

	public DeploymentService getDeploymentService() {
		return deploymentService;
	}

	public ProjectService getProjectService() {
		return projectService;
	}

	public DataServiceService getDataServiceService() {
		return dataServiceService;
	}

	public ConfigPropertyService getConfigPropertyService() {
		return configPropertyService;
	}

	public CustomerLoggingService getCustomerLoggingService() {
		return customerLoggingService;
	}

	public ExternalContentService getExternalContentService() {
		return externalContentService;
	}

	public StatisticsService getStatisticsService() {
		return statisticsService;
	}

	public X509CertificateService getCertificateService() {
		return certificateService;
	}

	public SSLPrivateKeyService getSSLPrivateKeyService() {
		return sslPrivateKeyService;
	}

	public EncoderService getEncoderService() {
		return encoderService;
	}

	public HubCollectionService getHubCollectionService() {
		return hubCollectionService;
	}

	public OperationService getOperationService() {
		return operationService;
	}

	public AuditingService getAuditingService() {
		return auditingService;
	}
	
	/**
	 * Run a quick test of the database connection.
	 * 
	 * @throws HubRuntimeException
	 *             if there was an error or the test failed to run
	 */
	public static void testConnectionFactory() throws HubRuntimeException {
		// Static and independent of any locator: each call resolves a new factory for the current
		// tenant. NO_WAIT makes it fail instead of waiting for a connection. The count is read and
		// discarded, because reaching the row is the whole test. An SQLException is wrapped in
		// HubRuntimeException.
		try {
			ConnectionFactory cf = connectionFactoryForTenant(TenantSingletons.currentTenant());
			try (Connection conn = cf.getConnection(ConnectionFactory.WaitForConnection.NO_WAIT); PreparedStatement ps = conn.prepareStatement("SELECT COUNT(*) FROM ROLE")) {
				try (ResultSet rs = ps.executeQuery()) {
					if (rs.next()) {
						rs.getInt(1);
					} else {
						throw new HubRuntimeException("Error testing the database connection: no results from table 'ROLE'");
					}
				}
			}
		} catch (SQLException e) {
			throw new HubRuntimeException("Error testing the database connection", e);
		}
	}

	public boolean isMemcachedEnabled() {
		// Returns false when the DAO is null as well as when it reports itself disabled.
		return memcachedDAO != null && memcachedDAO.isEnabled();
	}
	
	/**
	 * Throws when memcached is off; otherwise calls getMessages and ignores the result, so only
	 * whether that call completes matters.
	 */
	public void testAndGetMemcachedConnectionStatus() throws HubRuntimeException{
		if(!isMemcachedEnabled())
			throw new HubRuntimeException("Memcached is not enabled");
		memcachedDAO.getMessages();
	}

	public MemcachedDAO getMemcachedDAO() {
		return memcachedDAO;
	}

	public ClamdDAO getClamdDAO() {
		return clamdDAO;
	}

	public boolean isClamdEnabled() {
		return clamdDAO != null && clamdDAO.isEnabled();
	}

	public IdentityManagementService getIdentityManagementService() {
		return identityManagementService;
	}

	/**
	 * Like _getDeploymentDAO, these underscored getters expose DAOs directly and bypass the
	 * services.
	 */
	public RulebaseDAO _getRulebaseDAO() {
		return rulebaseDAO;
	}

	public OperationDAO _getOperationDAO() {
		return operationDAO;
	}

	public synchronized RuntimeConfigurationService getRuntimeConfigurationService() {
		return runtimeConfigurationService;
	}

	public ModuleService getModuleService() {
		return moduleService;
	}

	/**
	 * Gives direct access to the deployment DAO, bypassing the services.
	 */
	public DeploymentDAO _getDeploymentDAO() {
		return deploymentDAO;
	}

	/**
	 * This class reports that it is not linked and returns an empty master hub URL.
	 */
	public boolean isLinkedHub() {
		return false;
	}

	public String getMasterHubUrl() {
		return "";
	}

	public KeyService getKeyService() {
		return keyService;
	}

}
