/*
 * Declares the hub's configuration property service. It holds the string keys under which settings
 * are stored, integer codes for the deployment model and web service API status, arrays grouping
 * the keys of one settings area, and the accessors that implementations provide. Methods taking a
 * PermissionContext declare HubPermissionException alongside storage or runtime errors. The
 * underscore-prefixed methods take no context and return flags or typed settings objects directly.
 * AuditingService reaches an implementation through ServiceLocator to check whether auditing is
 * enabled before writing each entry.
 */
package com.oracle.determinations.hub.service;

import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.CloudBatchAssessProperties;
import com.oracle.determinations.hub.model.DeploymentStatisticsProperties;
import com.oracle.determinations.hub.model.HubFeatureSet;
import com.oracle.determinations.hub.model.LogConfiguration;
import com.oracle.determinations.hub.model.MemcachedProperties;
import com.oracle.determinations.hub.model.PasswordPolicy;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.model.Property;
import com.oracle.determinations.hub.model.ServiceCloudConfig;

import java.util.Collection;
import java.util.Map;

/**
 * Interface fields are implicitly public, static and final, so the explicit modifiers change
 * nothing; the string and int fields are compile-time constants inlined into callers, so changing
 * a value requires recompiling those callers.
 */
public interface ConfigPropertyService {
  // Deployment Model
  public static final int DEPLOYMENT_PRODUCTION = 1;
  /**
   * The int passed to setDeploymentModel and returned by getDeploymentModel sits under the same
   * heading; production is 1 and test is 2.
   */
  public static final int DEPLOYMENT_TEST = 2;

  public static final int PROJECT_LIMIT = 64000000;


  /**
   * The string values, not the constant names, identify a property, so renaming a constant leaves
   * lookups unchanged while editing a string does not.
   */
  public static final String SCHEMA_VERSION_PROPERTY_NAME = "schema_version";
  public static final String OPA_APP_VERSION_PROPERTY_NAME = "opa_app_version";
  public static final String APPLICATION_SALT_PROPERTY = "app_salt";
  public static final String OPA_HELP_URL_PROPERTY = "opa_help_url";
  public static final String HUB_NEWS_URL = "hub_news_url";
  /**
   * Mind the polarity: the users and sessions keys disable runtime, while the employees key
   * enables it.
   */
  public static final String RUNTIME_DISABLED_FOR_USERS_PROP = "runtime_disabled_for_users";
  public static final String RUNTIME_DISABLED_FOR_SESSIONS_PROP = "runtime_disabled_for_sessions";
  public static final String RUNTIME_ENABLED_FOR_EMPLOYEES_PROP = "runtime_enabled_for_employees";

  public static final String INTERVIEW_CORS_WHITELIST = "interview_cors_whitelist";

  /**
   * Holds one of the three integer codes below rather than a boolean; getWebServiceAPIStatus and
   * updateWebServiceAPIStatus exchange that code as an int.
   */
  public static final String WEB_SERVICE_API_STATUS = "web_service_api_status";

  // The 0 status indicates the Web Services API status has not been changed by the Hub Administrator
  // and should be left in the 'anonymously accessible for backward compatibility' state until the
  // administrator explicitly changes it. The status will be set to 1 or 2 on the administrator's first
  // change
  public static final int WEB_SERVICE_API_ALLOW_ANONYMOUS_FOR_COMPATIBILITY = 0;
  public static final int WEB_SERVICE_API_ALLOW_ANONYMOUS = 2;
  /**
   * The codes do not rise with openness: restricted is 1 and anonymous is 2, with 0 also leaving
   * anonymous access on, so compare against these constants rather than testing ranges.
   */
  public static final int WEB_SERVICE_API_RESTRICTED = 1;

  /**
   * These three keys are grouped, in this order, in MEMCACHED_PROPERTIES_SET.
   */
  public static final String PROP_NAME_MEMCACHED_ENABLED    = "memcached_enabled";
  public static final String PROP_NAME_MEMCACHED_SERVER_LIST = "memcached_serverList";
  public static final String PROP_NAME_MEMCACHED_KEY_PREFIX = "memcached_keyPrefix";

