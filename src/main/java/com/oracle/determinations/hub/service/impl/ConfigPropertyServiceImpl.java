/*
 * Reads and writes the hub's configuration properties through ConfigPropertyDAO and turns named
 * rows into typed settings: password policy, logging, CORS whitelists, the deployment model,
 * memcached, site type and assorted limits and flags. Most methods that take a PermissionContext
 * first call permissionService.assertPermission for one SecuredOperation. Methods whose names
 * start with an underscore take no context and make no permission check. Writers build a set of
 * Property objects, check it, and store it with one updateProperties call. Several writers then
 * notify other nodes through memcachedDAO and runtimeConfigurationService. Readers fall back to
 * fixed defaults for optional names and throw HubRuntimeException for required names holding
 * invalid values.
 */
package com.oracle.determinations.hub.service.impl;

import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exception.HubServiceException;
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
import com.oracle.determinations.hub.service.ConfigPropertyService;
import com.oracle.determinations.hub.service.PermissionService;
import com.oracle.determinations.hub.service.RuntimeConfigurationService;
import com.oracle.determinations.hub.service.SecuredOperation;
import com.oracle.determinations.hub.storage.ConfigPropertyDAO;
import com.oracle.determinations.hub.storage.MemcachedDAO;
import com.oracle.determinations.hub.util.WebUtil;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Holds no mutable state of its own: all fields are final and every read goes to
 * ConfigPropertyDAO, so this class caches no values between calls.
 */
public class ConfigPropertyServiceImpl implements ConfigPropertyService{
    
    private final ConfigPropertyDAO configPropertyDAO;
    private final MemcachedDAO memcachedDAO;
    private final PermissionService permissionService;
    private final RuntimeConfigurationService runtimeConfigurationService;
    
    /**
     * Stores the four collaborators as given. runtimeConfigurationService may be null, and the
     * update methods skip the configuration push in that case. The other three are used without
     * null checks.
     */
    public ConfigPropertyServiceImpl(
            ConfigPropertyDAO configPropertyDAO,
            MemcachedDAO memcachedDAO,
            PermissionService permissionService,
            RuntimeConfigurationService runtimeConfigurationService
            ) {
        this.configPropertyDAO = configPropertyDAO;
        this.memcachedDAO = memcachedDAO;
        this.permissionService = permissionService;
        this.runtimeConfigurationService = runtimeConfigurationService;
    }
    
    // PASSWORD POLICY CONSTANTS

    protected static final String PROP_NAME_INVALID_LOGINS = "pwd_invalidLogins";
    protected static final String PROP_NAME_INVALID_LOCK_MINUTES = "pwd_invalidLockMinutes";
    protected static final String PROP_NAME_PASSWORD_EXPIRE_INTERVAL = "pwd_passwordExpireIntervalDays";
    protected static final String PROP_NAME_PASSWORD_EXPIRE_GRACE = "pwd_passwordExpireGraceDays";
    protected static final String PROP_NAME_PASSWORD_EXPIRE_WARN = "pwd_passwordExpireWarnDays";
    protected static final String PROP_NAME_MIN_PASSWORD_LENGTH = "pwd_minPasswordLength";
    protected static final String PROP_NAME_MAX_CHAR_REP = "pwd_maxCharacterRepetitions";
    protected static final String PROP_NAME_MAX_CHAR_OCCUR = "pwd_maxCharacterOccurrences";
    protected static final String PROP_NAME_MIN_LOWERCASE = "pwd_minLowercaseChars";
    protected static final String PROP_NAME_MIN_UPPERCASE = "pwd_minUppercaseChars";
    protected static final String PROP_NAME_MIN_SPECIAL = "pwd_minSpecialChars";
    protected static final String PROP_NAME_MIN_NUMBERSPECIAL = "pwd_minNumbersAndSpecialChars";
    protected static final String PROP_NAME_PREVIOUS_PASSWORDS = "pwd_previousPasswordsNoRepeat";
    /**
     * The two runtime_disabled names are read one at a time by the runtime-disabled checks and are
     * not part of PWD_PROPERTIES_SET.
     */
    protected static final String PROP_NAME_RUNTIME_DISABLED_FOR_SESSIONS = "runtime_disabled_for_sessions";
    protected static final String PROP_NAME_RUNTIME_DISABLED_FOR_USERS = "runtime_disabled_for_users";

    
    /**
     * Names read together by _getPasswordPolicy; its 13 entries match the 13 constructor arguments
     * of PasswordPolicy.
     */
    protected static final String[] PWD_PROPERTIES_SET = {
        PROP_NAME_INVALID_LOGINS,
        PROP_NAME_INVALID_LOCK_MINUTES,
        PROP_NAME_PASSWORD_EXPIRE_INTERVAL,
        PROP_NAME_PASSWORD_EXPIRE_GRACE,
        PROP_NAME_PASSWORD_EXPIRE_WARN,
        PROP_NAME_MIN_PASSWORD_LENGTH,
        PROP_NAME_MAX_CHAR_REP,
        PROP_NAME_MAX_CHAR_OCCUR,
        PROP_NAME_MIN_LOWERCASE,
        PROP_NAME_MIN_UPPERCASE,
        PROP_NAME_MIN_SPECIAL,
        PROP_NAME_MIN_NUMBERSPECIAL,
        PROP_NAME_PREVIOUS_PASSWORDS
    };
    
