package com.oracle.determinations.util.http;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.config.SocketConfig;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Apache http client builder - builds clients, requests and responses
 * from the state held in an HttpClientRequestBuilder
 */
public final class ApacheClientBuilder {
    // logger
    private final static Logger log = LogManager.getLogger(ApacheClientBuilder.class);

    // no instances
    private ApacheClientBuilder() {

    }

    // get proxy host from url
    private static HttpHost makeProxy(String url) {
        // trailing slash?
        if (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return HttpHost.create(url);
    }

    // split check
    private static final Pattern CONTENT_PARAMETER_SPLIT = Pattern.compile(";\\s*");
    private static ContentType makeContentType(String contentType) {
        // missing
        if(contentType == null) {
            throw new IllegalStateException("Content-Type not specified");
        }
        // split into parts e.g. for param=value
        String[] results = CONTENT_PARAMETER_SPLIT.split(contentType);
        // parameters?
        if(results.length > 1) {
            NameValuePair[] pairs = new NameValuePair[results.length - 1];
            for(int i = 1; i< results.length; i++) {
                final String[] nv = results[i].split("=",2);
                pairs[i-1] = new BasicNameValuePair(nv[0], nv[1]);
            }
            return ContentType.create(results[0], pairs);
        }
        return ContentType.create(contentType);
    }

    /**
     * Creates a new CloseableHttpClient from the specified state
     * @param requestBuilder the request state for the http client and request
     * @return a new CloseableHttpClient
     * @throws IOException on error to build http client
     */
    public static CloseableHttpClient buildClient(HttpClientRequestBuilder requestBuilder) throws IOException {
        try {
            // build client
            HttpClientBuilder builder = HttpClients.custom()
                    .useSystemProperties(); // picks up proxy settings

            // trust store or key store
            if(log.isDebugEnabled()) {
                log.debug("ApacheHttpBuilder: Request " + requestBuilder.location + ", trust store is " + (requestBuilder.trustStore != null));
            }

            if( (requestBuilder.location == null || "https".equals(requestBuilder.location.getProtocol()))
                    && (requestBuilder.trustStore != null || requestBuilder.keyStoreBuilder != null)) {

                final SSLContextBuilder sslContextBuilder = SSLContextBuilder.create();
                // if our manager isn't null, we have a store to manage
                if (requestBuilder.trustStore != null) {
                    sslContextBuilder.loadTrustMaterial(requestBuilder.trustStore, null);
                    log.debug("Trust store found, using trust store");
                }
                // key store
                if (requestBuilder.keyStoreBuilder != null) {
                    final KeyStore.Builder clientStore = requestBuilder.keyStoreBuilder;
                    final KeyStore ks = clientStore.getKeyStore();
                    final KeyStore.ProtectionParameter protection = clientStore.getProtectionParameter("");

                    if (!(protection instanceof KeyStore.PasswordProtection)) {
                        throw new KeyStoreException("Cannot retrieve protection password");
                    }
                    final KeyStore.PasswordProtection passwordProtection = (KeyStore.PasswordProtection)protection;
                    final char[] password = passwordProtection.getPassword();
                    sslContextBuilder.loadKeyMaterial(ks, password);
                    log.debug("Key store found, using key store");
                }

                final SSLContext sslContext = sslContextBuilder.build();
                // Allow TLSv1 to TLSv1.2 protocols
                final SSLConnectionSocketFactory sslSF = new SSLConnectionSocketFactory(
                        sslContext,
                        new String[]{"TLSv1", "TLSv1.1", "TLSv1.2"},
                        null,
                        SSLConnectionSocketFactory.getDefaultHostnameVerifier());
                builder.setSSLSocketFactory(sslSF);
            }

            // if a readTimeout is specified, set it as the default socket timeout
            if (requestBuilder.readTimeout >= 0) {
                final SocketConfig socketConfig = SocketConfig.custom()
                        .setSoTimeout(requestBuilder.readTimeout)
                        .build();

                builder.setDefaultSocketConfig(socketConfig);
            }

            // setting default request config
            // Proxy and timeouts
            final RequestConfig.Builder configBuilder = RequestConfig.custom();
            if(requestBuilder.proxyUrl != null) {
                configBuilder.setProxy(makeProxy(requestBuilder.proxyUrl));
            }
            if(requestBuilder.connectTimeout >= 0) {
                configBuilder.setConnectTimeout(requestBuilder.connectTimeout);
            }
            // building
            builder.setDefaultRequestConfig(configBuilder.build());

            // user agent
            if(requestBuilder.userAgent != null) {
                builder.setUserAgent(requestBuilder.userAgent);
            }

            // no gzip
            builder.disableContentCompression();
            // no auth caching
            builder.disableAuthCaching();

            final CloseableHttpClient httpClient = builder.build();

            return httpClient;
        }
        catch(NoSuchAlgorithmException | KeyStoreException | KeyManagementException | UnrecoverableKeyException e) {
            throw new IOException(e.getMessage(), e.getCause());
        }
    }

    /**
     * Creates uri
     * @param requestBuilder the request state holding location and query parameters
     * @return uri
     * @throws IOException on error
     */
    private static URI makeURIFromBuilder(HttpClientRequestBuilder requestBuilder) throws IOException {
        try {
            final URIBuilder builder = new URIBuilder(requestBuilder.location.toString());
            for(Map.Entry<String,String> entry : requestBuilder.queryParams.entrySet()) {
                builder.addParameter(entry.getKey(), entry.getValue());
            }
            return builder.build();
        }
        catch(URISyntaxException ex) {
            throw new UnsupportedOperationException("Cannot create query parameters");
        }
    }

    /**
     * Create a request from the specified context
     * @param requestBuilder the request state for the http client and request
     * @return HttpRequestBase
     * @throws IOException on error
     */
    public static HttpRequestBase buildRequest(HttpClientRequestBuilder requestBuilder) throws IOException {

        // missing location
        if(requestBuilder.location== null) {
            throw new IllegalStateException("No location specified");
        }

        // missing method
        if(requestBuilder.method == null) {
            throw new IllegalStateException("No method specified");
        }

        // with data
        if(requestBuilder.method.allowsRequestBody()) {
            // missing content type
            if (requestBuilder.inputStream != null && requestBuilder.requestContentType == null) {
                throw new IllegalStateException("Cannot write " + requestBuilder.method + " data without content type");
            }
        }
        else {
            // data not allowed with this method
            if(requestBuilder.inputStream != null) {
                throw new IllegalStateException("Cannot write data with " + requestBuilder.method + " method");
            }
        }

        final HttpRequestBase request;

        // building request
        switch(requestBuilder.method) {
            case HEAD:
                request = new HttpHead(makeURIFromBuilder(requestBuilder));
                break;
            case GET:
                request = new HttpGet(makeURIFromBuilder(requestBuilder));
                break;
            case OPTIONS:
                request = new HttpOptions(makeURIFromBuilder(requestBuilder));
                break;
            case POST:
                HttpPost post = new HttpPost(makeURIFromBuilder(requestBuilder));
                // data?
                if(requestBuilder.inputStream != null) {
                    // content type (validated above)
                    final ContentType contentType = makeContentType(requestBuilder.requestContentType);
                    post.setEntity(new InputStreamEntity(requestBuilder.inputStream, contentType));
                }
                request = post;
                break;
            case PUT:
                HttpPut put = new HttpPut(makeURIFromBuilder(requestBuilder));
                if(requestBuilder.inputStream != null) {
                    // content type (validated above)
                    final ContentType contentType = makeContentType(requestBuilder.requestContentType);
                    put.setEntity(new InputStreamEntity(requestBuilder.inputStream, contentType));
                }
                request = put;
                break;
            case DELETE:
                request = new HttpDelete(makeURIFromBuilder(requestBuilder));
                break;
            case PATCH:
                HttpPatch patch = new HttpPatch(makeURIFromBuilder(requestBuilder));
                if(requestBuilder.inputStream != null) {
                    // content type (validated above)
                    final ContentType contentType = makeContentType(requestBuilder.requestContentType);
                    patch.setEntity(new InputStreamEntity(requestBuilder.inputStream, contentType));
                }
                request = patch;
                break;
            default:
                throw new UnsupportedOperationException("Unknown request type: " + requestBuilder.method);
        }

        // headers
        ArrayList<Header> headers = new ArrayList<>(requestBuilder.requestParams.size());
        for (int i = 0; i < requestBuilder.requestParams.size(); i++) {
            final HttpClientRequestBuilder.HttpHeader httpHeader = requestBuilder.requestParams.get(i);
            // skip content type unless the method allows a body
            if ("Content-Type".equals(httpHeader.name) && !requestBuilder.method.allowsRequestBody()) {
                continue;
            }
            // create header
            BasicHeader h = new BasicHeader(httpHeader.name, httpHeader.value);
            // add
            headers.add(h);
        }
        // create
        Header[] headerArr = new Header[headers.size()];
        headerArr = headers.toArray(headerArr);
        // set in request
        request.setHeaders(headerArr);

        return request;
    }

    /**
     * Create the response from the specified context
     * @param requestBuilder the request state for the http client and request
     * @return the response
     * @throws IOException on error
     */
    public static HttpResponse buildResponse(HttpClientRequestBuilder requestBuilder) throws IOException {
        final CloseableHttpClient client = buildClient(requestBuilder);
        final HttpRequestBase request = buildRequest(requestBuilder);

        ApacheHttpResponse response = new ApacheHttpResponse(client,request, requestBuilder.method);

        return response;
    }
}
