/*
 * Sends REST calls over HTTP and supplies the helpers that request and response objects share. For
 * each call, send builds a fresh HttpClientRequestBuilder and applies the client's proxy, bearer
 * token and user agent. It then lets the RESTClientRequest add its own settings and hands the
 * resulting HttpResponse to a RESTClientResponse before closing it. The token, user agent and
 * proxy are plain mutable fields read on every send, so a change applies to later calls. The
 * static helpers build gzip-aware, node-limited JSON readers and buffered JSON writers, form
 * bodies and manager or api URLs, decode base64 strings and classify status codes.
 */
package com.oracle.determinations.hub.restclient;

import com.oracle.determinations.util.http.HttpClientRequestBuilder;
import com.oracle.determinations.util.http.HttpResponse;
import com.oracle.determinations.util.io.Base64DecoderOutputStream;
import com.oracle.determinations.util.io.ByteBufferOutputStream;
import com.oracle.determinations.util.json.JSONParseException;
import com.oracle.determinations.util.json.JSONWriter;
import com.oracle.determinations.util.json.stream.BuilderLimits;
import com.oracle.determinations.util.json.stream.JSONLimitStreamReader;
import com.oracle.determinations.util.json.stream.JSONStreamReader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Provides a service for performing REST operations
 */
public final class HttpRESTClient implements RESTOAuthTokenSink {

    /**
     * One limits object is built once at class load and shared by every reader that
     * createJSONStream returns.
     */
    private static final BuilderLimits jsonLimits = buildJSONLimits();

    public static final String APPLICATION_JSON   = "application/json";
    public static final String WWW_URLENCODED     = "application/x-www-form-urlencoded";
    public static final String ACCEPT_ENCODING    = "Accept-Encoding";
    public static final String CONTENT_ENCODING = "Content-Encoding";

    private String authenticationToken;
    private String userAgent;
    private String proxyServer;

    private static final boolean DEBUG_APACHE   = false;
    private static final boolean DEBUG_JAVA_NET = false;

    /**
     * Starts from the library's secure defaults and changes only the content node count, to 12000;
     * every other limit keeps its default.
     */
    private static BuilderLimits buildJSONLimits() {
        final BuilderLimits limits = BuilderLimits.secureDefaults();
        limits.setContentNodes(12000);
        return limits;
    }

    public String getAuthenticationToken() {
        return authenticationToken;
    }

    @Override
    public void setAuthenticationToken(String authenticationToken) {
        this.authenticationToken = authenticationToken;
    }

    public String getUserAgent()
    {
        return userAgent;
    }

    public void setUserAgent(String userAgent)
    {
        this.userAgent = userAgent;
    }

    public void setProxyServer(String proxyServer) {
        this.proxyServer = proxyServer;
    }

    /**
     * Client settings go into the builder before request.createRequest, so the request works on a
     * builder that already carries them. The response is closed as soon as parseResponse returns,
     * so a handler must read everything it needs from the body inside parseResponse.
     */
    public void send(RESTClientRequest request, RESTClientResponse response) throws IOException {

        final HttpClientRequestBuilder builder = new HttpClientRequestBuilder();
        if (proxyServer != null) {
            builder.withProxy(proxyServer);
        }

        // A null token means no Authorization header is sent; a set token is sent as "Bearer "
        // plus the token on every later call until it is changed.
        if (authenticationToken != null) {
            builder.withHeader("Authorization", "Bearer " + authenticationToken);
        }
        if (userAgent != null) {
            builder.withUserAgent(userAgent);
        }

        request.createRequest(builder);

        try (final HttpResponse httpResponse = builder.build()) {
            response.parseResponse(httpResponse);
        }

    }

    /**
     * The body is gzip-decoded only when Content-Encoding is exactly "gzip" or "x-gzip". A missing
     * header or any other value, including a different letter case, leaves the stream undecoded.
     * The reader decodes UTF-8 and enforces jsonLimits.
     */
    public static JSONLimitStreamReader createJSONStream(final HttpResponse httpResponse) throws IOException {

        // first determine whether gzip compression is active
        final String contentEncoding = httpResponse.getHeader(CONTENT_ENCODING);
        final boolean gzipDecode = "gzip".equals(contentEncoding) || "x-gzip".equals(contentEncoding);

        // wrap the input stream with gzip decoder if necessary and buffer it for further performance increase
        final BufferedInputStream bis =
                new BufferedInputStream(
                        gzipDecode
                            ? new GZIPInputStream(httpResponse.getInputStream())
                            : httpResponse.getInputStream()
                      );

        // create JSON parser
        return new JSONLimitStreamReader(bis,StandardCharsets.UTF_8).withLimits(jsonLimits);
    }

    /**
     * Bytes pass through a BufferedOutputStream on their way to outputStream, so written JSON may
     * be held in memory until the writer chain is flushed or closed.
     */
    public static JSONWriter createJSONWriter(final OutputStream outputStream) throws IOException {

        final OutputStreamWriter osw = new OutputStreamWriter(new BufferedOutputStream(outputStream),StandardCharsets.UTF_8);
        final JSONWriter writer = new JSONWriter(osw);

        return writer;
    }

