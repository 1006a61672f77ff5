/*
 * Records audit entries and serves stored ones to callers, and turns names into the numeric ids
 * and labels that audit data refers to. Writes go to the audit DAO only while configuration
 * reports auditing enabled. Each read first passes the permission check. The configuration service
 * is looked up through the service locator on every call, never held in a field. The lookup
 * helpers each check their DAO for null and turn any exception into a fallback of -1, null, true
 * or a possibly partial list, so they never throw.
 */
package com.oracle.determinations.hub.service;

import com.oracle.determinations.hub.audit.AuditEntry;
import com.oracle.determinations.hub.audit.PagingInfo;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.model.ApiClient;
import com.oracle.determinations.hub.model.AuthenticationEntity;
import com.oracle.determinations.hub.model.Deployment;
import com.oracle.determinations.hub.model.DeploymentVersion;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.model.Project;
import com.oracle.determinations.hub.model.SSLCertificateMetadata;
import com.oracle.determinations.hub.model.User;
import com.oracle.determinations.hub.query.QueryParameter;
import com.oracle.determinations.hub.storage.AuditDAO;
import com.oracle.determinations.hub.storage.DeploymentDAO;
import com.oracle.determinations.hub.storage.HubCollectionDAO;
import com.oracle.determinations.hub.storage.ProjectDAO;
import com.oracle.determinations.hub.storage.SSLPrivateKeyDAO;
import com.oracle.determinations.hub.storage.SSLPublicCertificateDAO;
import com.oracle.determinations.hub.storage.UserDAO;

import java.util.ArrayList;
import java.util.List;

public class AuditingService
{
  private final AuditDAO                auditDAO;
  private final UserDAO                 userDAO;
  private final DeploymentDAO           deploymentDAO;
  private final ProjectDAO              projectDAO;
  private final HubCollectionDAO        hubCollectionDAO;
  private final SSLPublicCertificateDAO publicCertificateDAO;
  private final SSLPrivateKeyDAO        privateKeyDAO;
  private final PermissionService       permissionService;

  public AuditingService(AuditDAO auditDAO,
                         UserDAO userDAO,
                         DeploymentDAO deploymentDAO,
                         ProjectDAO projectDAO,
                         HubCollectionDAO hubCollectionDAO,
                         PermissionService permissionService,
                         SSLPublicCertificateDAO publicCertificateDAO,
                         SSLPrivateKeyDAO privateKeyDAO)
  {
    this.auditDAO              = auditDAO;
    this.userDAO               = userDAO;
    this.deploymentDAO         = deploymentDAO;
    this.projectDAO            = projectDAO;
    this.hubCollectionDAO      = hubCollectionDAO;
    this.publicCertificateDAO  = publicCertificateDAO;
    this.privateKeyDAO         = privateKeyDAO;
    this.permissionService     = permissionService;
  }

  /**
   * A null context or a missing permission service skips the check entirely. Otherwise the
   * permission service decides whether LIST_ALL_AUDIT is allowed and throws HubPermissionException
   * if not.
   */
  public void assertPermission(final PermissionContext ctx) throws HubPermissionException
  {
    if ((ctx != null) && (permissionService != null))
    {
      permissionService.assertPermission(ctx, SecuredOperation.LIST_ALL_AUDIT);
    }
  }

  /**
   * The DAO's return value is passed back unchanged. The enabled flag is re-read on every call, so
   * a configuration change applies to the next write.
   */
  public int writeAudit(final AuditEntry entry) throws HubRuntimeException
  {
    if (isAuditingEnabled()) {
      return auditDAO.addEntry(entry);
    }

    // return values of -1 indicate disabled auditing
    return -1;
  }

  public ArrayList<AuditEntry> getPageEntries(PagingInfo paging,
                                              PermissionContext ctx) throws HubRuntimeException, HubPermissionException
  {
    final ConfigPropertyService configPropertyService = ServiceLocator.getInstance().getConfigPropertyService();

    // The check runs before any DAO read, so a denied caller gets an exception and no entries are
    // loaded.
    assertPermission(ctx);

    // The configuration service is handed to the DAO along with the paging info.
    return auditDAO.getPageEntries(paging, configPropertyService);
  }

