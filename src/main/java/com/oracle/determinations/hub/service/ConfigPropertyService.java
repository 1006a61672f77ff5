package com.oracle.determinations.hub.service;

import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.DeploymentStatisticsProperties;
import com.oracle.determinations.hub.model.HubFeatureSet;
import com.oracle.determinations.hub.model.LogConfiguration;
import com.oracle.determinations.hub.model.MemcachedProperties;
import com.oracle.determinations.hub.model.PasswordPolicy;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.model.Property;
import com.oracle.determinations.hub.model.ServiceCloudConfig;
import com.oracle.determinations.hub.model.SiteType;

import java.util.Collection;
import java.util.Map;

public interface ConfigPropertyService
{

  /**
   * Production deployment model.
   */
  public static final int DEPLOYMENT_PRODUCTION = 1;

  /**
   * Test deployment model.
   */
  public static final int DEPLOYMENT_TEST = 2;
  
  /**
   * The maximum limit allowed as a value for properties that limit the number of 
   * projects.
   */
  public static final int PROJECT_LIMIT = 64000000;

  /**
   * The name of the property representing the OPA interview application version.
   */
  public static final String OPA_APP_VERSION_PROPERTY_NAME = "opa_app_version";

  /**
   * The name of the property representing the application salt.
   */
  public static final String APPLICATION_SALT_PROPERTY = "app_salt";

  /**
   * The name of the property for the help URL.
   */
  public static final String OPA_HELP_URL_PROPERTY = "opa_help_url";

  /**
   * The name of the property for the URL to news.
   */
  public static final String HUB_NEWS_URL = "hub_news_url";
  
  /**
   * The name of property to get the current flag on if the runtime is disabled for users.
   */
  public static final String RUNTIME_DISABLED_FOR_USERS_PROP = "runtime_disabled_for_users";
  
  /**
   * The name of property to get the current flag on if the runtime is disabled for sessions.
   */
  public static final String RUNTIME_DISABLED_FOR_SESSIONS_PROP = "runtime_disabled_for_sessions";
  
  /**
   * The name of property to get the current flag on if the runtime is disabled for users, except 
   * for employees.
   */
  public static final String RUNTIME_ENABLED_FOR_EMPLOYEES_PROP = "runtime_enabled_for_employees";
  
  /**
   * Whitelist for interview callers
   */
  public static final String INTERVIEW_CORS_WHITELIST = "interview_cors_whitelist";

  /**
   * SOAP service status
   */
  public static final String WEB_SERVICE_API_STATUS = "web_service_api_status";
  
  /**
   * Web service API status: anonymous access allowed for compatibility.
   */
  public static final int WEB_SERVICE_API_ALLOW_ANONYMOUS_FOR_COMPATIBILITY = 0;

  /**
   * Web service API status: anonymous access allowed.
   */
  public static final int WEB_SERVICE_API_ALLOW_ANONYMOUS = 2;
  
  /**
   * Web service API status: restricted.
   */
  public static final int WEB_SERVICE_API_RESTRICTED = 1;

  /**
   * The name of the property representing the Memcached enabled.
   */
  public static final String PROP_NAME_MEMCACHED_ENABLED = "memcached_enabled";

  /**
   * The name of the property representing the Memcached server list.
   */
  public static final String PROP_NAME_MEMCACHED_SERVER_LIST = "memcached_serverList";

  /**
   * The name of the property representing the Memcached key prefix.
   */
  public static final String PROP_NAME_MEMCACHED_KEY_PREFIX = "memcached_keyPrefix";

  /**
   * The name of the property for the clamd location.
   */
  public static final String PROP_NAME_CLAMAV_LOCATION = "clamd_location";


  /**
   * The name of the property where the customer logging is enabled.
   */
  public static final String PROP_NAME_LOG_ENABLED = "log_enabled";

  /**
   * The name of the property where the customer logging billing identification is stored.
   */
  public static final String PROP_NAME_LOG_BILLING_ID = "log_billingId";

  /**
   * The name of the property where the customer logging instance identification is stored.
   */
  public static final String PROP_NAME_LOG_INSTANCE_ID = "log_instanceId";

  /**
   * The name of the property where the customer logging product family is stored.
   */
  public static final String PROP_NAME_LOG_PRODUCT_FAMILY = "log_productFamily";