  public static final String PROP_NAME_CLAMAV_LOCATION = "clamd_location";

  /**
   * Every logging key shares the log_ prefix: the enabled flag, then identifiers, the tracking
   * host, output file settings, and the IP forwarder file and key.
   */
  public static final String PROP_NAME_LOG_ENABLED = "log_enabled";
  public static final String PROP_NAME_LOG_BILLING_ID = "log_billingId";
  public static final String PROP_NAME_LOG_INSTANCE_ID = "log_instanceId";
  public static final String PROP_NAME_LOG_PRODUCT_FAMILY = "log_productFamily";
  public static final String PROP_NAME_LOG_TRACKING_HOST = "log_trackingHost";
  public static final String PROP_NAME_LOG_ENGAGEMENT_REQUEST_SECURE = "log_engagementRequestSecure";
  public static final String PROP_NAME_LOG_OUTPUT_DIRECTORY = "log_outputDirectory";
  /**
   * The stored key is the singular outputRecordPerFile, so lookups must use this exact string, not
   * one built from the constant's plural name.
   */
  public static final String PROP_NAME_LOG_OUTPUT_RECORDS_PER_FILE = "log_outputRecordPerFile";
  public static final String PROP_NAME_LOG_OUTPUT_ROLLOVER_INTERVAL = "log_outputRolloverInterval";
  public static final String PROP_NAME_LOG_IP_FORWARDER_PROPERTY_FILE = "log_ipForwarderPropertyFile";
  public static final String PROP_NAME_LOG_IP_FORWARDER_PROPERTY_KEY = "log_ipForwarderPropertyKey";

  public static final String PROP_NAME_DET_SERVER_REQUEST_VALIDATION = "det_server_request_validation";
  public static final String PROP_NAME_DET_SERVER_RESPONSE_VALIDATION = "det_server_response_validation";
  public static final String PROP_NAME_DET_SERVER_SOAP_ACTION_PATTERN = "det_server_soap_action_pattern";
  /**
   * The limit is in megabytes, as the key suffix states, so convert it before comparing with byte
   * counts.
   */
  public static final String PROP_NAME_DET_SERVER_BATCH_REQUEST_MAX_MB = "det_server_batch_request_max_mb";
  /**
   * This is one of three distinct CORS whitelist keys, alongside interview_cors_whitelist and
   * hub_cors_whitelist.
   */
  public static final String PROP_NAME_DET_SERVER_CORS_WHITELIST = "det_server_cors_whitelist";

  public static final String PROP_NAME_CLOUD_BATCH_CONCURRENT_LIMIT_ENABLED = "cloud_batch_concurrent_limit_enabled";
  public static final String PROP_NAME_CLOUD_BATCH_CONCURRENT_PROC_MAX = "cloud_batch_concurrent_proc_max";
  public static final String PROP_NAME_CLOUD_BATCH_CONCURRENT_QUEUE_MAX = "cloud_batch_concurrent_queue_max";
  /**
   * Lists the three cloud batch keys together, in the order enabled flag, process maximum, queue
   * maximum.
   */
  public static final String[] CLOUD_BATCH_ASSESS_PROPS = {
    PROP_NAME_CLOUD_BATCH_CONCURRENT_LIMIT_ENABLED,
    PROP_NAME_CLOUD_BATCH_CONCURRENT_PROC_MAX,
    PROP_NAME_CLOUD_BATCH_CONCURRENT_QUEUE_MAX
  };

  /**
   * Two megabyte limits, per file and for all attachments together, followed by a filename length
   * limit counted in characters.
   */
  public static final String PROP_NAME_FILE_ATTACH_MAX_MB_SINGLE = "file_attach_max_mb_single";
  public static final String PROP_NAME_FILE_ATTACH_MAX_MB_TOTAL = "file_attach_max_mb_total";
  public static final String PROP_NAME_FILE_ATTACH_NAME_MAX_CHARS = "file_attach_name_max_chars";
  public static final String PROP_NAME_INTERVIEW_TIMEOUT_WARNING_ENABLED = "interview_timeout_warning_enabled";

