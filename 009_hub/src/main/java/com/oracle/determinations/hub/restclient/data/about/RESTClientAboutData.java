package com.oracle.determinations.hub.restclient.data.about;

import com.oracle.determinations.hub.restclient.HttpRESTClient;
import com.oracle.determinations.hub.restclient.RESTClientException;
import com.oracle.determinations.hub.restclient.RESTClientResponse;
import com.oracle.determinations.hub.restclient.data.RESTClientDataFactory;
import com.oracle.determinations.hub.restclient.data.RESTClientErrorData;
import com.oracle.determinations.util.http.HttpResponse;
import com.oracle.determinations.util.json.stream.JSONLimitStreamReader;
import com.oracle.determinations.util.json.stream.JSONStreamReader;

import java.io.IOException;

/**
 *  Parsed 'about' data.
 *
 *  <p>
 *  This will have either basic about data defined, or error data.
 */
public final class RESTClientAboutData implements RESTClientResponse {

    private String product;
    private String version;
    private String versionName;

    private RESTClientErrorData errorData;

    /**
     *  Obtains the about product name.
     *
     *  <p><strong>
     *  Note: this will be set for successful JSON responses only.
     *  </strong></p>
     *
     *  @return the about product name, or <code>null</code> if not set
     */
    public String getProduct() {
        return this.product;
    }

    /**
     *  Obtains the about product version.
     *
     *  <p><strong>
     *  Note: this will be set for successful JSON responses only.
     *  </strong></p>
     *
     *  @return the about product version, or <code>null</code> if not set
     */
    public String getVersion() {
        return this.version;
    }

    /**
     *  Obtains the about product version name.
     *
     *  <p><strong>
     *  Note: this will be set for successful JSON responses only.
     *  </strong></p>
     *
     *  @return the about product version name, or <code>null</code> if not set
     */
    public String getVersionName() {
        return this.versionName;
    }

    /**
     *  Test if the response includes error data.
     *
     *  @return <code>true</code> if error data was received; <code>false</code> otherwise
     */
    public boolean isError() {
        return this.errorData != null;
    }

    /**
     *  Obtains the error response data.
     *
     *  Use <code>isError()</code> to test if data is available.
     *
     *  @return the about error data, or <code>null</code> if not set
     */
    public RESTClientErrorData getErrorData() {
        return this.errorData;
    }

    /** {@inheritDoc} */
    @Override
    public void parseResponse(HttpResponse response) {
        try {
            String contentType = response.getHeader("Content-Type");

            // The body is only read for a success code with a JSON content type. startsWith also
            // accepts parameters such as "application/json; charset=utf-8". A success with any
            // other content type leaves every field null and isError() false.
            if (HttpRESTClient.isSuccessCode(response.getResponseCode()) && contentType != null && contentType.startsWith("application/json")) {
                JSONLimitStreamReader reader = HttpRESTClient.createJSONStream(response);

                // The stream must begin with a document holding a single top-level object, or the
                // assertion throws.
                reader.assertNextState(JSONStreamReader.ParseState.DOCUMENT);
                reader.assertNextState(JSONStreamReader.ParseState.OBJECT);

                parseAbout(reader);

                // Requiring END_DOCUMENT rejects any content after the closing brace.
                reader.assertNextState(JSONStreamReader.ParseState.END_DOCUMENT);
            } else if (HttpRESTClient.isErrorCode(response.getResponseCode())) {
                this.errorData = new RESTClientErrorData();
                this.errorData.parseResponse(response);
            }
        } catch (IOException e) {
            throw new RESTClientException(e);
        }
    }

    /**
     * Precondition: the reader is on the opening OBJECT state. On return it is on the matching
     * END_OBJECT. The Factory relies on this when it hands over a reader that is already
     * positioned.
     */
    private void parseAbout(JSONLimitStreamReader reader) {
        reader.assertCurrentState(JSONStreamReader.ParseState.OBJECT);

        // The loop stops at the first state that is not a key; only END_OBJECT is accepted after
        // it.
        while (reader.nextState() == JSONStreamReader.ParseState.KEY) {
            String key = reader.nextKey();
            switch (key) {
                case "product" :
                    reader.assertNextState(JSONStreamReader.ParseState.VALUE);
                    this.product = reader.nextStringValue();
                    break;

                case "version" :
                    reader.assertNextState(JSONStreamReader.ParseState.VALUE);
                    this.version = reader.nextStringValue();
                    break;

                case "versionName" :
                    reader.assertNextState(JSONStreamReader.ParseState.VALUE);
                    this.versionName = reader.nextStringValue();
                    break;

                // The links array is consumed and discarded so parsing can continue past it.
                case "links" :
                    reader.assertNextState(JSONStreamReader.ParseState.ARRAY);
                    reader.skipToEndStructure();
                    break;

                // Any property not listed here fails the whole parse.
                default : throw new RESTClientException("Unexpected property '" + key + "' in response object");
            }
        }

        reader.assertCurrentState(JSONStreamReader.ParseState.END_OBJECT);
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("RESTClientAboutData { ");
        sb.append("product=")    .append(this.product);
        sb.append(", version=") .append(this.version);
        sb.append(", versionName=").append(this.versionName);
        sb.append(", errorData=").append(this.errorData);
        sb.append(" }");
        return sb.toString();
    }

    /**
     *  Factory for parsing full 'about' data.
     */
    public static final class Factory implements RESTClientDataFactory<RESTClientAboutData> {

        /** {@inheritDoc} */
        @Override
        public RESTClientAboutData parseData(JSONLimitStreamReader reader) {
            // The caller must already have moved the reader onto the object; unlike parseResponse,
            // this path does not consume the DOCUMENT states.
            RESTClientAboutData data = new RESTClientAboutData();
            data.parseAbout(reader);
            return data;
        }
    }
}
