/*
 * Sends REST calls over HTTP and provides static helpers for encoding and decoding their bodies.
 * send starts an HttpClientRequestBuilder with the client-wide proxy, Authorization header and
 * user agent. It then lets the RESTClientRequest add its own settings, builds the exchange, and
 * hands the open HttpResponse to the RESTClientResponse before closing it. The static helpers
 * create JSON readers bounded by one shared BuilderLimits, UTF-8 JSON writers, URL-encoded form
 * bodies and manager or API URLs from path templates. They also decode base64 JSON strings and
 * classify the status codes that response classes branch on.
 */
package com.oracle.determinations.web.restclient;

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

public class HttpRESTClient implements RESTClientAuthorizationSink, RESTClient {
    /**
     * Built once when the class loads and shared by every reader that createJSONStream returns.
     */
    private static final BuilderLimits jsonLimits = buildJSONLimits();

    public static final String APPLICATION_JSON = "application/json";
    public static final String WWW_URLENCODED   = "application/x-www-form-urlencoded";

    public static final String ACCEPT_ENCODING  = "Accept-Encoding";
    public static final String CONTENT_ENCODING = "Content-Encoding";

    /**
     * When null, send adds no Authorization header; set through the RESTClientAuthorizationSink
     * method.
     */
    private RESTClientAuthorization authorization;
    private String userAgent;
    /**
     * Passed unchanged to the request builder; null means send configures no proxy.
     */
    private String proxyServer;
    private static final boolean DEBUG_APACHE = false;
    private static final boolean DEBUG_JAVA_NET = false;

    /**
     * Custom JSON limits - raises the content limit to 12000 nodes
     */
    private static BuilderLimits buildJSONLimits() {
        // Only the content-node count changes; every other limit keeps its secureDefaults value.
        BuilderLimits limits = BuilderLimits.secureDefaults();
        limits.setContentNodes(12000);
        return limits;
    }

    public HttpRESTClient() {

    }

    @Override
    public void setAuthorization(RESTClientAuthorization authorization) {
        this.authorization = authorization;
    }

