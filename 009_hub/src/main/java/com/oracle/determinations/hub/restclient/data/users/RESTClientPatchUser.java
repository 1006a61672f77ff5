/*
 * Builds a PATCH request that changes selected fields of one Hub user. Optional fields are boxed
 * types that stay null until a setter is called, and only non-null fields go into the JSON body,
 * so unset fields are left out of the update. createRequest first validates userName, collections
 * and status, throwing RESTClientValidationException before it touches the builder. It then writes
 * the body through buildUserJSON into a byte buffer and sets method, headers, body and URL.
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
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Patches a Hub user record
 */
public final class RESTClientPatchUser implements RESTClientRequest {

    private static final String REST_PATH = "/12.2.6/users";

    private String location;
    private String userName;
    private String password;
    /**
     * Boxed so that null can mean not set. setStatus stores any int, and createRequest rejects
     * every value other than 0 or 1.
     */
    private Integer status;
    private String email;
    private String fullName;
    private Boolean hubAdmin;
    private Boolean determinationsApi;
    /**
     * Stays null until setCollections is called. While null, the collections key is left out of
     * the body; an empty map instead writes an empty array.
     */
    private Map<String, List<String>> collections = null;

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

    @Override
    public void createRequest(HttpClientRequestBuilder builder) {

        // Validate user
        if (userName == null) {
            // Validation runs outside the try block, so these exceptions reach the caller
            // unwrapped and the builder is left unchanged.
            throw new RESTClientValidationException("Username is required", "alias");
        }

        if (collections != null) {
            // Each collection needs a non-empty name and a non-null role list. Each role must be
            // display text that Role.getRoleFromDisplayText maps to a role. The first entry that
            // fails stops validation.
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
        }

        if (status != null) {
            // Only 0 and 1 pass, the two cases statusToString handles. For example, 2 fails here
            // rather than later inside the JSON writer.
            if (status != 0 && status != 1) {
                throw new RESTClientValidationException("User status is invalid", "status");
            }
        }

        try {
            ByteBufferOutputStream bbos = new ByteBufferOutputStream();
            // try-with-resources closes the writer before bbos is turned into a buffer, so the
            // buffer is read only after buildUserJSON has finished writing.
            try (JSONWriter writer = HttpRESTClient.createJSONWriter(bbos)) {
                buildUserJSON(writer);
            }
            ByteBuffer jsonData = bbos.toByteBuffer();

            builder.withMethod(HttpMethod.PATCH);
            builder.withContentType(HttpContentType.JSON);
            builder.withHeader("Accept-Encoding", "gzip");
            builder.withInput(new ByteBufferInputStream(jsonData));

            // Create REST URL
            builder.withLocation(HttpRESTClient.createRESTUrl(this.location, REST_PATH));
        } catch (Exception ex) {
            // Every exception from this block is wrapped in RESTClientException, whether it is a
            // JSONException, an IllegalArgumentException or one from URL creation. If the URL step
            // fails, the builder may already hold the method, headers and body.
            throw new RESTClientException(ex);
        }
    }

    /**
     * Writes one JSON object. userName is always written, each optional field only when non-null,
     * and collections as an array of name and roles objects. For example, userName u1 with only
     * status 1 set gives the keys userName and status, with status holding Disabled.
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
            // createRequest has already limited status to 0 or 1, so statusToString cannot throw
            // here.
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
                // The whole role list is handed to the writer as one value under roles.
                writer.key("roles").value(entry.getValue());
                writer.endObject();
            }
            writer.endArray();
        }

        writer.endObject();
    }

    /**
     * Maps a status code to the text the body carries. 0 gives Enabled, 1 gives Disabled, and any
     * other value throws IllegalArgumentException.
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
        sb.append("location='").append(this.location);
        sb.append("', userName='").append(this.userName);
        // A set password is shown only as ********, so it never appears in log output. An unset
        // one prints as null.
        sb.append("', password='").append(this.password == null ? null : "********");
        // Null and out-of-range values are printed raw, because statusToString would throw for
        // them. For example, 5 prints as 5 and 1 as Disabled.
        sb.append(", status=").append(this.status == null || this.status < 0 || this.status > 1
                ? this.status : statusToString(this.status));
        sb.append(", email='").append(this.email);
        sb.append("', fullName='").append(this.fullName);
        sb.append("', hubAdmin=").append(this.hubAdmin);
        sb.append(", determinationsApi=").append(this.determinationsApi);
        sb.append(", collections=").append(collections);
        sb.append('}');
        return sb.toString();
    }
}
