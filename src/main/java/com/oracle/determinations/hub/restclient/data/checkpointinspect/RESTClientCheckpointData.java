/*
 * Turns a checkpoint-inspection REST response into plain Java values: a rule base id, a product
 * version, a recursive metadata tree, instance data as nested maps and lists, and attachments. A
 * response comes in through parseResponse, or through Factory.parseData when a stream reader is
 * already open, and both feed parseCheckpointData, which hands each top-level key to a static
 * helper. Each helper is called with the reader on its opening OBJECT or ARRAY state and returns
 * with it on the matching END state, so the caller can assert that state next. Any unknown key or
 * unexpected JSON shape stops parsing with a RESTClientException. An error status instead fills
 * errorData, which isError reports.
 */
package com.oracle.determinations.hub.restclient.data.checkpointinspect;

import com.oracle.determinations.util.http.HttpResponse;
import com.oracle.determinations.util.json.stream.JSONLimitStreamReader;
import com.oracle.determinations.util.json.stream.JSONStreamReader.ParseState;
import com.oracle.determinations.web.restclient.HttpRESTClient;
import com.oracle.determinations.web.restclient.RESTClientException;
import com.oracle.determinations.web.restclient.RESTClientResponse;
import com.oracle.determinations.web.restclient.data.RESTClientArrayData;
import com.oracle.determinations.web.restclient.data.RESTClientDataFactory;
import com.oracle.determinations.web.restclient.data.RESTClientErrorData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Fields start as null and are set only by parsing, so a key missing from the response leaves its
 * getter returning null, and a key repeated in the response keeps its last value.
 */