  public ArrayList<AuditEntry> getEntries(QueryParameter parameter,
                                          PermissionContext ctx,
                                          boolean internal) throws HubRuntimeException, HubPermissionException
  {
    final ConfigPropertyService configPropertyService = ServiceLocator.getInstance().getConfigPropertyService();

    assertPermission(ctx);

    // The internal flag is passed straight through to the DAO.
    return auditDAO.getEntries(parameter, internal, configPropertyService);
  }

  public AuditEntry getEntry(int ID, PermissionContext ctx) throws HubRuntimeException, HubPermissionException
  {
    assertPermission(ctx);

    return auditDAO.getEntry(ID);
  }

  public int getAuditEntriesCount(PermissionContext ctx) throws HubRuntimeException, HubPermissionException
  {
    assertPermission(ctx);

    return auditDAO.getAuditEntriesCount();
  }

  /**
   * Read fresh on each call rather than cached, so toggling the setting needs no new service
   * instance.
   */
  public boolean isAuditingEnabled() throws HubRuntimeException
  {
    final ConfigPropertyService configPropertyService = ServiceLocator.getInstance().getConfigPropertyService();

    return configPropertyService._isAuditingEnabled();
  }

  public int getMaximumRecordsPerPage() throws HubRuntimeException
  {
    final ConfigPropertyService configPropertyService = ServiceLocator.getInstance().getConfigPropertyService();

     // Unlike the page and entry reads, these two limits need no permission context.
     return configPropertyService._getMaximumAuditEntriesService();
  }

  public int getMaximumRecordsForDownload() throws HubRuntimeException
  {
    final ConfigPropertyService configPropertyService = ServiceLocator.getInstance().getConfigPropertyService();

    return configPropertyService._getMaximumAuditEntriesDownload();
  }

  /**
   * Resolves a name first as a user, then as an API client. The result is -1 for a missing DAO, a
   * null or empty name, or a failed lookup.
   */
  public int getID(String name)
  {
    if (userDAO != null && (name != null && name.length() > 0)) {

      try {
        User user = userDAO.getUserByName(name);
        // A null user ends the search with -1. The API client lookup below is reached only when
        // getUserByName throws.
        if (user == null) {
          return -1;
        }
        else {
          return user.getId();
        }
      }
      catch (Exception e) {
        // a failed user lookup falls through to the API client lookup
      }

      try {
        ApiClient client = userDAO.getApiClientByIdentifier(name);
        // A null client throws NullPointerException here, which the catch turns into -1.
        return client.getId();
      }
      catch (Exception e) {
        return -1;
      }
    }
    else {
      return -1;
    }
  }

  /**
   * Answers false only when an API client with this identifier is found. Every other case,
   * including a failed lookup or an empty name, counts as a user.
   */
  public boolean isUser(String name)
  {
    if (userDAO != null && (name != null && name.length() > 0)) {

      try {
        ApiClient client = userDAO.getApiClientByIdentifier(name);
        if (client == null) {
          return true;
        }
        else {
          return false;
        }
      }
      catch (Exception e) {
        return true;
      }
    }
    else {
      return true;
    }
  }

  /**
   * Takes two steps: the deployment name gives the deployment's identity, then the version number
   * within that deployment gives the version's own id. A miss at either step, or any exception,
   * yields -1.
   */
  public int getDeploymentVersionID(String deploymentName, int version)
  {
    try {
      if (deploymentDAO == null) {
        return -1;
      }

      Deployment deployment = deploymentDAO.findDeployment(deploymentName);
      if (deployment == null) {
        return -1;
      }

      // Version numbers are scoped to a deployment. Version 3 of two different deployments gives
      // two different ids.
      DeploymentVersion deploymentVersion = deploymentDAO.getDeploymentVersionByNumber(deployment.getIdentity(), version);
      if (deploymentVersion == null) {
        return -1;
      }

      return deploymentVersion.getId();
    }
    catch (Exception e) {
      return -1;
    }
  }

