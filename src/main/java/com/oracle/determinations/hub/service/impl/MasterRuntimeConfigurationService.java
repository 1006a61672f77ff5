/*
 * Keeps a cached, per-site picture of the runtime configuration and serves it to runtime clients,
 * sending only the sections whose tags differ from those the client already has. Each push method
 * reads the current state from the DAOs, builds runtime model objects outside the lock, then swaps
 * or updates the cached entries inside synchronized(this). Global sections (configprops,
 * acsconfig, logconfig, certificates, users) sit in one map, while deployments, data services, key
 * stores and the custom-keystore flag are held per environment id. getConfigV1 merges the global
 * map with the requesting site's entries, and it can trigger a full refresh first.
 */
package com.oracle.determinations.hub.service.impl;

import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.ConfigurationProperties;
import com.oracle.determinations.hub.model.DataService;
import com.oracle.determinations.hub.model.DeploymentChannel;
import com.oracle.determinations.hub.model.HubCollection;
import com.oracle.determinations.hub.model.HubFeatureSet;
import com.oracle.determinations.hub.model.LiveModuleVersion;
import com.oracle.determinations.hub.model.Project;
import com.oracle.determinations.hub.model.ProjectVersion;
import com.oracle.determinations.hub.model.RulebaseData;
import com.oracle.determinations.hub.service.RuntimeConfigurationService;
import com.oracle.determinations.hub.storage.ConfigPropertyDAO;
import com.oracle.determinations.hub.storage.DataServiceDAO;
import com.oracle.determinations.hub.storage.HubCollectionDAO;
import com.oracle.determinations.hub.storage.ModuleDAO;
import com.oracle.determinations.hub.storage.ProjectDAO;
import com.oracle.determinations.hub.storage.RulebaseDAO;
import com.oracle.determinations.hub.storage.SSLPrivateKeyDAO;
import com.oracle.determinations.hub.storage.SSLPublicCertificateDAO;
import com.oracle.determinations.util.configuration.DeploymentService;
import com.oracle.determinations.util.configuration.RuntimeACSConfiguration;
import com.oracle.determinations.util.configuration.RuntimeActiveDeployment;
import com.oracle.determinations.util.configuration.RuntimeCertificates;
import com.oracle.determinations.util.configuration.RuntimeConfigurationCompatibility;
import com.oracle.determinations.util.configuration.RuntimeConfigurationProperties;
import com.oracle.determinations.util.configuration.RuntimeDataService;
import com.oracle.determinations.util.configuration.RuntimeDataServices;
import com.oracle.determinations.util.configuration.RuntimeDeployments;
import com.oracle.determinations.util.configuration.RuntimeKeyStores;
import com.oracle.determinations.util.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds no data when built: until a push method runs, getConfigV1 reports only empty arrays for
 * the per-site sections and omits every global section.
 */
public class MasterRuntimeConfigurationService implements RuntimeConfigurationService
{
    private final static Logger log = LogManager.getLogger(MasterRuntimeConfigurationService.class);
    /**
     * Site key under which rulebase deployments, live project deployments and all enabled data
     * services, keystores and the custom-keystore flag are stored.
     */
    public final static int MASTER_ENVIRONMENT_ID = 1;
    
    private final RulebaseDAO rulebaseDAO;
    private final HubCollectionDAO hubCollectionDAO;
    private final ConfigPropertyDAO configPropertyDAO;
    private final SSLPublicCertificateDAO publicCertificateDAO;
    private final SSLPrivateKeyDAO privateKeyDAO;
    private final DataServiceDAO dataServiceDAO;
    private final ProjectDAO projectDAO;
    private final ModuleDAO moduleDAO;

