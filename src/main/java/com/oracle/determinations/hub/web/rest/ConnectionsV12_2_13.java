/*
 * Serves the REST collection of hub connections. GET reads one or all connections of the three
 * supported types, POST only creates, and PUT creates or replaces. For writes,
 * getDataServicesFromRequest turns each JSON object into a ConnectionData. It starts from the
 * stored record (PUT) or from defaults (POST), overlays the fields present in the request and
 * validates the merged result, while building a parallel JSON copy for auditing. createConnections
 * or replaceOrCreateConnections then run conflict checks over the whole batch before saving
 * anything. They save each DataService, store password and secrets through separate calls, refresh
 * the cache and answer with a ranged GET over the touched names.
 */
package com.oracle.determinations.hub.web.rest;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.audit.Audits;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exception.InputValidationException;
import com.oracle.determinations.hub.model.DataService;
import com.oracle.determinations.hub.model.DataServiceType;
import com.oracle.determinations.hub.model.HubCollection;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.model.WSSecurityUseType;
import com.oracle.determinations.hub.model.WebDataServiceVersion;
import com.oracle.determinations.hub.service.DataServiceService;
import com.oracle.determinations.hub.service.HubCollectionService;
import com.oracle.determinations.hub.service.SecuredOperation;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.web.OPAHubRESTServlet;
import com.oracle.determinations.hub.web.action.validation.DataServiceValidator;
import com.oracle.determinations.hub.web.action.validation.JSONUtils;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONException;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.localization.LocalizableMessage;
import com.oracle.determinations.web.rest.CollectionResource;
import com.oracle.determinations.web.rest.CollectionResourceDescriptor;
import com.oracle.determinations.web.rest.Property;
import com.oracle.determinations.web.rest.RESTRequest;
import com.oracle.determinations.web.rest.Resource;
import com.oracle.determinations.web.rest.ex.RESTBadRequestException;
import com.oracle.determinations.web.rest.ex.RESTConflictException;
import com.oracle.determinations.web.rest.ex.RESTException;
import com.oracle.determinations.web.rest.ex.RESTForbiddenException;
import com.oracle.determinations.web.rest.ex.RESTInternalServerException;

import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Collection resource whose elements are ConnectionV12_2_13 instances built from DataService
 * records; every operation records its outcome on an Audit or Audits object attached to the
 * request.
 */
public final class ConnectionsV12_2_13 extends CollectionResource
{
  
  private final static Logger LOG = LogManager.getLogger(ConnectionsV12_2_13.class); 
  
  static final String CONNECTIONS = "connections";
  static final String RESOURCE_DESCRIPTION = "Manage Intelligent Advisor Hub connections. This includes adding, deleting, testing, and authentication management."
  + "<p>See the Connections section of the Project Administrator Guide for information about Intelligent Advisor Hub connections.</p>" ;
  /**
   * The element descriptor comes from ConnectionV12_2_13, and only GET, PUT and POST are listed as
   * methods this collection accepts.
   */
  static final CollectionResourceDescriptor DESCRIPTOR = new CollectionResourceDescriptor(
          CONNECTIONS, CONNECTIONS, RESOURCE_DESCRIPTION, ConnectionV12_2_13.DESCRIPTOR, EnumSet.of(RESTRequest.Method.GET, RESTRequest.Method.PUT, RESTRequest.Method.POST));
  
  /**
   * Resolved once per resource instance; the static helpers below take the service as a parameter
   * or look it up themselves instead of using this field.
   */
  private final DataServiceService dataServiceService = ServiceLocator.getInstance().getDataServiceService();

  /**
   * Zero-length array given to toArray so the list allocates a result of its own size.
   */
  private static final String[] EMPTY_STRING = new String[0];
  
  /**
   * Connection types this resource exposes: other types are filtered out of reads, and
   * validateDataService rejects them on writes.
   */
  private static final Set<DataServiceType> SUPPORTED_SERVICE_TYPES = new HashSet<DataServiceType>();

  static
  {
    SUPPORTED_SERVICE_TYPES.add(DataServiceType.WEB_SERVICE);
    SUPPORTED_SERVICE_TYPES.add(DataServiceType.METADATA_ONLY_SERVICE);
    SUPPORTED_SERVICE_TYPES.add(DataServiceType.RIGHT_NOW);
  }

  public ConnectionsV12_2_13(String uriName, Resource parent)
  {
    super(uriName, parent);
  }

  @Override
  protected CollectionResourceDescriptor getResourceDescriptor()
  {
    return DESCRIPTOR;
  }
  
  /**
   * Resolves one connection by name. The audit is attached before the permission check, so a
   * forbidden request is recorded too. An unknown name, an unsupported type and a
   * HubPermissionException from the lookup all return null, so they give the caller the same
   * result. Any other exception is marked on the audit and converted by request.getRESTException.
   */
  @Override
  public Resource getSubResourceInstance(String identifier, RESTRequest request)
  {
    Audit audit = new Audit("Read connection", "Cannot read connection", 
        AuditObjectType.CONNECTION, AuditOperation.READ, LOG);
    request.setAudit(audit);
    
    // The name is put into the audit messages only when one was given; otherwise the generic
    // messages stay.
    if (identifier != null)
      audit.overrideMessages(String.format("Read connection '%s'", identifier), String.format("Cannot read connection '%s'", identifier));
    
    final PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
    audit.setAuthentication(ctx);
    
    // Viewing detail is checked before any lookup, so a caller without the right gets 403 even for
    // names that do not exist.
    SecuredOperation op = SecuredOperation.VIEW_DATASERVICE_DETAIL;
    if (!ServiceLocator.getInstance().getPermissionService().hasPermission(ctx, op))
    {
      audit.setFailNoPermission();
      throw new RESTForbiddenException(request.localize(new LocalizableMessage("You do not have permission to view the connection '{0}'.", new Object[] {identifier})));
    }
    
    try
    {
      DataService ds = dataServiceService.getByName(identifier, ctx);
      
      // Connections of other types are hidden as if absent rather than reported as unsupported.
      if (ds == null || !SUPPORTED_SERVICE_TYPES.contains(ds.getType()))
        return null;
      
      audit.setObjectID(ds.getId());
      audit.setSuccess();
      
      return new ConnectionV12_2_13(this, ds);
    }
    catch (HubPermissionException e)
    {
      audit.setFail(e);
      return null;
    }
    catch (Exception e)
    {
      audit.setFail(e.getMessage());
      throw request.getRESTException(e);
    }
    
  }

