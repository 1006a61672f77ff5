/*
 * Holds runtime settings for attachments, OSvC, CORS whitelists, web-service API checks, batch
 * limits, sessions and debugging, each with a default. Values change only through the nested
 * builder. Most of its setters take boxed values and ignore null, so settings that are not given
 * keep their defaults. toJSONObject and fromJSONObject convert to and from JSON; the two CORS
 * whitelists are arrays in memory but are written as ';'-joined strings. The builder writes into
 * one instance, and build returns that instance.
 */
package com.oracle.determinations.util.configuration;

import com.oracle.determinations.util.json.JSONObject;

public class RuntimeConfigurationProperties
{
   // Web service API status values
   public static final int
      WEB_SERVICE_API_RESTRICTED = 1,
      WEB_SERVICE_API_ANONYMOUS = 2;
      
   /**
    * Attachment limits named in MB, per file (10) and in total (100), plus a name length limit of
    * 100 characters.
    */
   private int attachmentMaxMBSingle = 10; 
   private int attachmentMaxMBTotal = 100;
   private int attachmentNameMaxChars = 100;
   private String osvcConnectAPIVersion = "v1_2";
   private boolean osvcAllowDuplicateEmails = false;
   private boolean osvcAsynchronousCheckpoints = false;
   /**
    * Empty arrays until a non-blank list is set through the builder.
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
   /**
    * Defaults to WEB_SERVICE_API_RESTRICTED.
    */
   private int api_status = WEB_SERVICE_API_RESTRICTED;
   private boolean request_validation = false;
   private boolean response_validation = false;
   private boolean assess_api_enabled = true;
   private int batch_request_max_mb = 10;
   private boolean batchConcurrencyLimitEnabled = false;
   /**
    * These two have no initializer, so both are 0 unless set.
    */
   private int concurrentProcessingMax;
   private int concurrentQueuedMax;
   
   private boolean enableSessionCluster = true;
   private boolean enableDebugMode = false;

   public static RuntimeConfigurationPropertiesBuilder builder()
   {
      return new RuntimeConfigurationPropertiesBuilder();
   }
   
   public int getAttachmentMaxMBSingle()
   {
      return this.attachmentMaxMBSingle;
   }

   public int getAttachmentMaxMBTotal()
   {
      return this.attachmentMaxMBTotal;
   }

   public int getAttachmentNameMaxChars() 
   {
   	return this.attachmentNameMaxChars;
   }
   
   public String getOSvCConnectAPIVersion()
   {
      return this.osvcConnectAPIVersion;
   }
   
   public boolean getOSvCAllowDuplicateEmails()
   {
      return this.osvcAllowDuplicateEmails;
   }
   
   public boolean getOSvCAsynchronousCheckpoints()
   {
      return this.osvcAsynchronousCheckpoints;
   }
   
   /**
    * Returns the field's array itself, so a caller that changes it changes this object.
    */
   public String[] getInterviewCORSWhitelist()
   {
      return this.interviewCORSWhitelist;
   }
   
   public String[] getDetSvrCORSWhitelist()
   {
      return this.detSvrCORSWhitelist;
   }
   
   public boolean isTimeoutWarningEnabled()
   {
      return this.isTimeoutWarningEnabled;
   }
   
   public boolean isEmployeesEnabled()
   {
      return this.isEmployeesEnabled;
   }
   
   public boolean isSessionsDisabled()
   {
      return this.isSessionsDisabled;
   }

   public boolean isChatServiceEnabled()
   {
      return this.isChatServiceEnabled;
   }
   
   public boolean isLiveProjectsEnabled() 
   {
      return this.isLiveProjectsEnabled;
   }
   
   public boolean isUsersDisabled()
   {
      return isUsersDisabled;
   }
   
   public boolean isHubAuthEnabled()
   {
      return this.isHubAuthEnabled;
   }
   
   public int getApiStatus()
   {
      return this.api_status;
   }
   
   public boolean isRequestValidation()
   {
      return this.request_validation;
   }
   
   public boolean isResponseValidation()
   {
      return this.response_validation;
   }
   
