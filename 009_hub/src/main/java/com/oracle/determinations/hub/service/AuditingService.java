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
import com.oracle.determinations.hub.storage.AuditDAO;
import com.oracle.determinations.hub.storage.DeploymentDAO;
import com.oracle.determinations.hub.storage.HubCollectionDAO;
import com.oracle.determinations.hub.storage.ProjectDAO;
import com.oracle.determinations.hub.storage.SSLPrivateKeyDAO;
import com.oracle.determinations.hub.storage.SSLPublicCertificateDAO;
import com.oracle.determinations.hub.storage.UserDAO;

import java.util.ArrayList;
import java.util.List;

/**
 * Audit storage management service.
 */
public class AuditingService {
    /**
     * Any DAO may be null. The lookup helpers below then return -1 or null instead of querying.
     */
    private final AuditDAO auditDAO;
    private final UserDAO userDAO;
    private final DeploymentDAO deploymentDAO;
    private final ProjectDAO projectDAO;
    private final HubCollectionDAO hubCollectionDAO;
    private final SSLPublicCertificateDAO publicCertificateDAO;
    private final SSLPrivateKeyDAO privateKeyDAO;    
    private final PermissionService permissionService;


    /**
     * constructor
     *
     * @param auditDAO the audit DAO
     * @param userDAO the user DAO 
     * @param deploymentDAO the deployment DAO 
     * @param projectDAO the project DAO 
     * @param hubCollectionDAO the collection DAO
     * @param permissionService the user permission service 
     * @param publicCertificateDAO the public certificate DAO
     * @param privateKeyDAO the private key DAO
     */
    public AuditingService(AuditDAO auditDAO, UserDAO userDAO, DeploymentDAO deploymentDAO, ProjectDAO projectDAO, HubCollectionDAO hubCollectionDAO, PermissionService permissionService,
                           SSLPublicCertificateDAO publicCertificateDAO, SSLPrivateKeyDAO privateKeyDAO) {
        this.auditDAO = auditDAO;
        this.userDAO = userDAO;
        this.deploymentDAO = deploymentDAO;
        this.projectDAO = projectDAO;
        this.hubCollectionDAO = hubCollectionDAO;
        this.publicCertificateDAO = publicCertificateDAO;
        this.privateKeyDAO = privateKeyDAO;
        this.permissionService = permissionService;
    }

    /**
     * assert the requesting user can view audit log entries
     */
    public void assertPermission(PermissionContext ctx) throws HubPermissionException {
        if (ctx != null && permissionService != null) {
            permissionService.assertPermission(ctx, SecuredOperation.LIST_ALL_AUDIT);
        }
    }

    /**
     * write a single audit entry to the database (only if auditing is enabled)
     **/
    public int writeAudit(AuditEntry entry) throws HubRuntimeException {
        // The flag is read from the config service on every call, so enabling or disabling
        // auditing applies to the very next entry.
        if (isAuditingEnabled()) {
            return auditDAO.addEntry(entry);
        }
        else {
          return -1;
        }
    }

    /**
     * get a segment of log records from the audit DAO
     *
     * @param  paging  paging parameters
     * @return ArrayList<AuditEntry>  some set of log records determined by the paging parameters
     * @throws HubRuntimeException
     **/
    public ArrayList<AuditEntry> getPageEntries(PagingInfo paging, PermissionContext ctx) throws HubRuntimeException, HubPermissionException {
        assertPermission(ctx);
        return auditDAO.getPageEntries(paging);
    }

    /**
     * get an audit log record using its ID from the audit DAO
     *
     * @param  ID  ID of the log record to fetch
     * @return AuditEntry  the audit log record
     * @throws HubRuntimeException
     **/
    public AuditEntry getEntry(int ID, PermissionContext ctx) throws HubRuntimeException, HubPermissionException {
        assertPermission(ctx);
        return auditDAO.getEntry(ID);
    }

    /**
     * get a count of all audit log records from the audit DAO
     *
     * @return int  the number of log records in the audit table
     * @throws HubRuntimeException
     **/
    public int getAuditEntriesCount(PermissionContext ctx) throws HubRuntimeException, HubPermissionException {
        assertPermission(ctx);
        return auditDAO.getAuditEntriesCount();
    }

    /**
     * get the maximum number of records allowed on a page
     *
     * @return int  the maximum number of records allowed on a page
     **/
    public int getMaximumRecordsPerPage()
    {
        return auditDAO.getMaximumRecordsPerPage();
    }

    /**
     * Looks up the config service through ServiceLocator on each call instead of holding a
     * reference. Any HubRuntimeException from it propagates to writeAudit.
     */
    public boolean isAuditingEnabled() throws HubRuntimeException {
        ConfigPropertyService configPropertyService = ServiceLocator.getInstance().getConfigPropertyService();
        return configPropertyService._isAuditingEnabled();
    }

