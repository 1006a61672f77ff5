/*
 * Loads, creates, updates and deletes data service records on behalf of callers, checking each
 * public request against the permission service before reading or writing through the data
 * service, collection and deployment DAOs. Every read checks the stored encoded secrets against
 * the current encoder with testEncryption. If a secret only decodes with the default encoder, it
 * is re-encoded with the current one and written back. While any secret decodes with neither, the
 * read sleeps and retries until a shared deadline passes. Every write ends by sending an
 * asynchronous change message when the memcached DAO is enabled, and by pushing the updated
 * services to the runtime configuration service when one was supplied. Links between services and
 * collections live in a separate join table, which is rewritten after the service row.
 */
package com.oracle.determinations.hub.service;

import com.oracle.determinations.hub.encoding.DecodingEncoder;
import com.oracle.determinations.hub.encoding.HubEncodingException;
import com.oracle.determinations.hub.encoding.HubIncorrectKeyEncodingException;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exception.HubServiceException;
import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.exception.InvalidCollectionsException;
import com.oracle.determinations.hub.model.DataService;
import com.oracle.determinations.hub.model.DataServiceMeta;
import com.oracle.determinations.hub.model.DataServiceType;
import com.oracle.determinations.hub.model.DataServiceWorkspaces;
import com.oracle.determinations.hub.model.Deployment;
import com.oracle.determinations.hub.model.HubCollection;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.model.ServiceCommandConfig;
import com.oracle.determinations.hub.model.WebDataServiceVersion;
import com.oracle.determinations.hub.runtime.livecache.CachedStatus;
import com.oracle.determinations.hub.runtime.livecache.LiveConnectionCacheManager;
import com.oracle.determinations.hub.storage.DataServiceDAO;
import com.oracle.determinations.hub.storage.DeploymentDAO;
import com.oracle.determinations.hub.storage.HubCollectionDAO;
import com.oracle.determinations.hub.storage.MemcachedDAO;
import com.oracle.determinations.hub.storage.jdbc.ConnectionFactory;
import com.oracle.determinations.util.VersionUtils;
import com.oracle.determinations.util.localization.LocalizableMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DataServiceService {

    private static final Logger log = LogManager.getLogger(DataServiceService.class);

    /**
     * Deadline for every retry loop in this class. Each failed pass sleeps about 1000 ms in
     * waitForEncryptionUpdate, so a read makes roughly 300 attempts before giving up.
     */
    private static final int MAX_RETRY_MILLIS = 300000;  // 5 mins

    /**
     * Field length limits exposed as public constants for other code. No method in this class
     * reads them.
     */
    public static final int MAX_CHARACTERS_SERVICE_PASSWORD = 100;
    public static final int MAX_CHARACTERS_SERVICE_USER = 255;
    public static final int MAX_CHARACTERS_SERVICE_CX_SITE_NAME = 255;
    public static final int MAX_CHARACTERS_SERVICE_NAME = 255;
    public static final int MAX_CHARACTERS_SERVICE_URL = 1024;
    public static final int MAX_CHARACTERS_SHARED_SECRET = 100;
    public static final int MAX_CHARACTERS_BEARER_TOKEN_PARAM = 100;
    public static final int MAX_CHARACTERS_COOKIE_NAME = 100;
    public static final int MAX_CHARACTERS_SSL_PRIVATE_KEY = 80;
    public static final int MAX_CHARACTERS_SOAP_ACTION_PATTERN = 255;



    private final DataServiceDAO dataServiceDAO;
    private final HubCollectionDAO hubCollectionDAO;
    private final DeploymentDAO deploymentDAO;

    /**
     * Used only to broadcast a change message after a write, and only when isEnabled reports true.
     */
    private final MemcachedDAO memcachedDAO;

    private final EncoderService encoderService;
    private final PermissionService permissionService;
    private final ConfigPropertyService configPropertyService;
    /**
     * May be null because the constructor does not require it. Every write method checks for null
     * before pushing updated services.
     */
    private final RuntimeConfigurationService runtimeConfigurationService;


    public DataServiceService(DataServiceDAO dataServiceDAO, HubCollectionDAO hubCollectionDAO,
                              DeploymentDAO deploymentDAO, MemcachedDAO memcachedDAO,
                              EncoderService encoderService,
                              PermissionService permissionService, ConfigPropertyService configPropertyService, RuntimeConfigurationService runtimeConfigurationService) {
        // Every dependency except runtimeConfigurationService fails fast here with a
        // NullPointerException when null.
        this.dataServiceDAO = Objects.requireNonNull(dataServiceDAO);
        this.hubCollectionDAO = Objects.requireNonNull(hubCollectionDAO);
        this.deploymentDAO = Objects.requireNonNull(deploymentDAO);

        this.encoderService = Objects.requireNonNull(encoderService);
        this.permissionService = Objects.requireNonNull(permissionService);
        this.memcachedDAO = Objects.requireNonNull(memcachedDAO);
        this.configPropertyService = Objects.requireNonNull(configPropertyService);
        this.runtimeConfigurationService = runtimeConfigurationService;
    }

    /* ********************************************************************
     * PUBLIC API
     ******************************************************************** */

    /**
     * View DataService by name - includes encrypted password
     *
     * @param serviceName
     * @return DataService details or null if not found
     */
    public DataService getByName(String serviceName, PermissionContext ctx) throws HubRuntimeException, HubPermissionException {
        // The permission check comes before the lookup, so an unauthorised caller gets an
        // exception even when the name does not exist.
        permissionService.assertPermission(ctx, SecuredOperation.VIEW_DATASERVICE);
        // Delegates to _getByName, which does the encryption check and retry without a further
        // permission check.
        DataService dataService = _getByName(serviceName);
        return dataService;
    }

    /**
     * View DataService by id
     *
     * @param serviceId
     * @return DataService details or null if not found
     */
    public DataService getById(Integer serviceId, PermissionContext ctx) throws HubRuntimeException, HubPermissionException {
        permissionService.assertPermission(ctx, SecuredOperation.VIEW_DATASERVICE);

        // Same retry loop as _getById, behind a VIEW_DATASERVICE check. The loop also ends when
        // the thread is interrupted, and the code then falls through to the exception below.
        long wait = System.currentTimeMillis() + MAX_RETRY_MILLIS;
        while (System.currentTimeMillis() < wait && !Thread.currentThread().isInterrupted()) {
            DataService ds = dataServiceDAO.getById(serviceId);
            if (ds == null) {
                // A missing record returns at once with no waiting, because only an encryption
                // mismatch is worth retrying.
                return null; // no such service
            }
            // testEncryption can rewrite stored secrets as a side effect when they decode only
            // with the default encoder. In that case this pass still succeeds.
            if (testEncryption(ds)) {
                // get workspaces to get list of applications
                List<HubCollection> hubCollections = hubCollectionDAO.getCollectionsByDataServiceId(ds.getId(), true);
                ds.setCollectionNames(HubCollection.namesFromHubCollections(hubCollections));
                return ds;
            }

            // Sleeps, then re-reads the record on the next pass, so any change made to the stored
            // values during the wait is seen.
            waitForEncryptionUpdate();
        }

        // we should never see this
        throw new HubRuntimeException("DataService encryption does not match the expected key");
    }

    /**
     * Get by type (CX)
     *
     * @param serviceType
     * @return
     */
    public DataService getByType(DataServiceType serviceType, PermissionContext ctx) throws HubRuntimeException, HubPermissionException {
        permissionService.assertPermission(ctx, SecuredOperation.VIEW_DATASERVICE);
        return _getByType(serviceType);
    }

    /**
     * Get services and filter them by the opm version
     * @param ctx
     * @param callingOpmVersion
     * @return
     * @throws HubRuntimeException
     */
    public List<DataService> getAll(PermissionContext ctx, String callingOpmVersion) throws HubRuntimeException, HubPermissionException {
        // A non-null version selects the authoring operation and also turns on version filtering.
        // The same operation is used both for the assert and for filterByPermission.
        SecuredOperation op = callingOpmVersion != null ? SecuredOperation.LIST_DATASERVICES_FOR_AUTHORING : SecuredOperation.LIST_DATASERVICES;
        permissionService.assertPermission(ctx, op);
        // Reset at the top of each pass, so a failure in one pass does not carry into the retry.
        boolean encryptionTestSucceeded = true;
        long wait = System.currentTimeMillis() + MAX_RETRY_MILLIS;

        while (System.currentTimeMillis() < wait && !Thread.currentThread().isInterrupted()) {
            encryptionTestSucceeded = true;
            List<DataService> dsList = dataServiceDAO.getAll();

            // An empty store is returned straight away, before the workspace lookup, the filters
            // and the encryption check.
            if (dsList.isEmpty()) {
                return dsList; // early bail out
            }

            // One bulk fetch of workspace links serves every service in the list, instead of one
            // query per service.
            DataServiceWorkspaces dsWorkspaces = hubCollectionDAO.getDataServiceWorkspaces();

            for (DataService ds : dsList) {
                ds.setCollectionNames(dsWorkspaces.getWorkspacesForDataServiceId(ds.getId()));
            }

            //filter by opm version
            if (callingOpmVersion != null) {
                dsList = filterByVersionCompatibility(callingOpmVersion, dsList);
            }

            //filter by permissions
            dsList = permissionService.filterByPermission(ctx, op, dsList);

            // The encoder is fetched once per pass, so every service in the pass is tested against
            // the same key.
            DecodingEncoder expectedEncoder = encoderService.getEncoder();

            for (DataService ds : dsList) {
                // Only services that survived both filters are tested. The first failure abandons
                // the whole pass, though services tested before it may already have been
                // re-encoded in the store.
                if (!testEncryption(ds, expectedEncoder)) {
                    // service password encryption error failure
                    encryptionTestSucceeded = false;
                    break;
                }
            }

            if (encryptionTestSucceeded) {
                return dsList;
            }

            waitForEncryptionUpdate();
        }
        throw new HubRuntimeException("DataService encryption does not match the expected key");
    }


    /**
     * Follows the same steps as getAll but returns only names. Here the workspace links are
     * fetched before the empty check.
     */
    public List<String> getAllNames(PermissionContext ctx, String callingOpmVersion) throws HubRuntimeException, HubPermissionException {
        SecuredOperation op = callingOpmVersion != null ? SecuredOperation.LIST_DATASERVICES_FOR_AUTHORING : SecuredOperation.LIST_DATASERVICES;

        permissionService.assertPermission(ctx, op);

        boolean encryptionTestSucceeded = true;
        long wait = System.currentTimeMillis() + MAX_RETRY_MILLIS;

        while (System.currentTimeMillis() < wait && !Thread.currentThread().isInterrupted()) {
            encryptionTestSucceeded = true;
            List<DataService> dsList = dataServiceDAO.getAll();
            DataServiceWorkspaces dsWorkspaces = hubCollectionDAO.getDataServiceWorkspaces();

            // A fresh list is built on each pass, so names added before a failed encryption test
            // are dropped on retry.
            List<String> dsNames = new ArrayList<>();

            if (dsList.isEmpty()) {
                return dsNames; // early bail out
            }

            for (DataService ds : dsList) {
                ds.setCollectionNames(dsWorkspaces.getWorkspacesForDataServiceId(ds.getId()));
            }

            if (callingOpmVersion != null) {
                dsList = filterByVersionCompatibility(callingOpmVersion, dsList);
            }

            dsList = permissionService.filterByPermission(ctx, op, dsList);

            DecodingEncoder expectedEncoder = encoderService.getEncoder();

            for (DataService ds : dsList) {
                if (!testEncryption(ds, expectedEncoder)) {
                    // service password encryption error failure
                    encryptionTestSucceeded = false;
                    break;
                }
                // A name is added only after its service passes the encryption test.
                dsNames.add(ds.getName());
            }

            if (encryptionTestSucceeded) {
                return dsNames;
            }

            waitForEncryptionUpdate();
        }

        // we should never see this
        throw new HubRuntimeException("DataService encryption does not match the expected key");
    }

    /**
     * Given a list of services and an OPM version, filter the list to get the list of selectable services
     */
    private List<DataService> filterByVersionCompatibility(String opmVersion, List<DataService> dsList) {
        // A null version returns the input list itself, not a copy.
        if (opmVersion == null) return dsList;

        List<DataService> filteredServices = new ArrayList<>(dsList.size());
        for (DataService service : dsList) {
            switch (service.getProtocol()) {
                // Integration services depend only on the caller's version compared with the fixed
                // threshold.
                case Integration:
                    // immediate DP connections must not be shown when using an OPM version earlier than 12.2.16
                    if (VersionUtils.isVersionOrHigher(opmVersion, "12.2.16"))
                        filteredServices.add(service);
                    break;
                // A WSC service is kept only when all three tests pass. Its version must be
                // non-null, the caller's version must be at or above it, and it must not be the
                // engagement-cloud type while the caller is below the threshold. Example: a
                // service at version 12.2.10 with caller 12.2.8 fails the second test and is
                // dropped.
                case WSC:
                    // WSC datasources can only be used by an OPM version the same as or later than the DataService version
                    // EngagementCloud connection must not be seen/selectable in OPM versions earlier than 12.2.16
                    if (service.getVersion() != null &&
                            VersionUtils.isVersionOrHigher(opmVersion, service.getVersion().toString()) &&
                            !((service.isEngagementCloudType() && !VersionUtils.isVersionOrHigher(opmVersion, "12.2.16")))) // do not include engagement cloud if opm < 12.2.16
                        filteredServices.add(service);
                    break;
                // Every other protocol passes through unfiltered.
                default:
                    filteredServices.add(service);
            }
        }
        return filteredServices;
    }

    /**
     * Get the last update details in data service table
     *
     * @return
     * @throws HubRuntimeException
     */
    public DataServiceMeta getLastUpdate() throws HubRuntimeException {
        // No permission check. Returns whatever the DAO reports as the table's last update.
        return dataServiceDAO.lastUpdate();
    }


    public int addService(DataService ds, PermissionContext ctx) throws HubRuntimeException, HubPermissionException {
        // The check against the target runs before its collection names are filtered.
        permissionService.assertPermissionForTarget(ctx, SecuredOperation.CREATE_DATASERVICE, ds);

        // Remove invalid collections
        SortedSet<String> filteredCollections = permissionService.filterHubCollectionsForUser(ctx, SecuredOperation.CREATE_DATASERVICE, ds.getCollectionNames());
        if (filteredCollections.isEmpty()) {
            throw new HubPermissionException(new LocalizableMessage("Cannot create a data service without a collection name."), false);
        }
        // The caller's object is changed in place, so after the call it holds the filtered set.
        ds.setCollectionNames(filteredCollections);

        // The new id from create is needed to write the join table, so this order is required.
        int dsId = dataServiceDAO.create(ds);
        hubCollectionDAO.setCollectionsForDataServiceId(dsId, ds.getCollectionNames());
        // The broadcast and the push happen only after both writes have succeeded. An exception in
        // either write skips them.
        if (memcachedDAO.isEnabled()) {
            memcachedDAO.sendDataServiceMetaChangeMessageAsync();
        }
        if (runtimeConfigurationService != null) {
            runtimeConfigurationService.pushUpdatedDataServices();
        }
        return dsId;
    }

    /**
     * Delete a DataService and unlink from all workspaces
     *
     * @param id
     * @throws HubRuntimeException
     */
    public void deleteService(Integer id, PermissionContext ctx) throws HubRuntimeException, HubPermissionException {

        // The general delete permission is checked before loading. The check against the target
        // can only run once the record is known.
        permissionService.assertPermission(ctx, SecuredOperation.DELETE_DATASERVICE);
        DataService ds = dataServiceDAO.getById(id);
        permissionService.assertPermissionForTarget(ctx, SecuredOperation.DELETE_DATASERVICE, ds);

        // A service with any activated deployment is refused before anything is changed.
        List<Deployment> deployments = deploymentDAO.getActivatedDeploymentsForDataServiceId(id);
        if (!deployments.isEmpty()) {
            throw new HubPermissionException(new LocalizableMessage("Cannot delete the data service. An active deployment is using the data service."), false);
        }

        // tidy up the join table
        hubCollectionDAO.setCollectionsForDataServiceId(id, Collections.<String>emptySet());
        // The collection links are cleared first, then the service row is deleted.
        dataServiceDAO.deleteService(id);
        if (memcachedDAO.isEnabled()) {
            memcachedDAO.sendDataServiceMetaChangeMessageAsync();
        }
        if (runtimeConfigurationService != null) {
            runtimeConfigurationService.pushUpdatedDataServices();
        }
    }

    /**
     * Update data service and set collections for data service
     *
     * @param ds
     * @param updatePassword password set to null will be ignored
     * @param collections    replaces existing assigned collections (i.e. set to empty to remove all)
     * @throws HubRuntimeException
     */
    public void updateDataService(DataService ds, boolean updateSharedSecret, String sharedSecret, boolean updatePassword, String password, Set<String> collections, PermissionContext ctx) throws HubRuntimeException, HubPermissionException {
        // The target permission is checked against the incoming object, not a freshly loaded one.
        permissionService.assertPermissionForTarget(ctx, SecuredOperation.EDIT_DATASERVICE, ds);

        String encodedPassword = null;
        String encodedSharedSecret = null;

        // Encodes only when the flag is set and a value is given. With the flag set and a null
        // value, the DAO receives true with a null encoded secret.
        if (updateSharedSecret && sharedSecret != null) {
            try {
                encodedSharedSecret = encoderService.getEncoder().encodeToString(sharedSecret);
            } catch (Exception e) {
                throw new HubRuntimeException("error encrypting shared secret", e);
            }
        }

        if (updatePassword && password != null) {
            try {
                encodedPassword = encoderService.getEncoder().encodeToString(password);
            } catch (Exception e) {
                throw new HubRuntimeException("error encrypting password", e);
            }
        }

        // Runs after encoding but before any write, so a validation failure leaves the store
        // unchanged.
        validateCollectionsForDataService(ds, collections); // it throws in case it fails

        // The update flags are passed alongside the encoded values, so the DAO decides whether to
        // touch the password and shared secret columns.
        dataServiceDAO.updateServiceDetails(ds.getId(), ds.getType(), ds.getName(), ds.getVersion(), ds.getUrl(),
                                            ds.getServiceUser(), ds.getCxSiteName(), updateSharedSecret, encodedSharedSecret, updatePassword, encodedPassword,
                                            ds.getSOAPActionPattern(), ds.getBearerTokenParam(), ds.getCookieParam(), ds.getWssUseType(),
                                            ds.isUseWSSTimestamp(), ds.getMetadata(), ds.useTrustStore(), ds.getSSLPrivateKeyName());

        // Replaces the whole set of links. An empty set removes every collection.
        hubCollectionDAO.setCollectionsForDataServiceId(ds.getId(), collections);
        if (memcachedDAO.isEnabled()) {
            memcachedDAO.sendDataServiceMetaChangeMessageAsync();
        }
        if (runtimeConfigurationService != null) {
            runtimeConfigurationService.pushUpdatedDataServices();
        }
    }

    /**
     * Rejects a new collection set that would leave any active deployment of this service with
     * none of its collections.
     */
    private void validateCollectionsForDataService(DataService ds, Set<String> collections) throws HubServiceException, InvalidCollectionsException {
        try {
            ArrayList<String> deploymentsErr = new ArrayList<>(0);
            // Maps deployment name to the collection names it uses for this service.
            Map<String, Set<String>> activeDeployments = deploymentDAO.getAllActiveDeploymentCollectionsByDataServiceId(ds.getId());
            for (String deployment : activeDeployments.keySet()) {
                Set<String> deployCollections = activeDeployments.get(deployment);
                // retainAll mutates the set returned by the DAO, leaving only names still present
                // in the new collections. Example: a deployment on {A, B} with new collections {B,
                // C} keeps {B} and passes, while new collections {C} leave it empty.
                deployCollections.retainAll(collections);
                if (deployCollections.size() == 0) { // removing last collection
                    deploymentsErr.add(deployment);
                }
            }
            if (deploymentsErr.size() > 0) {
                StringBuffer b = new StringBuffer();
                for (String deployment : deploymentsErr) {
                    b.append(deployment).append(", ");
                }
                // Trims the trailing separator, so "d1, d2, " becomes "d1, d2". The list is never
                // empty here, so there are always two characters to remove.
                b.delete(b.length() - 2, b.length());
                throw new InvalidCollectionsException(new LocalizableMessage("Cannot change permission as the following active deployments needs this connection: {0}", new Object[]{b.toString()}));
            }
        } catch (HubStorageException e) {
            throw new HubServiceException("Error checking deployments that use this data service", e);
        }
    }


    /**
     * Update DataService password
     *
     * @param serviceId
     * @param newPassword
     * @throws HubPermissionException
     * @throws HubRuntimeException
     */
    public void updatePassword(Integer serviceId, String newPassword, PermissionContext ctx) throws HubPermissionException, HubRuntimeException {
        // Only the general permission is checked before encoding. The check against the target has
        // to wait until the record is loaded.
        permissionService.assertPermission(ctx, SecuredOperation.EDIT_DATASERVICE);

        String encodedPassword;
        try {
            // The password is encoded before the record is fetched, so an encoding error is raised
            // even for an unknown id.
            encodedPassword = encoderService.getEncoder().encodeToString(newPassword);
        } catch (Exception e) {
            throw new HubRuntimeException("error encrypting password", e);
        }

        //fetch the ds for the private check.
        DataService ds = dataServiceDAO.getById(serviceId);
        if (ds == null) {
            throw new HubRuntimeException("Data service not found");
        }

        List<HubCollection> hubCollections = hubCollectionDAO.getCollectionsByDataServiceId(ds.getId(), true);
        // Collection names are attached before the target check, so the check sees the service's
        // current collections.
        ds.setCollectionNames(HubCollection.namesFromHubCollections(hubCollections));
        permissionService.assertPermissionForTarget(ctx, SecuredOperation.EDIT_DATASERVICE, ds);

        // Only the password column is written here; the other fields of the loaded record are not
        // saved.
        dataServiceDAO.updatePassword(serviceId, encodedPassword);
        if (memcachedDAO.isEnabled()) {
            memcachedDAO.sendDataServiceMetaChangeMessageAsync();
        }
        if (runtimeConfigurationService != null) {
            runtimeConfigurationService.pushUpdatedDataServices();
        }
    }

    /**
     * Same steps as updatePassword, applied to the shared secret.
     */
    public void updateSharedSecret(Integer serviceId, String newSharedSecret, PermissionContext ctx) throws HubPermissionException, HubRuntimeException {
        permissionService.assertPermission(ctx, SecuredOperation.EDIT_DATASERVICE);

        String encodedSharedSecret;
        try {
            // Any exception from the encoder is turned into a runtime exception with no cause
            // attached.
            encodedSharedSecret = encoderService.getEncoder().encodeToString(newSharedSecret);
        } catch (Exception e) {
            throw new HubRuntimeException("error encrypting shared secret. No Deeper stack trace for security reasons");
        }

        //fetch the ds for the private check.
        DataService ds = dataServiceDAO.getById(serviceId);
        if (ds == null) {
            throw new HubRuntimeException("Data service not found");
        }

        List<HubCollection> hubCollections = hubCollectionDAO.getCollectionsByDataServiceId(ds.getId(), true);
        ds.setCollectionNames(HubCollection.namesFromHubCollections(hubCollections));
        permissionService.assertPermissionForTarget(ctx, SecuredOperation.EDIT_DATASERVICE, ds);

        dataServiceDAO.updateSharedSecret(serviceId, encodedSharedSecret);
        if (memcachedDAO.isEnabled()) {
            memcachedDAO.sendDataServiceMetaChangeMessageAsync();
        }
        if (runtimeConfigurationService != null) {
            runtimeConfigurationService.pushUpdatedDataServices();
        }
    }

    /**
     * Same steps as updateSharedSecret, applied to the RN shared secret.
     */
    public void updateRNSharedSecret(Integer serviceId, String newRNSharedSecret, PermissionContext ctx) throws HubPermissionException, HubRuntimeException {

        permissionService.assertPermission(ctx, SecuredOperation.EDIT_DATASERVICE);

        String encodedRNSharedSecret;
        try {
            // Only HubEncodingException is caught and wrapped. Any other exception from the
            // encoder propagates unchanged.
            encodedRNSharedSecret = encoderService.getEncoder().encodeToString(newRNSharedSecret);
        } catch (HubEncodingException e) {
            throw new HubRuntimeException("error encoding rn shared secret");
        }

        //fetch the ds for the private check.
        DataService ds = dataServiceDAO.getById(serviceId);
        if (ds == null) {
            throw new HubRuntimeException("Data service not found");
        }

        List<HubCollection> hubCollections = hubCollectionDAO.getCollectionsByDataServiceId(ds.getId(), true);
        ds.setCollectionNames(HubCollection.namesFromHubCollections(hubCollections));
        permissionService.assertPermissionForTarget(ctx, SecuredOperation.EDIT_DATASERVICE, ds);

        dataServiceDAO.updateRNSharedSecret(serviceId, encodedRNSharedSecret);
        if (memcachedDAO.isEnabled()) {
            memcachedDAO.sendDataServiceMetaChangeMessageAsync();
        }
        if (runtimeConfigurationService != null) {
            runtimeConfigurationService.pushUpdatedDataServices();
        }
    }

    // replace data service status cache
    public void _replaceDataServiceCache(Integer serviceId) throws HubRuntimeException {
        // Loads through _getById, so no permission check applies, and the encryption check and
        // retry still do.
        DataService ds = _getById(serviceId);
        // A missing service or one with disabled status leaves the cache untouched.
        if (ds != null && ds.getStatus() != DataService.STATUS_DISABLED) {
            // replace failed cache
            LiveConnectionCacheManager.replaceCachedStatus(ds);
        }
    }

    /* ********************************************************************
     * SYSTEM API
     ******************************************************************** */


    public static String generateSharedSecret() {
        // A random version 4 UUID in its 36-character text form, which is within
        // MAX_CHARACTERS_SHARED_SECRET.
        return UUID.randomUUID().toString();
    }

    /**
     * Note: this returns full DataService details including password
     *
     * @param serviceId
     * @return
     */
    public DataService _getById(int serviceId) throws HubRuntimeException {
        // Same loop as getById but without a permission check. It is used by internal callers such
        // as _replaceDataServiceCache.
        long wait = System.currentTimeMillis() + MAX_RETRY_MILLIS;
        while (System.currentTimeMillis() < wait && !Thread.currentThread().isInterrupted()) {
            DataService ds = dataServiceDAO.getById(serviceId);
            if (ds == null) {
                return null;
            }
            if (testEncryption(ds)) {
                // get workspaces to get list of applications
                List<HubCollection> hubCollections = hubCollectionDAO.getCollectionsByDataServiceId(ds.getId(), true);
                ds.setCollectionNames(HubCollection.namesFromHubCollections(hubCollections));
                return ds;
            }

            waitForEncryptionUpdate();
        }

        // we should never see this
        throw new HubRuntimeException("DataService encryption does not match the expected key");
    }

    /**
     * Note: this returns full DataService details including password
     *
     * @param serviceName
     * @return
     */
    public DataService _getByName(String serviceName) throws HubRuntimeException {
        long wait = System.currentTimeMillis() + MAX_RETRY_MILLIS;
        while (System.currentTimeMillis() < wait && !Thread.currentThread().isInterrupted()) {

            DataService ds = dataServiceDAO.getByName(serviceName);
            if (ds == null) {
                return null; // no such service
            }
            if (testEncryption(ds)) {
                // get workspaces to get list of applications
                List<HubCollection> hubCollections = hubCollectionDAO.getCollectionsByDataServiceId(ds.getId(), true);
                ds.setCollectionNames(HubCollection.namesFromHubCollections(hubCollections));
                return ds;
            }

            waitForEncryptionUpdate();
        }

        // we should never see this
        throw new HubRuntimeException("DataService encryption does not match the expected key");
    }

    /**
     * Internal API getting the data service by type.
     *
     * @param serviceType - Parameter for the service type that is being required.
     * @param config supplies the connection wait settings; may be null
     */
    public DataService _getByType(DataServiceType serviceType, ServiceCommandConfig config) throws HubRuntimeException {
        // A null config passes a null connection wait through to the DAO.
        ConnectionFactory.WaitForConnection connectionWait = config != null ? config.getWaitForConnection() : null;

        // Named for the encoding retry deadline, to keep it apart from the connection wait above.
        long encodingWait = System.currentTimeMillis() + MAX_RETRY_MILLIS;

        while (System.currentTimeMillis() < encodingWait && !Thread.currentThread().isInterrupted()) {
            DataService ds = dataServiceDAO.getByType(serviceType, false, connectionWait);
            if (ds == null) {
                return null; // no such service
            }
            if (testEncryption(ds)) {
                // get workspaces to get list of applications
                List<HubCollection> hubCollections = hubCollectionDAO.getCollectionsByDataServiceId(ds.getId(), true);
                ds.setCollectionNames(HubCollection.namesFromHubCollections(hubCollections));
                return ds;
            }

            waitForEncryptionUpdate();
        }

        // we should never see this
        throw new HubRuntimeException("DataService encryption does not match the expected key");
    }

    public DataService _getByType(DataServiceType serviceType) throws HubRuntimeException {
        // Calls the two-argument form with a null config, so the DAO gets no connection wait
        // setting.
        return _getByType(serviceType, null);
    }

    public List<WebDataServiceVersion> _getAllWebDataServiceVersions() {
        // The versions offered depend on the hub feature set reported by the config property
        // service.
        return WebDataServiceVersion.getAllSupported(configPropertyService._getHubFeatureSet());
    }

    public CachedStatus _getCachedConnectionStatus(DataService connection) {
        // Reads the current cached status without starting a refresh.
        return LiveConnectionCacheManager.getStatus(connection);
    }

    public CachedStatus _getOrCreateCachedConnectionStatus(DataService connection) {
        // Starts a refresh, then polls every 60 ms until the status stops pending or 30000 ms have
        // passed.
        CachedStatus status = LiveConnectionCacheManager.refreshCachedStatus(connection);
        long startTime = System.currentTimeMillis();
        try {
            while (status.isPending() && System.currentTimeMillis() - startTime < 30000) { // max of 30 seconds
                Thread.sleep(60);
            }
        } catch (InterruptedException e) {
        } // ignore
        // May still be pending if the timeout was hit or an interrupt ended the polling.
        return status;
    }

    /* ********************************************************************
     * INTERNAL METHODS
     ******************************************************************** */

    /**
     * Checks encryption & automatically re-encodes
     *
     * @return false only if encryption is not the expected encoder (i.e. corrupted?)
     */
    private boolean testEncryption(DataService ds) throws HubRuntimeException {
        // Tests against the encoder that is current at the time of the call.
        return testEncryption(ds, encoderService.getEncoder());
    }


    /**
     * Package-private to allow testing
     * <p>
     * Checks encryption & automatically re-encodes
     *
     * @return false only if encryption is not the expected encoder (i.e. corrupted?)
     */
    boolean testEncryption(DataService ds, DecodingEncoder expectedEncoder) throws HubRuntimeException {
        // A null service counts as passing, so callers holding a null result do not retry.
        if (ds == null) {
            return true; // easy :)
        }
        if (ds.hasServicePassword()) {
            try {
                // The decoded value is thrown away. This call only probes whether the current
                // encoder can read the password.
                expectedEncoder.decode(ds.getEncodedServicePassword());
            } catch (HubEncodingException | HubIncorrectKeyEncodingException e) {
                log.info("Expected encoder failed");
                try {
                    String servicePass = encoderService.getDefaultEncoder().decode(ds.getEncodedServicePassword());
                    log.info("default encoder has been used, updating to the site encoder");
                    String encodedPassword = expectedEncoder.encodeToString(servicePass);
                    // Writes the re-encoded value to the store, then to the object, so both the
                    // caller and later reads see the current encoding.
                    dataServiceDAO.updatePassword(ds.getId(), encodedPassword);
                    ds.setEncodedPassword(encodedPassword);
                } catch (HubEncodingException | HubIncorrectKeyEncodingException e2) {
                    // Decoding failed with both encoders, so the method returns false and callers
                    // sleep and retry.
                    log.info("tried both encoding keys and failed to decode password", e2);
                    // totally corrupted!
                    return false;
                }
            }
        }

        // The shared secret only falls back to the default encoder on an incorrect-key error. A
        // plain encoding error fails at once.
        if (ds.hasSharedSecret()) {
            try {
                expectedEncoder.decode(ds.getEncodedSharedSecret());
            } catch (HubIncorrectKeyEncodingException e) {
                log.info("Expected encoder failed to decode shared secret");
                try {
                    String sharedSecret = encoderService.getDefaultEncoder().decode(ds.getEncodedSharedSecret());
                    log.info("default encoder has been used, updating to the site encoder");
                    String encodedSharedSecret = expectedEncoder.encodeToString(sharedSecret);
                    dataServiceDAO.updateSharedSecret(ds.getId(), encodedSharedSecret);
                    ds.setEncodedSharedSecret(encodedSharedSecret);
                } catch (HubEncodingException | HubIncorrectKeyEncodingException e2) {
                    log.info("tried both encoding keys and failed to decode shared secret", e2);
                    // totally corrupted!
                    return false;
                }
            } catch (HubEncodingException e) {
                log.info("tried both encoding keys and failed to decode  shared secret", e);
                // totally corrupted!
                return false;
            }
        }

        // Follows the same rules as the shared secret, applied to the RN shared secret.
        if (ds.hasRNSharedSecret()) {
            try {
                expectedEncoder.decode(ds.getEncodedRNSharedSecret());
            } catch (HubIncorrectKeyEncodingException e) {
                log.info("Expected encoder failed to decode RN Shared Secret");
                try {
                    String rnSharedSecret = encoderService.getDefaultEncoder().decode(ds.getEncodedRNSharedSecret());
                    log.info("default encoder has been used, updating to the site encoder");
                    String encodedRNSharedSecret = expectedEncoder.encodeToString(rnSharedSecret);
                    dataServiceDAO.updateRNSharedSecret(ds.getId(), encodedRNSharedSecret);
                    ds.setEncodedRNSharedSecret(encodedRNSharedSecret);
                } catch (HubEncodingException | HubIncorrectKeyEncodingException e2) {
                    log.info("tried both encoding keys and failed to decode password", e2);
                    // totally corrupted!
                    return false;
                }
            } catch (HubEncodingException e) {
                log.info("tried both encoding keys and failed to decode password", e);
                // totally corrupted!
                return false;
            }
        }

        // store the decoder on the incoming bean
        ds.setEncoder(expectedEncoder);
        return true;
    }

    /**
     * Wait for a second while we seem to have mismatched encoders.
     */
    private void waitForEncryptionUpdate() {
        // Logged on every failed pass, so one exhausted window writes around 300 warnings.
        log.warn("Data Service encryption does not match, should be in the process of being updated. Waiting...");
        try {
            // An interrupt cuts this sleep short and is kept on the thread, which ends the calling
            // loop.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            log.error("Error while waiting for data service encryption to update", e);
            Thread.currentThread().interrupt();
        }
    }
}
