package com.oracle.determinations.hub.restclient.data.about;

import com.oracle.determinations.util.http.HttpResponse;
import com.oracle.determinations.util.json.stream.JSONLimitStreamReader;
import com.oracle.determinations.util.json.stream.JSONStreamReader.ParseState;
import com.oracle.determinations.web.restclient.HttpRESTClient;
import com.oracle.determinations.web.restclient.RESTClientException;
import com.oracle.determinations.web.restclient.RESTClientResponse;
import com.oracle.determinations.web.restclient.data.RESTClientDataFactory;
import com.oracle.determinations.web.restclient.data.RESTClientErrorData;

import java.io.IOException;

/**
 * Implementation of {@linkplain RESTClientResponse} that provides information
 * about the server. If the client application has access to this service, they
 * can determine the version of the web service to use to call other services.
 */
public final class RESTClientAboutData implements RESTClientResponse {

    private String product;
    private String version;
    private String versionName;
    private RESTClientErrorData errorData;

    /**
     * Returns the product name of the server. For example, this could be
     * something like <code>Oracle Policy Automation Hub</code> or 
     * <code>Oracle Policy Automation Server</code>.
     *
     * @return the product name of the server
     */
    public String getProduct() {
        return this.product;
    }

    /**
     * Returns the version of the server as a dewey decimal. For example,
     * this could be something like <code>12.2.2</code> or <code>12.2.3</code>.
     *
     * @return the version of the server as a dewey decimal
     */
    public String getVersion() {
        return this.version;
    }

    /**
     * Returns the version name based on the current product. For example,
     * this could be something like <code>12.2.2/280</code>.
     *
     * @return the version name based on the current product
     */
    public String getVersionName() {
        return this.versionName;
    }

    /**
     * Returns whether an error occurred during this request. If so, additional
     * information to identify the error can be provided.
     *
     * @return true or false
     */
    public boolean isError() {
        return this.errorData != null;
    }

    /**
     * Returns the error data if an error occurred during this request.
     *
     * @return the error data if an error occurred during this request
     */
    public RESTClientErrorData getErrorData() {
        return this.errorData;
    }

    @Override
    public void parseResponse(final HttpResponse httpResponse) {
        try {
            final String contentType = httpResponse.getHeader("Content-Type");

            // The content type is only read as JSON for success codes. A response that is neither
            // JSON success nor an error code leaves every field null and isError false.
            if(HttpRESTClient.isSuccessCode(httpResponse.getResponseCode())
                && contentType != null && contentType.startsWith("application/json"))
            {
                final JSONLimitStreamReader reader =
                    HttpRESTClient.createJSONStream(httpResponse);

                // parseAbout requires the reader to be positioned on OBJECT, so the document start
                // and the object are consumed first.
                reader.assertNextState(ParseState.DOCUMENT);
                reader.assertNextState(ParseState.OBJECT);
                this.parseAbout(reader);
                // This ensures nothing follows the about object.
                reader.assertNextState(ParseState.END_DOCUMENT);
            }
            else if(HttpRESTClient.isErrorCode(httpResponse.getResponseCode())) {
                this.errorData = new RESTClientErrorData();
                this.errorData.parseResponse(httpResponse);
            }
        }
        catch(IOException ioe) {
            // The I/O failure is rethrown unchecked, since parseResponse declares no checked
            // exceptions.
            throw new RESTClientException(ioe);
        }
    }

    /**
     * Parses the "about" for the server. This contains information such as the
     * product name, version and name of the version.
     * <p>
     * For example, the JSON data was:
     * <code>
     * {
     *     "product": "Oracle Policy Automation Hub",
     *     "version": "12.2.3",
     *     "versionName": "12.2.3/300",
     *     "links": []
     * }
     * </code>
     *
     * @param reader a {@linkplain JSONLimitStreamReader} object
     *               to read the JSON data for the "about" object
     */
    private void parseAbout(final JSONLimitStreamReader reader) {
        // Callers must have advanced the reader onto the object's start; the Factory relies on its
        // caller for this.
        reader.assertCurrentState(ParseState.OBJECT);

        // The loop ends at the first non-key state, which must then be END_OBJECT. Keys that are
        // absent leave their fields null, and a repeated key keeps the last value.
        while(reader.nextState() == ParseState.KEY) {
            final String key = reader.nextKey();

            switch(key) {
                case "product": {
                    reader.assertNextState(ParseState.VALUE);
                    this.product = reader.nextStringValue();
                    break;
                }
                case "version": {
                    reader.assertNextState(ParseState.VALUE);
                    this.version = reader.nextStringValue();
                    break;
                }
                case "versionName": {
                    reader.assertNextState(ParseState.VALUE);
                    this.versionName = reader.nextStringValue();
                    break;
                }
                // The links array is read and discarded, so no link data is kept.
                case "links": {
                    reader.assertNextState(ParseState.ARRAY);
                    reader.skipToEndStructure();
                    break;
                }
                default: {
                    // Any property not listed above fails the whole parse, so new server
                    // properties need a case here.
                    throw new RESTClientException("Unexpected property '" + key + "' in response object");
                }
            }
        }

        reader.assertCurrentState(ParseState.END_OBJECT);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("RESTClientAboutData { ");
        sb.append("product=").append(this.product);
        sb.append(", version=").append(this.version);
        sb.append(", versionName=").append(this.versionName);
        sb.append(", errorData=").append(this.errorData);
        sb.append(" }");

        return sb.toString();
    }

    public static final class Factory
        implements RESTClientDataFactory<RESTClientAboutData>
    {

        @Override
        public RESTClientAboutData parseData(final JSONLimitStreamReader reader) {
            final RESTClientAboutData aboutData = new RESTClientAboutData();
            aboutData.parseAbout(reader);

            return aboutData;
        }
    }
}
