package com.oracle.determinations.web.restclient.data;

import com.oracle.determinations.util.http.HttpClientRequestBuilder;
import com.oracle.determinations.util.http.HttpContentType;
import com.oracle.determinations.util.http.HttpMethod;
import com.oracle.determinations.util.http.HttpResponse;
import com.oracle.determinations.util.json.stream.JSONLimitStreamReader;
import com.oracle.determinations.util.text.StringUtils;
import com.oracle.determinations.web.restclient.HttpRESTClient;
import com.oracle.determinations.web.restclient.RESTClientException;
import com.oracle.determinations.web.restclient.RESTClientRequest;
import com.oracle.determinations.web.restclient.RESTClientResponse;

import java.io.IOException;
import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import static com.oracle.determinations.util.json.stream.JSONStreamReader.ParseState.ARRAY;
import static com.oracle.determinations.util.json.stream.JSONStreamReader.ParseState.DOCUMENT;
import static com.oracle.determinations.util.json.stream.JSONStreamReader.ParseState.END_DOCUMENT;
import static com.oracle.determinations.util.json.stream.JSONStreamReader.ParseState.END_OBJECT;
import static com.oracle.determinations.util.json.stream.JSONStreamReader.ParseState.KEY;
import static com.oracle.determinations.util.json.stream.JSONStreamReader.ParseState.OBJECT;

/**
 * REST client data for a CORS pre-flight request {@code OPTIONS} call.
 */
public final class RESTClientCORSPreflight implements RESTClientRequest, RESTClientResponse {

    /**
     * Insertion order is kept so the joined Access-Control-Request-Headers value lists names in
     * the order they were added. Adding the same name twice sends it once.
     */
    private final Set<String> requestHeaders = new LinkedHashSet<>();

    private HttpMethod method;
    private String originServer;
    private String location;
    /**
     * These response fields stay null until a success response is parsed. After that, null means
     * the matching header was absent.
     */
    private EnumSet<HttpMethod> allowMethods;
    private Set<String> allowHeaders;
    private Set<String> exposeHeaders;
    private Integer maxAge;
    private String allowOrigin;
    /**
     * Set only when an error response code is parsed. isError reports whether it is non-null.
     */
    private RESTClientErrorData errorData;

    public RESTClientCORSPreflight() {
    }

    /**
     * Set the REST Service (Relative) Location.
     *
     * @param location The REST Service Relative Location.
     *
     * @throws NullPointerException If the provided location is {@code null}.
     */
    public void setLocation(final String location) {
        this.location = Objects.requireNonNull(location);
    }

    /**
     * Set the HTTP Method to be used in the CORS request.
     *
     * @param method The HTTP Method to be used, may not be {@code null}.
     *
     * @throws NullPointerException If the given {@code method} is {@code null}.
     */
    public void setMethod(final HttpMethod method) {
        this.method = Objects.requireNonNull(method);
    }

    /**
     * Add the given header (name) to be used in the pre-flight request.
     *
     * @param name The name of the header to be added.
     *
     * @throws NullPointerException If the given {@code name} is {@code null}.
     */
    public void addHeader(final String name) {
        this.requestHeaders.add(Objects.requireNonNull(name));
    }

    /**
     * Add all the given HTTP Headers to be used in the pre-flight request.
     *
     * @param requestHeaders A collection of HTTP Headers to be added, must not
     * include {@code null}.
     */
    public void addAllHeaders(final Collection<String> requestHeaders) {
        this.requestHeaders.addAll(requestHeaders);
    }

    /**
     * Set the HTTP Origin header (usually the Server name) for this pre-flight
     * request.
     *
     * @param originServer The originating server name.
     *
     * @throws NullPointerException If the provided origin server is {@code null}.
     */
    public void setOrigin(final String originServer) {
        this.originServer = Objects.requireNonNull(originServer);
    }

    /**
     * Obtain the types of HTTP methods allowed
     * ({@code Access-Control-Allow-Methods}) for the target resource as provided
     * in the HTTP response of the pre-flight request.
     *
     * @return The {@link EnumSet} of HTTP Methods.
     */
    public EnumSet<HttpMethod> getAllowMethods() {
        return this.allowMethods;
    }

