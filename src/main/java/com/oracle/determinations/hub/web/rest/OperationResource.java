/*
 * Serves one operation over REST with GET and PUT. GET reads name, type, state, version, the
 * invoke and status URLs and the query parameter names, and offers a nested "interfaces"
 * collection. The constructor parses the operation's stored model once into an OperationModel,
 * which is passed on to the interfaces sub-resource. PUT applies each submitted object to the held
 * Operation: it audits the change, requires the name to match, copies the URL and query parameter
 * values and saves through OperationService. It then maps not-found and already-registered errors
 * to 404 and 409, and answers with a GET under a separate read audit.
 */
package com.oracle.determinations.hub.web.rest;

import com.oracle.determinations.connector.core.integration.mapping.OperationModel;
import com.oracle.determinations.connector.core.integration.mapping.OperationParser;
import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.audit.Audits;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.OperationAlreadyRegisteredException;
import com.oracle.determinations.hub.exception.OperationNotFoundException;
import com.oracle.determinations.hub.model.Operation;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.service.OperationService;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.web.OPAHubRESTServlet;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.web.rest.Property;
import com.oracle.determinations.web.rest.RESTRequest;
import com.oracle.determinations.web.rest.Resource;
import com.oracle.determinations.web.rest.ResponseUtils;
import com.oracle.determinations.web.rest.SingularResource;
import com.oracle.determinations.web.rest.SingularResourceDescriptor;
import com.oracle.determinations.web.rest.ex.RESTBadRequestException;
import com.oracle.determinations.web.rest.ex.RESTConflictException;
import com.oracle.determinations.web.rest.ex.RESTInternalServerException;
import com.oracle.determinations.web.rest.ex.RESTNotFoundException;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Singular resource for Operation.
 * 
 */
