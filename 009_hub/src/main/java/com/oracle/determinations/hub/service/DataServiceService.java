package com.oracle.determinations.hub.service;

import com.oracle.determinations.hub.encoding.DecodingEncoder;
import com.oracle.determinations.hub.encoding.EncoderFactory;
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
import com.oracle.determinations.hub.model.Deployment;
import com.oracle.determinations.hub.model.HubCollection;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.model.ServiceCommandConfig;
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

/**
 * Service for reading and changing data services. Checks permissions, keeps collection links in
 * step, and repairs stored secrets that were encoded with the default key instead of the expected
 * key.
 */
public final class DataServiceService {

  private static final Logger log = LogManager.getLogger(DataServiceService.class);

  //time period to wait for encryption to match, in milliseconds (five minutes)
  private static final int MAX_RETRY_MILLIS = 300000;

  public static final int MAX_CHARACTERS_SERVICE_PASSWORD = 100;
  public static final int MAX_CHARACTERS_SERVICE_USER = 255;
  public static final int MAX_CHARACTERS_SERVICE_CX_SITE_NAME = 255;
  public static final int MAX_CHARACTERS_SERVICE_NAME = 255;
  public static final int MAX_CHARACTERS_SERVICE_URL = 1024;
  public static final int MAX_CHARACTERS_SHARED_SECRET = 100;
  public static final int MAX_CHARACTERS_BEARER_TOKEN_PARAM = 100;
  public static final int MAX_CHARACTERS_SSL_PRIVATE_KEY = 80;
  public static final int MAX_CHARACTERS_SOAP_ACTION_PATTERN = 255;

  private final DataServiceDAO dataServiceDAO;
  private final HubCollectionDAO hubCollectionDAO;
  private final DeploymentDAO deploymentDAO;
  private final MemcachedDAO memcachedDAO;
  private final EncoderService encoderService;
  private final PermissionService permissionService;
  private final RuntimeConfigurationService runtimeConfigurationService;

  public DataServiceService(DataServiceDAO dataServiceDAO, HubCollectionDAO hubCollectionDAO, DeploymentDAO deploymentDAO,
                            MemcachedDAO memcachedDAO, EncoderService encoderService,
                            PermissionService permissionService,
                            RuntimeConfigurationService runtimeConfigurationService) {
    this.dataServiceDAO = Objects.requireNonNull(dataServiceDAO);
    this.hubCollectionDAO = Objects.requireNonNull(hubCollectionDAO);
    this.deploymentDAO = Objects.requireNonNull(deploymentDAO);
    this.encoderService = Objects.requireNonNull(encoderService);
    this.permissionService = Objects.requireNonNull(permissionService);
    this.memcachedDAO = Objects.requireNonNull(memcachedDAO);
    // The only optional dependency. Every write checks it for null before pushing updated data
    // services.
    this.runtimeConfigurationService = runtimeConfigurationService;
  }

  /**
   * Retrieves a Data Service by name.
   * @param serviceName name of the data service
   * @param ctx permission context
   * @return data service or null if it wasn't found by the name
   * @throws HubRuntimeException on internal problems
   * @throws HubPermissionException if caller does not have permission to view
   */
  public DataService getByName(
          final String serviceName,
          final PermissionContext ctx)
          throws HubRuntimeException, HubPermissionException {
    permissionService.assertPermission(ctx, SecuredOperation.VIEW_DATASERVICE);
    final DataService dataService = _getByName(serviceName);
    return dataService;
  }

