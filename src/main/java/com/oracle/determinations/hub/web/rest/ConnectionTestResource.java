/*
 * Tests the connection of one data service on POST and writes the result as a JSON object. The
 * object holds a timestamp, an ok flag, a summary string and, for failures, an optional detail
 * message. The status comes from the cached connection status kept by the data service service.
 * Three static helpers map its EntryStatus to the flag, the summary text and whether detail is
 * shown. Descriptors are built through DESCRIPTOR_CACHE keyed by APIVersion, and
 * getResourceDescriptor looks up the one for this resource's version.
 */
package com.oracle.determinations.hub.web.rest;

import com.oracle.determinations.hub.model.DataService;
import com.oracle.determinations.hub.runtime.livecache.CachedStatus;
import com.oracle.determinations.hub.runtime.livecache.EntryStatus;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.util.JSONUtil;
import com.oracle.determinations.util.collections.CachedFactory;
import com.oracle.determinations.util.json.JSONWriter;
import com.oracle.determinations.web.rest.Property;
import com.oracle.determinations.web.rest.Property.PropertyAttribute;
import com.oracle.determinations.web.rest.Property.Type;
import com.oracle.determinations.web.rest.RESTRequest;
import com.oracle.determinations.web.rest.RESTRequest.Method;
import com.oracle.determinations.web.rest.Resource;
import com.oracle.determinations.web.rest.ResponseUtils;
import com.oracle.determinations.web.rest.SingularResource;
import com.oracle.determinations.web.rest.SingularResourceDescriptor;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A resource that tests the connection of a data service.
 *
 */
public class ConnectionTestResource extends SingularResource {
  private static final Logger LOGGER = LogManager.getLogger(ConnectionTestResource.class);

  /**
   * Nothing in this class adds entries to these two maps, so the descriptor receives them empty.
   */
  private static final EnumMap<Method, String> SUMMARY_OVERRIDES = new EnumMap<>(Method.class);
  private static final EnumMap<Method, String> DESCRIPTION_OVERRIDES = new EnumMap<>(Method.class);
  private static final Map<Method, Map<String, String>> RESPONSE_CODES =
      ResponseUtils.blankResponsesMethods()
      .addResponseCode(Method.POST, 200, "The connection was tested and the connection status returned.")
      .build();

  /**
   * create builds the POST-only descriptor and its four read-only properties for a given
   * APIVersion; getResourceDescriptor fetches through get with this resource's version.
   */
  public static final CachedFactory<APIVersion, SingularResourceDescriptor>
    DESCRIPTOR_CACHE = new CachedFactory<APIVersion, SingularResourceDescriptor>() {
      @Override
      public SingularResourceDescriptor create(APIVersion key) {
        SingularResourceDescriptor descriptor = new SingularResourceDescriptor("status",
          "connection-status", "A connection test for the given connection.",
          SUMMARY_OVERRIDES, DESCRIPTION_OVERRIDES, "timestamp",
          EnumSet.of(Method.POST), RESPONSE_CODES);
        descriptor.addBasicProperty("timestamp", Type.DATETIME, "The date and time of the test.",
          PropertyAttribute.ReadOnly);
        descriptor.addBasicProperty("okFlag", Type.BOOLEAN, "True if the connection test succeeded, otherwise false.",
          PropertyAttribute.ReadOnly);
        // The allowed values list includes "Pending", which getSummaryText returns for INIT.
        descriptor.addBasicProperty("summary", Type.STRING, "The summary status of the connection.",
          PropertyAttribute.ReadOnly,
          Arrays.asList("No service", "No password", "Pending", "Access test failed", "Access test passed"));
        descriptor.addBasicProperty("detail", Type.STRING, "The detailed status of the connection.",
          PropertyAttribute.ReadOnly);
        return descriptor;
      }
    };


  private final DataService dataService;
  private final APIVersion apiVersion;

  /**
   * dataService may be null here; dispatchPost then reports "No service" instead of reading a
   * status.
   */
  public ConnectionTestResource(String instanceName, Resource parent, DataService dataService, APIVersion apiVersion) {
    super(instanceName, parent);
    this.dataService = dataService;
    this.apiVersion = apiVersion;
  }

  /**
   * Get the sub-resource of <code>this</code> resource with the specified <code>subResourceName</code>, if any.
   *
   * @param subResourceName the name of the sub-resource whose instance should be returned
   * @param request the request in the process of which the sub-resource instance is requested
   * @return the resource instance representing the sub-resource with the specified <code>subResourceName</code>,
   *         or <code>null</code> if no sub-resource with that name exists in the context of the current request.
   */
  @Override public Resource getSubResourceInstance(String subResourceName, RESTRequest request) {
    return null;
  }

  /**
   * @return the root resource descriptor
   */
  @Override protected SingularResourceDescriptor getResourceDescriptor() {
    return DESCRIPTOR_CACHE.get(apiVersion);
  }


  @Override protected Object getPropertyValue(Property property, RESTRequest request) {
    return null;
  }

  /**
   * Returns true for every property. dispatchPost writes the response body itself, so
   * getPropertyValue supplies no values.
   */
  @Override protected boolean hideProperty(Property property) {
    return true;
  }

  @Override protected void dispatchPost(RESTRequest request) {
    JSONWriter writer = request.getJSONWriter();
    writer.object();

    // The timestamp is written first on every path, including the no-service case.
    String timestamp = JSONUtil.getCurrentDateTime();
    writer.key("timestamp").value(timestamp);

    if (dataService == null) {
      writer.key("okFlag").value(false);
      writer.key("summary").value("No service");
    }
    else {
      // Reads whatever the cached entry holds now; an INIT status yields okFlag false with summary
      // "Pending".
      CachedStatus status = ServiceLocator.getInstance().getDataServiceService()._getOrCreateCachedConnectionStatus(dataService);
      EntryStatus entryStatus = status.getStatus();
      String detail = status.getDetailMessage();
      writer.key("okFlag").value(getOkFlagValue(entryStatus));
      writer.key("summary").value(getSummaryText(entryStatus));
      // The detail key is absent for success, no password, pending and the no-service case.
      if (showDetailText(entryStatus, detail)) {
        writer.key("detail").value(detail);
      }
    }
    writer.endObject();
  }

  /**
   * True only for SUCCESS; NO_PASSWORD, INIT and every other status give false.
   */
  protected static boolean getOkFlagValue(EntryStatus entryStatus) {
    return entryStatus == EntryStatus.SUCCESS;
  }

  /**
   * Any status besides the three named cases maps to "Access test failed".
   */
  protected static String getSummaryText(EntryStatus entryStatus) {
    switch (entryStatus) {
      case SUCCESS: return "Access test passed";
      case NO_PASSWORD: return "No password";
      case INIT: return "Pending";
      default: return "Access test failed";
    }
  }

  /**
   * Detail is shown only for statuses that reach the default case, and only when the message is
   * non-null. A status outside SUCCESS, NO_PASSWORD and INIT with detail "timeout" writes it,
   * while SUCCESS with any message does not.
   */
  protected static boolean showDetailText(EntryStatus entryStatus, String detail) {
    switch (entryStatus) {
      case SUCCESS: return false;
      case NO_PASSWORD: return false;
      case INIT: return false;
      default:
        return detail != null;
    }
  }

}