    /**
     * Global sections keyed by section name; this map is updated in place with put under the lock,
     * so a section written by one push method stays until that method overwrites it.
     */
    private HashMap<String, RuntimeConfigurationEntry> runtimeConfiguration = new HashMap<String, RuntimeConfigurationEntry>();
    /**
     * Per-site maps keyed by environment id; each push replaces the whole map under the lock, so a
     * site that drops out of the source data also drops out of the cache.
     */
    private HashMap<Integer, RuntimeConfigurationEntry> deploymentBySite = new HashMap<Integer, RuntimeConfigurationEntry>();
    private HashMap<Integer, RuntimeConfigurationEntry> dataServiceBySite = new HashMap<Integer, RuntimeConfigurationEntry>();
    /**
     * A site counts as using a custom keystore only when its value is true; a missing entry is
     * read as false by getConfigV1.
     */
    private HashMap<Integer, Boolean> customKeyStoreBySite = new HashMap<Integer, Boolean>();
    /**
     * Built together with dataServiceBySite and customKeyStoreBySite in one locked block, so
     * readers see the three from the same pass.
     */
    private HashMap<Integer, RuntimeConfigurationEntry> sslKeysBySite = new HashMap<Integer, RuntimeConfigurationEntry>();
    
    public MasterRuntimeConfigurationService(ConfigPropertyDAO configPropertyDAO,
        RulebaseDAO rulebaseDAO,
        HubCollectionDAO hubCollectionDAO,
        SSLPublicCertificateDAO publicCertificateDAO,
        DataServiceDAO dataServiceDAO,
        SSLPrivateKeyDAO privateKeyDAO,
        ProjectDAO projectDAO,
        ModuleDAO moduleDAO)
    {
        this.configPropertyDAO = configPropertyDAO;
        this.rulebaseDAO = rulebaseDAO;
        this.hubCollectionDAO = hubCollectionDAO;
        this.publicCertificateDAO = publicCertificateDAO;
        this.dataServiceDAO = dataServiceDAO;
        this.privateKeyDAO = privateKeyDAO;
        this.projectDAO = projectDAO;
        this.moduleDAO = moduleDAO;
    }
    
    /**
     * Refreshes every cached section in turn; each step logs its own storage errors, so one
     * failing source leaves its previous section in place while the remaining steps still run.
     */
    @Override
    public void pushAll()
    {
        pushUpdatedConfiguration();
        pushUpdatedDeployments();
        pushUpdatedCertificates();
        pushUpdatedDataServices();
    }

    private RuntimeConfigurationProperties buildRuntimeConfig(ConfigurationProperties configuration, HubFeatureSet hubFeatureSet)
    {
        // Flags for hub authentication, live projects and the chat service are fixed here,
        // whatever the stored properties or feature set say; only the assess API and deployment
        // statistics flags come from the feature set.
        return RuntimeConfigurationProperties.builder()
            .setAttachmentMaxMBSingle(configuration.getIntegerProperty("file_attach_max_mb_single"))
            .setAttachmentMaxMBTotal(configuration.getIntegerProperty("file_attach_max_mb_total"))
            .setAttachmentNameMaxChars(configuration.getIntegerProperty("file_attach_name_max_chars"))
            .setOSvCAllowDuplicateEmails(configuration.getBooleanProperty("osvc_allow_duplicate_emails"))
            .setOSvCAsynchronousCheckpoints(configuration.getBooleanProperty("osvc_asynchronous_checkpoints"))
            .setOSvCConnectAPIVersion(configuration.getStringProperty("osvc_connect_api_version"))
            .setTimeoutWarningEnabled(configuration.getBooleanProperty("interview_timeout_warning_enabled"))
            .setInterviewCORSWhitelist(configuration.getStringProperty("interview_cors_whitelist"))
            .setEmployeesEnabled(configuration.getBooleanProperty("runtime_enabled_for_employees"))
            .setSessionsDisabled(configuration.getBooleanProperty("runtime_disabled_for_sessions"))
            .setUsersDisabled(configuration.getBooleanProperty("runtime_disabled_for_users"))
            .setHubAuthEnabled(false)
            .setLiveProjectsEnabled(false)
            .setChatServiceEnabled(true)
            .setApiStatus(configuration.getIntegerProperty("web_service_api_status"))
            .setAssessAPIEnabled(hubFeatureSet.isEnabledAssessAPI())
            .setDeploymentStatsEnabled(hubFeatureSet.isEnabledDeploymentStats())
            .setRequestValidation(configuration.getBooleanProperty("det_server_request_validation"))
            .setResponseValidation(configuration.getBooleanProperty("det_server_response_validation"))
            .setBatchRequestMaxMB(configuration.getIntegerProperty("det_server_batch_request_max_mb"))
            .setDetSvrCORSWhitelist(configuration.getStringProperty("det_server_cors_whitelist"))
            .build();
    }
    