  /**
   * Lists every connection visible to the caller's context, keeping only supported types. A
   * permission failure is recorded on the audit before it is converted; other failures are
   * converted without touching the audit.
   */
  @Override
  public ArrayList<Resource> getAllCollectionInstances(RESTRequest request)
  {
    Audit audit = new Audit("Read all connections", "Cannot read all connections", 
        AuditObjectType.CONNECTION, AuditOperation.READ, LOG);
    request.setAudit(audit);
    try
    {
      PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
      audit.setAuthentication(ctx);
      
      ArrayList<Resource> instances = new ArrayList<Resource>();
      // The context limits what getAll returns, so the list is already restricted to what this
      // caller may see.
      for (DataService ds : dataServiceService.getAll(ctx, null))
        if (SUPPORTED_SERVICE_TYPES.contains(ds.getType()))
          instances.add(new ConnectionV12_2_13(this, ds));
      
      audit.setSuccess();
      
      return instances;
    }
    catch (HubPermissionException e)
    {
      audit.setFail(e);
      throw request.getRESTException(e);
    }
    catch (Exception e)
    {
      throw request.getRESTException(e);
    }
  }

  /**
   * The collection itself exposes no properties of its own, so every property reads as null.
   */
  @Override
  protected Object getPropertyValue(Property property, RESTRequest request)
  {
    return null;
  }

  /**
   * No property is hidden at collection level.
   */
  @Override
  protected boolean hideProperty(Property property)
  {
    return false;
  }
  
  /**
   * PUT upserts a batch. The first audit is a catch-all with an empty success message, and it
   * stays current until per-connection audits are added. A HubPermissionException therefore marks
   * whichever audit was added last. Passing true makes each connection start from its stored
   * record, so fields missing from the request keep their saved values.
   */
  @Override
  protected void dispatchPut(RESTRequest request)
  {
    Audits audits = new Audits();
    request.setAudit(audits);
    
    final Audit audit = audits.add(new Audit("", "Cannot create or replace one or more connections", 
        AuditObjectType.CONNECTION, AuditOperation.UPDATE));
    
    // Insertion-ordered map from service name to the audit JSON built for that connection;
    // getDataServicesFromRequest fills it and the save methods read it when writing per-connection
    // audit details.
    Map<String, JSONObject> aConnectionByName = new LinkedHashMap<String, JSONObject>(); 
    audit.setAuthentication(OPAHubRESTServlet.getPermissionContext(request));
    
    LOG.debug("PUT called for ConnectionsV12_2_13");
    try
    {
      // Fetched once per request under the system context, so requested collection names are
      // checked against all collections, not only those the caller can see.
      Set<String> collectionSet = getAllCollectionNames();
      List<ConnectionData> connections = getDataServicesFromRequest(collectionSet, request, true, aConnectionByName);
      replaceOrCreateConnections(connections, request, audits, aConnectionByName);
    }
    catch (HubPermissionException e)
    {
      audits.current().setFail(e);
      LOG.error("Error upserting connections", e);
      throw request.getRESTException(e);
    }
    catch (Exception e)
    {
      LOG.error("Error upserting connections", e);
      throw request.getRESTException(e);
    }
  }
  
  /**
   * POST differs from PUT only in passing false, so every connection starts from
   * ConnectionData.defaultData(), and a name that already exists is rejected as a conflict in
   * createConnections.
   */
  @Override
  protected final void dispatchPost(RESTRequest request)
  {
    Audits audits = new Audits();
    request.setAudit(audits);
    
    final Audit audit = audits.add(new Audit("", "Cannot create one or more connections", 
        AuditObjectType.CONNECTION, AuditOperation.CREATE));
    
    Map<String, JSONObject> aConnectionByName = new LinkedHashMap<String, JSONObject>(); 
    audit.setAuthentication(OPAHubRESTServlet.getPermissionContext(request));
    
    LOG.debug("POST called for ConnectionsV12_2_13");
    try
    {
      Set<String> collectionSet = getAllCollectionNames();
      List<ConnectionData> connections = getDataServicesFromRequest(collectionSet, request, false, aConnectionByName);
      createConnections(connections, request, audits, aConnectionByName);
    }
    catch (HubPermissionException e)
    {
      audits.current().setFail(e);
      LOG.error("Error upserting connections", e);
      throw request.getRESTException(e);
    }
    catch (Exception e)
    {
      LOG.error("Error creating connections", e);
      throw request.getRESTException(e);
    }

  }
  
  /**
   * Returns the name of every hub collection, read with the internal system permission context. A
   * permission failure is wrapped in HubRuntimeException; the dispatch methods then convert it
   * through their generic catch.
   */
  static Set<String> getAllCollectionNames() throws HubRuntimeException
  {
    try
    {
      final HubCollectionService collectionService = ServiceLocator.getInstance().getHubCollectionService();
      
      final List<HubCollection> allCollections = collectionService.getAllCollections(false, PermissionContext.getInternalSystemPermissionContext());
      final Set<String> collectionSet = new HashSet<String>(allCollections.size());
      for (HubCollection c : allCollections)
      {
        collectionSet.add(c.getName());
      }
      return collectionSet;
    }
    catch (HubPermissionException e)
    {
      throw new HubRuntimeException("Error getting all collections", e);
    }
  }

  /**
   * Parses every request object into ConnectionData keyed by service name. The LinkedHashMap keeps
   * request order, so saves, audits and the final GET follow the order the client sent. A repeated
   * name is rejected: for example, two objects both named "A" make the second one throw 400
   * "Duplicate Connection". JSON and hub runtime errors anywhere in the loop become a 400 carrying
   * the underlying message.
   */
  private List<ConnectionData> getDataServicesFromRequest(
          Set<String> collectionSet, RESTRequest request, boolean replaceExisting, Map<String, JSONObject> aConnectionByName)
          throws RESTBadRequestException, InputValidationException
  {
    Map<String, ConnectionData> services = new LinkedHashMap<String, ConnectionData>();
    final DataServiceService dataServiceService = ServiceLocator.getInstance().getDataServiceService();
    PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
    JSONObject connJ;
    String serviceName;
    try
    {
      List<JSONObject> connectionObjects = request.getRequestObjects(ConnectionV12_2_13.DESCRIPTOR);
      for (int i = 0; i < connectionObjects.size(); i++)
      {
        // Fresh audit JSON per object; it is stored under the name only after the connection
        // passes validation and the duplicate check.
        JSONObject aConnection = new JSONObject();
        connJ = connectionObjects.get(i);
        // getString requires serviceName, so an object without it fails with a JSONException and
        // ends up as a 400 through the catch below.
        serviceName = connJ.getString("serviceName");
        ConnectionData conn = getDataServiceFromJSON(connJ, serviceName, collectionSet, dataServiceService, replaceExisting, ctx, request, aConnection);
        if (conn != null)
        {
          if (services.containsKey(conn.serviceName))
            throw new RESTBadRequestException(request.localize(new LocalizableMessage("Duplicate Connection with ServiceName '{0}' in request.", new Object[] { conn.serviceName })));
          services.put(conn.serviceName, conn);
          aConnectionByName.put(conn.serviceName, aConnection);
        }
      }
    }
    catch (HubRuntimeException | JSONException e)
    {
      throw new RESTBadRequestException(request.localize(new LocalizableMessage("Error getting JSON from request: {0}", new Object[] {e.getMessage()})));
    }
    

    return new ArrayList<ConnectionData>(services.values());
  }
  
