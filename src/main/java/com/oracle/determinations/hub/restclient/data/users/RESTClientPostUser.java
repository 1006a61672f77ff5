/*
 * Builds a POST request carrying a full JSON user body. Fields are set one by one, or filled from
 * a RESTClientUserData through fromUserData, which merges its collections into any already set.
 * createRequest requires a user name, a non-empty collections map with valid roles, and status 0
 * or 1, then serializes every field and hands the body to the builder. Status and the three flags
 * always appear in the body, taking their defaults when unset.
 */
package com.oracle.determinations.hub.restclient.data.users;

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
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;

public final class RESTClientPostUser
  implements RESTClientRequest
{
  public void setLocation(String location)
  {
    this.location = location;
  }

  public void setUserName(String userName)
  {
    // Null fails here. fromUserData assigns the data's name directly, however, so createRequest
    // still checks for null.
    this.userName = Objects.requireNonNull(userName);
  }

  public void setEmail(String email)
  {
    this.email = email;
  }

  public void setPassword(String password)
  {
    this.password = password;
  }

  public void setFullName(String fullName)
  {
    this.fullName = fullName;
  }

  public void setStatus(int status)
  {
    // Any int is stored, and values other than 0 and 1 are rejected only when createRequest runs.
    this.status = status;
  }

  public void setIntegrationUser(boolean integrationUser)
  {
    this.integrationUser = integrationUser;
  }

  public void setHubAdmin(boolean hubAdmin)
  {
    this.hubAdmin = hubAdmin;
  }

  public void setDeterminationsApi(boolean determinationsApi)
  {
    this.determinationsApi = determinationsApi;
  }

  public void setCollections(Map<String,List<String>> collections)
  {
    // Keeps the caller's map itself. fromUserData later replaces it with a copy before adding to
    // it.
    this.collections = Objects.requireNonNull(collections);
  }

  /**
   * Overwrites only the fields whose data value is non-null, except userName, which is always
   * taken. Calling this after the setters therefore keeps any set value that the data leaves null.
   */
  public void fromUserData(final RESTClientUserData data)
  {
    userName = data.getUserName();
    if(data.getEmail() != null) {
      email = data.getEmail();
    }
    if(data.getFullName() != null) {
      fullName = data.getFullName();
    }
    if(data.getStatus() != null) {
      status = data.getStatus().intValue();
    }
    if(data.getIntegrationUser() != null) {
      integrationUser = data.getIntegrationUser().booleanValue();
    }
    if(data.getHubAdmin() != null) {
      hubAdmin = data.getHubAdmin().booleanValue();
    }
    if(data.getDeterminationsApi() != null) {
      determinationsApi = data.getDeterminationsApi().booleanValue();
    }
    if((data.getCollections() != null) && (!data.getCollections().isEmpty())) {
      // A copy in a new HashMap receives the puts, because the default emptyMap is immutable and
      // a caller's map must stay unchanged.
      collections = new HashMap<>(collections);
      // Merge example: current {A:[x]} and data {A:[y], B:[z]} give {A:[x, y], B:[z]}, and
      // repeated role names are kept. A null role list in the data throws NullPointerException
      // from the list copy or from addAll.
      for(final Iterator<Entry<String,List<String>>> i = data.getCollections().entrySet().iterator(); i.hasNext(); ) {
        final Entry<String,List<String>> e = i.next();
        final String collName = e.getKey();
        List<String> permissions;
        if(collections.containsKey(collName)) {
          permissions = new ArrayList<>(collections.get(collName));
          permissions.addAll(e.getValue());
        }
        else {
          permissions = new ArrayList<>(e.getValue());
        }
        collections.put(collName,permissions);
      }
    }
  }

  public void createRequest(final HttpClientRequestBuilder builder)
  {
    if(userName == null) {
      throw new RESTClientValidationException("Username is required","alias");
    }
    // The emptyMap default fails here, so a POST needs collections from setCollections or
    // fromUserData. The field is never null, because both of those paths avoid null.
    if(collections.isEmpty() == true) {
      throw new RESTClientValidationException("Collections map is required","collections");
    }
    for(final Iterator<Entry<String,List<String>>> i = collections.entrySet().iterator(); i.hasNext(); ) {
      final Entry<String,List<String>> e = i.next();
      final String name = e.getKey();
      if((name == null) || (name.length() == 0)) {
        throw new RESTClientValidationException("Collection name is required","name");
      }
      final List<String> roles = e.getValue();
      if(roles == null) {
        throw new RESTClientValidationException("Collection role is required","roles");
      }
      for(final String roleName : roles) {
        // One role name that gives null from Role.getRoleFromDisplayText rejects the whole
        // request.
        if(Role.getRoleFromDisplayText(roleName) == null) {
          throw new RESTClientValidationException("Collection role is invalid","roles");
        }
      }
    }
    // accepted status codes are 0 and 1
    if((status != 0) &&
        (status != 1)) {
      throw new RESTClientValidationException("User status is invalid","status");
    }

    try {
      final ByteBufferOutputStream bbos = new ByteBufferOutputStream();
      // The writer's block closes before toByteBuffer is read, so the buffer is taken only after
      // all JSON has been written.
      try(JSONWriter writer = HttpRESTClient.createJSONWriter(bbos)) {
        buildUserJSON(writer);
      }
      final ByteBuffer jsonData = bbos.toByteBuffer();
      builder.withMethod(HttpMethod.POST);
      builder.withContentType(HttpContentType.JSON);
      builder.withHeader("Accept-Encoding","gzip");
      builder.withInput(new ByteBufferInputStream(jsonData));
      builder.withLocation(HttpRESTClient.createRESTUrl(location,REST_PATH));
    }
    catch(final Exception e) {
      throw new RESTClientException(e);
    }
  }

  private void buildUserJSON(final JSONWriter writer)
    throws JSONException
  {
    writer.object();
    writer.key("userName").value(userName);
    if(email != null) {
      writer.key("email").value(email);
    }
    if(fullName != null) {
      writer.key("fullName").value(fullName);
    }
    if(password != null) {
      writer.key("password").value(password);
    }
    // Status and the three flags are always written. For example, an untouched request sends
    // status Enabled and all three flags false.
    writer.key("status").value(RESTClientPostUser.statusToString(status));
    writer.key("integrationUser").value(integrationUser);
    writer.key("hubAdmin").value(hubAdmin);
    writer.key("determinationsApi").value(determinationsApi);
    writer.key("collections").array();
    // Writes one {name, roles} object per map entry, in iteration order. A HashMap built by
    // fromUserData gives no fixed order.
    for(final Iterator<Entry<String,List<String>>> i = collections.entrySet().iterator(); i.hasNext(); ) {
      final Entry<String,List<String>> e = i.next();
      writer.object();
      writer.key("name").value(e.getKey());
      writer.key("roles").value(e.getValue());
      writer.endObject();
    }
    writer.endArray();
    writer.endObject();
  }

  private static String statusToString(final int status)
    throws IllegalArgumentException
  {
    // Maps 0 to Enabled and 1 to Disabled. Anything else throws IllegalArgumentException.
    String s = null;
    switch(status) {
      case 0 :
        s = "Enabled";
        break;
      case 1 :
        s = "Disabled";
        break;
      default :
        throw new IllegalArgumentException("Invalid status value " + status);
    }
    return s;
  }

  @Override
  public String toString()
  {
    final StringBuilder sb = new StringBuilder("RESTClientPostUser { ");
    sb.append("location='").append(location);
    sb.append("', userName='").append(userName);
    sb.append("', password='").append((password == null) ? null : "****");
    // Only 0 and 1 reach statusToString, so a bad status prints as its number instead of throwing.
    sb.append(", status=").append((status == 0 || status == 1) ? RESTClientPostUser.statusToString(status) : String.valueOf(status));
    sb.append(", email='").append(email);
    sb.append("', fullName='").append(fullName);
    sb.append("', integrationUser=").append(integrationUser);
    sb.append(", hubAdmin=").append(hubAdmin);
    sb.append(", determinationsApi=").append(determinationsApi);
    sb.append(", collections=").append(collections);
    sb.append('}');
    return sb.toString();
  }

  private String location;
  private String userName;
  private String password;
  private int status = 0;
  private String email;
  private String fullName;
  private boolean integrationUser = false;
  private boolean hubAdmin = false;
  private boolean determinationsApi = false;
  private Map<String,List<String>> collections = Collections.emptyMap();

  private static final String REST_PATH = "/12.2.6/users";
}
