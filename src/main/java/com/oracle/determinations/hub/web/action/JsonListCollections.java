/*
 * Lists every collection visible to a logged-in user, sorted by name, with the names of the data
 * services, projects and deployments in each. Collections are keyed by name in a sorted map whose
 * key set drives three bulk lookups in the collection service. Project names are fetched only when
 * the repository feature is enabled; otherwise an empty map is used. For each collection the
 * response carries its id, name and enabled flag, and for each related kind both a comma-joined
 * string and an array of names.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.model.AuthenticationToken;
import com.oracle.determinations.hub.model.HubCollection;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.service.ConfigPropertyService;
import com.oracle.determinations.hub.service.HubCollectionService;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.util.JSONUtil;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.util.json.JSONWriter;
import com.oracle.determinations.util.text.StringUtils;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * action for listing collections
 *
 */
public final class JsonListCollections extends JsonAction
{
  private static final Logger log = LogManager.getLogger(JsonListCollections.class);
  
  /** collection service */
  private final HubCollectionService collService;
  /** config property service */
  private final ConfigPropertyService configService;
  /** audit trail: current audit */
  private final Audit audit;

  /**
   * Instantiates a JsonListCollections
   */
  public JsonListCollections()
  {
    this.collService = ServiceLocator.getInstance().getHubCollectionService();
    this.configService = ServiceLocator.getInstance().getConfigPropertyService();
    this.audit = new Audit("Read all collections", "Cannot read all collections", AuditObjectType.COLLECTION, AuditOperation.READ);
    setAudit(audit);
  }

  @Override
  public void submit() throws ServletException, IOException
  {
    AuthenticationToken auth = WebUtil.getAuthenticationToken(getRequest());
    PermissionContext ctx = new PermissionContext(auth, null);
    // Set before the login check so a rejected caller is still audited.
    audit.setAuthentication(auth);
    
    HttpServletResponse response = getResponse();
    try
    {
      assertLoggedIn(ctx);
      
      // Decides below whether project names are fetched at all.
      boolean reposEnabled = configService._getHubFeatureSet().isEnabledRepository();
      List<HubCollection> allCollections = collService.getAllCollections(false, ctx);
      // Only the key set of this sorted map is passed to the lookups below, so the related-name
      // maps are keyed by collection name.
      Map<String, HubCollection> allCollectionNames = filterCollectionNames(allCollections);
      Map<String, List<String>> dataServicesMap = collService.getDataServiceNamesByCollection(allCollectionNames.keySet(), ctx);
      // Stays empty when repositories are disabled, so every collection then gets an empty
      // Projects string and an empty ProjectNames array.
      Map<String, List<String>> projectsMap = new HashMap<>();
      
      if(reposEnabled) {
        projectsMap = collService.getProjectNamesByCollection(allCollectionNames.keySet(), ctx);
      }
      
      Map<String, List<String>> deploymentsMap = collService.getDeploymentNamesByCollection(allCollectionNames.keySet(), ctx);
      
      
      try (JSONWriter writer = JSONUtil.createJSONSuccessWriter(response))
      {
        writer.object();
        writer.key("AllCollections");
        writer.array();
        // Iteration follows the TreeMap's key order, so the array comes out sorted by collection
        // name.
        for (Map.Entry<String, HubCollection> entry: allCollectionNames.entrySet())
        {
          String collName = entry.getKey();
          writer.object();
          writer.key("CollectionId").value(entry.getValue().getId());
          writer.key("CollectionName").value(collName);
          // Enabled is true only for the STATUS_ENABLED value; every other status is reported as
          // false.
          writer.key("Enabled").value(entry.getValue().getStatus() == HubCollection.STATUS_ENABLED);
          
          writeEntries(dataServicesMap, collName, writer, "DataServices", "DataServiceNames");
          writeEntries(projectsMap, collName, writer, "Projects", "ProjectNames");
          writeEntries(deploymentsMap, collName, writer, "Deployments", "DeploymentNames");
          
          writer.endObject();
        }
        writer.endArray();
        writer.endObject();
      }
      // Reached only after the whole response has been written without an exception.
      audit.setSuccess();
    }
    catch(HubPermissionException ex)
    {
        audit.setFail(ex);
        log.error("Failed to retrieve user list", ex);
        handlePermissionsException(ex);
    }
    catch(Exception ex)
    {
        log.error(ex.getMessage(), ex);
        handleException(ex);
    }
  }
  
  /**
   * Writes two keys for one kind of related item: key holds the names joined with ", " and
   * arrayKey holds the same names as an array. For example ["A", "B"] gives "A, B" and ["A", "B"].
   * A collection missing from entryMap gets an empty string and an empty array, so every
   * collection object has the same shape.
   */
  private static void writeEntries(Map<String, List<String>> entryMap, String collName, JSONWriter writer, String key, String arrayKey) {
    List<String> entryList = entryMap.get(collName);
    writer.key(key);
    if(entryList != null) {
      String projects = StringUtils.join(entryList, ", ");
      writer.value(projects);
    } else {
      writer.value("");
    }
    writer.key(arrayKey);
    writer.array();
    if(entryList != null) {
      writer.values(entryList);
    }
    writer.endArray();
  }
  
  /**
   * Keys collections by name in a TreeMap, so iteration follows natural String order, which is
   * case-sensitive with uppercase before lowercase. Collections sharing a name collapse to one
   * entry, and the later one in the input wins.
   */
  private static Map<String, HubCollection> filterCollectionNames(Collection<HubCollection> collections)
  {
    //sort them
    Map<String, HubCollection> names = new TreeMap<>();
    for (HubCollection coll : collections)
    {
      names.put(coll.getName(), coll);
    }
    return names;
  }
}