    /**
     * Lower bounds for updatePasswordPolicies: every setting has zero as its minimum, so no stored
     * policy value can be negative.
     */
    private static final PasswordPolicy MIN_PASSWORD_POLICY = new PasswordPolicy(
        0,
        0,
        0,
        0,
        0,
        0,
        0,
        0,
        0,
        0,
        0,
        0,
        0
    );
    
    /**
     * Upper bounds, in the constructor order used by _getPasswordPolicy: 100 invalid logins and
     * 120 lock minutes. Then 100 each for the expiry interval, grace and warning days, and 100 for
     * minimum length, maximum repetitions and maximum occurrences. Then 10 each for the lowercase,
     * uppercase, special and number-or-special minimums, and 100 remembered previous passwords.
     */
    private static final PasswordPolicy MAX_PASSWORD_POLICY = new PasswordPolicy(
        100,
        120,
        100,
        100,
        100,
        100,
        100,
        100,
        10,
        10,
        10,
        10,
        100
    );
    
    // LOGGING CONSTANTS

    private static final String PROP_NAME_LOGGING_ENABLED = "log_enabled";
    private static final String PROP_NAME_LOGGING_OUTPUT_DIRECTORY = "log_outputDirectory";
    private static final String PROP_NAME_LOGGING_OUTPUT_RECORDS_PER_FILE = "log_outputRecordPerFile";
    private static final String PROP_NAME_LOGGING_OUTPUT_ROLLOVER_INTERVAL = "log_outputRolloverInterval";
    private static final String PROP_NAME_LOGGING_BILLING_ID = "log_billingId";
    private static final String PROP_NAME_LOGGING_INSTANCE_ID = "log_instanceId";
    private static final String PROP_NAME_LOGGING_PRODUCT_FAMILY = "log_productFamily";
    private static final String PROP_NAME_LOGGING_TRACKING_HOST = "log_trackingHost";
    private static final String PROP_NAME_LOGGING_ENGAGEMENT_REQUEST_SECURE = "log_engagementRequestSecure";
    private static final String PROP_NAME_LOGGING_IP_FORWARDER_PROPERTY_FILE = "log_ipForwarderPropertyFile";
    private static final String PROP_NAME_LOGGING_IP_FORWARDER_PROPERTY_KEY = "log_ipForwarderPropertyKey";
    
    /**
     * _hasLoggingConfiguration reports true only when all eleven of these names have rows, and
     * _getLoggingConfiguration reads each one.
     */
    private static final String[] LOGGING_PROPERTIES_SET = {
        PROP_NAME_LOGGING_ENABLED, 
        PROP_NAME_LOGGING_OUTPUT_DIRECTORY, 
        PROP_NAME_LOGGING_OUTPUT_RECORDS_PER_FILE, 
        PROP_NAME_LOGGING_OUTPUT_ROLLOVER_INTERVAL, 
        PROP_NAME_LOGGING_BILLING_ID, 
        PROP_NAME_LOGGING_INSTANCE_ID, 
        PROP_NAME_LOGGING_PRODUCT_FAMILY, 
        PROP_NAME_LOGGING_TRACKING_HOST, 
        PROP_NAME_LOGGING_ENGAGEMENT_REQUEST_SECURE, 
        PROP_NAME_LOGGING_IP_FORWARDER_PROPERTY_FILE, 
        PROP_NAME_LOGGING_IP_FORWARDER_PROPERTY_KEY
    };
    
    // WEB-DETERMINATIONS URL CONSTANTS
    
    private static final String PROP_NAME_URL_INTERVIEW_START = "url_startInterview";
    
    /**
     * Held as a one-element array because getPropertySet takes an array of names.
     */
    private static final String[] URL_SET = { PROP_NAME_URL_INTERVIEW_START };
    
    // DEPLOYMENT MODEL CONSTANTS

    private static final String PROP_NAME_DEPLOYMENT_MODEL = "opm_deploymentModel";

    /**
     * Read by the private getDeploymentModel and written by setDeploymentModel under the same
     * name.
     */
    private static final String[] DEPLOYMENT_SET = { PROP_NAME_DEPLOYMENT_MODEL };

       
    // CORS WHITELIST CONSTANTS
    
    private static final String[] CORS_WHITELIST_SET = { "hub_cors_whitelist", "det_server_cors_whitelist", "interview_cors_whitelist" };

    // MEMCACHED CONSTANTS
    
    private static final String PROP_NAME_MEMCACHED_ENABLED = "memcached_enabled";
    private static final String PROP_NAME_MEMCACHED_SERVER_LIST = "memcached_serverList";
    private static final String PROP_NAME_MEMCACHED_KEY_PREFIX = "memcached_keyPrefix";
    
    /**
     * Read on its own by _isAuditingEnabled and not part of the memcached set below.
     */
    private static final String PROP_NAME_AUDITING_ENABLED = "audit_enabled";
    
    
    /**
     * Read together by _getMemcachedProperties, which hands the three looked-up Property objects
     * to MemcachedProperties.getFromProperties.
     */
    private static final String[] MEMCACHED_PROPERTIES_SET = {
        PROP_NAME_MEMCACHED_ENABLED,
        PROP_NAME_MEMCACHED_SERVER_LIST,
        PROP_NAME_MEMCACHED_KEY_PREFIX
    };