    private RuntimeACSConfiguration buildACSConfiguration(ConfigurationProperties configuration)
    {
        // A missing log_enabled property defaults to false, so the method returns null and the
        // cached acsconfig entry then carries null data.
        if(!configuration.getBooleanProperty("log_enabled", false))
            return null;
        
        return RuntimeACSConfiguration.builder()
        .setOutputDirectory(configuration.getStringProperty("log_outputDirectory"))
        .setOutputRecordsPerFile(configuration.getIntegerProperty("log_outputRecordPerFile"))
        .setOutputRolloverInterval(configuration.getIntegerProperty("log_outputRolloverInterval"))
        .setBillingId(configuration.getStringProperty("log_billingId"))
        .setInstanceId(configuration.getStringProperty("log_instanceId"))
        .setProductFamily(configuration.getStringProperty("log_productFamily"))
        .setTrackingHost(configuration.getStringProperty("log_trackingHost"))
        .setEngagementRequestSecure(configuration.getBooleanProperty("log_engagementRequestSecure"))
        .setIPForwarderPropertyFile(configuration.getStringProperty("log_ipForwarderPropertyFile"))
        .setIPForwarderPropertyKey(configuration.getStringProperty("log_ipForwarderPropertyKey"))
        .build();
    }
    
    /**
     * Runs under the instance lock, so a refresh and the building of the response cannot
     * interleave with a push from another thread.
     */
    @Override
    public synchronized JSONObject getConfigV1(String version, JSONObject requestTags, boolean refresh, int siteId)
    {
        JSONObject result = new JSONObject();
        JSONObject etags = new JSONObject();
        result.put("etags", etags);
        
        // pushAll takes the same lock again from inside this method, which Java's reentrant
        // monitors allow.
        if(refresh)
            pushAll();

        // Works on a copy so the per-site sections added below never leak into the shared global
        // map.
        HashMap<String, RuntimeConfigurationEntry> currentConfig = new HashMap<>(runtimeConfiguration);

        // We aren't a custom keystore runtime, so we don't need to report any certificates
        if(customKeyStoreBySite.get(siteId) != Boolean.TRUE)
            currentConfig.put("certificates", RuntimeConfigurationEntry.EMPTY_ARRAY);
        
        // A site with no deployments, data services or keystores still gets each key, set to an
        // empty array, so the client can tell the section is empty and not just unchanged.
        RuntimeConfigurationEntry deployments = deploymentBySite.get(siteId);
        if(deployments == null)
            deployments = RuntimeConfigurationEntry.EMPTY_ARRAY;
        currentConfig.put("deployments", deployments);

        RuntimeConfigurationEntry dataServices = dataServiceBySite.get(siteId);
        if(dataServices == null)
            dataServices = RuntimeConfigurationEntry.EMPTY_ARRAY;
        currentConfig.put("dataservices", dataServices);

        RuntimeConfigurationEntry sslKeys = sslKeysBySite.get(siteId);
        if(sslKeys == null)
            sslKeys = RuntimeConfigurationEntry.EMPTY_ARRAY;
        currentConfig.put("keystores", sslKeys);
        
        // A section is returned only when the caller sent no tags at all, or when the tag it sent
        // for that key differs from the cached etag; for example, a client sending the current tag
        // for deployments and an old one for configprops receives just configprops, with its new
        // tag.
        for(Map.Entry<String, RuntimeConfigurationEntry> entry : currentConfig.entrySet())
        {
            String key = entry.getKey();
            RuntimeConfigurationEntry item = entry.getValue();
            
            if(requestTags == null || !item.etag.equals(requestTags.optString(key)))
            {
                // Converts the cached data into the shape expected by the requested client
                // version; a null result, such as for acsconfig when logging is off, is sent as
                // JSON null while the tag is still reported.
                Object data = RuntimeConfigurationCompatibility.getCompatibleSerialisedConfiguration(item.data, key, version);
                
                result.put(key, data != null ? data : JSONObject.NULL);
                etags.put(key, item.etag);
            }
        }
        
        return result;
    }
    
