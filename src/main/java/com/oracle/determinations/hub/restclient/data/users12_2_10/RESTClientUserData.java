/*
 * Holds one user as read from a JSON response of the users service. Every field stays null when
 * its key is absent, which lets the POST and PUT request classes tell unset values from set ones
 * in fromUserData. parseResponse takes a whole HTTP response: a successful JSON reply is streamed
 * through parseUser, which hands the collections array to parseCollectionsArray and each element
 * to parseCollectionObject, while an error reply fills errorData instead. The nested Factory reads
 * a user object from a reader already positioned on it. Text names for userType and status are
 * turned back into the same int codes the request classes write.
 */
package com.oracle.determinations.hub.restclient.data.users12_2_10;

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

/**
 * User data
 **/
public final class RESTClientUserData implements RESTClientResponse {

	/**
	 * User name
	 */
	private String userName;

	/**
	 * User type
	 */
	private Integer userType;

	/**
	 * User email
	 */
	private String email;

	/**
	 * User full name
	 */
	private String fullName;

	/**
	 * Status
	 */
	private Integer status;

	/**
	 * Hub admin flag
	 */
	private Boolean hubAdmin;

	/**
	 * Determinations api flag
	 */
	private Boolean determinationsApi;

	/**
	 * List of collections specifying which collections the user is a member of, and
	 * what roles they have
	 */
	private Map<String, List<String>> collections;

	/**
	 * Error data
	 */
	private RESTClientErrorData errorData;

	public boolean isError() {
		// True only when parseResponse met an error response code. In that case no user fields are
		// read.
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
	public void parseResponse(final HttpResponse response) throws RESTClientException {
		try {
			// Check response code and content type
			String contentType = response.getHeader("Content-Type");

			// There are three outcomes. A success code with a Content-Type starting
			// application/json is parsed as a user. Otherwise, an error code is parsed into
			// errorData. Any other response, such as a success without JSON content, leaves every
			// field null and isError false.
			if (HttpRESTClient.isSuccessCode(response.getResponseCode())
					&& contentType != null && contentType.startsWith("application/json")) {

				JSONLimitStreamReader reader = HttpRESTClient.createJSONStream(response);
				// The body must be exactly one object. DOCUMENT and OBJECT are asserted before
				// parseUser and END_DOCUMENT after it, so the reader must reach the document's end
				// as soon as the object closes.
				reader.assertNextState(JSONStreamReader.ParseState.DOCUMENT);
				reader.assertNextState(JSONStreamReader.ParseState.OBJECT);
				parseUser(reader);
				reader.assertNextState(JSONStreamReader.ParseState.END_DOCUMENT);
			} else if (HttpRESTClient.isErrorCode(response.getResponseCode())) {
				this.errorData = new RESTClientErrorData();
				this.errorData.parseResponse(response);
			}
		} catch (IOException e) {
			// Only IOException is wrapped here. RESTClientException thrown while parsing passes
			// through as it is.
			throw new RESTClientException(e);
		}
	}

	private void parseUser(final JSONLimitStreamReader reader) {
		// Precondition: the reader is on the object's start. Each pass of the loop reads one key,
		// the loop stops at the first state that is not KEY, and that state must then be
		// END_OBJECT.
		reader.assertCurrentState(JSONStreamReader.ParseState.OBJECT);

		while (reader.nextState() == JSONStreamReader.ParseState.KEY) {
			String key = reader.nextKey();

			switch (key) {
			case "userName":
				reader.assertNextState(JSONStreamReader.ParseState.VALUE);
				this.userName = reader.nextStringValue();
				break;
			case "userType":
				reader.assertNextState(JSONStreamReader.ParseState.VALUE);
				// The name is converted to its code here, so an unknown type fails the whole parse
				// instead of being stored.
				this.userType = userTypeFromString(reader.nextStringValue());
				break;
			case "email":
				reader.assertNextState(JSONStreamReader.ParseState.VALUE);
				this.email = reader.nextStringValue();
				break;
			case "fullName":
				reader.assertNextState(JSONStreamReader.ParseState.VALUE);
				this.fullName = reader.nextStringValue();
				break;
			case "status":
				reader.assertNextState(JSONStreamReader.ParseState.VALUE);
				this.status = statusFromString(reader.nextStringValue());
				break;
			case "hubAdmin":
				reader.assertNextState(JSONStreamReader.ParseState.VALUE);
				this.hubAdmin = reader.nextBooleanValue();
				break;
			case "determinationsApi":
				reader.assertNextState(JSONStreamReader.ParseState.VALUE);
				this.determinationsApi = reader.nextBooleanValue();
				break;
			case "collections":
				reader.assertNextState(JSONStreamReader.ParseState.ARRAY);
				this.collections = parseCollectionsArray(reader);
				break;
			case "links": {
				// links is accepted, but its whole array is skipped without being read.
				reader.assertNextState(JSONStreamReader.ParseState.ARRAY);
				// Skip
				reader.skipToEndStructure();
				break;
			}
			default:
				// Any key not listed above fails the whole parse, so a new property in the
				// response must be given a case here.
				throw new RESTClientException("Unexpected property '" + key + "' in response object");
			}
		}

		reader.assertCurrentState(JSONStreamReader.ParseState.END_OBJECT);
	}

	/**
	 * Parse the collections array
	 *
	 * @param reader json reader
	 * @return map of collection names to their roles
	 */
	public static Map<String, List<String>> parseCollectionsArray(final JSONLimitStreamReader reader) {

		// Called with the reader on ARRAY. It reads objects until the state is no longer OBJECT
		// and then requires END_ARRAY, so an element that is not an object fails. An empty array
		// gives an empty map, not null.
		reader.assertCurrentState(JSONStreamReader.ParseState.ARRAY);

		Map<String, List<String>> collections = new HashMap<String, List<String>>();

		// Read a series of object elements
		while (reader.nextState() == JSONStreamReader.ParseState.OBJECT) {
			parseCollectionObject(collections, reader);
		}

		reader.assertCurrentState(JSONStreamReader.ParseState.END_ARRAY);

		return collections;
	}

	/**
	 * Parse a single collection object and add it to the map
	 * 
	 * @param collections map the collection is added to
	 * @param reader json reader
	 */
	private static void parseCollectionObject(Map<String, List<String>> collections,
			final JSONLimitStreamReader reader) {
		// Both start null, so a key missing from the object is caught after the loop.
		String name = null;
		List<String> roles = null;

		reader.assertCurrentState(JSONStreamReader.ParseState.OBJECT);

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
		}
		if (roles == null) {
			throw new RESTClientException("Collection roles not specified");
		}
		// A name repeated across objects fails the parse, so roles are never overwritten or
		// merged.
		if (collections.containsKey(name)) {
			throw new RESTClientException("Collection name is duplicated");
		}
		reader.assertCurrentState(JSONStreamReader.ParseState.END_OBJECT);

		collections.put(name, roles);
	}

