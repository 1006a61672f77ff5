/*
 * Provides a POST-only REST resource that tests whether the data service given at construction can
 * be reached, and writes the outcome as a JSON object. The static block fills the per-method
 * summary and description texts and registers four read-only properties on the descriptor. Because
 * every property is hidden and getPropertyValue returns null, the response body comes entirely
 * from dispatchPost. dispatchPost writes a timestamp, an okFlag, a summary and, for some access
 * failures, a detail message.
 */
package com.oracle.determinations.hub.web.rest;

import com.oracle.determinations.hub.exception.DataServiceAccessException;
import com.oracle.determinations.hub.model.DataService;
import com.oracle.determinations.hub.model.MetaDataEndPointRegistry;
import com.oracle.determinations.hub.util.JSONUtil;
import com.oracle.determinations.util.json.JSONWriter;
import com.oracle.determinations.web.rest.Property;
import com.oracle.determinations.web.rest.RESTRequest;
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

public final class ConnectionTestV12_2_12 extends SingularResource  {
  
  /**
   * Used only to record unexpected exceptions raised while checking accessibility.
   */
  private static final Logger log = LogManager.getLogger(ConnectionTestV12_2_12.class);
  
  // API constants
  static final String STATUS = "status";
  /**
   * The key names below are written literally into the JSON object by dispatchPost.
   */
  static final String CATALOG_STATUS = "connection-status";
  static final String STR_TIMESTAMP = "timestamp";
  static final String STR_OK_FLAG = "okFlag";
  static final String STR_SUMMARY = "summary";
  static final String STR_DETAIL = "detail";
  
  /**
   * Both override maps are keyed by method and receive a POST entry in the static block.
   */
  private static final EnumMap<RESTRequest.Method, String> SUMMARY_OVERRIDES =
    new EnumMap(RESTRequest.Method.class);
  private static final EnumMap<RESTRequest.Method, String> DESCRIPTION_OVERRIDES =
    new EnumMap(RESTRequest.Method.class);
  /**
   * Response codes for each method
   */
  private static final Map<RESTRequest.Method, Map<String, String>> RESPONSE_CODES =
    ResponseUtils.blankResponsesMethods().addResponseCode( RESTRequest.Method.POST, 200,
                                                           "The connection was tested and the connection status returned." )
                 .build();
  /**
   * Connection test resource descriptor.
   */
  protected static final SingularResourceDescriptor DESCRIPTOR =
    new SingularResourceDescriptor(STATUS,
                                   CATALOG_STATUS,
                                   "A connection test for the given connection",
                                   SUMMARY_OVERRIDES,
                                   DESCRIPTION_OVERRIDES,
                                   STR_TIMESTAMP,
                                   EnumSet.of(RESTRequest.Method.POST),
                                   RESPONSE_CODES);
  static {
    // Static initialisers run in textual order, so these calls happen after DESCRIPTOR has been
    // built.
    SUMMARY_OVERRIDES.put(RESTRequest.Method.POST, "Test the connection status");
    DESCRIPTION_OVERRIDES.put(RESTRequest.Method.POST, 
                              "This operation will perform a connection test. The request body " +  
                              "consists of an empty JSON object.");
    // These four properties document the fields dispatchPost writes. Since hideProperty always
    // returns true, they do not produce output themselves.
    DESCRIPTOR.addBasicProperty(STR_TIMESTAMP, Property.Type.DATETIME, 
                                "The date and time of the test. Read-only property.", 
                                Property.PropertyAttribute.ReadOnly);
    DESCRIPTOR.addBasicProperty(STR_OK_FLAG, Property.Type.BOOLEAN, 
                                "Whether the connection test succeeded. Read-only property.", 
                                Property.PropertyAttribute.ReadOnly);
    // The four summary texts quoted here must stay identical to the literals written in
    // dispatchPost.
    DESCRIPTOR.addBasicProperty(STR_SUMMARY, Property.Type.STRING, 
                                "The summary status of the connection. One of " +
                                  "\"No service\", \"No password\", \"Access test failed\", or " +
                                  "\"Access test passed\". Read-only property.", 
                                Property.PropertyAttribute.ReadOnly);
    DESCRIPTOR.addBasicProperty(STR_DETAIL, Property.Type.STRING, 
                                "The detailed status of the connection. Read-only property.", 
                                Property.PropertyAttribute.ReadOnly);
  }

