/*
 * Holds one user read from a JSON REST response and fills itself from it. parseResponse sends a
 * successful JSON reply through a streaming reader into parseUser, which walks the object's keys
 * and fills the fields. parseUser hands the collections array to parseCollectionsArray and its
 * per-entry helper. An error status fills errorData instead, which isError reports. The nested
 * Factory runs parseUser on a reader already placed at an object, and userType and status arrive
 * as text but are stored as small integer codes that toString turns back into text.
 */
package com.oracle.determinations.hub.restclient.data.users;

import com.oracle.determinations.util.http.HttpResponse;
import com.oracle.determinations.util.json.stream.JSONLimitStreamReader;
import com.oracle.determinations.util.json.stream.JSONStreamReader;
import com.oracle.determinations.web.restclient.HttpRESTClient;
import com.oracle.determinations.web.restclient.RESTClientException;
import com.oracle.determinations.web.restclient.RESTClientResponse;
import com.oracle.determinations.web.restclient.data.RESTClientArrayData;
import com.oracle.determinations.web.restclient.data.RESTClientDataFactory;
import com.oracle.determinations.web.restclient.data.RESTClientErrorData;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class RESTClientUserData implements RESTClientResponse {
    private String userName;
    /**
     * Code from userTypeFromString: 0 for User, 1 for LocalAPIClient, 2 for APIClient; null when
     * the key was absent.
     */
    private Integer userType;
    private String email;
    private String fullName;
    /**
     * 0 for Enabled, 1 for Disabled; null when absent.
     */
    private Integer status;
    private Boolean integrationUser;
    private Boolean hubAdmin;
    private Boolean determinationsApi;
    /**
     * Collection name to its role names; null if the response had no collections key, an empty map
     * if the array was empty.
     */
    private Map<String, List<String>> collections;
    
    /**
     * Set only when parseResponse sees an error status code, and null after a successful parse.
     */
    private RESTClientErrorData errorData;

    /**
     * Creates a new UserData object.
     */
    public RESTClientUserData() {
    }

    /**
     * True only after parseResponse met an error code; a reply that is neither a JSON success nor
     * an error leaves this false and every user field null.
     */
    public boolean isError() {
        return errorData != null;
    }
    
    public RESTClientErrorData getErrorData() {
        return errorData;
    }
    
    public String getUserName() {
        return userName;
    }

    public Integer getUserType() {
        return userType;
    }

    public String getEmail() {
        return email;
    }

    public String getFullName() {
        return fullName;
    }

    public Integer getStatus() {
        return status;
    }

    public Boolean getIntegrationUser() { return integrationUser; }

    public Boolean getHubAdmin() {
        return hubAdmin;
    }

    public Boolean getDeterminationsApi() {
        return determinationsApi;
    }

    public Map<String, List<String>> getCollections() {
        return collections;
    }

    @Override
    public void parseResponse(HttpResponse response) throws RESTClientException {
        try {
            String contentType = response.getHeader("Content-Type");
    
            // Both a success code and a JSON content type are needed; a success reply with another
            // or no content type falls through to the error check.
            if (HttpRESTClient.isSuccessCode(response.getResponseCode()) &&
                contentType != null && contentType.startsWith("application/json")) {
                JSONLimitStreamReader reader = HttpRESTClient.createJSONStream(response);
        
                // The stream must open with a document and then an object, and must end right
                // after the user object; assertNextState throws on anything else.
                reader.assertNextState(JSONStreamReader.ParseState.DOCUMENT);
        
                reader.assertNextState(JSONStreamReader.ParseState.OBJECT);
        
                parseUser(reader);
        
                reader.assertNextState(JSONStreamReader.ParseState.END_DOCUMENT);
            } else if (HttpRESTClient.isErrorCode(response.getResponseCode())) {
                // A fresh error object parses the same response by itself.
                errorData = new RESTClientErrorData();
                errorData.parseResponse(response);
            }
        } catch (IOException e) {
            // Read failures become RESTClientException; the parser's own RESTClientExceptions pass
            // through unchanged.
            throw new RESTClientException(e);
        }
    }
    
    /**
     * Expects the reader on an object's start and leaves it on the matching END_OBJECT. For each
     * key the expected value state is asserted before reading, so a known key with the wrong JSON
     * type fails there. Keys may come in any order, and a repeated key overwrites the earlier
     * value. RESTClientException is thrown without a throws clause, so it is unchecked.
     */
    private void parseUser(JSONLimitStreamReader reader) {
        reader.assertCurrentState(JSONStreamReader.ParseState.OBJECT);
        
        // The loop stops at the first state that is not a key; the check after the loop requires
        // that to be END_OBJECT.
        while (reader.nextState() == JSONStreamReader.ParseState.KEY) {
            String key = reader.nextKey();
            
            switch (key) {
                case "userName":
                    reader.assertNextState(JSONStreamReader.ParseState.VALUE);
    
                    userName = reader.nextStringValue();
                    break;
                        
                case "userType":
                    reader.assertNextState(JSONStreamReader.ParseState.VALUE);
        
                    // Text such as "APIClient" becomes 2; any other name throws.
                    userType = userTypeFromString(reader.nextStringValue());
                    break;
                    
                case "email":
                    reader.assertNextState(JSONStreamReader.ParseState.VALUE);
    
                    email = reader.nextStringValue();
                    break;
                    
                case "fullName":
                    reader.assertNextState(JSONStreamReader.ParseState.VALUE);
    
                    fullName = reader.nextStringValue();
                    break;
                    
                case "status":
                    reader.assertNextState(JSONStreamReader.ParseState.VALUE);
    
                    status = statusFromString(reader.nextStringValue());
                    break;

                case "integrationUser":
                    reader.assertNextState(JSONStreamReader.ParseState.VALUE);

                    integrationUser = reader.nextBooleanValue();
                    break;

                case "hubAdmin":
                    reader.assertNextState(JSONStreamReader.ParseState.VALUE);
    
                    hubAdmin = reader.nextBooleanValue();
                    break;
                    
                case "determinationsApi":
                    reader.assertNextState(JSONStreamReader.ParseState.VALUE);
    
                    determinationsApi = reader.nextBooleanValue();
                    break;

                case "collections":
                    reader.assertNextState(JSONStreamReader.ParseState.ARRAY);
    
                    collections = parseCollectionsArray(reader);
                    break;
                    
                // Link entries are not kept; the whole array is skipped.
                case "links":
                    reader.assertNextState(JSONStreamReader.ParseState.ARRAY);
    
                    reader.skipToEndStructure();
                    break;
                    
                // Any other key rejects the whole response, so a new server field needs its own
                // case here.
                default:
                    throw new RESTClientException("Unexpected property '" + key + "' in response object");
            }
        }
    
        reader.assertCurrentState(JSONStreamReader.ParseState.END_OBJECT);
    }
    
    /**
     * Reads the array the reader is already on into a new map and leaves the reader on END_ARRAY.
     * An empty array gives an empty map, and [{"name":"A","roles":["r1"]}] gives {A=[r1]}. The
     * loop stops at the first element that is not an object, and the assert then fails unless that
     * is the array's end.
     */
    public static Map<String, List<String>> parseCollectionsArray(JSONLimitStreamReader reader) {
        reader.assertCurrentState(JSONStreamReader.ParseState.ARRAY);

        Map<String, List<String>> collections = new HashMap<>();
        
        while (reader.nextState() == JSONStreamReader.ParseState.OBJECT) {
            parseCollectionObject(collections, reader);
        }
        
        reader.assertCurrentState(JSONStreamReader.ParseState.END_ARRAY);
        
        return collections;
    }
    
    /**
     * Fills name and roles from one object and rejects unknown keys. Both keys are required, and a
     * name already in the map fails, so names stay unique. All checks run before the map is
     * changed.
     */
    private static void parseCollectionObject(Map<String, List<String>> collections, JSONLimitStreamReader reader) {
        reader.assertCurrentState(JSONStreamReader.ParseState.OBJECT);
        
        String name = null;
        List<String> roles = null;
        
        while (reader.nextState() == JSONStreamReader.ParseState.KEY) {
            String key = reader.nextKey();
            
            switch (key) {
                case "name":
                    reader.assertNextState(JSONStreamReader.ParseState.VALUE);
                    
                    name = reader.nextStringValue();
                    break;
                    
                case "roles":
                    reader.assertNextState(JSONStreamReader.ParseState.ARRAY);
    
                    roles = RESTClientArrayData.parseStringArray(reader);
                    break;
                    
                default:
                    throw new RESTClientException("Unexpected property '" + key + "' in response object");
            }
        }
        
        if (name == null) {
            throw new RESTClientException("Collection name not specified");
        } else if (roles == null) {
            throw new RESTClientException("Collection roles not specified");
        } else if (collections.containsKey(name)) {
            throw new RESTClientException("Collection name is duplicated");
        }
    
        reader.assertCurrentState(JSONStreamReader.ParseState.END_OBJECT);
        
        collections.put(name, roles);
    }
    
    /**
     * Maps the server's user type text to its stored code.
     */
    private static int userTypeFromString(String userTypeStr) throws RESTClientException {
        switch (userTypeStr) {
            case "User":
                return 0;
                
            case "LocalAPIClient":
                return 1;
                
            case "APIClient":
                return 2;
                
            default:
                throw new RESTClientException("unknown user type " + userTypeStr);
        }
    }
    
    /**
     * Inverse of userTypeFromString for toString; null prints as the text "null", and a code
     * outside 0 to 2 throws.
     */
    private static String userTypeToString(Integer userType) throws RESTClientException {
        if (userType == null) {
            return "null";
        }

        switch (userType) {
            case 0:
                return "User";

            case 1:
                return "LocalAPIClient";

            case 2:
                return "APIClient";

            default:
                throw new RESTClientException("unknown user type " + userType);
        }
    }
    
    /**
     * Other text throws without naming the value.
     */
    private static int statusFromString(String status) throws RESTClientException {
        switch (status) {
            case "Enabled":
                return 0;
                
            case "Disabled":
                return 1;
                
            default:
                throw new RESTClientException("Invalid status value");
        }
    }
    
    private static String statusToString(Integer status) throws RESTClientException {
        if (status == null) {
            return "null";
        }
        
        switch (status) {
            case 0:
                return "Enabled";
                
            case 1:
                return "Disabled";
                
            default:
                throw new RESTClientException("Invalid status value");
        }
    }
    
    /**
     * Turns the codes back into names through the two helpers; the only writers of these fields
     * are the parsers, which produce codes in range.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("RESTClientUserData { ");
        
        sb.append("userName = '").append(userName);
        sb.append("', userType = ").append(userTypeToString(userType));
        sb.append(", email = '").append(email);
        sb.append("', fullName = '").append(fullName);
        sb.append("', status = ").append(statusToString(status));
        sb.append(", hubAdmin = ").append(hubAdmin);
        sb.append(", determinationsApi = ").append(determinationsApi);
        sb.append(", collections = ").append(collections);
        sb.append(", errorData = ").append(errorData);
        sb.append(" }");
        
        return sb.toString();
    }

    /**
     * Parses a user from a reader already on an object's start; it skips parseResponse's status
     * and content-type checks, so errorData stays null.
     */
    public static final class Factory implements RESTClientDataFactory<RESTClientUserData> {
        @Override
        public RESTClientUserData parseData(JSONLimitStreamReader reader) {
            RESTClientUserData data = new RESTClientUserData();
    
            data.parseUser(reader);
    
            return data;
        }
    }
}
