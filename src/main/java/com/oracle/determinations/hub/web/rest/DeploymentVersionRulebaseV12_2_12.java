/*
 * Serves one deployment version's rulebase bytes as a GET-only REST resource, either as raw zip
 * bytes or as a base-64 property. When the Accept header ranks application/zip above
 * application/json, dispatchGet streams the bytes itself, with an ETag derived from the buffer,
 * Last-Modified, private caching and If-Match/If-None-Match handling. Every other request must
 * pass a wildcard-only If-Match check and is then handed to the superclass, which reads the value
 * through getPropertyValue and hideProperty. The static descriptor is shared by all instances,
 * while each instance holds a buffer and date fixed at construction.
 */
package com.oracle.determinations.hub.web.rest;

import com.oracle.determinations.util.http.HttpUtils;
import com.oracle.determinations.util.io.ByteBufferInputStream;
import com.oracle.determinations.util.text.StringUtils;
import com.oracle.determinations.web.rest.Base64Value;
import com.oracle.determinations.web.rest.Link;
import com.oracle.determinations.web.rest.Property;
import com.oracle.determinations.web.rest.RESTRequest;
import com.oracle.determinations.web.rest.Resource;
import com.oracle.determinations.web.rest.ResponseUtils;
import com.oracle.determinations.web.rest.SingularResource;
import com.oracle.determinations.web.rest.SingularResourceDescriptor;
import com.oracle.determinations.web.rest.ex.RESTGoneException;
import com.oracle.determinations.web.rest.ex.RESTInternalServerException;
import com.oracle.determinations.web.rest.ex.RESTPreconditionFailedException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

public class DeploymentVersionRulebaseV12_2_12 extends SingularResource {
    /**
     * Passed to the superclass constructor and as the first two descriptor arguments.
     */
    static final String RULEBASE = "rulebase";

    static final String BASE64 = "base64";

    /**
     * Shared by all instances; the static block below puts the GET text in after this map has been
     * handed to DESCRIPTOR.
     */
    private final static EnumMap<RESTRequest.Method, String> DESCRIPTION_OVERRIDES = new EnumMap<RESTRequest.Method, String>(RESTRequest.Method.class);

    /**
     * These codes match what dispatchGet produces: 200 for a body, 304 for a matching
     * If-None-Match, 410 when there is no rulebase, and 412 for a failed If-Match.
     */
    private static final Map<RESTRequest.Method, Map<String, String>> RESPONSE_CODES =
            ResponseUtils
                    .blankResponsesMethods()
                    .addResponseCodes(RESTRequest.Method.GET, 200, 304, 410, 412)
                    .build();

    protected final static SingularResourceDescriptor DESCRIPTOR =
        new SingularResourceDescriptor(
            RULEBASE
          , RULEBASE
          , "A deployment version rulebase"
          , Collections.emptyMap()
          , DESCRIPTION_OVERRIDES
          , "id"
          , EnumSet.<RESTRequest.Method>of(RESTRequest.Method.GET)
          , RESPONSE_CODES
          );

    static {
        DESCRIPTION_OVERRIDES.put(RESTRequest.Method.GET,
                "This operation will get a deployment rulebase as a base-64 encoded string. " +
                        "To receive a deployment rulebase as binary data, send an HTTP Accept header of \"Accept: application/zip\".");

        // The name must equal BASE64 so that the switch in getPropertyValue matches it; any other
        // name would reach its internal-server-error branch.
        final Property base64Prop =
            DESCRIPTOR
                .addBase64Property(
                    BASE64
                    , "The zipped project to be deployed, as base-64 encoded data."
                    , Property.PropertyAttribute.Required
                    );

        DESCRIPTOR.setRequiredProperty(base64Prop, RESTRequest.Method.GET);
    }

    /**
     * Null means there is no rulebase, so the JSON property is hidden and a zip request gets 410
     * Gone.
     */
    private final ByteBuffer rulebaseData;

    private final Date lastModified;

    public DeploymentVersionRulebaseV12_2_12(final String instanceName, final Resource parent, final byte[] rulebaseData, final Date lastModified) {
        super(instanceName, RULEBASE, parent);

        // Wrapping does not copy the array and leaves position 0 and limit equal to the array
        // length, so limit() later gives the full byte count.
        this.rulebaseData = (rulebaseData == null) ? null : ByteBuffer.wrap(rulebaseData);
        this.lastModified = lastModified;
    }

    @Override
    protected Resource getSubResourceInstance(final String subResourceName, final RESTRequest request) {
        // N.B. There are no REST sub-resources of this resource.
        return null;
    }