    /**
     * Obtain the allowed headers ({@code Access-Control-Allow-Headers}) for the target
     * resource as provided in the HTTP response of the pre-flight request.
     *
     * @return The {@link Set} of allowed header fields.
     */
    public Set<String> getAllowHeaders() {
        return this.allowHeaders;
    }

    /**
     * Obtain the maximum time it takes to cache the response for the request as
     * provided in the HTTP response of the pre-flight request.
     *
     * @return The maximum number of seconds for which a response can be cached.
     */
    public Integer getMaxAge() {
        return this.maxAge;
    }

    /**
     * Obtain the allowed origin servers ({@code Access-Control-Allow-Origin}) for the
     * target resource as provided in the HTTP response of the pre-flight request.
     *
     * @return The allowed origin server.
     */
    public String getAllowOrigin() {
        return this.allowOrigin;
    }

    /**
     * Obtain any headers ({@code Access-Control-Expose-Headers}) that can be exposed for
     * the target resource as provided in the HTTP response of the pre-flight request.
     *
     * @return A {@link Set} of headers that can be exposed.
     */
    public Set<String> getExposeHeaders() {
        return this.exposeHeaders;
    }

    /**
     * Does the REST Client's response contain an error.
     *
     * @return {@code True} if the response contains an error {@code False} otherwise.
     */
    public boolean isError() {
        return this.errorData != null;
    }

    /**
     * Obtain the REST Client's given error from a response.
     *
     * @return The {@link RESTClientErrorData} or {@code null} if there was no
     * error.
     */
    public RESTClientErrorData getErrorData() {
        return this.errorData;
    }

    /**
     * Method and origin are checked before the builder is touched, so a failed validation leaves
     * the builder unchanged. Each exception names the header that would have carried the missing
     * value. Location is not checked and is passed on as set, possibly null.
     */
    @Override
    public void createRequest(final HttpClientRequestBuilder builder) {
        if(this.method == null) {
            throw new RESTClientValidationException("CORS pre-flight request must include a method",
                    "Access-Control-Request-Method");
        } else if(this.originServer == null) {
            throw new RESTClientValidationException("CORS pre-flight request must include an origin server",
                    "Origin");
        }

        try {
            // The pre-flight itself is always OPTIONS. The configured method is only announced in
            // Access-Control-Request-Method.
            builder.withMethod(HttpMethod.OPTIONS);
            builder.withLocation(this.location);

            builder.withContentType(HttpContentType.JSON);
            builder.withHeader("Access-Control-Request-Method", this.method.toString());
            // With no headers added, the header is left out rather than sent empty. Adding "X-A"
            // then "X-B" sends "X-A, X-B".
            if(!this.requestHeaders.isEmpty()) {
                builder.withHeader("Access-Control-Request-Headers", StringUtils.join(this.requestHeaders, ", "));
            }
            builder.withHeader("Origin", this.originServer);
        } catch(final IOException ioe) {
            throw new RESTClientException(ioe);
        }
    }

