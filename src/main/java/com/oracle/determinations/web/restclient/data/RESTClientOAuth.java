package com.oracle.determinations.web.restclient.data;

import com.oracle.determinations.util.collections.ArrayMap;
import com.oracle.determinations.util.http.HttpClientRequestBuilder;
import com.oracle.determinations.util.http.HttpContentType;
import com.oracle.determinations.util.http.HttpMethod;
import com.oracle.determinations.util.http.HttpResponse;
import com.oracle.determinations.util.json.stream.JSONLimitStreamReader;
import com.oracle.determinations.web.restclient.HttpRESTClient;
import com.oracle.determinations.web.restclient.RESTClientAuthorizationSink;
import com.oracle.determinations.web.restclient.RESTClientException;
import com.oracle.determinations.web.restclient.RESTClientRequest;
import com.oracle.determinations.web.restclient.RESTClientResponse;
import com.oracle.determinations.web.restclient.authorization.RESTBearerTokenAuthorization;

import java.io.IOException;
import java.util.Objects;

import static com.oracle.determinations.util.json.stream.JSONStreamReader.ParseState.DOCUMENT;
import static com.oracle.determinations.util.json.stream.JSONStreamReader.ParseState.END_DOCUMENT;
import static com.oracle.determinations.util.json.stream.JSONStreamReader.ParseState.END_OBJECT;
import static com.oracle.determinations.util.json.stream.JSONStreamReader.ParseState.KEY;
import static com.oracle.determinations.util.json.stream.JSONStreamReader.ParseState.OBJECT;
import static com.oracle.determinations.util.json.stream.JSONStreamReader.ParseState.VALUE;

/**
 * Client-credentials token request. On success the access token is handed to the sink as a bearer
 * authorization.
 */
public final class RESTClientOAuth implements RESTClientRequest, RESTClientResponse {

    /**
     * Appended to the configured location through createRESTUrl.
     */
    private static final String REST_PATH = "/auth";

    private String location;
    private String clientId;
    private String password;
    private RESTClientAuthorizationSink authorizationSink;
    private RESTClientErrorData errorData;

    public RESTClientOAuth() {
    }

    /**
     * Sets the sink that receives the authorization of this OAuth request.
     *
     * @param authorizationSink The {@link RESTClientAuthorizationSink} to receive
     * generated authorization object.
     */
    public void setAuthorizationSink(final RESTClientAuthorizationSink authorizationSink) {
        // Must be set before a success response containing access_token is parsed, because the
        // token is passed straight to it.
        this.authorizationSink = authorizationSink;
    }

    /**
     * Sets the location of the REST Server to process this OAuth request.
     *
     * @param location The REST Service Relative Location.
     */
    public void setLocation(final String location) {
        this.location = location;
    }

    /**
     * Sets the client id of the client user for this OAuth request.
     *
     * @param clientId The client id of the client user.
     *
     * @throws NullPointerException If the provided client id is {@code null}.
     */
    public void setClientId(final String clientId) {
        this.clientId = Objects.requireNonNull(clientId);
    }

    /**
     * Sets the password of the client user for this OAuth request.
     *
     * @param password The password of the client user.
     */
    public void setPassword(final String password) {
        // A null password means no client_secret parameter is sent.
        this.password = password;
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

    @Override
    public void createRequest(final HttpClientRequestBuilder builder) {
        // Client id is checked before location. Both failures are plain RESTClientException, not
        // RESTClientValidationException.
        if(this.clientId == null) {
            throw new RESTClientException("client id/username is required");
        } else if(this.location == null) {
            throw new RESTClientException("location/url is required");
        }

        try {
            builder.withLocation(HttpRESTClient.createRESTUrl(this.location,
                    REST_PATH));
            builder.withMethod(HttpMethod.POST);

            // Capacity 3 covers grant_type, client_id and the optional client_secret.
            final ArrayMap<String, String> postParams = new ArrayMap<>(3);
            postParams.put("grant_type", "client_credentials");
            postParams.put("client_id", this.clientId);
            if(this.password != null) {
                postParams.put("client_secret", this.password);
            }

            builder.withContentType(HttpContentType.POST_JSON);
            builder.withInput(HttpRESTClient.createFormData(postParams));
        } catch(final IOException ioe) {
            throw new RESTClientException(ioe);
        }
    }

    @Override
    public void parseResponse(final HttpResponse response) {
        try {
            final String contentType = response.getHeader("Content-Type");
            // Only a success response whose content type starts with application/json is read as a
            // token.
            if(HttpRESTClient.isSuccessCode(response.getResponseCode())
                    && contentType != null && contentType.startsWith("application/json")) {
                final JSONLimitStreamReader reader = HttpRESTClient.createJSONStream(response);
                reader.assertNextState(DOCUMENT);
                // The document must be an object. Unlike the CORS and error parsing, an empty
                // document is not accepted here.
                reader.assertNextState(OBJECT);
                // Only access_token, token_type and expires_in are allowed. The last two are read
                // and discarded. Any other key fails the whole parse, possibly after the token has
                // already gone to the sink.
                while(reader.nextState() == KEY) {
                    final String key = reader.nextKey();
                    switch(key) {
                        case "access_token":
                            reader.assertNextState(VALUE);
                            String value = reader.nextStringValue();
                            // The sink receives the token as soon as this key is read, before the
                            // rest of the object is checked.
                            authorizationSink.setAuthorization(new RESTBearerTokenAuthorization(value));
                            break;
                        case "token_type":
                            reader.assertNextState(VALUE);
                            reader.nextStringValue();
                            break;
                        case "expires_in":
                            reader.assertNextState(VALUE);
                            reader.nextNumberValue();
                            break;
                        default:
                            throw new RESTClientException("Unexpected property '" + key + "' in response object");
                    }
                }
                reader.assertCurrentState(END_OBJECT);
                reader.assertNextState(END_DOCUMENT);
            } else if(HttpRESTClient.isErrorCode(response.getResponseCode())) {
                // Obtain any error messages
                this.errorData = new RESTClientErrorData();
                // An error code records status and body details instead of a token. No exception
                // is thrown.
                this.errorData.parseResponse(response);
            }
        } catch(final IOException ioe) {
            throw new RESTClientException(ioe);
        }
    }

}
