/*
 * Gathers hub settings from storage and converts them into runtime configuration objects:
 * interview settings, determination server settings, active deployments, enabled data services,
 * private keys and certificates. The update methods hand freshly built objects to a provider that
 * the caller passes in. The push methods instead send them, tagged with the current tenant,
 * through one publisher held in a static field shared by every instance. Each push method does
 * nothing until that publisher is set, and every call reads storage afresh. Typed property lookups
 * turn missing or wrongly typed values into null.
 */
package com.oracle.determinations.hub.service.impl;

import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.DataService;
import com.oracle.determinations.hub.model.DeploymentChannel;
import com.oracle.determinations.hub.model.HubCollection;
import com.oracle.determinations.hub.model.HubFeatureSet;
import com.oracle.determinations.hub.model.Property;
import com.oracle.determinations.hub.model.RulebaseData;
import com.oracle.determinations.hub.runtime.monitor.HubRuntimeConfigurationProvider;
import com.oracle.determinations.hub.service.RuntimeConfigurationService;
import com.oracle.determinations.hub.storage.ConfigPropertyDAO;
import com.oracle.determinations.hub.storage.DataServiceDAO;
import com.oracle.determinations.hub.storage.HubCollectionDAO;
import com.oracle.determinations.hub.storage.RulebaseDAO;
import com.oracle.determinations.hub.storage.SSLPrivateKeyDAO;
import com.oracle.determinations.hub.storage.SSLPublicCertificateDAO;
import com.oracle.determinations.util.configuration.RuntimeActiveDeployment;
import com.oracle.determinations.util.configuration.RuntimeCertificates;
import com.oracle.determinations.util.configuration.RuntimeDSConfiguration;
import com.oracle.determinations.util.configuration.RuntimeDataService;
import com.oracle.determinations.util.configuration.RuntimeDeployments;
import com.oracle.determinations.util.configuration.RuntimeKeyStores;
import com.oracle.determinations.util.configuration.RuntimeWDConfiguration;
import com.oracle.determinations.util.multitenant.TenantSingletons;

import java.util.ArrayList;
import java.util.Map;

public class RuntimeConfigurationServiceImpl implements RuntimeConfigurationService{
  
  /**
   * Supplies the activated rulebases that make up the deployment list.
   */
  private final RulebaseDAO rulebaseDAO;

  /**
   * Looks up the collections for each activated rulebase by deployment name.
   */
  private final HubCollectionDAO hubCollectionDAO;

  /**
   * Source of both the named property set and the hub feature set.
   */
  private final ConfigPropertyDAO configPropertyDAO;

  /**
   * Supplies every certificate for pushUpdatedCertificates.
   */
  private final SSLPublicCertificateDAO publicCertificateDAO;

  /**
   * Supplies every private key for pushUpdatedKeystores.
   */
  private final SSLPrivateKeyDAO privateKeyDAO;

  /**
   * Supplies every data service; only those with status 0 are published.
   */
  private final DataServiceDAO dataServiceDAO;

  /**
   * Static, so one publisher set through the static setter serves every instance. While it is
   * null, each push method returns without reading storage.
   */
  private static RuntimeConfigurationPublisher configurationPublisher;

  public static void setConfigurationPublisher(
      RuntimeConfigurationPublisher publisher) {
    // Replaces any previous publisher, and passing null turns all push methods back into no-ops.
    configurationPublisher = publisher;
  }

  /**
   * The parameter order differs from the field order: callers must pass the property DAO first and
   * the private key DAO last.
   */
  public RuntimeConfigurationServiceImpl(
                                ConfigPropertyDAO configPropertyDAO, 
                                RulebaseDAO rulebaseDAO, 
                                HubCollectionDAO hubCollectionDAO, 
                                SSLPublicCertificateDAO publicCertificateDAO, 
                                DataServiceDAO dataServiceDAO, 
                                SSLPrivateKeyDAO privateKeyDAO) {
    this.configPropertyDAO= configPropertyDAO;
    this.rulebaseDAO = rulebaseDAO;
    this.hubCollectionDAO = hubCollectionDAO;
    this.publicCertificateDAO = publicCertificateDAO;
    this.dataServiceDAO = dataServiceDAO;
    this.privateKeyDAO = privateKeyDAO;
  }
  