  /**
   * The name of the property where the customer logging tracking host is stored.
   */
  public static final String PROP_NAME_LOG_TRACKING_HOST = "log_trackingHost";

  /**
   * The name of the property to set if engagement requests should be over HTTPS.
   */
  public static final String PROP_NAME_LOG_ENGAGEMENT_REQUEST_SECURE = "log_engagementRequestSecure";

  /**
   * The name of the property where the customer logging output directory is stored.
   */
  public static final String PROP_NAME_LOG_OUTPUT_DIRECTORY = "log_outputDirectory";

  /**
   * The name of the property where the customer logging output file records per file is stored.
   */
  public static final String PROP_NAME_LOG_OUTPUT_RECORDS_PER_FILE = "log_outputRecordPerFile";

  /**
   * The name of the property where the customer logging output rollover interval is stored.
   */
  public static final String PROP_NAME_LOG_OUTPUT_ROLLOVER_INTERVAL = "log_outputRolloverInterval";

  /**
   * The name of the property where the customer logging ip forwarder property file is stored.
   */
  public static final String PROP_NAME_LOG_IP_FORWARDER_PROPERTY_FILE = "log_ipForwarderPropertyFile";

  /**
   * The name of the property where the customer logging ip forwarder property key is stored.
   */
  public static final String PROP_NAME_LOG_IP_FORWARDER_PROPERTY_KEY = "log_ipForwarderPropertyKey";


  /**
   * The name of the property indicating if the determinations server should support request validation.
   */
  public static final String PROP_NAME_DET_SERVER_REQUEST_VALIDATION = "det_server_request_validation";

  /**
   * The name of the property indicating if the determinations server should support response validation.
   */
  public static final String PROP_NAME_DET_SERVER_RESPONSE_VALIDATION = "det_server_response_validation";

  /**
   * The name of the property indicating the regex pattern representing the SOAP Actions (Request and/or Response) to validate against the XSD.
   * Not setting this will cause all actions (again Request and/or Response) to be validated against the XSD.
   */
  public static final String PROP_NAME_DET_SERVER_SOAP_ACTION_PATTERN = "det_server_soap_action_pattern";

  /**
   * The name of the property indicating the maximum allowed size of a batch request.
   */
  public static final String PROP_NAME_DET_SERVER_BATCH_REQUEST_MAX_MB = "det_server_batch_request_max_mb";

  /**
   * Whitelist for web services callers
   */
  public static final String PROP_NAME_DET_SERVER_CORS_WHITELIST = "det_server_cors_whitelist";

  /**
   * The name of the property to enable concurrent batch interact limits.
   */
  public static final String PROP_NAME_CLOUD_BATCH_CONCURRENT_LIMIT_ENABLED = "cloud_batch_concurrent_limit_enabled";
  
  /**
   * The name of the property that represents the maximum number of interviews to begin processing batch requests.
   */
  public static final String PROP_NAME_CLOUD_BATCH_CONCURRENT_PROC_MAX = "cloud_batch_concurrent_proc_max";
  
  /**
   * The name of the property that represents the maximum number of interviews to queue up before a request is rejected.
   */
  public static final String PROP_NAME_CLOUD_BATCH_CONCURRENT_QUEUE_MAX = "cloud_batch_concurrent_queue_max";
  
  /**
   * The property names that have an effect on how related settings are accessed on the front end.
   */
  public static final String [] CLOUD_BATCH_ASSESS_PROPS = 
  {
    PROP_NAME_CLOUD_BATCH_CONCURRENT_LIMIT_ENABLED,
    PROP_NAME_CLOUD_BATCH_CONCURRENT_PROC_MAX ,
    PROP_NAME_CLOUD_BATCH_CONCURRENT_QUEUE_MAX
  };
  
  /**
   * The name of the property for the maximum attachment size in megabytes - single
   */
  public static final String PROP_NAME_FILE_ATTACH_MAX_MB_SINGLE = "file_attach_max_mb_single";

  /**
   * The name of the property for the maximum attachment size in megabytes - total for all attachments
   */
  public static final String PROP_NAME_FILE_ATTACH_MAX_MB_TOTAL = "file_attach_max_mb_total";
  
  /**
   * The name of the property for the maximum number of characters in attachment file name
   */
  public static final String PROP_NAME_FILE_ATTACH_NAME_MAX_CHARS = "file_attach_name_max_chars";

