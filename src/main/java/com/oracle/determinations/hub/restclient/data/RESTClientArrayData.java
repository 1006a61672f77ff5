/*
 * Parses a JSON response shaped as an object with an "items" array, and optionally a "links"
 * array, into a list of elements built by a per-element factory. parseResponse handles a whole
 * HTTP response. A 200 or 201 with a JSON content type is read through a limited stream reader,
 * and a 4xx or 5xx is parsed into RESTClientErrorData. Any other response leaves both results
 * null. The nested Factory and the static parseArrayData reuse the same object parser on a reader
 * already positioned on an object, so such arrays can sit inside other parsed data. The element
 * factory must be set before parsing starts.
 */
package com.oracle.determinations.hub.restclient.data;

import com.oracle.determinations.web.restclient.HttpRESTClient;
import com.oracle.determinations.web.restclient.RESTClientException;
import com.oracle.determinations.web.restclient.data.RESTClientDataFactory;
import com.oracle.determinations.web.restclient.data.RESTClientErrorData;
import com.oracle.determinations.web.restclient.RESTClientResponse;
import com.oracle.determinations.util.http.HttpResponse;
import com.oracle.determinations.util.json.stream.JSONLimitStreamReader;
import com.oracle.determinations.util.json.stream.JSONStreamReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * RESTClient response handler for parsing array data
 * @param <T> type of the array elements
 */
public final class RESTClientArrayData<T extends RESTClientResponse> implements RESTClientResponse {

    /**
     * Builds each element of "items", and must be set before parseArrayData runs.
     */
    private RESTClientDataFactory<T> dataFactory;
    /**
     * Stays null until an "items" key is parsed, so a response without one leaves it null.
     */
    private List<T> arrayData;
    private RESTClientErrorData errorData;

    public List<T> getArrayData() {
        return arrayData;
    }

    public void setDataFactory(RESTClientDataFactory<T> dataFactory) {
        this.dataFactory = dataFactory;
    }

    public boolean isError() {
        return errorData != null;
    }

    public RESTClientErrorData getErrorData() {
        return errorData;
    }

    @Override
    public void parseResponse(HttpResponse response) {

        try {
            // parse response headers
            final String contentType = response.getHeader("Content-Type");

            // check success responses
            if (HttpRESTClient.isSuccessCode(response.getResponseCode()) && contentType != null && contentType.startsWith(HttpRESTClient.APPLICATION_JSON)) {
                // The content type is matched by prefix, so "application/json; charset=UTF-8" is
                // accepted. A success with any other content type, or none, sets nothing.
                final JSONLimitStreamReader reader = HttpRESTClient.createJSONStream(response);

                // The document's root must be an object; any other root fails the assertion.
                reader.assertNextState(JSONStreamReader.ParseState.DOCUMENT);
                reader.assertNextState(JSONStreamReader.ParseState.OBJECT);

                parseArrayData(reader);

                // Requiring END_DOCUMENT here makes any content after the root object fail the
                // parse.
                reader.assertNextState(JSONStreamReader.ParseState.END_DOCUMENT); // parse until the end of the document
            }

            // parse error responses
            else if (HttpRESTClient.isErrorCode(response.getResponseCode())) {
                errorData = new RESTClientErrorData();
                errorData.parseResponse(response);
            }
        }
        catch (IOException ioe) {
            // Read failures, including corrupt gzip data, surface as the unchecked
            // RESTClientException.
            throw new RESTClientException(ioe);
        }
    }

    private void parseArrayData(final JSONLimitStreamReader reader) {

        // Precondition: the reader sits on the object's start. The loop then reads keys until the
        // state is no longer KEY, and that state must be END_OBJECT.
        reader.assertCurrentState(JSONStreamReader.ParseState.OBJECT);

        while (reader.nextState() == JSONStreamReader.ParseState.KEY) {

            final String key = reader.nextKey();
            switch (key) {

                case "links":
                    // ignore hyperlinks
                    reader.assertNextState(JSONStreamReader.ParseState.ARRAY);
                    // The links array is skipped whole and not stored.
                    reader.skipToEndStructure();
                    break;

                case "items":
                    reader.assertNextState(JSONStreamReader.ParseState.ARRAY);
                    // A second "items" key would replace the list built for the first one.
                    arrayData = new ArrayList<>();
                    // Elements are read while each one is an object, and the first non-object
                    // state must be END_ARRAY. So an array of strings or numbers fails the
                    // assertion, while an empty array gives an empty list.
                    while (reader.nextState() == JSONStreamReader.ParseState.OBJECT) {
                        final T data = dataFactory.parseData(reader);
                        arrayData.add(data);
                    }
                    reader.assertCurrentState(JSONStreamReader.ParseState.END_ARRAY);
                    break;

                default:
                    // Any key other than "links" or "items" aborts the parse.
                    throw new RESTClientException("Unexpected property '" + key + "' in response object");
            }
        }

        reader.assertCurrentState(JSONStreamReader.ParseState.END_OBJECT);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        // arrayData prints as "null" when no items were parsed.
        sb.append(arrayData);
        if (errorData != null) {
            sb.append(", ").append(errorData);
        }

        return sb.toString();
    }

    /**
     * Lets an array object appear as a field inside another parsed response. It returns the whole
     * holder, while the static parseArrayData returns only the list.
     */
    public final static class Factory<T extends RESTClientResponse> implements RESTClientDataFactory<RESTClientArrayData<T>> {

        private RESTClientDataFactory<T> dataFactory;

        public Factory(RESTClientDataFactory<T> singleFactory) {

            this.dataFactory = singleFactory;
        }

        @Override
        public RESTClientArrayData<T> parseData(JSONLimitStreamReader reader) {
            final RESTClientArrayData<T> data = new RESTClientArrayData<>();
            data.setDataFactory(dataFactory);

            data.parseArrayData(reader);

            return data;
        }
    }

    /**
     * Returns null when the object has no "items" key.
     */
    public static <T extends RESTClientResponse> List<T> parseArrayData(RESTClientDataFactory<T> singleFactory, final JSONLimitStreamReader reader) {

        final RESTClientArrayData<T> data = new RESTClientArrayData<>();
        data.setDataFactory(singleFactory);

        data.parseArrayData(reader);

        return data.getArrayData();
    }
}