  /**
   * Retrieves a Data Service by id.
   * @param serviceId id of the data service
   * @param ctx permission context
   * @return data service or null if it wasn't found by the id
   * @throws HubRuntimeException on internal problems
   * @throws HubPermissionException if caller does not have permission to view
   */
  public DataService getById(
          final Integer serviceId,
          final PermissionContext ctx)
          throws HubRuntimeException, HubPermissionException {
    permissionService.assertPermission(ctx, SecuredOperation.VIEW_DATASERVICE);
    //try to retrieve for the next five minutes
    final long wait = System.currentTimeMillis() + MAX_RETRY_MILLIS;
    // The loop is bounded by wall-clock time, not by a count. With the one-second sleep that
    // allows at most about 300 attempts in the five minutes, and fewer when the lookups themselves
    // are slow. When time runs out it throws rather than returning a service whose secrets cannot
    // be decoded.
    while (System.currentTimeMillis() < wait && !Thread.currentThread().isInterrupted()) {
      final DataService ds = dataServiceDAO.getById(serviceId);
      if (ds == null) {
        return null;
      } else if (testEncryption(ds)) {
        final List<HubCollection> hubCollections = hubCollectionDAO.getCollectionsByDataServiceId(ds.getId(), true);
        ds.setCollectionNames(HubCollection.namesFromHubCollections(hubCollections));
        return ds;
      }
      waitForEncryptionUpdate();
    }
    throw new HubRuntimeException("DataService encryption does not match the expected key");
  }

  /**
   * Retrieve a data service by type
   * @param serviceType Type of service to retrieve
   * @param ctx permission context
   * @return Data service of the given type or NULL if the service wasn't found
   * @throws HubRuntimeException on internal problems
   * @throws HubPermissionException if caller does not have permission to view
   */
  public DataService getByType(
          final DataServiceType serviceType,
          final PermissionContext ctx)
          throws HubRuntimeException, HubPermissionException {
    permissionService.assertPermission(ctx, SecuredOperation.VIEW_DATASERVICE);
    return _getByType(serviceType);
  }

  /**
   * Retrieves a list of all data services
   * @param ctx permission context
   * @param callingOpmVersion Version of the calling OPM instance
   * @return List of all data services
   * @throws HubRuntimeException on internal problems
   * @throws HubPermissionException if caller does not have permission to list
   */
  public List<DataService> getAll(final PermissionContext ctx, final String callingOpmVersion)
          throws HubRuntimeException, HubPermissionException {

    // A non-null OPM version marks an authoring caller. That caller is checked, and later
    // filtered, under the authoring list operation instead of the plain list operation.
    final SecuredOperation op = (callingOpmVersion != null)
            ? SecuredOperation.LIST_DATASERVICES_FOR_AUTHORING
            : SecuredOperation.LIST_DATASERVICES;

    permissionService.assertPermission(ctx, op);

    boolean encryptionTestSucceeded = true;
    //try to retrieve for the next five minutes
    final long wait = System.currentTimeMillis() + MAX_RETRY_MILLIS;
    while (System.currentTimeMillis() < wait && !Thread.currentThread().isInterrupted()) {
      // Reset on every pass so a failure from an earlier pass does not carry over to the fresh
      // list.
      encryptionTestSucceeded = true;
      List<DataService> dsList = dataServiceDAO.getAll();
      // An empty list is returned at once. There is nothing to test, so no retry happens.
      if (dsList.isEmpty()) {
        return dsList;
      } else {
        //add collections to all the data services
        for (DataService ds : dsList) {
          List<HubCollection> hubCollections = hubCollectionDAO.getCollectionsByDataServiceId(ds.getId(), true);
          ds.setCollectionNames(HubCollection.namesFromHubCollections(hubCollections));
        }
        //Remove services that are not compatible with the OPM version
        if (callingOpmVersion != null) {
          dsList = filterByVersionCompatibility(callingOpmVersion, dsList);
        }
        dsList = permissionService.filterByPermission(ctx, op, dsList);
        // The encryption test runs only on services left after the version and permission filters.
        // A service the caller cannot see never forces a retry. One failure is enough to wait and
        // reload the whole list on the next pass.
        for (DataService ds : dsList) {
          //for multiple data services if any fail decryption, the expectation is that it is in the
          //process of getting updated to the new key
          if (!testEncryption(ds)) {
            encryptionTestSucceeded = false;
            break;
          }
        }
        if (encryptionTestSucceeded) {
          return dsList;
        } else {
          waitForEncryptionUpdate();
        }
      }
    }
    throw new HubRuntimeException("DataService encryption does not match the expected key");
  }

