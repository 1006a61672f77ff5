package com.oracle.determinations.web.rest;

import com.oracle.determinations.util.json.JSONException;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.json.JSONWriter;
import com.oracle.determinations.util.localization.LocalizableMessage;
import com.oracle.determinations.web.rest.ex.RESTBadRequestException;
import com.oracle.determinations.web.rest.ex.RESTNotFoundException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Resource that represents a collection of other resources. The type of resource represented by the collection
 * is that represented by the collection item's descriptor ({@link
 * CollectionResourceDescriptor#getCollectionItemDescriptor()}).
 * <p>
 * If the {@link CollectionResourceDescriptor#getCollectionItemDescriptor() collection item} descriptor is not
 * accessible, then access to the collection's instances is denied.
 * </p>
 */
public abstract class CollectionResource
    extends Resource
{
  /**
   * A shared zero-length array for toArray, which allocates an array of the right size when the
   * collection is not empty.
   */
  private static final String[] EMPTY_IDS = new String[0];

  public CollectionResource(String resourceName, Resource parent)
  {
    super(resourceName, parent);
  }

  /*
   * Abstract methods
   */
  @Override
  protected abstract CollectionResourceDescriptor getResourceDescriptor();

  /*
   * Functionality
   */
  @Override
  protected abstract Resource getSubResourceInstance(String resource, RESTRequest request);

  @Override
  protected void dispatchSubResource(String subResourceName, RESTRequest request)
  {
    // If the item descriptor is not accessible, every instance lookup answers not found before any
    // instance is resolved.
    if (!getResourceDescriptor().getCollectionItemDescriptor().isAccessible())
      throw new RESTNotFoundException();

    Resource resource = getSubResourceInstance(subResourceName, request);
    if (resource == null)
    {
      throw new RESTNotFoundException(
        request.localize(
          new LocalizableMessage(
            "An instance of '{0}' by that name could not be found.",
            new Object[]{getResourceDescriptor().getCollectionItemDescriptor().getUriName()})));
    }
    else
    {
      resource.dispatch(request);
    }
  }

  /**
   * Returns a list of collection instances for a range of identifiers supplied by the request. For each
   * identifier in the list a call to {@link #getSubResourceInstance(String, RESTRequest) } is made and a
   * non-null reference is expected to be returned. If one is not returned, then a
   * {@link RESTNotFoundException} is thrown.
   * <p>
   * The order of the identifiers in the list will map to the same order of the resources in the returned
   * list.
   * </p>
   * @param identifiers the range of identifiers for collection instances
   * @param request the request
   * @return a list of collection instances, where each list element
   * maps to each element of {@code identifiers}
   */
  protected List<Resource> getRangeOfCollectionInstances(String[] identifiers, RESTRequest request)
  {
    // identifiers must not be null. An empty array gives an empty list. The first unknown id
    // throws, so no partial list is ever returned.
    ArrayList<Resource> resources = new ArrayList<>(identifiers.length);
    for (String id : identifiers)
    {
      Resource resource = getSubResourceInstance(id, request);
      if (resource == null)
      {
        throw new RESTNotFoundException(
          request.localize(
            new LocalizableMessage(
              "An instance of '{0}' identified by '{1}' could not be found.",
              new Object[]{getResourceDescriptor().getCollectionItemDescriptor().getUriName(), id})));
      }
      resources.add(resource);
    }

    return resources;
  }

  /**
   * Returns a list of references to all the collection instances. This is used to satisfy queries to the
   * collection.
   * <p>
   * @param request the request to which this dispatch corresponds
   * @return a list of all the collection instances
   */
  protected abstract Collection<Resource> getAllCollectionInstances(RESTRequest request);

  /**
   * A convenience method that redirects a range of identifiers to
   * {@link #dispatchGetOnRange(java.lang.String[], com.oracle.determinations.web.rest.RESTRequest) }.
   * @param identifiers a range of identifiers for collection instances
   * @param request the request
   */
  protected final void dispatchGetOnRange(Collection<String> identifiers, RESTRequest request)
  {
    dispatchGetOnRange(identifiers.toArray(EMPTY_IDS), request);
  }

  /**
   * Dispatches a GET request of a range of collection instances. For a HTTP code 201 response, the
   * {@code Location} HTTP header corresponding to the collection instance (or instances) created is effected.
   * <p>
   * If the request has an items array, the instances are written inside the {@code items} array of a JSON
   * object.
   * </p>
   * @param identifiers the range of collection instance identifiers
   * @param request the request
   */
  protected final void dispatchGetOnRange(String[] identifiers, RESTRequest request)
  {
    request.setDoingGetNow();
    // Read once, so the items wrapper is always both opened and closed, or neither.
    final boolean hasItemsArray = request.hasItemsArray();
    List<Resource> resources = getRangeOfCollectionInstances(identifiers, request);
    // On 201, Location names the instance when exactly one was resolved. Otherwise it names the
    // collection itself, including when there are zero.
    if (request.getResponseCode() == RESTRequest.ResponseCode.CREATED.code)
    {
      String location;
      if (resources.size() == 1)
        location = request.getHREF(resources.get(0), true);
      else
        location = request.getHREF(this, true);
      request.setLocation(location);
    }
    JSONWriter writer = request.getJSONWriter();
    if (hasItemsArray)
    {
      writer.object();
      writer.key("items").array();
    }
    for (Resource resource : resources)
    {
      resource.dispatchGet(request);
    }
    if (hasItemsArray)
    {
      writer.endArray();
      writer.endObject();
    }
  }

  @Override
  protected final void dispatchGet(RESTRequest request)
  {
    request.setDoingGetNow();
    try
    {
      JSONWriter writer = request.getJSONWriter();

      Collection<String> fields = request.getFieldExpands();
      writer.object();
      for (Property prop : getProperties())
      {
        writeProperty(writer, prop, request, fields);
      }
      writer.key("items").array();

      for (Resource instance : getAllCollectionInstances(request))
      {
        // The filter is parsed again for every instance. A malformed "q" gives 400 at the first
        // instance, but with no instances it is never parsed and no error is raised.
        if (request.hasParameter("q"))
        {
          if (this.isQuerySatisfied(instance, request.getParameter("q"), request))
          {
            instance.dispatchGet(request);
          }
        }
        else
        {
          instance.dispatchGet(request);
        }
      }

      writer.endArray();
      writeAdditionalProperties(writer, request);
      writeJsonLinks(request);
      writer.endObject();
    }
    catch (Exception ex)
    {
      // Every failure, including REST exceptions already thrown, is passed through
      // request.getRESTException.
      throw request.getRESTException(ex);
    }
  }

  /**
   * Every key must match (logical AND). An empty filter "{}" matches every instance.
   */
  protected boolean isQuerySatisfied(Resource instance, String queryString, RESTRequest request)
  {
    JSONObject jsonQuery = parseQueryFilter(queryString);

    for (String key : jsonQuery.keySet())
    {
      Object value = jsonQuery.get(key);
      if (!instance.hasPropertyValue(key, value, request))
        return false;
    }
    return true;
  }

  @Override
  protected boolean hasPropertyValue(String fullPropertyName, Object propertyValue, RESTRequest request)
  {
    // Only the first dotted segment picks the level. For example, "a.b" is resolved by looking up
    // "a". A collection-level property wins over an item property of the same name.
    String[] propertyNameParts = fullPropertyName.split("\\.");
    String propertyName = propertyNameParts[0];

    if (this.getResourceDescriptor().getProperty(propertyName) != null)
    {
      return super.hasPropertyValue(fullPropertyName, propertyValue, request);
    }
    else if (this.getResourceDescriptor().getCollectionItemDescriptor().getProperty(propertyName) != null)
    {
      // Matches if any one instance has the value.
      for (Resource childResource : this.getAllCollectionInstances(request))
      {
        if (childResource.hasPropertyValue(fullPropertyName, propertyValue, request))
          return true;
      }
      return false;
    }
    else
    {
      throw new RESTBadRequestException("Invalid query: '" + propertyName
                                        + "' is not a property of the collection or of the collection instances");
    }
  }

  protected JSONObject parseQueryFilter(String queryString)
  {
    try
    {
      return new JSONObject(queryString);
    }
    catch (JSONException ex)
    {
      // Any non-JSON query is answered with 400. The parse error detail is not passed on.
      throw new RESTBadRequestException("Invalid query string format");
    }
  }
}
