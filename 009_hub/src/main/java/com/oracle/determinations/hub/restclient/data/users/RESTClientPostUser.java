/*
 * Builds a POST request that creates a Hub user with a JSON body. Fields start from defaults
 * (status 0, flags false, empty collections) and are filled by the setters or merged from a
 * RESTClientUserData by fromUserData. createRequest validates the stored state and throws
 * RESTClientValidationException before it touches the builder. It then writes the body through
 * buildUserJSON and sets method, headers, body and URL. Unlike the patch request, status and all
 * three flags are always sent, and at least one collection is required.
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

public final class RESTClientPostUser implements RESTClientRequest {

  private static final String REST_PATH = "/12.2.6/users";
  
  private String location;
  private String userName;
  private String password;
  /**
   * Defaults to 0, which statusToString writes as Enabled.
   */
  private int status = 0;
  private String email;
  private String fullName;
  private boolean integrationUser = false;
  private boolean hubAdmin = false;
  private boolean determinationsApi = false;
  /**
   * Starts as an immutable empty map. createRequest rejects an empty map, so collections must be
   * set or merged in before a request can be built.
   */
  private Map<String,List<String>> collections = Collections.emptyMap();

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
   * Copies fields from data into this request. userName is always replaced, even with null, in
   * which case createRequest later fails. Other fields change only when data holds a non-null
   * value. Password is never taken from data.
   */
  public void fromUserData(RESTClientUserData data) {
    userName = data.getUserName();
    if (data.getEmail() != null)
      email = data.getEmail();

    if (data.getFullName() != null) {
      fullName = data.getFullName();
    }
    
    // A non-null status is copied with no range check; createRequest rejects anything other than 0
    // or 1.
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
    // Merging runs only for a non-empty map. A null or empty map in data leaves the current
    // collections as they are.
    if (data.getCollections() != null && !data.getCollections().isEmpty()) {
      // The current map is copied into a new HashMap, because the default, an immutable or a
      // caller's map must not receive put.
      collections = collections == null ? new HashMap<>() : new HashMap<>(collections);
      
      // Merges by collection name. For a name already present, the new roles are appended to a
      // copy of the old list, and duplicates are not removed. For example, {A=[x]} merged with
      // {A=[x, y], B=[z]} gives {A=[x, x, y], B=[z]}.
      for (Map.Entry<String, List<String>> entry : data.getCollections().entrySet()) {
        String collName = entry.getKey();
        List<String> permissions;
        if (collections.containsKey(collName)) {
          // The stored list is copied into a new ArrayList, so the old list, which may be the
          // caller's or immutable, never receives addAll.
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
    if (this.userName == null) {
      // These checks sit outside the try block, so the validation exception is not wrapped and the
      // builder stays untouched.
      throw new RESTClientValidationException("Username is required", "alias");
    }

    // Unlike the patch request, an empty map is an error here, because the body always carries a
    // collections array.
    if (this.collections.isEmpty()) {
      throw new RESTClientValidationException("Collections map is required", "collections");
    }
    // Every entry needs a non-empty name and a non-null role list. Each role must be display text
    // that Role.getRoleFromDisplayText turns into a role, otherwise validation stops at the first
    // bad entry.
    for (Map.Entry<String, List<String>> entry : this.collections.entrySet()) {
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

    // status is a primitive, so it is always checked. Only 0 and 1, the two cases statusToString
    // handles, get through.
    if (this.status != 0 && this.status != 1) {
      throw new RESTClientValidationException("User status is invalid", "status");
    }

    try {
      ByteBuffer jsonData;
      ByteBufferOutputStream bbos = new ByteBufferOutputStream();
      // The writer is closed by try-with-resources before toByteBuffer reads bbos, so the body is
      // complete when it is read.
      try (JSONWriter writer = HttpRESTClient.createJSONWriter(bbos)) {
        buildUserJSON(writer);
      }
      jsonData = bbos.toByteBuffer();
      
      builder.withMethod(HttpMethod.POST);
      builder.withContentType(HttpContentType.JSON);
      builder.withHeader("Accept-Encoding", "gzip");
      builder.withInput(new ByteBufferInputStream(jsonData));
  
      // Create REST URL
      builder.withLocation(HttpRESTClient.createRESTUrl(location, REST_PATH));
    } catch (Exception ex) {
      // JSON, status-mapping and URL failures all arrive here as RESTClientException. If the URL
      // step fails, the builder may already hold the method, headers and body.
      throw new RESTClientException(ex);
    }
  }
  
  /**
   * Writes userName first, then email, fullName and password only when non-null. After them come
   * the status text, the three flags and one name and roles object per collection, in the map's
   * iteration order.
   */
  private void buildUserJSON(JSONWriter writer) throws JSONException {
    writer.object();
    writer.key("userName").value(this.userName);
    if (this.email != null)
      writer.key("email").value(this.email);
    if (this.fullName != null)
      writer.key("fullName").value(this.fullName);
    if (this.password != null)
      writer.key("password").value(this.password);
    // Already limited to 0 or 1 by createRequest, so this call returns Enabled or Disabled and
    // never throws.
    writer.key("status").value(statusToString(this.status));
    writer.key("integrationUser").value(this.integrationUser);
    writer.key("hubAdmin").value(this.hubAdmin);
    writer.key("determinationsApi").value(this.determinationsApi);
    writer.key("collections").array();
    for (Map.Entry<String, List<String>> entry : this.collections.entrySet()) {
      writer.object();
      writer.key("name").value(entry.getKey());
      writer.key("roles").value(entry.getValue());
      writer.endObject();
    }
    writer.endArray();
    writer.endObject();
  }

  /**
   * Maps 0 to Enabled and 1 to Disabled; any other value throws IllegalArgumentException.
   */
  private static String statusToString(int status) throws IllegalArgumentException {
    switch (status) {
      case 0: return "Enabled";
      case 1: return "Disabled";
      default: throw new IllegalArgumentException("Invalid status value "+status);
    }
 }
  
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("RESTClientPostUser { ");
    sb.append("location='").append(this.location);
    sb.append("', userName='").append(this.userName);
    // The password is masked as ******** whenever it is set.
    sb.append("', password='").append(this.password == null ? null : "********");
    // Values other than 0 or 1 are printed as the plain number, because statusToString would throw
    // for them. For example, 3 prints as 3.
    sb.append(", status=").append(this.status == 0 || this.status == 1 ? statusToString(this.status) : String.valueOf(this.status));
    sb.append(", email='").append(this.email);
    sb.append("', fullName='").append(this.fullName);
    sb.append("', integrationUser=").append(this.integrationUser);
    sb.append(", hubAdmin=").append(this.hubAdmin);
    sb.append(", determinationsApi=").append(this.determinationsApi);
    sb.append(", collections=").append(this.collections);
    sb.append('}');
    return sb.toString();
  }
}
