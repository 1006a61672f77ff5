/*
 * Serves a deployment version's seed data URL parameters over GET only, as a nested tree of typed
 * entries. On each GET, writeGetResponse asks the RBModelExtractor for the root seed data item,
 * wraps it in a SeedDataView and only then delegates to the superclass, so getPropertyValue and
 * hideProperty read that per-request field. A SeedDataView reports a type and, when its item has
 * children, a properties object backed by SeedDataItemsMap. That map wraps each child in a new
 * SeedDataView whenever its value is requested. When the parent resource is named activeVersion,
 * the canonical link is rewritten so that it points under versions.
 */
package com.oracle.determinations.hub.web.rest;

import com.oracle.determinations.hub.util.RBModelExtractor;
import com.oracle.determinations.interview.web.v2_0.util.SeedDataUtils;
import com.oracle.determinations.util.text.StringUtils;
import com.oracle.determinations.web.rest.Link;
import com.oracle.determinations.web.rest.ObjectContainer;
import com.oracle.determinations.web.rest.ObjectProperty;
import com.oracle.determinations.web.rest.Property;
import com.oracle.determinations.web.rest.RESTRequest;
import com.oracle.determinations.web.rest.Resource;
import com.oracle.determinations.web.rest.ResponseUtils;
import com.oracle.determinations.web.rest.SingularResource;
import com.oracle.determinations.web.rest.SingularResourceDescriptor;
import com.oracle.determinations.web.rest.ex.RESTInternalServerException;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Singular resource for a deployment version's seed data URL parameters
 * 
 */