  /**
   * This is the property name for the interview timeout warning flag, one of the keys stored and
   * looked up as plain strings.
   */
  public static final String PROP_NAME_INTERVIEW_TIMEOUT_WARNING_ENABLED = "interview_timeout_warning_enabled";

  /**
   * The name of the property indicating the maximum amount of time allowed for meta data requests.
   */
  public static final String PROP_NAME_WSC_METADATA_REQUEST_TIMEOUT = "wsc_req_timeout_for_metadata";

  /**
   * The name of the property indicating whether duplicate Contact emails are allowed.
   */
  public static final String PROP_NAME_OSVC_ALLOW_DUPLICATE_EMAILS = "osvc_allow_duplicate_emails";

  /**
   * The name of the property indicating whether interaction logging is asynchronous or synchronous.
   */
  public static final String PROP_NAME_OSVC_ASYNCHRONOUS_CHECKPOINTS = "osvc_asynchronous_checkpoints";

  /**
   * The name of the property indicating which version of the Connect API to target.
   */
  public static final String PROP_NAME_OSvC_CONNECT_API_VERSION = "osvc_connect_api_version";

  /**
   * The name of the property indicating the maximum amount of time allowed for meta data requests.
   */
  public static final String PROP_NAME_OSVC_METADATA_REQUEST_TIMEOUT = "osvc_req_timeout_for_metadata";

  /**
   * The name of the property indicating the maximum amount of time allowed for enum value requests.
   */
  public static final String PROP_NAME_OSVC_ENUM_VALUES_REQUEST_TIMEOUT = "osvc_req_timeout_for_enum_values";

  /**
   * The name of the property indicating the maximum number of values that can be returned in an enumeration list.
   */
  public static final String PROP_NAME_OSVC_MAX_ENUM_LIST_LENGTH = "osvc_max_enum_list_length";

  /**
   * The name of the property for: Document Generation server
   */
  public static final String PROP_NAME_DOCGEN_SERVER_URL_PATTERN = "docgen_server_url_pattern";

  /**
   * Hub CORS whitelist.
   */
  public static final String PROP_NAME_HUB_CORS_WHITELIST = "hub_cors_whitelist";

  /**
   * The name of the property indicating whether to use local JET files.
   */
  public static final String PROP_NAME_USE_LOCAL_JET_FILES = "use_local_jet_files";

  /**
   * The property names that have an effect on how related settings are accessed on the front end.
   */
  public static final String [] MEMCACHED_PROPERTIES_SET =
  {
    PROP_NAME_MEMCACHED_ENABLED,
    PROP_NAME_MEMCACHED_SERVER_LIST,
    PROP_NAME_MEMCACHED_KEY_PREFIX
  };

  /**
   * The name of the property indicating if the deployment statistics feature is enabled
   */
  public static final String PROP_NAME_FEATURE_DEPLOYMENT_STATS_ENABLED = "feature_deployment_stats_enabled";

  /**
   * The name of the property indicating the deployment statistics logging interval, in seconds
   */
  public static final String PROP_NAME_DEPLOYMENT_STATS_LOGGING_INTERVAL = "deployment_stats_logging_interval";

  /**
   * The name of the property indicating the maximum number of cases allowed in a single batch request
   */
  public static final String PROP_NAME_DEPLOYMENT_STATS_BATCH_CASES_PER_SESSION = "deployment_stats_batch_cases_per_session";

  /**
   * The name of the property indicating the maximum number of cases in a single interaction
   */
  public static final String PROP_NAME_DEPLOYMENT_STATS_CASES_PER_INTERACTION = "deployment_stats_cases_per_interaction";

  /**
   * Grouping of all deployment statistics properties.
   */
  static final String[] DEPLOYMENT_STATS_PROPS = {
    PROP_NAME_DEPLOYMENT_STATS_LOGGING_INTERVAL,
    PROP_NAME_DEPLOYMENT_STATS_BATCH_CASES_PER_SESSION,
    PROP_NAME_DEPLOYMENT_STATS_CASES_PER_INTERACTION,
  };

  /**
   * The name of the property for maximum size of the determinations files in a complete deployment in megabytes
   */
  public static final String PROP_NAME_DEPLOYMENT_MAX_SIZE_MEGABYTES = "deployment_max_size_mb";