    /**
     * Resolves a name to an id, trying users first. Returns -1 for a null or empty name, a missing
     * user DAO, or a name that resolves to nothing.
     */
    public int getID(String name) {
        if (userDAO == null || name == null || name.length() <= 0) {
            return -1;
        }
        try {
          User user = userDAO.getUserByName(name);
          // A user lookup that returns null gives -1 directly. Only an exception falls through to
          // the API client lookup.
          if (user == null) {
              return -1;
          }
          return user.getId();
        } catch (Exception e) {
          // fall back to looking the name up as an API client
          try {
            // Any failure in this lookup, including a client that is not found, ends in -1.
            ApiClient client = userDAO.getApiClientByIdentifier(name);
            return client.getId();
          } catch (Exception ex) {
              return -1;
          }
        }
    }

    /**
     * Returns false only when an API client with this identifier is found. An empty or null name,
     * a missing DAO, no matching client, or a failed lookup all count as a user.
     */
    public boolean isUser(String name) {
        if (userDAO != null && name != null && name.length() > 0) {
          try {
            ApiClient client = userDAO.getApiClientByIdentifier(name);
            if (client == null) {
                return true;
            }
            else {
              return false;
            }
          } catch (Exception e) {
            return true;
          }
        }
        return true;
    }

    /**
     * get the ID of a deployment version using the deployment name fetched from the deployment DAO
     *
     * @param  deploymentName   name of the deployment
     * @param  versionNum  version number of the deployment
     * @return int  the ID of the deployment version
     **/
    public int getDeploymentVersionID(String deploymentName, int versionNum) {
        try {
            if(deploymentDAO == null) {
                return -1;
            }
            Deployment deployment = deploymentDAO.findDeployment(deploymentName);
            if (deployment == null) {
                return -1;
            }
            // The version is found through the deployment's identity, so an unknown deployment
            // name never reaches this query.
            DeploymentVersion version = deploymentDAO.getDeploymentVersionByNumber(deployment.getIdentity(), versionNum);
            if (version == null) {
                return -1;
            }
            return version.getId();
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * get the name of a deployment using the deployment ID fetched from the deployment DAO
     *
     * @param  deploymentID   ID of the deployment
     * @return String  the name of the deployment
     **/
    public String getDeploymentName(int deploymentID) {
        try {
            if(deploymentDAO == null) {
                return null;
            }
            Deployment deployment = deploymentDAO.findDeployment(deploymentID);
            if (deployment == null) {
                return null;
            }
            return deployment.getName();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * get the ID of a deployment using the deployment name fetched from the deployment DAO
     *
     * @param  deploymentName   name of the deployment
     * @return int  the ID of the deployment
     **/
    public int getDeploymentID(String deploymentName) {
        try {
            if(deploymentDAO == null) {
                return -1;
            }
            Deployment deployment = deploymentDAO.findDeployment(deploymentName);
            if (deployment == null) {
                return -1;
            }
            return deployment.getIdentity();
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * get the ID of a project using the name of the project fetched from the project DAO
     *
     * @param  projectName name of the project
     * @return int  the ID of the project
     **/
    public int getProjectID(String projectName) {
        try {
            if(projectDAO == null) {
                return -1;
            }
            Project project = projectDAO.findProjectByName(projectName);
            if (project == null) {
                return -1;
            }
            return project.getId();
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * get the current users in a collection fetched from the collection and the user DAO's
     *
     * @param collectionName the name of a collection
     * @return List<String> the names of the users in the collection
     **/
    public List<String> getUsers(String collectionName) {
        List<String> userNames = new ArrayList<String>();
        try {
            if (hubCollectionDAO != null && userDAO != null) {
                List<Integer> userIds = hubCollectionDAO.getUserIdsForCollection(collectionName);
                for (Integer id : userIds) {
                    AuthenticationEntity user = userDAO.getAuthEntityById(id);
                    // Ids with no matching entity, and entities that are not enabled, are left
                    // out.
                    if (user != null && user.isEnabled()) {
                        userNames.add(user.getIdentifier());
                    }
                }
            }
        } catch (Exception e) {}
        return userNames;
    }

    /**
     * The certificate and private key getters below return null when the DAO is absent, the record
     * is not found, or the lookup throws.
     */
    public SSLCertificateMetadata getCertificateMetaDataByAlias(String alias) {
        SSLCertificateMetadata certificate = null;
        try {
            if (publicCertificateDAO != null) {
                certificate = publicCertificateDAO.getCertificateMetadataByAlias(alias);
            }
        } catch (Exception e) {}
        return certificate;
    }

    public SSLCertificateMetadata getCertificateMetaDataByID(int certificateID) {
        SSLCertificateMetadata certificate = null;
        try {
            if (publicCertificateDAO != null) {
                certificate = publicCertificateDAO.getCertificateMetadataById(certificateID);
            }
        } catch (Exception e) {}
        return certificate;
    }

    public String getCertificateById(int certificateID) {
        String certificate = null;
        try {
            if (publicCertificateDAO != null) {
                certificate = publicCertificateDAO.getCertificateById(certificateID);
            }
        } catch (Exception e) {}
        return certificate;
    }

    public SSLCertificateMetadata getPrivateKeyMetadataByID(int privateKeyID) {
        SSLCertificateMetadata privateKey = null;
        try {
            if (privateKeyDAO != null) {
                privateKey = privateKeyDAO.getPrivateKeyMetadataById(privateKeyID);
            }
        } catch (Exception e) {}
        return privateKey;
    }
}
