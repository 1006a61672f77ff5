/*
 * Serves a read-only "about" REST resource that reports a fixed product name, version and release
 * name. A static descriptor is built once when the class loads. It names the resource, allows only
 * GET and declares the three string properties. getPropertyValue answers each property by name
 * with a constant string. GET responses are marked private for caching before the base class
 * dispatches them, and the resource has no sub-resources.
 */
package com.oracle.determinations.hub.web.rest;

import com.oracle.determinations.web.rest.Property;
import com.oracle.determinations.web.rest.RESTRequest;
import com.oracle.determinations.web.rest.Resource;
import com.oracle.determinations.web.rest.ResponseUtils;
import com.oracle.determinations.web.rest.SingularResource;
import com.oracle.determinations.web.rest.SingularResourceDescriptor;

import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;

final public class AboutV12_2_8 extends SingularResource
{
    private static final String RESOURCE_DESCRIPTION =
            "Basic Hub version information. Use this to determine the currently installed version of the Hub.";

    public AboutV12_2_8(Resource parent)
    {
        super(ABOUT, parent);
    }

    // Constants

    public static final String ABOUT = "about";

    // Descriptor

    static final EnumMap<RESTRequest.Method, String> descriptionOverrides = new EnumMap<>(RESTRequest.Method.class);

    /**
     * Assigned in the static block below, which also adds the three properties, so it is complete
     * before any instance returns it.
     */
    static final SingularResourceDescriptor DESCRIPTOR;

    static
    {
        // GET is the only method allowed, so it is the only description that is overridden.
        descriptionOverrides.put(RESTRequest.Method.GET, "This operation will get basic About information for the Intelligent Advisor Hub.");

        DESCRIPTOR = new SingularResourceDescriptor(
                ABOUT,
                ABOUT,
                RESOURCE_DESCRIPTION,
                Collections.emptyMap(),
                descriptionOverrides,
                "???",
                EnumSet.of(RESTRequest.Method.GET),
                ResponseUtils.DEFAULT_RESPONSE_MAP );

        DESCRIPTOR.addBasicProperty(
                "product",
                Property.Type.STRING,
                "The descriptive product name.");

        DESCRIPTOR.addBasicProperty(
                "version",
                Property.Type.STRING,
                "The fully-qualified version identifier, as a decimal separated numeric id.");

        DESCRIPTOR.addBasicProperty(
                "versionName",
                Property.Type.STRING,
                "The name of this release.");
    }

    @Override
    protected SingularResourceDescriptor getResourceDescriptor()
    {
        return DESCRIPTOR;
    }

    // Properties

    @Override
    protected Object getPropertyValue(Property p,RESTRequest req)
    {
        // The case labels must match the names passed to addBasicProperty above; any other name
        // falls through to null.
        switch(p.getName())
        {
            case "product":
                return "Oracle Policy Automation";
            case "version":
                return "12.2.17.350";
            case "versionName":
                return "19D";
        }
        return null;
    }

    @Override
    protected boolean hideProperty(Property property)
    {
        // None of the three properties is ever hidden.
        return false;
    }

    @Override
    protected void dispatchGet(RESTRequest req)
    {
        // Cache control is set before delegating, so it is already on the request when the base
        // class handles the GET.
        req.setCacheControl(RESTRequest.CacheControl.PRIVATE);
        super.dispatchGet(req);
    }

    @Override
    protected Resource getSubResourceInstance(String name, RESTRequest req)
    {
        // Every name gives null, because this resource has no child resources.
        return null;
    }
}
