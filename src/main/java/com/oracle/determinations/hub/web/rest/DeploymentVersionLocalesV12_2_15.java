/*
 * A GET-only "locales" resource that reports a deployment version's default locale and its list of
 * available locales, read from an RBModelExtractor. writeGetResponse loads both values into fields
 * just before the base class writes the properties, and getPropertyValue returns them from there.
 * With no extractor, both properties come out null. The last-modified date is fixed at
 * construction. When the parent resource is named activeVersion, the canonical link is rewritten
 * to pass through the versions path.
 */
package com.oracle.determinations.hub.web.rest;

import com.oracle.determinations.hub.util.RBModelExtractor;
import com.oracle.determinations.util.text.StringUtils;
import com.oracle.determinations.web.rest.BasicArrayProperty;
import com.oracle.determinations.web.rest.Link;
import com.oracle.determinations.web.rest.Property;
import com.oracle.determinations.web.rest.RESTRequest;
import com.oracle.determinations.web.rest.Resource;
import com.oracle.determinations.web.rest.ResponseUtils;
import com.oracle.determinations.web.rest.SingularResource;
import com.oracle.determinations.web.rest.SingularResourceDescriptor;
import com.oracle.determinations.web.rest.ex.RESTInternalServerException;

import java.util.Collection;
import java.util.Date;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

/**
 * A REST Deployment Version Locales resource for
 *
 * <ul>
 *     <li>Version 12.2.15</li>
 * </ul>
 */
public final class DeploymentVersionLocalesV12_2_15 extends SingularResource
{

    /**
     * A child resource: Locales Group, Label and property names.
     */
    static final String          LOCALES                         = "locales";
    /**
     * JSON property names, also used as switch labels in getPropertyValue.
     */
    private static final String  PROPERTY_NAME_DEFAULT_LOCALE    = "default-locale";
    private static final String  PROPERTY_NAME_AVAILABLE         = "available";

    /**
     * These maps are handed to the descriptor below while empty and are filled with the GET
     * summary and description in the static block.
     */
    private static final EnumMap<RESTRequest.Method, String> SUMMARY_OVERRIDES =
            new EnumMap<RESTRequest.Method, String>( RESTRequest.Method.class );
    private static final EnumMap<RESTRequest.Method, String> DESCRIPTION_OVERRIDES =
            new EnumMap<RESTRequest.Method, String>( RESTRequest.Method.class );

    private static final Map<RESTRequest.Method, Map<String, String>> RESPONSE_CODES =
            ResponseUtils.defaultResourceResponseMethods().build();

    protected static final SingularResourceDescriptor DESCRIPTOR = new SingularResourceDescriptor(
            LOCALES,
            LOCALES,
            "A deployment version's available locales",
            SUMMARY_OVERRIDES,
            DESCRIPTION_OVERRIDES,
            "id",
            EnumSet.of( RESTRequest.Method.GET),
            RESPONSE_CODES
    );

    /**
     * Static initialisers run in textual order, so this property is added after DESCRIPTOR exists
     * and before the static block marks it required for GET.
     */
    static final Property DEFAULT_LOCALE = DESCRIPTOR.addBasicProperty(
        PROPERTY_NAME_DEFAULT_LOCALE, Property.Type.STRING, "The default locale for this policy model.", Property.PropertyAttribute.Required);

    static final BasicArrayProperty AVAILABLE_ARRAY = DESCRIPTOR.addBasicArrayProperty( PROPERTY_NAME_AVAILABLE
        , Property.Type.STRING, "An array of all the available locales for this policy model.", Property.PropertyAttribute.Required );

    static
    {
        SUMMARY_OVERRIDES.put( RESTRequest.Method.GET, "Get available locales" );
        DESCRIPTION_OVERRIDES.put( RESTRequest.Method.GET, "This operation will get a deployment version's available locales." );

        DESCRIPTOR.setRequiredProperty( DEFAULT_LOCALE, RESTRequest.Method.GET );
        DESCRIPTOR.setRequiredProperty( AVAILABLE_ARRAY, RESTRequest.Method.GET );
    }

    /**
     * May be null, in which case writeGetResponse loads nothing.
     */
    private final RBModelExtractor rbModelExtractor;
    private final Date lastModified;

    /**
     * Null until writeGetResponse loads it. Its nullness gates both properties in
     * getPropertyValue.
     */
    private List<String>         localeValues; // stashed in writeGetResponse
    private String               defaultLocale;

    public DeploymentVersionLocalesV12_2_15( Resource parent, RBModelExtractor rbModelExtractor,
            Date lastModified )
    {
        super( LOCALES, parent );
        this.rbModelExtractor = rbModelExtractor;
        this.lastModified = lastModified;
    }

    // ---------------------------------------------------
    // Resource implementation
    // ---------------------------------------------------

    @Override
    protected Resource getSubResourceInstance( String subResourceName, RESTRequest request )
    {
        // This resource has no children, so every sub-resource name yields null.
        return null;
    }

    @Override
    protected SingularResourceDescriptor getResourceDescriptor()
    {
        return DESCRIPTOR;
    }

    @Override
    protected void writeGetResponse( RESTRequest request, Collection<Property> properties )
    {
        // read the locales from the model before the properties are written
        if( rbModelExtractor != null )
        {
            // Reloaded on every GET, so each response reflects the extractor's current values.
            localeValues = rbModelExtractor.getRulebaseLocales();
            defaultLocale = rbModelExtractor.getDefaultRulebaseLocale();
        }
        super.writeGetResponse( request, properties );
    }

    @Override
    protected Object getPropertyValue( Property property, RESTRequest request )
    {
        // When the list is absent, the default locale is also returned as null, even if it was
        // loaded.
        if( localeValues == null )
        {
            return null; // locales not loaded
        }
        switch( property.getName() )
        {
            case PROPERTY_NAME_DEFAULT_LOCALE: return defaultLocale;
            case PROPERTY_NAME_AVAILABLE: return localeValues;
            default:
                throw new RESTInternalServerException(
                    "Property value logic for '" + property.getName() + "' not defined." );
        }
    }

    @Override
    protected boolean hideProperty( Property property )
    {
        // Nothing is hidden, so null values are still listed.
        return false;
    }

    @Override
    protected Date getLastModifiedDate( RESTRequest request )
    {
        // Returns the date supplied by the constructor, which may be null.
        return lastModified;
    }

    /**
     * For the locales sub-resource within the activeVersion context, rewrite the
     * canonical hypermedia link to point at the regular version resource. The canonical
     * link is expected at index 1 of the links.
     */
    @Override
    protected List<Link> getJsonLinks( RESTRequest request )
    {
        // The base list must be modifiable, because links.set below replaces an element in place.
        List<Link> links = super.getJsonLinks( request );
        // deal with the 'activeVersion' context
        if( getParent().getUriName().equals( "activeVersion" ) )
        {
            String canonicalUrl = links.get( /* canonical link == idx 1 */ 1 ).getHRef();
            // String.split drops trailing empty strings, so a canonical URL that ends in a slash
            // still yields the same last segments.
            String[] urlParts = canonicalUrl.split( "/" );
            // prepend versions keyword to regular version number slug
            urlParts[urlParts.length - 2] = "versions" + "/"
                    + urlParts[urlParts.length - 2];
            canonicalUrl = StringUtils.join( urlParts, "/" );
            // overwrite the canonical link
            links.set( /* canonical link == idx 1 */ 1, new Link( /* rel */
            "canonical", canonicalUrl ) );
        }
        return links;

    }

}