  /**
   * Remove any services that are not compatible with the calling OPM instance
   * @param opmVersion version of the calling OPM instance
   * @param dsList list of all data services
   * @return all compatible data services
   */
  private List<DataService> filterByVersionCompatibility(final String opmVersion,
                                                         final List<DataService> dsList) {
    // Only reached with a null version when called directly, because getAll calls this only for a
    // non-null version.
    if (opmVersion == null) {
      return dsList; // Not a calling OPM
    }
    final List<DataService> filteredServices = new ArrayList<>(dsList.size());
    for (DataService service : dsList) {
      // RightNow services are kept whatever the OPM version. Web service and metadata-only
      // services are kept only when VersionUtils.isVersionOrHigher accepts the OPM version against
      // the service version. Every other type is dropped from the authoring list.
      if (service.isRightNowType()) {
        filteredServices.add(service); //All RN services are compatible with OPM
      } else if (service.isWebServiceType() || service.isMetadataOnlyType()) {
        if (VersionUtils.isVersionOrHigher(opmVersion, service.getVersion().toString())) {
          filteredServices.add(service);
        }
      }
    }
    return filteredServices;
  }

  /**
   * Retrieves the last time data services were updated
   * @param ctx permission context
   * @return last update time of data services
   * @throws HubRuntimeException on internal error
   */
  public DataServiceMeta getLastUpdate(final PermissionContext ctx) throws HubRuntimeException {
    //anyone can read this, don't use permission service
    return dataServiceDAO.lastUpdate();
  }

  /**
   * Creates a new data service
   * @param ds Data Service to create
   * @param ctx permission context
   * @return id of the newly created data service
   * @throws HubRuntimeException on internal error
   * @throws HubPermissionException if caller does not have permission to create
   */
  public int addService(final DataService ds, final PermissionContext ctx) throws HubRuntimeException, HubPermissionException {
    permissionService.assertPermissionForTarget(ctx, SecuredOperation.CREATE_DATASERVICE, ds);
    // The requested collections are cut down to those this user may use for creation. The service
    // is then stored with only that subset, and creation is refused if nothing is left.
    final SortedSet<String> filteredCollections = permissionService.filterHubCollectionsForUser(ctx, SecuredOperation.CREATE_DATASERVICE, ds.getCollectionNames());
    if (filteredCollections.isEmpty()) {
      throw new HubPermissionException(new LocalizableMessage("Cannot create a data service without a collection name."), false);
    }
    ds.setCollectionNames(filteredCollections);
    // The id from the insert is needed to link the collections, so the service row must be created
    // first.
    final int dsId = dataServiceDAO.create(ds);
    hubCollectionDAO.setCollectionsForDataServiceId(dsId, ds.getCollectionNames());
    // Every write tells other nodes about the change when memcached is enabled. It also pushes
    // runtime configuration when that service was supplied.
    if (memcachedDAO.isEnabled()) {
      memcachedDAO.sendDataServiceMetaChangeMessageAsync();
    }
    if (runtimeConfigurationService != null) {
      runtimeConfigurationService.pushUpdatedDataServices();
    }
    return dsId;
  }

