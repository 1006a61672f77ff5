/*
 * Exposes the data interfaces of one operation as a GET-only collection with at most two members,
 * "request" and "response". Each member exists only when the parsed OperationModel reports having
 * it, and wraps that side's root entity in an OperationInterfaceResource. Both the single lookup
 * and the full listing attach an Audit to the request before doing any work. They mark it
 * successful with the operation's id once a result is produced.
 */
package com.oracle.determinations.hub.web.rest;

import com.oracle.determinations.connector.core.integration.mapping.OperationModel;
import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.model.Operation;
import com.oracle.determinations.hub.web.OPAHubRESTServlet;
import com.oracle.determinations.web.rest.CollectionResource;
import com.oracle.determinations.web.rest.CollectionResourceDescriptor;
import com.oracle.determinations.web.rest.Property;
import com.oracle.determinations.web.rest.RESTRequest;
import com.oracle.determinations.web.rest.Resource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;

public class OperationInterfacesResource
extends CollectionResource
{

    /**
     * Public so the parent operation resource can use the same string as both its property name
     * and its sub-resource name.
     */
    public static final String INTERFACES = "interfaces";

    private static final String DESCRIPTION = "The data interfaces for an operation";

    /**
     * Sub-resource name that maps to the model's request entity.
     */
    private static final String INTERFACE_REQUEST = "request";

    /**
     * Sub-resource name that maps to the model's response entity.
     */
    private static final String INTERFACE_RESPONSE = "response";

    public static final CollectionResourceDescriptor DESCRIPTOR;


    static
    {
        // Items in this collection are described by the single-interface descriptor.
        DESCRIPTOR =
            new CollectionResourceDescriptor(INTERFACES, INTERFACES, DESCRIPTION, OperationInterfaceResource.DESCRIPTOR,EnumSet.of(RESTRequest.Method.GET));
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
     * Creates the operation interfaces collection resource.
     * 
     * @param resourceName
     *            The name of this resource.
     * @param parent
     *            The instance of the parent Resource for this resource.
     */
    public OperationInterfacesResource(final String resourceName, Operation operation, final OperationModel operationModel,
        final Resource parent)
    {
        // The operation supplies names and ids for audits, while the model supplies the interface
        // entities.
        super(resourceName, parent);
        this.operation = operation;
        this.operationModel = operationModel;
    }

    @Override
    protected CollectionResourceDescriptor getResourceDescriptor()
    {
        return DESCRIPTOR;
    }

    @Override
    protected Resource getSubResourceInstance(final String subResourceName, final RESTRequest request)
    {

        // The audit carries both success and failure wording and is set on the request before the
        // lookup starts.
        Audit audit = new Audit(String.format("Read interface '%s' of operation '%s'",subResourceName, operation.getName()),
            String.format("Could not read interface '%s' of operation '%s'",subResourceName, operation.getName()), AuditObjectType.OPERATION, AuditOperation.READ);
        // The object id is set before the lookup, so the audit names the operation even when no
        // interface is found.
        audit.setObjectID(operation.getId());
        audit.setAuthentication(OPAHubRESTServlet.getPermissionContext(request));
        request.setAudit(audit);


        Resource result = null;

        // Only "request" and "response" are recognized; any other name returns null at once,
        // without marking success.
        switch (subResourceName)
        {
            case INTERFACE_REQUEST:

                // Yields null when the model has no request side, so an existing name can still
                // give no resource.
                result = operationModel.hasRequest() ?
                    new OperationInterfaceResource(subResourceName, operationModel.getRequest(),this) : null;
                break;
            case INTERFACE_RESPONSE:
                result = operationModel.hasResponse() ?
                    new OperationInterfaceResource(subResourceName, operationModel.getResponse(),this) : null;
                break;
            default:
                return null;
        }

        // Success is recorded only when an interface was produced. For example, asking for
        // "response" on a model without one leaves the audit unmarked.
        if (result != null){
            audit.setSuccess(operation.getId());
        }

        return result;
    }

    @Override
    protected Collection<Resource> getAllCollectionInstances(final RESTRequest request)
    {

        Audit audit = new Audit(String.format("Read all interfaces for operation '%s'",operation.getName()),
            String.format("Cannot read all interfaces for operation '%s'",operation.getName()), AuditObjectType.OPERATION, AuditOperation.READ);
        audit.setAuthentication(OPAHubRESTServlet.getPermissionContext(request));
        request.setAudit(audit);

        // Holds zero to two entries, with the request side always listed before the response side.
        final List<Resource> instances = new ArrayList<Resource>();
        if (operationModel.hasRequest()){
        instances.add(new OperationInterfaceResource(INTERFACE_REQUEST, operationModel.getRequest(),this));
        }
        if (operationModel.hasResponse()){
            instances.add(new OperationInterfaceResource(INTERFACE_RESPONSE, operationModel.getResponse(),this));
        }

        // Success is recorded whatever the count, including when the model has neither side.
        audit.setSuccess(operation.getId());
        return instances;
    }

    @Override
    protected Object getPropertyValue(final Property property, final RESTRequest request)
    {
        // The collection exposes no properties of its own.
        return null;
    }

    @Override
    protected boolean hideProperty(final Property reqProperty)
    {
        return false;
    }

}