    /**
     * Reads the properties afresh on every call instead of using the cache, is not synchronized,
     * and returns null when log_enabled is false or unset.
     */
    @Override
    public RuntimeACSConfiguration getACSConfiguration()
    {
        ConfigurationProperties configuration = configPropertyDAO.getAllConfigurationProperties();
        return buildACSConfiguration(configuration);
    }

    /**
     * Gathers deployments from three sources in a fixed order: activated rulebases, then live
     * module snapshots, then live projects; an endpoint name already taken by an earlier source is
     * skipped by later ones.
     */
    @Override
    public void pushUpdatedDeployments()
    {
        try
        {
            // Built entirely in local variables; deploymentBySite is only replaced at the end, so
            // any exception keeps the previous deployments in the cache.
            Map<Integer, List<RuntimeActiveDeployment>> activationsBySite = new HashMap<Integer, List<RuntimeActiveDeployment>>();
                            
            HashSet<String> existingEndpoints = new HashSet<String>();
            HubFeatureSet hubFeatureSet = configPropertyDAO.getHubFeatureSet();
            
            // The activated channels are gathered into an EnumSet, so a rulebase with no activated
            // channels is published with an empty set of services.
            for(RulebaseData rulebase : (rulebaseDAO.getActivatedRulebases(true, true, false)))
            {
                // The name is recorded before the workspace check, so a rulebase without a
                // workspace publishes nothing yet still blocks a module or project of the same
                // name.
                existingEndpoints.add(rulebase.getName());
                
                // There should only be one workspace in the collection
                String namespace = null;
                String workspace = rulebase.getWorkspace();
                if(workspace == null)
                    continue;
                
                // Every rulebase deployment goes into the list for MASTER_ENVIRONMENT_ID, whatever
                // its workspace.
                int workspaceEnvironment = MASTER_ENVIRONMENT_ID; // There should only be one workspace
                List<RuntimeActiveDeployment> allDeployments = activationsBySite.get(workspaceEnvironment);
                if(allDeployments == null)
                {
                    allDeployments = new ArrayList<RuntimeActiveDeployment>();
                    activationsBySite.put(workspaceEnvironment, allDeployments);
                }
                
                EnumSet<DeploymentService> policyActivations = EnumSet.noneOf(DeploymentService.class);
                for(DeploymentChannel channel : rulebase.getActivatedChannels())
                    policyActivations.add(DeploymentService.fromString(channel.toString()));
                
                // The runtime version is one of two fixed strings, picked by whether the rulebase
                // is in compatibility mode; the workspace is the only collection listed.
                allDeployments.add(RuntimeActiveDeployment.builder()
                    .setName(rulebase.getName())
                    .setVersion(rulebase.getVersion())
                    .setIdentifier(rulebase.getIdentifier())
                    .setNamespace(namespace)
                    .setRuntimeVersion(rulebase.isInCompatibilityMode() ? "12.2.16" : "12.2.17")
                    .setServices(policyActivations)
                    .setCollections(Arrays.asList(workspace))
                    .build());
            }
            
            //this is to add the module runtime
            if(hubFeatureSet.isEnabledModules())
            {
                // Module deployments are filed under the environment id of the collection with
                // this name, which may be a different site key from MASTER_ENVIRONMENT_ID; if no
                // such collection exists, no modules are published.
                HubCollection collection = hubCollectionDAO.getCollectionByName("Default Collection");
                if(collection != null)
                {
                    int collectionEnvironment = collection.getEnvironmentId();
                    List<RuntimeActiveDeployment> allDeployments = activationsBySite.get(collectionEnvironment);
                    if(allDeployments == null)
                    {
                        allDeployments = new ArrayList<RuntimeActiveDeployment>();
                        activationsBySite.put(collectionEnvironment, allDeployments);
                    }
                    
                    for(LiveModuleVersion v: moduleDAO.getLiveModuleSnapshots())
                    {
                        // Modules without a snapshot id are skipped, and a module with a duplicate
                        // name is published once, the first one returned winning.
                        if(!existingEndpoints.contains(v.getName()) && v.getSnapshotId() != null)
                        {
                            existingEndpoints.add(v.getName());
                            // The identifier joins name, version number and module version id; for
                            // example, name Tax, version 3 and module version id 42 give
                            // "Tax:3:mv:42".
                            allDeployments.add(RuntimeActiveDeployment.builder()
                                .setName(v.getName())
                                .setIdentifier(v.getName() + ":" + v.getVersionNumber() + ":mv:" + v.getModuleVersionId())
                                .setRuntimeVersion("12.2.17")
                                .setServices(EnumSet.of(DeploymentService.SWAGGER_ASSESS))
                                .setLiveProject(true)
                                .setCollections(Arrays.asList("Default Collection"))
                                .build());
                        }
                    }
                }
            }
            
            // Only the latest version of each project is considered, and only when it is
            // activatable; an earlier activatable version is never published in its place.
            if(hubFeatureSet.isEnabledLiveProjects())
            {
                for(Project project : projectDAO.getAllProjects())
                {
                    if(!existingEndpoints.contains(project.getName()))
                    {
                        ProjectVersion v = project.getLatestVersion();
                        if(v != null && v.isActivatable())
                        {
                            // The collection is used only for its name; the deployment itself is
                            // filed under MASTER_ENVIRONMENT_ID, not the collection's environment.
                            HubCollection collection = hubCollectionDAO.getCollectionsByProjectId(project.getId(), true).get(0);
                            int collectionEnvironment = MASTER_ENVIRONMENT_ID;
                            List<RuntimeActiveDeployment> allDeployments = activationsBySite.get(collectionEnvironment);
                            if(allDeployments == null)
                            {
                                allDeployments = new ArrayList<RuntimeActiveDeployment>();
                                activationsBySite.put(collectionEnvironment, allDeployments);
                            }
                            
                            // The identifier is the project name and version number, so project
                            // Tax at version 3 gives "Tax:3", published for the interview service
                            // only.
                            allDeployments.add(RuntimeActiveDeployment.builder()
                                .setName(project.getName())
                                .setIdentifier(project.getName() + ":" + v.getVersionNumber())
                                .setRuntimeVersion("12.2.17")
                                .setServices(EnumSet.of(DeploymentService.INTERVIEW))
                                .setCollections(Arrays.asList(collection.getName()))
                                .setLiveProject(true)
                                .build());
                        }
                    }
                }
            }
            
            // Swapping in a fresh map, instead of clearing the old one, lets a site with no
            // remaining deployments disappear from the cache.
            synchronized(this)
            {
                deploymentBySite = new HashMap<Integer, RuntimeConfigurationEntry>(activationsBySite.size());
                
                for(Map.Entry<Integer, List<RuntimeActiveDeployment>> entry : activationsBySite.entrySet())
                    deploymentBySite.put(entry.getKey(), new RuntimeConfigurationEntry(RuntimeDeployments.toJSONArray(entry.getValue())));
            }
        }
        catch(Exception ex)
        {
            // Catches every exception, unlike the other push methods, which catch only
            // HubStorageException.
            log.error("Error pushing runtime deployments", ex);
        }
    }