  /**
   * Only these names are requested from the property DAO. A setting that a builder reads must be
   * listed here, otherwise its typed getter sees it as absent and yields null.
   */
  private static final String [] configPropertyNames = new String[]{
    "file_attach_max_mb_single",
    "file_attach_max_mb_total",
    "file_attach_name_max_chars",
    "osvc_connect_api_version",
    "interview_timeout_warning_enabled",
    "interview_cors_whitelist",
    "externally_managed_identity",
    "external_logout_url",
    "idcs_client_id",
    "idcs_client_sec",
    "idcs_audience",
    "idcs_url",
    "runtime_disabled_for_sessions",
    "runtime_disabled_for_users",
    "runtime_enabled_for_employees",
    "hub_cors_whitelist",
    "deployment_max_size_mb",
    "clamd_location",
    "det_server_request_validation",
    "det_server_response_validation",
    "det_server_batch_request_max_mb",
    "det_server_cors_whitelist",
    "det_server_soap_action_pattern",
    "web_service_api_status",
    "feature_deployment_stats_enabled",
    "deployment_stats_logging_interval",
    "deployment_stats_batch_cases_per_session",
    "log_billingId",
    "log_instanceId",
    "log_trackingHost",
    "log_productFamily",
    "log_enabled",
    "log_engagementRequestSecure",
    "log_outputDirectory",
    "log_outputRecordPerFile",
    "log_outputRolloverInterval",
    "log_ipForwarderPropertyFile",
    "log_ipForwarderPropertyKey",
    "log_level",
    "memcached_enabled",
    "memcached_serverList",
    "memcached_keyPrefix"
  };

  /**
   * Maps interview-side settings onto the builder. Any value may be null when its property is
   * missing or stored with another type.
   */
  private RuntimeWDConfiguration buildWDConfiguration(Map<String, Property> configuration) {
    return RuntimeWDConfiguration.builder().setAttachmentMaxMBSingle(getIntProperty(configuration, "file_attach_max_mb_single"))
        .setAttachmentMaxMBTotal(getIntProperty(configuration, "file_attach_max_mb_total"))
        .setAttachmentNameMaxChars(getIntProperty(configuration, "file_attach_name_max_chars"))
        .setTimeoutWarningEnabled(getBooleanProperty(configuration, "interview_timeout_warning_enabled"))
        .setCORSWhitelist(getStringProperty(configuration, "interview_cors_whitelist"))
        .setEmployeesEnabled(getBooleanProperty(configuration, "runtime_enabled_for_employees"))
        .setSessionsDisabled(getBooleanProperty(configuration, "runtime_disabled_for_sessions"))
        .setUsersDisabled(getBooleanProperty(configuration, "runtime_disabled_for_users"))
        .build();
  }

  private RuntimeDSConfiguration buildDSConfiguration(Map<String, Property> configuration, HubFeatureSet hubFeatures) {
    // The assess API flag comes from the feature set rather than the property map. The employee,
    // session and user switches read the same three properties as the interview configuration, so
    // both sides stay in step.
    return RuntimeDSConfiguration.builder().setApiStatus(getIntProperty(configuration, "web_service_api_status"))
        .setAssessAPIEnabled(hubFeatures.isEnabledAssessAPI())
        .setRequestValidation(getBooleanProperty(configuration, "det_server_request_validation"))
        .setResponseValidation(getBooleanProperty(configuration, "det_server_response_validation"))
        .setBatchRequestMaxMB(getIntProperty(configuration, "det_server_batch_request_max_mb"))
        .setCORSWhitelist(getStringProperty(configuration, "det_server_cors_whitelist"))
        .setEmployeesEnabled(getBooleanProperty(configuration, "runtime_enabled_for_employees"))
        .setSessionsDisabled(getBooleanProperty(configuration, "runtime_disabled_for_sessions"))
        .setUsersDisabled(getBooleanProperty(configuration, "runtime_disabled_for_users"))
        .build();
  }