    /**
     * Checks UPDATE_PASSWORD_POLICIES, then validates each of the thirteen values against the
     * matching MIN_PASSWORD_POLICY and MAX_PASSWORD_POLICY positions. It stores the values only
     * when all of them pass. The first out-of-range value throws HubServiceException and ends the
     * call.
     */
    @Override
    public void updatePasswordPolicies(PasswordPolicy newPolicy, PermissionContext ctx) throws HubRuntimeException, HubPermissionException {
        
        permissionService.assertPermission(ctx, SecuredOperation.UPDATE_PASSWORD_POLICIES);
        
        // Collected into one set so that all thirteen values reach the store in a single
        // updateProperties call.
        Set<Property> properties = new HashSet<>();
        
        // validate against policy maximums and minimums
        
        addIntegerProperty(properties, PROP_NAME_INVALID_LOGINS, newPolicy.getInvalidLogins(), MIN_PASSWORD_POLICY.getInvalidLogins(), MAX_PASSWORD_POLICY.getInvalidLogins());
        // Bounds are inclusive: 120 lock minutes passes, while 121 throws with a message naming
        // pwd_invalidLockMinutes and the limit 120.
        addIntegerProperty(properties, PROP_NAME_INVALID_LOCK_MINUTES, newPolicy.getInvalidLockMinutes(), MIN_PASSWORD_POLICY.getInvalidLockMinutes(), MAX_PASSWORD_POLICY.getInvalidLockMinutes());
        addIntegerProperty(properties, PROP_NAME_MAX_CHAR_OCCUR, newPolicy.getMaxCharacterOccurrences(), MIN_PASSWORD_POLICY.getMaxCharacterOccurrences(), MAX_PASSWORD_POLICY.getMaxCharacterOccurrences());
        addIntegerProperty(properties, PROP_NAME_MAX_CHAR_REP, newPolicy.getMaxCharacterRepetitions(), MIN_PASSWORD_POLICY.getMaxCharacterRepetitions(), MAX_PASSWORD_POLICY.getMaxCharacterRepetitions());
        // Example: a policy asking for 11 lowercase characters fails here with "Property
        // pwd_minLowercaseChars cannot be greater than 10", and nothing is written.
        addIntegerProperty(properties, PROP_NAME_MIN_LOWERCASE, newPolicy.getMinLowercaseChars(), MIN_PASSWORD_POLICY.getMinLowercaseChars(), MAX_PASSWORD_POLICY.getMinLowercaseChars());
        addIntegerProperty(properties, PROP_NAME_MIN_NUMBERSPECIAL, newPolicy.getMinNumbersAndSpecialChars(), MIN_PASSWORD_POLICY.getMinNumbersAndSpecialChars(), MAX_PASSWORD_POLICY.getMinNumbersAndSpecialChars());
        addIntegerProperty(properties, PROP_NAME_MIN_PASSWORD_LENGTH, newPolicy.getMinPasswordLength(), MIN_PASSWORD_POLICY.getMinPasswordLength(), MAX_PASSWORD_POLICY.getMinPasswordLength());
        addIntegerProperty(properties, PROP_NAME_MIN_SPECIAL, newPolicy.getMinSpecialChars(), MIN_PASSWORD_POLICY.getMinSpecialChars(), MAX_PASSWORD_POLICY.getMinSpecialChars());
        addIntegerProperty(properties, PROP_NAME_MIN_UPPERCASE, newPolicy.getMinUppercaseChars(), MIN_PASSWORD_POLICY.getMinUppercaseChars(), MAX_PASSWORD_POLICY.getMinUppercaseChars());
        addIntegerProperty(properties, PROP_NAME_PASSWORD_EXPIRE_GRACE, newPolicy.getPasswordExpireGraceDays(), MIN_PASSWORD_POLICY.getInvalidLogins(), MAX_PASSWORD_POLICY.getInvalidLogins());
        addIntegerProperty(properties, PROP_NAME_PASSWORD_EXPIRE_INTERVAL, newPolicy.getPasswordExpireIntervalDays(), MIN_PASSWORD_POLICY.getPasswordExpireIntervalDays(), MAX_PASSWORD_POLICY.getPasswordExpireIntervalDays());
        addIntegerProperty(properties, PROP_NAME_PASSWORD_EXPIRE_WARN, newPolicy.getPasswordExpireWarnDays(), MIN_PASSWORD_POLICY.getPasswordExpireWarnDays(), MAX_PASSWORD_POLICY.getPasswordExpireWarnDays());
        addIntegerProperty(properties, PROP_NAME_PREVIOUS_PASSWORDS, newPolicy.getPreviousPasswordsNoRepeat(), MIN_PASSWORD_POLICY.getPreviousPasswordsNoRepeat(), MAX_PASSWORD_POLICY.getPreviousPasswordsNoRepeat());
        
        // Reached only when all thirteen checks passed, so a rejected policy leaves the stored one
        // unchanged.
        configPropertyDAO.updateProperties(properties);
        
    }
        
    /**
     * Requires VIEW_PASSWORD_POLICIES, then delegates to the unchecked reader below.
     */
    @Override
    public PasswordPolicy getPasswordPolicy(PermissionContext ctx) throws HubRuntimeException, HubPermissionException {
        permissionService.assertPermission(ctx, SecuredOperation.VIEW_PASSWORD_POLICIES);
        return _getPasswordPolicy();
    }
    