    /**
     * Builds three per-site results in one pass over all data services: the service list, the
     * private keys they reference, and whether any of them uses the trust store.
     */
    @Override
    public void pushUpdatedDataServices()
    {
        try
        {
            HashMap<Integer, ArrayList<RuntimeDataService>> servicesBySite = new HashMap<Integer, ArrayList<RuntimeDataService>>();
            HashMap<Integer, HashMap<String, String>> privateKeysBySite = new HashMap<Integer, HashMap<String, String>>();
            // This local map shadows the field of the same name and is assigned to it at the end,
            // so a site whose services no longer use the trust store loses the flag.
            HashMap<Integer, Boolean> customKeyStoreBySite = new HashMap<Integer, Boolean>();
            
            // Don't need to hold this for each environment, it should only be one
            Map<String, String> allPrivateKeys = privateKeyDAO.getAllPrivateKeys();
            
            for(DataService ds : dataServiceDAO.getAll())
            {
                // Only enabled data services are published, and all of them are placed under
                // MASTER_ENVIRONMENT_ID.
                if(ds.isEnabled())
                {
                    //TODO: Ignoring all workspaces except the master one for now.
                    //TODO:> This will need to change eventually but otherwise these will show up in all sites
                    
                    RuntimeDataService rds = RuntimeDataService.builder()
                        .setUrl(ds.getUrl())
                        .setBearerTokenParam(ds.getBearerTokenParam())
                        .setCXSiteName(ds.getCxSiteName())
                        .setCookieParameterName(ds.getCookieParam())
                        .setName(ds.getName())
                        .setRNSharedSecret(ds.getEncodedRNSharedSecret())
                        .setServicePassword(ds.getEncodedServicePassword())
                        .setServiceUser(ds.getServiceUser())
                        .setSharedSecret(ds.getEncodedSharedSecret())
                        .setSOAPActionPattern(ds.getSOAPActionPattern())
                        .setType(ds.getType().toJSONString())
                        .setUseTrustStore(ds.useTrustStore())
                        .setUseWSSTimestamp(ds.isUseWSSTimestamp())
                        .setWssUseType((int) ds.getWssUseType().getType())
                        .setVersion(ds.getVersion() != null ? ds.getVersion().getVersion() : null)
                        .setSSLPrivateKeyName(ds.getSSLPrivateKeyName())
                        .build();

                    // The wss use type is narrowed to int, and a data service without a version
                    // sends a null version.
                    int environmentId = MASTER_ENVIRONMENT_ID; // there should only be one workspace
                    ArrayList<RuntimeDataService> dataServices = servicesBySite.get(environmentId);
                    if(dataServices == null)
                    {
                        dataServices = new ArrayList<RuntimeDataService>();
                        servicesBySite.put(environmentId, dataServices);
                    }
                    
                    dataServices.add(rds);
                    
                    // A single trust-store data service is enough to mark the whole site as using
                    // a custom keystore, which makes getConfigV1 report certificates for it.
                    if(ds.useTrustStore())
                        customKeyStoreBySite.put(environmentId, true);
                    
                    // A key name with no stored private key is left out of the keystores, although
                    // the data service entry still carries that name; several services naming the
                    // same key produce one entry.
                    if(ds.getSSLPrivateKeyName()!=null && allPrivateKeys.containsKey(ds.getSSLPrivateKeyName()))
                    {
                        HashMap<String, String> keysForSite = privateKeysBySite.get(environmentId);
                        if (keysForSite == null)
                        {
                            keysForSite = new HashMap<>();
                            privateKeysBySite.put(environmentId, keysForSite);
                        }
                        keysForSite.put(ds.getSSLPrivateKeyName(), allPrivateKeys.get(ds.getSSLPrivateKeyName()));
                    }
                }
            }
            
            // All three per-site maps are replaced inside one lock, so getConfigV1 never mixes
            // data services from one pass with keystores or the keystore flag from another.
            synchronized(this)
            {
                dataServiceBySite = new HashMap<Integer, RuntimeConfigurationEntry>(servicesBySite.size());
                for(Map.Entry<Integer, ArrayList<RuntimeDataService>> entry : servicesBySite.entrySet())
                    dataServiceBySite.put(entry.getKey(), new RuntimeConfigurationEntry(RuntimeDataServices.toJSONArray(entry.getValue())));
                
                sslKeysBySite = new HashMap<Integer, RuntimeConfigurationEntry>(privateKeysBySite.size());
                for(Map.Entry<Integer, HashMap<String, String>> entry : privateKeysBySite.entrySet())
                    sslKeysBySite.put(entry.getKey(), new RuntimeConfigurationEntry(RuntimeKeyStores.toJSONArray(new RuntimeKeyStores(entry.getValue()))));
                
                this.customKeyStoreBySite = customKeyStoreBySite;
            }
        }
        catch(HubStorageException ex)
        {
            // On a storage error the old maps, including the keystore flag, remain unchanged.
            log.error("Error pushing runtime data services", ex);
        }

    }
    
