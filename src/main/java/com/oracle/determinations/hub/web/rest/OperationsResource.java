/*
 * Exposes the hub's interview operations as a read-only REST collection. Both entry points follow
 * one pattern: build an Audit and attach it to the request, get the caller's PermissionContext
 * from the servlet, then ask the OperationService for data and wrap each Operation in an
 * OperationResource child. A single lookup uses the path segment under the collection, and the
 * full listing can be narrowed by a JSON query parameter to one operation type, one state, or
 * both. Failures are turned into REST exceptions by the request.
 */
package com.oracle.determinations.hub.web.rest;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.model.Operation;
import com.oracle.determinations.hub.model.OperationState;
import com.oracle.determinations.hub.model.OperationType;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.service.OperationService;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.web.OPAHubRESTServlet;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.web.rest.CollectionResource;
import com.oracle.determinations.web.rest.CollectionResourceDescriptor;
import com.oracle.determinations.web.rest.Property;
import com.oracle.determinations.web.rest.RESTRequest;
import com.oracle.determinations.web.rest.Resource;
import com.oracle.determinations.web.rest.ex.RESTBadRequestException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OperationsResource extends CollectionResource {

  private static final Logger LOGGER = LogManager.getLogger(OperationsResource.class);

  public static final String RESOURCE_NAME = "operations";

  private static final String RESOURCE_DESCRIPTION =
      "Manage interview operations published by policy models within Intelligent Advisor Hub.";

  /**
   * Name of the request parameter that carries the JSON filter read in getAllCollectionInstances;
   * only its "type" and "state" keys are used.
   */
  private static final String QUERY_PARAM_NAME = "q";

  public OperationsResource(Resource parent) { super(RESOURCE_NAME, parent); }

  @Override
  protected CollectionResourceDescriptor getResourceDescriptor()
  { return DESCRIPTOR; }

  /**
   * GET is the only method declared on the collection, and each member is described by
   * OperationResource.DESCRIPTOR.
   */
  public static final CollectionResourceDescriptor DESCRIPTOR =
      new CollectionResourceDescriptor(
          RESOURCE_NAME, RESOURCE_NAME, RESOURCE_DESCRIPTION, OperationResource.DESCRIPTOR,
          EnumSet.of(RESTRequest.Method.GET));

  /**
   * Resolves one operation from the path segment under the collection; the child resource keeps
   * subResourceName as its name instead of reading the name back from the operation.
   */
  protected Resource getSubResourceInstance(String subResourceName, RESTRequest request) {
    Audit audit = new Audit(
        String.format("Read operation '%s'", subResourceName),
        String.format("Cannot read operation '%s'", subResourceName),
        AuditObjectType.OPERATION,
        AuditOperation.READ);

    // The audit is attached before any lookup, so it is already on the request if the permission
    // context or the service call fails.
    request.setAudit(audit);

    PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
    audit.setAuthentication(ctx);

    final OperationService operationService =
        ServiceLocator.getInstance().getOperationService();

    try {
      LOGGER.debug("Getting operation sub-resource: " + subResourceName);

      Operation operation =
          operationService.getOperation(
              subResourceName,
              ctx);

      // Success is recorded against the operation's ID, not against the name used in the URL.
      audit.setSuccess(operation.getId());
      return new OperationResource(subResourceName, operation, this);
    } catch (HubPermissionException ex) {
      LOGGER.error(
          "Permission exception occurred while getting specific collection instance: "
              + ex.getMessage());
      // Permission failures are recorded on the audit with their cause, then converted to a REST
      // error by the request.
      audit.setFail(ex);
      throw request.getRESTException(ex);
    } catch (Exception ex) {
      LOGGER.error(
          "Unexpected exception occurred while getting specific collection instance: "
              + ex.getMessage());
      throw request.getRESTException(ex);
    }
  }

  @Override
  protected Collection<Resource> getAllCollectionInstances(RESTRequest request) {
    Audit audit = new Audit(
        "Read all operations",
        "Cannot read all operations",
        AuditObjectType.OPERATION,
        AuditOperation.READ);

    request.setAudit(audit);

    PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
    audit.setAuthentication(ctx);

    final OperationService operationService =
        ServiceLocator.getInstance().getOperationService();

    try {
      // Every type and every state is the starting point, so an absent q parameter, or a q object
      // without a key, leaves that dimension unfiltered; for example, a q holding only a state key
      // keeps all types and one state.
      List<OperationType> types = Arrays.asList(OperationType.values());
      List<OperationState> states = Arrays.asList(OperationState.values());

      if (request.hasParameter(QUERY_PARAM_NAME)) {
        JSONObject queryParam =
            parseQueryFilter(request.getParameter(QUERY_PARAM_NAME));

        // A present key replaces the full list with a single entry. A label that findFromLabel
        // rejects with IllegalArgumentException becomes a bad-request error, which the outer catch
        // of Exception then passes through request.getRESTException.
        if (queryParam.has("type")) {
          String typeLabel = queryParam.getString("type");
          try {
            types = new ArrayList<>();
            types.add(OperationType.findFromLabel(typeLabel));
          } catch (IllegalArgumentException ex) {
            throw new RESTBadRequestException(
                "Unsupported value provided for query parameter 'type': "
                    + typeLabel);
          }
        }

        if (queryParam.has("state")) {
          String stateLabel = queryParam.getString("state");
          try {
            states = new ArrayList<>();
            states.add(OperationState.findFromLabel(queryParam.getString("state")));
          } catch (IllegalArgumentException ex) {
            throw new RESTBadRequestException(
                "Unsupported value provided for query parameter 'state': "
                    + stateLabel);
          }
        }
      }

      LOGGER.debug("Getting all collection instances");
      List<Resource> instances = new ArrayList<>();
      // Each child is named from operation.getName(), whereas the single lookup reuses the
      // requested path segment.
      for (Operation operation : operationService.findOperations(types, states, ctx)) {
        instances.add(new OperationResource(operation.getName(), operation, this));
      }

      // Success is recorded once for the whole listing, with no object ID.
      audit.setSuccess();
      return instances;
    } catch (HubPermissionException ex) {
      LOGGER.error(
          "Permission exception occurred while getting collection instances: "
              + ex.getMessage());
      audit.setFail(ex);
      throw request.getRESTException(ex);
    } catch (Exception ex) {
      LOGGER.error(
          "Unexpected exception occurred while getting collection instances: "
              + ex.getMessage());
      throw request.getRESTException(ex);
    }
  }

  /**
   * No collection-level properties are supplied: every property reads as null and none is hidden.
   */
  protected Object getPropertyValue(Property property, RESTRequest request)
  { return null; }

  protected boolean hideProperty(Property property)
  { return false; }
}
