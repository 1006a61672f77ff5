/*
 * Builds a PUT request that sends a full Hub user record as JSON to the users path. State and flow
 * match the POST request: fields start at status 0, false flags and an empty collections map, and
 * are filled by the setters or by fromUserData. createRequest validates the state, writes it
 * through buildUserJSON and configures the builder. Every field except a null email, full name or
 * password is written, so the body always carries status, the three flags and the collections
 * array.
 */
package com.oracle.determinations.hub.restclient.data.users;

import com.oracle.determinations.hub.model.Role;
import com.oracle.determinations.hub.restclient.HttpRESTClient;
import com.oracle.determinations.hub.restclient.RESTClientException;
import com.oracle.determinations.hub.restclient.RESTClientRequest;
import com.oracle.determinations.hub.restclient.data.RESTClientValidationException;
import com.oracle.determinations.util.http.HttpClientRequestBuilder;
import com.oracle.determinations.util.http.HttpContentType;
import com.oracle.determinations.util.http.HttpMethod;
import com.oracle.determinations.util.io.ByteBufferInputStream;
import com.oracle.determinations.util.io.ByteBufferOutputStream;
import com.oracle.determinations.util.json.JSONException;
import com.oracle.determinations.util.json.JSONWriter;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Sends a Hub user record with PUT
 */
public final class RESTClientPutUser implements RESTClientRequest {

    private static final String REST_PATH = "/12.2.6/users";

    private String location;
    private String userName;
    private String password;
    /**
     * Defaults to 0, which is written as Enabled.
     */
    private int status = 0;
    private String email;
    private String fullName;
    private boolean integrationUser = false;
    private boolean hubAdmin = false;
    private boolean determinationsApi = false;
    /**
     * Starts as an immutable empty map, which createRequest rejects. Collections must therefore be
     * set or merged in before a request can be built.
     */
    private Map<String, List<String>> collections = Collections.emptyMap();

    public void setLocation(String location) {
        this.location = location;
    }