  /**
   * Grouping of deployment size-related properties
   */
  static final String[] DEPLOYMENT_SIZE_PROPS = {
    PROP_NAME_DEPLOYMENT_MAX_SIZE_MEGABYTES
  };

  /**
   * The internal name used for the log level property
   */
  String LOG_LEVEL_PROP = "log_level";

  /**
   * The name of a property representing how many deployed OPA Determination Actions are allowed to be active at
   * any one time.
   */
  public static final String PROP_NAME_MAX_ACTIVE_DEPLOYMENTS = "max_active_deployments";

  /**
   * The name of the property that represents the site type.
   */
  public static final String SITE_TYPE = "site_type";

  /**
   * The name of the property that represents if database message logging is enabled.
   */
  public static final String DB_MESSAGE_LOG_ENABLED = "db_message_log_enabled";

  /**
   * The name of the property used for the resource identity.
   */
  public static final String PROP_NAME_APPLICATION_IDENTITY = "application_identity";



  /**
   * Update password policies
   *
   * @param passwordPolicy - Updated Password Policy
   * @param permissionContext
   * @throws HubPermissionException not authorized to perform, not superuser
   * @throws HubRuntimeException 
   */
  void updatePasswordPolicies(PasswordPolicy passwordPolicy,
                              PermissionContext permissionContext)
    throws HubPermissionException, HubRuntimeException;

  /**
   * Retrieve configured password policy
   * NOTE: May return null if not set yet, this is not a security check we are returning here
   * 
   * @param permissionContext
   * @return PasswordPolicy
   * @throws HubPermissionException - not authorized to obtain
   * @throws HubRuntimeException 
   */
  PasswordPolicy getPasswordPolicy(PermissionContext permissionContext)
    throws HubPermissionException, HubRuntimeException;

  /**
   * Returns the max values from the configured password policy
   * 
   * @param permissionContext
   * @return PasswordPolicy - max values from the policy, only the max limits should be set
   * @throws HubPermissionException 
   * @throws HubRuntimeException 
   *
   */
  public PasswordPolicy getPasswordPolicyMax(PermissionContext permissionContext)
    throws HubPermissionException, HubRuntimeException;

  /**
   * Returns the min values from the configured password policy
   * @param permissionContext
   * @return PasswordPolicy - min values from the policy, only the min limits should be set
   * @throws HubPermissionException 
   * @throws HubRuntimeException 
   *
   */
  public PasswordPolicy getPasswordPolicyMin(PermissionContext permissionContext)
    throws HubPermissionException, HubRuntimeException;

  /**
   * Retrieve the CORS whitelist properties
   * @param permissionContext
   * @return response map in the key=value combination.
   * @throws HubPermissionException
   * @throws HubRuntimeException
   */
  Map<String, String> getCORSWhitelistProperties(PermissionContext permissionContext)
    throws HubPermissionException, HubRuntimeException;

  /**
   * This takes the same key=value map shape that getCORSWhitelistProperties returns. Like the
   * other methods taking a PermissionContext, it throws HubPermissionException when the caller
   * lacks access.
   */
  void updateCORSWhitelistProperties(Map<String, String> properties,
                                     PermissionContext permissionContext)
    throws HubPermissionException, HubRuntimeException;
  
  /**
   * Access is checked against the given context, as for the other methods taking a
   * PermissionContext.
   */
  public String getWebDeterminationsStartURL(String base_url,
                                             final PermissionContext context)
    throws HubPermissionException, HubRuntimeException;


    /**
     * Set the deployment model.
     *
     * @param permissionContext
     * @param deploymentModel
     * @throws HubPermissionException not authorized
     * @throws HubRuntimeException runtime exception, not stored property
     *
     */
  void setDeploymentModel(PermissionContext permissionContext,
                          int deploymentModel)
    throws HubPermissionException, HubRuntimeException;

    /**
     * Get the deployment model, stored as an integer.
     *
     * @param permissionContext
     * @return the deployment model 
     * @throws HubPermissionException not allowed to deployment model
     * @throws HubRuntimeException 
     *
     */
  int getDeploymentModel(PermissionContext permissionContext)
    throws HubPermissionException, HubRuntimeException;


    /**
     * Get Web Service Status
     *
     * @return API Status
     * @throws HubRuntimeException
     *
     */
  int getWebServiceAPIStatus()
    throws HubRuntimeException;