    /**
     * Builds the policy straight from the thirteen stored pwd_ properties with no permission
     * check. Each value is unboxed to int, so every name in PWD_PROPERTIES_SET needs a stored
     * integer value for this to return a policy.
     */
    @Override
    public PasswordPolicy _getPasswordPolicy() throws HubRuntimeException {
        
        Map<String, Property> properties = configPropertyDAO.getPropertySet(PWD_PROPERTIES_SET);
        
        int invalidLogins = properties.get(PROP_NAME_INVALID_LOGINS).getIntegerValue();
        int invalidLockMinutes = properties.get(PROP_NAME_INVALID_LOCK_MINUTES).getIntegerValue();
        int passwordExpireIntervalDays = properties.get(PROP_NAME_PASSWORD_EXPIRE_INTERVAL).getIntegerValue();
        int passwordExpireGraceDays = properties.get(PROP_NAME_PASSWORD_EXPIRE_GRACE).getIntegerValue();
        int passwordExpireWarnDays = properties.get(PROP_NAME_PASSWORD_EXPIRE_WARN).getIntegerValue();
        int minPasswordLength = properties.get(PROP_NAME_MIN_PASSWORD_LENGTH).getIntegerValue();
        int maxCharacterRepetitions = properties.get(PROP_NAME_MAX_CHAR_REP).getIntegerValue();
        int maxCharacterOccurrences = properties.get(PROP_NAME_MAX_CHAR_OCCUR).getIntegerValue();
        int minLowercaseChars = properties.get(PROP_NAME_MIN_LOWERCASE).getIntegerValue();
        int minUppercaseChars = properties.get(PROP_NAME_MIN_UPPERCASE).getIntegerValue();
        int minSpecialChars = properties.get(PROP_NAME_MIN_SPECIAL).getIntegerValue();
        int minNumbersAndSpecialChars = properties.get(PROP_NAME_MIN_NUMBERSPECIAL).getIntegerValue();
        int previousPasswordsNoRepeat = properties.get(PROP_NAME_PREVIOUS_PASSWORDS).getIntegerValue();
        
        // This argument order fixes which position of MIN_PASSWORD_POLICY and MAX_PASSWORD_POLICY
        // bounds which setting.
        return new PasswordPolicy(
            invalidLogins,
            invalidLockMinutes,
            passwordExpireIntervalDays,
            passwordExpireGraceDays,
            passwordExpireWarnDays,
            minPasswordLength,
            maxCharacterRepetitions,
            maxCharacterOccurrences,
            minLowercaseChars,
            minUppercaseChars,
            minSpecialChars,
            minNumbersAndSpecialChars,
            previousPasswordsNoRepeat
        );
        
    }
    
    /**
     * Compares the number of rows found with the eleven logging names. With 10 of 11 stored the
     * answer is false. Callers can check this before _getLoggingConfiguration, which reads all
     * eleven entries without null checks.
     */
    @Override
    public boolean _hasLoggingConfiguration() throws HubRuntimeException {
        Map<String, Property> properties = configPropertyDAO.getPropertySet(LOGGING_PROPERTIES_SET, false);
        return properties.size() == LOGGING_PROPERTIES_SET.length;
    }
    
    /**
     * Maps the eleven log_ properties to a LogConfiguration. The enabled and engagement-request
     * flags are read as booleans, records per file and rollover interval as integers, and the rest
     * as strings.
     */
    @Override
    public LogConfiguration _getLoggingConfiguration() throws HubRuntimeException {
        
        Map<String, Property> properties = configPropertyDAO.getPropertySet(LOGGING_PROPERTIES_SET);
        
        Boolean enabled = properties.get(PROP_NAME_LOGGING_ENABLED).getBooleanValue();
        String outputDirectory = properties.get(PROP_NAME_LOGGING_OUTPUT_DIRECTORY).getStringValue();
        Integer recordsPerFile = properties.get(PROP_NAME_LOGGING_OUTPUT_RECORDS_PER_FILE).getIntegerValue();
        Integer rolloverInterval = properties.get(PROP_NAME_LOGGING_OUTPUT_ROLLOVER_INTERVAL).getIntegerValue();
        String billingId = properties.get(PROP_NAME_LOGGING_BILLING_ID).getStringValue();
        String instanceId = properties.get(PROP_NAME_LOGGING_INSTANCE_ID).getStringValue();
        String productFamily = properties.get(PROP_NAME_LOGGING_PRODUCT_FAMILY).getStringValue();
        String trackingHost = properties.get(PROP_NAME_LOGGING_TRACKING_HOST).getStringValue();
        Boolean engagementRequestSecure = properties.get(PROP_NAME_LOGGING_ENGAGEMENT_REQUEST_SECURE).getBooleanValue();
        String ipForwarderPropFile = properties.get(PROP_NAME_LOGGING_IP_FORWARDER_PROPERTY_FILE).getStringValue();
        String ipForwarderPropKey = properties.get(PROP_NAME_LOGGING_IP_FORWARDER_PROPERTY_KEY).getStringValue();
        
        return new LogConfiguration(
            enabled, 
            outputDirectory, 
            recordsPerFile, 
            rolloverInterval, 
            billingId, 
            instanceId, 
            productFamily, 
            trackingHost, 
            engagementRequestSecure, 
            ipForwarderPropFile, 
            ipForwarderPropKey
        );
    }
    
