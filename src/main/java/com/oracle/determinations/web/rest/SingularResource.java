/*
 * Base for resources that stand for one object and answer GET with a single JSON object of their
 * properties. A request naming a child is checked against the property definitions before the
 * child instance is fetched and handed the request. An identifier lookup goes through the parent's
 * sub-resource lookup instead. writeGetResponse marks the request as a GET and turns any failure
 * into the request's REST exception.
 */
package com.oracle.determinations.web.rest;

import com.oracle.determinations.util.json.JSONWriter;
import com.oracle.determinations.util.localization.LocalizableMessage;
import com.oracle.determinations.web.rest.ex.RESTInternalServerException;
import com.oracle.determinations.web.rest.ex.RESTNotFoundException;

import java.util.Collection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class SingularResource extends Resource {
   private final static Logger LOG = LogManager.getLogger(SingularResource.class);
   
   public SingularResource(String resourceName, Resource parent) {
      this(resourceName, resourceName, parent);
   }

   public SingularResource(String uriName, String canonicalName, Resource parent) {
      super(uriName, canonicalName, parent);
   }
   
   /**
    * Checks run in order. A missing property and a value property both give 404 before any
    * instance is built. A RESOURCE property whose instance is null is logged and gives 404, and
    * one whose descriptor is null is logged and gives 500.
    */
   @Override
   protected final void dispatchSubResource(String subResourceName, RESTRequest request) {
      Property childProp = getProperty(subResourceName, request);
      
      if (childProp == null)
         throw new RESTNotFoundException(request.localize(new LocalizableMessage("That is not a defined sub resource of '{0}'.", new Object[] { getUriName() })));
      
      if (childProp.getType() != Property.Type.RESOURCE)
         throw new RESTNotFoundException(request.localize(new LocalizableMessage("'{0}' is a value property, not a sub-resource of '{1}'.", new Object[] { subResourceName, getUriName() })));
      
      final Resource subResource = getSubResourceInstance(subResourceName, request);
      
      // subResource should not be null because the property defn was set
      if (subResource == null) {
         final String error = "The '" + subResourceName + "' sub-resource of '" + this.getUriName() + "' could not be retrieved.";
         LOG.error(error);
         throw new RESTNotFoundException(request.localize(new LocalizableMessage("The '{0}' sub-resource of '{1}' could not be retrieved.", new Object[] { subResourceName, getUriName() })));
      }
      
      if (subResource.getResourceDescriptor() == null) {
         final String error = "Resource descriptor for '" + subResource.getClass().getSimpleName() + "' not defined, or function does not retrieve it.";
         LOG.error(error);
         throw new RESTInternalServerException(error);
      }
    
      subResource.dispatch(request);
   }
   
   /**
    * Resolves the identifier through the parent, e.g. a collection, rather than through this
    * resource. An unknown id gives 404 naming this resource's type.
    */
   protected Resource getInstanceById(String id, RESTRequest request) {
      final Resource resource = this.getParent().getSubResourceInstance(id, request);
      
      if (resource == null)
         throw new RESTNotFoundException(request.localize(new LocalizableMessage("An instance of '{0}' identified by '{1}' could not be found.", new Object[] { getResourceDescriptor().getUriName(), id })));
      
      return resource;
   }
   
   /**
    * Serves the instance named by identifier as a GET. The request is marked before that
    * instance's dispatchGet runs, so it sees the request in that state.
    */
   protected final void dispatchGetOnId(String identifier, RESTRequest request) {
      final Resource resource = getInstanceById(identifier, request);
      
      request.setDoingGetNow();
      
      resource.dispatchGet(request);
   }
   
   @Override
   protected abstract SingularResourceDescriptor getResourceDescriptor();
   
   @Override
   protected void dispatchGet(RESTRequest request) {
      writeGetResponse(request, this.getProperties());
   }
   
   /**
    * The descriptor is checked before the opening brace is written. The object then holds the
    * given properties in order, then any extras a subclass writes, then links. Any exception,
    * including the missing-descriptor one, is passed to request.getRESTException and its result is
    * thrown.
    */
   protected void writeGetResponse(RESTRequest request, Collection<Property> properties) {
      request.setDoingGetNow();
      
      try {
         final JSONWriter writer = request.getJSONWriter();
         
         final ResourceDescriptor res = getResourceDescriptor();
         
         if (res == null)
            throw new RESTInternalServerException("Resource descriptor for '" + this.getClass().getSimpleName() + "' not defined, or function does not retrieve it.");
         
         // The request's field expands are passed to every property write.
         final Collection<String> fields = request.getFieldExpands();
         
         writer.object();
         
         for (final Property prop : properties) {
            writeProperty(writer, prop, request, fields);
         }
         
         writeAdditionalProperties(writer, request);
         
         writeJsonLinks(request);
         
         writer.endObject();
      } catch (Exception ex) {
         throw request.getRESTException(ex);
      }
   }
}
