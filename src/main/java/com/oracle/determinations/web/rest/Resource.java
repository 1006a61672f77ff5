package com.oracle.determinations.web.rest;

import com.oracle.determinations.util.json.JSONAppendable;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.json.JSONWriter;
import com.oracle.determinations.util.localization.LocalizableMessage;
import com.oracle.determinations.util.text.StringUtils;
import com.oracle.determinations.web.rest.Property.Type;
import com.oracle.determinations.web.rest.RESTRequest.Method;
import com.oracle.determinations.web.rest.VersionResource.MetadataCatalog;
import com.oracle.determinations.web.rest.ex.RESTBadRequestException;
import com.oracle.determinations.web.rest.ex.RESTException;
import com.oracle.determinations.web.rest.ex.RESTInternalServerException;
import com.oracle.determinations.web.rest.ex.RESTMethodNotAllowedException;
import com.oracle.determinations.web.rest.ex.RESTNotFoundException;
import com.oracle.determinations.web.rest.ex.RESTUnsupportedMediaTypeException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base class that implements REST logic. It manages resource tree
 * (establishing resource parent-child relationship), dispatching requests
 * to target resources, writing links and expanded sub-resources in response
 * and common HTTP method and content type handling.
 */
public abstract class Resource {
	private final static Logger LOG = LogManager.getLogger(Resource.class);

	/** Parent resource in resource tree. Can be null. */
	protected final Resource parent;
	/** Resource name used as URI part */
	protected final String uriName;
	/** Canonical resource name uniquely identifying this resource
	 * (within API version) */
	protected final String canonicalName;
	/** Depth-level of the resource in the resource tree. */
	protected final int depth;

	/**
	 * The canonical name defaults to the URI name when no separate canonical name is given.
	 */
	protected Resource(String uriName, Resource parent) {
		this(uriName, uriName, parent);
	}

	/**
	 * Constructor.
	 * @param uriName Resource name used as URI part
	 * @param canonicalName Canonical resource name uniquely identifying this resource
	 * (within API version)
	 * @param parent Parent resource in resource tree. Can be null.
	 */
	protected Resource(String uriName, String canonicalName, Resource parent) {
		this.uriName = uriName;
		this.parent = parent;
		this.canonicalName = canonicalName;
		// Depth is the number of URL parts needed to reach this resource. The root is 0, its child
		// 1, and so on. isTarget and dispatch compare this value with the request's URL part
		// count.
		this.depth = parent == null ? 0 : (parent.getDepth() + 1);
	}

	/**
	 * Returns the resource name used as URI part
	 * @return the resource name such as 'propertyName'. 
	 */
	public final String getUriName() {
		return uriName;
	}

	/**
	 * Returns the canonical resource name uniquely identifying resource
	 * @return the resource name such as 'cataloguedPropertyName'. 
	 */
	public final String getCanonicalName() {
		return canonicalName;
	}

	/**
	 * Returns the parent of this resource. Can be null.
	 * @return the parent of this resource. 
	 */
	public final Resource getParent() {
		return parent;
	}	

	/**
	 * Returns the descriptor of this resource. This method CAN return null.
	 * @return resource descriptor of the resource
	 * @see ResourceDescriptor
	 */
	protected abstract ResourceDescriptor getResourceDescriptor();
	
	/**
	 * Returns the property by the specified name. Method
	 * delegates to resource descriptor and can be overwritten for custom behaviour.
	 * @param propertyName name of the property to resolve
	 * @param request the rest request that generated this resource call, which 
	 * will never be null - it is required by subclasses
	 * @return property by the specified name or null if resource does not
	 *         contain such a property
	 * @see ResourceDescriptor#getProperty(String)
	 */
	protected Property getProperty(String propertyName, RESTRequest request) {
		return getResourceDescriptor().getProperty(propertyName);
	}

	/**
	 * Returns all known properties of the resource with their names
	 * @return properties of the resource
	 * @see ResourceDescriptor#getProperties()
	 */
	@SuppressWarnings("unused") 
	protected final Collection<Property> getProperties() {
		return getResourceDescriptor().getProperties();
	}
	
	/**
	 * Indicates if passed request path corresponds to this resource
	 * (i.e. no additional path parts are provided).
	 * @return true, if passed request path corresponds to this resource,
	 * otherwise false. 
	 */
	public final boolean isTarget(RESTRequest request) {
		// Example: a resource at depth 2 is the target of a request with exactly 2 URL parts.
		return request.getUrlPartCount() == (this.depth);
	}