    /**
     * Adds one integer property after an inclusive range check. A null min or max disables that
     * side of the check. The value is unboxed for each comparison that runs, so it must be
     * non-null whenever a bound is given.
     */
    private void addIntegerProperty(Set<Property> properties, String name, Integer value, Integer min, Integer max) throws HubServiceException {
        if (min != null && value < min) {
            throw new HubServiceException("Property " + name + " cannot be less than " + min);
        } else if (max != null && value > max) {
            throw new HubServiceException("Property " + name + " cannot be greater than " + max);
        } else {
            // Stored with TYPE_INTEGER so readers can fetch it back through getIntegerValue.
            properties.add(new Property(name, value, Property.TYPE_INTEGER));
        }
    }
    
    /**
     * Returns the shared upper-bound constant that updatePasswordPolicies enforces; ctx is not
     * read.
     */
    @Override
    public PasswordPolicy getPasswordPolicyMax(PermissionContext ctx) throws HubServiceException, HubPermissionException {
        return MAX_PASSWORD_POLICY;
    }

    /**
     * Returns the shared all-zero lower-bound constant; ctx is not read.
     */
    @Override
    public PasswordPolicy getPasswordPolicyMin(PermissionContext ctx) throws HubServiceException, HubPermissionException {
        return MIN_PASSWORD_POLICY;
    }

    /**
     * Returns only the whitelist names that have a stored row, keyed by property name. An empty
     * map means none of the three is set.
     */
    @Override
    public Map<String, String> getCORSWhitelistProperties(PermissionContext ctx) throws HubPermissionException, HubRuntimeException {
        permissionService.assertPermission(ctx, SecuredOperation.GET_CORS_WHITELIST_PROPERTIES);
        Map<String, Property> properties = configPropertyDAO.getPropertySet(CORS_WHITELIST_SET, false);
        Map<String, String> corsMap = new HashMap<>();
        for (Property p : properties.values()) {
            corsMap.put(p.getName(), p.getStringValue());
        }
        return corsMap;
    }

    /**
     * Writes whichever of the three whitelist names appear in the map, then asks other nodes to
     * reload configuration.
     */
    @Override
    public void updateCORSWhitelistProperties(Map<String, String> whitelistValues, PermissionContext ctx) throws HubPermissionException, HubRuntimeException {
        permissionService.assertPermission(ctx, SecuredOperation.UPDATE_CORS_WHITELIST_PROPERTIES);
        Set<Property> properties = new HashSet<>();
        // Only the three known keys are copied and any other key is ignored. A key present with a
        // null value still yields a Property holding null.
        if (whitelistValues.containsKey("hub_cors_whitelist")) {
            properties.add(new Property("hub_cors_whitelist", whitelistValues.get("hub_cors_whitelist"), Property.TYPE_STRING));
        }
        if (whitelistValues.containsKey("det_server_cors_whitelist")) {
            properties.add(new Property("det_server_cors_whitelist", whitelistValues.get("det_server_cors_whitelist"), Property.TYPE_STRING));
        }
        if (whitelistValues.containsKey("interview_cors_whitelist")) {
            properties.add(new Property("interview_cors_whitelist", whitelistValues.get("interview_cors_whitelist"), Property.TYPE_STRING));
        }
        // If none of the three keys is given, an empty set is passed to the store and the
        // notifications below still run.
        configPropertyDAO.updateProperties(properties);
        
        // Notifications run only after updateProperties returns, so a failed write sends none. The
        // memcached message goes out only when memcachedDAO reports it is enabled.
        if ( memcachedDAO.isEnabled() ) {
            memcachedDAO.sendRuntimePropertyChangeMessageAsync();
        }
        // runtimeConfigurationService may be null, in which case the push is skipped.
        if ( runtimeConfigurationService != null ) {
            runtimeConfigurationService.pushUpdatedConfiguration();
        }
    }

    /**
     * Builds the interview start URL from the url_startInterview template, with no permission
     * check. The project name is path-encoded by WebUtil and substituted for {0} by MessageFormat.
     * A stored template must therefore use {0} for the name and follow MessageFormat quoting,
     * where a single quote starts a literal section.
     */
    @Override
    public String getWebDeterminationsStartURL(String projectName, PermissionContext ctx) throws HubPermissionException, HubRuntimeException {
        Map<String, Property> properties = configPropertyDAO.getPropertySet(URL_SET, false);
        // The literal name equals PROP_NAME_URL_INTERVIEW_START.
        Property p = properties.get("url_startInterview");
        String urlTemplate;
        if (p == null) {
            // With no stored template, project P yields ../web-determinations/startsession/
            // followed by the encoded P.
            urlTemplate = "../web-determinations/startsession/{0}";
        } else {
            urlTemplate = p.getStringValue();
        }
        return MessageFormat.format(urlTemplate, WebUtil.urlPathEncode(projectName));
    }
    
    /**
     * Requires CHANGE_DEPLOYMENT_MODEL and accepts only 1 or 2. Any other value throws
     * HubRuntimeException before anything is written.
     */
    @Override
    public void setDeploymentModel(PermissionContext ctx, int deploymentModel) throws HubPermissionException, HubRuntimeException {
        permissionService.assertPermission(ctx, SecuredOperation.CHANGE_DEPLOYMENT_MODEL);
        if ( (deploymentModel != 1) 
            && (deploymentModel != 2) ) {
            throw new HubRuntimeException("Hub is not configured as either a test or production system.");
        }
        Set<Property> properties = new HashSet<>();
        properties.add(new Property(PROP_NAME_DEPLOYMENT_MODEL, deploymentModel, Property.TYPE_INTEGER));
        configPropertyDAO.updateProperties(properties);
    }

