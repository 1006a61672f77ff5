/*
 * Holds the runtime settings, each starting from the default in its field initialiser, and is
 * filled only through the nested builder. The builder writes into one shared instance, and build
 * returns that same object. Most setters take boxed values and ignore null, so the default stays;
 * the primitive-taking setters and setFeatureFlags always overwrite. toJSONObject writes the two
 * CORS lists as ';'-joined strings, the same separator the builder's whitelist setters split on.
 * fromJSONObject passes the JSON and a fresh builder to JSONSerialiser.deserialise, then copies
 * featureFlags itself.
 */
package com.oracle.determinations.util.configuration;

import com.oracle.determinations.util.json.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RuntimeConfigurationProperties {

	/**
	 * Possible values of api_status, read through getApiStatus.
	 */
	public static final int WEB_SERVICE_API_RESTRICTED = 1;
	public static final int WEB_SERVICE_API_ANONYMOUS = 2;

	/**
	 * Attachment limits in megabytes: 10 for one file and 100 for all of them together, unless the
	 * builder sets other values.
	 */
	private int attachmentMaxMBSingle = 10;
	private int attachmentMaxMBTotal = 100;

	private int attachmentNameMaxChars = 100;

	private String osvcConnectAPIVersion = "v1_2";
	private boolean osvcAllowDuplicateEmails = false;
	private boolean osvcAsynchronousCheckpoints = false;

	/**
	 * Starts as an empty array rather than null, so toJSONObject and other callers can loop over
	 * it without a null check.
	 */
	private String[] interviewCORSWhitelist = new String[0];
	private String[] detSvrCORSWhitelist = new String[0];

	private boolean isTimeoutWarningEnabled = false;
	private boolean isEmployeesEnabled = false;
	private boolean isSessionsDisabled = false;
	private boolean isUsersDisabled = false;
	private boolean isChatServiceEnabled = true;
	private boolean isHubAuthEnabled = false;
	private boolean isLiveProjectsEnabled = false;
	private boolean isEmbeddedFastpathEnabled = false;
	private boolean deploymentStatsEnabled = false;

	/**
	 * Defaults to WEB_SERVICE_API_RESTRICTED; setApiStatus stores any Integer it is given without
	 * checking it against the two constants.
	 */
	private int api_status = WEB_SERVICE_API_RESTRICTED;

	private boolean request_validation = false;
	private boolean response_validation = false;

	private boolean assess_api_enabled = true;

	/**
	 * Batch request size limit in megabytes, 10 unless setBatchRequestMaxMB gives another value.
	 */
	private int batch_request_max_mb = 10;

	private int batchSharedThreadCount = 0;
	private boolean batchConcurrencyLimitEnabled = false;

	/**
	 * These two fields have no initialiser, so they read 0 until setConcurrentProcessingMax or
	 * setConcurrentQueuedMax supplies a value.
	 */
	private int concurrentProcessingMax;
	private int concurrentQueuedMax;

	private boolean enableSessionCluster = true;
	private boolean enableDebugMode = false;

	/**
	 * Null means no location has been given; because setClamdLocation ignores null, a value once
	 * set cannot be cleared through the builder.
	 */
	private String clamdLocation = null;

	private int detServerDecisionNodeLimit = 0;

	/**
	 * Defaults to an empty map; setFeatureFlags replaces it with whatever map it receives, null
	 * included.
	 */
	private Map<String, Boolean> featureFlags = Collections.emptyMap();

	public static RuntimeConfigurationPropertiesBuilder builder() {
		return new RuntimeConfigurationPropertiesBuilder();
	}

	public int getAttachmentMaxMBSingle() {
		return attachmentMaxMBSingle;
	}

	public int getAttachmentMaxMBTotal() {
		return attachmentMaxMBTotal;
	}

	public int getAttachmentNameMaxChars() {
		return attachmentNameMaxChars;
	}

	public String getOSvCConnectAPIVersion() {
		return osvcConnectAPIVersion;
	}

	public boolean getOSvCAllowDuplicateEmails() {
		return osvcAllowDuplicateEmails;
	}

	public boolean getOSvCAsynchronousCheckpoints() {
		return osvcAsynchronousCheckpoints;
	}

	public String[] getInterviewCORSWhitelist() {
		return interviewCORSWhitelist;
	}

	public String[] getDetSvrCORSWhitelist() {
		return detSvrCORSWhitelist;
	}

	public String getClamdLocation() {
		return clamdLocation;
	}

	public boolean isTimeoutWarningEnabled() {
		return isTimeoutWarningEnabled;
	}

	public boolean isEmployeesEnabled() {
		return isEmployeesEnabled;
	}

	public boolean isSessionsDisabled() {
		return isSessionsDisabled;
	}

	public boolean isChatServiceEnabled() {
		return isChatServiceEnabled;
	}

	public boolean isLiveProjectsEnabled() {
		return isLiveProjectsEnabled;
	}

	public boolean isEmbeddedFastpathEnabled() {
		return isEmbeddedFastpathEnabled;
	}

	public boolean isUsersDisabled() {
		return isUsersDisabled;
	}

	public boolean isHubAuthEnabled() {
		return isHubAuthEnabled;
	}

	public int getApiStatus() {
		return api_status;
	}

	public boolean isRequestValidation() {
		return request_validation;
	}

	public boolean isResponseValidation() {
		return response_validation;
	}

	public boolean isAssessAPIEnabled() {
		return assess_api_enabled;
	}

	public int getBatchRequestMaxMB() {
		return batch_request_max_mb;
	}

	public int getBatchSharedThreadCount() {
		return batchSharedThreadCount;
	}

	public boolean isBatchConcurrencyLimitEnabled() {
		return batchConcurrencyLimitEnabled;
	}

	public int getConcurrentProcessingMax() {
		return concurrentProcessingMax;
	}

	public int getConcurrentQueuedMax() {
		return concurrentQueuedMax;
	}

	public boolean isSessionClusterEnabled() {
		return enableSessionCluster;
	}

	public boolean isDebugModeEnabled() {
		return enableDebugMode;
	}

	public boolean isDeploymentStatsEnabled() {
		return deploymentStatsEnabled;
	}

	public int getDetServerDecisionNodeLimit() {
		return detServerDecisionNodeLimit;
	}

	public Map<String, Boolean> getFeatureFlags() {
		return featureFlags;
	}

	/**
	 * Builds the JSON from this object, then overwrites the two whitelist entries with single
	 * strings joined by ';'.
	 */
	public JSONObject toJSONObject() {
		JSONObject json = new JSONObject(this);
		StringBuilder sb = new StringBuilder();
		// The separator goes before every entry except the first, so ["a","b"] becomes "a;b" and
		// an empty array becomes "".
		for (int i = 0; i < interviewCORSWhitelist.length; i++) {
			if (i > 0) sb.append(";");
			sb.append(interviewCORSWhitelist[i]);
		}
		json.put("interviewCORSWhitelist", sb.toString());
		sb = new StringBuilder();
		for (int i = 0; i < detSvrCORSWhitelist.length; i++) {
			if (i > 0) sb.append(';');
			sb.append(detSvrCORSWhitelist[i]);
		}
		json.put("detSvrCORSWhitelist", sb.toString());
		return json;
	}

	/**
	 * Missing keys leave the builder defaults in place, because the result comes from a fresh
	 * builder.
	 */
	public static RuntimeConfigurationProperties fromJSONObject(JSONObject obj) {
		RuntimeConfigurationPropertiesBuilder builder = new RuntimeConfigurationPropertiesBuilder();
		JSONSerialiser.deserialise(builder, obj);
		// featureFlags gets its own step: each key is copied into a new HashMap, and each value is
		// read with getBoolean. Without the key, the empty default map stays.
		if (obj.has("featureFlags")) {
			JSONObject jsonFlags = obj.getJSONObject("featureFlags");
			Map<String, Boolean> flags = new HashMap<>(jsonFlags.length());
			for (String k : jsonFlags.keySet()) {
				flags.put(k, jsonFlags.getBoolean(k));
			}
			builder.setFeatureFlags(flags);
		}
		return builder.build();
	}

	/**
	 * The builder uses the same rule for every setter: a boxed argument that is null changes
	 * nothing, and every setter returns this so calls can be chained.
	 */
	@SuppressWarnings("PMD.ProhibitPublicStaticMethods")
	public static class RuntimeConfigurationPropertiesBuilder {

		/**
		 * The one instance that build hands out; setters called after build still change that
		 * returned object.
		 */
		RuntimeConfigurationProperties result = new RuntimeConfigurationProperties();

		public RuntimeConfigurationPropertiesBuilder setAttachmentMaxMBSingle(Integer maxSingleMB) {
			// A null argument keeps the default of 10.
			if (maxSingleMB != null) result.attachmentMaxMBSingle = maxSingleMB;
			return this;
		}

		public RuntimeConfigurationPropertiesBuilder setAttachmentMaxMBTotal(Integer maxTotalMB) {
			if (maxTotalMB != null) result.attachmentMaxMBTotal = maxTotalMB;
			return this;
		}

		public RuntimeConfigurationPropertiesBuilder setAttachmentNameMaxChars(Integer maxChars) {
			if (maxChars != null) result.attachmentNameMaxChars = maxChars;
			return this;
		}

		public RuntimeConfigurationPropertiesBuilder setTimeoutWarningEnabled(Boolean enabled) {
			if (enabled != null) result.isTimeoutWarningEnabled = enabled;
			return this;
		}

		public RuntimeConfigurationPropertiesBuilder setInterviewCORSWhitelist(String whiteList) {
			// A null or whitespace-only string keeps the current array. Otherwise the list is
			// split on ';' with no trimming, so "a; b" gives ["a", " b"], and String.split drops
			// trailing empties, so "a;b;" gives ["a", "b"].
			if ((whiteList != null) && (whiteList.trim().length() != 0)) {
				result.interviewCORSWhitelist = whiteList.split(";");
			}
			return this;
		}

		public RuntimeConfigurationPropertiesBuilder setDetSvrCORSWhitelist(String whiteList) {
			if ((whiteList != null) && (whiteList.trim().length() != 0)) {
				result.detSvrCORSWhitelist = whiteList.split(";");
			}
			return this;
		}

		public RuntimeConfigurationPropertiesBuilder setOSvCConnectAPIVersion(String apiVersion) {
			if (apiVersion != null) result.osvcConnectAPIVersion = apiVersion;
			return this;
		}

		public RuntimeConfigurationPropertiesBuilder setOSvCAllowDuplicateEmails(Boolean allowDuplicateEmails) {
			if (allowDuplicateEmails != null) result.osvcAllowDuplicateEmails = allowDuplicateEmails;
			return this;
		}

		public RuntimeConfigurationPropertiesBuilder setOSvCAsynchronousCheckpoints(Boolean asynchronousCheckpoints) {
			if (asynchronousCheckpoints != null) result.osvcAsynchronousCheckpoints = asynchronousCheckpoints;
			return this;
		}

		public RuntimeConfigurationPropertiesBuilder setEmployeesEnabled(Boolean enabled) {
			if (enabled != null) result.isEmployeesEnabled = enabled;
			return this;
		}

		/**
		 * Takes a primitive, so the value is always written; the default for this field is true.
		 */
		public RuntimeConfigurationPropertiesBuilder setChatServiceEnabled(boolean enabled) {
			result.isChatServiceEnabled = enabled;
			return this;
		}

		public RuntimeConfigurationPropertiesBuilder setHubAuthEnabled(boolean enabled) {
			result.isHubAuthEnabled = enabled;
			return this;
		}

		public RuntimeConfigurationPropertiesBuilder setLiveProjectsEnabled(boolean enabled) {
			result.isLiveProjectsEnabled = enabled;
			return this;
		}

		public RuntimeConfigurationPropertiesBuilder setEmbeddedFastpathEnabled(boolean enabled) {
			result.isEmbeddedFastpathEnabled = enabled;
			return this;
		}

		public RuntimeConfigurationPropertiesBuilder setUsersDisabled(Boolean disabled) {
			if (disabled != null) result.isUsersDisabled = disabled;
			return this;
		}

		public RuntimeConfigurationPropertiesBuilder setSessionsDisabled(Boolean disabled) {
			if (disabled != null) result.isSessionsDisabled = disabled;
			return this;
		}

		public RuntimeConfigurationPropertiesBuilder setBatchRequestMaxMB(Integer maxTotalMB) {
			if (maxTotalMB != null) result.batch_request_max_mb = maxTotalMB;
			return this;
		}

		public RuntimeConfigurationPropertiesBuilder setApiStatus(Integer apiStatus) {
			if (apiStatus != null) result.api_status = apiStatus;
			return this;
		}

		public RuntimeConfigurationPropertiesBuilder setRequestValidation(Boolean enabled) {
			if (enabled != null) result.request_validation = enabled;
			return this;
		}

		public RuntimeConfigurationPropertiesBuilder setResponseValidation(Boolean enabled) {
			if (enabled != null) result.response_validation = enabled;
			return this;
		}

		public RuntimeConfigurationPropertiesBuilder setAssessAPIEnabled(Boolean enabled) {
			if (enabled != null) result.assess_api_enabled = enabled;
			return this;
		}

		/**
		 * A primitive int, so it always overwrites the default of 0.
		 */
		public RuntimeConfigurationPropertiesBuilder setBatchSharedThreadCount(int threadCount) {
			result.batchSharedThreadCount = threadCount;
			return this;
		}

		public RuntimeConfigurationPropertiesBuilder setBatchConcurrencyLimitEnabled(Boolean enabled) {
			if (enabled != null) result.batchConcurrencyLimitEnabled = enabled;
			return this;
		}

		public RuntimeConfigurationPropertiesBuilder setConcurrentProcessingMax(Integer max) {
			if (max != null) result.concurrentProcessingMax = max;
			return this;
		}

		public RuntimeConfigurationPropertiesBuilder setConcurrentQueuedMax(Integer max) {
			if (max != null) result.concurrentQueuedMax = max;
			return this;
		}

		public RuntimeConfigurationPropertiesBuilder setSessionClusterEnabled(Boolean enabled) {
			if (enabled != null) result.enableSessionCluster = enabled;
			return this;
		}

		public RuntimeConfigurationPropertiesBuilder setDebugModeEnabled(Boolean enabled) {
			if (enabled != null) result.enableDebugMode = enabled;
			return this;
		}

		public RuntimeConfigurationPropertiesBuilder setClamdLocation(String clamdLocation) {
			if (clamdLocation != null) result.clamdLocation = clamdLocation;
			return this;
		}

		/**
		 * Stores the given map as it is, without copying or checking for null.
		 */
		public RuntimeConfigurationPropertiesBuilder setFeatureFlags(Map<String, Boolean> flags) {
			result.featureFlags = flags;
			return this;
		}

		public RuntimeConfigurationPropertiesBuilder setDeploymentStatsEnabled(Boolean enabled) {
			if (enabled != null) result.deploymentStatsEnabled = enabled;
			return this;
		}

		public RuntimeConfigurationPropertiesBuilder setDetServerDecisionNodeLimit(Integer maxNodes) {
			if (maxNodes != null) result.detServerDecisionNodeLimit = maxNodes;
			return this;
		}

		/**
		 * Does no checks and makes no copy: it returns the instance the setters have been filling.
		 */
		public RuntimeConfigurationProperties build() {
			return result;
		}

	}

}
