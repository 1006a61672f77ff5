/*
 * Builds a PATCH request that updates selected fields of a user. Each optional field stays null
 * until its setter runs, and buildUserJSON writes only the non-null ones, so unset fields are left
 * out of the body. createRequest validates first, then serializes the body into a byte buffer and
 * hands it to the builder along with the users path.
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;

public final class RESTClientPatchUser
  implements RESTClientRequest
{
  public void setLocation(String location)
  {
    this.location = location;
  }

  public void setUserName(String userName)
  {
    // Null is refused here. The name is the only field the body always carries, and createRequest
    // checks it again in case this setter was never called.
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
    // Boxed so that null can mean "not set". Any int is stored, and the range is checked only in
    // createRequest.
    this.status = Integer.valueOf(status);
  }

  public void setHubAdmin(boolean hubAdmin)
  {
    this.hubAdmin = Boolean.valueOf(hubAdmin);
  }

  public void setDeterminationsApi(boolean determinationsApi)
  {
    this.determinationsApi = Boolean.valueOf(determinationsApi);
  }

  public void setCollections(Map<String,List<String>> collections)
  {
    // Keeps the caller's map itself, not a copy, so later changes to that map show up in the
    // request.
    this.collections = Objects.requireNonNull(collections);
  }

  public void createRequest(final HttpClientRequestBuilder builder)
  {
    // The checks run in order: user name, then each collection entry, then status. The first
    // failure throws, and nothing reaches the builder.
    if(userName == null) {
      throw new RESTClientValidationException("Username is required","alias");
    }
    // Collections are optional here. Null skips the loop, and an empty map passes and is sent as
    // an empty array.
    if(collections != null) {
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
    }
    // accepted status codes are 0 and 1
    if((status != null) &&
        ((status.intValue() != 0) &&
         (status.intValue() != 1))) {
      // Rejecting a value such as 2 here means the later statusToString call only ever sees 0 or
      // 1.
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
      builder.withMethod(HttpMethod.PATCH);
      builder.withContentType(HttpContentType.JSON);
      builder.withHeader("Accept-Encoding","gzip");
      builder.withInput(new ByteBufferInputStream(jsonData));
      // The URL carries no user name, so the target user is named only by userName in the body.
      builder.withLocation(HttpRESTClient.createRESTUrl(location,REST_PATH));
    }
    catch(final Exception e) {
      throw new RESTClientException(e);
    }
  }

  private void buildUserJSON(final JSONWriter writer)
    throws JSONException
  {
    // For example, with only email and status 1 set, the body is
    // {"userName":…,"email":…,"status":"Disabled"}. Absent fields are omitted, not sent as null.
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
    if(status != null) {
      writer.key("status").value(statusToString(status.intValue()));
    }
    if(hubAdmin != null) {
      writer.key("hubAdmin").value(hubAdmin);
    }
    if(determinationsApi != null) {
      writer.key("determinationsApi").value(determinationsApi);
    }
    if(collections != null) {
      writer.key("collections").array();
      for(final Iterator<Entry<String,List<String>>> i = collections.entrySet().iterator(); i.hasNext(); ) {
        final Entry<String,List<String>> e = i.next();
        // Writes one {name, roles} object for each map entry, in the map's iteration order.
        writer.object();
        writer.key("name").value(e.getKey());
        writer.key("roles").value(e.getValue());
        writer.endObject();
      }
      writer.endArray();
    }
    writer.endObject();
  }

  private static String statusToString(final int status)
    throws IllegalArgumentException
  {
    // Maps 0 to Enabled and 1 to Disabled. Any other value throws IllegalArgumentException, so
    // callers must check the range first.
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
    sb.append("', password='").append((password == null) ? null : "********");
    // Only 0 and 1 are passed to statusToString, so a null or out-of-range status prints as the
    // raw value instead of throwing.
    sb.append(", status=").append((status == null || (status.intValue() != 0 && status.intValue() != 1)) ? status : RESTClientPatchUser.statusToString(status.intValue()));
    sb.append(", email='").append(email);
    sb.append("', fullName='").append(fullName);
    sb.append("', hubAdmin=").append(hubAdmin);
    sb.append(", determinationsApi=").append(determinationsApi);
    sb.append(", collections=").append(collections);
    sb.append('}');
    return sb.toString();
  }

  private String location;
  private String userName;
  private String password;
  private Integer status;
  private String email;
  private String fullName;
  private Boolean hubAdmin;
  private Boolean determinationsApi;
  private Map<String,List<String>> collections = null;

  private static final String REST_PATH = "/12.2.6/users";
}