  // DataService instance to use for tests 
  final DataService dataService;
  
  /**
   * Create a connection test resource for the given DataService model object.
   *
   * @param id The UID behind this resource.
   * @param parent The parent resource.
   * @param dataService The DataService associated with this resource instance.
   */
  public ConnectionTestV12_2_12(String id,
                               Resource parent,
                               DataService dataService) {
    super(id, STATUS, parent);
    // A null service makes requireNonNull throw NullPointerException, so the resource cannot be
    // created without one.
    this.dataService = Objects.requireNonNull(dataService);
  }
    
  /**
   * Implementation to provide sub-resource.
   */
  @Override
  protected Resource getSubResourceInstance(String rid, RESTRequest request) {
    return null;
  }
  
  /**
   * Implementation to provide resource descriptor.
   */
  @Override
  protected SingularResourceDescriptor getResourceDescriptor() {
    return DESCRIPTOR;
  }

  /**
   * Implementation to provide property values.
   */
  @Override
  protected Object getPropertyValue(Property property, RESTRequest request) {
    // all properties are hidden
    return null;
  }

  /**
   * Implementation to hide properties.
   */
  @Override
  protected boolean hideProperty(Property property) {
    // Hiding every property suppresses the framework's generic property output, leaving
    // dispatchPost as the sole writer of the body.
    return true;
  }
  
  /**
   * Test the connection status for a service.
   */
  @Override
  protected void dispatchPost(RESTRequest request) {

    // The object opened next must be closed by endObject at the end, whichever branch writes the
    // fields.
    JSONWriter writer = request.getJSONWriter();

    // data goes into a JSON object
    writer.object();

    // The timestamp is written first in every outcome.
    String timestamp = JSONUtil.getCurrentDateTime();
    writer.key(STR_TIMESTAMP).value(timestamp);
    if (dataService == null) {
      writer.key(STR_OK_FLAG).value(false);
      writer.key(STR_SUMMARY).value("No service");
    } else {
      // Only a generic access failure status is reported if the connection
      // can't be successfully established.
      boolean serviceAccessible = false;
      // Stays null unless confirmAccessible throws DataServiceAccessException, and it is reported
      // only in the failed-access branch.
      String detail = null;
      try {
        // This runs before the password check, so the accessibility test happens even when the
        // reply will be "No password".
        serviceAccessible = 
          MetaDataEndPointRegistry.getInstance().confirmAccessible(dataService);
      } catch (DataServiceAccessException e) {
        detail = e.getMessage();
      } catch (Exception e) {
        // Any other exception is logged and leaves serviceAccessible false, so the client sees
        // "Access test failed" with no detail key.
        log.error("Unexpected error while checking if accessible", e);
      }
      // Check if the password of a RightNow service is missing
      if (dataService.isRightNowType() && 
          dataService.getEncodedServicePassword() == null) {
        // The missing-password check wins over the accessibility result. A service whose
        // isRightNowType is true and whose encoded password is null reports "No password" even if
        // confirmAccessible returned true.
        writer.key(STR_OK_FLAG).value(false);
        writer.key(STR_SUMMARY).value("No password");
      } 
      else if (!serviceAccessible) {
        // For example, a DataServiceAccessException with message M gives okFlag false, summary
        // "Access test failed" and detail M. A plain false return gives the same first two fields
        // and no detail.
        writer.key(STR_OK_FLAG).value(false);
        writer.key(STR_SUMMARY).value("Access test failed");
        if (detail != null) {
          writer.key(STR_DETAIL).value(detail);
        }
      } 
      else {
        // This is the only path that reports okFlag true.
        writer.key(STR_OK_FLAG).value(true);
        writer.key(STR_SUMMARY).value("Access test passed");
      }
    }

    // Every branch has written okFlag and summary before the object is closed here.
    writer.endObject();
  }
  
}