    /**
     * Reads the properties and feature set once and derives all three global sections from that
     * same snapshot.
     */
    @Override
    public void pushUpdatedConfiguration()
    {
        try
        {
            ConfigurationProperties configuration = configPropertyDAO.getAllConfigurationProperties();
            HubFeatureSet hubFeatures = configPropertyDAO.getHubFeatureSet();
            
            RuntimeConfigurationProperties buildConfigProps = buildRuntimeConfig(configuration, hubFeatures);
            RuntimeACSConfiguration acsConfig = buildACSConfiguration(configuration);
        
            synchronized(this)
            {
                runtimeConfiguration.put("configprops", new RuntimeConfigurationEntry(buildConfigProps.toJSONObject()));
                // The acsconfig section is always written, with null data when logging is
                // disabled, so a client holding an older tag learns that the configuration is
                // gone.
                runtimeConfiguration.put("acsconfig", new RuntimeConfigurationEntry(acsConfig != null ? acsConfig.toJSONObject() : null));
            
                // The log configuration holds only the level property, whatever else the stored
                // properties contain.
                runtimeConfiguration.put("logconfig", new RuntimeConfigurationEntry(new JSONObject()
                        .put("level", configuration.getStringProperty("log_level"))));
            }
        }
        catch(HubStorageException ex)
        {
            log.error("Error pushing runtime configuration", ex);
        }
    }