    public void setUserName(String userName) {
        // Null is rejected here. fromUserData, however, can still store a null userName, which
        // createRequest then refuses.
        this.userName = Objects.requireNonNull(userName);
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setIntegrationUser(boolean integrationUser) {
        this.integrationUser = integrationUser;
    }

    public void setHubAdmin(boolean hubAdmin) {
        this.hubAdmin = hubAdmin;
    }

    public void setDeterminationsApi(boolean determinationsApi) {
        this.determinationsApi = determinationsApi;
    }

    public void setCollections(Map<String, List<String>> collections) {
        this.collections = Objects.requireNonNull(collections);
    }

    /**
     * userName is overwritten unconditionally, even with null. Other fields change only for
     * non-null values in data. Password stays as it was.
     */
    public void fromUserData(RESTClientUserData data) {
        userName = data.getUserName();
        if (data.getEmail() != null)
            email = data.getEmail();

        if (data.getFullName() != null) {
            fullName = data.getFullName();
        }

        // Copied without a range check; createRequest rejects anything other than 0 or 1.
        if (data.getStatus() != null) {
            status = data.getStatus();
        }
        if (data.getIntegrationUser() != null) {
            integrationUser = data.getIntegrationUser();
        }
        if (data.getHubAdmin() != null) {
            hubAdmin = data.getHubAdmin();
        }
        if (data.getDeterminationsApi() != null) {
            determinationsApi = data.getDeterminationsApi();
        }
        // Only a non-empty map from data triggers a merge. A null or empty map leaves the current
        // collections untouched.
        if (data.getCollections() != null && !data.getCollections().isEmpty()) {
            // A copy in a new HashMap receives the puts, because the default empty map rejects put
            // and a caller's map must stay unchanged.
            collections = new HashMap<>(collections);

            // For a collection name already present, the new roles are appended to a copy of the
            // existing list, and duplicates are kept. For example, {A=[x]} merged with {A=[y],
            // B=[z]} gives {A=[x, y], B=[z]}.
            for (Map.Entry<String, List<String>> entry : data.getCollections().entrySet()) {
                String collName = entry.getKey();
                List<String> permissions;
                if (collections.containsKey(collName)) {
                    // The stored list is copied into a new ArrayList first, so the list it came
                    // from, possibly the caller's or immutable, is never changed.
                    permissions = new ArrayList<>(collections.get(collName));
                    permissions.addAll(entry.getValue());
                } else {
                    permissions = new ArrayList<>(entry.getValue());
                }
                collections.put(collName, permissions);
            }
        }
    }

    @Override
    public void createRequest(HttpClientRequestBuilder builder) {

        // Validate user
        if (userName == null) {
            // Validation runs before the try block, so RESTClientValidationException reaches the
            // caller unwrapped and the builder is left unchanged.
            throw new RESTClientValidationException("Username is required", "alias");
        }

        // Empty is an error because the body always holds a collections array, and the request
        // needs at least one entry.
        if (collections.isEmpty()) {
            throw new RESTClientValidationException("Collections map is required", "collections");
        }

        // Each entry needs a non-empty name and a non-null role list. Each role text must be
        // accepted by Role.getRoleFromDisplayText, and a null result marks the role invalid.
        for (Map.Entry<String, List<String>> entry : collections.entrySet()) {
            // get the collection key and value from the list of collections specified in the user
            if (entry.getKey() == null || entry.getKey().length() == 0) {
                throw new RESTClientValidationException("Collection name is required", "name");
            }

            List<String> roles = entry.getValue();

            if (roles == null) {
                throw new RESTClientValidationException("Collection role is required", "roles");
            }

            for (String role : roles) {
                Role userRole = Role.getRoleFromDisplayText(role);

                if (userRole == null) {
                    throw new RESTClientValidationException("Collection role is invalid", "roles");
                }
            }
        }

        // Only 0 and 1 pass, which keeps statusToString from throwing inside buildUserJSON.
        if (status != 0 && status != 1) {
            throw new RESTClientValidationException("User status is invalid", "status");
        }

        try {
            ByteBuffer jsonData;
            ByteBufferOutputStream bbos = new ByteBufferOutputStream();
            // try-with-resources closes the writer before bbos is converted, so the buffer is
            // taken only after the JSON is fully written.
            try (JSONWriter writer = HttpRESTClient.createJSONWriter(bbos)) {
                buildUserJSON(writer);
            }
            jsonData = bbos.toByteBuffer();

            builder.withMethod(HttpMethod.PUT);
            builder.withContentType(HttpContentType.JSON);
            builder.withHeader("Accept-Encoding", "gzip");
            builder.withInput(new ByteBufferInputStream(jsonData));

            // Create REST URL
            builder.withLocation(HttpRESTClient.createRESTUrl(location, REST_PATH));
        } catch (Exception ex) {
            // Exceptions from writing JSON, mapping status or building the URL are all wrapped in
            // RESTClientException. If the URL step fails, the builder may already hold the method,
            // headers and body.
            throw new RESTClientException(ex);
        }
    }

    /**
     * Writes the user as one object, with a fixed key order. userName comes first, then email,
     * fullName and password only when non-null, then status, the three flags, and a collections
     * array of name and roles objects.
     */
    private void buildUserJSON(JSONWriter writer) throws JSONException {
        writer.object();
        writer.key("userName").value(userName);

        if (email != null) {
            writer.key("email").value(email);
        }
        if (fullName != null) {
            writer.key("fullName").value(fullName);
        }
        if (password != null) {
            writer.key("password").value(password);
        }

        // status is already known to be 0 or 1 here. For example, 1 is written as Disabled.
        writer.key("status").value(statusToString(status));
        writer.key("integrationUser").value(integrationUser);
        writer.key("hubAdmin").value(hubAdmin);
        writer.key("determinationsApi").value(determinationsApi);
        writer.key("collections").array();
        for (Map.Entry<String, List<String>> entry : collections.entrySet()) {
            writer.object();
            writer.key("name").value(entry.getKey());
            writer.key("roles").value(entry.getValue());
            writer.endObject();
        }

        writer.endArray();
        writer.endObject();
    }

    /**
     * 0 gives Enabled and 1 gives Disabled; every other value throws IllegalArgumentException.
     */
    private static String statusToString(int status) throws IllegalArgumentException {
        switch (status) {
            case 0:
                return "Enabled";
            case 1:
                return "Disabled";
            default:
                throw new IllegalArgumentException("Invalid status value " + status);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("RESTClientPostUser { ");
        sb.append("location='").append(location);
        sb.append("', userName='").append(userName);
        // Shows ******** in place of a set password, so the secret stays out of logs. An unset
        // password prints as null.
        sb.append("', password='").append(password == null ? null : "********");
        // Values outside 0 and 1 print as the raw number, since statusToString would throw for
        // them. For example, 7 prints as 7 and 0 as Enabled.
        sb.append(", status=").append(status == 0 || status == 1 ? statusToString(status) : String.valueOf(status));
        sb.append(", email='").append(email);
        sb.append("', fullName='").append(fullName);
        sb.append("', integrationUser=").append(integrationUser);
        sb.append(", hubAdmin=").append(hubAdmin);
        sb.append(", determinationsApi=").append(determinationsApi);
        sb.append(", collections=").append(collections);
        sb.append('}');
        return sb.toString();
    }
}
