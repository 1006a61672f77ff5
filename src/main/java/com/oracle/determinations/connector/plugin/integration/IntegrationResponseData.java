package com.oracle.determinations.connector.plugin.integration;

import com.oracle.determinations.connector.core.data.InputData;
import com.oracle.determinations.connector.core.data.Link;
import com.oracle.determinations.connector.core.data.Row;
import com.oracle.determinations.connector.core.data.Table;
import com.oracle.determinations.connector.core.integration.exception.IntegrationDataParserException;
import com.oracle.determinations.util.http.HttpResponse;
import com.oracle.determinations.util.json.stream.JSONLimitStreamReader;
import com.oracle.determinations.util.json.stream.JSONStreamReader;
import com.oracle.determinations.web.restclient.HttpRESTClient;
import com.oracle.determinations.web.restclient.RESTClientException;
import com.oracle.determinations.web.restclient.RESTClientResponse;
import com.oracle.determinations.web.restclient.data.RESTClientErrorData;

import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.MessageFormat;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holder for data received from a response to a request based on a connector's
 * integration mapping.
 * It reshapes JSON data into an {@link InputData} object.
 */

public class IntegrationResponseData implements RESTClientResponse {

    // The logger for this class
    private static final Logger LOGGER = LogManager.getLogger(IntegrationResponseData.class);

    /**
     * Input data formatted from the JSON HTTP response.
     */
    private InputData inputData = null;

    /**
     * Error data in the case there was an error returned in the HTTP response.
     */
    private RESTClientErrorData errorData = null;

    /**
     * Parse input data from an integration HTTP response.
     * @param response the HTTP response from the integration source
     * @throws RESTClientException if there was an error parsing the response
     */
    public void parseResponse(HttpResponse response) throws RESTClientException {
        // Handle connection errors during response processing
        try {
            LOGGER.debug("Parsing integration response");

            // On an error status only errorData is filled and inputData stays null, which is how
            // isError tells the cases apart.
            int responseCode = response.getResponseCode();
            if (HttpRESTClient.isErrorCode(responseCode)) {
                LOGGER.debug("Parsing error response with status code: '" + responseCode + "'");
                errorData = new RESTClientErrorData();
                errorData.parseResponse(response);
            } else {
                LOGGER.debug("Parsing response with status code: '" + responseCode + "'");

                // If recognised response parse as input data.
                inputData = new InputData();

                // Parse the input data stream
                JSONLimitStreamReader streamReader = HttpRESTClient.createJSONStream(response);

                // Parsing a "global" top level object (if any)
                streamReader.assertNextState(JSONStreamReader.ParseState.DOCUMENT);
                // A global table is created only when the top-level value is an object. Without
                // it, the data parser returns empty user data.
                if (streamReader.nextState().equals(JSONStreamReader.ParseState.OBJECT)) {
                    Table globalObject = inputData.addTable("global");
                    readObject(streamReader, globalObject, inputData);
                }
                // Anything after the single top-level value makes this assertion fail.
                streamReader.assertNextState(JSONStreamReader.ParseState.END_DOCUMENT);

                LOGGER.debug("Response parsed successfully");
            }
        } catch (UnknownHostException | SocketException ex) {
            // These subclasses of IOException must be caught before IOException itself, or Java
            // rejects the unreachable catch.
            throw new RESTClientException("Could not connect to host: " + ex.getMessage(), ex);
        } catch (IOException ex) {
            LOGGER.error("IO exception occurred while parsing 'Seed' response: " + ex.getMessage());
            throw new RESTClientException("Could not get response from host", ex);
        }
    }

    // Parses a row for a single entity
    private Row readObject(JSONLimitStreamReader objectStreamReader, Table sourceObject, InputData inputData) {
        LOGGER.debug("Parsing object as data row in table '" + sourceObject.getName() + "'");
        objectStreamReader.assertCurrentState(JSONStreamReader.ParseState.OBJECT);

        // The object must start with its id
        LOGGER.debug("Checking for required '@id' property at start of object");
        objectStreamReader.assertNextState(JSONStreamReader.ParseState.KEY);
        String idKey = objectStreamReader.nextKey();
        // "@id" must be the first key. An "@id" appearing later is read as an ordinary field.
        if (!idKey.equals("@id"))
            throw new IntegrationDataParserException(MessageFormat.format("Instance of object {0} does not start with the required {1} property.", sourceObject.getName(), "@id"));
        objectStreamReader.assertNextState(JSONStreamReader.ParseState.VALUE);
        Object idValue = objectStreamReader.nextValue();

        LOGGER.debug("Initialising row using parsed '@id' value: " + idValue);

        // Data rows are initialised with their id
        Row sourceRow = sourceObject.addNewRow(idValue.toString(), idValue.toString());

        // Instance properties can be simple value fields or arrays.
        // Note: nested objects are not permitted.
        while (objectStreamReader.nextState() == JSONStreamReader.ParseState.KEY) {
            String key = objectStreamReader.nextKey();
            LOGGER.debug("Parsing property for new row with key: " + key);

            switch (objectStreamReader.nextState()) {
                case ARRAY:
                    // Arrays are added as a link in the data row
                    readArray(objectStreamReader, key, sourceRow, inputData);
                    break;
                case VALUE:
                    // Values are added as fields in the data row
                    readField(objectStreamReader, key, sourceRow);
                    break;
                default:
                    // A nested object as a property value is rejected here. Objects are allowed
                    // only inside arrays.
                    throw new IntegrationDataParserException(MessageFormat.format("Property {0} of object {1} must be a value or array of values.", key, sourceObject.getName()));
            }
        }

        // We should have consumed the enclosing object at this point
        objectStreamReader.assertCurrentState(JSONStreamReader.ParseState.END_OBJECT);
        LOGGER.debug("Object successfully parsed and added to table '" + sourceObject.getName() + "'");
        return sourceRow;
    }