  public static final String PROP_NAME_WSC_METADATA_REQUEST_TIMEOUT = "wsc_req_timeout_for_metadata";
  public static final String PROP_NAME_OSVC_ALLOW_DUPLICATE_EMAILS = "osvc_allow_duplicate_emails";
  /**
   * The constant name uses mixed-case OSvC, but the stored key is all lowercase like the other
   * osvc_ keys.
   */
  public static final String PROP_NAME_OSvC_CONNECT_API_VERSION = "osvc_connect_api_version";
  public static final String PROP_NAME_OSVC_METADATA_REQUEST_TIMEOUT = "osvc_req_timeout_for_metadata";
  public static final String PROP_NAME_OSVC_ENUM_VALUES_REQUEST_TIMEOUT = "osvc_req_timeout_for_enum_values";
  public static final String PROP_NAME_OSVC_MAX_ENUM_LIST_LENGTH = "osvc_max_enum_list_length";

  public static final String PROP_NAME_DOCGEN_SERVER_URL_PATTERN = "docgen_server_url_pattern";
  public static final String PROP_NAME_HUB_CORS_WHITELIST = "hub_cors_whitelist";
  /**
   * The array order is enabled flag, server list, key prefix, and any code that reads it by index
   * depends on that order.
   */
  public static final String[] MEMCACHED_PROPERTIES_SET = { PROP_NAME_MEMCACHED_ENABLED,
                                                            PROP_NAME_MEMCACHED_SERVER_LIST,
                                                            PROP_NAME_MEMCACHED_KEY_PREFIX };

  /**
   * The feature switch is not part of DEPLOYMENT_STATS_PROPS, which holds only the logging
   * interval and the batch cases per session keys.
   */
  public static final String PROP_NAME_FEATURE_DEPLOYMENT_STATS_ENABLED = "feature_deployment_stats_enabled";
  public static final String PROP_NAME_DEPLOYMENT_STATS_LOGGING_INTERVAL = "deployment_stats_logging_interval";
  public static final String PROP_NAME_DEPLOYMENT_STATS_BATCH_CASES_PER_SESSION = "deployment_stats_batch_cases_per_session";
  public static final String[] DEPLOYMENT_STATS_PROPS = {
    PROP_NAME_DEPLOYMENT_STATS_LOGGING_INTERVAL,
    PROP_NAME_DEPLOYMENT_STATS_BATCH_CASES_PER_SESSION
  };

  public static final String PROP_NAME_DEPLOYMENT_MAX_SIZE_MEGABYTES = "deployment_max_size_mb";
  /**
   * A one-element group, kept as an array like the other grouped key sets.
   */
  public static final String[] DEPLOYMENT_SIZE_PROPS = {PROP_NAME_DEPLOYMENT_MAX_SIZE_MEGABYTES};
  public static final String LOG_LEVEL_PROP = "log_level";

  public static final String PROP_NAME_MAX_ACTIVE_DEPLOYMENTS = "max_active_deployments";

  // Password Policies
  public void updatePasswordPolicies(PasswordPolicy passwordPolicy, PermissionContext ctx)  throws HubPermissionException, HubRuntimeException;
  /**
   * The policy, its maximum and its minimum are all read with a context; _getPasswordPolicy
   * further down returns the policy without one.
   */
  public PasswordPolicy getPasswordPolicy(PermissionContext ctx) throws HubPermissionException, HubRuntimeException;
  public PasswordPolicy getPasswordPolicyMax(PermissionContext ctx) throws HubPermissionException, HubRuntimeException;
  public PasswordPolicy getPasswordPolicyMin(PermissionContext ctx) throws HubPermissionException, HubRuntimeException;

  // CORS Whitelist property Update
  public Map<String, String> getCORSWhitelistProperties(PermissionContext ctx) throws HubPermissionException, HubRuntimeException;
  /**
   * Takes property names mapped to values, the same Map<String, String> shape that
   * getCORSWhitelistProperties returns.
   */
  public void updateCORSWhitelistProperties(Map<String, String> propertyValues, PermissionContext ctx) throws HubPermissionException, HubRuntimeException;

  // Web Determinations Start URL
  public String getWebDeterminationsStartURL(String user, PermissionContext ctx) throws HubPermissionException, HubRuntimeException;

