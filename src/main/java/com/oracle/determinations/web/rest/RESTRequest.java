package com.oracle.determinations.web.rest;

import com.oracle.determinations.util.IAudit;
import com.oracle.determinations.util.http.HttpUtils;
import com.oracle.determinations.util.http.HttpUtils.EncodingQ;
import com.oracle.determinations.util.http.QValueResult;
import com.oracle.determinations.util.io.Base64DecoderOutputStream;
import com.oracle.determinations.util.io.ByteBufferInputStream;
import com.oracle.determinations.util.io.ByteBufferOutputStream;
import com.oracle.determinations.util.io.StreamUtils;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONException;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.json.JSONParseException;
import com.oracle.determinations.util.json.JSONWriter;
import com.oracle.determinations.util.json.stream.BuilderLimits;
import com.oracle.determinations.util.json.stream.JSONLimitBuilder;
import com.oracle.determinations.util.json.stream.JSONLimitStreamReader;
import com.oracle.determinations.util.json.stream.JSONStreamReader;
import com.oracle.determinations.util.json.stream.JSONStreamReader.ParseState;
import com.oracle.determinations.util.json.stream.JSONStreamReader.ValueType;
import com.oracle.determinations.util.localization.Localizable;
import com.oracle.determinations.util.localization.LocalizableMessage;
import com.oracle.determinations.util.localization.Localizer;
import com.oracle.determinations.util.text.StringUtils;
import com.oracle.determinations.web.rest.RESTHttpServlet.AuthType;
import com.oracle.determinations.web.rest.RESTHttpServlet.Authentication;
import com.oracle.determinations.web.rest.ex.RESTBadRequestException;
import com.oracle.determinations.web.rest.ex.RESTException;
import com.oracle.determinations.web.util.WebUtil;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A request wrapper to the rest servlet which wraps the servlet request and
 * response.
 */
public class RESTRequest {
    private static final Logger LOG = LogManager.getLogger(RESTRequest.class);
    public static final String CHAR_ENCODING_UTF8 = "UTF-8";
    public static final String TYPE_JSON = "application/json";
    public static final String TYPE_CUSTOM_ACTION_JSON =
        "application/com.oracle.opa-action+json";
    public static final String TYPE_HTML = "text/html";
    private static final String CONTENT_ENCODING = "Content-Encoding";
    private static final String CONTENT_LANGUAGE = "Content-Language";

    /**
     * One limits instance is shared by every request. It uses the secure defaults with the
     * content-node cap raised to 12000.
     */
    private static final BuilderLimits jsonLimits = buildJSONLimits();

    private static BuilderLimits buildJSONLimits()
    {
        BuilderLimits limits = BuilderLimits.secureDefaults();
        limits.setContentNodes(12000);
        return limits;
    }

    private static final int READ_AHEAD_LIMIT = 4096;
    private static final EncodingQ GZIP_ENCODING = EncodingQ.makeEncodingQ("gzip");
    private static final EncodingQ X_GZIP_ENCODING = EncodingQ.makeEncodingQ("x-gzip");
    private static final EncodingQ IDENTITY_ENCODING = EncodingQ.makeEncodingQ("identity");

    /**
     * The servlet context
     */
    private final RESTHttpServlet servlet;

    /**
     * The authentication context
     */
    private final Authentication auth;

    /**
     * The api resource.
     */
    private final APIResource api;

    /**
     * The incoming request
     */
    private final HttpServletRequest request;
    /**
     * The current response.
     */
    private final HttpServletResponse response;
    /**
     * The api version being requested.
     */
    private final String apiVersion;
    /**
     * The reader for the incoming requet.
     */
    private JSONLimitStreamReader jsonReader;
    /**
     * Whether the request body has an "items" array.
     */
    private Boolean hasItemsArray;
    /**
     * The cached request object.
     */
    private JSONObject requestObj;

    /**
     * The cached response object.
     */
    private JSONWriter writer;

    private Method method;
    private final Method originalMethod;
    private ByteBufferOutputStream bbos;
    private OutputStreamWriter osw;
    private String streamKind;
    private String streamEncoding;
    private final String[] url;
    private final Set<String> varyHeaders;

    private CacheControl cacheControl;
    private String eTag;
    private Date lastModified;
    private int responseCode;
    private boolean allowGzipEncoding;

    /**
     * The target locale of the request
     */
    private Localizer localizer;
    private ACSLogger acsLogger;

    private IAudit audit;

    /**
     * Construct a rest request from its context
     *
     * @param servlet    the servlet handling the request
     * @param auth       the authentication object
     * @param api        the api resource
     * @param request    the servlet request
     * @param response   the servlet response
     * @param apiVersion the API version for the request
     * @param method     the request method
     * @param url        the additional path information providing location and
     *                   sub resources
     */
    public RESTRequest(RESTHttpServlet servlet,
                       Authentication auth, APIResource api,
                       HttpServletRequest request, HttpServletResponse response,
                       String apiVersion, Method method, String[] url) {
        this.servlet = Objects.requireNonNull(servlet);
        // Auth may be null for unauthenticated requests, and the auth getters then return null.
        this.auth = auth;
        this.api = Objects.requireNonNull(api);
        this.request = Objects.requireNonNull(request);
        this.response = Objects.requireNonNull(response);
        this.apiVersion = Objects.requireNonNull(apiVersion);
        this.method = Objects.requireNonNull(method);
        this.originalMethod = method;
        this.url = Objects.requireNonNull(url);

        this.varyHeaders = new HashSet<>();
        // Responses default to no-cache,no-store and status 200 until the handler changes them.
        this.cacheControl = CacheControl.NO_CACHE_NO_STORE;
        this.responseCode = 200;
        this.allowGzipEncoding = true;
        if (servlet instanceof LocalizingRESTHttpServlet)
        {
            this.localizer = ((LocalizingRESTHttpServlet) servlet).getLocalizer(request);
        }

        if (servlet instanceof ACSLoggingRESTHttpServlet)
        {
            this.acsLogger = ((ACSLoggingRESTHttpServlet)servlet).getACSLogger();
        }
    }

    /**
     * Construct a rest request from its context
     *
     * @param servlet    the servlet handling the request
     * @param auth       the authentication object
     * @param api        the api resource
     * @param request    the servlet request
     * @param apiVersion the API version for the request
     * @param method     the request method
     * @param url        the additional path information providing location and
     *                   sub resources
     */
    public RESTRequest(RESTHttpServlet servlet,
                       Authentication auth, APIResource api,
                       HttpServletRequest request,
                       String apiVersion, Method method, String[] url)
    {
        this.servlet = Objects.requireNonNull(servlet);
        this.auth = auth;
        this.api = Objects.requireNonNull(api);
        this.request = Objects.requireNonNull(request);
        this.response = null;
        this.apiVersion = Objects.requireNonNull(apiVersion);
        this.method = Objects.requireNonNull(method);
        this.originalMethod = method;
        this.url = Objects.requireNonNull(url);

        this.varyHeaders = new HashSet<>();
        this.cacheControl = CacheControl.NO_CACHE_NO_STORE;
        this.responseCode = 200;

        if (servlet instanceof LocalizingRESTHttpServlet)
        {
            this.localizer = ((LocalizingRESTHttpServlet) servlet).getLocalizer(request);
        }
        if (servlet instanceof ACSLoggingRESTHttpServlet)
        {
            this.acsLogger = ((ACSLoggingRESTHttpServlet)servlet).getACSLogger();
        }
    }

    /**
     * Get whether or not the request has authentication.
     *
     * @return true if the request is authenticated.
     */
    public boolean hasAuthentication() {
        return auth != null;
    }

    /**
     * Gets the authentication type portion of the authentication object or
     * null if the authentication object is null.
     *
     * @return The authentication type portion of the authentication object/
     */
    public AuthType getAuthenticationType() {
        return auth != null ? auth.getAuthType() : null;
    }