    /**
     * Delegates to the private reader; ctx is not read.
     */
    @Override
    public int getDeploymentModel(PermissionContext ctx) throws HubPermissionException, HubRuntimeException {
        return getDeploymentModel();
    }
    
    /**
     * Shared by both deployment readers. The stored value is unboxed and must equal
     * DEPLOYMENT_PRODUCTION or DEPLOYMENT_TEST, otherwise HubRuntimeException is thrown. A bad row
     * therefore fails every caller instead of being treated as either model.
     */
    private int getDeploymentModel() throws HubRuntimeException {
        Map<String, Property> properties = configPropertyDAO.getPropertySet(DEPLOYMENT_SET);
        Property p = properties.get(PROP_NAME_DEPLOYMENT_MODEL);
        int deployModel = p.getIntegerValue();
        if ( (deployModel != DEPLOYMENT_PRODUCTION) 
            && (deployModel != DEPLOYMENT_TEST) ) {
            throw new HubRuntimeException("Hub is not configured as either a test or production system.");
        }
        return deployModel;
    }
    
    @Override
    public boolean _isDeploymentModelTest() throws HubRuntimeException {
        // deployment model 2 is the test system
        return (getDeploymentModel() == DEPLOYMENT_TEST);
    }

    /**
     * Read with the flag true and dereferenced directly, so a stored row is expected. Its boolean
     * value is unboxed to the primitive result.
     */
    @Override
    public boolean _isRuntimeDisabledForSessions() throws HubRuntimeException {
        Property p = configPropertyDAO.getProperty(PROP_NAME_RUNTIME_DISABLED_FOR_SESSIONS, true);
        return p.getBooleanValue();
    }

    /**
     * Same pattern as _isRuntimeDisabledForSessions, for the per-user flag.
     */
    @Override
    public boolean _isRuntimeDisabledForUsers() throws HubRuntimeException {
        Property p = configPropertyDAO.getProperty(PROP_NAME_RUNTIME_DISABLED_FOR_USERS, true);
        return p.getBooleanValue();
    }
    
    @Override
    public boolean _isAuditingEnabled() throws HubRuntimeException {
        Property p = configPropertyDAO.getProperty(PROP_NAME_AUDITING_ENABLED, false);
        // default to true when the property is not set
        return (p != null) ? p.getBooleanValue() : true;
    }

    /**
     * Reads the three memcached names in one lookup and leaves parsing to
     * MemcachedProperties.getFromProperties.
     */
    @Override
    public MemcachedProperties _getMemcachedProperties() throws HubRuntimeException {
        Map<String, Property> properties = configPropertyDAO.getPropertySet(MEMCACHED_PROPERTIES_SET);
        return MemcachedProperties.getFromProperties(
            properties.get(PROP_NAME_MEMCACHED_ENABLED), 
            properties.get(PROP_NAME_MEMCACHED_SERVER_LIST), 
            properties.get(PROP_NAME_MEMCACHED_KEY_PREFIX)
        );
    }
    
    /**
     * Optional setting: returns null when no clamd_location row exists.
     */
    @Override
    public String _getClamdLocation() throws HubRuntimeException {
        Property property = configPropertyDAO.getProperty("clamd_location", false);
        return (property == null) ? null : property.getStringValue();
    }
    
    /**
     * Returns null when the lookup yields no property, even though it is made with the flag true.
     */
    @Override
    public String _getOPAHelpURL() throws HubRuntimeException {
        Property p = configPropertyDAO.getProperty("opa_help_url", true);
        if (p != null) {
            return p.getStringValue();
        }
        return null;
    }
    
    /**
     * Each of the three statistics settings is optional and becomes null when its name is absent
     * from the map. DeploymentStatisticsProperties therefore receives nulls rather than defaults.
     */
    @Override
    public DeploymentStatisticsProperties _getDeploymentStatisticsProperties() throws HubRuntimeException {
        Map<String, Property> properties = configPropertyDAO.getPropertySet(DEPLOYMENT_STATS_PROPS, false);
        Integer loggingInterval = properties.containsKey("deployment_stats_logging_interval") ?
                properties.get("deployment_stats_logging_interval").getIntegerValue() :
                null;
        Integer casesPerSession = properties.containsKey("deployment_stats_batch_cases_per_session") ?
                properties.get("deployment_stats_batch_cases_per_session").getIntegerValue() :
                null;
        Integer casesPerInteraction = properties.containsKey("deployment_stats_cases_per_interaction") ?
                properties.get("deployment_stats_cases_per_interaction").getIntegerValue() :
                null;
        
        return new DeploymentStatisticsProperties(loggingInterval, casesPerSession, casesPerInteraction);
    }
    
    /**
     * Falls back to 100 when the stored value is missing or not positive; see
     * getPositiveIntProperty.
     */
    @Override
    public int _getMaximumAuditEntriesService() throws HubRuntimeException {
        return getPositiveIntProperty("audit_max_entries_service", 100);
    }

    /**
     * Same rule as the service limit, with a default of 10000.
     */
    @Override
    public int _getMaximumAuditEntriesDownload() throws HubRuntimeException {
        return getPositiveIntProperty("audit_max_entries_download", 10000);
    }