  private ArrayList<RuntimeActiveDeployment> buildActivations() throws HubStorageException {
    ArrayList<RuntimeActiveDeployment> deployments = new ArrayList<RuntimeActiveDeployment>();

    // The three flags are passed to the DAO as they stand and decide which activated rulebases
    // come back.
    for (RulebaseData rulebase : rulebaseDAO.getActivatedRulebases(true, true, false)) {

      ArrayList<String> policyActivations = new ArrayList<String>();
      // Each activated channel is recorded by its string form.
      for (DeploymentChannel channel : rulebase.getActivatedChannels()) {
        policyActivations.add(channel.toString());
      }
      
      ArrayList<String> collectionNames = new ArrayList<String>();
      // Collections are fetched per rulebase, so one storage query runs for each activated
      // deployment.
      for (HubCollection collection : hubCollectionDAO.getCollectionsByDeploymentName(rulebase.getName(), true)) {
        collectionNames.add(collection.getName());
      }
      
      // The runtime version label is one of two fixed strings, chosen by whether the rulebase is
      // in compatibility mode.
      deployments.add(RuntimeActiveDeployment.builder()
          .setName(rulebase.getName())
          .setVersion(rulebase.getVersion())
          .setRuntimeVersion(rulebase.isInCompatibilityMode() ? "12.2.13" : "12.2.14")
          .setServices(policyActivations)
          .setCollections(collectionNames)
          .build()
          );
    }
 
    return deployments;
  }

  private ArrayList<RuntimeDataService> buildDataServices() throws HubStorageException {
    ArrayList<RuntimeDataService> dataServices = new ArrayList<RuntimeDataService>();
    
    for (DataService ds : dataServiceDAO.getAll()){
      // Only data services with status 0 are included; all others are left out of the runtime
      // list.
      if (ds.getStatus() == 0) {
        
        // Secrets are copied in the encoded form the data service returns them. The version falls
        // back to null when the data service has none, which avoids dereferencing a null version.
        dataServices.add(RuntimeDataService.builder()
            .setUrl(ds.getUrl())
            .setBearerTokenParam(ds.getBearerTokenParam())
            .setCXSiteName(ds.getCxSiteName())
            .setName(ds.getName())
            .setRNSharedSecret(ds.getEncodedRNSharedSecret())
            .setServicePassword(ds.getEncodedServicePassword())
            .setServiceUser(ds.getServiceUser())
            .setSharedSecret(ds.getEncodedSharedSecret())
            .setSOAPActionPattern(ds.getSOAPActionPattern())
            .setType(ds.getType().toJSONString())
            .setUseTrustStore(ds.useTrustStore())
            .setUseWSSTimestamp(ds.isUseWSSTimestamp())
            .setWssUseType(new Integer(ds.getWssUseType().getType()))
            .setVersion( ds.getVersion() != null ? ds.getVersion().getVersion() : null )
            .setSSLPrivateKeyName( ds.getSSLPrivateKeyName() )
            .build());
      }
    }
    
    return dataServices;
  }

  @Override
  public void updateRuntimeProviderConfiguration(HubRuntimeConfigurationProvider provider) throws HubStorageException {
    // Every derived object is built before the provider is touched, so a storage failure during
    // any read leaves the provider unchanged.
    Map<String, Property> configuration = configPropertyDAO.getPropertySet(configPropertyNames, false);
    HubFeatureSet hubFeatures = configPropertyDAO.getHubFeatureSet();
    RuntimeWDConfiguration wdConfig = buildWDConfiguration(configuration);
    RuntimeDSConfiguration dsConfig = buildDSConfiguration(configuration, hubFeatures);
    ArrayList<RuntimeDataService> dataServices = buildDataServices();
    // Configuration is handed to the provider before data services.
    provider.updateConfiguration(wdConfig, dsConfig);
    provider.updateDataServices(dataServices);
  }

