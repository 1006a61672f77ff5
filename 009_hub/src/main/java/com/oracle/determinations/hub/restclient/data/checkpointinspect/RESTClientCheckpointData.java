/*
 * Parses the checkpoint JSON returned by a REST call into a rulebase id, product version, a tree
 * of metadata objects, a map of instance data and a list of attachments, or into error data for an
 * error response. parseResponse checks the status and content type, steps the stream reader
 * through the document wrapper, and hands the top-level object to parseCheckpointData. That method
 * dispatches each key to a helper: parseMetadataModel and parseInstanceData call themselves for
 * nested objects, and parseAttachments reads one object per array element. Every helper is entered
 * with the reader on its opening OBJECT or ARRAY and returns after consuming the matching end
 * state. The nested Factory runs the same object walk for a reader that is already positioned
 * inside a larger document.
 */
package com.oracle.determinations.hub.restclient.data.checkpointinspect;

import com.oracle.determinations.hub.restclient.HttpRESTClient;
import com.oracle.determinations.hub.restclient.RESTClientException;
import com.oracle.determinations.hub.restclient.RESTClientResponse;
import com.oracle.determinations.hub.restclient.data.RESTClientArrayData;
import com.oracle.determinations.hub.restclient.data.RESTClientDataFactory;
import com.oracle.determinations.hub.restclient.data.RESTClientErrorData;
import com.oracle.determinations.util.http.HttpResponse;
import com.oracle.determinations.util.json.stream.JSONLimitStreamReader;
import com.oracle.determinations.util.json.stream.JSONStreamReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 *  Parsed checkpoint data.
 *
 *  <p>
 *  This will have either checkpoint data defined, or error data.
 */
public final class RESTClientCheckpointData implements RESTClientResponse {

    private String                  rulebaseId;
    private String                  productVersion;
    private MetadataObject              metadataModel;
    /**
     * Keeps the server's key order. Values are scalars from nextValue, or lists holding string
     * values and nested maps.
     */
    private Map<String,Object>      instanceData;
    private List<AttachmentObject>    attachments;

    /**
     * Set only on the error branch of parseResponse, so it is never set when the success fields
     * are parsed.
     */
    private RESTClientErrorData      errorData;

    /**
     *  Obtains the JSON rulebase identifier.
     *
     *  <p><strong>
     *  Note: this will be set for successful JSON responses only.
     *  </strong></p>
     *
     *  @return the JSON rulebase identifier, or <code>null</code> if not set
     */
    public String getRulebaseId() {
        return this.rulebaseId;
    }

    /**
     *  Obtains the JSON product and version.
     *
     *  <p><strong>
     *  Note: this will be set for successful JSON responses only.
     *  </strong></p>
     *
     *  @return the JSON product version, or <code>null</code> if not set
     */
    public String getProductVersion() {
        return this.productVersion;
    }

    /**
     *  Obtains the JSON metadata.
     *
     *  <p><strong>
     *  Note: this will be set for successful JSON responses only.
     *  </strong></p>
     *
     *  @return the JSON metadata, or <code>null</code> if not set
     */
    public MetadataObject getMetadataModel() {
        return this.metadataModel;
    }

    /**
     *  Obtains the JSON instance data.
     *
     *  <p><strong>
     *  Note: this will be set for successful JSON responses only.
     *  </strong></p>
     *
     *  @return the instance data map, keyed on data attribute, or <code>null</code> if not set
     */
    public Map<String,Object> getInstanceData() {
        return this.instanceData;
    }