    public RESTClientAuthorization getAuthorization() {
        return authorization;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public void setProxyServer(String proxyServer) {
        this.proxyServer = proxyServer;
    }

    /**
     * The authorization, proxy and user agent fields are read on each call, so a setter affects
     * later sends; a RESTClientException from the request is thrown before build is reached.
     */
    @Override
    public void send(RESTClientRequest request, RESTClientResponse response) throws IOException {
        HttpClientRequestBuilder builder = new HttpClientRequestBuilder();
        if (proxyServer != null) {
            builder.withProxy(proxyServer);
        }
        if (authorization != null) {
            builder.withHeader("Authorization", authorization.asHttpHeader());
        }
        if (userAgent != null) {
            builder.withUserAgent(userAgent);
        }

        // Client-wide settings go onto the builder first, and the request then adds its own
        // settings to the same builder.
        request.createRequest(builder);

        // The response must be fully consumed inside parseResponse, because the try-with-resources
        // closes the HttpResponse as soon as parseResponse returns or throws.
        try (HttpResponse httpResponse = builder.build()) {
            response.parseResponse(httpResponse);
        }
    }

    /**
     * Returns a UTF-8 JSON reader over the response body, unzipping it first when it is
     * gzip-encoded; the reader is returned open and the caller is left to close it.
     */
    public static JSONLimitStreamReader createJSONStream(HttpResponse httpResponse) throws IOException {
        String contentEncoding = httpResponse.getHeader(CONTENT_ENCODING);
        // The match is exact and case-sensitive: gzip or x-gzip is decompressed, while a missing
        // header, GZIP or any other value is read raw.
        boolean gzipDecode = "gzip".equals(contentEncoding) || "x-gzip".equals(contentEncoding);

        BufferedInputStream bis = new BufferedInputStream(gzipDecode?
            new GZIPInputStream(httpResponse.getInputStream()):
                httpResponse.getInputStream()
        );
        JSONLimitStreamReader reader = new JSONLimitStreamReader(bis, StandardCharsets.UTF_8).withLimits(jsonLimits);
        return reader;
    }

    /**
     * Both the buffered stream and the UTF-8 encoder hold data, so output reaches outputStream
     * only once the writer chain is flushed or closed.
     */
    public static JSONWriter createJSONWriter(OutputStream outputStream) throws IOException {
        OutputStreamWriter osw = new OutputStreamWriter(new BufferedOutputStream(outputStream), StandardCharsets.UTF_8);
        JSONWriter writer = new JSONWriter(osw);
        return writer;
    }

    /**
     * Builds an application/x-www-form-urlencoded body in the map's iteration order; for example
     * {a=x y, b=1&2} yields a=x+y&b=1%262, and an empty map yields an empty stream.
     */
    public static InputStream createFormData(Map<String, String> params) throws IOException {
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        if (!params.isEmpty()) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (first) {
                    first = false;
                }
                else {
                    builder.append("&");
                }
                builder.append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                    .append("=")
                    .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        }
        return new ByteArrayInputStream(builder.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Joins baseURL, the manager segment and subPath, inserting a slash at each junction only
     * where one is missing, then fills the {n} placeholders with URL-encoded params; base svc/,
     * subPath rules/{0} and param a b give svc/manager/rules/a+b.
     */
    public static String createManagerUrl(String baseURL, String subPath, String ... params) throws IOException {
        StringBuilder hubURL = new StringBuilder();
        if (baseURL.endsWith("/")) {
            hubURL.append(baseURL).append("manager");
        }
        else {
            hubURL.append(baseURL).append("/manager");
        }
        if (!subPath.startsWith("/")) {
            hubURL.append("/");
        }

        if (params.length > 0) {
            // URL-encode the parameters before substituting them into the path template
            Object[] encodedParams = new Object[params.length];
            for (int i=0; i < params.length; i++) {
                encodedParams[i] = URLEncoder.encode(params[i], "UTF-8");
            }
            // subPath is treated as a MessageFormat pattern only when params are given, so its
            // quotes and braces then follow MessageFormat rules; without params it is appended
            // literally.
            hubURL.append(MessageFormat.format(subPath, encodedParams));
        }
        else {
            hubURL.append(subPath);
        }
        return hubURL.toString();
    }

    /**
     * Built the same way as createManagerUrl but with an api segment: base svc, restPath
     * /items/{0} and param 7 give svc/api/items/7.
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
            // URL-encode the parameters before substituting them into the path template
            Object[] encodedParams = new Object[params.length];
            for (int i=0; i < params.length; i++) {
                encodedParams[i] = URLEncoder.encode(params[i], "UTF-8");
            }
            hubURL.append(MessageFormat.format(restPath, encodedParams));
        }
        else {
            hubURL.append(restPath);
        }
        return hubURL.toString();
    }

    /**
     * Decodes the JSON string value at the reader's current position into bytes by streaming its
     * characters as UTF-8 through a base64 decoder into a ByteBufferOutputStream.
     */
    public static ByteBuffer parseBase64Data(JSONStreamReader reader) {
        // Any non-string value fails with the reader's current parse position.
        if (reader.getValueType() != JSONStreamReader.ValueType.STRING_VALUE) {
            throw new JSONParseException("Expected base64 content", reader.getParsePosition());
        }

        ByteBufferOutputStream bbos = new ByteBufferOutputStream();
        Base64DecoderOutputStream b64os = new Base64DecoderOutputStream(bbos);
        // Closing the BufferedWriter at the end of the try block flushes the remaining characters
        // into the decoder before toByteBuffer collects the result.
        try (BufferedWriter osw = new BufferedWriter(new OutputStreamWriter(b64os, StandardCharsets.UTF_8))) {
            reader.appendNextStringValue(osw);
        }
        catch (IOException ex) {
            // Wrapped as unchecked so the method declares no checked exception.
            throw new UncheckedIOException(ex);
        }
        return bbos.toByteBuffer();
    }

    /**
     * Only 200 and 201 count as success, so a 204 or any 3xx is neither success nor error to the
     * response classes.
     */
    public static boolean isSuccessCode(int responseCode) {
        return responseCode == 200 || responseCode == 201;
    }

    /**
     * Covers 400 through 599 inclusive, both client and server errors.
     */
    public static boolean isErrorCode(int responseCode) {
        return responseCode >= 400 && responseCode < 600;
    }
}