public final class RESTClientCheckpointData
    implements RESTClientResponse
{
    // JSON parse methods

    public static final class Factory
        implements RESTClientDataFactory<RESTClientCheckpointData>
    {

        /**
         * Unlike parseResponse, this expects the reader to be on the checkpoint object's OBJECT
         * state already, because parseCheckpointData asserts it as the current state; whatever
         * follows END_OBJECT is left for the caller.
         */
        @Override
        public RESTClientCheckpointData parseData(JSONLimitStreamReader reader)
        {
            RESTClientCheckpointData data = new RESTClientCheckpointData();
            data.parseCheckpointData(reader);
            return data;
        }
    }

    // RESTClientCheckpointData fields

    // response
    private String rulebaseId;
    private String productVersion;
    private MetadataObject metadataModel;
    /**
     * Each value is either whatever reader.nextValue returned for a scalar or a List holding child
     * entity maps and strings, as built by parseInstanceData.
     */
    private Map<String, Object> instanceData;
    private List<AttachmentObject> attachments;

    // error
    private RESTClientErrorData errorData;

    // getters

    public String getRulebaseId()
    {
        return rulebaseId;
    }

    public String getProductVersion()
    {
        return productVersion;
    }

    public MetadataObject getMetadataModel()
    {
        return metadataModel;
    }

    public Map<String, Object> getInstanceData()
    {
        return instanceData;
    }

    public List<AttachmentObject> getAttachments()
    {
        return attachments;
    }

    /**
     * True only after parseResponse saw an error status code; a success, or a status that counts
     * as neither, leaves it false.
     */
    public boolean isError()
    {
        return errorData != null;
    }

    public RESTClientErrorData getErrorData()
    {
        return errorData;
    }

    // RESTClientResponse interface

    @Override
    public void parseResponse(HttpResponse response)
        throws RESTClientException
    {
        try {
            String contentType = response.getHeader("Content-Type");

            // A success status whose Content-Type is missing or not JSON matches neither branch,
            // so every field stays null and no exception is raised; startsWith lets a charset
            // parameter follow the media type.
            if (HttpRESTClient.isSuccessCode(response.getResponseCode()) && contentType != null && contentType.startsWith("application/json")) {
                JSONLimitStreamReader reader = HttpRESTClient.createJSONStream(response);

                // The document and root object states are consumed here because
                // parseCheckpointData checks OBJECT as the current state rather than reading it.
                reader.assertNextState(ParseState.DOCUMENT);
                reader.assertNextState(ParseState.OBJECT);

                parseCheckpointData(reader);

                // Requiring END_DOCUMENT rejects any content after the root object.
                reader.assertNextState(ParseState.END_DOCUMENT);
            }
            else if (HttpRESTClient.isErrorCode(response.getResponseCode())) {
                errorData = new RESTClientErrorData();
                errorData.parseResponse(response);
            }
        } catch (IOException ie) {
            // Only IOException is wrapped here; the RESTClientException thrown by the parse
            // methods is unchecked and reaches the caller as is.
            throw new RESTClientException(ie);
        }
    }

    // internal parse methods

    private void parseCheckpointData(JSONLimitStreamReader reader)
    {
        reader.assertCurrentState(ParseState.OBJECT);

        // Each pass handles one key; nextState yields something other than KEY only when the
        // object closes, which the check after the loop confirms.
        while (reader.nextState() == ParseState.KEY) {
            String key = reader.nextKey();
            switch (key) {
                case "rulebaseId": {
                    reader.assertNextState(ParseState.VALUE);
                    rulebaseId = reader.nextStringValue();
                    break;
                }

                case "productVersion": {
                    reader.assertNextState(ParseState.VALUE);
                    productVersion = reader.nextStringValue();
                    break;
                }

                case "dataModel": {
                    reader.assertNextState(ParseState.OBJECT);
                    metadataModel = parseMetadataModel(reader);
                    break;
                }

                case "instanceData": {
                    reader.assertNextState(ParseState.OBJECT);
                    instanceData = parseInstanceData(reader);
                    break;
                }

                case "attachments": {
                    reader.assertNextState(ParseState.ARRAY);
                    attachments = parseAttachments(reader);
                    break;
                }

                case "links": {
                    reader.assertNextState(ParseState.ARRAY);
                    // array structure is ignored
                    reader.skipToEndStructure();
                    break;
                }

                default:
                    // Unknown top-level keys fail the whole parse instead of being skipped, so
                    // each new response field needs its own case or a skip like links.
                    throw new RESTClientException("Unexpected property '" + key + "' in response object");
            }; // switch key
        } // loop through keys

        reader.assertCurrentState(ParseState.END_OBJECT);
    }

    /**
     * Nested property definitions reuse this method through the properties case, so any depth of
     * metadata nesting becomes a tree of MetadataObject values.
     */
    private static MetadataObject parseMetadataModel(JSONLimitStreamReader reader)
    {
        reader.assertCurrentState(ParseState.OBJECT);

        MetadataObject metadataObject = new MetadataObject();

        while (reader.nextState() == ParseState.KEY) {
            String key = reader.nextKey();
            switch (key) {
                case "type": {
                    reader.assertNextState(ParseState.VALUE);
                    metadataObject.setDataType(reader.nextStringValue());
                    break;
                }

                case "text": {
                    reader.assertNextState(ParseState.VALUE);
                    metadataObject.setText(reader.nextStringValue());
                    break;
                }

                case "inferred": {
                    reader.assertNextState(ParseState.VALUE);
                    metadataObject.setInferred(reader.nextBooleanValue());
                    break;
                }

                case "references": {
                    reader.assertNextState(ParseState.VALUE);
                    metadataObject.setReferences(reader.nextStringValue());
                    break;
                }

                case "cardinality": {
                    reader.assertNextState(ParseState.VALUE);
                    metadataObject.setCardinality(reader.nextStringValue());
                    break;
                }

                case "uploadGroups": {
                    reader.assertNextState(ParseState.ARRAY);
                    // Converting to a HashSet drops duplicates and order: ["a","b","a"] becomes a
                    // two-element set with no defined iteration order.
                    metadataObject.setUploadGroups(new HashSet<String>(RESTClientArrayData.parseStringArray(reader)));
                    break;
                }

                case "properties": {
                    reader.assertNextState(ParseState.OBJECT);

                    // LinkedHashMap keeps properties in document order; a repeated name replaces
                    // the earlier value but keeps the position it was first put in.
                    Map<String, MetadataObject> properties = new LinkedHashMap<String, MetadataObject>();

                    while (reader.nextState() == ParseState.KEY) {
                        String propName = reader.nextKey();
                        // Every property value must be an object; a scalar fails this assertion.
                        reader.assertNextState(ParseState.OBJECT);
                        properties.put(propName, parseMetadataModel(reader));
                    }

                    reader.assertCurrentState(ParseState.END_OBJECT); // of properties object

                    metadataObject.setProperties(properties);
                    break;
                }

                default: {
                    throw new RESTClientException("Unexpected property '" + key + "' in response object");
                }
            } // switch key
        } // loop keys

        reader.assertCurrentState(ParseState.END_OBJECT); // metadata object

        return metadataObject;
    }

    /**
     * Example: {"age":40,"children":[{"name":"Ann"}]} gives age mapped to what nextValue returns
     * for 40, and children mapped to a one-element list holding the map name=Ann. An empty object
     * gives an empty map.
     */
    private static Map<String, Object> parseInstanceData(JSONLimitStreamReader reader)
    {
        reader.assertCurrentState(ParseState.OBJECT);

        Map<String, Object> data = new LinkedHashMap<String, Object>();

        while (reader.nextState() == ParseState.KEY) {
            String key = reader.nextKey();
            ParseState s;

            switch ((s = reader.nextState())) {
                case VALUE: {
                    // Top-level scalars go through nextValue, unlike array elements below, which
                    // are read as strings.
                    data.put(key, reader.nextValue());
                    break;
                }

                case ARRAY: {
                    List<Object> subEntity = new ArrayList<Object>();

                    // Array elements may mix child objects and scalars; an empty array gives an
                    // empty list, and a nested array element reaches the default case.
                    while ((s = reader.nextState()) != ParseState.END_ARRAY) {
                        switch (s) {
                            case OBJECT: {
                                subEntity.add(parseInstanceData(reader));
                                break;
                            }

                            case VALUE: {
                                subEntity.add(reader.nextStringValue());
                                break;
                            }

                            default: {
                                throw new RESTClientException("Unexpected property '" + key + "' in response object");
                            }
                        } // switch
                    } // while there are more elements in array

                    data.put(key, subEntity);
                    break;
                } // ARRAY

                // An object value that is not wrapped in an array is rejected here.
                default:
                    throw new RESTClientException("Unexpected property '" + key + "' in response object");
            } // switch state
        } // while there are more keys in object

        reader.assertCurrentState(ParseState.END_OBJECT); // end root entity object

        return data;
    }

    /**
     * Elements are read while each opens an object; anything else ends the loop and must be
     * END_ARRAY, so a scalar element fails the final assertion. An empty array gives an empty
     * list.
     */
    private static List<AttachmentObject> parseAttachments(JSONLimitStreamReader reader)
    {
        reader.assertCurrentState(ParseState.ARRAY);

        List<AttachmentObject> attachments = new ArrayList<AttachmentObject>();

        while (reader.nextState() == ParseState.OBJECT) {
            AttachmentObject attachment = new AttachmentObject();

            // Attachment properties absent from the element are left unset on the
            // AttachmentObject.
            while (reader.nextState() == ParseState.KEY) {
                String key = reader.nextKey();
                switch (key) {
                    case "name": {
                        reader.assertNextState(ParseState.VALUE);
                        attachment.setName(reader.nextStringValue());
                        break;
                    }

                    case "groupName": {
                        reader.assertNextState(ParseState.VALUE);
                        attachment.setGroupName(reader.nextStringValue());
                        break;
                    }

                    case "fileName": {
                        reader.assertNextState(ParseState.VALUE);
                        attachment.setFileName(reader.nextStringValue());
                        break;
                    }

                    case "description": {
                        reader.assertNextState(ParseState.VALUE);
                        attachment.setDescription(reader.nextStringValue());
                        break;
                    }

                    case "instanceId": {
                        reader.assertNextState(ParseState.VALUE);
                        attachment.setInstanceId(reader.nextStringValue());
                        break;
                    }

                    case "signatureFlag": {
                        reader.assertNextState(ParseState.VALUE);
                        attachment.setSignature(reader.nextBooleanValue());
                        break;
                    }

                    case "data": {
                        reader.assertNextState(ParseState.VALUE);
                        // The base64 value is consumed through parseBase64Data, which is handed
                        // the reader rather than a string already read.
                        attachment.setData(HttpRESTClient.parseBase64Data(reader));
                        break;
                    }

                    default: {
                        throw new RESTClientException("Unexpected property '" + key + "' in response object");
                    }
                } // switch key
            } // while there are more keys

            // Each attachment is added only after its object has fully closed.
            reader.assertCurrentState(ParseState.END_OBJECT);

            attachments.add(attachment);
        } // while there are more attachments

        reader.assertCurrentState(ParseState.END_ARRAY);

        return attachments;
    }

    // object methods

    @Override
    public String toString()
    {
        // Null fields print as null through StringBuilder.append, and the instance data appears
        // under the label userData.
        StringBuilder    sb = new StringBuilder("RESTClientCheckpointData { ");
        sb.append("rulebaseId = '").append(rulebaseId);
        sb.append("', productVersion = '").append(productVersion);
        sb.append("', metadataModel = ").append(metadataModel);
        sb.append(", userData = ").append(instanceData);
        sb.append(", attachments = ").append(attachments);
        sb.append(", errorData = ").append(errorData);
        sb.append(" }");
        return sb.toString();
    }
}