    /**
     * Gets the authenticatied user id.
     *
     * @return The authenticated user id.
     */
    public String getUserId() {
        return auth != null ? auth.getUserId() : null;
    }

    /**
     * Gets the token for basic auth or bearer auth.
     *
     * @return The user auth token.
     */
    public String getAuthenticationToken() {
        return auth != null ? auth.getToken() : null;
    }

    /**
     * Gets the api version for the request or the default api version
     *
     * @return the api version
     */
    public String getApiVersion() {
        return apiVersion;
    }

    /**
     * Gets the servlet request.
     *
     * @return the servlet request.
     */
    public HttpServletRequest getHttpRequest() {
        return request;
    }

    /**
     * Gets the servlet response.
     *
     * @return the servlet response.
     */
    public HttpServletResponse getHttpResponse() {
        return response;
    }

    /**
     * Gets the audit instance
     *
     * @return the audit instance. Null if it has not been set
     */
    public IAudit getAudit() {
        return audit;
    }

    /**
     * Sets the audit instance
     *
     * @param audit The audit instance
     */
    public void setAudit(IAudit audit) {
        this.audit = audit;
    }

    /**
     * Gets the Accept: header from the request. Marks the header as likely to cause
     * varying responses.
     *
     * @return the Accept: header or null.
     */
    public String getAcceptHeader() {
        // Adds Accept to Vary even when the header is absent.
        varyHeaders.add("Accept");
        return request.getHeader("Accept");
    }

    /**
     * Gets the servlet on which this request was created.
     *
     * @return the servlet handler.
     */
    public RESTHttpServlet getServlet() {
        return servlet;
    }

    /**
     * Mark a header as causing a varying response for this request.
     * The header will be listed in the Vary response header.
     *
     * @param headerName The name of the header to vary on.
     */
    public void addVaryHeader(String headerName) {
        varyHeaders.add(headerName);
    }

    /**
     * Sets the cache control
     *
     * @param cacheControl The new cache control
     */
    public void setCacheControl(CacheControl cacheControl) {
        this.cacheControl = Objects.requireNonNull(cacheControl);
    }

    /**
     * Determines whether the client has set an If-Match header. Ok for 412 or
     * 428 checks.
     *
     * @return true if the header is present.
     */
    public boolean hasIfMatchHeader() {
        return request.getHeader("If-Match") != null;
    }

    /**
     * Determines whether the If-Match header is the wildcard. Ok for 412 checks.
     *
     * @return true if the If-Match header is the wildcard, false if the Etag
     * is missing or the header is not the wildcard
     */
    public boolean ifMatchWildcard() {
        String ifMatch = request.getHeader("If-Match");
        return ifMatch != null && ifMatch.trim().equals("*");
    }

    /**
     * Determines whether the client has specified matching Etag in the If-Match
     * header. Ok for 412.
     *
     * @param targetETag The etag to match. False if null
     * @return true if the etag is present (or is wild) in the header, false if
     * the etag neither present nor the wildcard
     */
    public boolean ifMatchETag(String targetETag) {
        // No etag / no header cannot match.
        String ifMatch = request.getHeader("If-Match");
        if (targetETag == null || ifMatch == null || ifMatch.trim().length() == 0) {
            return false;
        }
        if (ifMatch.trim().equals("*")) {
            return true;
        }
        // The emitted ETag carries a "-gzip" suffix when the body is gzipped, so the client sends
        // back the suffixed value. The wildcard check runs first because it matches without any
        // suffix. Calling this also adds Accept-Encoding to Vary.
        if (useGzipContentEncoding()) {
            targetETag = targetETag + "-gzip";
        }

        List<String> tokens = HttpUtils.tokenizeETag(ifMatch);
        return tokens.contains(targetETag);
    }

    /**
     * Determines whether the client has set an If-None-Match header. Ok for 412
     * or 428 checks.
     *
     * @return true if the header is present.
     */
    public boolean hasIfNoneMatchHeader() {
        return request.getHeader("If-None-Match") != null;
    }

    /**
     * Determines whether the If-None-Match header is the wildcard. Ok for 304
     * checks.
     *
     * @return true if the If-None-Match header is the wildcard, false if the
     * Etag is missing or the header is not the wildcard
     */
    public boolean ifNoneMatchWildcard() {
        String ifNoneMatch = request.getHeader("If-None-Match");
        return ifNoneMatch != null && ifNoneMatch.trim().equals("*");
    }

    /**
     * Determines whether the client has specified matching Etag in the
     * If-None-Match header. Ok for 304 checks.
     *
     * @param targetETag The etag to match. False if null
     * @return true if the etag is present (or is wild) in the header, false if
     * the etag neither present nor the wildcard
     */
    public boolean ifNoneMatchETag(String targetETag) {
        // No etag / no header cannot match.
        String ifNoneMatch = request.getHeader("If-None-Match");
        if (targetETag == null || ifNoneMatch == null
                || ifNoneMatch.trim().length() == 0) {
            return false;
        }
        if (ifNoneMatch.trim().equals("*")) {
            return true;
        }
        // Same suffix rule as ifMatchETag, so validators match the tag that sendCacheHeaders
        // emitted for the encoded body.
        if (useGzipContentEncoding()) {
            targetETag = targetETag + "-gzip";
        }

        List<String> tokens = HttpUtils.tokenizeETag(ifNoneMatch);
        return tokens.contains(targetETag);
    }

    /**
     * Sets the ETag for the current request. May be null. If set, it is
     * emitted as part of the output.
     *
     * @param val The variable part of an ETag, may be null.
     */
    public void setETagValue(String val) {
        if (val != null) {
            eTag = val;
        } else {
            eTag = null;
        }
    }