  /**
   * Merges one JSON object onto a starting ConnectionData. That start is the stored service when
   * replaceExisting finds one, else the defaults. Each key present in the request overwrites the
   * matching field, and absent keys keep the starting value. aConnection records what the request
   * supplied, but passwords and secrets are written only as the marker "update". After merging,
   * cross-field rules for the final service type are checked against the merged values, so a
   * stored value can fail them too.
   */
  static ConnectionData getDataServiceFromJSON(JSONObject serviceJ, String serviceName, Set<String> collectionSet, DataServiceService dataServiceService, boolean replaceExisting, PermissionContext ctx, RESTRequest request, JSONObject aConnection)
          throws InputValidationException
  {
    ConnectionData conn;
    final DataServiceValidator validator = new DataServiceValidator();
    boolean serviceTypeTransition = false;
    try
    {
      // POST never looks anything up, so ds is null, serviceId stays null and populateDataService
      // later builds a new record.
      DataService ds = replaceExisting ? dataServiceService.getByName(serviceName, ctx) : null;
      conn = populateConnectionData(ds);
      if (serviceJ.has("serviceName"))
      {
        serviceName = serviceJ.getString("serviceName");
        if (!validator.validateServiceName(serviceName, "serviceName"))
          throw new RESTBadRequestException(request.localize(validator.getLocaliserErrors().get("serviceName")));
        // The duplicate-name check receives the stored id, or null when there is none.
        ConnectionsResource.checkDuplicateServiceName(request, serviceName, ds == null ? null : ds.getId(), dataServiceService);
      }
      conn.serviceName = serviceName;
    }
    catch (HubRuntimeException | HubPermissionException e)
    {
      throw new RESTBadRequestException(request.localize(new LocalizableMessage(
              "ServiceName '{0}' is not valid: {1}", new Object[] { serviceName, e.getLocalizedMessage() })));
    }
    aConnection.put("serviceName", conn.serviceName);
    // serviceType is converted from its JSON form to the enum's string form before validation.
    // oldServiceType is null on POST, since the defaults set no type. A change between two
    // non-null types is remembered in serviceTypeTransition for the metadata check further down.
    if (serviceJ.has("serviceType"))
    {
      String oldServiceType = conn.serviceType;
      conn.serviceType = (DataServiceType.fromJSONString(JSONUtils.getStringOrError(request, serviceJ, "serviceType", serviceName))).toString();
      validateDataService(conn.serviceType, oldServiceType, request);
      if (oldServiceType != null && !conn.serviceType.equals(oldServiceType))
        serviceTypeTransition = true;
      aConnection.put("serviceType", conn.serviceType);
    }
    
    // When present, the collections array replaces the stored list entirely. Every entry must be a
    // string, and a bad entry is reported by its index. An empty array is rejected by
    // validateCollections.
    JSONArray collectionsArr = serviceJ.optJSONArray("collections");
    if (collectionsArr != null)
    {
      List<String> collections = new ArrayList<String>(collectionsArr.length());
      for (int j = 0; j < collectionsArr.length(); j++)
      {
        try
        {
          String role = collectionsArr.getString(j);
          collections.add(role);
        }
        catch (JSONException ex)
        {
          throw new RESTBadRequestException(
                  request.localize(new LocalizableMessage("Collection {0} of connection '{1}' is not valid", new Object[] { j, serviceName })));
        }
      }
      conn.collections = validateCollections(collections, collectionSet, request);
      aConnection.put("collections", conn.collections);
    }
    // A JSON null for metadata is accepted and changes nothing. When staticMetadata is given,
    // extractMetadataVersion normalises it and derives conn.version. The audit copy then holds
    // both the normalised text and the derived version.
    if (serviceJ.has("metadata"))
    {
      JSONObject metadataJ = JSONUtils.nullableObjectOrError(request, serviceJ, "metadata", serviceName);
      
      if (metadataJ != null)
      {
        if (metadataJ.has("staticMetadata"))
        {
          conn.metadata = JSONUtils.getStringOrError(request, metadataJ, "staticMetadata", serviceName);
          extractMetadataVersion(serviceName, conn, request);
          JSONObject aMetaData = new JSONObject();
          aConnection.put("metadata", aMetaData);
          aMetaData.put("staticMetadata", conn.metadata);
          aMetaData.put("schemaVersion", conn.version);
        }
      }
    }
    
    // An explicit null for serviceCloud clears its fields, setting url to "" rather than null. An
    // object value is only captured here and applied after both nulls have been handled.
    JSONObject serviceCloudJ = null;
    if (serviceJ.has("serviceCloud"))
    {
      if (serviceJ.isNull("serviceCloud"))
      {
        conn.url = "";
        conn.useTrustStore = false;
        conn.privateKeyName = null;
        conn.serviceUser = null;
        conn.servicePassword = null;
        conn.cxSiteName = null;
        conn.sharedSecret = null;
        conn.rnSharedSecret = null;
      }
      else
        serviceCloudJ = JSONUtils.getObjectOrError(request, serviceJ, "serviceCloud", serviceName);
    }
    
    // An explicit null for webService clears its fields and resets wssUseType to ALL.
    // useWSSTimestamp becomes null, which lets the useWSSTimestampFlag default apply if a
    // webService object is also processed.
    JSONObject webServiceJ = null;
    if (serviceJ.has("webService"))
    {
      if (serviceJ.isNull("webService"))
      {
        conn.url = "";
        conn.useTrustStore = false;
        conn.privateKeyName = null;
        conn.serviceUser = null;
        conn.servicePassword = null;
        conn.wssUseType = WSSecurityUseType.ALL.toString();
        conn.useWSSTimestamp = null;
        conn.bearerTokenParam = null;
        conn.soapActionPattern = null;
      }
      else
        webServiceJ = JSONUtils.getObjectOrError(request, serviceJ, "webService", serviceName);
    }
    
    // The serviceCloud and webService blocks write the same url, trust store, certificate, user
    // and password fields. The webService block runs second, so when both objects are sent its
    // values win. For example, serviceCloud url "a" and webService url "b" leave conn.url as "b".
    if (serviceCloudJ != null)
    {
      JSONObject aServiceCloud = new JSONObject();
      aConnection.put("serviceCloud", aServiceCloud);
      
      if (serviceCloudJ.has("url"))
      {
        conn.url = JSONUtils.getStringOrError(request, serviceCloudJ, "url", serviceName);
        aServiceCloud.put("url", conn.url);
        if (!validator.validateServiceUrl(conn.url, "serviceUrl"))
          throw new RESTBadRequestException(request.localize(validator.getLocaliserErrors().get("serviceUrl")));
      }

      // The flag is read when the request has it or when no value exists yet. In the second case
      // defaultBooleanOrError supplies false, so the field is never left null after this block.
      if (serviceCloudJ.has("useCustomRootCertificatesFlag") || conn.useTrustStore == null)
      {
        conn.useTrustStore = JSONUtils.defaultBooleanOrError(request, serviceCloudJ, "useCustomRootCertificatesFlag", false, serviceName);
        aServiceCloud.put("useCustomRootCertificatesFlag", conn.useTrustStore);
      }

      if (serviceCloudJ.has("clientCertificateName"))
      {
        conn.privateKeyName = JSONUtils.nullableStringOrError(request, serviceCloudJ, "clientCertificateName", serviceName);
        aServiceCloud.put("clientCertificateName", conn.privateKeyName);
        if (!validator.validateSSLPrivateKey(conn.privateKeyName, "clientCertificateName"))
          throw new RESTBadRequestException(request.localize(validator.getLocaliserErrors().get("clientCertificateName")));
      }

      if (serviceCloudJ.has("username"))
      {
        conn.serviceUser = JSONUtils.getStringOrError(request, serviceCloudJ, "username", serviceName);
        aServiceCloud.put("username", conn.serviceUser);
        // Here the username is validated as soon as it is given; the webService username below is
        // only checked in the type-specific rules at the end.
        if (!validator.validateServiceUser(conn.serviceUser, "serviceUser", false))
          throw new RESTBadRequestException(request.localize(validator.getLocaliserErrors().get("serviceUser")));
      }

      if (serviceCloudJ.has("password"))
      {
        conn.servicePassword = JSONUtils.getStringOrError(request, serviceCloudJ, "password", serviceName);
        // The audit copy gets "update" instead of the password, so the value itself is not copied
        // into audit details.
        aServiceCloud.put("password", "update");
        if (!validator.validateServicePassword(conn.servicePassword, "servicePassword"))
          throw new RESTBadRequestException(request.localize(validator.getLocaliserErrors().get("servicePassword")));
      }

      if (serviceCloudJ.has("cxSiteName"))
      {
        conn.cxSiteName = JSONUtils.getStringOrError(request, serviceCloudJ, "cxSiteName", serviceName);
        aServiceCloud.put("cxSiteName", conn.cxSiteName);
        if (!validator.validateCxSiteName(conn.cxSiteName, "cxSiteName"))
          throw new RESTBadRequestException(request.localize(validator.getLocaliserErrors().get("cxSiteName")));
      }

      if (serviceCloudJ.has("sharedSecret"))
      {
        conn.sharedSecret = JSONUtils.getStringOrError(request, serviceCloudJ, "sharedSecret", serviceName);
        aServiceCloud.put("sharedSecret", "update");
        if (!validator.validateSharedSecret(conn.sharedSecret, "sharedSecret"))
          throw new RESTBadRequestException(request.localize(validator.getLocaliserErrors().get("sharedSecret")));
      }

      if (serviceCloudJ.has("rnSharedSecret"))
      {
        conn.rnSharedSecret = JSONUtils.getStringOrError(request, serviceCloudJ, "rnSharedSecret", serviceName);
        aServiceCloud.put("rnSharedSecret", "update");
        if (!validator.validateSharedSecret(conn.rnSharedSecret, "rnSharedSecret"))
          throw new RESTBadRequestException(request.localize(validator.getLocaliserErrors().get("rnSharedSecret")));
      }
    }
    
    if (webServiceJ != null)
    {
      JSONObject aWebService = new JSONObject();
      aConnection.put("webService", aWebService);
      
      if (webServiceJ.has("url"))
      {
        conn.url = JSONUtils.getStringOrError(request, webServiceJ, "url", serviceName);
        aWebService.put("url", conn.url);
        if (!validator.validateServiceUrl(conn.url, "serviceUrl"))
          throw new RESTBadRequestException(request.localize(validator.getLocaliserErrors().get("serviceUrl")));
      }

      if (webServiceJ.has("useCustomRootCertificatesFlag") || conn.useTrustStore == null)
      {
        conn.useTrustStore = JSONUtils.defaultBooleanOrError(request, webServiceJ, "useCustomRootCertificatesFlag", false, serviceName);
        aWebService.put("useCustomRootCertificatesFlag", conn.useTrustStore);
      }

      if (webServiceJ.has("clientCertificateName"))
      {
        conn.privateKeyName = JSONUtils.nullableStringOrError(request, webServiceJ, "clientCertificateName", serviceName);
        aWebService.put("clientCertificateName", conn.privateKeyName);
        if (!validator.validateSSLPrivateKey(conn.privateKeyName, "clientCertificateName"))
          throw new RESTBadRequestException(request.localize(validator.getLocaliserErrors().get("clientCertificateName")));
      }

      // The web service username may be null and is not validated here; whether it is required
      // depends on wssUseType, which is checked after merging.
      if (webServiceJ.has("username"))
      {
        conn.serviceUser = JSONUtils.nullableStringOrError(request, webServiceJ, "username", serviceName);
        aWebService.put("username", conn.serviceUser);
      }

      if (webServiceJ.has("password"))
      {
        conn.servicePassword = JSONUtils.getStringOrError(request, webServiceJ, "password", serviceName);
        aWebService.put("password", "update");
        if (!validator.validateServicePassword(conn.servicePassword, "servicePassword"))
          throw new RESTBadRequestException(request.localize(validator.getLocaliserErrors().get("servicePassword")));
      }

      // An unrecognised schema version makes WebDataServiceVersion.fromString throw
      // IllegalArgumentException, which is turned into a 400 for this connection.
      if (webServiceJ.has("schemaVersion"))
      {
        try
        {
          conn.version = WebDataServiceVersion
                  .fromString(JSONUtils.getStringOrError(request, webServiceJ, "schemaVersion", serviceName)).getVersion();
          aWebService.put("schemaVersion", conn.version);
        }
        catch (IllegalArgumentException e)
        {
          throw new RESTBadRequestException(request.localize(
                  new LocalizableMessage("Web service version of connection '{0}' is not valid", new Object[] { serviceName })));
        }
      }

      // With no useWSS in the request and no current value, the default ALL is used, so wssUseType
      // always holds a parsed enum name after this block.
      if (webServiceJ.has("useWSS") || conn.wssUseType == null)
      {
        try
        {
          conn.wssUseType = WSSecurityUseType
                  .fromString(JSONUtils.defaultStringOrError(request, webServiceJ, "useWSS", WSSecurityUseType.ALL.toString(), serviceName))
                  .toString();
          aWebService.put("useWSS", conn.wssUseType);
        }
        catch (IllegalArgumentException e)
        {
          throw new RESTBadRequestException(request.localize(
                  new LocalizableMessage("Web service version of connection '{0}' is not valid", new Object[] { serviceName })));
        }
      }

      // Like the trust-store flag, a missing timestamp flag defaults to false only when no value
      // exists yet.
      if (webServiceJ.has("useWSSTimestampFlag") || conn.useWSSTimestamp == null)
      {
        conn.useWSSTimestamp = JSONUtils.defaultBooleanOrError(request, webServiceJ, "useWSSTimestampFlag", false, serviceName);
        aWebService.put("useWSSTimestampFlag", conn.useWSSTimestamp);
      }

      if (webServiceJ.has("bearerTokenName"))
      {
        conn.bearerTokenParam = JSONUtils.nullableStringOrError(request, webServiceJ, "bearerTokenName", serviceName);
        aWebService.put("bearerTokenName", conn.bearerTokenParam);
        // A null bearer token name is accepted and clears the setting; only a non-null value is
        // validated.
        if (conn.bearerTokenParam != null && !validator.validateBearerTokenParam(conn.bearerTokenParam, "bearerTokenName"))
          throw new RESTBadRequestException(request.localize(validator.getLocaliserErrors().get("bearerTokenName")));
      }

      if (webServiceJ.has("soapActionPattern"))
      {
        conn.soapActionPattern = JSONUtils.nullableStringOrError(request, webServiceJ, "soapActionPattern", serviceName);
        aWebService.put("soapActionPattern", conn.soapActionPattern);
        if (!validator.validateSOAPActionPattern(conn.soapActionPattern, "soapActionPattern"))
          throw new RESTBadRequestException(request.localize(validator.getLocaliserErrors().get("soapActionPattern")));
      }
    }
    
    // Switching an existing connection to METADATA_ONLY_SERVICE requires metadata, taken from the
    // request or kept from the stored record. That metadata is re-parsed so conn.version comes
    // from it rather than from a web service schema version.
    if (serviceTypeTransition && DataServiceType.fromString(conn.serviceType) == DataServiceType.METADATA_ONLY_SERVICE)
    {
      if (conn.metadata == null)
        throw new RESTBadRequestException(request.localize(new LocalizableMessage("Metadata service type does not contain any metadata content")));
      
      extractMetadataVersion(serviceName, conn, request);
    }
    
    // Final checks use merged values, so stored fields the request left untouched must also be
    // valid for the resulting type. For WEB_SERVICE the URL is always checked, and user and
    // password are required unless wssUseType is NONE.
    if (DataServiceType.fromString(conn.serviceType) == DataServiceType.WEB_SERVICE)
    {
      if (!validator.validateServiceUrl(conn.url, "serviceUrl"))
        throw new RESTBadRequestException(request.localize(validator.getLocaliserErrors().get("serviceUrl")));
      
      if (WSSecurityUseType.fromString(conn.wssUseType) != WSSecurityUseType.NONE)
      {
        if (!validator.validateServiceUser(conn.serviceUser, "username", false))
          throw new RESTBadRequestException(request.localize(validator.getLocaliserErrors().get("username")));
        
        if (!validator.validateServicePassword(conn.servicePassword, "password"))
          throw new RESTBadRequestException(request.localize(validator.getLocaliserErrors().get("password")));
      }
      
      if (conn.bearerTokenParam != null && !validator.validateBearerTokenParam(conn.bearerTokenParam, "bearerTokenName"))
          throw new RESTBadRequestException(request.localize(validator.getLocaliserErrors().get("bearerTokenName")));
      
      if (!validator.validateSOAPActionPattern(conn.soapActionPattern, "soapActionPattern"))
          throw new RESTBadRequestException(request.localize(validator.getLocaliserErrors().get("soapActionPattern")));
      
      // With WS-Security off, credentials and the timestamp flag are cleared after validation, so
      // stale values from a stored record are not saved with the connection.
      if (WSSecurityUseType.fromString(conn.wssUseType) == WSSecurityUseType.NONE)
      {
        conn.serviceUser = null;
        conn.servicePassword = null;
        conn.useWSSTimestamp = false;
      }
    }
    else if (DataServiceType.fromString(conn.serviceType) == DataServiceType.RIGHT_NOW)
    {
      if (!validator.validateServiceUser(conn.serviceUser, "username", false))
        throw new RESTBadRequestException(request.localize(validator.getLocaliserErrors().get("username")));

      if (conn.servicePassword != null && !validator.validateServicePassword(conn.servicePassword, "password"))
        throw new RESTBadRequestException(request.localize(validator.getLocaliserErrors().get("password")));
    }
    
    return conn;
  }
  /**
   * Parses conn.metadata and replaces it with the response text from MetadataDetails, then sets
   * conn.version from the parsed version. Any failure in parsing, including a null metadata
   * string, becomes a 400 naming the connection.
   */
  private static void extractMetadataVersion(String serviceName, ConnectionData conn, RESTRequest request)
  {
    try
    {
      MetadataDetails details = MetadataDetails.parseResponse(conn.metadata);
      conn.metadata = details.getMetadataResponse();
      conn.version = details.getVersion().toString();
    }
    catch (Exception ex)
    {
      throw new RESTBadRequestException(request.localize(new LocalizableMessage(
              "Metadata of connection '{0}' is not valid", new Object[] { serviceName })));
    }
  }
  
