/*
 * Parses a JSON collection response into a list of typed items. parseResponse accepts a 200 or 201
 * reply whose Content-Type starts with application/json and expects the body to be one object. In
 * that object, the items array holds objects built one at a time by the RESTClientDataFactory, and
 * the links array is skipped. Replies with 4xx and 5xx codes go to RESTClientErrorData instead.
 * The static helpers apply the same object parser, or read a string array, inside a larger
 * document.
 */
package com.oracle.determinations.web.restclient.data;

import com.oracle.determinations.util.http.HttpResponse;
import com.oracle.determinations.util.json.stream.JSONLimitStreamReader;
import com.oracle.determinations.util.json.stream.JSONStreamReader;
import com.oracle.determinations.web.restclient.HttpRESTClient;
import com.oracle.determinations.web.restclient.RESTClientException;
import com.oracle.determinations.web.restclient.RESTClientResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class RESTClientArrayData<T extends RESTClientResponse> implements RESTClientResponse {
    /**
     * Must be set by the one-argument constructor or setDataFactory before parsing a body that has
     * items.
     */
    private RESTClientDataFactory<T> dataFactory;
    /**
     * Stays null when the body is not parsed or has no items key; an empty items array gives an
     * empty list.
     */
    private List<T> arrayData;
    private RESTClientErrorData errorData;

    public RESTClientArrayData() {
    }

    public RESTClientArrayData(RESTClientDataFactory<T> dataFactory) {
        this.dataFactory = Objects.requireNonNull(dataFactory);
    }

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
            String contentType = response.getHeader("Content-Type");
            // startsWith also accepts a media type with parameters, such as
            // application/json;charset=UTF-8; a success with another type, or a 204 or 3xx, leaves
            // both the list and the error null.
            if (HttpRESTClient.isSuccessCode(response.getResponseCode()) && contentType != null && contentType.startsWith(HttpRESTClient.APPLICATION_JSON)) {
                JSONLimitStreamReader reader = HttpRESTClient.createJSONStream(response);

                // The body must be exactly one object, and END_DOCUMENT is checked right after it,
                // so content after the object is not accepted.
                reader.assertNextState(JSONStreamReader.ParseState.DOCUMENT);

                reader.assertNextState(JSONStreamReader.ParseState.OBJECT);
                parseArrayData(reader);
                reader.assertNextState(JSONStreamReader.ParseState.END_DOCUMENT);
            }
            else if (HttpRESTClient.isErrorCode(response.getResponseCode())) {
                errorData = new RESTClientErrorData();
                errorData.parseResponse(response);
            }
        }
        catch (IOException ex) {
            // RESTClientException must be unchecked, since parseResponse declares no checked
            // exception yet throws it.
            throw new RESTClientException(ex);
        }
    }

    private void parseArrayData(JSONLimitStreamReader reader) {
        // The reader must be on the object's OBJECT state; each pass then consumes one key until
        // the state is no longer KEY.
        reader.assertCurrentState(JSONStreamReader.ParseState.OBJECT);
        while (reader.nextState() == JSONStreamReader.ParseState.KEY) {
            String key = reader.nextKey();
            switch(key) {
                case "items":
                    reader.assertNextState(JSONStreamReader.ParseState.ARRAY);
                    // A repeated items key starts a new list that replaces the earlier one.
                    arrayData = new ArrayList<>();
                    while (reader.nextState() == JSONStreamReader.ParseState.OBJECT) {
                        // The factory gets the reader on each item's OBJECT state and must consume
                        // that whole object before the next nextState call.
                        T data = dataFactory.parseData(reader);
                        arrayData.add(data);
                    }
                    reader.assertCurrentState(JSONStreamReader.ParseState.END_ARRAY);
                    break;
                case "links":
                    reader.assertNextState(JSONStreamReader.ParseState.ARRAY);
                    reader.skipToEndStructure(); // Skip the links array
                    break;
                default:
                    // Any key other than items or links stops parsing with an exception that names
                    // the key.
                    throw new RESTClientException("Unexpected property '" + key + "' in response object");
            }
        }
        reader.assertCurrentState(JSONStreamReader.ParseState.END_OBJECT);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(arrayData);
        if (errorData != null) {
            sb.append(", ").append(errorData);
        }
        return sb.toString();
    }

    /**
     * Parses a nested collection object at the reader's current OBJECT state and returns its
     * items, or null if it has no items key.
     */
    public static<T extends RESTClientResponse> List<T> parseResourceArray(RESTClientDataFactory<T> singleFactory, JSONLimitStreamReader reader) {
        RESTClientArrayData<T> data = new RESTClientArrayData<>(singleFactory);
        data.parseArrayData(reader);
        return data.getArrayData();
    }

    /**
     * Reads an array of plain values as strings; the reader must be on ARRAY, and an empty array
     * returns an empty list.
     */
    public static List<String> parseStringArray(JSONLimitStreamReader reader) {
        reader.assertCurrentState(JSONStreamReader.ParseState.ARRAY);

        ArrayList<String> items = new ArrayList<>();
        // A nested object or array element ends this loop early, and the END_ARRAY check that
        // follows then sees a different state.
        while (reader.nextState() == JSONStreamReader.ParseState.VALUE) {
            items.add(reader.nextStringValue());
        }
        reader.assertCurrentState(JSONStreamReader.ParseState.END_ARRAY);

        return items;
    }

}