    /**
     * Returns defaultValue when the row is missing, its value is null, or the integer is zero or
     * negative. With default 100, a stored 250 gives 250 and a stored 0 or -5 gives 100. The
     * isValueNull test short-circuits first, so getIntegerValue is only compared for a non-null
     * value.
     */
    private int getPositiveIntProperty(String name, int defaultValue) throws HubRuntimeException {
        Property property = configPropertyDAO.getProperty(name, false);
        if (property == null || property.isValueNull() || property.getIntegerValue() <= 0) {
            return defaultValue;
        }
        return property.getIntegerValue();
    }

    /**
     * Returns the maximum deployment size in bytes. A stored megabyte count is converted with SI
     * units, non-positive or missing values get a default, and the result is capped to fit an int.
     */
    @Override
    public Integer _getDeploymentMaxSize() throws HubRuntimeException {
        Map<String, Property> properties = configPropertyDAO.getPropertySet(DEPLOYMENT_SIZE_PROPS, false);
        // Starts at 0 so a missing row falls through to the default below.
        long deploymentSize = 0;

        if (properties.containsKey("deployment_max_size_mb")) {
            // The long literals widen before multiplying, so large megabyte counts do not overflow
            // int: 50 becomes 50,000,000 bytes and 3000 becomes 3,000,000,000.
            deploymentSize = properties.get("deployment_max_size_mb").getIntegerValue() * 1000L * 1000L; //Convert to Bytes (SI)
        }

        // Zero, negative or missing sizes fall back to 64,000,000 bytes, which is 64 MB in the
        // same SI units.
        if (deploymentSize <= 0) {
           deploymentSize = 64000000;
        } 
        
        // Capped at Integer.MAX_VALUE (2,147,483,647) before the cast, so 3000 MB returns that
        // limit rather than a wrapped negative number.
        return (int) Math.min(deploymentSize, Integer.MAX_VALUE);
    }

    /**
     * A missing row yields WEB_SERVICE_API_ALLOW_ANONYMOUS_FOR_COMPATIBILITY; a stored value is
     * returned as is.
     */
    @Override
    public int getWebServiceAPIStatus() throws HubRuntimeException {
        Property p = configPropertyDAO.getProperty("web_service_api_status", false);
        if (p != null) {
            return p.getIntegerValue().intValue();
        } else {
            return WEB_SERVICE_API_ALLOW_ANONYMOUS_FOR_COMPATIBILITY;
        }
    }

    /**
     * Requires UPDATE_WEB_SERVICE_API and stores any int as given. It then notifies other nodes in
     * the same order and under the same conditions as updateCORSWhitelistProperties.
     */
    @Override
    public void updateWebServiceAPIStatus(int status, PermissionContext ctx) throws HubStorageException, HubPermissionException {
        permissionService.assertPermission(ctx, SecuredOperation.UPDATE_WEB_SERVICE_API);
        Set<Property> properties = new HashSet<>();
        properties.add(new Property("web_service_api_status", status, Property.TYPE_INTEGER));
        configPropertyDAO.updateProperties(properties);
        if ( memcachedDAO.isEnabled() ) {
            memcachedDAO.sendRuntimePropertyChangeMessageAsync();
        }
        if ( runtimeConfigurationService != null ) {
            runtimeConfigurationService.pushUpdatedConfiguration();
        }
    }

    /**
     * The timeout is stored as text and parsed with Integer.valueOf, so a non-numeric value throws
     * NumberFormatException; the result is unboxed to int.
     */
    @Override
    public int getWSC_MetadataRequestTimeout() throws HubStorageException {
        return Integer.valueOf(
            configPropertyDAO.getProperty("wsc_req_timeout_for_metadata", true).getStringValue()
        );
    }

    /**
     * Reads the string value directly, with the flag true.
     */
    @Override
    public String getOSvC_ConnectApiVersionString() throws HubStorageException {
        return configPropertyDAO.getProperty("osvc_connect_api_version", true).getStringValue();
    }
    
    /**
     * Assembles a ServiceCloudConfig from seven stored names fetched in one lookup.
     */
    @Override
    public ServiceCloudConfig getOSvCParameters() throws HubStorageException {
        ServiceCloudConfig config = new ServiceCloudConfig();
        
        Map<String, Property> propSet = configPropertyDAO.getPropertySet(new String[] {
            "osvc_allow_duplicate_emails",
            "osvc_asynchronous_checkpoints",
            "osvc_connect_api_version",
            "file_attach_name_max_chars",
            "osvc_req_timeout_for_metadata",
            "osvc_req_timeout_for_enum_values",
            "osvc_max_enum_list_length"
        }, false);
        
        // The two boolean settings are optional. When absent, their setters are not called and the
        // config keeps whatever its constructor set.
        if (propSet.containsKey("osvc_allow_duplicate_emails")) {
            config.setOSvC_AllowDuplicateEmails(propSet.get("osvc_allow_duplicate_emails").getBooleanValue());
        }
        if (propSet.containsKey("osvc_asynchronous_checkpoints")) {
            config.setOSvC_AsynchronousCheckpoints(propSet.get("osvc_asynchronous_checkpoints").getBooleanValue());
        }
        
        // The remaining five are read without containsKey, so each must have a stored row. The
        // four numeric ones are stored as text and parsed with Integer.valueOf, which throws
        // NumberFormatException on non-numeric text.
        config.setOSvC_ConnectApiVersionString(propSet.get("osvc_connect_api_version").getStringValue());
        config.setOSvC_MaxFileNameLength(Integer.valueOf(propSet.get("file_attach_name_max_chars").getStringValue()));
        config.setOSvC_MetadataRequestTimeout(Integer.valueOf(propSet.get("osvc_req_timeout_for_metadata").getStringValue()));
        config.setOSvC_EnumValuesRequestTimeout(Integer.valueOf(propSet.get("osvc_req_timeout_for_enum_values").getStringValue()));
        config.setOSvC_MaxEnumListLength(Integer.valueOf(propSet.get("osvc_max_enum_list_length").getStringValue()));
        
        return config;
    }
    
