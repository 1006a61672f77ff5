/*
 * Builds an HTTP PUT that updates a user through the users service at /12.2.10/users. Setters or
 * fromUserData fill the fields, and fromUserData can follow setters because it merges collection
 * roles into those already held. createRequest then validates every field, writes them as one JSON
 * object through buildUserJSON into an in-memory buffer, and passes that buffer, the method, the
 * headers and the URL to the supplied builder. userType and status stay int codes and are turned
 * into their text names only when JSON is written or in toString.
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class RESTClientPutUser implements RESTClientRequest {
	/**
	 * Joined to location by HttpRESTClient.createRESTUrl in createRequest to form the request URL.
	 */
	private static final String REST_PATH = "/12.2.10/users";

	/** Location of the rest service */
	private String location;

	/** User name */
	private String userName;

	/** Unencrypted user password */
	private String password;

	/** Type of user account (0 = User, 1 = LocalAPIClient, 2 = APIClient) */
	private int userType = 0;

	/** Status of user account (0 = Enabled, 1 = Disabled) */
	private int status = 0;

	/** Email */
	private String email;

	/** Full name */
	private String fullName;

	/** Hub admin */
	private boolean hubAdmin = false;

	/** Determinations api */
	private boolean determinationsApi = false;

	/**
	 * List of collections specifying which collections the user is a member of, and
	 * what roles they have
	 */
	private Map<String, List<String>> collections = Collections.emptyMap();

	public void setLocation(String location) {
		this.location = location;
	}

	public void setUserName(String userName) {
		// A null user name throws NullPointerException here, but fromUserData can still leave
		// userName null, and createRequest then rejects it.
		this.userName = Objects.requireNonNull(userName);
	}

	public void setUserType(int userType) {
		this.userType = userType;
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
		// A null map throws NullPointerException. The map is stored as given, so later changes by
		// the caller show in the request, while fromUserData copies it before it adds anything.
		this.collections = Objects.requireNonNull(collections);
	}

	/**
	 * userName is always replaced, even by null. Every other scalar field is replaced only when
	 * the data holds a value, so a value set earlier by a setter survives a field the response
	 * left out.
	 */
	public void fromUserData(RESTClientUserData data) {
		this.userName = data.getUserName();
		if (data.getUserType() != null) {
			this.userType = data.getUserType();
		}
		if (data.getEmail() != null) {
			this.email = data.getEmail();
		}
		if (data.getFullName() != null) {
			this.fullName = data.getFullName();
		}
		if (data.getStatus() != null) {
			this.status = data.getStatus();
		}
		if (data.getHubAdmin() != null) {
			this.hubAdmin = data.getHubAdmin();
		}
		if (data.getDeterminationsApi() != null) {
			this.determinationsApi = data.getDeterminationsApi();
		}

		// Merge rule: roles for a collection not yet held are copied in, and roles for one already
		// held are appended after the existing ones, with repeats kept. Example: held {A=[r1]} and
		// data {A=[r2], B=[r3]} give {A=[r1, r2], B=[r3]}. A null or empty map in the data leaves
		// the field untouched.
		if (data.getCollections() != null && !data.getCollections().isEmpty()) {
			// The starting map may be the immutable empty map or the caller's map, so a HashMap of
			// this request's own is put in place before any put.
			this.collections = new HashMap<String, List<String>>(this.collections);

			for (Map.Entry<String, List<String>> entry : data.getCollections().entrySet()) {
				String collName = entry.getKey();
				List<String> permissions;
				if (!this.collections.containsKey(collName)) {
					// A null role list in the data makes this copy throw NullPointerException.
					permissions = new ArrayList<String>(entry.getValue());
				} else {
					permissions = new ArrayList<String>(this.collections.get(collName));
					permissions.addAll(entry.getValue());
				}

				this.collections.put(collName, permissions);
			}
		}
	}

	@Override
	public void createRequest(final HttpClientRequestBuilder builder) {
		// Validation runs before any JSON is written. It throws RESTClientValidationException
		// outside the try below, so these errors reach the caller unwrapped.
		if (userName == null) {
			throw new RESTClientValidationException("Username is required", "alias");
		}

		// An empty map is rejected, so every request sent names at least one collection.
		if (collections.isEmpty()) {
			throw new RESTClientValidationException("Collections map is required", "collections");
		}

		for (Map.Entry<String, List<String>> file : collections.entrySet()) {
			if (file.getKey() == null || file.getKey().length() == 0) {
				throw new RESTClientValidationException("Collection name is required", "name");
			}
			List<String> roles = file.getValue();
			if (roles == null) {
				throw new RESTClientValidationException("Collection role is required", "roles");
			}
			// Each role must match a Role display text. An empty role list passes, because the
			// loop has nothing to check.
			for (String role : roles) {
				if (Role.getRoleFromDisplayText(role) == null) {
					throw new RESTClientValidationException("Collection role is invalid", "roles");
				}
			}
		}

		// Validate status
		if (status != 0 && status != 1) {
			throw new RESTClientValidationException("User status is invalid", "status");
		}

		// Validate userType
		if (userType != 0 && userType != 2 && userType != 1) {
			throw new RESTClientValidationException("User type is invalid", "userType");
		}

		// Status and userType were checked above, so the converters in buildUserJSON cannot reach
		// their default branches on this path. Any exception from writing or from the builder
		// calls is wrapped in RESTClientException.
		try {
			ByteBufferOutputStream bbos = new ByteBufferOutputStream();
			// The try-with-resources closes the writer before the buffer is turned into a
			// ByteBuffer below, so the body is read only after all writing is done.
			try (JSONWriter writer = HttpRESTClient.createJSONWriter(bbos)) {
				buildUserJSON(writer);
			}
			ByteBuffer jsonData = bbos.toByteBuffer();

			// Prepare the http request with the JSON data
			builder.withMethod(HttpMethod.PUT);
			builder.withContentType(HttpContentType.JSON);
			builder.withHeader("Accept-Encoding", "gzip");
			builder.withInput(new ByteBufferInputStream(jsonData));
			builder.withLocation(HttpRESTClient.createRESTUrl(location, REST_PATH));
		} catch (Exception e) {
			throw new RESTClientException(e);
		}
	}

	/**
	 * Generates a JSON representation for a user object
	 * 
	 * @param writer JSON writer
	 * @throws JSONException on serialization exception
	 */
	private void buildUserJSON(JSONWriter writer) throws JSONException {
		// userName is always written, even when null. email, fullName and password are written
		// only when non-null, so a null value leaves its key out instead of sending a JSON null.
		// Collections go out as an array of {name, roles} objects in the map's own iteration
		// order.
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
		writer.key("userType").value(userTypeToString(userType));
		writer.key("status").value(statusToString(status));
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
	 * Converts a user type to its JSON string value
	 * 
	 * @param userType user type
	 * @return String
	 */
	private static String userTypeToString(int userType) throws IllegalArgumentException {
		// Inverse of RESTClientUserData.userTypeFromString: 0, 1 and 2 give User, LocalAPIClient
		// and APIClient, and any other code throws IllegalArgumentException.
		switch (userType) {
		case 0:
			return "User";
		case 1:
			return "LocalAPIClient";
		case 2:
			return "APIClient";
		default:
			throw new IllegalArgumentException("unknown user type " + userType);
		}
	}

	/**
	 * @param status User Status
	 * @return String
	 */
	private static String statusToString(int status) throws IllegalArgumentException {
		// 0 gives Enabled and 1 gives Disabled, matching RESTClientUserData.statusFromString. Any
		// other code throws IllegalArgumentException.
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
		// The password text never appears: a set password shows as asterisks and an unset one as
		// null.
		sb.append("', password='").append(password == null ? null : "********");
		sb.append("', userType=").append(userTypeToString(userType));
		// A status other than 0 or 1 is printed as its number, because statusToString would throw
		// on it.
		sb.append(", status=").append((status == 0 || status == 1) ? statusToString(status) : String.valueOf(status));
		sb.append(", email='").append(email);
		sb.append("', fullName='").append(fullName);
		sb.append("', hubAdmin=").append(hubAdmin);
		sb.append(", determinationsApi=").append(determinationsApi);
		sb.append(", collections=").append(collections);
		sb.append('}');
		return sb.toString();
	}
}