    /**
     * Set  Web Service Status
     *
     * @param apiMode - API Status
     * @param permissionContext
     * @throws HubStorageException
     * @throws HubPermissionException
     *
     */
  void updateWebServiceAPIStatus(int apiMode,
                                 PermissionContext permissionContext)
    throws HubStorageException, HubPermissionException;

    /**
     * Retrieve timeout value in seconds for WSC dropdown metadata
     *
     * @return time out for WSC meta
     * @throws HubStorageException runtime exception, not stored property
     *
     */
  int getWSC_MetadataRequestTimeout()
    throws HubStorageException;


	/**
     * Retrieve the Connect API version to target for OSvC
     *
     * @return the Connect API version string
     * @throws HubStorageException runtime exception, not stored property
     *
     */
  String getOSvC_ConnectApiVersionString()
    throws HubStorageException;

	/**
     * Retrieve meta complex object for OSvC configuration
     *
     * @return ServiceCloudConfig for all OSvC meta configuration
     * @throws HubStorageException runtime exception, not stored property
     *
     */
  ServiceCloudConfig getOSvCParameters()
    throws HubStorageException;

    /**
     * Retrieve Password Policy for internal use from app runtime, without a user permission check.
     * 
     * Password Policy may be null if not set
     *
     * @return returns the password policy object, may be null
     * @throws HubRuntimeException - runtime exception, not stored property
     *
     */
  PasswordPolicy _getPasswordPolicy()
    throws HubRuntimeException;



  /**
   * Retrieve the limited property configuration set for use in HubDatabaseLogger Initialization 
   *
   * @return - LoggingConfiguration object
   */
  public LogConfiguration _getLoggingConfiguration()
  throws HubRuntimeException;

  /**
   * Check if log configuration exists for use in HubDatabaseLogger Initialization
   * 
   * @return - has logging configuration
   */
  public boolean _hasLoggingConfiguration()
  throws HubRuntimeException;


  /**
   * Retrieve the purely product experience based deployment model is in test mode or not
   *
   * @return - if mocked live integration transactional behavior
   * @throws HubRuntimeException - runtime exception, not stored property
   *
   */
  public boolean _isDeploymentModelTest()
  throws HubRuntimeException;


  /**
   * Determine if runtime is disabled or not.
   * 
   * @return {@code true} if runtime is disabled, or {@code false} if it not.
   * 
   * @throws HubRuntimeException if there is an unexpected error retrieving the information.
   * 
   */
  public boolean _isRuntimeDisabledForUsers()
  throws HubRuntimeException;


  /**
   * Determine if runtime is disabled or not.
   * 
   * @return {@code true} if runtime is disabled, or {@code false} if it not.
   * 
   * @throws HubRuntimeException if there is an unexpected error retrieving the information.
   * 
   */
  public boolean _isRuntimeDisabledForSessions()
  throws HubRuntimeException;


  /**
   * Retrieve all of the memcached properties. Use #getPublicProperties(PermissionContext) if available, as it 
   * checks access rights.
   *
   * @return the memcached properties
   *
   * @throws HubRuntimeException if there is an unexpected error retrieving the information.
   */
  public MemcachedProperties _getMemcachedProperties()
  throws HubRuntimeException;


  /**
   * Retrieve the clam virus scanner location to use in this environment, if any
   *
   * @return clamd_location, may be null
   *
   * @throws HubRuntimeException if there is an unexpected error retrieving the information.
   */
  public String _getClamdLocation()
  throws HubRuntimeException;


  /**
   * Retrieve help URL, if any
   *
   * @return return help URL for opa, may be null
   *
   * @throws HubRuntimeException if there is an unexpected error retrieving the information.
   */
  public String _getOPAHelpURL()
  throws HubRuntimeException;


  /**
   * Extended List of Properties from the Admin experience
   *
   * @param permissionContext - the permissions in which to determine access control.
   * @return string map of all config properties returned as string value
   * @throws HubRuntimeException - only if the whole system fails
   * @throws HubPermissionException - session, super user
   */
  Map<String, Property> getPublicProperties(PermissionContext permissionContext)
    throws HubRuntimeException, HubPermissionException;