   public boolean isAssessAPIEnabled()
   {
      return assess_api_enabled;
   }
   
   public int getBatchRequestMaxMB()
   {
      return this.batch_request_max_mb;
   }
   
   public boolean isBatchConcurrencyLimitEnabled()
   {
      return this.batchConcurrencyLimitEnabled;
   }

   public int getConcurrentProcessingMax()
   {
      return concurrentProcessingMax;
   }

   public int getConcurrentQueuedMax()
   {
      return concurrentQueuedMax;
   }
   
   public boolean isSessionClusterEnabled()
   {
      return this.enableSessionCluster;
   }
   
   public boolean isDebugModeEnabled()
   {
      return this.enableDebugMode;
   }
   
   /**
    * Starts from the JSONObject built from this object, then puts each whitelist as a single
    * string. For example, {"a.com","b.com"} becomes "a.com;b.com", the form the builder's
    * whitelist setters split again.
    */
   public JSONObject toJSONObject() {
      JSONObject json = new JSONObject(this);
      
      StringBuilder sb = new StringBuilder();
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
    * Fills a fresh builder from obj through JSONSerialiser, so any value it does not set keeps the
    * defaults above.
    */
   public static RuntimeConfigurationProperties fromJSONObject(JSONObject obj) {
      RuntimeConfigurationPropertiesBuilder builder = new RuntimeConfigurationPropertiesBuilder();
      JSONSerialiser.deserialise(builder, obj);
      return builder.build();
   }
   
   public static class RuntimeConfigurationPropertiesBuilder {
      
      /**
       * Every setter writes into this one instance and build returns it, so reusing a builder
       * after build changes properties already handed out.
       */
      RuntimeConfigurationProperties result = new RuntimeConfigurationProperties();
      
      /**
       * Null leaves the current value, which is how missing settings keep their defaults. Most
       * setters below follow the same rule.
       */
      public RuntimeConfigurationPropertiesBuilder setAttachmentMaxMBSingle(Integer maxSingleMB) {
         if (maxSingleMB != null)
         {
            result.attachmentMaxMBSingle = maxSingleMB;
         }
         return this;
      }

      public RuntimeConfigurationPropertiesBuilder setAttachmentMaxMBTotal(Integer maxTotalMB) {
         if (maxTotalMB != null)
         {
            result.attachmentMaxMBTotal = maxTotalMB;
         }
         return this;
      }
      
      public RuntimeConfigurationPropertiesBuilder setAttachmentNameMaxChars(Integer maxChars) {
      	if (maxChars != null)
      	{
      		result.attachmentNameMaxChars = maxChars;
      	}
      	
      	return this;
      }

      public RuntimeConfigurationPropertiesBuilder setTimeoutWarningEnabled(Boolean enabled) {
         if (enabled != null)
         {
            result.isTimeoutWarningEnabled = enabled;
         }
         return this;
      }
      
      public RuntimeConfigurationPropertiesBuilder setInterviewCORSWhitelist(String whiteList) {
         // Null or whitespace-only input keeps the current list. Entries are split on ';' and not
         // trimmed: "a.com; b.com" gives "a.com" and " b.com". "a.com;;b.com" gives three entries
         // with an empty middle one, and a trailing ';' adds nothing.
         if (whiteList != null && whiteList.trim().length() != 0)
         {
            result.interviewCORSWhitelist = whiteList.split(";");
         }
         return this;
      }
      
      public RuntimeConfigurationPropertiesBuilder setDetSvrCORSWhitelist(String whiteList) {
         if (whiteList != null && whiteList.trim().length() != 0)
         {
            result.detSvrCORSWhitelist = whiteList.split(";");
         }
         return this;
      }
      
      public RuntimeConfigurationPropertiesBuilder setOSvCConnectAPIVersion(String apiVersion) {
         if (apiVersion != null)
         {
            result.osvcConnectAPIVersion = apiVersion;
         }
         return this;
      }
      
      public RuntimeConfigurationPropertiesBuilder setOSvCAllowDuplicateEmails(Boolean allowDuplicateEmails) {
         if (allowDuplicateEmails != null)
         {
            result.osvcAllowDuplicateEmails = allowDuplicateEmails;
         }
         return this;
      }

      public RuntimeConfigurationPropertiesBuilder setOSvCAsynchronousCheckpoints(Boolean asynchronousCheckpoints) {
         if (asynchronousCheckpoints != null)
         {
            result.osvcAsynchronousCheckpoints = asynchronousCheckpoints;
         }
         return this;
      }
      
      public RuntimeConfigurationPropertiesBuilder setEmployeesEnabled(Boolean enabled)
      {
         if (enabled != null) 
         {
            result.isEmployeesEnabled = enabled;
         }
         return this;
      }
      
      /**
       * Takes a primitive, so it always overwrites and cannot be skipped with null. The hub auth
       * and live projects setters work the same way.
       */
      public RuntimeConfigurationPropertiesBuilder setChatServiceEnabled(boolean enabled)
      {
         result.isChatServiceEnabled = enabled;
         return this;
      }

      public RuntimeConfigurationPropertiesBuilder setHubAuthEnabled(boolean enabled)
      {
         result.isHubAuthEnabled = enabled;
         return this;
      }
      
      public RuntimeConfigurationPropertiesBuilder setLiveProjectsEnabled(boolean enabled)
      {
         result.isLiveProjectsEnabled = enabled;
         return this;
      }

      public RuntimeConfigurationPropertiesBuilder setUsersDisabled(Boolean disabled)
      {
         if (disabled != null)
         {
            result.isUsersDisabled = disabled;
         }
         return this;
      }
      
      public RuntimeConfigurationPropertiesBuilder setSessionsDisabled(Boolean disabled)
      {
         if (disabled != null)
         {
            result.isSessionsDisabled = disabled;
         }
         return this;
      }

      public RuntimeConfigurationPropertiesBuilder setBatchRequestMaxMB(Integer maxTotalMB) {
         if (maxTotalMB != null)
         {
            result.batch_request_max_mb = maxTotalMB;
         }
         return this;
      }
      
      public RuntimeConfigurationPropertiesBuilder setApiStatus(Integer apiStatus) {
         if (apiStatus != null)
         {
            result.api_status = apiStatus;
         }
         return this;
      }

      public RuntimeConfigurationPropertiesBuilder setRequestValidation(Boolean enabled) {
         if (enabled != null)
         {
            result.request_validation = enabled;
         }
         return this;
      }
      
      public RuntimeConfigurationPropertiesBuilder setResponseValidation(Boolean enabled) {
         if (enabled != null)
         {
            result.response_validation = enabled;
         }
         return this;
      }

      public RuntimeConfigurationPropertiesBuilder setAssessAPIEnabled(Boolean enabled) {
         if (enabled != null)
         {
            result.assess_api_enabled = enabled;
         }
         return this;
      }

      public RuntimeConfigurationPropertiesBuilder setBatchConcurrencyLimitEnabled(Boolean enabled) {
         if (enabled != null)
         {
            result.batchConcurrencyLimitEnabled = enabled;
         }
         return this;
      }

      public RuntimeConfigurationPropertiesBuilder setConcurrentProcessingMax(Integer max) {
         // No range check is made; the value is stored as given.
         if (max != null)
         {
            result.concurrentProcessingMax = max;
         }
         return this;
      }

      public RuntimeConfigurationPropertiesBuilder setConcurrentQueuedMax(Integer max) {
         if (max != null)
         {
            result.concurrentQueuedMax = max;
         }
         return this;
      }
      
      public RuntimeConfigurationPropertiesBuilder setSessionClusterEnabled(Boolean enabled)
      {
         if (enabled != null)
         {
            result.enableSessionCluster = enabled;
         }
         return this;
      }
      
      public RuntimeConfigurationPropertiesBuilder setDebugModeEnabled(Boolean enabled)
      {
         if (enabled != null)
         {
            result.enableDebugMode = enabled;
         }
         return this;
      }
      
      public RuntimeConfigurationProperties build() {
         return result;
      }
   }
}