  /**
   * Deletes a data service with the given id
   * @param id id of the data service to remove
   * @param ctx permission context
   * @throws HubRuntimeException on internal error
   * @throws HubPermissionException if caller does not have permission to delete
   */
  public void deleteService(final Integer id, final PermissionContext ctx) throws HubRuntimeException, HubPermissionException {
    // A general delete check is made before the lookup. The target check follows once the stored
    // service is known.
    permissionService.assertPermission(ctx, SecuredOperation.DELETE_DATASERVICE);
    final DataService ds = dataServiceDAO.getById(id);
    permissionService.assertPermissionForTarget(ctx, SecuredOperation.DELETE_DATASERVICE, ds);
    // A service still used by any activated deployment cannot be deleted.
    final List<Deployment> deployments = deploymentDAO.getActivatedDeploymentsForDataServiceId(id);
    if (!deployments.isEmpty()) {
      throw new HubPermissionException(new LocalizableMessage("Cannot delete the data service. An active deployment is using the data service."), false);
    }
    // Collection links for the id are cleared before the service itself is removed.
    hubCollectionDAO.setCollectionsForDataServiceId(id, Collections.emptySet());
    dataServiceDAO.deleteService(id);
    if (memcachedDAO.isEnabled()) {
      memcachedDAO.sendDataServiceMetaChangeMessageAsync();
    }
    if (runtimeConfigurationService != null) {
      runtimeConfigurationService.pushUpdatedDataServices();
    }
  }

  /**
   * Deletes the given data service
   * @param ds data service to remove
   * @param ctx permission context
   * @throws HubRuntimeException on internal error
   * @throws HubPermissionException if caller does not have permission to delete
   */
  public void deleteService(final DataService ds, final PermissionContext ctx) throws HubRuntimeException, HubPermissionException {
    permissionService.assertPermissionForTarget(ctx, SecuredOperation.DELETE_DATASERVICE, ds);
    final int id = ds.getId();
    final List<Deployment> deployments = deploymentDAO.getActivatedDeploymentsForDataServiceId(id);
    if (!deployments.isEmpty()) {
      throw new HubPermissionException(new LocalizableMessage("Cannot delete the data service. An active deployment is using the data service."), false);
    }
    hubCollectionDAO.setCollectionsForDataServiceId(id, Collections.emptySet());
    dataServiceDAO.deleteService(id);
    if (memcachedDAO.isEnabled()) {
      memcachedDAO.sendDataServiceMetaChangeMessageAsync();
    }
    if (runtimeConfigurationService != null) {
      runtimeConfigurationService.pushUpdatedDataServices();
    }
  }

  /**
   * Updates the given data service
   * @param ds Data Service to update
   * @param updateSharedSecret indicates whether to update the shared secret
   * @param sharedSecret shared secret
   * @param updatePassword indicates whether to update password
   * @param password password
   * @param collections names of the collections to assign to this data service
   * @param ctx permission context
   * @throws HubRuntimeException on internal error
   * @throws HubPermissionException if caller does not have permission to update
   */
  public void updateDataService(
          final DataService ds,
          final boolean updateSharedSecret,
          final String sharedSecret,
          final boolean updatePassword,
          final String password,
          final Set<String> collections,
          final PermissionContext ctx) throws HubRuntimeException, HubPermissionException {
    permissionService.assertPermissionForTarget(ctx, SecuredOperation.EDIT_DATASERVICE, ds);
    String encodedPassword = null;
    String encodedSharedSecret = null;
    // A secret is encoded only when its update flag is set and a value is given. Otherwise null is
    // passed on together with the flag.
    if (updateSharedSecret && sharedSecret != null) {
      try {
        encodedSharedSecret = encoderService.getEncoder().encodeToString(sharedSecret);
      } catch (final Exception e) {
        throw new HubRuntimeException("error encrypting shared secret", e);
      }
    }
    if (updatePassword && password != null) {
      try {
        encodedPassword = encoderService.getEncoder().encodeToString(password);
      } catch (final Exception e) {
        throw new HubRuntimeException("error encrypting password", e);
      }
    }

    // Runs before the service details are written. If it throws, nothing is stored and the
    // collection change and the notifications are skipped.
    validateCollectionsForDataService(ds, collections);
    dataServiceDAO.updateServiceDetails(ds.getId(), ds.getType(), ds.getName(), ds.getVersion(),
            ds.getUrl(), ds.getServiceUser(), ds.getCxSiteName(),
            updateSharedSecret, encodedSharedSecret, updatePassword, encodedPassword,
            ds.getSOAPActionPattern(), ds.getBearerTokenParam(), ds.getWssUseType(),
            ds.isUseWSSTimestamp(), ds.getMetadata(),ds.useTrustStore(),ds.getSSLPrivateKeyName());
    hubCollectionDAO.setCollectionsForDataServiceId(ds.getId(), collections);
    if (memcachedDAO.isEnabled()) {
      memcachedDAO.sendDataServiceMetaChangeMessageAsync();
    }
    if (runtimeConfigurationService != null) {
      runtimeConfigurationService.pushUpdatedDataServices();
    }
  }