    // Parse input data as a field with a simple value in a row.
    private void readField(JSONLimitStreamReader fieldStreamReader, String fieldName, Row sourceRow) {
        LOGGER.debug("Parsing simple property value as field: " + fieldName);
        fieldStreamReader.assertCurrentState(JSONStreamReader.ParseState.VALUE);
        sourceRow.addNewField(fieldName, fieldStreamReader.nextValue());
    }

    // Parse an array in the input data.
    private void readArray(JSONLimitStreamReader arrayStreamReader, String arrayName, Row sourceRow, InputData inputData) {
        LOGGER.debug("Parsing array property as a link: " + arrayName);
        arrayStreamReader.assertCurrentState(JSONStreamReader.ParseState.ARRAY);

        // Arrays are placed in collections (links)
        while (arrayStreamReader.nextState() != JSONStreamReader.ParseState.END_ARRAY) {
            switch (arrayStreamReader.currentState()) {
                case VALUE:
                    // Values are added directly to the link as references
                    readArrayValueItem(arrayStreamReader, arrayName, sourceRow, inputData);
                    break;
                case OBJECT:
                    // Objects require an extra link between their tables and
                    // use contained rows and linked rows.
                    readArrayObjectItem(arrayStreamReader, arrayName, sourceRow, inputData);
                    break;
                default:
                    throw new IntegrationDataParserException(MessageFormat.format("Value of array {0} must be an object or value", arrayName));
            }
        }

        // We should have consumed the array at this point
        arrayStreamReader.assertCurrentState(JSONStreamReader.ParseState.END_ARRAY);
        LOGGER.debug("Array parsing complete");
    }

    // Parse an object stored in an array
    private void readArrayObjectItem(JSONLimitStreamReader arrayObjectStreamReader, String arrayName, Row sourceRow, InputData inputData) {
        LOGGER.debug("Parsing object array item as linked rows in link: " + arrayName);
        arrayObjectStreamReader.assertCurrentState(JSONStreamReader.ParseState.OBJECT);

        // Create a target table for the array object, if necessary
        Table targetTable = inputData.getTable(arrayName);
        if (targetTable == null) {
            targetTable = inputData.addTable(arrayName);
            LOGGER.debug("New table created as containment target: " + targetTable.getName());
        }

        // Add a link from the source row in the source table, if necessary
        Link link = sourceRow.getLink(arrayName);
        if (link == null) {
            link = sourceRow.addNewLink(arrayName, targetTable.getName());
            LOGGER.debug("New link created from source row to target: " + targetTable.getName());
        }

        // Create a row in the target table for the object, and reference it in
        // the link, so it can be retrieved by traversal.
        Row targetRow = readObject(arrayObjectStreamReader, targetTable, inputData);
        link.addRef(targetRow.getId());

        // We should have consumed the object at this point.
        arrayObjectStreamReader.assertCurrentState(JSONStreamReader.ParseState.END_OBJECT);
        LOGGER.debug("New link created to containment table row: " + targetTable.getName() + ", " + targetRow.getId());
    }

    // Parse a simple value stored in an array
    private void readArrayValueItem(JSONLimitStreamReader arrayValueStreamReader, String arrayName, Row sourceRow, InputData inputData) {
        LOGGER.debug("Parsing value array item as references in link: " + arrayName);
        arrayValueStreamReader.assertCurrentState(JSONStreamReader.ParseState.VALUE);

        // Create a target table for the array values, if necessary
        Table targetTable = inputData.getTable(arrayName);
        if (targetTable == null) {
            // A value array creates a table that never receives rows; only the references in the
            // link carry data.
            targetTable = inputData.addTable(arrayName);
            LOGGER.debug("New table created as reference target: " + targetTable.getName());
        }

        // Add a link from the source row in the source table, if necessary
        Link link = sourceRow.getLink(arrayName);
        if (link == null) {
            link = sourceRow.addNewLink(arrayName, targetTable.getName());
            LOGGER.debug("New link created to reference target row: " + targetTable.getName());
        }

        // Add the reference into the link
        Object value = arrayValueStreamReader.nextValue();
        // The value is stringified, so numbers and strings alike become reference ids.
        link.addRef(value.toString());
        LOGGER.debug("New link created to reference table row: " + targetTable.getName() + ", " + value);
    }

    /**
     * Checks if the response was an error response.
     * @return true if the response was an error response
     */
    public boolean isError() {
        // A non-error response that fails to parse throws instead, so this stays false for it.
        return errorData != null;
    }

    /**
     * Gets the error data of an error response.
     * @return the error data, or null if the response was not an error
     */
    public RESTClientErrorData getErrorData() {
        return errorData;
    }

    /**
     * Gets the input data of the response.
     * @return the input data, or null if the response was an error
     */
    public InputData getInputData() {
        return inputData;
    }
}