public final class DeploymentVersionURLParametersV12_2_15
extends
    SingularResource
{
    static final String URL_PARAMETERS = "urlParameters";
    private static final String PROPERTY_NAME_TYPE = "type";
    private static final String PROPERTY_NAME_PROPERTIES = "properties";
    
    /**
     * Empty when handed to DESCRIPTOR; the GET summary is put in the static block below.
     */
    private static final EnumMap<RESTRequest.Method,String> SUMMARY_OVERRIDES =
    	new EnumMap<>(RESTRequest.Method.class);
    private static final EnumMap<RESTRequest.Method,String> DESCRIPTION_OVERRIDES =
    	new EnumMap<>(RESTRequest.Method.class);
    
    private static final Map<RESTRequest.Method, Map<String, String>> RESPONSE_CODES =
		ResponseUtils.defaultResourceResponseMethods()
		.build();
    
    /**
     * Only GET is enabled for this resource.
     */
    protected static final SingularResourceDescriptor DESCRIPTOR =
    	new SingularResourceDescriptor(URL_PARAMETERS, URL_PARAMETERS,
    								   "A deployment version's seed data URL parameters",
    								   SUMMARY_OVERRIDES, DESCRIPTION_OVERRIDES,
                                       "id",
                                       EnumSet.of(RESTRequest.Method.GET),
                                       RESPONSE_CODES);
	
	/**
	 * Declared after DESCRIPTOR because static initializers run in textual order, and this call
	 * needs DESCRIPTOR to exist already.
	 */
	static final Property DATA_TYPE =
		DESCRIPTOR.addBasicProperty(PROPERTY_NAME_TYPE,
							        Property.Type.STRING,
							        "The object type. The root object will always be of type 'global'.",
							        Property.PropertyAttribute.Required,
							        Arrays.asList("global", "containmentRelationship", "boolean", "text", "number",
							    		   		  "currency", "date", "datetime", "time of day"));
	
	static final ObjectProperty DATA_PROPERTIES =
		DESCRIPTOR.addObjectProperty(PROPERTY_NAME_PROPERTIES,
									 "If the type is 'global' or 'containmentRelationship', the attributes and relationships " +
									 "contained by this entity.");
	
	static {
		// Runs after the field initializers above, so DESCRIPTOR, DATA_TYPE and DATA_PROPERTIES
		// are already set when these entries are added.
		SUMMARY_OVERRIDES.put(RESTRequest.Method.GET, "Get URL parameters");
		DESCRIPTION_OVERRIDES.put(RESTRequest.Method.GET, "This operation will get a deployment version's seed data URL parameters as a JSON data model.");
		
		// Property requirements for <get> methods
		DESCRIPTOR.setRequiredProperty(DATA_TYPE, RESTRequest.Method.GET);
		DESCRIPTOR.setRequiredProperty(DATA_PROPERTIES, RESTRequest.Method.GET);
	}
	
	private final Date lastModified;
	private final RBModelExtractor rbModelExtractor;
	/**
	 * Rebuilt on every GET in writeGetResponse. It stays null when there is no extractor or no
	 * seed metadata.
	 */
	private SeedDataView rootSeedData;
	
	public DeploymentVersionURLParametersV12_2_15(Resource parent, RBModelExtractor rbModelExtractor, Date lastModified) {
		super(URL_PARAMETERS, parent);
		
		this.rbModelExtractor = rbModelExtractor;
		this.lastModified = lastModified;
	}

	@Override
	protected Resource getSubResourceInstance(String subResourceName, RESTRequest request) {
		return null;
	}

	@Override
	protected SingularResourceDescriptor getResourceDescriptor() {
		return DESCRIPTOR;
	}
	
	@Override
	protected void writeGetResponse(RESTRequest request, Collection<Property> properties) {
		// A null extractor and null seed metadata lead to the same result: rootSeedData becomes
		// null, every property is hidden and values read as null.
		SeedDataUtils.SeedDataItem seedData = (rbModelExtractor == null) ? null : rbModelExtractor.getSeedMetaData();
		rootSeedData = (seedData == null) ? null : new SeedDataView(seedData);
		// Delegates only after rootSeedData is set, because getPropertyValue and hideProperty read
		// that field.
		super.writeGetResponse(request, properties);
	}

	@Override
	protected Object getPropertyValue(Property property, RESTRequest request) {
		try {
			return (rootSeedData == null) ? null : rootSeedData.getValue(property.getName());
		} catch(IllegalArgumentException e) {
			throw new RESTInternalServerException(
				"Property value logic for '" + property.getName() + "' not defined.");
		}
	}
	
	@Override
	protected boolean hideProperty(Property property) {
		return ((rootSeedData == null) ? true : rootSeedData.hideProperty(property));
	}
	
	@Override
	protected Date getLastModifiedDate(RESTRequest request) {
		return lastModified;
	}
	
	@Override
	protected List<Link> getJsonLinks(RESTRequest request) {
		List<Link> links = super.getJsonLinks(request);
		
		// The href is rewritten only when this resource sits under the activeVersion alias.
		if (getParent().getUriName().equals("activeVersion")) {
			// edit the second-last segment <deployment-id> of the canonical href
        	// to be versions/<deployment-id>.
        	String canonicalUrl = links.get(1).getHRef();
        	// For a href ending in /x/urlParameters, the split puts x second-last. It becomes
        	// versions/x, and rejoining gives /versions/x/urlParameters.
        	String[] urlParts = canonicalUrl.split("/");
        	urlParts[urlParts.length - 2] = "versions/" + urlParts[urlParts.length - 2];
        	canonicalUrl = StringUtils.join(urlParts, "/");
        	
			links.set(1, new Link("canonical", canonicalUrl));
		}
		
		return links;
	}
	
	/**
	 * Adapts one seed data item to ObjectContainer. requireNonNull makes a null item fail at
	 * construction rather than later.
	 */
	private static final class SeedDataView
	implements
		ObjectContainer
	{
		/**
		 * Shared immutable name lists. getPropertyNames picks one per item, depending on whether
		 * it has children.
		 */
		private static final List<String> TYPE_PROPERTIES = 
			Collections.unmodifiableList(
				Arrays.asList(PROPERTY_NAME_TYPE,
							  PROPERTY_NAME_PROPERTIES));	
		private static final List<String> TYPE_ONLY = 
			Collections.singletonList(PROPERTY_NAME_TYPE);
		
		private final SeedDataUtils.SeedDataItem item;

		SeedDataView(SeedDataUtils.SeedDataItem item) {
			this.item = Objects.requireNonNull(item);
		}
		
        /** {@inheritDoc} */
		@Override
		public Collection<String> getPropertyNames() {
			return item.hasProperties() ? TYPE_PROPERTIES : TYPE_ONLY;
		}
		
		/** {@inheritDoc} */
		@Override
		public Object getValue(String propertyName) {
			switch(propertyName) {
				case PROPERTY_NAME_TYPE:
					return item.getType();
				case PROPERTY_NAME_PROPERTIES:
					// Returns null for a leaf item, and hideProperty hides properties in that same
					// case, so the two stay consistent.
					return item.hasProperties() ?
							new SeedDataItemsMap(item.getProperties()) : null;
				default:
					throw new IllegalArgumentException("invalid property name");
			}
		}
		
		public boolean hideProperty(Property property) {
			switch(property.getName()) {
				case PROPERTY_NAME_TYPE:
					return false;
				case PROPERTY_NAME_PROPERTIES:
					return !item.hasProperties();
				// Only type and properties are known. Any other name throws, matching getValue.
				default:
					throw new IllegalArgumentException("invalid property name");
			}
		}
	}
	
	private static final class SeedDataItemsMap
	implements
		ObjectContainer
	{
		private final Map<String, SeedDataUtils.SeedDataItem> propertyValues;

		SeedDataItemsMap(Map<String, SeedDataUtils.SeedDataItem> propertyValues) {
			// An unmodifiable view: callers here cannot change the map, but changes made to the
			// underlying map still show through.
			this.propertyValues = Collections.unmodifiableMap(propertyValues);
		}

		/** {@inheritDoc} */
		@Override
		public Collection<String> getPropertyNames() {
			return Collections.unmodifiableCollection(propertyValues.keySet());
		}

		/** {@inheritDoc} */
		@Override
		public Object getValue(String propertyName) {
			// Builds a fresh view on each call. A name that is not a key yields null from the map,
			// so the SeedDataView constructor throws NullPointerException.
			return new SeedDataView(propertyValues.get(propertyName));
		}
		
		/** {@inheritDoc} */
		@Override
		public boolean hideProperty(Property property) {
			// Hides exactly the names that are not keys of the child map.
			return !propertyValues.containsKey(property.getName());
		}
		
		/** {@inheritDoc} */
		@Override
		public String toString() {
			return propertyValues.toString();
		}
	}

}
