/*
 * Exposes the module collection over REST, allowing GET and POST, with each item handled by
 * ModuleResource. Every request takes its permission context from the servlet and passes it to
 * ModuleService, which finds one module by name, lists module summaries or inserts new modules.
 * POST checks every submitted object before it inserts any, then answers 201 by running a GET over
 * the names it created. Any exception raised while serving a request is converted by the request
 * into a REST exception and thrown.
 */
package com.oracle.determinations.hub.web.rest;

import com.oracle.determinations.hub.exception.CollectionNotFoundException;
import com.oracle.determinations.hub.model.Module;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.service.ModuleService;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.web.OPAHubRESTServlet;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.localization.LocalizableMessage;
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
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <p>
 * REST resource representing collection of Modules on a Determinations Server.
 */
public class ModulesResource extends CollectionResource
{
    
    /**
       Logger for this class
     */
    private static final Logger LOG = LogManager.getLogger(ModuleVersionsResource.class);

/**
 * Modules Resource Name
 */
public static final String RESOURCE_NAME = "modules";

/**
 * Modules collection resource descriptor
 */
static final CollectionResourceDescriptor DESCRIPTOR = new CollectionResourceDescriptor
(RESOURCE_NAME, "modules", "Modules management", null, null, ModuleResource.DESCRIPTOR, EnumSet.of(RESTRequest.Method.GET, RESTRequest.Method.POST), null);


/**
 * Looked up once per instance and used by dispatchPost; the lookup and listing methods fetch the
 * service again into a local variable of the same name.
 */
private final ModuleService moduleService = ServiceLocator.getInstance().getModuleService();

/**
 * Create the modules resource.
 */
public ModulesResource(Resource parent)
{
    // Registers this collection under the name "modules" beneath the given parent resource.
    super(RESOURCE_NAME, parent);
}

@Override
protected CollectionResourceDescriptor getResourceDescriptor()
{
    // The shared static descriptor allows only GET and POST and describes each item with
    // ModuleResource.DESCRIPTOR.
    return DESCRIPTOR;
}

@Override
protected Resource getSubResourceInstance(final String subResourceName, final RESTRequest request)
{
    // The permission context decides which modules findModule can see for this caller.
    PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
    try
    {
        ModuleService moduleService = ServiceLocator.getInstance().getModuleService();
        Module m = moduleService.findModule(ctx, subResourceName);
        // Returns null when findModule gives no module for the name; otherwise the found Module is
        // wrapped with this collection as its parent.
        return m != null ? new ModuleResource(m, this) : null;
    }
    catch (Exception ex)
    {
        // Checked and unchecked failures alike are handed to the request, which builds the REST
        // exception that is thrown.
        throw request.getRESTException(ex);
    }
    
}

@Override
protected Collection<Resource> getAllCollectionInstances(final RESTRequest request)
{
    PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
    try
    {
        ModuleService moduleService = ServiceLocator.getInstance().getModuleService();
        List<Resource> instances = new ArrayList<Resource>();
        // One ModuleResource is built per summary, in the order the service returns them; an empty
        // result gives an empty list.
        for (Module m : moduleService.getModuleSummaries(ctx))
        {
            instances.add(new ModuleResource(m, this));
        }
        return instances;
    }
    catch (Exception ex)
    {
        throw request.getRESTException(ex);
    }
}

@Override
protected Object getPropertyValue(final Property property, final RESTRequest request)
{
    // The collection has no properties of its own, so every property value is null.
    return null;
}

@Override
protected boolean hideProperty(final Property property)
{
    return false;
}

@Override
protected void dispatchPost(RESTRequest request)
{
    PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
    try {
        // Request bodies are parsed against the item descriptor, so each object is shaped like a
        // single module.
        List<JSONObject> moduleObjects = request.getRequestObjects(ModuleResource.DESCRIPTOR);
        // The valid collection names are fetched once and reused for every object in the batch.
        Set<String> collectionSet = ModuleResource.getAllCollectionNames();
        List<String> moduleNames = new ArrayList<>();
        List<Module> modules = new ArrayList<>();
        for (JSONObject moduleObject : moduleObjects) {
            // The module is built with 0 as its first argument and the "name" string from the JSON
            // object.
            Module module = new Module(0, moduleObject.getString("name"));
            // Each object must carry a "collection" key; a missing key raises
            // CollectionNotFoundException, and a name absent from collectionSet raises a bad
            // request with a localized message.
            if(moduleObject.has("collection"))
            {
                String collection = moduleObject.getString("collection");
                if(collectionSet.contains(collection))
                {
                    // The module is given exactly one collection, the one named in the request.
                    module.collections = Arrays.asList(collection);
                    // Modules are only queued here; no insert happens until every object has
                    // passed. For example, with [A in a known collection, B with no collection], B
                    // throws and A is never inserted.
                    modules.add(module);
                }
                else
                {
                    throw new RESTBadRequestException(request.localize(new LocalizableMessage("Collection '{0}' does not exist", new Object[] { collection })));
                }
            }
            else
            {
                throw new CollectionNotFoundException("Collection not provided");
            }
           
        }
        // Inserts run in request order; an insert that fails stops the loop, and modules inserted
        // before it are not removed here.
        for (Module module : modules)
        {
            moduleService.insertModule(ctx, module);
            moduleNames.add(module.name.value);
        }
        
        // Sets 201 first, then renders only the newly created modules by name through the normal
        // GET range handling.
        request.setResponseCode(RESTRequest.ResponseCode.CREATED);
        dispatchGetOnRange(moduleNames.toArray(new String[0]), request);
    }
    catch (Exception e)
    {
       // The failure is logged with its stack trace before it is converted and rethrown.
       LOG.error("Error creating deployments", e);
        throw request.getRESTException(e);
    }
}

}