    /**
     * Keystores are produced as part of the data service pass, so this reruns the whole data
     * service refresh, which already logs its own storage errors.
     */
    @Override
    public void pushUpdatedKeystores() 
    {
        try
        {
            pushUpdatedDataServices();
        }
        catch(HubStorageException ex)
        {
            log.error("Error pushing runtime configuration", ex);
        }
    }

    /**
     * The certificates section is stored globally, yet getConfigV1 swaps it for an empty array for
     * any site not flagged as using a custom keystore.
     */
    @Override
    public void pushUpdatedCertificates()
    {
        try
        {
            //TODO: Include website certificate
            RuntimeCertificates certs = new RuntimeCertificates(publicCertificateDAO.getAllCertificates());
            
            synchronized(this)
            {
                runtimeConfiguration.put("certificates", new RuntimeConfigurationEntry(RuntimeCertificates.toJSONArray(certs)));
            }
        }
        catch(HubStorageException ex)
        {
            log.error("Error pushing runtime configuration", ex);
        }
    }

    /**
     * Reads no stored data and cannot fail on storage; the users section carries only the time of
     * this push in milliseconds.
     */
    @Override
    public void pushUpdatedUsers()
    {
        long now = System.currentTimeMillis();
        
        synchronized(this)
        {
            runtimeConfiguration.put("users", new RuntimeConfigurationEntry(new JSONObject().put("lastUpdated", now)));
        }
    }
}
