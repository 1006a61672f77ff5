/*
 * Serves one deployment version's snapshot bytes as a GET-only REST resource, either streamed as
 * application/zip or exposed as a base-64 property. dispatchGet compares the Accept header's
 * q-values for zip and JSON using MimeQ constants parsed once. When zip wins, it sets an ETag from
 * the snapshot metadata's SHA-256 fingerprint, or derives one from the buffer when that is null.
 * It also sets Last-Modified from the upload date and private caching, then answers 304 or streams
 * the bytes. Otherwise it enforces a wildcard-only If-Match and defers to the superclass. Instance
 * fields are fixed at construction, and the shared descriptor data is built by two static blocks
 * that run in textual order.
 */
package com.oracle.determinations.hub.web.rest;

import com.oracle.determinations.hub.model.SnapshotMeta;
import com.oracle.determinations.util.http.HttpUtils;
import com.oracle.determinations.util.http.QValueResult;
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

public class DeploymentVersionSnapshotV12_2_6 extends SingularResource {
	static final String SNAPSHOT = "snapshot";

	static final String BASE64 = "base64";

    /**
     * Parsed once and reused by every dispatchGet call as the zip side of the q-value comparison.
     */
    private static final HttpUtils.MimeQ APPLICATION_ZIP = HttpUtils.MimeQ.makeMimeQ("application/zip");

    private static final HttpUtils.MimeQ APPLICATION_JSON = HttpUtils.MimeQ.makeMimeQ("application/json");

    private final static EnumMap<RESTRequest.Method, String> DESCRIPTION_OVERRIDES = new EnumMap<RESTRequest.Method, String>(RESTRequest.Method.class);

    /**
     * Besides the 304, 410 and 412 that dispatchGet raises itself, 404 is also declared.
     */
    private static final Map<RESTRequest.Method, Map<String, String>> RESPONSE_CODES =
            ResponseUtils
                    .blankResponsesMethods()
                    .addResponseCodes(RESTRequest.Method.GET, 200, 304, 404, 410, 412)
                    .build();

    static {
    	// This block runs before DESCRIPTOR below is constructed, so the GET text is already in
    	// the map when the descriptor receives it.
    	DESCRIPTION_OVERRIDES.put(RESTRequest.Method.GET,
    			"This operation will get a deployment snapshot as a base-64 encoded string. " +
    					"To receive a deployment snapshot as binary data, send an HTTP Accept header of \"Accept: application/zip\".");
    }

    protected final static SingularResourceDescriptor DESCRIPTOR =
        new SingularResourceDescriptor(
            SNAPSHOT
          , SNAPSHOT
          , "A deployment version snapshot"
          , Collections.emptyMap()
          , DESCRIPTION_OVERRIDES
          , "id"
          , EnumSet.<RESTRequest.Method>of(RESTRequest.Method.GET)
          , RESPONSE_CODES
          );

    static {
    	// The name must equal BASE64 so that the switch in getPropertyValue matches it rather than
    	// throwing an internal server error.
    	final Property base64Prop =
    	    DESCRIPTOR
    	        .addBase64Property(
    	        	BASE64
    	          , "The zipped project to be deployed, as base-64 encoded data."
    	          , Property.PropertyAttribute.Required
    	          );

    	DESCRIPTOR.setRequiredProperty(base64Prop, RESTRequest.Method.POST, RESTRequest.Method.PUT);
    }

    /**
     * Null means there is no snapshot, so the JSON property is hidden and a zip request gets 410
     * Gone.
     */
    final ByteBuffer snapshotData;

    /**
     * Supplies the preferred ETag; when its fingerprint is null, the tag is derived from
     * snapshotData instead.
     */
    final SnapshotMeta snapshotMeta;

	final Date lastModified;

    /**
     * snapshotMeta must not be null, because its upload date is read here. The buffer is stored as
     * given, and its limit() later becomes the streamed content length.
     */
    public DeploymentVersionSnapshotV12_2_6(final String instanceName, final Resource parent, final ByteBuffer snapshotData, final SnapshotMeta snapshotMeta) {
        super(instanceName, SNAPSHOT, parent);

        this.snapshotData = snapshotData;
        this.snapshotMeta = snapshotMeta;
        this.lastModified = snapshotMeta.getUploadDate();
    }

    /**
     * A null array stays null; otherwise the array is wrapped without copying at position 0, so
     * limit() equals the array length.
     */
    public DeploymentVersionSnapshotV12_2_6(final String instanceName, final Resource parent, final byte[] snapshotData, final SnapshotMeta snapshotMeta) {
        super(instanceName, SNAPSHOT, parent);

        this.snapshotData = (snapshotData == null) ? null : ByteBuffer.wrap(snapshotData);
        this.snapshotMeta = snapshotMeta;
        this.lastModified = snapshotMeta.getUploadDate();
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
                // Returns null only together with hideProperty, which hides the property whenever
                // there is no snapshot.
                return (snapshotData == null) ? null : new Base64Value(snapshotData);
            default:
                // Reached for any property name other than base64.
                throw new RESTInternalServerException("Property value logic for '" + property.getName()
                        + "' not defined.");
        }
	}

    @Override
    protected boolean hideProperty(final Property property) {
    	return (snapshotData == null);
    }

	@Override
    protected void dispatchGet(final RESTRequest request) {
		final String acceptHeader = request.getAcceptHeader();
    	if (acceptHeader != null && acceptHeader.length() > 0) {
    		final List<HttpUtils.MimeQ> accepts = HttpUtils.tokenizeAcceptHeader(acceptHeader);
    		final QValueResult zipResult = HttpUtils.selectQValue(APPLICATION_ZIP, accepts);
    		final QValueResult jsonResult = HttpUtils.selectQValue(APPLICATION_JSON, accepts);

    		// Zip needs a strictly greater result, so a tie between the two selections falls
    		// through to the JSON path.
    		final boolean preferZip = zipResult.compareTo(jsonResult) > 0;
    		if (preferZip) {
		        // Checked before any header is set, so this 410 carries no ETag or caching
		        // headers.
		        if (snapshotData == null) {
		            // There is no snapshot!
		        	throw request.getRESTException(new RESTGoneException());
		        }

		        try {
		        	// The snapshot data is stored inside a zip archive.
		            request.setAllowGzipEncoding(false);

		            // The stored fingerprint is used as the tag whenever present, so the buffer is
		            // hashed only in the null fallback.
		            String eTagValue = snapshotMeta.getSha256Fingerprint();
		            if (eTagValue == null) {
		            	// if no sha256 fingerprint was generated, derive the tag from the data
		            	eTagValue = HttpUtils.createETagFromByteBuffer(snapshotData);
		            }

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
		        	}
		        	else {
		                // The read-only view has its own position, so streaming does not move the
		                // field's position and later requests on this instance read the same
		                // bytes.
		                request.sendInputStream(
		                		"application/zip"
		                      , snapshotData.limit()
		                      , new ByteBufferInputStream(snapshotData.asReadOnlyBuffer())
		                      );
		        	}
		            // Returning here stops the superclass from writing a second response.
		            return;
		        }
		        catch (final IOException e) {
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
        // The upload date taken from snapshotMeta, which is also sent as Last-Modified on the zip
        // path.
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