	/**
	 * Indicates if passed request path corresponds to this resource
	 * (i.e. no additional path parts are provided) or one of it's children.
	 * @return true, if passed request path corresponds to this resource or child,
	 * otherwise false. 
	 */
	public final boolean isTargetOrChild(RESTRequest request) {
		// This holds for the target itself and for any deeper resource reached while expanding
		// below the target. It is false while the request still has parts left to route further
		// down.
		return request.getUrlPartCount() <= (this.depth);
	}

	
	/**
	 * Returns the depth-level of the resource in the resource tree, hierarchy
	 * root is '0'.
	 * @return depth-level of the resource
	 */
	@SuppressWarnings("unused")
	protected final int getDepth() {
		return this.depth;
	}
	
	/**
	 * Checks whether a dotted property path such as "child.field" holds the given value. The first
	 * part is resolved on this resource's descriptor, and an unknown name is a bad request. Values
	 * are compared with equals, so the query value must have the same Java type as the stored
	 * value: an Integer never equals a Long.
	 */
	protected boolean hasPropertyValue(String fullPropertyName, Object propertyValue, RESTRequest request) {
		String[] propertyNameParts = fullPropertyName.split("\\.");
		String firstPropertyName = propertyNameParts[0];
		Property property = getResourceDescriptor().getProperty(firstPropertyName);
		if (property == null) throw new RESTBadRequestException("Invalid query: unknown property '" + firstPropertyName + "'");
		if (property instanceof ResourceProperty) {
			// Check for resource property
			String childPropertyName = StringUtils.join(Arrays.copyOfRange(propertyNameParts, 1, propertyNameParts.length), ".");
			// A resource property passes the rest of the path to the sub-resource. A missing
			// sub-resource counts as no match.
			Resource childResource = getSubResourceInstance(firstPropertyName, request);
			return (childResource != null && childResource.hasPropertyValue(childPropertyName, propertyValue, request));
		} else if (property instanceof ObjectProperty) {
			// Check for object property
			if (propertyNameParts.length != 2) throw new RESTBadRequestException("Invalid query: '" + firstPropertyName + "' is not a basic or basic array property");
			ObjectValue value = (ObjectValue)getPropertyValue(property, request);
			return (value != null && value.getValue(propertyNameParts[1]) != null &&
					value.getValue(propertyNameParts[1]).equals(propertyValue));
		} else if (property instanceof BasicArrayProperty) {
			// Check for basic array property
			@SuppressWarnings("unchecked")
			List<Object> values = (List<Object>)getPropertyValue(property, request);
			// For an array property the value matches if it is any one of the elements.
			return values != null && values.contains(propertyValue);					
		} else if (property instanceof BasicProperty) {
			// Check for basic property
			Object value = getPropertyValue(property, request);			
			return (value != null && value.equals(propertyValue));
		} else throw new RESTBadRequestException("Invalid query: '" + firstPropertyName + "' is not a basic or basic array property");
	}

	/**
	 * Returns the property value indicated by the specified property.
	 * @param property property to determine the value for 
	 * @param request the rest request that generated this resource call, which
	 * will never be null - it is required by subclasses
	 * @return the property value.
	 */	
	protected abstract Object getPropertyValue(Property property, RESTRequest request);
	