  /**
   * Validate the list of collections associated with this data service.  Every active
   * deployment using this data service must keep at least one of its collections.
   * @param ds data service
   * @param collections names of the collections
   * @throws HubServiceException on internal error
   * @throws InvalidCollectionsException if collections are invalid
   */
  private void validateCollectionsForDataService(
          final DataService ds,
          final Set<String> collections)
          throws HubServiceException, InvalidCollectionsException {
    try {
      // Every active deployment of this service must share at least one collection with the new
      // set. For example, deployment A on {x, y} with new collections {y, z} keeps {y} and passes.
      // Deployment B on {x} is left with nothing and is reported.
      final ArrayList<String> deploymentsErr = new ArrayList<>(0);
      final Map<String, Set<String>> activeDeployments = deploymentDAO.getAllActiveDeploymentCollectionsByDataServiceId(ds.getId());
      for (final String deployment : activeDeployments.keySet()) {
        final Set<String> deployCollections = activeDeployments.get(deployment);
        // retainAll narrows the set returned by the DAO in place, leaving only its intersection
        // with the new collections.
        deployCollections.retainAll(collections); //intersection
        if (deployCollections.size() == 0) {
          deploymentsErr.add(deployment);
        }
      }
      if (deploymentsErr.size() > 0) {
        final StringBuffer b = new StringBuffer();
        for (final String deployment : deploymentsErr) {
          b.append(deployment).append(", ");
        }
        // Drops the trailing ", " so the message reads "A, B" rather than "A, B, ".
        b.delete(b.length() - 2, b.length());
        throw new InvalidCollectionsException(new LocalizableMessage(
                "Cannot change permission as the following active deployments needs this connection: {0}",
                new Object[] { b.toString() }));
      }

    } catch (final HubStorageException e) {
      throw new HubServiceException("Error checking deployments that use this data service", e);
    }
  }

  public void updatePassword(final Integer serviceId, final String newPassword, final PermissionContext ctx) throws HubPermissionException, HubRuntimeException {
    permissionService.assertPermission(ctx, SecuredOperation.EDIT_DATASERVICE);
    String encodedPassword;
    try {
      encodedPassword = encoderService.getEncoder().encodeToString(newPassword);
    } catch (final Exception e) {
      throw new HubRuntimeException("error encrypting password", e);
    }
    final DataService ds = dataServiceDAO.getById(serviceId);
    if (ds == null) {
      throw new HubRuntimeException("Data service not found");
    }
    // Collection names are attached before the target check, so that check sees the service with
    // its stored collections.
    final List<HubCollection> hubCollections = hubCollectionDAO.getCollectionsByDataServiceId(ds.getId(), true);
    ds.setCollectionNames(HubCollection.namesFromHubCollections(hubCollections));
    permissionService.assertPermissionForTarget(ctx, SecuredOperation.EDIT_DATASERVICE, ds);
    dataServiceDAO.updatePassword(serviceId, encodedPassword);
    if (memcachedDAO.isEnabled()) {
      memcachedDAO.sendDataServiceMetaChangeMessageAsync();
    }
    if (runtimeConfigurationService != null) {
      runtimeConfigurationService.pushUpdatedDataServices();
    }
  }

