/*
 * Exposes a single stored module version as a read-only REST resource, deletable only when it is
 * the draft. Its descriptor also serves as the schema for bodies posted to the parent versions
 * collection. That schema requires a definition with input contract, output contract and rules,
 * plus the draft flag, and accepts an optional previous hash used for conflict detection.
 * getPropertyValue reads from the wrapped ModuleVersion, and hideProperty suppresses fields that
 * are absent or input-only for this version.
 */
package com.oracle.determinations.hub.web.rest;

import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.model.ModuleVersion;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.service.ModuleService;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.web.OPAHubRESTServlet;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.text.DateTimeFormatter;
import com.oracle.determinations.web.rest.BasicProperty;
import com.oracle.determinations.web.rest.ObjectProperty;
import com.oracle.determinations.web.rest.Property;
import com.oracle.determinations.web.rest.RESTRequest;
import com.oracle.determinations.web.rest.Resource;
import com.oracle.determinations.web.rest.SingularResource;
import com.oracle.determinations.web.rest.SingularResourceDescriptor;
import com.oracle.determinations.web.rest.ex.RESTConflictException;
import com.oracle.determinations.web.rest.ex.RESTInternalServerException;

import java.util.EnumSet;

public class ModuleVersionResource extends SingularResource {
    static final String PROP_VERSION = "version";
    static final String PROP_DEFINITION = "definition";
    static final String PROP_IS_DRAFT = "isDraft";
    static final String PROP_CREATE_TIMESTAMP = "createTimestamp";
    static final String PROP_IS_DEPLOYABLE = "isDeployable";
    static final String PROP_SHA256_HASH = "definitionHash";
    static final String PROP_LAST_SHA256_HASH = "lastDefinitionHash";
    
    private final ModuleService moduleService = ServiceLocator.getInstance().getModuleService();

    /**
     * Keyed by the version property, with only GET and DELETE dispatched here. The POST
     * requirements set below apply to bodies posted to the collection.
     */
    static final SingularResourceDescriptor DESCRIPTOR =
            new SingularResourceDescriptor(
                    PROP_VERSION, "module-version",
                    "A module",
                    PROP_VERSION, EnumSet.of(RESTRequest.Method.GET, RESTRequest.Method.DELETE));

    static {
        DESCRIPTOR.addBasicProperty(PROP_VERSION, Property.Type.INTEGER, "The automatically assigned version number", Property.PropertyAttribute.ReadOnly);

        ObjectProperty definitionProp = DESCRIPTOR.addObjectProperty(PROP_DEFINITION, "The JSON definition of the module.");
        defineDefinition(definitionProp);
        DESCRIPTOR.setRequiredProperty(definitionProp, RESTRequest.Method.POST);
        
        Property isDraftProp = DESCRIPTOR.addBasicProperty(PROP_IS_DRAFT, Property.Type.BOOLEAN, "If true, the version is a draft and may be overwritten on the next save.");
        DESCRIPTOR.setRequiredProperty(isDraftProp, RESTRequest.Method.POST);
        
        DESCRIPTOR.addBasicProperty(PROP_CREATE_TIMESTAMP, Property.Type.DATETIME, "The date and time the version was created", Property.PropertyAttribute.ReadOnly);

        DESCRIPTOR.addBasicProperty(PROP_IS_DEPLOYABLE, Property.Type.BOOLEAN, "If true, the definition can be compiled and called.", Property.PropertyAttribute.ReadOnly);
        
        DESCRIPTOR.addBasicProperty(PROP_SHA256_HASH, Property.Type.STRING, "The hash of the definition.", Property.PropertyAttribute.ReadOnly);
        
        // Accepted on POST but never output: hideProperty always hides it, and getPropertyValue
        // has no case for it.
        Property previousHash = DESCRIPTOR.addBasicProperty(PROP_LAST_SHA256_HASH, Property.Type.STRING, "Required on POST unless the version is for a new module. This must be the hash of the existing unpublished definition if one exists, otherwise the latest published definition hash. Not returned on GET.", Property.PropertyAttribute.Optional);
        DESCRIPTOR.setOptionalProperty(previousHash, RESTRequest.Method.POST);
    }
    
    static final void defineDefinition(ObjectProperty definitionProp) {
        Property inputContractProp = definitionProp.addObjectProperty("inputContract");
        definitionProp.setRequiredProperty(inputContractProp, RESTRequest.Method.POST);

        Property outputContractProp = definitionProp.addObjectProperty("outputContract");
        definitionProp.setRequiredProperty(outputContractProp, RESTRequest.Method.POST);

        ObjectProperty rulesProp = definitionProp.addObjectProperty("rules");
        definitionProp.setRequiredProperty(rulesProp, RESTRequest.Method.POST);
        rulesProp.setDefaultProperty(new BasicProperty("<document-name>", Property.Type.ANY, "The content of a rule document"), RESTRequest.Method.POST);
    }
        
    private ModuleVersion version;
    
    public ModuleVersionResource(ModuleVersion version, Resource parent) {
        // The version number is the path segment. A draft still gets its number here, although its
        // version property is hidden.
        super(Integer.toString(version.versionNumber), parent);
        this.version = version;
    }
    
    @Override
    protected SingularResourceDescriptor getResourceDescriptor() {
        return DESCRIPTOR;
    }

    @Override
    protected Object getPropertyValue(Property property, RESTRequest request) {
        try {
            switch (property.getName()) {
            case PROP_VERSION:
                return this.version.versionNumber;
            case PROP_DEFINITION:
                // Parses the stored JSON text into an object so it is emitted as nested JSON
                // rather than as a string.
                return new JSONObject(this.version.jsonDefinition);
            case PROP_IS_DRAFT:
                return this.version.isDraft;
            case PROP_CREATE_TIMESTAMP:
                // Emitted as an ISO date-time in GMT.
                return DateTimeFormatter.formatISOGMT(this.version.createdTimestamp);
            case PROP_IS_DEPLOYABLE:
                return this.version.isDeployable;
            case PROP_SHA256_HASH:
                return this.version.definitionHash;                
            default:
                throw new RESTInternalServerException("Property value logic for '" + property.getName() + "' not defined.");
            }
        } catch (Exception ex) {
            throw request.getRESTException(ex);
        }
    }

    @Override
    protected boolean hideProperty(Property property) {
        // With no stored definition the property is left out of the response entirely.
        if (property.getName().equals(PROP_DEFINITION) &&
            this.version.jsonDefinition == null) {
            return true;
        }
        // A draft is addressed by the name draft in the parent collection, so its number is not
        // shown.
        if (property.getName().equals(PROP_VERSION) &&
            this.version.isDraft) {
            return true;
        }
        // Always hidden because it is only an input on POST.
        if (property.getName().equals(PROP_LAST_SHA256_HASH)) {
            return true;
        }
        return false;
    }

    @Override
    protected Resource getSubResourceInstance(String subResourceName, RESTRequest request) {
        return null;
    }

    @Override
    protected void dispatchDelete(RESTRequest request) {
        // Only a draft may be removed. Any other version gets a 409 conflict below, and nothing is
        // deleted.
        if (this.version.isDraft) {
            try {
                PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);
                this.moduleService.deleteModuleDraft(ctx, this.version);            
                request.setResponseCode(RESTRequest.ResponseCode.DELETED_NO_CONTENT);
            } catch (HubPermissionException ex) {
                throw request.getRESTException(ex);
            } catch (Exception ex) {
                throw request.getRESTException(ex);
            }
            
        } else {
            throw new RESTConflictException("Only the 'draft' version can be deleted");
        }
    }

}