	/**
	 * Writes the corresponding JSON representation of the specified property to passed writer.
	 * Hidden properties are not written unless expanded, explicitly requested or
	 * the owning resource is not visible.
	 * @param writer to write the JSON representation to 
	 * @param property property indicating the value to write out
	 * @param request the rest request that generated this resource call, which
	 * will never be null - it is required by subclasses
	 * @param fieldsAllowed names of the non-resource properties to write, or null for all
	 */
	@SuppressWarnings("unchecked")
	protected final void writeProperty(JSONWriter writer, Property property, RESTRequest request, Collection<String> fieldsAllowed) {		
		// Don't write hidden properties
		if (property.isRequired() || !hideProperty(property)) {
			// A resource property is written as a link or an expansion unless it is hidden. It is
			// still written when expansion was asked for here, or when the parent's descriptor is
			// not visible in the version.
			if (property.getType() == Type.RESOURCE) {
				// Don't put a link in if hidden parent is cataloged
				if (!property.isHidden() || 
						((isTargetOrChild(request) || parent instanceof CollectionResource) && request.hasExpand(property.getName())) ||
							!request.getVersionResource().isVisibleResource(parent.getResourceDescriptor())) {
					writeResourceProperty(writer, (ResourceProperty)property, request);
				}
			} else {
				
				// The field list filters only non-resource properties. Resource properties above
				// ignore it.
				if (fieldsAllowed != null && !fieldsAllowed.contains(property.getName())) {
					return;
				}
				
				// Don't write hidden visible resource properties
				if (!property.isHidden() || fieldsAllowed != null || !request.getVersionResource().isVisibleResource(this.getResourceDescriptor())) {
					Object value = getPropertyValue(property, request);
					// Only write if value or nullable
					if (value != null || property.isNullable()) {
						writer.key(property.getName());
						writeJsonObjectValue(writer, property.getType(), value, property, request);
						
					}
				}
			}
		}	
	}
	
