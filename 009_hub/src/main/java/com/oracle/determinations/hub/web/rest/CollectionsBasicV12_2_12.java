/*
 * Serves a read-only GET resource that lists, for each hub collection named in the caller's roles,
 * the collection name, the operations the caller may perform on it, its data services and its
 * deployment channel names. The static descriptor and property constants define the shape of the
 * response. getPropertyValue builds the whole array in one pass. It first checks that the caller
 * may view deployment channels, loads every data service once, and collects channels per
 * collection. For each collection it then tests six operations against a stand-alone collection
 * member, matches data services by collection name, and maps channels to names through
 * DeploymentResource using the stored apiVersion. Any exception is turned into the request's REST
 * exception, so no partial list is returned.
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
import com.oracle.determinations.web.rest.RESTRequest;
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
  
  // basic information about collections
  static final String COLLECTIONS_BASIC = "collections-basic";
  
  // response codes
  static final Map<RESTRequest.Method, Map<String, String>> RESPONSES =
      ResponseUtils.blankResponsesMethods().addResponseCodes(RESTRequest.Method.GET,
                                                             new int[]{200}).build();
  
  // resource description
  private static final String RESOURCE_DESCRIPTION =
      "Get basic Collections information for a Policy Automation Hub.<p>See the " +
      "Add or edit a collection page of the Permissions section in the Project " +
      "Administrator Guide for more information.</p>";

  // descriptor
  static final SingularResourceDescriptor DESCRIPTOR = 
    new SingularResourceDescriptor(COLLECTIONS_BASIC, 
                                   COLLECTIONS_BASIC, 
                                   RESOURCE_DESCRIPTION, 
                                   null, 
                                   null,
                                   "collections", 
                                   EnumSet.of(RESTRequest.Method.GET),
                                   RESPONSES);

  /**
   * This array is the only property that getPropertyValue fills in. Its element object and the
   * four child properties added below supply the keys used when each collection object is built.
   */
  static final ObjectArrayProperty COLLECTION_ARRAY = 
    DESCRIPTOR.addObjectArrayProperty("collections", 
                                      "collection-instance");
  static final ObjectProperty COLLECTION_OBJECT = COLLECTION_ARRAY.getObjectProperty();
  static final BasicProperty COLLECTION_NAME = 
    COLLECTION_OBJECT.addBasicProperty("name", Property.Type.STRING);
  static final BasicArrayProperty PERMISSIONS_ARRAY = 
    COLLECTION_OBJECT.addBasicArrayProperty("permissions", 
                                            Property.Type.STRING);
  static final BasicArrayProperty DATA_SERVICES_ARRAY = 
    COLLECTION_OBJECT.addBasicArrayProperty("data-services", 
                                            Property.Type.STRING);
  static final BasicArrayProperty CHANNELS_ARRAY = 
    COLLECTION_OBJECT.addBasicArrayProperty("channels", 
                                            Property.Type.STRING);

  /**
   * These six strings are the possible entries of each collection's permissions array. Each one is
   * added only when its matching SecuredOperation check passes, and they are added in the order
   * the checks run.
   */
  static final String ACTIVATE_DEPLOYMENTS = "activate-deployment";
  static final String CREATE_PROJECT_VERSION = "create-version";
  static final String CREATE_DEPLOYMENT_SNAPSHOT = "create-snapshot";
  static final String SET_DEPLOYMENT_CHANNELS = "set-channels";
  static final String SET_DEPLOYMENT_LEGACY_MODE = "set-legacy-mode";
  static final String EDIT_PROJECT = "edit-project";
  
  /**
   * Passed to DeploymentResource.get12_2_12ChannelName for every channel, so it decides which name
   * each channel gets and whether the channel is reported at all.
   */
  private APIVersion apiVersion;

  /**
   * Constructor
   * @param parent
   * @param apiVersion
   */
  public CollectionsBasicV12_2_12(Resource parent, APIVersion apiVersion) {
    super(COLLECTIONS_BASIC, parent);
    this.apiVersion = apiVersion;
  }

  /**
   * Implementation to provide resource descriptor
   */
  @Override
  protected SingularResourceDescriptor getResourceDescriptor() {
    return DESCRIPTOR;
  }

  /**
   * Implementation to provide property values
   */
  protected Object getPropertyValue(Property property, RESTRequest request) {
    // Only the top-level collections array is computed here. Every other property gets null,
    // because the nested values are set directly on each ObjectValue.
    if (property != COLLECTION_ARRAY) {
      return null;
    }

    try {
      // The caller's context drives the channel lookups and every permission check. The data
      // service lookup below does not use it.
      PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
      PermissionService permissionService =
        ServiceLocator.getInstance().getPermissionService();
      DataServiceService dsService = 
        ServiceLocator.getInstance().getDataServiceService();
      DeploymentService depService =
        ServiceLocator.getInstance().getDeploymentService();
      
      // user requires the ability to view channel information to view the
      // project collection information
      permissionService.assertPermission(ctx, 
                                         SecuredOperation.VIEW_DEPLOYMENT_CHANNELS);

      // This may change if user agent changed in the future
      String opmVersion = WebUtil.getOPMVersionFromUserAgent(request.getHttpRequest());
      
      // All data services are read once under the internal system context rather than the
      // caller's, so this list is not narrowed by the caller's permissions. The version taken from
      // the user agent is passed along, and the list is filtered per collection further down.
      List<DataService> dataServiceList =
        dsService.getAll(PermissionContext.getInternalSystemPermissionContext(),
                         opmVersion);

      // want collection names this user has access to
      List<String> collectionNames = ctx.getUserRoles().getHubCollections();
      // Keyed by collection name, so a name repeated in the roles produces one entry. The output
      // order follows HashMap iteration, not the order of the roles.
      Map<String, EnumSet<DeploymentChannel>> channels = new HashMap();
      for (String collectionName : collectionNames) {
        // A collection whose channel lookup throws HubPermissionException gets no map entry and so
        // is left out of the response. Any other exception reaches the outer catch and fails the
        // whole request.
        try {
          channels.put(collectionName, depService.getDeploymentChannelsForCollection(collectionName, ctx));
        } catch (HubPermissionException e) {
          // skip
        }
      }
      // One ObjectValue is built per map entry, so the list ends up the same size as the map.
      List<ObjectValue> collections = new ArrayList(channels.size());
      for (final String name : channels.keySet()) {
        List<String> permissions = new ArrayList(5);
        // this is the trick to getting permissionService.hasPermissionForTarget to work
        // given we want permissions related to the collection rather than a specific item
        // in that collection
        HubCollectionMember m = new HubCollectionMember() {
            // Returns a new one-element set holding only this collection's name, so each
            // permission check below judges the collection itself rather than any real item in it.
            public Set<String> getCollectionNames() {
              HashSet<String> c = new HashSet(1);
              c.add(name);
              return c;
            }

          };
        // checks to possibly add to the list of permission per collection
        if (permissionService.hasPermissionForTarget(ctx, 
                                                     SecuredOperation.ACTIVATE_DEPLOYMENT,
                                                     m)) {
          // The six checks are independent. For example, a caller allowed only ACTIVATE_DEPLOYMENT
          // and EDIT_PROJECT on a collection gets ["activate-deployment", "edit-project"].
          permissions.add(ACTIVATE_DEPLOYMENTS);
        }
        if (permissionService.hasPermissionForTarget(ctx, 
                                                     SecuredOperation.CREATE_PROJECT_VERSION,
                                                     m)) {
          permissions.add(CREATE_PROJECT_VERSION);
        }
        if (permissionService.hasPermissionForTarget(ctx, 
                                                     SecuredOperation.CREATE_DEPLOYMENT_SNAPSHOT,
                                                     m)) {
          permissions.add(CREATE_DEPLOYMENT_SNAPSHOT);
        }
        if (permissionService.hasPermissionForTarget(ctx, 
                                                     SecuredOperation.SET_DEPLOYMENT_CHANNELS,
                                                     m)) {
          permissions.add(SET_DEPLOYMENT_CHANNELS);
        }
        if (permissionService.hasPermissionForTarget(ctx, 
                                                     SecuredOperation.SET_DEPLOYMENT_LEGACY_MODE,
                                                     m)) {
          permissions.add(SET_DEPLOYMENT_LEGACY_MODE);
        }
        if (permissionService.hasPermissionForTarget(ctx, 
                                                     SecuredOperation.EDIT_PROJECT,
                                                     m)) {
          permissions.add(EDIT_PROJECT);
        }
        // get all DS for this collection
        List<String> dsNames = new ArrayList();
        for (DataService ds : dataServiceList) {
          // A data service linked to several collections is listed under each of them.
          if (ds.getCollectionNames().contains(name)) {
            dsNames.add(ds.getName());
          }
        }
        // list of channel names
        List<String> channelNames = new ArrayList(channels.size());
        for (DeploymentChannel channel : channels.get(name)) {
          // A channel for which this apiVersion yields a null name is skipped. For example, a
          // collection with three channels, one of which maps to null, reports two names.
          if (DeploymentResource.get12_2_12ChannelName(apiVersion, channel) != null) {
            channelNames.add(DeploymentResource.get12_2_12ChannelName(apiVersion, channel));
          }
        }
        // create individual object
        ObjectValue collObj = new ObjectValue();
        // The keys come from the descriptor's property constants, so the output field names always
        // match the documented ones.
        collObj.addValue(COLLECTION_NAME.getName(), name);
        collObj.addValue(PERMISSIONS_ARRAY.getName(), permissions);
        collObj.addValue(DATA_SERVICES_ARRAY.getName(), dsNames);
        collObj.addValue(CHANNELS_ARRAY.getName(), channelNames);
        // add to list
        collections.add(collObj);
      }
      // The list is empty when the caller has no collections, or when every channel lookup threw
      // HubPermissionException.
      return collections;
    } catch (Exception ex) {
      // This also covers a failed assertPermission, so a caller without channel-view rights gets
      // an error rather than an empty list.
      throw request.getRESTException(ex);
    }
  }
  
  /**
   * Implementation to hide property
   */
  @Override
  protected boolean hideProperty(Property property) {
    // No property is hidden, so the collections array is always part of the output.
    return false;
  }

  /**
   * Implementation to provide a sub-resource implementation.
   */
  @Override
  protected Resource getSubResourceInstance(String subResourceName, 
                                            RESTRequest restReq) {
    // This resource has no children, so any sub-path resolves to null.
    return null;
  }

}