    @Override
    public HubFeatureSet _getHubFeatureSet() throws HubRuntimeException {
        return configPropertyDAO.getHubFeatureSet();
    }
    
    /**
     * The value is unboxed to int, so a stored integer value is required.
     */
    @Override
    public int _getMaximumActionDeployments() throws HubRuntimeException {
        return configPropertyDAO.getProperty("max_active_deployments", true).getIntegerValue();
    }
    
    /**
     * Returns null when no external_logout_url row exists.
     */
    @Override
    public String _getExternalLogoutUrl() throws HubRuntimeException {
        Property p = configPropertyDAO.getProperty("external_logout_url", false);
        return (p != null) ? p.getStringValue() : null;
    }

    /**
     * Requires LIST_PUBLIC_PROPERTIES, then returns the DAO's map unchanged.
     */
    @Override
    public Map<String, Property> getPublicProperties(PermissionContext ctx) throws HubRuntimeException, HubPermissionException {
        permissionService.assertPermission(ctx, SecuredOperation.LIST_PUBLIC_PROPERTIES);
        return configPropertyDAO.getPublicProperties();
    }
    
    /**
     * Requires VIEW_PUBLIC_PROPERTY; the name goes to the DAO unchanged.
     */
    @Override
    public Property getPublicProperty(String name, PermissionContext ctx) throws HubRuntimeException, HubPermissionException {
        permissionService.assertPermission(ctx, SecuredOperation.VIEW_PUBLIC_PROPERTY);
        return configPropertyDAO.getPublicProperty(name);
    }

    /**
     * Requires UPDATE_PUBLIC_PROPERTY, writes the given properties, then notifies other nodes like
     * the other update methods.
     */
    @Override
    public void updateProperties(Collection<Property> properties, PermissionContext ctx) throws HubRuntimeException, HubPermissionException {
        permissionService.assertPermission(ctx, SecuredOperation.UPDATE_PUBLIC_PROPERTY);
        // Copying into a LinkedHashSet keeps the caller's iteration order and drops entries that
        // are equal under Property's equals, so a duplicated property is written once.
        configPropertyDAO.updateProperties(new LinkedHashSet<>(properties));
        if ( memcachedDAO.isEnabled() ) {
            memcachedDAO.sendRuntimePropertyChangeMessageAsync();
        }
        if ( runtimeConfigurationService != null ) {
            runtimeConfigurationService.pushUpdatedConfiguration();
        }
    }
    
    /**
     * A present row with a non-null value decides the result through getBooleanValue.
     */
    @Override
    public boolean _isDBLogEnabled() throws HubRuntimeException {
        Property p = configPropertyDAO.getProperty("db_message_log_enabled", false);
        // default to true when the property or its value is missing
        return (p == null || p.getValue() == null) ? true : p.getBooleanValue();
    }
    
    /**
     * Uses the opposite default to _isDBLogEnabled, so the result is true only when a stored
     * boolean value is true.
     */
    @Override
    public boolean _useLocalJetFiles() throws HubRuntimeException {
        Property p = configPropertyDAO.getProperty("use_local_jet_files", false);
        // default to false when the property or its value is missing
        return (p == null || p.getValue() == null) ? false : p.getBooleanValue();
    }


    /**
     * Maps the stored site_type integer to a SiteType. A null value throws HubRuntimeException. An
     * id that SiteType.fromId rejects with IllegalArgumentException is rethrown as
     * HubRuntimeException with a different message.
     */
    @Override
    public SiteType _getSiteType() throws HubRuntimeException {
        try {
            Property p = configPropertyDAO.getProperty("site_type", true);
            if (p.isValueNull()) {
                throw new HubRuntimeException("Null site type in config property table");
            }
            return SiteType.fromId(p.getIntegerValue());
        } catch (IllegalArgumentException e) {
            throw new HubRuntimeException("Bad site type in config property table");
        }
    }
    
    /**
     * A null type is rejected by Objects.requireNonNull with NullPointerException before any
     * write. Otherwise the enum's id is stored as site_type so that _getSiteType can map it back.
     */
    @Override
    public void _setSiteType(SiteType type) throws HubRuntimeException {
        Objects.requireNonNull(type);
        configPropertyDAO.insertIntProperty("site_type", type.id, true);
    }
    
    /**
     * A row with a null value throws HubRuntimeException instead of returning null.
     */
    @Override
    public String _getApplicationIdentity() throws HubRuntimeException {
        Property property = configPropertyDAO.getProperty("application_identity", true);
        if (property.isValueNull()) {
            throw new HubRuntimeException("application_identitywas null");
        }
        return property.getStringValue();
    }
}
