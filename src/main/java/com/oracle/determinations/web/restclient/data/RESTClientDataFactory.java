package com.oracle.determinations.web.restclient.data;

import com.oracle.determinations.util.json.stream.JSONLimitStreamReader;
import com.oracle.determinations.web.restclient.RESTClientResponse;

/**
 * Processes a JSON response from the REST Server and converts it into a
 * result of type T.  This is to be used for simple extraction of the required
 * values from the REST Server JSON.
 *
 * @param <T> The response type to generate.
 */
public interface RESTClientDataFactory<T extends RESTClientResponse> {

    /**
     * Builds a T from values read from the given reader. Every read advances the shared stream
     * position.
     */
    T parseData(final JSONLimitStreamReader reader);

}