    /**
     * Builds a form-urlencoded body in which each key and value is URL-encoded in UTF-8 and pairs
     * are joined with "&" in the map's iteration order. For "a b" -> "c&d" then "x" -> "1", the
     * body is a+b=c%26d&x=1. An empty map gives an empty stream.
     */
    public static InputStream createFormData(Map<String,String> params) throws IOException {

        StringBuilder builder = new StringBuilder();
        boolean first = true;
        if (!params.isEmpty()) {
            for (Map.Entry<String,String> entry : params.entrySet()) {
                // The flag puts "&" between pairs but never before the first one.
                if (first) {
                    first = false;
                }
                else {
                    builder.append("&");
                }
                builder.append(URLEncoder.encode(entry.getKey(),"UTF-8"))
                       .append("=")
                       .append(URLEncoder.encode(entry.getValue(),"UTF-8"))
                ;
            }
        }

        return new ByteArrayInputStream(builder.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Base "B/" and base "B" both give "B/manager", and a slash is added before restPath only if
     * it lacks one. With params, restPath is a MessageFormat pattern whose {0}, {1} and so on are
     * replaced by the URL-encoded params. For example, "deployments/{0}" with "my app" gives
     * "B/manager/deployments/my+app". Without params, restPath is appended unchanged and its
     * braces are not processed.
     */
    public static String createManagerUrl(String baseURL, String restPath, String ... params) throws IOException {

        StringBuilder hubURL = new StringBuilder();
        if (baseURL.endsWith("/")) {
            hubURL.append(baseURL).append("manager");
        }
        else {
            hubURL.append(baseURL).append("/manager");
        }

        if (!restPath.startsWith("/")) {
            hubURL.append("/");
        }

        if (params.length > 0) {
            final Object[] paramValues = new Object[params.length];
            for (int i = 0; i < params.length; i++) {
                paramValues[i] = URLEncoder.encode(params[i],"UTF-8");
            }
            hubURL.append(MessageFormat.format(restPath,paramValues));
        }
        else {
            hubURL.append(restPath);
        }

        return hubURL.toString();
    }

    /**
     * Builds the URL the same way as createManagerUrl but under "api": base "B", restPath
     * "/items/{0}" and param "x/y" give "B/api/items/x%2Fy".
     */
    public static String createRESTUrl(String baseURL, String restPath, String ... params) throws IOException {

        StringBuilder hubURL = new StringBuilder();
        if (baseURL.endsWith("/")) {
            hubURL.append(baseURL).append("api");
        }
        else {
            hubURL.append(baseURL).append("/api");
        }

        if (!restPath.startsWith("/")) {
            hubURL.append("/");
        }

        if (params.length > 0) {
            final Object[] paramValues = new Object[params.length];
            for (int i = 0; i < params.length; i++) {
                paramValues[i] = URLEncoder.encode(params[i],"UTF-8");
            }
            hubURL.append(MessageFormat.format(restPath,paramValues));
        }
        else {
            hubURL.append(restPath);
        }

        return hubURL.toString();
    }

    /**
     * The reader must be positioned on a string value, or a JSONParseException is thrown. The
     * string is streamed through the decoder instead of being built in memory first. IOExceptions
     * from the writer are rethrown as UncheckedIOException, so a partial result is never returned.
     */
    public static ByteBuffer parseBase64Data(final JSONStreamReader reader) {

        if (reader.getValueType() != JSONStreamReader.ValueType.STRING_VALUE) {
            throw new JSONParseException("Expected base64 content", reader.getParsePosition());
        }

        // create byte buffer to hold the parsed data
        final ByteBufferOutputStream bbos = new ByteBufferOutputStream();

        // first create base64 decoder
        final Base64DecoderOutputStream b64os = new Base64DecoderOutputStream(bbos);

        // add a writer
        try (final BufferedWriter osw = new BufferedWriter(new OutputStreamWriter(b64os,StandardCharsets.UTF_8))) {
            // pipe current string (base64 data) into the decoder/buffer
            reader.appendNextStringValue(osw);
        }
        catch (IOException ioe) {
            throw new UncheckedIOException(ioe);
        }

        // The try block has already closed the writer chain at this point, which flushes any
        // characters still held in the BufferedWriter into the decoder.
        return bbos.toByteBuffer();
    }

    /**
     * Only 200 and 201 count as success. A 204 or any 3xx is neither success nor error, so the
     * response parsers in this package leave both their data and their error field unset.
     */
    public static boolean isSuccessCode(int responseCode) {
        return responseCode == 200 || responseCode == 201;
    }

    /**
     * Covers every 4xx and 5xx code, 400 through 599.
     */
    public static boolean isErrorCode(int responseCode) {
        return responseCode >= 400 && responseCode < 600;
    }
}