  public void updateSharedSecret(final Integer serviceId, final String newSharedSecret, final PermissionContext ctx) throws HubPermissionException, HubRuntimeException {
    permissionService.assertPermission(ctx, SecuredOperation.EDIT_DATASERVICE);
    String encodedSharedSecret;
    try {
      encodedSharedSecret = encoderService.getEncoder().encodeToString(newSharedSecret);
    } catch (final Exception e) {
      // The cause is not chained here, so no deeper exception from encoding the secret travels
      // with this error.
      throw new HubRuntimeException("error encrypting shared secret. No Deeper stack trace for security reasons");
    }
    final DataService ds = dataServiceDAO.getById(serviceId);
    if (ds == null) {
      throw new HubRuntimeException("Data service not found");
    }
    final List<HubCollection> hubCollections = hubCollectionDAO.getCollectionsByDataServiceId(ds.getId(), true);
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

  public void updateRNSharedSecret(final Integer serviceId, final String newRNSharedSecret, final PermissionContext ctx) throws HubPermissionException, HubRuntimeException {
    permissionService.assertPermission(ctx, SecuredOperation.EDIT_DATASERVICE);
    String encodedRNSharedSecret;
    try {
      encodedRNSharedSecret = encoderService.getEncoder().encodeToString(newRNSharedSecret);
    } catch (final HubEncodingException e) {
      throw new HubRuntimeException("error encoding rn shared secret");
    }
    final DataService ds = dataServiceDAO.getById(serviceId);
    if (ds == null) {
      throw new HubRuntimeException("Data service not found");
    }
    final List<HubCollection> hubCollections = hubCollectionDAO.getCollectionsByDataServiceId(ds.getId(), true);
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

  /**
   * A random UUID string, e.g. 36 characters in the 8-4-4-4-12 hex form.
   */
  public static String generateSharedSecret() {
    return UUID.randomUUID().toString();
  }

  /**
   * The caller receives the plain secret. Only its encoded form is stored by updateSharedSecret.
   */
  public String generateSharedSecret(final Integer serviceId, final PermissionContext ctx) throws HubPermissionException, HubRuntimeException {
    permissionService.assertPermission(ctx, SecuredOperation.EDIT_DATASERVICE);
    final String newSharedSecret = DataServiceService.generateSharedSecret();
    this.updateSharedSecret(serviceId, newSharedSecret, ctx);
    if (memcachedDAO.isEnabled()) {
      memcachedDAO.sendDataServiceMetaChangeMessageAsync();
    }
    if (runtimeConfigurationService != null) {
      runtimeConfigurationService.pushUpdatedDataServices();
    }
    return newSharedSecret;
  }

  /* --------------------------------------
   * Methods with underscore prefixes contain no permission code. If these methods require
   * permission they must be called from this class with a permission check prior to calling
   * them. See getById and getByName for exmaples
   -------------------------------------- */

  /**
   * Retrieves a data service by its id
   *
   * PRIVATE: Use getById so a permission check is performed
   * @param serviceId id of the data service
   * @return service with the given id, null if not found
   * @throws HubRuntimeException
   */
  public DataService _getById(final int serviceId) throws HubRuntimeException {
    final long wait = System.currentTimeMillis() + MAX_RETRY_MILLIS;
    while (System.currentTimeMillis() < wait && !Thread.currentThread().isInterrupted()) {
      final DataService ds = dataServiceDAO.getById(serviceId);
      if (ds == null) {
        return null;
      } else if (testEncryption(ds)) {
        final List<HubCollection> hubCollections = hubCollectionDAO.getCollectionsByDataServiceId(ds.getId(), true);
        ds.setCollectionNames(HubCollection.namesFromHubCollections(hubCollections));
        return ds;
      }
      waitForEncryptionUpdate();
    }
    throw new HubRuntimeException("DataService encryption does not match the expected key");
  }

  /**
   * Retrieves a data service by its name
   *
   * PRIVATE: Use getByName so a permission check is performed
   * @param serviceName name of the data service
   * @return service with the given name, null if not found
   * @throws HubRuntimeException
   */
  public DataService _getByName(final String serviceName) throws HubRuntimeException {
    final long wait = System.currentTimeMillis() + MAX_RETRY_MILLIS;
    while (System.currentTimeMillis() < wait && !Thread.currentThread().isInterrupted()) {
      final DataService ds = dataServiceDAO.getByName(serviceName);
      if (ds == null) {
        return null;
      } else if (testEncryption(ds)) {
        final List<HubCollection> hubCollections = hubCollectionDAO.getCollectionsByDataServiceId(ds.getId(), true);
        ds.setCollectionNames(HubCollection.namesFromHubCollections(hubCollections));
        return ds;
      }
      waitForEncryptionUpdate();
    }
    throw new HubRuntimeException("DataService encryption does not match the expected key");
  }

  /**
   * Retrieves a data service by its type
   *
   * PRIVATE: Use getByType so a permission check is performed
   * @param serviceType type of the data service
   * @param config Service Command Configuration
   * @return service with the given type, null if not found
   * @throws HubRuntimeException
   */
  public DataService _getByType(final DataServiceType serviceType, final ServiceCommandConfig config) throws HubRuntimeException {
    // Without a config no connection wait is passed to the DAO.
    ConnectionFactory.WaitForConnection connectionWait = null;
    if (config != null) {
      connectionWait = config.getWaitForConnection();
    }
    final long encodingWait = System.currentTimeMillis() + MAX_RETRY_MILLIS;
    while (System.currentTimeMillis() < encodingWait && !Thread.currentThread().isInterrupted()) {
      final DataService ds = dataServiceDAO.getByType(serviceType, false, connectionWait);
      if (ds == null) {
        return null;
      } else if (testEncryption(ds)) {
        final List<HubCollection> hubCollections = hubCollectionDAO.getCollectionsByDataServiceId(ds.getId(), true);
        ds.setCollectionNames(HubCollection.namesFromHubCollections(hubCollections));
        return ds;
      }
      waitForEncryptionUpdate();
    }
    throw new HubRuntimeException("DataService encryption does not match the expected key");
  }

  /**
   * Overloaded version of getByType which doesnt require a second parameter
   *
   * @param serviceType type of the data service
   * @return service with the given type, null if not found
   * @throws HubRuntimeException
   */
  public DataService _getByType(final DataServiceType serviceType) throws HubRuntimeException {
    // Same as passing a null config, so no connection wait is used.
    return _getByType(serviceType, null);
  }

  /**
   * Private helper function that tries to decrypt passwords using the configured
   * encoder. If it fails, it uses the default encoder. If this succeeds, it
   * updates the encoded passwords to be encrypted with the new key.
   *
   * @param ds data service
   * @return true if the passwords decrypted correctly, false otherwise
   * @throws HubRuntimeException
   */
  private boolean testEncryption(final DataService ds) throws HubRuntimeException {
    // A missing service counts as passing, so callers that already handle null do not loop on it.
    if (ds == null) {
      return true;
    }

    // The default encoder is fetched before anything else is checked. If it cannot be obtained,
    // this throws even for a service that has no password or secrets.
    DecodingEncoder defaultEncoder = null;
    try {
      defaultEncoder = EncoderFactory.getDefaultDecodingEncoder();
    } catch (final HubEncodingException e) {
      throw new HubRuntimeException("Error getting default decoding encoder", e);
    }

    final DecodingEncoder expectedEncoder = encoderService.getEncoder();
    // The password falls back to the default encoder on either HubEncodingException or
    // HubIncorrectKeyEncodingException from the expected encoder.
    if (ds.hasServicePassword()) {
      //test the expected encoder
      try {
        expectedEncoder.decode(ds.getEncodedServicePassword());
      } catch (HubEncodingException | HubIncorrectKeyEncodingException e) {
        log.info("Expected encoder failed");
        //try the default encoder for decryption
        try {
          final String servicePass = defaultEncoder.decode(ds.getEncodedServicePassword());
          log.info("default encoder has been used, updating to the site encoder");
          // On a successful fallback the plain value is re-encoded with the expected encoder and
          // written back, both to storage and to this object. Later reads then pass on the first
          // try and never reach the default key.
          final String encodedPassword = expectedEncoder.encodeToString(servicePass);
          dataServiceDAO.updatePassword(ds.getId(), encodedPassword);
          ds.setEncodedPassword(encodedPassword);
        } catch (HubEncodingException | HubIncorrectKeyEncodingException e2) {
          log.info("tried both encoding keys and failed to decode password", e2);
          return false;
        }
      }
    }
    // Unlike the password check above, the shared secret only falls back to the default encoder on
    // HubIncorrectKeyEncodingException. A HubEncodingException from the expected encoder goes
    // straight to the catch below and reports a mismatch without trying the default key.
    if (ds.hasSharedSecret()) {
      //test the expected encoder
      try {
        expectedEncoder.decode(ds.getEncodedSharedSecret());
      } catch (HubIncorrectKeyEncodingException e) {
        log.info("Expected encoder failed to decode shared secret");
        //try the default encoder for decryption
        try {
          final String sharedSecret = defaultEncoder.decode(ds.getEncodedSharedSecret());
          log.info("default encoder has been used, updating to the site encoder");
          final String encodedSharedSecret = expectedEncoder.encodeToString(sharedSecret);
          dataServiceDAO.updateSharedSecret(ds.getId(), encodedSharedSecret);
          ds.setEncodedSharedSecret(encodedSharedSecret);
        } catch (HubEncodingException | HubIncorrectKeyEncodingException e2) {
          log.info("tried both encoding keys and failed to decode shared secret", e2);
          return false;
        }
      } catch (HubEncodingException e) {
        log.info("tried both encoding keys and failed to decode  shared secret", e);
        return false;
      }
    }

    // Handled the same way as the shared secret: only an incorrect-key failure leads to the
    // default-encoder fallback, and any other encoding failure returns false.
    if (ds.hasRNSharedSecret()) {
      //test the expected encoder
      try {
        expectedEncoder.decode(ds.getEncodedRNSharedSecret());
      } catch (HubIncorrectKeyEncodingException e) {
        log.info("Expected encoder failed to decode RN Shared Secret");
        //try the default encoder for decryption
        try {
          final String rnSharedSecret = defaultEncoder.decode(ds.getEncodedRNSharedSecret());
          log.info("default encoder has been used, updating to the site encoder");
          final String encodedRNSharedSecret = expectedEncoder.encodeToString(rnSharedSecret);
          dataServiceDAO.updateRNSharedSecret(ds.getId(), encodedRNSharedSecret);
          ds.setEncodedRNSharedSecret(encodedRNSharedSecret);
        } catch (HubEncodingException | HubIncorrectKeyEncodingException e2) {
          log.info("tried both encoding keys and failed to decode password", e2);
          return false;
        }
      } catch (HubEncodingException e) {
        log.info("tried both encoding keys and failed to decode password", e);
        return false;
      }
    }
    // The expected encoder is attached only after every stored secret has been shown to decode
    // with it, possibly after being rewritten above.
    ds.setEncoder(expectedEncoder);
    return true;
  }

  /**
   * Sleeps one second between attempts. An interrupt is logged and the interrupt flag is restored,
   * which ends the retry loop.
   */
  private void waitForEncryptionUpdate() {
    log.warn("Data Service encryption does not match, should be in the process of being updated. Waiting...");
    try {
      Thread.sleep(1000);
    } catch (final InterruptedException e) {
      log.error("Error while waiting for data service encryption to update", e);
      Thread.currentThread().interrupt();
    }
  }
}
