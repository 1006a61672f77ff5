package com.oracle.determinations.web.util;

import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.DirectEncrypter;
import com.oracle.determinations.hub.encoding.EncoderFactory;
import com.oracle.determinations.util.StaticExecutor;
import com.oracle.determinations.util.configuration.RequestException;
import com.oracle.determinations.util.http.HttpClientRequestBuilder;
import com.oracle.determinations.util.http.HttpContentType;
import com.oracle.determinations.util.http.HttpMethod;
import com.oracle.determinations.util.http.HttpResponse;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.web.metrics.RuntimeConnectionMetricsCollector;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.crypto.SecretKey;

/**
 * Class to make the actual HTTP Connection with the Hub. It contains the isolated way of making the connection,
 * and encrypting the request sent to the hub.
 */
class CloudBackplaneHttpChannel {
    final String hubUrl;

    public CloudBackplaneHttpChannel(final String hubUrl) {
        this.hubUrl = hubUrl;
    }

    //Timeout value for getting a response when sending messages to the Hub
    private static final int HUB_CONNECT_FUTURE_WAIT = 450_000;

    /**
     * Performs the Hub Connection call, using the supplied JSON object to specify action and any parameters.
     *
     * @param request The JSON object representation of what action to perform
     * @param connectTimeoutMs connection timeout
     * @param readTimeoutMs read timeout
     * @return the result of the request
     * @throws RequestException if a connectivity issue happens
     */
    HttpResponse performBackplaneRequest(final JSONObject request,
                                         final int connectTimeoutMs,
                                         final int readTimeoutMs) {
        // Start timing the request now in case the following code blows up
        final RuntimeConnectionMetricsCollector.Context metricsContext = new RuntimeConnectionMetricsCollector.Context();
        // Created before anything can fail so that failures are counted too; labelled by action,
        // or "[unknown]" if none.
        metricsContext.setOperation(request.optString("action", "[unknown]"));
        try {
            // Mutates the caller's object: "iat" (epoch milliseconds) and "version" are added or
            // overwritten on every call.
            request.put("iat", System.currentTimeMillis());
            request.put("version", "12.2.19.436");

            final SecretKey jweKey = EncoderFactory.getJWESecretKey();
            // Direct encryption with the shared secret key: the whole JSON request is the
            // encrypted payload, sent as compact serialization in a text POST body.
            final JWEHeader header = new JWEHeader(JWEAlgorithm.DIR, JWEUtil.getJWEEncryptionMethod());
            final Payload payload = new Payload(request.toString());

            final JWEObject jweObject = new JWEObject(header, payload);
            jweObject.encrypt(new DirectEncrypter(jweKey));

            final String jweString = jweObject.serialize();

            // Running the request on the shared executor lets the total wait be capped
            // independently of the socket timeouts.
            final Future<HttpResponse> f = StaticExecutor.getJobExecutor().submit(new Callable<HttpResponse>() {
                @Override
                public HttpResponse call() throws Exception {
                    final HttpClientRequestBuilder requestBuilder = new HttpClientRequestBuilder()
                        .withLocation(hubUrl)
                        .withMethod(HttpMethod.POST)
                        .withConnectTimeout(connectTimeoutMs)
                        .withReadTimeout(readTimeoutMs)
                        .withContentType(HttpContentType.TEXT)
                        .withInputString(jweString);
                    return requestBuilder.build();
                }
            });

            // 450 s overall cap, above the default 30 s + 240 s = 270 s, so socket timeouts
            // normally fire first. A TimeoutException from get lands in the general catch and
            // becomes a RequestException.
            final HttpResponse response = f.get(HUB_CONNECT_FUTURE_WAIT, TimeUnit.MILLISECONDS);
            if (!f.isDone()) {
                f.cancel(true);
                throw new RequestException("Error connecting to Hub. Not done after " + HUB_CONNECT_FUTURE_WAIT + " ms");
            }
            // Non-200 codes are recorded and returned as-is; callers check the code themselves.
            RuntimeConnectionMetricsCollector.getInstance().observeResponseCode(metricsContext, response.getResponseCode());
            return response;
        } catch (RequestException ex) {
            RuntimeConnectionMetricsCollector.getInstance().observeFailure(metricsContext);
            // A RequestException passes through unwrapped. Any other exception, such as from
            // encryption, interruption or execution, is wrapped with its cause.
            throw ex; // don't wrap RequestException
        } catch (Exception ex) {
            RuntimeConnectionMetricsCollector.getInstance().observeFailure(metricsContext);
            throw new RequestException("Error requesting authorisation: " + ex.getMessage(), ex);
        }
    }
}
