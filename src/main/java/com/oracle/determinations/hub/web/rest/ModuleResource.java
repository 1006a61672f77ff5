/*
 * Exposes one hub module as a REST resource that supports read, partial update and delete, with a
 * nested versions collection. The static descriptor declares the JSON properties and which methods
 * require them, and getPropertyValue maps each property to a field of the cached Module. A PATCH
 * builds a sparse Module carrying only the requested changes and checks any collection name
 * against all existing collections. It then saves through the module service, reloads the module
 * and replies with the same body a GET would give.
 */
package com.oracle.determinations.hub.web.rest;

import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.model.HubCollection;
import com.oracle.determinations.hub.model.Module;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.service.HubCollectionService;
import com.oracle.determinations.hub.service.ModuleService;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.web.OPAHubRESTServlet;
import com.oracle.determinations.util.Optional;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.localization.LocalizableMessage;
import com.oracle.determinations.web.rest.Property;
import com.oracle.determinations.web.rest.RESTRequest;
import com.oracle.determinations.web.rest.Resource;
import com.oracle.determinations.web.rest.SingularResource;
import com.oracle.determinations.web.rest.SingularResourceDescriptor;
import com.oracle.determinations.web.rest.ex.RESTBadRequestException;
import com.oracle.determinations.web.rest.ex.RESTInternalServerException;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ModuleResource extends SingularResource {
    static final String PROP_NAME = "name";
    static final String PROP_ACTIVE_VERSION = "activeVersion";
    static final String PROP_COLLECTION = "collection";
        
    /**
     * Identified by the name property, so the path segment is the module name. Only GET, PATCH and
     * DELETE are dispatched to this resource.
     */
    static final SingularResourceDescriptor DESCRIPTOR =
            new SingularResourceDescriptor(
                    "module", "module",
                    "A module",
                    null, null, PROP_NAME,
                    EnumSet.of(RESTRequest.Method.GET, RESTRequest.Method.PATCH, RESTRequest.Method.DELETE),
                    null);

    static {
        Property nameProp = DESCRIPTOR.addBasicProperty(PROP_NAME, Property.Type.STRING, "The name of the module.", Property.PropertyAttribute.Optional);
        Property collectionProp = DESCRIPTOR.addBasicProperty(PROP_COLLECTION, Property.Type.STRING, "Collection of which the module is a member.", Property.PropertyAttribute.Optional);

        // Both properties must be present when a module is created by POST, but either may be
        // omitted on PATCH.
        DESCRIPTOR.setRequiredProperty(nameProp, RESTRequest.Method.POST);
        DESCRIPTOR.setRequiredProperty(collectionProp, RESTRequest.Method.POST);
        DESCRIPTOR.setOptionalProperty(nameProp, RESTRequest.Method.PATCH);
        DESCRIPTOR.setOptionalProperty(collectionProp, RESTRequest.Method.PATCH);

        // Read-only link to the versions collection, whose instance is created in
        // getSubResourceInstance.
        DESCRIPTOR.addResourceProperty("versions", ModuleVersionsResource.DESCRIPTOR, Property.PropertyAttribute.ReadOnly);
    }

    /**
     * Not final because PATCH replaces it with the freshly loaded module.
     */
    private Module module;
    private final ModuleService moduleService = ServiceLocator.getInstance().getModuleService();

    public ModuleResource(Module module, Resource parent) {
        // The module name becomes this resource's path segment.
        super(module.name.value, parent);
        this.module = module;
    }

    @Override
    protected SingularResourceDescriptor getResourceDescriptor() {
        return DESCRIPTOR;
    }

    @Override
    protected Object getPropertyValue(Property property, RESTRequest request) {
        try {
            switch (property.getName()) {
                case PROP_NAME:
                    return this.module.name.value;
                // A module may belong to several collections, but only the first one the iterator
                // yields is reported. A null or empty collection list yields null.
                case PROP_COLLECTION: {
                    String s = (module.collections != null && module.collections.size() > 0)
                        ? module.collections.iterator().next() : null;
                    return s;
                }
                default:
                    // Reached only if the descriptor gains a property without a case here. The
                    // catch converts it to the request's REST error.
                    throw new RESTInternalServerException("Property value logic for '" + property.getName() + "' not defined.");
            }
        } catch (Exception ex) {
            throw request.getRESTException(ex);
        }
    }

    @Override
    protected boolean hideProperty(Property property) {
        return false;
    }

    @Override
    protected Resource getSubResourceInstance(String subResourceName, RESTRequest request) {
        if (subResourceName.equals("versions")) {
            return new ModuleVersionsResource(this, this.module);
        }
        return null;
    }

    @Override
    protected void dispatchPatch(RESTRequest request) {
        PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
        try {
            // Starts from the id alone, so the update object carries only the id plus the fields
            // present in the request body.
            Module updateModule = new Module(module.id);
            JSONObject patchJ = request.getRequestObject(DESCRIPTOR);
            if (patchJ.has(PROP_NAME)) {
                updateModule.name = new Optional<>(patchJ.getString(PROP_NAME));
            }
            if (patchJ.has(PROP_COLLECTION)) {
                String collection = patchJ.getString(PROP_COLLECTION);
                // Every PATCH with a collection loads all collection names. An unknown name gives
                // 400, e.g. {"collection":"X"} when no collection X exists.
                if (!getAllCollectionNames().contains(collection)) {
                    throw new RESTBadRequestException(request.localize(new LocalizableMessage("Collection '{0}' does not exist", collection)));
                }
                // The update names exactly one collection, matching the single value GET reports.
                updateModule.collections = Arrays.asList(collection);
            }
            this.moduleService.updateModule(ctx, updateModule);
            // Reloads after the update so the GET response reflects stored values, e.g. a renamed
            // module's new name.
            this.module = this.moduleService.getModule(ctx, this.module.id);
            this.dispatchGet(request);
        } catch (Exception ex) {
            throw request.getRESTException(ex);
        }
    }

    @Override
    protected void dispatchDelete(RESTRequest request) {
        PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
        try {
            // Deletes by name rather than id, using the name cached when this resource was built.
            this.moduleService.deleteModuleByName(ctx, this.module.name.value);
            request.setResponseCode(RESTRequest.ResponseCode.DELETED_NO_CONTENT);
        } catch (Exception ex) {
            throw request.getRESTException(ex);
        }
    }
    
    /**
     * Collects every collection name into a set, so duplicate names collapse. It uses the internal
     * system permission context rather than the caller's, and a permission failure is rethrown as
     * HubRuntimeException.
     */
    static Set<String> getAllCollectionNames() throws HubRuntimeException
    {
        try
        {
            HubCollectionService collectionService = ServiceLocator.getInstance().getHubCollectionService();
            List<HubCollection> allCollections = collectionService.getAllCollections(false,
                    PermissionContext.getInternalSystemPermissionContext());
            Set<String> collectionSet = new HashSet<String>(allCollections.size());
            for (HubCollection c : allCollections)
            {
                collectionSet.add(c.getName());
            }
            return collectionSet;
        }
        catch (HubPermissionException e)
        {
            throw new HubRuntimeException("Error getting all collections", e);
        }
    }
}