  // Deployment Model
  public void setDeploymentModel(PermissionContext ctx, int deployment_model) throws HubPermissionException, HubRuntimeException;
  public int getDeploymentModel(PermissionContext ctx) throws HubPermissionException, HubRuntimeException;

  // Web Services API Status
  public int getWebServiceAPIStatus() throws HubRuntimeException;
  /**
   * The update declares HubStorageException rather than HubRuntimeException, so callers see
   * storage failures under that type along with permission failures.
   */
  public void updateWebServiceAPIStatus(int status, PermissionContext ctx) throws HubStorageException, HubPermissionException;

  // Interview Cors Whitelist
  public String getInterviewCorsWhitelist() throws HubRuntimeException;
  public void updateInterviewCorsWhitelist(String corsWhitelist, PermissionContext ctx) throws HubStorageException, HubPermissionException;

  /**
   * These connector and Service Cloud getters take no context and declare only
   * HubStorageException.
   */
  public int getWSC_MetadataRequestTimeout() throws HubStorageException;
  public boolean getOSvC_AllowDuplicateEmails() throws HubStorageException;
  public String getOSvC_ConnectApiVersionString() throws HubStorageException;
  public int getOSvC_MaxFileNameLength() throws HubStorageException;

  public int getOSvC_MetadataRequestTimeout() throws HubStorageException;
  public int getOSvC_EnumValuesRequestTimeout() throws HubStorageException;
  public int getOSvC_MaxEnumListLength() throws HubStorageException;
  /**
   * Returns the Service Cloud settings as one ServiceCloudConfig object, as an alternative to
   * calling the individual getters above.
   */
  public ServiceCloudConfig getOSvCParameters() throws HubStorageException;

  /**
   * The underscore methods from here on take no PermissionContext and return settings directly.
   */
  public PasswordPolicy _getPasswordPolicy() throws HubRuntimeException;
  public LogConfiguration _getLoggingConfiguration() throws HubRuntimeException;
  public boolean _hasLoggingConfiguration() throws HubRuntimeException;
  public boolean _isDeploymentModelTest() throws HubRuntimeException;
  public boolean _isRuntimeDisabledForSessions() throws HubRuntimeException;
  public boolean _isRuntimeDisabledForUsers() throws HubRuntimeException;
  public MemcachedProperties _getMemcachedProperties() throws HubRuntimeException;
  public String _getClamdLocation() throws HubRuntimeException;
  public String _getOPAHelpURL() throws HubRuntimeException;

  // general
  public Map<String, Property> getPublicProperties(PermissionContext ctx) throws HubRuntimeException, HubPermissionException;
  public Property getPublicProperty(String name, PermissionContext ctx) throws HubRuntimeException, HubPermissionException;
  /**
   * Takes a collection, so several properties are updated through one call under one permission
   * context.
   */
  public void updateProperties(Collection<Property> properties, PermissionContext ctx)  throws HubRuntimeException, HubPermissionException;

  // Hub Feature Set
  public HubFeatureSet _getHubFeatureSet() throws HubRuntimeException;

  /**
   * Get the maximum number of active deployment updates allowed at the same time.
   * @return the maximum number of active deployment updates.
   * @throws HubRuntimeException
   */
  public int _getMaximumActionDeployments() throws HubRuntimeException;

  /**
   * Get the deployment statistics logging properties.
   * @return the DeploymentStatisticsProperties.
   * @throws HubRuntimeException
   */
  public DeploymentStatisticsProperties _getDeploymentStatisticsProperties() throws HubRuntimeException;

  public CloudBatchAssessProperties _getCloudBatchAssessProperties() throws HubRuntimeException;

  /**
   * Get the configured maximum size of a deployment.
   * @return the maximum size of a deployment. If this is null then no limit has been configured.
   * @throws HubRuntimeException
   */
  public Integer _getDeploymentMaxSize() throws HubRuntimeException;

  public String _getExternalLogoutUrl() throws HubRuntimeException;
  /**
   * AuditingService.writeAudit consults this through ServiceLocator on every call, and returns -1
   * without writing when it is false.
   */
  public boolean _isAuditingEnabled() throws HubRuntimeException;
}