    /**
     * Sets the last modified date for the request.
     *
     * @param lastModified the lastModified date for the op
     */
    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }

    /**
     * Gets the URL parts for the request.
     *
     * @return The URL parts.
     */
    @Deprecated public String[] getUrl() {
        return url.clone();
    }

    /**
     * Get a fixed-size list view of the url portions.
     *
     * @return a fixed-size list view of the url portions.
     */
    public List<String> getUrlParts() {
        // The list is backed by the request's own array, so set() writes through to it. getUrl()
        // returns a copy instead.
        return Arrays.asList(url);
    }

    /**
     * Gets the URL part at the given index.
     *
     * @param idx The index of the URL part requested
     * @return The requested url part.
     * @throws IndexOutOfBoundsException If the index is out of bounds.
     */
    public String getUrlPart(int idx) throws IndexOutOfBoundsException {
        return url[idx];
    }

    /**
     * Gets the number of URL parts.
     *
     * @return the number of URL parts.
     */
    public int getUrlPartCount() {
        return url.length;
    }

    /**
     * Initializes the reader for the request stream. Looks ahead in the stream to
     * determine whether the body has an "items" array.
     *
     * @throws IOException if initializing the reader fails
     */
    protected void initJSONReader() throws IOException {
        // Reads up to READ_AHEAD_LIMIT bytes after marking the same limit, so reset() below can
        // always rewind to the first byte. A separate reader over that copy decides whether the
        // body has an "items" array before the real reader consumes anything.
        request.setCharacterEncoding("UTF-8");
        ServletInputStream stream = request.getInputStream();

        BufferedInputStream bufferedStream = new BufferedInputStream(stream);

        bufferedStream.mark(READ_AHEAD_LIMIT);
        ByteBuffer lookaheadBuffer =
            StreamUtils.readStreamToBuffer(bufferedStream, READ_AHEAD_LIMIT);
        try {
            JSONStreamReader lookaheadReader =
                new JSONStreamReader(new ByteBufferInputStream(lookaheadBuffer),
                                     StandardCharsets.UTF_8);
            this.hasItemsArray = tryReadToItemsArray(lookaheadReader);

        } catch (JSONException e) {
            throw getRESTException(new RESTBadRequestException("look ahead of JSON request failed: " +
                                                                   e.getMessage()));
        }
        // Rewinds to the marked start so the limited reader sees the whole body, including the
        // bytes the lookahead already parsed.
        bufferedStream.reset();

        this.jsonReader = new JSONLimitStreamReader(bufferedStream, StandardCharsets.UTF_8).withLimits(jsonLimits);

    }

    /**
     * Valid only after one of the request-body methods has run, since until then the flag is null.
     */
    protected boolean hasItemsArray() {
        if (hasItemsArray == null) {
            throw new IllegalStateException("getRequestObjects() has not been called");
        }
        return hasItemsArray;
    }

    /**
     * Returns true only when the top-level object's first key is "items" with an array value,
     * after zero or more "links" arrays. {"links":[],"items":[]} is true. {"name":1,"items":[]} is
     * false. When it returns true, the reader sits just inside the items array.
     */
    private static boolean tryReadToItemsArray(JSONStreamReader reader) {
        if (reader.nextState() != JSONStreamReader.ParseState.DOCUMENT) {
            return false;
        }
        if (reader.nextState() != JSONStreamReader.ParseState.OBJECT) {
            return false;
        }
        while (reader.nextState() == JSONStreamReader.ParseState.KEY) {
            String prop = reader.nextKey();
            switch (prop) {
            case "links":
                if (reader.nextState() == JSONStreamReader.ParseState.ARRAY) {
                    reader.skipToEndStructure();
                    continue;
                } else {
                    return false;
                }
            case "items":
                return reader.nextState() == JSONStreamReader.ParseState.ARRAY;
            default:
                return false;
            }
        }
        return false;
    }

    public void setAllowGzipEncoding(boolean allowGzipEncoding) {
        this.allowGzipEncoding = allowGzipEncoding;
    }

    /**
     * Determines whether or not the response should be gzip encoded. We gzip
     * when the client has requested gzip or x-gzip encoding and the encoding has a
     * q-value at least as high as identity.
     *
     * @return true when the client requested gzip encoding, false otherwise.
     */
    private boolean useGzipContentEncoding() {
        // The second constructor leaves this flag false, so requests built that way never gzip.
        if (!allowGzipEncoding) {
            return false;
        }
        String encoding = request.getHeader("Accept-Encoding");
        if (encoding != null) {
            // always vary on the accept-encoding header in case we choose to
            // encode our response.
            varyHeaders.add("Accept-Encoding");

            // Parse the encoding request.
            List<EncodingQ> encodings = HttpUtils.tokenizeAcceptEncoding(encoding);

            // gzip or x-gzip encoding are the only options we support.
            QValueResult gzip = HttpUtils.selectQValue(GZIP_ENCODING, encodings);
            // x-gzip is treated the same as gzip.
            if (gzip.getComponents() <= 1) {
                // make additional attempt for x-gzip
                QValueResult gzipX = HttpUtils.selectQValue(X_GZIP_ENCODING, encodings);
                // assume anything other than the wildcard or missing component
                // means we've got the right encoding identity and q value.
                if (gzipX.getComponents() > 1) {
                    gzip = gzipX;
                }
            }

            if (gzip.getComponents() == 0) {
                // there's no (x-)gzip specified so it is not allowed.
                return false;
            }

            // select the identity q-value.
            QValueResult identity = HttpUtils.selectQValue(IDENTITY_ENCODING, encodings);
            // we only emit gzip if gzip or x-gzip has at least the identity q-value
            return gzip.compareTo(identity) >= 0;
        }
        return false;
    }

    /**
     * Lazily initializes and gets a JSON writer for the response.
     *
     * @return a JSON writer
     */
    public JSONWriter getJSONWriter() {
        if (writer == null) {
            streamKind = TYPE_JSON;

            if (useGzipContentEncoding()) {
                streamEncoding = "gzip";
            }
            // The whole response is buffered in memory, so commit() can set Content-Length and can
            // drop the body for 204 or 304. The gzip decision is made once, on the first call
            // only.
            bbos = new ByteBufferOutputStream();
            try {
                if (streamEncoding != null) {
                    osw = new OutputStreamWriter(new GZIPOutputStream(bbos), "UTF-8");
                } else {
                    osw = new OutputStreamWriter(bbos, "UTF-8");
                }
            } catch (IOException ex) {
                throw getRESTException(ex);
            }
            writer = new JSONWriter(osw);
        }
        return writer;
    }

    /**
     * Finishes and closes the outputstream and sends appropriate HTTP headers.
     *
     * @throws IOException If a stream fails to close.
     */
    public void commit() throws IOException {
        // 204 and 304 must carry no body, so content type, encoding and language are cleared
        // whatever the handler set.
        if (responseCode == 204 || responseCode == 304) {
            // this should send the RFC-defined content-length and no body
            response.setContentLength(0); // shouldn't be needed, the commit
            // should choke some other way
            response.setContentType(null);
            response.setCharacterEncoding(null);
            // we shouldn't set content encoding or content-language header, but some browsers check.
            response.setHeader(CONTENT_LANGUAGE, null);
            // A writer was obtained even though 204 and 304 carry no body. Closing it finishes the
            // buffered writer, and resetBuffer discards anything already sitting in the servlet
            // buffer.
            if (this.streamKind != null || this.osw != null) {
                this.osw.close();
                // the response buffer has stuff in it which was meant to be
                // output
                response.resetBuffer();
                RESTRequest.LOG.warn("Response stream not allowed for resource operation");
            }
        } else if (streamKind != null) {
            // Close before reading the buffer. This flushes the writer and, for gzip, writes the
            // stream trailer, so the length taken below covers every byte.
            osw.close();

            sendCacheHeaders();

            response.setContentType(streamKind);
            response.setCharacterEncoding("UTF-8");
            if (streamEncoding != null) {
                response.setHeader(CONTENT_ENCODING, streamEncoding);
            }

            // Uses the original method, so a HEAD request handled as GET still gets all headers
            // but no body and no Content-Length.
            if (originalMethod != Method.HEAD) {
                ByteBuffer buffer = bbos.toByteBuffer();
                // Content-Length is the size of what is actually sent, so it is the compressed
                // size when gzip is used.
                response.setContentLength(buffer.limit());

                try (OutputStream out = response.getOutputStream()) {
                    StreamUtils.writeBufferToStream(buffer, out);
                }
            }

        }
        // else no stream was fetched

        response.flushBuffer();
    }

    /**
     * Get output stream with the specified type and flush with commit().
     *
     * @param contentType the content type to be set
     * @return the OutPutStream after the Content type is set
     * @throws IOException if servlet response get an outputStream from the user request fails
     */
    public OutputStream getOutputStream(String contentType) throws IOException {
        // Bypasses the buffered JSON writer. commit() then only flushes, and no cache, length or
        // encoding headers are added here.
        response.setContentType(contentType);
        return response.getOutputStream();
    }

    /**
     * Gets the current version resource.
     *
     * @return the current version resource.
     */
    public VersionResource getVersionResource() {
        return api.getSubResourceInstance(apiVersion, this);
    }

    /**
     * Gets the "synthetic" servlet HREF used for documentation. The protocol and
     * host portion are filled in with a placeholder marker and are invalid.
     *
     * @return the servlet HREF redacted invalid
     */
    protected String getSyntheticServletHREF() {
        StringBuilder builder = new StringBuilder();
        builder.append("http://").append("[your site]");
        String contextPath = request.getContextPath();
        int idx = contextPath.lastIndexOf('/');
        if (idx > 0) {
            // keep only the last segment of the context path.
            contextPath = contextPath.substring(idx);
        }
        builder.append(contextPath);
        builder.append(request.getServletPath());

        return builder.toString();
    }

    /**
     * Gets the servlet HREF base for cannonical identifier generation.
     *
     * @return the servlet HREF URL portion.
     */
    protected String getServletHREF() {
        StringBuilder builder = new StringBuilder();
        builder.append(WebUtil.getServerPath(request));

        builder.append(request.getContextPath());

        builder.append(request.getServletPath());

        return builder.toString();
    }

    /**
     * Gets an HREF to the servlet with the additional components appended and
     * URL escaped.
     *
     * @param components The additional components.
     * @return the HREF.
     */
    public String getHREF(String... components) {
        StringBuilder builder = new StringBuilder();
        builder.append(WebUtil.getServerPath(request));

        builder.append(request.getContextPath());

        builder.append(request.getServletPath());

        builder.append('/').append(apiVersion);

        // Each component is path-encoded separately, so a "/" inside one component does not split
        // the path.
        for (String c : components) {
            builder.append('/').append(WebUtil.urlPathEncode(c));
        }

        return builder.toString();
    }

    /**
     * Gets a catalog HREF for the given descriptor
     *
     * @param descriptor The descriptor.
     * @return the HREF to the catalog
     */
    protected String getCatalogHREF(ResourceDescriptor descriptor) {
        StringBuilder builder = new StringBuilder();
        builder.append(WebUtil.getServerPath(request));

        builder.append(request.getContextPath());

        builder.append(request.getServletPath());

        builder.append('/').append(getVersionResource().getCanonicalName());
        builder.append('/').append("metadata-catalog");
        builder.append('/').append(WebUtil.urlPathEncode(descriptor.getCatalogName()));

        return builder.toString();
    }

    /**
     * Gets an HREF for the given resource.
     *
     * @param resource        The resource to output the HREF for.
     * @param getCanonicalUrl Whether or not to get the canonical HREF for the
     *                        resource.
     * @return The HREF. Canonical URLs don't include query strings.
     */
    public String getHREF(Resource resource, boolean getCanonicalUrl) {
        String queryString = resource.getQueryString();
        StringBuilder builder = new StringBuilder();
        // Walks up the parents, prepending "/name" at each level, so the chain must reach an
        // APIResource or a VersionResource. For example, item "7" in collection "cases" gives
        // ".../v1/cases/7".
        while (!(resource instanceof APIResource) && !(resource instanceof VersionResource)) {
            String name = getCanonicalUrl ? resource.getCanonicalName() : resource.getUriName();
            builder.insert(0, WebUtil.urlPathEncode(name)).insert(0, '/');
            resource = resource.getParent();
        }

        // should be parent, version, or root
        if (resource instanceof VersionResource) {
            // The canonical form uses the version's canonical name, and otherwise the version
            // string the client asked for.
            builder.insert(0, getCanonicalUrl ? resource.getCanonicalName() : apiVersion).insert(0,
                                                                                                 '/');
        }
        builder.insert(0, getServletHREF());
        // Query strings are appended only to non-canonical HREFs.
        if (!getCanonicalUrl && queryString != null) {
            builder.append(queryString);
        }
        return builder.toString();
    }

    /**
     * Gets a (possibly templated) HREF to the given resource. Our templated HREFs use the OPA resource
     * catalog naming convention.
     *
     * @param desc the resource descriptor to be described
     * @return the template string
     */
    protected String getTemplateHREF(ResourceDescriptor desc) {
        return getTemplateHREF(desc, false);
    }

    /**
     * Gets a (possibly templated) HREF to the given resource. Our templated HREFs use the OPA resource
     * catalog naming convention.  The servlet HREF may be "synthetic" for better understanding in help
     * text.
     *
     * @param desc the resource descriptor to be described
     * @param forDocumentation whether to use the synthetic servlet HREF
     * @return the template string
     */
    protected String getTemplateHREF(ResourceDescriptor desc, boolean forDocumentation) {
        StringBuilder builder = new StringBuilder();
        VersionResource version = getVersionResource();
        ResourceDescriptor parent;
        while (desc != null) {
            parent = version.getParentDescriptor(desc);
            // A singular item under a collection becomes a template segment. For example, catalog
            // "case" with identifying field "id" gives "/{case-id}".
            if (parent != null && parent instanceof CollectionResourceDescriptor &&
                desc instanceof SingularResourceDescriptor) {
                builder.insert(0, '}');
                builder.insert(0, ((SingularResourceDescriptor) desc).getIdentifyingFieldName());
                builder.insert(0, '-');
                builder.insert(0, desc.getCatalogName());
                builder.insert(0, '{');
            } else {
                builder.insert(0, desc.getUriName());
            }
            builder.insert(0, '/');
            desc = parent;
        }
        if (forDocumentation) {
            builder.insert(0, getSyntheticServletHREF());
        } else {
            builder.insert(0, getServletHREF());
        }
        return builder.toString();
    }

    /**
     * Determines whether or not the request has the given query parameter for
     * the given key, "expand".  Value comparison is case insensitive and
     * multiple values may be specified via a comma separated string. If the
     * value "ALL" is given, the response is always true.
     *
     * @param key The key of the query parameter.
     * @return true if the query parameters has the key.
     */
    public boolean hasExpand(String key) {
        final String expand = request.getParameter("expand");
        if (expand == null) {
            return false;
        }
        for (String v : expand.split(",")) {
            String tv = v.trim();
            // Case-insensitive and trimmed, and "all" matches any key. For example, "expand= Foo
            // ,bar" matches "foo".
            if (key.equalsIgnoreCase(tv) || "all".equalsIgnoreCase(tv)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Determines whether or not the request has the given query parameter.
     *
     * @param key The key of the query parameter.
     * @return true if the query parameters has the key.
     */
    public boolean hasParameter(String key) {
        return request.getParameter(key) != null;
    }

    /**
     * Gets a set of fields to expand for the request.
     *
     * @return a set of fields to expand for the request.
     */
    public Set<String> getFieldExpands() {
        String fieldsParam = request.getParameter("fields");
        if (fieldsParam == null) {
            return null;
        }
        // Null when the parameter is absent. Values are not trimmed, so "a, b" yields "a" and "
        // b", and duplicates collapse.
        return new HashSet<>(Arrays.asList(fieldsParam.split(",")));
    }

    /**
     * Gets a query parameter.
     *
     * @param key The parameter's key.
     * @return The parameter's value.
     */
    public String getParameter(String key) {
        return request.getParameter(key);
    }

    /**
     * Gets the original method of the servlet request. In practice this will be
     * the same as getMethod() except when the client has sent a HEAD request.
     *
     * @return the original method as sent by the client.
     */
    public Method getOriginalMethod() {
        return originalMethod;
    }
    /**
     * Gets the method of the servlet request. In practice this will be the same
     * as getOriginalMethod() except when the client has sent a HEAD request.
     *
     * @return the method for the client or the mutated method if the original
     * method was HEAD.
     */
    public Method getMethod() {
        return method;
    }

    /**
     * Should be done late in the insanity of juggling HEAD and GET ops.
     */
    public void setDoingGetNow() {
        // Only the current method changes. originalMethod stays HEAD, so commit() still suppresses
        // the body.
        method = Method.GET;
    }

    /**
     * Getes the content type of the request.
     *
     * @return the request content type.
     */
    public String getContentType() {
        return request.getContentType();
    }

    /**
     * Sets the allow header for method cors handling.
     *
     * @param supportedMethods list of methods in Allow Header format
     */
    public void setAllowHeader(String supportedMethods) {
        response.setHeader("Allow", supportedMethods);
    }

    /**
     * Sets the Access-Control-Allow-Methods header for the response.
     *
     * @param supportedMethods list of methods in Allow-Control-Allowed-Methods Header format
     */
    public void setAccessControlAllowMethodsHeader(String supportedMethods) {
        response.setHeader("Access-Control-Allow-Methods", supportedMethods);
    }

    /**
     * Sets a Location header in the response. This is generally only done when a new
     * resource has been created and will have a resource URL.
     *
     * @param location the new response URL Location
     */
    public void setLocation(String location) {
        response.setHeader("Location", location);
    }


    /**
     * Allow a language specific error formatter
     *
     * @param e The exception.
     * @return the exception.
     */
    public RESTException getRESTException(Exception e) {
        // A localizing servlet receives the request so the error can be rendered in the request's
        // language.
        if (this.servlet instanceof LocalizingRESTHttpServlet) {
            return ((LocalizingRESTHttpServlet) servlet).getRESTException(this, e);
        } else {
            return servlet.getRESTException(e);
        }
    }

    /**
     * Sets the response code on the returned response object. Doesn't disturb
     * internal state.
     *
     * @param code The new Response code.
     */
    public void setResponseCode(ResponseCode code) {
        response.setStatus(code.code);
        // Recorded here so commit() and sendInputStream can detect 204 and 304.
        responseCode = code.code;
    }

    /**
     * Returns the internal response code.
     *
     * @return The internal response code.
     */
    public int getResponseCode() {
        return this.responseCode;
    }

    /**
     * Sends the data of an input stream as a response.
     *
     * @param contentType The content type for the stream.
     * @param stream      The stream to send.
     * @throws IOException If an IO error occurs for reading or writing.
     */
    public void sendInputStream(String contentType, InputStream stream) throws IOException {
        sendInputStream(contentType, 0, stream);
    }

    /**
     * Sends the data of an input stream as a response.
     *
     * @param contentType The content type for the stream.
     * @param contentLen  The content length in bytes
     * @param stream      The stream to send.
     * @throws IOException If an IO error occurs for reading or writing.
     */
    public void sendInputStream(String contentType, int contentLen, InputStream stream)
            throws IOException {
        // A null stream sends nothing, not even cache headers.
        if (stream != null) {
            boolean useGzipEncoding = useGzipContentEncoding();
            if (useGzipEncoding) {
                streamEncoding = "gzip";
            }

            sendCacheHeaders();

            // For 204 and 304 only the cache headers go out. A HEAD request gets the content type
            // but the stream is never read.
            if (responseCode != 204 && responseCode != 304) {
                response.setContentType(contentType);
                if (originalMethod != Method.HEAD) {
                    if (useGzipEncoding) {
                        response.setHeader(CONTENT_ENCODING, "gzip");
                        try (OutputStream os = new GZIPOutputStream(response.getOutputStream())) {
                            StreamUtils.copyStream(stream, os);
                        }
                    } else {
                        // A length of 0 or less means unknown, so no Content-Length is set. The
                        // gzip branch never sets one because the compressed size is not known in
                        // advance.
                        if (contentLen > 0) {
                                response.setContentLength(contentLen);
                        }
                        try (OutputStream os = response.getOutputStream()) {
                            StreamUtils.copyStream(stream, os);
                        }
                    }
                }
            }
        }
    }

    /**
     * No body is written. commit() later clears the content headers for 304.
     */
    public void sendNotModifiedResponse() throws IOException {
        this.setResponseCode(ResponseCode.NOT_MODIFIED);
        if (useGzipContentEncoding()) {
            streamEncoding = "gzip";
        }
        this.sendCacheHeaders();
    }

    /**
     * Sends cache control and other cache related headers.
     */
    private void sendCacheHeaders() {
        // client sent a get, so put out cache control headers and/or an etag.
        if (method == Method.GET || method == Method.HEAD) {
            // first, emit any explicit cache control.
            if (cacheControl != CacheControl.NONE) {
                response.setHeader("Cache-Control", cacheControl.getHeaderValue());

                if (cacheControl == CacheControl.NO_CACHE_NO_STORE ||
                    cacheControl == CacheControl.NO_CACHE) {
                    // set Expires to the past, and Pragma: no-cache.
                    response.setHeader("Expires", "-1");
                    response.setHeader("Pragma", "no-cache");
                }
            }
            // if any other headers were set indicating a response variation, add
            // a Vary header for those headers.
            if (!varyHeaders.isEmpty()) {
                // The set holds every header read through getAcceptHeader, addVaryHeader or the
                // gzip check. Its join order is unspecified.
                response.setHeader("Vary", StringUtils.join(varyHeaders, ", "));
            }

            if (eTag != null) {
                // if using gzip encoding, add to the etag.
                if (streamEncoding != null) {
                    // The suffix keeps gzip and identity bodies from sharing one validator. It
                    // applies when getJSONWriter, sendInputStream or sendNotModifiedResponse chose
                    // gzip, because those paths set streamEncoding.
                    response.setHeader("ETag", '"' + eTag + "-gzip\"");
                } else {
                    response.setHeader("ETag", '"' + eTag + '"');
                }
            }

            if (lastModified != null) {
                response.setDateHeader("Last-Modified", lastModified.getTime());
            }
        }
    }

    public static enum ResponseCode {
        OK(200), CREATED(201), ACCEPTED(202), DELETED_NO_CONTENT(204), NOT_MODIFIED(
            304);

        int code;

        private ResponseCode(int code) {
            this.code = code;
        }
    }

    public enum Method {
        GET, PUT, POST, DELETE, PATCH, OPTIONS, HEAD, TRACE
    }

    /**
     * Cache-Control HTTP header meaning as described by the standard:
     * private == response may be cached by browser (e.g. UI forms)
     * public == response may be cached by any cache (e.g. document images)
     * no-cache == response should be revalidated each access
     * no-store == response should not be cached by any cache
     */
    public enum CacheControl {
        /**
         * NONE sends no Cache-Control header at all, and none of the no-cache extras.
         */
        NONE(""),
        NO_CACHE_NO_STORE("no-cache,no-store"),
        NO_STORE("no-store"),
        PRIVATE("private"),
        PUBLIC("public"),
        NO_CACHE("no-cache");

        private final String headerValue;

        private CacheControl(String headerValue) {
            this.headerValue = headerValue;
        }

        public String getHeaderValue() { return headerValue; }

        @Override
        public String toString() { return headerValue; }
    }

    public final List<JSONObject> getRequestObjects(SingularResourceDescriptor resourceDescriptor)
    {

        try {
            this.initJSONReader();
            if (this.hasItemsArray) {
                // Replays the lookahead on the real reader so it stops at the start of the items
                // array. Each element must be an object, and no key may follow the array, because
                // END_OBJECT is asserted right after it.
                if (!tryReadToItemsArray(this.jsonReader)) {
                    throw new JSONParseException("items array is missing",
                                                 this.jsonReader.getParsePosition());
                }

                List<JSONObject> items = new ArrayList<>();
                while (this.jsonReader.nextState() != JSONStreamReader.ParseState.END_ARRAY) {
                    this.jsonReader.assertCurrentState(JSONStreamReader.ParseState.OBJECT);
                    items.add(parseRequestObject(this.jsonReader, resourceDescriptor));
                }

                this.jsonReader.assertNextState(JSONStreamReader.ParseState.END_OBJECT);

                return items;
            } else {
                // Without an items array, the whole body must be one top-level object, returned as
                // a one-element list.
                this.jsonReader.assertNextState(JSONStreamReader.ParseState.DOCUMENT);
                this.jsonReader.assertNextState(JSONStreamReader.ParseState.OBJECT);
                return Collections.singletonList(parseRequestObject(this.jsonReader,
                                                                    resourceDescriptor));
            }
        } catch(JSONException e) {
            throw getRESTException(new RESTBadRequestException("JSON error: " +
                                                                   e.getMessage()));
        } catch(Exception e) {
            throw getRESTException(e);
        }
    }

    public boolean isMobileClient() {
        final String userAgent = this.request.getHeader("User-Agent");
        // Prefix match only, so any version suffix after the marker is accepted.
        return userAgent != null && userAgent.startsWith("Oracle Intelligent Advisor Mobile v");
    }

    /**
     * No lookahead here: the body must be a single object, and an "items" key is treated as an
     * ordinary property.
     */
    public final JSONObject getRequestObject(SingularResourceDescriptor resourceDescriptor) {
        try {
            request.setCharacterEncoding("UTF-8");
            ServletInputStream stream = request.getInputStream();

            this.hasItemsArray = false;
            this.jsonReader = new JSONLimitStreamReader(stream, StandardCharsets.UTF_8).withLimits(jsonLimits);

            this.jsonReader.assertNextState(JSONStreamReader.ParseState.DOCUMENT);
            this.jsonReader.assertNextState(JSONStreamReader.ParseState.OBJECT);
            return parseRequestObject(this.jsonReader, resourceDescriptor);
        } catch (JSONException e) {
            throw getRESTException(new RESTBadRequestException("JSON error: " +
                                                                   e.getMessage()));
        } catch (Exception e) {
            throw getRESTException(e);
        }
    }

    /**
     * Cached, so later calls return the same object without touching the stream again. The tree is
     * built only under the limits and is not checked against any descriptor.
     */
    public final JSONObject getRequestObject() throws IOException {
        if (requestObj == null) {
            request.setCharacterEncoding("UTF-8");

            ServletInputStream stream = request.getInputStream();
            hasItemsArray = false;

            jsonReader = new JSONLimitStreamReader(stream, StandardCharsets.UTF_8).withLimits(jsonLimits);
            requestObj = JSONLimitBuilder.buildJSONObject(jsonReader, jsonLimits);

        }
        return requestObj;
    }

    private JSONObject parseRequestObject(JSONLimitStreamReader reader,
                                          SingularResourceDescriptor resourceDescriptor)
        throws IOException
    {
        // Uses the current method, which is GET after setDoingGetNow, for both the
        // required-property and allowed-property rules.
        Method method = getMethod();
        Set<String> requiredProps = resourceDescriptor.getRequiredProperties(method);
        Set<String> defaultProps = resourceDescriptor.getDefaultProperties();
        Set<String> accountedForProps = new HashSet<>(requiredProps.size());
        JSONObject parsedObj = new JSONObject();
        // The reader must sit just after the opening brace of the object. Parsing ends having
        // consumed its END_OBJECT.
        ParseState nextState = reader.nextState();

        while (nextState != ParseState.END_OBJECT) {
            reader.assertCurrentState(ParseState.KEY);
            String key = reader.nextKey();
            if ("links".equals(key)) {
                reader.assertNextState(ParseState.ARRAY);
                reader.skipToEndStructure();
                nextState = reader.nextState();
                continue;
            }

            // see if the name is something we want to parse.
            Property prop = resourceDescriptor.getProperty(key);

            if (prop == null) {
                throw getRESTException(new RESTBadRequestException(localize(new LocalizableMessage(
                        "There is no property by the name of '{0}'.", key))));
            }

            if (!resourceDescriptor.getIsAllowedProperty(prop, method)) {
                // On any method except PATCH, a read-only property the client echoes back is
                // consumed and dropped, whatever its value shape. On PATCH, or for a property that
                // is not read-only, it is a 400.
                if ((method != Method.PATCH) && prop.isReadOnly()) {
                    nextState = reader.nextState();
                    switch (nextState) {
                    case VALUE:
                        break;
                    case ARRAY:
                    case OBJECT:
                        reader.skipToEndStructure();
                        break;
                    default:
                        throw getRESTException(new RESTBadRequestException(localize(new LocalizableMessage(
                                "The request has a type error in the property '{0}'.",
                                prop.getName()))));
                    }
                    nextState = reader.nextState();
                    continue;
                }

                throw getRESTException(new RESTBadRequestException(localize(new LocalizableMessage("The property '{0}' is not allowed for '{1}' requests.",
                        key,
                        method.toString()))));
            }

            try {
                boolean nullable = prop.isNullable();
                switch(prop.getType()) {
                case STRING:
                case DATE:
                case DATETIME:
                    // A null is stored only when the property is nullable. A null for a
                    // non-nullable property falls to the typed read, and any JSONException raised
                    // there becomes the type-error 400 below.
                    if (assertNextValueOrNull(reader, ValueType.STRING_VALUE)
                            == ValueType.NULL_VALUE && nullable) {
                        parsedObj.put(key, reader.nextNullValue());
                    } else {
                        parsedObj.put(key, reader.nextStringValue());
                    }
                    break;
                case INTEGER:
                    if (assertNextValueOrNull(reader, ValueType.NUMBER_VALUE)
                            == ValueType.NULL_VALUE && nullable) {
                        parsedObj.put(key, reader.nextNullValue());
                    } else {
                        parsedObj.put(key, reader.nextIntValue());
                    }
                    break;
                case NUMBER:
                    if (assertNextValueOrNull(reader, ValueType.NUMBER_VALUE)
                            == ValueType.NULL_VALUE && nullable) {
                        parsedObj.put(key, reader.nextNullValue());
                    } else {
                        parsedObj.put(key, reader.nextNumberValue());
                    }
                    break;
                case BOOLEAN:
                    if (assertNextValueOrNull(reader, ValueType.BOOLEAN_VALUE)
                            == ValueType.NULL_VALUE && nullable) {
                        parsedObj.put(key, reader.nextNullValue());
                    } else {
                        parsedObj.put(key, reader.nextBooleanValue());
                    }
                    break;
                case BASE64:
                    if (assertNextValueOrNull(reader, ValueType.STRING_VALUE)
                            == ValueType.NULL_VALUE && nullable) {
                        parsedObj.put(key, reader.nextNullValue());
                    } else {
                        parsedObj.put(key, getBase64Data(reader, (Base64Property)prop));
                    }
                    break;
                case OBJECT:
                    if (assertNextStateOrNull(reader, ParseState.OBJECT)
                            == ParseState.VALUE && nullable) {
                        parsedObj.put(key, reader.nextNullValue());
                    } else {
                        parsedObj.put(key, parseRequestObject(reader, (ObjectProperty)prop));
                    }
                    break;
                case BASIC_ARRAY:
                    if (assertNextStateOrNull(reader, ParseState.ARRAY)
                            == ParseState.VALUE && nullable) {
                        parsedObj.put(key, reader.nextNullValue());
                    } else {
                        parsedObj.put(key, parseRequestBasicArray(reader, (BasicArrayProperty)prop));
                    }
                    break;
                case OBJECT_ARRAY:
                    if (assertNextStateOrNull(reader, ParseState.ARRAY)
                            == ParseState.VALUE && nullable) {
                        parsedObj.put(key, reader.nextNullValue());
                    } else {
                        parsedObj.put(key, parseRequestObjectArray(reader, (ObjectArrayProperty)prop));
                    }
                    break;
                case ANY:
                    // ANY accepts any JSON shape. The state is advanced here because
                    // parseRequestAny starts from the current state.
                    reader.nextState();
                    parsedObj.put(key, parseRequestAny(reader, prop.getName()));
                    break;
                case RESOURCE:
                    // Only a ResourceProperty whose sub-descriptor is singular or a collection may
                    // be nested. Every other RESOURCE falls through to the 400.
                    if (prop instanceof ResourceProperty) {
                        reader.assertNextState(ParseState.OBJECT);

                        ResourceProperty resourceProperty = (ResourceProperty) prop;
                        ResourceDescriptor subResourceDescriptor =
                            resourceProperty.getSubResourceDescriptor();
                        if (subResourceDescriptor instanceof SingularResourceDescriptor) {
                            parsedObj.put(key,
                                          parseRequestObject(reader,
                                                             (SingularResourceDescriptor)subResourceDescriptor));
                            break;
                        } else if (subResourceDescriptor instanceof CollectionResourceDescriptor) {
                            JSONObject collectionObj =
                                parseRequestCollection(reader,
                                                       prop,
                                                       (CollectionResourceDescriptor)subResourceDescriptor);
                            parsedObj.put(prop.getName(), collectionObj);
                            break;
                        }
                    }
                    throw getRESTException(new RESTBadRequestException(localize(new LocalizableMessage(
                            "A nested resource '{0}' cannot be included in the request.",
                            prop.getName()))));
                default:
                    break;
                }
            } catch (JSONException e) {
                throw getRESTException(new RESTBadRequestException(localize(new LocalizableMessage(
                        "The request has a type error in the property '{0}'.",
                        prop.getName()))));
            }
            // Tracked by property name, not by raw key, to match the names in requiredProps and
            // defaultProps.
            accountedForProps.add(prop.getName());
            nextState = reader.nextState();
        }
        // verify all required properties are accounted for.
        for (String prop : requiredProps) {
            if (!accountedForProps.contains(prop)) {
                throw getRESTException(new RESTBadRequestException(localize(new LocalizableMessage(
                    "The request was missing the required property '{0}'.", prop))));
            }
        }

        // assign defaults unless we're doing a patch (which is partial only).
        if (method != Method.PATCH) {
            for (String prop : defaultProps) {
                if (!accountedForProps.contains(prop)) {
                    BasicProperty bp = (BasicProperty) resourceDescriptor.getProperty(prop);
                    parsedObj.put(prop, bp.getDefaultValue());
                }
            }
        }

        return parsedObj;
    }

    private JSONObject parseRequestCollection(JSONLimitStreamReader reader,
                                              Property parentProp,
                                              CollectionResourceDescriptor collectionDescriptor) throws IOException{
        //NOTE: we ignore links
        ParseState nextState = reader.nextState();
        JSONObject collectionObj = new JSONObject();
        while (nextState == ParseState.KEY) {
            String propName = reader.nextKey();
            switch (propName) {
            case "items" :
                reader.assertNextState(ParseState.ARRAY);
                SingularResourceDescriptor itemDescriptor =
                    collectionDescriptor.getCollectionItemDescriptor();
                JSONArray subArr = new JSONArray();
                nextState = reader.nextState();
                while (nextState != ParseState.END_ARRAY) {
                    reader.assertCurrentState(ParseState.OBJECT);
                    subArr.put(parseRequestObject(reader, itemDescriptor));
                    nextState = reader.nextState();
                }
                collectionObj.put("items", subArr);
                break;
            case "links":
                reader.assertNextState(ParseState.ARRAY);
                reader.skipToEndStructure();
                break;
            default:
                throw new RESTBadRequestException(localize(new LocalizableMessage("JSON structure error, expected 'items' array within '{0}'",
                                                          parentProp.getName())));
            }
            nextState = reader.nextState();
        }
        if (nextState != ParseState.END_OBJECT) {
            throw new RESTBadRequestException(localize(new LocalizableMessage("JSON structure error, expected 'items' array within '{0}'",
                                                      parentProp.getName())));
        }
        return collectionObj;
    }

    private JSONObject parseRequestObject(JSONLimitStreamReader reader,
                                          ObjectProperty parentProperty)
    {
        // Free-form objects are built generically, using the secure default limits rather than the
        // 12000-node limit applied to the body.
        if (parentProperty.isAnyStructure()) {
            return JSONLimitBuilder.buildObjectSubTree(reader, BuilderLimits.secureDefaults());
        }
        JSONObject subObj = new JSONObject();
        // Uses the method field directly, which always holds the same value getMethod() returns.
        Set<String> requiredProps = parentProperty.getRequiredProperties(method);
        Set<String> defaultProps = parentProperty.getDefaultProperties();
        Set<String> accountedForProps = new HashSet<>(requiredProps.size());
        ParseState nextState = reader.nextState();
        while (nextState != ParseState.END_OBJECT) {
            if (nextState != ParseState.KEY) {
                throw new RESTBadRequestException(localize(new LocalizableMessage("JSON structure error")));
            }
            String key = reader.nextKey();
            if ("links".equals(key)) {
                reader.assertNextState(ParseState.ARRAY);
                reader.skipToEndStructure();
                nextState = reader.nextState();
                continue;
            }
            Property prop = parentProperty.getSubProperty(key);
            if (prop == null) {
                // An unknown key falls back to the object's default property. It is a 400 only
                // when there is none.
                prop = parentProperty.getDefaultProperty();
            }
            if (prop == null) {
                throw getRESTException(new RESTBadRequestException(localize(new LocalizableMessage("There is no property by the name of '{0}'.",
                        key))));
            }
            if (!parentProperty.getIsAllowedProperty(prop, method)) {
                if ((method != Method.PATCH) && prop.isReadOnly()) {
                    nextState = reader.nextState();
                    switch (nextState) {
                    case VALUE:
                        break;
                    case ARRAY:
                    case OBJECT:
                        reader.skipToEndStructure();
                        break;
                    default:
                        throw getRESTException(new RESTBadRequestException(localize(new LocalizableMessage(
                                "The request has a type error in the property '{0}'.",
                                prop.getName()))));
                    }
                    nextState = reader.nextState();
                    continue;
                }
                throw getRESTException(new RESTBadRequestException(localize(new LocalizableMessage("The property '{0}' is not allowed for '{1}' requests.",
                        key,
                        method.toString()))));
            }
            boolean nullable = prop.isNullable();
            switch(prop.getType()) {
            case STRING:
            case DATE:
            case DATETIME:
                if (assertNextValueOrNull(reader, ValueType.STRING_VALUE)
                        == ValueType.NULL_VALUE && nullable) {
                    subObj.put(key, reader.nextNullValue());
                } else {
                    subObj.put(key, reader.nextStringValue());
                }
                break;
            case INTEGER:
                if (assertNextValueOrNull(reader, ValueType.NUMBER_VALUE)
                        == ValueType.NULL_VALUE && nullable) {
                    subObj.put(key, reader.nextNullValue());
                } else {
                    subObj.put(key, reader.nextIntValue());
                }
                break;
            case NUMBER:
                if (assertNextValueOrNull(reader, ValueType.NUMBER_VALUE)
                        == ValueType.NULL_VALUE && nullable) {
                    subObj.put(key, reader.nextNullValue());
                } else {
                    subObj.put(key, reader.nextNumberValue());
                }
                break;
            case BOOLEAN:
                if (assertNextValueOrNull(reader, ValueType.BOOLEAN_VALUE)
                        == ValueType.NULL_VALUE && nullable) {
                    subObj.put(key, reader.nextNullValue());
                } else {
                    subObj.put(key, reader.nextBooleanValue());
                }
                break;
            case BASE64:
                if (assertNextValueOrNull(reader, ValueType.STRING_VALUE)
                        == ValueType.NULL_VALUE && nullable) {
                    subObj.put(key, reader.nextNullValue());
                } else {
                    subObj.put(key, getBase64Data(reader, (Base64Property)prop));
                }
                break;
            case OBJECT:
                if (assertNextStateOrNull(reader, ParseState.OBJECT)
                        == ParseState.VALUE && nullable) {
                    subObj.put(key, reader.nextNullValue());
                } else {
                    subObj.put(key, parseRequestObject(reader, (ObjectProperty)prop));
                }
                break;
            case BASIC_ARRAY:
                if (assertNextStateOrNull(reader, ParseState.ARRAY)
                        == ParseState.VALUE && nullable) {
                    subObj.put(key, reader.nextNullValue());
                } else {
                    subObj.put(key, parseRequestBasicArray(reader, (BasicArrayProperty)prop));
                }
                break;
            case OBJECT_ARRAY:
                if (assertNextStateOrNull(reader, ParseState.ARRAY)
                        == ParseState.VALUE && nullable) {
                    subObj.put(key, reader.nextNullValue());
                } else {
                    subObj.put(key, parseRequestObjectArray(reader, (ObjectArrayProperty)prop));
                }
                break;
            case ANY:
                reader.nextState();
                subObj.put(key, parseRequestAny(reader, key));
                break;
            case RESOURCE:
                // Resources may not be nested inside plain object properties at all.
                throw getRESTException(new RESTBadRequestException(localize(new LocalizableMessage("A nested resource '{0}' cannot be included in the request.",
                    prop.getName()))));
            default:
                break;
            }
            accountedForProps.add(prop.getName());
            nextState = reader.nextState();
        }
        // verify all required properties are accounted for.
        for (String prop : requiredProps) {
            if (!accountedForProps.contains(prop)) {
                throw getRESTException(new RESTBadRequestException(localize(new LocalizableMessage("The request was missing the required property '{0}'.",
                    prop))));
            }
        }

        // assign defaults unless we're doing a patch (which is partial only).
        if (method != Method.PATCH) {
            for (String prop : defaultProps) {
                if (!accountedForProps.contains(prop)) {
                    BasicProperty bp = (BasicProperty) parentProperty.getSubProperty(prop);
                    subObj.put(prop, bp.getDefaultValue());
                }
            }
        }
        return subObj;
    }

    /**
     * Reads the whole value at the reader's current state, recursing into objects and arrays.
     * Error messages name the nearest key.
     */
    private Object parseRequestAny(JSONLimitStreamReader reader, String propName) {
        switch(reader.currentState()) {
        case VALUE:
            return reader.nextValue();
        case OBJECT:
            JSONObject obj = new JSONObject();
            while(reader.nextState() != ParseState.END_OBJECT) {
                if (reader.currentState() != ParseState.KEY) {
                    throw new RESTBadRequestException(String.format("Missing key in '%s' property.", propName));
                }
                String key = reader.nextKey();
                reader.nextState();
                obj.put(key, parseRequestAny(reader, key));
            }
            return obj;
        case ARRAY:
            JSONArray array = new JSONArray();
            while(reader.nextState() != ParseState.END_ARRAY) {
                array.put(parseRequestAny(reader, propName));
            }
            return array;
        default:
            throw new RESTBadRequestException(String.format("Missing value in '%s' property.", propName));
        }
    }

    private JSONArray parseRequestObjectArray(JSONLimitStreamReader reader,
                                              ObjectArrayProperty parentProperty)
    {
        ObjectProperty objectProperty = parentProperty.getObjectProperty();
        JSONArray subArr = new JSONArray();
        ParseState nextState = reader.nextState();

        while (nextState != ParseState.END_ARRAY) {
            // Every element must be an object, so a null or scalar element is a JSON error.
            reader.assertCurrentState(ParseState.OBJECT);
            subArr.put(parseRequestObject(reader, objectProperty));
            nextState = reader.nextState();
        }
        return subArr;
    }

    private JSONArray parseRequestBasicArray(JSONLimitStreamReader reader,
                                             BasicArrayProperty parentProperty)
    {
        Property.Type arrayType = parentProperty.getArrayType();
        JSONArray subArr = new JSONArray();
        try {
            ParseState nextState = reader.nextState();
            while (nextState != ParseState.END_ARRAY) {
                // Elements must be scalars of the declared array type. An array type other than
                // STRING, INTEGER, NUMBER or BOOLEAN rejects every element.
                reader.assertCurrentState(ParseState.VALUE);

                switch(arrayType) {
                case STRING:
                    subArr.put(reader.nextStringValue());
                    break;
                case INTEGER:
                    subArr.put(reader.nextIntValue());
                    break;
                case NUMBER:
                    subArr.put(reader.nextNumberValue());
                    break;
                case BOOLEAN:
                    subArr.put(reader.nextBooleanValue());
                    break;
                default:
                    throw getRESTException(new RESTBadRequestException(localize(new LocalizableMessage("The request property array '{0}' contains an element of the wrong type.",
                                                                                                       parentProperty.getName()))));
                }
                nextState = reader.nextState();
            }
            return subArr;
        } catch(JSONException e) {
            throw getRESTException(new RESTBadRequestException(localize(new LocalizableMessage("The request has a type error in the property array '{0}'.",
                                                                                               parentProperty.getName()))));
        }
    }

    private static Base64Value getBase64Data(JSONLimitStreamReader reader, Base64Property property) {
        if (reader.getValueType() != ValueType.STRING_VALUE) {
            throw new JSONParseException("Expected a base64 value", reader.getParsePosition());
        }
        ByteBufferOutputStream bbos = new ByteBufferOutputStream();
        Base64DecoderOutputStream b64os = new Base64DecoderOutputStream(bbos);
        // The string is decoded while it streams into the buffer, capped by the property's maximum
        // length. Closing the writer pushes the last characters through the decoder before the
        // buffer is read.
        try (BufferedWriter osw = new BufferedWriter(new OutputStreamWriter(b64os, StandardCharsets.UTF_8))) {
            reader.appendNextStringValue(osw, property.getMaxLength());
        } catch (IOException e) {
            throw new JSONParseException("Invalid base64 value", reader.getParsePosition());
        }
        return new Base64Value(bbos.toByteBuffer());
    }

    /**
     * Returns VALUE only for a JSON null. Callers test for VALUE to detect null, and any other
     * return equals assertState.
     */
    private ParseState assertNextStateOrNull(JSONStreamReader reader, ParseState assertState) {
        ParseState token = reader.nextState();
        if (token == ParseState.VALUE) {
            ValueType valueType = reader.getValueType();
            if (valueType != ValueType.NULL_VALUE) {
                throw new JSONParseException("Expected " +
                                             assertState +
                                             " or null, got " +
                                             valueType,
                                             reader.getParsePosition());
            }
        } else if (token != assertState) {
            throw new JSONParseException("Expected " + assertState + ", got " + token,
                                         reader.getParsePosition());
        }
        return token;
    }

    /**
     * Returns NULL_VALUE or assertValue. The error text reports the parse state, not the
     * mismatched value type.
     */
    private ValueType assertNextValueOrNull(JSONStreamReader reader, ValueType assertValue) {
        ParseState token = reader.nextState();
        if (token == ParseState.VALUE) {
            ValueType valueType = reader.getValueType();
            if ((valueType == ValueType.NULL_VALUE) || (valueType == assertValue)) {
                return valueType;
            }
        }
        throw new JSONParseException("Expected " + assertValue + ", got " + token,
                                     reader.getParsePosition());
    }

    /**
     * Adds to the Access-Control-Allow-Methods header in the response, preserving
     * any previously set values.
     *
     * @param supportedMethods list of methods in Allow-Control-Allowed-Methods Header format
     */
    public void setCorsMethodHeader(String supportedMethods) {
        // Adds another header value, unlike setAccessControlAllowMethodsHeader, which replaces it.
        response.addHeader("Access-Control-Allow-Methods", supportedMethods);
    }

    /**
     * Gets the localizer for this request
     * @return the Localizer
     */
    public Localizer getLocalizer() {
        return localizer;
    }

    /**
     * get the ACSLogger
     * @return The ACSlogger (may be null)
     */
    public ACSLogger getAcsLogger()
    {
        return acsLogger;
    }

    /**
     * Utility for converting message to a string based on the localizer (if set)
     * @param message the text which is to be converted
     * @return thr converted text
     */
    public String localize(Localizable message) {
        // Without a localizer the message is formatted with its arguments, unless it is already
        // localized and formatted.
        if (localizer == null) {
            final String messageUnformatted = message.getMessageUnformatted();
            return message.isLocalizedAndFormatted() ?
                messageUnformatted :
                StringUtils.format(messageUnformatted, message.getMessageArgs());
        } else {
            return localizer.localize(message);
        }
    }

    /**
     * Performs audit commit which logs information that this resource has been accessed and
     * returns whether or not to continue servicing a resource based on the results of the audit.
     *
     * @param request the {@link RESTRequest} which is being wrapped to commit audit information.
     * @return the result of the audit commit, or false if there is no request or no audit.
     */
    public static boolean commitAudit(RESTRequest request) {
        // Returns false when there is no request or no audit, and otherwise whatever the audit's
        // commit returns.
        if (request != null) {
            IAudit audit = request.getAudit();
            if (audit != null) {
                return audit.commit();
            }
        }
        return false;
    }

}
