/*
 * Answers GET on the collections-basic resource with one entry per hub collection whose deployment
 * channels the caller may view. Each entry lists the collection's name, the permission keywords
 * the caller holds in it, the data services assigned to it and its channel names. The static
 * descriptor and property constants define the response shape. getPropertyValue fills the only
 * populated property, the collections array, using the permission, data service and deployment
 * services from the ServiceLocator and the caller's PermissionContext. Nothing is kept between
 * requests; the only instance state is the API version used to name channels.
 */
package com.oracle.determinations.hub.web.rest;

import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.model.DataService;
import com.oracle.determinations.hub.model.DeploymentChannel;
import com.oracle.determinations.hub.model.HubCollectionMember;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.service.DataServiceService;
import com.oracle.determinations.hub.service.DeploymentService;
import com.oracle.determinations.hub.service.PermissionService;
import com.oracle.determinations.hub.service.SecuredOperation;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.hub.web.OPAHubRESTServlet;
import com.oracle.determinations.web.rest.BasicArrayProperty;
import com.oracle.determinations.web.rest.BasicProperty;
import com.oracle.determinations.web.rest.ObjectArrayProperty;
import com.oracle.determinations.web.rest.ObjectProperty;
import com.oracle.determinations.web.rest.ObjectValue;
import com.oracle.determinations.web.rest.Property;
import com.oracle.determinations.web.rest.Property.Type;
import com.oracle.determinations.web.rest.RESTRequest;
import com.oracle.determinations.web.rest.RESTRequest.Method;
import com.oracle.determinations.web.rest.Resource;
import com.oracle.determinations.web.rest.ResponseUtils;
import com.oracle.determinations.web.rest.SingularResource;
import com.oracle.determinations.web.rest.SingularResourceDescriptor;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CollectionsBasicV12_2_12 extends SingularResource {

  static final String COLLECTIONS_BASIC = "collections-basic";

  /**
   * Declares only a 200 response for GET, the single method DESCRIPTOR allows.
   */
  static final Map<Method, Map<String, String>> RESPONSES =
      ResponseUtils.blankResponsesMethods().addResponseCodes(Method.GET, 200).build();

  private static final String RESOURCE_DESCRIPTION = "Get basic Collections information for a Intelligent Advisor Hub." + 
      "<p>See the Add or edit a collection page of the Permissions section in the Project Administrator Guide for more information.</p>";

  static final SingularResourceDescriptor DESCRIPTOR =
      new SingularResourceDescriptor(COLLECTIONS_BASIC, COLLECTIONS_BASIC, RESOURCE_DESCRIPTION, null, null, "collections", EnumSet.of(Method.GET), RESPONSES);

  /**
   * The collections array is the descriptor's only top-level property, and each element is an
   * object with the four properties declared below. Their getName values are also the keys
   * getPropertyValue uses when it builds each element.
   */
  static final ObjectArrayProperty COLLECTION_ARRAY =
      DESCRIPTOR.addObjectArrayProperty("collections", "collection-instance");
  static final ObjectProperty COLLECTION_OBJECT = COLLECTION_ARRAY.getObjectProperty();
  static final BasicProperty COLLECTION_NAME = COLLECTION_OBJECT.addBasicProperty("name", Type.STRING);
  static final BasicArrayProperty PERMISSIONS_ARRAY = COLLECTION_OBJECT.addBasicArrayProperty("permissions", Type.STRING);
  static final BasicArrayProperty DATA_SERVICES_ARRAY = COLLECTION_OBJECT.addBasicArrayProperty("data-services", Type.STRING);
  static final BasicArrayProperty CHANNELS_ARRAY = COLLECTION_OBJECT.addBasicArrayProperty("channels", Type.STRING);
  
  // -------------------------------
  // permissions string and keywords 
  // -------------------------------

  static final String ACTIVATE_DEPLOYMENTS = "activate-deployment";
  /**
   * Each of these keywords goes into a collection's permissions array when the caller holds the
   * SecuredOperation of the matching name for that collection. They are response values, so
   * renaming one changes the API output.
   */
  static final String CREATE_PROJECT_VERSION = "create-version";
  static final String CREATE_DEPLOYMENT_SNAPSHOT = "create-snapshot";
  static final String SET_DEPLOYMENT_CHANNELS = "set-channels";
  static final String SET_DEPLOYMENT_LEGACY_MODE = "set-legacy-mode";
  static final String EDIT_PROJECT = "edit-project";

  
  /**
   * Passed to DeploymentResource.getChannelName to turn each DeploymentChannel into a name; a
   * channel with no name under this version is left out.
   */
  private APIVersion apiVersion;

  public CollectionsBasicV12_2_12(Resource parent, APIVersion apiVersion) {
    super(COLLECTIONS_BASIC, parent);
    this.apiVersion = apiVersion;
  }

  /**
   * @return the root resource descriptor
   */
  @Override
  protected SingularResourceDescriptor getResourceDescriptor() {
    return DESCRIPTOR;
  }

  @Override
  protected Object getPropertyValue(Property property, RESTRequest request) {

  	// Only the collections array is computed here; every other property, including the nested
  	// ones, yields null from this method.
  	if (property != COLLECTION_ARRAY) return null;
  	
    try {
      PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
      
      PermissionService permissionService = ServiceLocator.getInstance().getPermissionService();
      DataServiceService dsService = ServiceLocator.getInstance().getDataServiceService();
      DeploymentService depService = ServiceLocator.getInstance().getDeploymentService();
      
      // Fails the whole request if the caller may not view deployment channels at all, so no
      // partial list is returned.
      permissionService.assertPermission(ctx, SecuredOperation.VIEW_DEPLOYMENT_CHANNELS);
      
      String opmVersion = WebUtil.getOPMVersionFromUserAgent(request.getHttpRequest());
      // Data services are read with the internal system context rather than the caller's, with the
      // OPM version taken from the User-Agent header. They are then matched to each collection by
      // name further down.
      List<DataService> dataServiceList = dsService.getAll(PermissionContext.getInternalSystemPermissionContext(),opmVersion);

      // Get the list of channels for the collections user has permission to see channels
      List<String> collectionNames = ctx.getUserRoles().getHubCollections();
      // This is a HashMap, so the response lists collections in its key iteration order, not the
      // order of the user's role collections.
      Map<String, EnumSet<DeploymentChannel>> channels = new HashMap<String, EnumSet<DeploymentChannel>>();
      for (String collectionName : collectionNames) {
        try {
          // A collection is kept only if this call succeeds. For example, with collections A and B
          // where B throws HubPermissionException, the response lists A alone.
          channels.put(collectionName, depService.getDeploymentChannelsForCollection(collectionName, ctx));
        } catch (HubPermissionException hpe) {
          // no channels for this collection can be seen by this user - just skip this one
        }
      }
      
      List<ObjectValue> collections = new ArrayList<ObjectValue>(channels.size());
      
      for (final String name : channels.keySet()) {
        
        // The capacity is only a hint; up to six keywords can be added.
        List<String> permissions = new ArrayList<String>(5);

        // pretend we have an actual collection member so we can use PermissionService with them
        HubCollectionMember m = new HubCollectionMember() {
          @Override
          public Set<String> getCollectionNames() {
            // Reports exactly the one collection being built, so each hasPermissionForTarget call
            // below is judged against that collection alone.
            HashSet<String> c = new HashSet<String>(1);
            c.add(name);
            return c;
          }
        };
        
        // The checks run in a fixed order, so the array lists keywords in test order, e.g.
        // [activate-deployment, edit-project] for a caller holding just those two.
        if (permissionService.hasPermissionForTarget(ctx, SecuredOperation.ACTIVATE_DEPLOYMENT, m))
          permissions.add(ACTIVATE_DEPLOYMENTS);

        if (permissionService.hasPermissionForTarget(ctx, SecuredOperation.CREATE_PROJECT_VERSION, m))
          permissions.add(CREATE_PROJECT_VERSION);

        if (permissionService.hasPermissionForTarget(ctx, SecuredOperation.CREATE_DEPLOYMENT_SNAPSHOT, m))
          permissions.add(CREATE_DEPLOYMENT_SNAPSHOT);

        if (permissionService.hasPermissionForTarget(ctx, SecuredOperation.SET_DEPLOYMENT_CHANNELS, m))
          permissions.add(SET_DEPLOYMENT_CHANNELS);

        if (permissionService.hasPermissionForTarget(ctx, SecuredOperation.SET_DEPLOYMENT_LEGACY_MODE, m))
          permissions.add(SET_DEPLOYMENT_LEGACY_MODE);

        if (permissionService.hasPermissionForTarget(ctx, SecuredOperation.EDIT_PROJECT, m))
          permissions.add(EDIT_PROJECT);

        List<String> dsNames = new ArrayList<String>();
        
        // A data service assigned to several collections appears under each of them.
        for (DataService ds : dataServiceList) {
          if (ds.getCollectionNames().contains(name)) {
            dsNames.add(ds.getName());
          }
        }
        
        List<String> channelNames = new ArrayList<String>(channels.size());
        // Iterates the EnumSet in enum declaration order.
        for (DeploymentChannel channel : channels.get(name))
          if (DeploymentResource.getChannelName(apiVersion, channel) != null)
            channelNames.add(DeploymentResource.getChannelName(apiVersion, channel));
        
        ObjectValue collObj = new ObjectValue();
        collObj.addValue(COLLECTION_NAME.getName(), name);
        collObj.addValue(PERMISSIONS_ARRAY.getName(), permissions);
        collObj.addValue(DATA_SERVICES_ARRAY.getName(), dsNames);
        collObj.addValue(CHANNELS_ARRAY.getName(), channelNames);

        collections.add(collObj);
      }
      
      return collections;
      
    }
    
    catch (Exception ex) {
      // Any failure, including the permission assertion above, is rethrown as the exception built
      // by the request.
      throw request.getRESTException(ex);
    }
  }

  @Override
  protected boolean hideProperty(Property property) {
    return false;
  }

  @Override
  protected Resource getSubResourceInstance(String subResourceName, RESTRequest request) {
    // The resource has no children, so every sub-resource name resolves to null.
    return null;
  }
}