    /**
     *  Obtains the JSON attachment data.
     *
     *  <p><strong>
     *  Note: this will be set for successful JSON responses only.
     *  </strong></p>
     *
     *  @return the attachment data list, or <code>null</code> if not set
     */
    public List<AttachmentObject> getAttachments() {
        return this.attachments;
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
     *  @return the checkpoint error data, or <code>null</code> if not set
     */
    public RESTClientErrorData getErrorData() {
        return this.errorData;
    }

    /** {@inheritDoc} */
    @Override
    public void parseResponse(HttpResponse response) throws RESTClientException {
        try {
            String contentType = response.getHeader("Content-Type");

            // Both tests must pass. A success code with a missing or non-JSON Content-Type leaves
            // every field null and isError false. Because startsWith is used, a header such as
            // "application/json; charset=UTF-8" is still accepted.
            if (HttpRESTClient.isSuccessCode(response.getResponseCode()) && contentType != null && contentType.startsWith("application/json")) {
                JSONLimitStreamReader reader = HttpRESTClient.createJSONStream(response);

                // The DOCUMENT then OBJECT order matters because parseCheckpointData asserts that
                // the current state is OBJECT. The END_DOCUMENT check afterwards rejects any
                // content after the closing brace.
                reader.assertNextState(JSONStreamReader.ParseState.DOCUMENT);
                reader.assertNextState(JSONStreamReader.ParseState.OBJECT);

                parseCheckpointData(reader);

                reader.assertNextState(JSONStreamReader.ParseState.END_DOCUMENT);
            } else if (HttpRESTClient.isErrorCode(response.getResponseCode())) {
                this.errorData = new RESTClientErrorData();
                this.errorData.parseResponse(response);
            }
        } catch (IOException e) {
            // IOException is wrapped in the unchecked RESTClientException, so callers see a single
            // exception type.
            throw new RESTClientException(e);
        }
    }

    /**
     * The loop consumes keys until nextState returns something other than KEY, and that state must
     * be END_OBJECT. A repeated key overwrites the earlier value.
     */
    private void parseCheckpointData(JSONLimitStreamReader reader) {
        reader.assertCurrentState(JSONStreamReader.ParseState.OBJECT);

        while (reader.nextState() == JSONStreamReader.ParseState.KEY) {
            String key = reader.nextKey();
            switch (key) {
                case "rulebaseId" :
                    reader.assertNextState(JSONStreamReader.ParseState.VALUE);
                    this.rulebaseId = reader.nextStringValue();
                    break;

                case "productVersion" :
                    reader.assertNextState(JSONStreamReader.ParseState.VALUE);
                    this.productVersion = reader.nextStringValue();
                    break;

                case "dataModel" :
                    // Each helper expects the reader to be on the nested OBJECT or ARRAY and
                    // consumes it up to its end state, so the outer loop resumes at the next key.
                    reader.assertNextState(JSONStreamReader.ParseState.OBJECT);

                    this.metadataModel = parseMetadataModel(reader);
                    break;

                case "instanceData" :
                    reader.assertNextState(JSONStreamReader.ParseState.OBJECT);

                    this.instanceData = parseInstanceData(reader);
                    break;

                case "attachments" :
                    reader.assertNextState(JSONStreamReader.ParseState.ARRAY);

                    this.attachments = parseAttachments(reader);
                    break;

                case "links" :
                    reader.assertNextState(JSONStreamReader.ParseState.ARRAY);
                    // The links array is skipped whole, including any nested structures, without
                    // being stored.
                    reader.skipToEndStructure();
                    break;

                // Any key not listed here, including a field the server adds later, aborts the
                // whole parse.
                default : throw new RESTClientException("Unexpected property '" + key + "' in response object");
            }
        }

        reader.assertCurrentState(JSONStreamReader.ParseState.END_OBJECT);
    }

    /**
     * Recurses through "properties", so the depth of the returned MetadataObject tree follows the
     * nesting of the JSON.
     */
    private static MetadataObject parseMetadataModel(JSONLimitStreamReader reader) {
        reader.assertCurrentState(JSONStreamReader.ParseState.OBJECT);

        MetadataObject model = new MetadataObject();
        while (reader.nextState() == JSONStreamReader.ParseState.KEY) {
            String key = reader.nextKey();
            switch (key) {
                case "type" :
                    reader.assertNextState(JSONStreamReader.ParseState.VALUE);
                    // setDataType decodes through MetadataType.fromDisplayName. An unknown type
                    // name raises IllegalArgumentException, which is not wrapped in
                    // RESTClientException.
                    model.setDataType(reader.nextStringValue());
                    break;

                case "text" :
                    reader.assertNextState(JSONStreamReader.ParseState.VALUE);
                    model.setText(reader.nextStringValue());
                    break;

                case "inferred" :
                    reader.assertNextState(JSONStreamReader.ParseState.VALUE);
                    model.setInferred(reader.nextBooleanValue());
                    break;

                case "references" :
                    reader.assertNextState(JSONStreamReader.ParseState.VALUE);
                    model.setReferences(reader.nextStringValue());
                    break;

                case "cardinality" :
                    reader.assertNextState(JSONStreamReader.ParseState.VALUE);
                    // Cardinality text is decoded by RelationshipType.fromText. An undecodable
                    // value surfaces as IllegalArgumentException.
                    model.setCardinality(reader.nextStringValue());
                    break;

                case "uploadGroups" :
                    reader.assertNextState(JSONStreamReader.ParseState.ARRAY);
                    // Copying into a HashSet drops duplicates and order, so ["a","b","a"] becomes
                    // {a, b}.
                    model.setUploadGroups(new HashSet<>(RESTClientArrayData.parseStringArray(reader)));
                    break;

                case "properties" :
                    // Nested model properties
                    reader.assertNextState(JSONStreamReader.ParseState.OBJECT);

                    // Keeps property order. If a property name repeats, the later object replaces
                    // the earlier one.
                    Map<String,MetadataObject> properties = new LinkedHashMap<>();
                    while (reader.nextState() == JSONStreamReader.ParseState.KEY) {
                        String propName = reader.nextKey();
                        reader.assertNextState(JSONStreamReader.ParseState.OBJECT);
                        properties.put(propName, parseMetadataModel(reader));
                    }

                    reader.assertCurrentState(JSONStreamReader.ParseState.END_OBJECT);
                    model.setProperties(properties);
                    break;

                default : throw new RESTClientException("Unexpected property '" + key + "' in response object");
            }
        }

        reader.assertCurrentState(JSONStreamReader.ParseState.END_OBJECT);

        return model;
    }

    /**
     * Only scalar values and arrays may appear directly under a key. A bare nested object throws.
     * Nested objects are accepted only as array elements.
     */
    private static Map<String,Object> parseInstanceData(JSONLimitStreamReader reader) {
        reader.assertCurrentState(JSONStreamReader.ParseState.OBJECT);

        Map<String,Object> data = new LinkedHashMap<>();
        while (reader.nextState() == JSONStreamReader.ParseState.KEY) {
            String key = reader.nextKey();
            // After the key, the next state decides the branch: VALUE or ARRAY.
            switch (reader.nextState()) {
                case VALUE:
                    data.put(key, reader.nextValue());
                    break;

                case ARRAY:
                    List<Object> subEntity = new ArrayList<>();
                    // Array elements are read until END_ARRAY. Scalars are stored as strings,
                    // objects become nested maps, and a nested array throws. For example, {"age":
                    // 5, "kids": [{"n": "a"}]} maps "age" to the value from nextValue and "kids"
                    // to a list holding {n=a}.
                    for (JSONStreamReader.ParseState s = reader.nextState(); s != JSONStreamReader.ParseState.END_ARRAY; s = reader.nextState()) {
                        switch (s) {
                            case VALUE:
                                subEntity.add(reader.nextStringValue());
                                break;

                            case OBJECT:
                                subEntity.add(parseInstanceData(reader));
                                break;

                            // The message names the enclosing key, not the element position inside
                            // the array.
                            default : throw new RESTClientException("Unexpected property '" + key + "' in response object");
                        }
                    }

                    data.put(key, subEntity);
                    break;

                default : throw new RESTClientException("Unexpected property '" + key + "' in response object");
            }
        }

        reader.assertCurrentState(JSONStreamReader.ParseState.END_OBJECT);

        return data;
    }

    /**
     * Each array element must be an object. An empty array yields an empty list, not null.
     */
    private static List<AttachmentObject> parseAttachments(JSONLimitStreamReader reader) {
        reader.assertCurrentState(JSONStreamReader.ParseState.ARRAY);

        List<AttachmentObject> attachments = new ArrayList<>();
        // The outer loop stops at the first non-OBJECT state, which must be END_ARRAY.
        while (reader.nextState() == JSONStreamReader.ParseState.OBJECT) {
            AttachmentObject attachment = new AttachmentObject();
            // Attachment keys are read until the object closes. Absent keys leave the matching
            // attachment fields unset.
            while (reader.nextState() == JSONStreamReader.ParseState.KEY) {
                String key = reader.nextKey();
                switch (key) {
                    case "name" :
                        reader.assertNextState(JSONStreamReader.ParseState.VALUE);
                        attachment.setName(reader.nextStringValue());
                        break;

                    case "groupName" :
                        reader.assertNextState(JSONStreamReader.ParseState.VALUE);
                        attachment.setGroupName(reader.nextStringValue());
                        break;

                    case "fileName" :
                        reader.assertNextState(JSONStreamReader.ParseState.VALUE);
                        attachment.setFileName(reader.nextStringValue());
                        break;

                    case "description" :
                        reader.assertNextState(JSONStreamReader.ParseState.VALUE);
                        attachment.setDescription(reader.nextStringValue());
                        break;

                    case "instanceId" :
                        reader.assertNextState(JSONStreamReader.ParseState.VALUE);
                        attachment.setInstanceId(reader.nextStringValue());
                        break;

                    case "signatureFlag" :
                        reader.assertNextState(JSONStreamReader.ParseState.VALUE);
                        attachment.setSignature(reader.nextBooleanValue());
                        break;

                    case "data" :
                        reader.assertNextState(JSONStreamReader.ParseState.VALUE);
                        // The value is decoded from base64 by HttpRESTClient.parseBase64Data
                        // rather than read as a plain string.
                        attachment.setData(HttpRESTClient.parseBase64Data(reader));
                        break;

                    default : throw new RESTClientException("Unexpected property '" + key + "' in response object");
                }
            }

            reader.assertCurrentState(JSONStreamReader.ParseState.END_OBJECT);
            attachments.add(attachment);
        }

        reader.assertCurrentState(JSONStreamReader.ParseState.END_ARRAY);

        return attachments;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        // instanceData is printed under the label "userData", and string fields are wrapped in
        // single quotes.
        StringBuilder sb = new StringBuilder("RESTClientCheckpointData { ");
        sb.append("rulebaseId = '")  .append(this.rulebaseId);
        sb.append("', productVersion = '").append(this.productVersion);
        sb.append("', metadataModel = ") .append(this.metadataModel);
        sb.append(", userData = ")  .append(this.instanceData);
        sb.append(", attachments = ").append(this.attachments);
        sb.append(", errorData = ") .append(this.errorData);
        sb.append(" }");
        return sb.toString();
    }

    /**
     *  Factory for parsing full rulebase checkpoint data.
     */
    public static final class Factory implements RESTClientDataFactory<RESTClientCheckpointData> {

        /** {@inheritDoc} */
        @Override
        public RESTClientCheckpointData parseData(JSONLimitStreamReader reader) {
            // Runs only the object walk. The caller must leave the reader on OBJECT, there is no
            // DOCUMENT or END_DOCUMENT check, and errorData stays null.
            RESTClientCheckpointData data = new RESTClientCheckpointData();
            data.parseCheckpointData(reader);
            return data;
        }
    }
}