	/**
	 * Converts a string to a user type code
	 * 
	 * @param userTypeStr String
	 * @return user type
	 * @throws RESTClientException For invalid user types
	 */
	private static int userTypeFromString(String userTypeStr) throws RESTClientException {
		// Inverse of the request classes' userTypeToString: User, LocalAPIClient and APIClient
		// give 0, 1 and 2, and any other text throws RESTClientException.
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
	 * Converts a user type to its JSON string value
	 * 
	 * @param userType user type
	 * @return String
	 * @throws RESTClientException For invalid user types
	 */
	private static String userTypeToString(Integer userType) throws RESTClientException {
		// Used only by toString, where an absent userType prints as the text null.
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
	 * Converts a string to a user status code
	 *
	 * @param status String
	 * @return user status
	 */
	private static int statusFromString(String status) throws RESTClientException {
		// Enabled gives 0 and Disabled gives 1, the same codes the request classes write. Other
		// text throws RESTClientException.
		switch (status) {
		case "Enabled":
			return 0;
		case "Disabled":
			return 1;
		default:
			throw new RESTClientException("Invalid status value");
		}
	}

	/**
	 * Converts a user status to its JSON string value
	 *
	 * @param status user status
	 * @return String
	 */
	private static String statusToString(Integer status) throws RESTClientException {
		// Used only by toString, where an absent status prints as the text null.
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

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("RESTClientUserData { ");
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

	// =================================================================
	// Factory
	// =================================================================

	/**
	 * Factory for creating user instances
	 **/
	public static final class Factory implements RESTClientDataFactory<RESTClientUserData> {

		@Override
		public RESTClientUserData parseData(final JSONLimitStreamReader reader) {
			RESTClientUserData data = new RESTClientUserData();
			// Unlike parseResponse, this checks no DOCUMENT or END_DOCUMENT state. The reader must
			// already be on the user's OBJECT, and it is left on that object's END_OBJECT so the
			// caller can go on reading.
			data.parseUser(reader);
			return data;
		}
	}
}