    /**
     * Success codes fill the CORS fields and error codes fill errorData. A code that is neither
     * leaves every field as it was.
     */
    @Override
    public void parseResponse(final HttpResponse response) {
        try {
            final String contentType = response.getHeader("Content-Type");

            if(HttpRESTClient.isSuccessCode(response.getResponseCode())) {
                final String allowMethods = response.getHeader("Access-Control-Allow-Methods");
                // An unknown method name throws IllegalArgumentException from toEnumSet, and that
                // exception is not wrapped in RESTClientException.
                this.allowMethods = toEnumSet(allowMethods);

                final String allowHeaders = response.getHeader("Access-Control-Allow-Headers");
                if(allowHeaders == null) {
                    this.allowHeaders = null;
                } else {
                    this.allowHeaders = new LinkedHashSet<>();
                    // Each comma-separated entry is trimmed, so "a, b" gives {"a", "b"}.
                    for(String h : StringUtils.split(allowHeaders, ",")) {
                        this.allowHeaders.add(h.trim());
                    }
                }

                final String maxAge = response.getHeader("Access-Control-Max-Age");
                // Surrounding spaces are allowed, so " 600 " gives 600. A non-numeric value such
                // as "ten" is treated like an absent header and gives null without an exception.
                try {
                    this.maxAge = (maxAge == null) ? null : Integer.valueOf(maxAge.trim());
                } catch(final NumberFormatException nfe) {
                    this.maxAge = null;
                }

                final String allowOrigin = response.getHeader("Access-Control-Allow-Origin");
                this.allowOrigin = (allowOrigin == null) ? null : allowOrigin.trim();

                final String exposeHeaders = response.getHeader("Access-Control-Expose-Headers");
                if(exposeHeaders == null) {
                    this.exposeHeaders = null;
                } else {
                    this.exposeHeaders = new LinkedHashSet<>();
                    for(String h : StringUtils.split(exposeHeaders, ",")) {
                        this.exposeHeaders.add(h.trim());
                    }
                }

                // The content type is matched as a prefix, so "application/json; charset=UTF-8"
                // also matches. An empty JSON document is accepted. Otherwise the body must be an
                // object whose only allowed key is "links".
                if(contentType != null && contentType.startsWith("application/json")) {
                    final JSONLimitStreamReader reader = HttpRESTClient.createJSONStream(response);
                    reader.assertNextState(DOCUMENT);
                    if(reader.nextState() != END_DOCUMENT) {
                        reader.assertCurrentState(OBJECT);
                        while(reader.nextState() == KEY) {
                            final String key = reader.nextKey();
                            switch(key) {
                            case "links":
                                reader.assertNextState(ARRAY);
                                // The contents of the links array are discarded.
                                reader.skipToEndStructure();
                                break;
                            default:
                                // Unlike error bodies, any unknown key here fails the whole parse.
                                throw new RESTClientException("Unexpected property '" + key + "' in preflight response object");
                            }
                        }
                        // After the last key, the reader must be at the closing brace and then at
                        // the document end. Anything trailing fails.
                        reader.assertCurrentState(END_OBJECT);
                        reader.assertNextState(END_DOCUMENT);
                    }
                }
            } else if(HttpRESTClient.isErrorCode(response.getResponseCode())) {
                // Obtain any error messages
                this.errorData = new RESTClientErrorData();
                this.errorData.parseResponse(response);
            }
        } catch(final IOException ioe) {
            throw new RESTClientException(ioe);
        }
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("RESTClientCORSPreflight { ");

        sb.append("allowMethods = ").append(this.allowMethods);
        sb.append(", allowHeaders = ").append(this.allowHeaders);
        // A null origin prints as 'null' inside the quotes.
        sb.append(", allowOrigin = '").append(this.allowOrigin);
        sb.append("', maxAge = ").append(this.maxAge);
        sb.append(", exposeHeaders = ").append(this.exposeHeaders);
        if(this.errorData != null) {
            sb.append(", ").append(this.errorData);
        }

        sb.append(" }");

        return sb.toString();
    }

    /**
     * Converts a comma separated string of HTTP Methods to
     * an {@link EnumSet} of HTTP Methods.
     *
     * @param allowMethods The comma separated string of HTTP Methods.
     *
     * @return null if <code>allowMethods</code> is null, otherwise
     * an EnumSet with the HttpMethods.
     * @throws IllegalArgumentException If <code>allowMethods</code> contains
     * an invalid HTTP Method.
     */
    public static EnumSet<HttpMethod> toEnumSet(final String allowMethods) throws IllegalArgumentException {
        // Each entry is trimmed and upper-cased with Locale.ENGLISH so case mapping does not
        // depend on the default locale. "get, post" gives {GET, POST}. Duplicates collapse, and
        // iteration follows enum declaration order, not header order.
        EnumSet<HttpMethod> enumMethods;

        if(allowMethods == null) {
            enumMethods = null;
        } else{
            enumMethods = EnumSet.noneOf(HttpMethod.class);
            for(String m : StringUtils.split(allowMethods, ",")) {
                final HttpMethod method = HttpMethod.fromString(m.trim().toUpperCase(Locale.ENGLISH));
                enumMethods.add(method);
            }
        }
        return enumMethods;
    }

}