    @Override
    protected SingularResourceDescriptor getResourceDescriptor() {
        return DESCRIPTOR;
    }

    @Override
    protected Object getPropertyValue(final Property property, final RESTRequest request) {
        switch (property.getName()) {
            case BASE64:
                // Mobile clients get a get-policy-model action logged each time the value is read.
                if (request.isMobileClient()) {
                    request.getAcsLogger().logAction(request.getHttpRequest(), "get-policy-model");
                }

                // Returns null only together with hideProperty, which hides the property in that
                // case.
                return (rulebaseData == null) ? null : new Base64Value(rulebaseData);
            default:
                throw new RESTInternalServerException("Property value logic for '" + property.getName()
                        + "' not defined.");
        }
    }

    @Override
    protected boolean hideProperty(final Property property) {
        // Ignores which property is asked about, because the only property depends on the same
        // null check.
        return (rulebaseData == null);
    }

    @Override
    protected void dispatchGet(final RESTRequest request) {
        final String acceptHeader = request.getAcceptHeader();
        if (acceptHeader != null && acceptHeader.length() > 0) {
            final List<HttpUtils.MimeQ> accepts = HttpUtils.tokenizeAcceptHeader(acceptHeader);
            // Zip wins only when its best q-value is strictly higher, so "application/zip;q=0.9,
            // application/json;q=0.5" streams bytes, while equal q-values fall through to the JSON
            // path.
            final boolean preferZip =
                    (HttpUtils.selectBestQ("application/zip", accepts) > HttpUtils.selectBestQ(
                            "application/json", accepts));
            if (preferZip) {
                // Checked before any header is set, so this 410 carries no ETag or caching
                // headers.
                if (rulebaseData == null) {
                    // There is no rulebase!
                    throw request.getRESTException(new RESTGoneException());
                }

                try {
                    // The rulebase data is stored inside a zip archive.
                    request.setAllowGzipEncoding(false);

                    final String eTagValue = HttpUtils.createETagFromByteBuffer(rulebaseData);

                    // A present If-Match that does not match the tag ends in 412 before any
                    // response header is set.
                    if (request.hasIfMatchHeader() && !request.ifMatchETag(eTagValue)) {
                        throw request.getRESTException(new RESTPreconditionFailedException());
                    }

                    // send the token
                    request.setETagValue(eTagValue);

                    // send it with a last modified date
                    request.setLastModified(lastModified);

                    // only allow private caches to store the response
                    request.setCacheControl(RESTRequest.CacheControl.PRIVATE);

                    // ETag, Last-Modified and Cache-Control are set before this branch, so they
                    // apply to whichever response is sent.
                    if (request.ifNoneMatchETag(eTagValue)) {
                        // tell the client that they already have it
                        request.sendNotModifiedResponse();
                    } else {
                        // The read-only view has its own position, so streaming leaves the shared
                        // field's position at 0 and later requests on this instance still read all
                        // limit() bytes.
                        request.sendInputStream("application/zip",
                                rulebaseData.limit(),
                                new ByteBufferInputStream(rulebaseData.asReadOnlyBuffer()));
                    }
                    // Returning here stops the superclass from writing a second response.
                    return;
                } catch (IOException e) {
                    // Turns the checked I/O failure into the request's REST exception.
                    throw request.getRESTException(e);
                }
            }
        }

        // This path compares no ETag, so any If-Match other than "*" fails with 412.
        if (request.hasIfMatchHeader() && !request.ifMatchWildcard()) {
            throw request.getRESTException(new RESTPreconditionFailedException());
        }
        super.dispatchGet(request);
    }

    @Override
    protected Date getLastModifiedDate(final RESTRequest request) {
        // The same date that the zip path sends as Last-Modified.
        return lastModified;
    }

    @Override
    protected List<Link> getJsonLinks(final RESTRequest request) {
        List<Link> links = super.getJsonLinks(request);

        Resource parentResource = getParent();
        if (parentResource.getUriName().equals("activeVersion")) {
            // we came via the activeVersion URI, so adjust the canonical link to not have "activeVersion" in it, but "versions/{version number}"
            String canonicalUrl = links.get(1).getHRef();
            String[] urlParts = canonicalUrl.split("/");
            urlParts[urlParts.length - 2] = "versions/" + urlParts[urlParts.length - 2];
            canonicalUrl = StringUtils.join(urlParts, "/");
            // Removing and then inserting at index 1 keeps the rest of the superclass's link
            // order.
            links.remove(1);
            links.add(1, new Link("canonical", canonicalUrl));
        }
        return links;
    }


}