  /**
   * Requires at least one collection, and each name must exist in collectionSet. Repeated names
   * pass and are merged later by the TreeSet in populateDataService; for example, ["A","A"] with A
   * existing is stored as {A}.
   */
  private static List<String> validateCollections(List<String> collections, Set<String> collectionSet, RESTRequest request) throws RESTException
  {
    if (collections.isEmpty())
      throw new RESTBadRequestException(request.localize(new LocalizableMessage("At least one collection must be selected.")));
     
    for (String collName : collections)
    {
      if (!collectionSet.contains(collName))
        throw new RESTBadRequestException(request.localize(new LocalizableMessage("Collection '{0}' does not exist.", new Object[] { collName })));
    }
    
    return collections;
  }
  
  /**
   * A null new type is rejected, and so is any type outside SUPPORTED_SERVICE_TYPES. When a
   * current type exists, the type may only stay the same or swap between WEB_SERVICE and
   * METADATA_ONLY_SERVICE. For example, a stored RIGHT_NOW connection sent with a WEB_SERVICE type
   * is rejected.
   */
  private static void validateDataService(String newDataService, String currDataService, RESTRequest request) throws RESTException
  {
    if (newDataService == null)
      throw new RESTBadRequestException(request.localize(new LocalizableMessage("ServiceType must be specified")));
    
    DataServiceType newServiceType = DataServiceType.fromString(newDataService);
    if (!SUPPORTED_SERVICE_TYPES.contains(newServiceType))
      throw new RESTBadRequestException(request.localize(new LocalizableMessage("The serviceType value '{0}' is not supported.", new Object[] { newServiceType })));
    else if (currDataService != null)
    {
      DataServiceType serviceType = DataServiceType.fromString(currDataService);
      if (serviceType != newServiceType && !(serviceType == DataServiceType.WEB_SERVICE && newServiceType == DataServiceType.METADATA_ONLY_SERVICE) && !(serviceType == DataServiceType.METADATA_ONLY_SERVICE && newServiceType == DataServiceType.WEB_SERVICE))
        throw new RESTBadRequestException(request.localize(new LocalizableMessage("A connection type can change from 'web service' to 'metadata only' or vice versa.")));
    }
  }
  