  /**
   * The reverse of getDeploymentID. A miss gives null instead of -1.
   */
  public String getDeploymentName(int id)
  {
    try {
      if (deploymentDAO == null) {
        return null;
      }

      Deployment deployment = deploymentDAO.findDeployment(id);
      if (deployment == null) {
        return null;
      }

      return deployment.getName();
    }
    catch (Exception e) {
      return null;
    }
  }

  public int getDeploymentID(String name)
  {
    try {
      if (deploymentDAO == null) {
        return -1;
      }

      Deployment deployment = deploymentDAO.findDeployment(name);
      if (deployment == null) {
        return -1;
      }

      // Returns the same identity value that getDeploymentVersionID uses to scope versions.
      return deployment.getIdentity();
    }
    catch (Exception e) {
      return -1;
    }
  }

  /**
   * A project that is not found, a missing DAO or any exception all give -1.
   */
  public int getProjectID(String name)
  {
    try {
      if (projectDAO == null) {
        return -1;
      }

      Project project = projectDAO.findProjectByName(name);
      if (project == null) {
        return -1;
      }

      return project.getId();
    }
    catch (Exception e) {
      return -1;
    }
  }

  /**
   * Maps a collection to the identifiers of its enabled members. Disabled or missing entities are
   * skipped, and ids whose entity is not found add nothing.
   */
  public List<String> getUsers(String collection)
  {
    List<String> names = new ArrayList<>();
    try {
      if (hubCollectionDAO != null && userDAO != null) {
        // If this returns null, the loop throws and the empty list is returned.
        List<Integer> ids = hubCollectionDAO.getUserIdsForCollection(collection);
        for (Integer id : ids) {
          AuthenticationEntity entity = userDAO.getAuthEntityById(id);
          if (entity != null && entity.isEnabled()) {
            names.add(entity.getIdentifier());
          }
        }
      }

      return names;
    }
    catch (Exception e) {
      // The list is declared outside the try. A failure partway through returns the names gathered
      // so far, not an empty list.
      return names;
    }
  }

  /**
   * Gives null when the certificate DAO is absent, when the lookup throws, or when the DAO itself
   * finds nothing.
   */
  public SSLCertificateMetadata getCertificateMetaDataByAlias(String alias)
  {
    SSLCertificateMetadata certificate = null;
    try {
      if (publicCertificateDAO != null) {
        certificate = publicCertificateDAO.getCertificateMetadataByAlias(alias);
      }

      return certificate;
    }
    catch (Exception e) {
      return certificate;
    }
  }

  public SSLCertificateMetadata getCertificateMetaDataByID(int id)
  {
    SSLCertificateMetadata certificate = null;
    try {
      if (publicCertificateDAO != null) {
        certificate = publicCertificateDAO.getCertificateMetadataById(id);
      }

      return certificate;
    }
    catch (Exception e) {
      return certificate;
    }
  }

  /**
   * Returns the certificate as a String, with the same null fallback as the metadata lookups.
   */
  public String getCertificateById(int id)
  {
    String certificate = null;
    try {
      if (publicCertificateDAO != null) {
        certificate = publicCertificateDAO.getCertificateById(id);
      }

      return certificate;
    }
    catch (Exception e) {
      return certificate;
    }
  }

  /**
   * Reads from the private key DAO but yields the same metadata type as the certificate lookups,
   * with null on absence or failure.
   */
  public SSLCertificateMetadata getPrivateKeyMetadataByID(int id)
  {
    SSLCertificateMetadata certificate = null;
    try {
      if (privateKeyDAO != null) {
        certificate = privateKeyDAO.getPrivateKeyMetadataById(id);
      }

      return certificate;
    }
    catch (Exception e) {
      return certificate;
    }
  }
}