	@SuppressWarnings("unchecked")
	private void writeJsonObjectValue(JSONWriter writer, Type type, Object value, Property prop, RESTRequest request) {
		// Null is written directly, except for array types. An array value must be an Object[] or
		// an Iterable, so null reaches the error below.
		if (value == null && type != Type.BASIC_ARRAY && type != Type.OBJECT_ARRAY) {
			writer.value(null);
		} else {
			try {
				switch(type) {
				// Each case casts to the Java type its property type requires. DATE and DATETIME
				// must already be formatted strings. A wrong type raises ClassCastException, which
				// the first catch reports as an internal server error.
				case BOOLEAN:
					writer.value((Boolean)value);
					break;
				case INTEGER:
				case NUMBER:
					writer.value((Number)value);
					break;
				case STRING:
				case DATE:
				case DATETIME:
					writer.value((String)value);
					break;
				case BASE64:
					writer.value((JSONAppendable)value);
					break;
				case BASIC_ARRAY:
				case OBJECT_ARRAY:
					if (value instanceof Object[]) {
						writer.array();
						// Basic array elements are written with the array's element type. Object
						// array elements are each written as OBJECT using the shared object
						// property.
						if (type == Type.BASIC_ARRAY) {
							for(Object basicValue : (Object[])value) {
								writeJsonObjectValue(writer, ((BasicArrayProperty)prop).getArrayType(), basicValue, prop, request);
							}
						} else {
							ObjectProperty objProperty = ((ObjectArrayProperty)prop).getObjectProperty();
							for(Object objectValue : (Object[])value) {
								writeJsonObjectValue(writer, Type.OBJECT, objectValue, objProperty, request);
							}
						}
						writer.endArray();
					} else if (value instanceof Iterable) {
						writer.array();
						if (type == Type.BASIC_ARRAY) {
							for(Object basicValue : (Iterable<Object>)value) {
								writeJsonObjectValue(writer, ((BasicArrayProperty)prop).getArrayType(), basicValue, prop, request);
							}
						} else {
							ObjectProperty objProperty = ((ObjectArrayProperty)prop).getObjectProperty();
							for(Object objectValue : (Iterable<Object>)value) {
								writeJsonObjectValue(writer, Type.OBJECT, objectValue, objProperty, request);
							}
						}
						writer.endArray();
					} else {
						String error = "Invalid value for '" + prop.getName() + "', returned value must be an Object[] or Iterable<?> because property is a " + type.name();
						LOG.error(error);
						throw new RESTInternalServerException(error);
					}
					break;			
				case OBJECT:
					if (value instanceof ObjectContainer) {
						ObjectContainer obj = (ObjectContainer)value;

						writer.object();
						// An any-structure container writes every name it holds. Otherwise only
						// declared sub-properties are written, applying the same required, hidden
						// and nullable rules as top-level properties.
						if (((ObjectProperty)prop).isAnyStructure()) {
							for(String subPropName : obj.getPropertyNames()) {
								Object subValue = obj.getValue(subPropName);
								writer.key(subPropName);
								writeJsonAnyValue(writer, subValue);
							}
						} else {
							for (Property subProp : ((ObjectProperty)prop).getSubProperties()) {
								if (subProp.isRequired() || !obj.hideProperty(subProp)) {
									String subPropName = subProp.getName();
									Object subValue = obj.getValue(subPropName);
									if (subValue != null || subProp.isNullable()) {
										writer.key(subPropName);
										writeJsonObjectValue(writer, subProp.getType(), subValue, subProp, request);
									}
								}
							}
						}
						writer.endObject();
					} else if (value instanceof JSONObject){
						JSONObject obj = (JSONObject)value;
						// An any-structure JSONObject is written unchanged. Otherwise declared
						// sub-properties come first in declared order, then any undeclared keys
						// are written as raw values.
						if (((ObjectProperty)prop).isAnyStructure()) {
							writer.value(obj);
						} else {
							ObjectProperty objectProp = ((ObjectProperty)prop);
							writer.object();
							for (Property subProp : objectProp.getSubProperties()) {
								String subPropName = subProp.getName();
								if (subProp.isRequired() || obj.has(subPropName)) {
									Object subValue = obj.get(subPropName);
									if (subValue != null || subProp.isNullable()) {
										writer.key(subPropName);
										writeJsonObjectValue(writer, subProp.getType(), subValue, subProp, request);
									}
								}
							}
							
							// Also write keys not declared as sub-properties
							for (@SuppressWarnings("rawtypes") Iterator iter = obj.keySet().iterator(); iter.hasNext(); ){
								String key = (String)iter.next();
								if (objectProp.getSubProperty(key) == null) {								
									writer.key(key);
									writer.value(obj.get(key));
								}
							}							
							writer.endObject();
						}
					} else {
						String error = "Invalid value for '" + prop.getName() + "', returned value must be an ObjectContainer or JSONObject because property is a " + type.name();
						LOG.error(error);
						throw new RESTInternalServerException(error);
					}
					break;
				case ANY:
					// ANY values go to the writer unchanged, not through writeJsonAnyValue.
					writer.value(value);
					break;
				case RESOURCE:
					String error = "Resource '" + prop.getName() + "' attempted to be written as a value."; 
					LOG.error(error);
					throw new RESTInternalServerException(error);
				}
			} catch (ClassCastException ex) {
				throw new RESTInternalServerException("Invalid value '" + value + "' supplied for '" + prop.getName() + "':" + ex.getMessage());
			} catch (Exception ex) {
				// REST exceptions, including those thrown above for invalid values, pass through
				// request.getRESTException. Any other exception is first wrapped as an internal
				// server error.
				if (ex instanceof RESTException) throw request.getRESTException(ex);
				else throw request.getRESTException(new RESTInternalServerException("Unexpected exception thrown writing value for property '" + prop.getName() + "':" + ex.getMessage()));
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	private void writeJsonAnyValue(JSONWriter writer, Object value) {
		if (value == null) {
			writer.value(null);
		} else if (value instanceof Boolean) {
			writer.value((Boolean)value);
		} else if (value instanceof Number) {
			writer.value((Number)value);
		} else if (value instanceof String) {
			writer.value((String)value);
		} else if (value instanceof JSONAppendable) {
			writer.value((JSONAppendable)value);
		} else if (value instanceof ObjectContainer) {
			ObjectContainer obj = (ObjectContainer)value;
			writer.object();
			for(String subPropName : obj.getPropertyNames()) {
				Object subValue = obj.getValue(subPropName);
				writer.key(subPropName);
				writeJsonAnyValue(writer, subValue);
			}
			writer.endObject();
		} else if (value instanceof JSONObject) {
			writer.value(value);	
		} else if (value instanceof Object[]) {
			writer.array();
			for(Object basicValue : (Object[])value) {
				writeJsonAnyValue(writer, basicValue);
			}
			writer.endArray();		
		} else if (value instanceof Iterable<?>) {
			writer.array();
			for(Object basicValue : (Iterable<Object>)value) {
				writeJsonAnyValue(writer, basicValue);
			}
			writer.endArray();
		} else {
			String error = "Invalid value for Any value,  property is a " + value.getClass().getSimpleName();
			LOG.error(error);
			throw new RESTInternalServerException(error);
		}	
	}
			
	/**
	 * Writes the link for the specified bean property name.
	 * @param writer to write the link to 
	 * @param property the property to write the link for
	 * @param request the rest request that generated this resource call, which
	 * will never be null - it is required by subclasses
	 */
	protected void writeResourceProperty(JSONWriter writer, ResourceProperty property, RESTRequest request) {
		// Don't write hidden properties
		if (property.isRequired() || !hideProperty(property)) {
			
			String propertyName = property.getName();
			// Expansion is used only at or under the target, or directly inside a collection, and
			// only if the request asks to expand this name. Otherwise the value is a links object:
			// {"links":[{"rel":"self",...},{"rel":"canonical",...}]}.
			if ((isTargetOrChild(request) || parent instanceof CollectionResource) && request.hasExpand(propertyName)) {
				writeExpandedProperty(writer, propertyName, request);
			} else {
				writer.key(property.getName()).object();
				writer.key("links").array();
				String canonicalUrl = request.getHREF(this, true);
				String selfUrl = request.getHREF(this, false);
				// The self link is added only when it differs from the canonical URL.
				if (!selfUrl.equals(canonicalUrl)) {
					// Self link
					writer.object();
					writer.key("rel").value("self");
					writer.key("href").value(selfUrl + "/" + propertyName);
					writer.endObject();
				}
				writer.object();
				writer.key("rel").value("canonical");
				writer.key("href").value(canonicalUrl + "/" + propertyName);
				writer.endObject();
				writer.endArray();
				writer.endObject();
			}
		}	
	}
		
	protected final void writeExpandedProperty(JSONWriter writer, String propertyName,
			RESTRequest request) {
		// The key is written before dispatching, so the sub-resource's output becomes its value. A
		// not-found sub-resource becomes JSON null.
		writer.key(propertyName);
		try {
			// On an original GET, the audit is cleared once RESTRequest.commitAudit returns true.
			// The sub-resource dispatch below then runs without it.
			if (request != null && request.getOriginalMethod() == RESTRequest.Method.GET && RESTRequest.commitAudit(request)) {
				request.setAudit(null);
			}
			dispatchSubResource(propertyName, request);
		}
		catch (RESTNotFoundException ex) {
			writer.nullValue();
		}
	}
	
	/**
	 * Indicates if the specified property should be hidden depending on the
	 * visibility context of the request. e.g. if user can not see an property which corresponds to
	 * a resource, then the property should not be shown.
	 * @param property the property to check visibility for 
	 * @return true, if the field represented by the specified bean property 
	 * should be hidden, otherwise false. 
	 */
	protected abstract boolean hideProperty(Property property);

	/**
	 * Builds this resource's links in this order: self (only if it differs from canonical),
	 * canonical, then parent or collection (only for the request target), then describedBy.
	 */
	protected List<Link> getJsonLinks(RESTRequest request) {
		List<Link> result = new ArrayList<Link>();
		String selfUrl = request.getHREF(this, false);
		String canonicalUrl = request.getHREF(this, true);

		if (!selfUrl.equals(canonicalUrl)) {
			result.add(new Link("self", selfUrl));
		}

		result.add(new Link("canonical", canonicalUrl));
		
		if (isTarget(request)) {
			String parentRel = "parent";
			if (parent instanceof CollectionResource) {
				parentRel = "collection";
			}

			String parentHref = request.getHREF(parent, false);
			// The parent link carries a catalog profile only if the parent's descriptor is visible
			// in the version.
			String parentProfile = request.getVersionResource().isVisibleResource(parent.getResourceDescriptor()) ? 
					request.getCatalogHREF(parent.getResourceDescriptor()) : null;
			
			result.add(new Link(parentRel, parentHref, parentProfile));
		}

		// Schema, catalog, version and API resources get no describedBy link
		if (!(this instanceof SchemaResource) && !(this instanceof MetadataCatalog) && !(this instanceof VersionResource) && !(this instanceof APIResource)) {
			result.add(new Link("describedBy", request.getCatalogHREF(getResourceDescriptor())));
		}

		return result;
	}

	/**
	 * Nothing is written, not even the "links" key, when the descriptor is not accessible.
	 */
	protected void writeJsonLinks(RESTRequest request) {
		// Don't write if not accessible
		if (getResourceDescriptor().isAccessible()) {
			JSONWriter writer = request.getJSONWriter();
			writer.key("links").array();
		
			for(Link link : getJsonLinks(request)) {
				writer.object();
				writer.key("rel").value(link.getRel());
				writer.key("href").value(link.getHRef());
				if (link.hasMediaType()) {
					writer.key("mediaType").value(link.getMediaType());
				}
				if (link.hasMethod()) {
					writer.key("method").value(link.getMethod());
				}
				if (link.hasProfile()) {
					writer.key("profile").value(link.getProfile());
				}			
				writer.endObject();		
			}
		
			writer.endArray();
		}
	}
		
	/** Writes additional properties to the writer.
	 * @param writer to write the properties to 
	 * @param  request the rest request that generated this resource call, which
	 * will never be null - it is required by subclasses
	 */ 
	@SuppressWarnings("unused")
	protected void writeAdditionalProperties(JSONWriter writer, RESTRequest request) {
		// Nothing to do by default
	}

	/**
	 * Dispatches the request to the correct resource using the correct HTTP method to 
	 * determine resource functionality. Checks http method is supported by resource. If the
	 * resource descriptor is null, an internal server exception is thrown; if the resource
	 * is not accessible, a not found exception is thrown.
	 * @param request the incoming rest request 
	 */
	public final void dispatch(RESTRequest request) {

		// A part count at or below depth means this resource handles the request itself. A larger
		// count routes to the child named by the next URL part.
		if (request.getUrlPartCount() <= (this.depth)) { // Request is for this resource or subresource
			String contentType = request.getContentType();
			Method method = request.getMethod();
			ResourceDescriptor desc = getResourceDescriptor();

			// Every resource that handles a request must supply a descriptor. A null descriptor is
			// an internal server error.
			if (desc == null) {
				String error = "Resource descriptor for '" + this.getClass().getSimpleName() + "' not defined, or function does not retrieve it.";
				LOG.error(error);
				throw new RESTInternalServerException(error);
			}

			if (contentType != null) {
				// A POST with the custom action content type goes to dispatchCustom and returns.
				// Any other content type must contain "application/json", so "application/json;
				// charset=utf-8" is accepted. A missing content type is also accepted.
				if (contentType.equals("application/com.oracle.opa-action+json") && method == Method.POST) {
					if (!desc.isAccessible()) { // Resource no visible to user
						throw new RESTNotFoundException();
					}
					if (!getResourceDescriptor().supportsCustomAction()) {
						throw new RESTMethodNotAllowedException(request.localize(new LocalizableMessage("Custom actions not supported")), desc.listSupportedMethods());
					}
					dispatchCustom(request);
					return;
				} else if (!contentType.contains("application/json")) {
					throw new RESTUnsupportedMediaTypeException();
				}
			}
						
			// CORS method header is only set for the target resource
			if (request.getUrlPartCount() == (this.depth)) {
				request.setCorsMethodHeader(desc.listSupportedMethods());
			}
			
			// An inaccessible resource is reported as not found.
			if (!desc.isAccessible()) { // Resource no visible to user
				throw new RESTNotFoundException();
			}

			switch(method) {
			case GET:
			// HEAD is handled exactly like GET.
			case HEAD:
				if (!desc.supportsGet()) {
					throw new RESTMethodNotAllowedException(request.localize(new LocalizableMessage("Method is not allowed for this resource")), desc.listSupportedMethods());
				}
				dispatchGet(request);
				break;
			case PUT:
				if (!desc.supportsPut()) {
					throw new RESTMethodNotAllowedException(request.localize(new LocalizableMessage("Method is not allowed for this resource")), desc.listSupportedMethods());
				}
				dispatchPut(request);
				break;
			case PATCH:
				if (!desc.supportsPatch()) {
					throw new RESTMethodNotAllowedException(request.localize(new LocalizableMessage("Method is not allowed for this resource")), desc.listSupportedMethods());
				}
				dispatchPatch(request);
				break;
			case POST:
				if (!desc.supportsPost()) {
					throw new RESTMethodNotAllowedException(request.localize(new LocalizableMessage("Method is not allowed for this resource")), desc.listSupportedMethods());
				}
				dispatchPost(request);				
				break;
			case DELETE:
				if (!desc.supportsDelete()) {
					throw new RESTMethodNotAllowedException(request.localize(new LocalizableMessage("Method is not allowed for this resource")), desc.listSupportedMethods());
				}
				dispatchDelete(request);
				break;
			case OPTIONS:
				// OPTIONS is always allowed, whatever methods the descriptor supports.
				writeOptions(request, desc);
				break;
			default:
				throw new RESTMethodNotAllowedException(request.localize(new LocalizableMessage("Method is not allowed for this resource")), desc.listSupportedMethods());
			}
		} else {// Request for sub-resource
			// The part at index depth names the child. Example: the root at depth 0 reads part 0.
			String urlPart = request.getUrlPart(this.depth);
			dispatchSubResource(urlPart, request);
		}
	}
	
	/**
	 * Returns the last-modified date of the resource the request addresses. The result is null
	 * when there is no descriptor, GET is not supported, or no sub-resource matches.
	 */
	public final Date dispatchLastModified(RESTRequest request) {
		if (request.getUrlPartCount() <= (this.depth)) { // Request is for this resource or subresource
			ResourceDescriptor desc = getResourceDescriptor();
			if (desc != null && desc.supportsGet()) {
				return getLastModifiedDate(request);
			} else {
				return null;
			}
		} else {// Request for sub-resource
			String urlPart = request.getUrlPart(this.depth);
			Resource resource = getSubResourceInstance(urlPart, request);
			if (resource != null) {
				return resource.dispatchLastModified(request);
			}
		}
		return null;
	}
	
	/**
	 * Gzip is disabled for OPTIONS. Allow and Access-Control-Allow-Methods both list the
	 * descriptor's supported methods.
	 */
	protected static void writeOptions(RESTRequest request, ResourceDescriptor desc) {
		request.setAllowGzipEncoding(false);
		request.setAllowHeader(desc.listSupportedMethods());
		request.setAccessControlAllowMethodsHeader(desc.listSupportedMethods());
		// A describedBy body is written only for paths of at least 2 parts that do not pass
		// through the metadata catalog or swagger.json. Otherwise the response has no body.
		boolean hasCatalogRef = request.getUrlPartCount() >= 2;

		for(String part : request.getUrlParts()) {
			if (part.equals("metadata-catalog") || part.equals("swagger.json")) hasCatalogRef = false;
		}

		if (hasCatalogRef) {
			JSONWriter writer = request.getJSONWriter();

			writer.object();
			writer.key("links").array().object();
			writer.key("rel").value("describedBy");
			writer.key("href").value(request.getCatalogHREF(desc));
			writer.endObject().endArray();
			writer.endObject();
		}
	}

	void dispatchSubResource(String subResourceName, RESTRequest request) {
		Resource resource = getSubResourceInstance(subResourceName, request);
		if (resource != null) {
			resource.dispatch(request);
		} else {
			throw new RESTNotFoundException();
		}
	}

	/**
	 * Returns the instance of the  sub-resource by the specified identifier.
	 * @param subResourceName indicates the sub-resource
	 * @return the sub-resource by the specified identifier or null if
	 * no such resource exists
	 */	
	protected abstract Resource getSubResourceInstance(String subResourceName, RESTRequest request);

	/**
	 * These defaults throw an internal server error. A subclass whose descriptor reports a method
	 * as supported must override the matching dispatch method.
	 */
	protected void dispatchGet(RESTRequest request) {
		String error = "dispatchGet has not been implemented for " + this.getClass().getSimpleName();
		LOG.error(error);
		throw new RESTInternalServerException(error);
	}

	protected void dispatchPut(RESTRequest request) {
		String error = "dispatchPut has not been implemented for " + this.getClass().getSimpleName();
		LOG.error(error);
		throw new RESTInternalServerException(error);
	}

	protected void dispatchPatch(RESTRequest request) {
		String error = "dispatchPatch has not been implemented for " + this.getClass().getSimpleName();
		LOG.error(error);
		throw new RESTInternalServerException(error);
	}

	protected void dispatchDelete(RESTRequest request) {
		String error = "dispatchDelete has not been implemented for " + this.getClass().getSimpleName();
		LOG.error(error);
		throw new RESTInternalServerException(error);
	}

	protected void dispatchPost(RESTRequest request) {
		String error = "dispatchPost has not been implemented for " + this.getClass().getSimpleName();
		LOG.error(error);
		throw new RESTInternalServerException(error);
	}

	protected void dispatchCustom(RESTRequest request) {
		String error = "dispatchCustom has not been implemented for " + this.getClass().getSimpleName();
		LOG.error(error);
		throw new RESTInternalServerException(error);
	}

	protected String getQueryString() {
		return null;
	}
	
	/**
	 * Null means no last-modified date is known.
	 */
	protected Date getLastModifiedDate(RESTRequest request) {
		return null;
	}
}