  /**
   * Call to get one property parsed as the internal datatype
   *
   * NOTE: some may have enumeration arguments, they may have typed parse (these are client friendly string reprsentations)
   * 
   * @return return all relevent details on the property, return null if not found or bad parse exists in the value
   * @throws HubRuntimeException - only if the whole system fails
   * @throws HubPermissionException - session, super user
   * 
   * @param name - name of the property to retrieve
   * @param context - the permissions with which to determine access control.
   */
  Property getPublicProperty(String name, PermissionContext context)
    throws HubRuntimeException, HubPermissionException;


  /**
   * Call to update one or more existing properties
   *
   * NOTE: some may have enumeration arguments, they may have typed parse (these are client friendly string reprsentations)
   * 
   * @param properties
   * @param context - the permissions with which to determine access control.
   * @throws HubPermissionException 
   * @throws HubRuntimeException 
   */
  void updateProperties(Collection<Property> properties,
                        PermissionContext context)
    throws HubRuntimeException, HubPermissionException; 

  /**
   * Retrieve the feature set for this deployment
   *
   * @return site feature set, will never be null
   *
   * @throws HubRuntimeException if there is an unexpected error retrieving the information.
   */
  public HubFeatureSet _getHubFeatureSet()
  throws HubRuntimeException;

  /**
   * Get the maximum number of active actions. 
   * 
   * This is an internal method - no permission checking is performed.
   * 
   * @return  the maximum action deployments.
   * @throws HubRuntimeException  if there is an un expected error.
   */
  int _getMaximumActionDeployments()
  throws HubRuntimeException;

  
  /**
   * Get the deployment statistics properties, for use in logging.
   *  
   * This is an internal method - no permission checking is performed.
   * 
   * @return  the deployment statistics properties.
   * @throws HubRuntimeException  if there is an un expected error.
   */
  DeploymentStatisticsProperties _getDeploymentStatisticsProperties()
  throws HubRuntimeException;

  
  /**
   * The most audit entries one REST API request returns (config property
   * audit_max_entries_service, 100 when not set).
   * 
   * This is an internal method - no permission checking is performed.
   */
  public int _getMaximumAuditEntriesService()
  throws HubRuntimeException;

  /**
   * The most audit entries one download returns (config property audit_max_entries_download,
   * 10000 when not set).
   * 
   * This is an internal method - no permission checking is performed.
   */
  public int _getMaximumAuditEntriesDownload()
  throws HubRuntimeException;

  /**
   * Retrieve the maximum size of a complete deployment.
   * 
   * @return maximum deployment size property
   * @throws HubRuntimeException if there is an unexpected error retrieving the information.
   */
  public Integer _getDeploymentMaxSize()
  throws HubRuntimeException;

  
  /**
   * Retrieve the external logout URL, if any.
   * 
   * This is an internal method - no permission checking is performed.
   * 
   * @return external_logout_url
   * @throws HubRuntimeException on error
   */
  public String _getExternalLogoutUrl()
  throws HubRuntimeException;


  /**
   * Determine if auditing is enabled.
   * 
   * This is an internal method - no permission checking is performed.
   * 
   * @return @true if auditing is enabled, @false otherwise
   * @throws HubRuntimeException on error
   */
  public boolean _isAuditingEnabled()
  throws HubRuntimeException;

  
  /**
   * Retrieve the site type of this deployment.
   * 
   * This is an internal method - no permission checking is performed.
   * 
   * @return site_type
   * @throws HubRuntimeException on error
   */
  public SiteType _getSiteType()
  throws HubRuntimeException;

  /**
   * Sets the type of site.
   * 
   * This is an internal method - no permission checking is performed.
   * 
   * @param siteType the site type to set.
   * 
   * @throws HubRuntimeException on error
   * 
   */
  public void _setSiteType(SiteType siteType)
  throws HubRuntimeException;
  
  
  /**
   * There is no PermissionContext parameter, so no caller permission is checked here.
   */
  public boolean _isDBLogEnabled()
  throws HubRuntimeException;
  
  /**
   * Get the application identity.
   * 
   * This is an internal method - no permission checking is performed.
   * 
   * @return the application identity.
   * @throws HubRuntimeException
   */
  public String _getApplicationIdentity()
  throws HubRuntimeException;
  
  /**
   * Returns true if JET-related files from a local repository are to be used and false if remotely hosted files are to be used.
   * 
   * @return true if JET-related files from a local repository are to be used and false if remotely hosted files are to be used.
   * @throws HubRuntimeException if there is an unexpected error.
   */
  public boolean _useLocalJetFiles()
  throws HubRuntimeException;
}