  /**
   * Runs in two passes. The first only checks conflicts, so a batch with any conflict saves
   * nothing. At most one RIGHT_NOW connection is allowed per batch, none may already exist, and no
   * name may already be taken. The second pass saves each connection with its own audit. A failure
   * there stops the loop, but connections saved earlier in the batch are not undone here. The
   * response is 201 plus a ranged GET of the created names.
   */
  private void createConnections(List<ConnectionData> conns, RESTRequest request, Audits audits, 
          Map<String, JSONObject> aConnectionByName)
          throws Exception
  {
    final PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
    String serviceCloudName = null;
    for (ConnectionData connD : conns)
    {
      if (DataServiceType.fromString(connD.serviceType) == DataServiceType.RIGHT_NOW)
      {
        if ( serviceCloudName != null )
          throw request.getRESTException(new RESTConflictException(request.localize(new LocalizableMessage("DataService {0} adds more than one ServiceCloud service", new Object[] { connD.serviceName }))));
        serviceCloudName = connD.serviceName;
      }
        
      // Looks the name up without a permission context, so a name the caller cannot see still
      // counts as taken.
      DataService ds = dataServiceService._getByName(connD.serviceName);
      if (ds != null)
      {
        throw request.getRESTException(new RESTConflictException(request.localize(new LocalizableMessage("DataService {0} already exists", new Object[] { connD.serviceName }))));
      } 
    }
    
    if (serviceCloudName != null)
    {
      DataService serviceCloudConnection = dataServiceService._getByType(DataServiceType.RIGHT_NOW);
      
      if (serviceCloudConnection != null)
        throw request.getRESTException(new RESTConflictException(request.localize(new LocalizableMessage("DataService {0} adds more than one ServiceCloud service", new Object[] { serviceCloudName }))));
    }
    
    final ArrayList<String> ids = new ArrayList<String>(conns.size());
    
    for (ConnectionData connD : conns)
    {
      DataService dataService = populateDataService(connD);
      
      JSONObject aConnection = aConnectionByName.get(connD.serviceName);
      
      final Audit audit = audits.add(new Audit(String.format("Created connection '%s'", connD.serviceName), String.format("Cannot create connection '%s'", connD.serviceName),
          AuditObjectType.CONNECTION, AuditOperation.CREATE));
      audit.overrideDetails(aConnection);
      
      try
      {
        // Password and secrets are not part of the DataService passed to addService; they are
        // written afterwards using the id it returns, and only when non-null.
        final int dsId = dataServiceService.addService(dataService, ctx);
        audit.setObjectID(dsId);

        if (connD.servicePassword != null)
          dataServiceService.updatePassword(dsId, connD.servicePassword, ctx);

        if (connD.sharedSecret != null)
          dataServiceService.updateSharedSecret(dsId, connD.sharedSecret, ctx);

        if (connD.rnSharedSecret != null)
          dataServiceService.updateRNSharedSecret(dsId, connD.rnSharedSecret, ctx);

        // The cache is refreshed after the secret updates so the cached copy includes them.
        dataServiceService._replaceDataServiceCache(dsId);
        
        audit.setSuccess();
      }
      catch (HubRuntimeException e)
      {
        audit.setFail(e.getMessage());
        throw request.getRESTException(new RESTInternalServerException(request.localize(
                new LocalizableMessage("Error creating connection {0}: {1}", new Object[] { connD.serviceName, e.getMessage() }))));
      }
      ids.add(connD.serviceName);
    }
    request.setResponseCode(RESTRequest.ResponseCode.CREATED);
    
    // A read audit is added before the ranged GET so failures while reading the created
    // connections are recorded separately from the create audits.
    audits.add(new Audit("", "Cannot read one ore more created connections", 
        AuditObjectType.CONNECTION, AuditOperation.READ));
    try
    {
      dispatchGetOnRange(ids.toArray(EMPTY_STRING), request);
    }
    finally
    {
      // The Audits list is put back on the request whether or not the ranged GET throws.
      request.setAudit(audits);
    }
  }
  
