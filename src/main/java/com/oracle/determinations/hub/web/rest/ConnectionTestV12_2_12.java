/*
 * Tests the connection of one data service on POST and writes a JSON object with timestamp,
 * okFlag, summary and, for failures only, detail. One static DESCRIPTOR is shared by every
 * instance. The static block gives it the POST summary and description overrides and the four
 * read-only properties. dispatchPost reads the data service's cached EntryStatus and maps it to
 * the written keys in a single switch.
 */
package com.oracle.determinations.hub.web.rest;

import com.oracle.determinations.hub.model.DataService;
import com.oracle.determinations.hub.runtime.livecache.CachedStatus;
import com.oracle.determinations.hub.runtime.livecache.EntryStatus;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.util.JSONUtil;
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

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A resource that tests the connection of a data service.
 *
 */
public final class ConnectionTestV12_2_12 extends SingularResource {
  private static final Logger log = LogManager.getLogger(ConnectionTestV12_2_12.class);

  /**
   * STATUS is the resource name and CATALOG_STATUS the catalog name given to the descriptor. The
   * STR_ constants serve both as the declared property names and as the JSON keys dispatchPost
   * writes, so the two stay in step.
   */
  static final String STATUS = "status";
  static final String CATALOG_STATUS = "connection-status";

  static final String STR_TIMESTAMP = "timestamp";
  static final String STR_OK_FLAG = "okFlag";
  static final String STR_SUMMARY = "summary";
  static final String STR_DETAIL = "detail";

  /**
   * Filled in the static block below. Static initialisers run in textual order, so these maps and
   * DESCRIPTOR already exist when that block runs.
   */
  private static final EnumMap<Method, String> SUMMARY_OVERRIDES = new EnumMap<>(Method.class);
  private static final EnumMap<Method, String> DESCRIPTION_OVERRIDES = new EnumMap<>(Method.class);
  private static final Map<Method, Map<String, String>> RESPONSE_CODES =
      ResponseUtils.blankResponsesMethods()
          .addResponseCode(Method.POST, 200, "The connection was tested and the connection status returned.")
          .build();

  protected static final SingularResourceDescriptor DESCRIPTOR =
      new SingularResourceDescriptor(STATUS, CATALOG_STATUS, "A connection test for the given connection",
          ConnectionTestV12_2_12.SUMMARY_OVERRIDES, ConnectionTestV12_2_12.DESCRIPTION_OVERRIDES, "timestamp",
          EnumSet.of(Method.POST), ConnectionTestV12_2_12.RESPONSE_CODES);

  static {
    // POST CONNECTION_STATUS
    SUMMARY_OVERRIDES.put(Method.POST, "Test the connection status");
    DESCRIPTION_OVERRIDES.put(Method.POST, "This operation will perform a connection test. " +
        "The request body consists of an empty JSON object.");

    DESCRIPTOR.addBasicProperty(STR_TIMESTAMP, Type.DATETIME,
        "The date and time of the test. Read-only property.", PropertyAttribute.ReadOnly);
    DESCRIPTOR.addBasicProperty(STR_OK_FLAG, Type.BOOLEAN,
        "Whether the connection test succeeded. Read-only property.", PropertyAttribute.ReadOnly);
    DESCRIPTOR.addBasicProperty(STR_SUMMARY, Type.STRING, "The summary status of the connection. " +
            "One of \"No service\", \"No password\", \"Access test failed\", or \"Access test passed\". Read-only property.",
        PropertyAttribute.ReadOnly);
    DESCRIPTOR.addBasicProperty(STR_DETAIL, Type.STRING,
        "The detailed status of the connection. Read-only property.", PropertyAttribute.ReadOnly);
  }

  final DataService dataService;

  public ConnectionTestV12_2_12(String instanceName, Resource parent, DataService dataService) {
    super(instanceName, STATUS, parent);
    // A null data service fails here with NullPointerException at construction.
    this.dataService = Objects.requireNonNull(dataService);
  }

  @Override protected Resource getSubResourceInstance(String subResourceName, RESTRequest request) {
    return null;
  }

  @Override protected SingularResourceDescriptor getResourceDescriptor() {
    return ConnectionTestV12_2_12.DESCRIPTOR;
  }


  @Override
  protected Object getPropertyValue(Property property, RESTRequest request) {
    return null;
  }

  /**
   * Returns true for every property; the body comes from dispatchPost, not from getPropertyValue.
   */
  @Override protected boolean hideProperty(Property property) {
    return true;
  }

  @Override protected void dispatchPost(RESTRequest request) {
    JSONWriter writer = request.getJSONWriter();
    writer.object();

    // Written before any status lookup, so every response carries it.
    String timestamp = JSONUtil.getCurrentDateTime();
    writer.key(STR_TIMESTAMP).value(timestamp);

    if (dataService == null) {
      writer.key(STR_OK_FLAG).value(false);
      writer.key(STR_SUMMARY).value("No service");
    }
    else {
      // The switch below handles SUCCESS, NO_PASSWORD and INIT explicitly and sends every other
      // status to the default case.
      CachedStatus status = ServiceLocator.getInstance().getDataServiceService()._getOrCreateCachedConnectionStatus(dataService);
      EntryStatus entryStatus = status.getStatus();
      String detail = status.getDetailMessage();
      switch (entryStatus) {
      case SUCCESS:
        writer.key(STR_OK_FLAG).value(true);
        writer.key(STR_SUMMARY).value("Access test passed");
        break;
      case NO_PASSWORD:
        writer.key(STR_OK_FLAG).value(false);
        writer.key(STR_SUMMARY).value("No password");
        break;
      case INIT:
        writer.key(STR_OK_FLAG).value(false);
        writer.key(STR_SUMMARY).value("Pending");
        break;
      // Every other status counts as a failed test. detail is the only key written conditionally,
      // so it is absent when the cached message is null.
      default:
        writer.key(STR_OK_FLAG).value(false);
        writer.key(STR_SUMMARY).value("Access test failed");
        if (detail != null) {
          writer.key(STR_DETAIL).value(detail);
        }
      }
    }
    writer.endObject();
  }

}
