/*
 * Builds an HTTP PATCH that updates one user by sending a JSON body to the users path. The setters
 * fill optional fields, and createRequest first validates them. It then writes only the fields
 * that were set into an in-memory buffer that becomes the request input. The user is named inside
 * the body, not in the URL. Status codes 0 and 1 become the texts Enabled and Disabled, both in
 * the body and in toString.
 */
package com.oracle.determinations.hub.restclient.data.users12_2_10;

import com.oracle.determinations.hub.model.Role;
import com.oracle.determinations.util.http.HttpClientRequestBuilder;
import com.oracle.determinations.util.http.HttpContentType;
import com.oracle.determinations.util.http.HttpMethod;
import com.oracle.determinations.util.io.ByteBufferInputStream;
import com.oracle.determinations.util.io.ByteBufferOutputStream;
import com.oracle.determinations.util.json.JSONException;
import com.oracle.determinations.util.json.JSONWriter;
import com.oracle.determinations.web.restclient.HttpRESTClient;
import com.oracle.determinations.web.restclient.RESTClientException;
import com.oracle.determinations.web.restclient.RESTClientRequest;
import com.oracle.determinations.web.restclient.data.RESTClientValidationException;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class RESTClientPatchUser implements RESTClientRequest {
    private static final String REST_PATH = "/12.2.10/users";

    private String location;
    private String userName;
    private String password;
    /**
     * Null until setStatus is called; after that the body carries it as text, and only 0 or 1 pass
     * validation.
     */
    private Integer status;
    private String email;
    private String fullName;
    private Boolean hubAdmin;
    private Boolean determinationsApi;
    /**
     * Collection name to role display texts; null leaves the key out of the body, while an empty
     * map sends an empty array.
     */
    private Map<String, List<String>> collections;
    
    public RESTClientPatchUser() {
        collections = null;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setUserName(String userName) {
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

    /**
     * Any int is accepted here; values other than 0 and 1 are refused only later, in
     * createRequest.
     */
    public void setStatus(int status) {
        this.status = status;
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
     * All checks run before the builder is touched, so a validation failure leaves it unchanged.
     * Each failure names the field at fault, with the user name reported as alias.
     */
    @Override
    public void createRequest(HttpClientRequestBuilder builder) {
        if (userName == null) {
            throw new RESTClientValidationException("Username is required", "alias");
        }

        if (collections != null) {
            for(Map.Entry<String, List<String>> entry : collections.entrySet()) {
                // Null or empty collection names are refused; an empty role list passes, since the
                // inner loop then has nothing to check.
                if(entry.getKey() == null || entry.getKey().length() == 0) {
                    throw new RESTClientValidationException("Collection name is required", "name");
                }
                List<String> roles = entry.getValue();
                if (roles == null) {
                    throw new RESTClientValidationException("Collection role is required", "roles");
                }
                for (String role : roles) {
                    // Each role text must be one that Role.getRoleFromDisplayText resolves, and a
                    // null result counts as invalid.
                    if (Role.getRoleFromDisplayText(role) == null) {
                        throw new RESTClientValidationException("Collection role is invalid", "roles");
                    }
                }
            }
        }

        if ((status != null) && (status != 0) && (status != 1)) {
            throw new RESTClientValidationException("User status is invalid", "status");
        }
    
        try {
            ByteBufferOutputStream bbos = new ByteBufferOutputStream();
    
            // The try-with-resources closes the writer before toByteBuffer reads the buffered
            // bytes.
            try (JSONWriter writer = HttpRESTClient.createJSONWriter(bbos)) {
                buildUserJSON(writer);
            }
        
            ByteBuffer jsonData = bbos.toByteBuffer();
    
            builder.withMethod(HttpMethod.PATCH);
            builder.withContentType(HttpContentType.JSON);
            builder.withHeader("Accept-Encoding", "gzip");
            builder.withInput(new ByteBufferInputStream(jsonData));
            builder.withLocation(HttpRESTClient.createRESTUrl(location, REST_PATH));
        } catch (Exception e) {
            throw new RESTClientException(e);
        }
    }
    
    /**
     * Always writes userName, and writes every other field only when it is set, so the server gets
     * just the changes. Collections become an array of objects, each holding a name and its roles.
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
        if (status != null) {
            writer.key("status").value(statusToString(status));
        }
        if (hubAdmin != null) {
            writer.key("hubAdmin").value(hubAdmin);
        }
        if (determinationsApi != null) {
            writer.key("determinationsApi").value(determinationsApi);
        }
        if (collections != null) {
            writer.key("collections").array();
            for (Map.Entry<String, List<String>> entry : collections.entrySet()) {
                writer.object();
                writer.key("name").value(entry.getKey());
                writer.key("roles").value(entry.getValue());
                writer.endObject();
            }
            writer.endArray();
        }
        writer.endObject();
    }
    
    /**
     * Throws for codes other than 0 and 1; createRequest's validation and the check in toString
     * keep those from reaching it.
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
        final StringBuilder sb = new StringBuilder("RESTClientPostUser { ");
        sb.append("location='").append(location);
        sb.append("', userName='").append(userName);
        // the password itself is never included
        sb.append("', password='").append(password == null ? null : "****");
        sb.append(", status=").append(status == null ? null
                : (status == 0 || status == 1) ? statusToString(status) : status);
        sb.append(", email='").append(email);
        sb.append("', fullName='").append(fullName);
        sb.append("', hubAdmin=").append(hubAdmin);
        sb.append(", determinationsApi=").append(determinationsApi);
        sb.append(", collections=").append(collections);
        sb.append('}');
        return sb.toString();
    }
}