  /**
   * PUT counterpart of createConnections, with the same conflict checks first and saving second.
   * Connections found by the earlier name lookup carry an id and are updated; the rest are added.
   * The response code is left unchanged here, unlike the 201 set after POST.
   */
  private void replaceOrCreateConnections(List<ConnectionData> conns, RESTRequest request, Audits audits, 
          Map<String, JSONObject> aConnectionByName)
          throws Exception
  {
    final PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
    String serviceCloudName = null;
    Integer serviceCloudId = null;
    
    for (ConnectionData connD : conns)
    {
      if (DataServiceType.fromString(connD.serviceType) == DataServiceType.RIGHT_NOW)
      {
        if (serviceCloudName == null)
        {
          serviceCloudName = connD.serviceName;
          serviceCloudId   = connD.serviceId;
        }
        else
          throw request.getRESTException(new RESTConflictException(request.localize(new LocalizableMessage("DataService {0} adds more than one ServiceCloud service", new Object[] { connD.serviceName }))));
      }
        
    }
    // A RIGHT_NOW connection that already has an id is an existing record being replaced, so no
    // further check is needed. A new one conflicts with any stored RIGHT_NOW connection. For
    // example, with "X" stored, a PUT adding a new RIGHT_NOW "Y" gets 409, while a PUT of "X"
    // itself passes.
    if (serviceCloudName != null && serviceCloudId == null)
    {
      DataService serviceCloudConnection = dataServiceService._getByType(DataServiceType.RIGHT_NOW);
        
      if (serviceCloudConnection != null)
        throw request.getRESTException(new RESTConflictException(request.localize(new LocalizableMessage("DataService {0} adds more than one ServiceCloud service", new Object[] { serviceCloudName }))));
    }

    final ArrayList<String> ids = new ArrayList<String>(conns.size());
    
    for (ConnectionData connD : conns)
    {
      DataService dataService = populateDataService(connD);
      JSONObject aConnection = aConnectionByName.get(connD.serviceName);
      
      // A non-null id means the connection came from a stored record during parsing, so it is
      // replaced; otherwise it is added as in createConnections.
      if (dataService.getId() != null)
      {
        final Audit audit = audits.add(new Audit(String.format("Replaced existing connection '%s'", dataService.getName()), String.format("Cannot replace existing connection '%s'", dataService.getName()),
            AuditObjectType.CONNECTION, AuditOperation.UPDATE));
        audit.setObjectID(dataService.getId());
        audit.overrideDetails(aConnection);
        
        LOG.info("Replacing existing connection " + dataService.getName());
        try
        {
          // The merged collection names are passed explicitly along with the service.
          dataServiceService.updateDataService(dataService, false, null, false, null, dataService
                  .getCollectionNames(), ctx);

          if (connD.servicePassword != null)
            dataServiceService.updatePassword(dataService.getId(), connD.servicePassword, ctx);

          if (connD.sharedSecret != null)
            dataServiceService.updateSharedSecret(dataService.getId(), connD.sharedSecret, ctx);

          if (connD.rnSharedSecret != null)
            dataServiceService.updateRNSharedSecret(dataService.getId(), connD.rnSharedSecret, ctx);
          dataServiceService._replaceDataServiceCache(dataService.getId());
          audit.setSuccess();
        }
        catch (HubRuntimeException e)
        {
          audit.setFail(e.getMessage());
          throw request.getRESTException(new RESTInternalServerException(request.localize(
                  new LocalizableMessage("Error replacing connection {0}: {1}", new Object[] { connD.serviceName, e.getMessage() }))));
        }
      }
      else
      {
        final Audit audit = audits.add(new Audit(String.format("Created connection '%s'", connD.serviceName), String.format("Cannot create connection '%s'", connD.serviceName),
            AuditObjectType.CONNECTION, AuditOperation.CREATE));
        audit.overrideDetails(aConnection);
        
        try
        {
          final int dsId = dataServiceService.addService(dataService, ctx);
          audit.setObjectID(dsId);

          if (connD.servicePassword != null)
            dataServiceService.updatePassword(dsId, connD.servicePassword, ctx);

          if (connD.sharedSecret != null)
            dataServiceService.updateSharedSecret(dsId, connD.sharedSecret, ctx);
          
          if (connD.rnSharedSecret != null)
            dataServiceService.updateRNSharedSecret(dsId, connD.rnSharedSecret, ctx);

          dataServiceService._replaceDataServiceCache(dsId);
          
          audit.setSuccess();
        }
        catch (HubRuntimeException e)
        {
          audit.setFail(e.getMessage());
          throw request.getRESTException(new RESTInternalServerException(request.localize(
                  new LocalizableMessage("Error creating connection {0}: {1}", new Object[] { connD.serviceName, e.getMessage() }))));
        }
      }
      
   
      ids.add(connD.serviceName);
    }
        
    
    audits.add(new Audit("", "Cannot read one or more created or replaced connections", 
        AuditObjectType.CONNECTION, AuditOperation.READ));
    try
    {
      dispatchGetOnRange(ids.toArray(EMPTY_STRING), request);
    }
    finally
    {
      request.setAudit(audits);
    }
  }
  