public class OperationResource
    extends SingularResource
{

    public static final String OPERATION = "operation";

    public static final String PROPERTY_NAME_NAME = "name";

    public static final String PROPERTY_NAME_TYPE = "type";

    public static final String PROPERTY_NAME_STATE = "state";

    public static final String PROPERTY_NAME_VERSION = "version";

    public static final String PROPERTY_NAME_INVOKE_URL = "invokeUrl";

    public static final String PROPERTY_NAME_STATUS_URL = "statusUrl";
    
    public static final String PROPERTY_NAME_QUERY_PARAMS = "queryParams";

    private static final String PROPERTY_DESC_NAME = "The name of the operation.";

    private static final String PROPERTY_DESC_TYPE = "The type of the operation.";

    private static final String PROPERTY_DESC_State = "The state of the operation.";

    private static final String PROPERTY_DESC_VERSION = "The version of the operation.";

    private static final String PROPERTY_DESC_INVOKE_URL = "The URL to be called when the operation is invoked.";

    private static final String PROPERTY_DESC_STATUS_URL = "The URL to be called to check the status of the operation.";
    
    private static final String PROPERTY_DESC_QUERY_PARAMS = "The query parameter names expected by the operation endpoint";

    /**
     * Per-method summary text for the descriptor; only PUT receives an entry, in the static block.
     */
    private static final EnumMap<RESTRequest.Method, String> SUMMARY_OVERRIDES;

    private static final EnumMap<RESTRequest.Method, String> DESCRIPTION_OVERRIDES;

    /**
     * Documented status codes per method, filled in the static block.
     */
    private static final Map<RESTRequest.Method, Map<String, String>> RESPONSE_CODES;



    public static final SingularResourceDescriptor DESCRIPTOR;

    static
    {
        SUMMARY_OVERRIDES = new EnumMap<RESTRequest.Method, String>(RESTRequest.Method.class);

        DESCRIPTION_OVERRIDES = new EnumMap<RESTRequest.Method, String>(RESTRequest.Method.class);

        // GET lists 200, 403 and 404; PUT adds 400 for a bad body and 409 for a conflict.
        RESPONSE_CODES =
            ResponseUtils.blankResponsesMethods().addResponseCodes(RESTRequest.Method.GET, new int[]{200, 403, 404})
                .addResponseCodes(RESTRequest.Method.PUT, new int[]{200, 400, 403, 404, 409})
                .build();
        // The maps are given to the descriptor here and receive their PUT entries on the next
        // lines.
        DESCRIPTOR = new SingularResourceDescriptor(OPERATION, OPERATION, "An interview operation", SUMMARY_OVERRIDES, DESCRIPTION_OVERRIDES,
            PROPERTY_NAME_NAME, EnumSet.of(RESTRequest.Method.GET, RESTRequest.Method.PUT), RESPONSE_CODES);

        SUMMARY_OVERRIDES.put(RESTRequest.Method.PUT, "Replace an operation");
        DESCRIPTION_OVERRIDES.put(RESTRequest.Method.PUT, "This operation will replace an operation.");

        // "name" is the identifying property and is required for both GET and PUT.
        Property idProperty = DESCRIPTOR.addBasicProperty(PROPERTY_NAME_NAME, Property.Type.STRING, PROPERTY_DESC_NAME, Property.PropertyAttribute.Required);
        DESCRIPTOR.setRequiredProperty(idProperty, new RESTRequest.Method[]{RESTRequest.Method.GET, RESTRequest.Method.PUT});
        // Type, state and version are read-only, so PUT cannot change them; dispatchPut reads none
        // of them.
        DESCRIPTOR.addBasicProperty(PROPERTY_NAME_TYPE, Property.Type.STRING, PROPERTY_DESC_TYPE, Property.PropertyAttribute.ReadOnly);
        DESCRIPTOR.addBasicProperty(PROPERTY_NAME_STATE, Property.Type.STRING, PROPERTY_DESC_State, Property.PropertyAttribute.ReadOnly);
        DESCRIPTOR.addBasicProperty(PROPERTY_NAME_VERSION, Property.Type.NUMBER, PROPERTY_DESC_VERSION, Property.PropertyAttribute.ReadOnly);

        Property invokeProperty = DESCRIPTOR.addBasicProperty(PROPERTY_NAME_INVOKE_URL, Property.Type.STRING, PROPERTY_DESC_INVOKE_URL,
            Property.PropertyAttribute.Required);
        DESCRIPTOR.setRequiredProperty(invokeProperty, new RESTRequest.Method[]{RESTRequest.Method.GET, RESTRequest.Method.PUT});

        Property statusProperty = DESCRIPTOR.addBasicProperty(PROPERTY_NAME_STATUS_URL, Property.Type.STRING, PROPERTY_DESC_STATUS_URL,
            Property.PropertyAttribute.Required);
        DESCRIPTOR.setRequiredProperty(statusProperty, new RESTRequest.Method[]{RESTRequest.Method.GET, RESTRequest.Method.PUT});
        
        // Declared as an array of strings; dispatchPut collects it into a Set, so order and
        // duplicates are not kept.
        Property queryParamsProperty = DESCRIPTOR.addBasicArrayProperty(PROPERTY_NAME_QUERY_PARAMS, Property.Type.STRING, PROPERTY_DESC_QUERY_PARAMS,
            Property.PropertyAttribute.Required);
        DESCRIPTOR.setRequiredProperty(queryParamsProperty, new RESTRequest.Method[]{RESTRequest.Method.GET, RESTRequest.Method.PUT});

        // "interfaces" is exposed as a read-only nested resource, resolved through
        // getSubResourceInstance.
        DESCRIPTOR.addResourceProperty(OperationInterfacesResource.INTERFACES, OperationInterfacesResource.DESCRIPTOR,
            Property.PropertyAttribute.ReadOnly);
    }

    /**
     * The operation.
     */
    private final Operation operation;

    /**
     * The parsed model for the operation.
     */
    private final OperationModel operationModel;

    /**
     * Create the operation resource.
     * 
     * @param resourceName
     *            The name of the operation resource.
     * @param operation
     *            The operation.
     * @param parent
     *            The resource parent instance.
     */
    public OperationResource(String resourceName, Operation operation, Resource parent)
    {
        // resourceName is the name this resource is addressed by, while the operation supplies the
        // property values.
        super(resourceName, parent);
        this.operation = operation;
        // The model is parsed once at construction and shared with every interfaces sub-resource
        // made from this instance; any exception the parser throws leaves the constructor.
        operationModel = OperationParser.fromJsonString(operation.getModel());
    }

    @Override
    protected SingularResourceDescriptor getResourceDescriptor()
    {
        return DESCRIPTOR;
    }

    @Override
    protected Object getPropertyValue(Property property, RESTRequest request)
    {
        switch (property.getName())
        {
            case PROPERTY_NAME_NAME:
                return operation.getName();
            case PROPERTY_NAME_TYPE:
                // Type and state are reported through their labels rather than as raw values.
                return operation.getType().label();
            case PROPERTY_NAME_VERSION:
                return operation.getVersion();
            case PROPERTY_NAME_STATE:
                return operation.getState().label();
            case PROPERTY_NAME_INVOKE_URL:
                return operation.getInvokeUrl();
            case PROPERTY_NAME_STATUS_URL:
                return operation.getStatusUrl();
            case PROPERTY_NAME_QUERY_PARAMS:
                // Returns the stored set as it is; a PUT with no or empty query parameters stores
                // null here.
                return operation.getQueryParamNames();
            default:
                // A descriptor property without a case here is reported as a server error.
                throw new RESTInternalServerException("Do not recognize basic property '" + property.getName() + "'");
        }
    }

    @Override
    protected boolean hideProperty(Property property)
    {
        return false;
    }

    @Override
    protected Resource getSubResourceInstance(String subResourceName, RESTRequest request)
    {
        // Only "interfaces" is a valid sub-resource; any other name throws a server error instead
        // of returning null.
        switch (subResourceName)
        {
            case OperationInterfacesResource.INTERFACES:
                return new OperationInterfacesResource(subResourceName, operation, operationModel, this);
            default:
                throw new RESTInternalServerException("Do not recognize sub-resource property '" + subResourceName + "'");
        }
    }

    @Override
    protected void dispatchPut(RESTRequest request)
    {
        // One container collects an update audit per submitted object plus a final read audit; it
        // is attached to the request before any work.
        Audits audits = new Audits();
        request.setAudit(audits);
        try
        {
            OperationService service = ServiceLocator.getInstance().getOperationService();
            PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);

            // Every object in the body is applied to this same operation in turn. With two
            // objects, both updates run and the later one's URLs are what remain.
            for (JSONObject jsonOperation : request.getRequestObjects(DESCRIPTOR))
            {

                String name = jsonOperation.getString(PROPERTY_NAME_NAME);
                String invokeUrl = jsonOperation.getString(PROPERTY_NAME_INVOKE_URL);
                String statusUrl = jsonOperation.getString(PROPERTY_NAME_STATUS_URL);
                // Stays null when the key is absent or the array is empty. For example, [] gives
                // null, while ["a","a","b"] gives {"a","b"}.
                Set<String> queryParamNames = null;
                if (jsonOperation.has(PROPERTY_NAME_QUERY_PARAMS)){
                    JSONArray jsonQueryParams = jsonOperation.getJSONArray(PROPERTY_NAME_QUERY_PARAMS);
                    if (jsonQueryParams.length() > 0){
                        queryParamNames = new HashSet<String>();

                    for (int i = 0; i < jsonQueryParams.length(); i++) {
                        queryParamNames.add(jsonQueryParams.getString(i));
                    }
                }
                }
       
                // The update audit is registered before the name check, so a mismatch fails with
                // this audit as the current one.
                Audit audit = audits.add(new Audit(String.format("Updated operation '%s'", operation.getName()),
                    String.format("Cannot update operation '%s'", operation.getName()), AuditObjectType.OPERATION, AuditOperation.UPDATE));
                audit.setAuthentication(ctx);

                // The body's name must equal the current name, so PUT cannot rename an operation.
                if (!name.equals(operation.getName()))
                {
                    throw new RESTBadRequestException("The name value provided does match the canonical identifier of the operation");
                }
                // Old values are recorded before the setters below run; reversing the order would
                // log the new values as the old ones.
                audit.recordChange("invokeUrl", operation.getInvokeUrl(), invokeUrl);
                audit.recordChange("statusUrl", operation.getStatusUrl(), statusUrl);
                audit.recordChange("queryParams", operation.getQueryParamNames(), queryParamNames);
       
                // The held Operation is changed before the service call, so these values stay on
                // it even if the update below throws.
                operation.setInvokeUrl(invokeUrl);
                operation.setStatusUrl(statusUrl);
                operation.setQueryParamNames(queryParamNames);
                try
                {
                    // null is passed as the second argument, and success is marked only after the
                    // update returns.
                    service.updateOperation(operation, null, ctx);
                    audit.setSuccess(operation.getId());
                }
                catch (OperationNotFoundException ex)
                {
                    // Service-level errors become HTTP errors: not found becomes 404 and already
                    // registered becomes 409, matching the documented PUT codes.
                    throw new RESTNotFoundException(ex.getMessage());
                }
                catch (OperationAlreadyRegisteredException ex)
                {
                    throw new RESTConflictException(ex.getMessage());
                }

            }

            // A separate read audit covers rendering the response after all updates have been
            // applied.
            Audit audit = audits.add(new Audit(String.format("Read updated operation '%s'", operation.getName()),
                String.format("Cannot read updated operation '%s'", operation.getName()), AuditObjectType.OPERATION, AuditOperation.READ));
            audit.setAuthentication(ctx);

            // The response body is the normal GET rendering of the operation after its updates.
            dispatchGet(request);
            audit.setSuccess(operation.getId());
        }
        catch (HubPermissionException ex)
        {
            // Only permission failures mark the most recently added audit as failed; every other
            // exception is converted without touching the audits.
            audits.current().setFail(ex);
            throw request.getRESTException(ex);
        }
        catch (Exception ex)
        {
            throw request.getRESTException(ex);
        }
    }


}