  @Override
  public void updateRuntimeDeployments(HubRuntimeConfigurationProvider provider) throws HubStorageException {
    // The whole deployment list is built first and then reaches the provider in a single call.
    provider.updateDeployments(new RuntimeDeployments(buildActivations()));
  }
  
  @Override
  public void pushUpdatedDeployments() throws HubStorageException{
    // With no publisher set, nothing is read from storage.
    if (configurationPublisher == null) {
      return;
    }
    configurationPublisher.pushDeploymentsConfiguration(TenantSingletons.currentTenant(), buildActivations());
  }
  
  @Override
  public void pushUpdatedDataServices() throws HubStorageException{
    if (configurationPublisher == null) {
      return;
    }
    configurationPublisher.pushDataServicesConfiguration(TenantSingletons.currentTenant(), buildDataServices());
  }
  
  @Override
  public void pushUpdatedConfiguration() throws HubStorageException{
    if (configurationPublisher == null) {
      return;
    }

    Map<String, Property> configuration = configPropertyDAO.getPropertySet(configPropertyNames, false);
    HubFeatureSet hubFeatures = configPropertyDAO.getHubFeatureSet();
    RuntimeWDConfiguration wdConfig = buildWDConfiguration(configuration);
    RuntimeDSConfiguration dsConfig = buildDSConfiguration(configuration, hubFeatures);

    // Interview configuration is pushed before determination server configuration, and the current
    // tenant is looked up again for each call.
    configurationPublisher.pushWDConfiguration(TenantSingletons.currentTenant(), wdConfig);
    configurationPublisher.pushDSConfiguration(TenantSingletons.currentTenant(), dsConfig);
  }

  @Override
  public void pushUpdatedKeystores() throws HubStorageException {
    if (configurationPublisher == null) {
      return;
    }

    // Every stored private key is pushed, whether or not a data service names it.
    RuntimeKeyStores privateKeystores = new RuntimeKeyStores(this.privateKeyDAO.getAllPrivateKeys());

    configurationPublisher.pushKeystoresConfiguration(TenantSingletons.currentTenant(), privateKeystores);
  }

  @Override
  public void pushUpdatedCertificates() throws HubStorageException {
    if (configurationPublisher == null) {
      return;
    }
    RuntimeCertificates certs = new RuntimeCertificates(publicCertificateDAO.getAllCertificates());

    configurationPublisher.pushCertificatesConfiguration(TenantSingletons.currentTenant(), certs);
  }

  private String getStringProperty(Map<String, Property> config, String configName) {
    // Returns null both when the name is absent and when the stored value is not a String, so a
    // caller cannot tell the two cases apart.
    if (config.containsKey(configName)) {
      Object v = config.get(configName).getValue();
      if (v instanceof String) {
        return (String)v;
      }
    }
    return null;
  }

  private Integer getIntProperty(Map<String, Property> config, String configName) {
    if (config.containsKey(configName)) {
      Object v  = config.get(configName).getValue();
      // Only an Integer passes. A stored string "5" or a Long yields null rather than being
      // converted.
      if (v instanceof Integer) {
        return (Integer)v;
      }
    }
    return null;
  }

  private Boolean getBooleanProperty(Map<String, Property> config, String configName) {
    if (config.containsKey(configName)) {
      Object v = config.get(configName).getValue();
      // Only a Boolean passes; a stored string "true" yields null.
      if (v instanceof Boolean) {
        return (Boolean)v;
      }
    }
    return null;
  }

}