  /**
   * Saves a single already-merged ConnectionData for an existing connection and gives 400 when it
   * has no id. Before each secret update, the audit's failure message is changed to name that
   * step, so a later failure says which part failed. The audit is marked failed only once the main
   * update has succeeded; a failure in updateDataService itself is only converted and thrown.
   * Success is not set here.
   */
  static void updateConnections(DataServiceService dataServiceService, ConnectionData connD, RESTRequest request, Audit audit)
          throws Exception
  {
    final PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
    DataService dataService = populateDataService(connD);
    boolean hasChanges = false;
    
    String name = dataService.getName();
    if (dataService.getId() == null)
      throw request.getRESTException(new RESTBadRequestException(request.localize(new LocalizableMessage("Connection {0} cannot be updated because it doesn't exist.", new Object[] { name }))));
    
    try
    {
      dataServiceService.updateDataService(dataService, false, null, false, null, dataService.getCollectionNames(), ctx);
      hasChanges = true;
      
      if (connD.servicePassword != null)
      {
        audit.overrideNegativeMessage(String.format("Cannot update password of updated connection '%s'", name));
        dataServiceService.updatePassword(dataService.getId(), connD.servicePassword, ctx);
      }
      
      if (connD.sharedSecret != null)
      {
        audit.overrideNegativeMessage(String.format("Cannot update shared secret of updated connection '%s'", name));
        dataServiceService.updateSharedSecret(dataService.getId(), connD.sharedSecret, ctx);

      }
      
      if (connD.rnSharedSecret != null)
      {
        audit.overrideNegativeMessage(String.format("Cannot update rightnow shared secret of updated connection '%s'", name));
        dataServiceService.updateRNSharedSecret(dataService.getId(), connD.rnSharedSecret, ctx);

      }
      dataServiceService._replaceDataServiceCache(dataService.getId());
    }
    catch (HubRuntimeException e)
    {
      if (hasChanges)
        audit.setFail(e.getMessage());
      throw request.getRESTException(new RESTInternalServerException(request.localize(
              new LocalizableMessage("Error updating connection {0}: {1}", new Object[] { connD.serviceName, e.getMessage() }))));
    }
  }
  
  /**
   * Copies a stored DataService into ConnectionData, or returns the defaults when there is none.
   * Type and WS-Security values go through String.valueOf, so a null enum becomes the text "null".
   * If the password or either secret cannot be decoded, it stays null: it is then not rewritten,
   * and type rules that require it need the request to supply it.
   */
  private static ConnectionData populateConnectionData(DataService ds)
  {
    final ConnectionData data;
    
    if (ds != null)
    {
      data = new ConnectionData();
      data.serviceId = ds.getId();
      data.serviceName = ds.getName();
      data.serviceType = String.valueOf(ds.getType());
      data.lastUpdated = ds.getLastUpdated();
      data.status = ds.getStatus();
      data.collections = new ArrayList<String>(ds.getCollectionNames());
      data.metadata = ds.getMetadata();
      data.url = ds.getUrl();
      data.useTrustStore = ds.useTrustStore();
      data.privateKeyName = ds.getSSLPrivateKeyName();
      data.serviceUser = ds.getServiceUser();
      try
      {
        data.servicePassword = ds.getDecodedServicePassword();
      }
      catch (HubRuntimeException e)
      {
        // If the stored password cannot be decoded, leave it unset
      }
      
      data.cxSiteName = ds.getCxSiteName();
      // Both secrets share one try block, so if the first cannot be decoded, the second is left
      // unset as well.
      try
      {
        data.sharedSecret = ds.getDecodedSharedSecret();
        data.rnSharedSecret = ds.getDecodedRNSharedSecret();
      }
      catch (HubRuntimeException e)
      {
        // If the stored secrets cannot be decoded, leave them unset
      }
      data.version = (ds.getVersion() == null ? null : ds.getVersion().toString());
      data.wssUseType = String.valueOf(ds.getWssUseType());
      data.useWSSTimestamp = ds.isUseWSSTimestamp();
      
      data.bearerTokenParam = ds.getBearerTokenParam();
      data.soapActionPattern = ds.getSOAPActionPattern();
    }
    else 
    {
      data = ConnectionData.defaultData();
    }
    
    return data;
  }
  
  /**
   * Builds a DataService from merged data, with the id-bearing constructor for existing records
   * and the other for new ones. Password and secrets are not passed here; the callers store them
   * separately after saving. Collection names go through a TreeSet, so they are saved sorted and
   * without repeats.
   */
  private static DataService populateDataService(ConnectionData conn)
  {
    DataService ds;
    
    if (conn.serviceId == null)
    {
      ds = new DataService(
        conn.serviceName,
        DataServiceType.fromString(conn.serviceType),
        WebDataServiceVersion.fromString(conn.version),
        conn.serviceUser,
        conn.url,
        conn.cxSiteName,
        conn.soapActionPattern,
        conn.bearerTokenParam,
        null,
        WSSecurityUseType.fromString(conn.wssUseType),
        conn.useWSSTimestamp,
        conn.status,
        conn.metadata,
        conn.useTrustStore,
        conn.privateKeyName);
    }
    else
    {
      ds = new DataService(
        conn.serviceId,
        conn.serviceName,
        DataServiceType.fromString(conn.serviceType),
        WebDataServiceVersion.fromString(conn.version),
        conn.serviceUser,
        conn.url,
        conn.cxSiteName,
        conn.soapActionPattern,
        conn.bearerTokenParam,
        null,
        WSSecurityUseType.fromString(conn.wssUseType),
        conn.useWSSTimestamp,
        conn.status,
        conn.metadata,
        conn.useTrustStore,
        conn.privateKeyName);
    }
    ds.setCollectionNames(new TreeSet<String>(conn.collections));
    return ds;
  }
  
  /**
   * Mutable holder for one connection while it is merged and validated. Enum values are kept as
   * strings and parsed with fromString when written. The Boolean fields use wrappers so that null
   * can mean "not set yet", which triggers the defaults in getDataServiceFromJSON.
   */
  protected static final class ConnectionData {
    Integer      serviceId;
    String       serviceName;
    String       serviceType;
    Date         lastUpdated;
    Integer      status;
    List<String> collections;
    String       metadata;
    String       url;
    Boolean      useTrustStore;
    String       privateKeyName;
    String       serviceUser;
    String       servicePassword;
    String       cxSiteName;
    String       sharedSecret;
    String       rnSharedSecret;
    String       version;
    String       wssUseType;
    Boolean      useWSSTimestamp;
    String       bearerTokenParam;
    String       soapActionPattern;

    /**
     * Lists every field except serviceId.
     */
    @Override
    public String toString() {
      return "ConnectionData { "
              + "serviceName='" + serviceName + '\''
              + ", serviceType='" + serviceType + '\''
              + ", lastUpdated=" + lastUpdated
              + ", status=" + status
              + ", collections=" + collections
              + ", metadata='" + metadata + '\''
              + ", url='" + url + '\''
              + ", useTrustStore=" + useTrustStore
              + ", privateKeyName=" + privateKeyName
              + "', serviceUser='" + serviceUser + '\''
              + ", servicePassword='" + servicePassword + '\''
              + ", cxSiteName='" + cxSiteName + '\''
              + ", sharedSecret='" + sharedSecret + '\''
              + ", rnSharedSecret='" + rnSharedSecret + '\''
              + ", version='" + version + '\''
              + ", wssUseType='" + wssUseType + '\''
              + ", useWSSTimestamp=" + useWSSTimestamp
              + ", bearerTokenParam='" + bearerTokenParam + '\''
              + ", soapActionPattern='" + soapActionPattern + '\''
              + " }";
    }

    /**
     * Starting values for a connection with no stored record. serviceType, collections, metadata,
     * version and all credentials stay null until the request sets them.
     */
    public static ConnectionData defaultData()
    {
      final ConnectionData data = new ConnectionData();
      data.url = "";
      data.useTrustStore = false;
      data.useWSSTimestamp = false;
      data.wssUseType = WSSecurityUseType.ALL.toString();
      data.status = 0;
      return data;
    }
  }
}
