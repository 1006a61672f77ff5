/*
 * Checks that a CX Integration cloud service is reachable. checkService builds an HTTP client with
 * basic authorization from the service's user and decoded password. One resource object serves as
 * both request builder and response parser for a GET on /integration/v1 under the service URL.
 * parseResponse validates the JSON shape of a success body, stores error data on error codes, and
 * wraps failures in RESTClientException. performCheckService turns send failures and stored error
 * data into a logged OPA-RN-4 failure and a DataServiceAccessException. Metadata itself comes from
 * the parent's fixed stub.
 */
package com.oracle.determinations.hub.integration;

import com.oracle.determinations.hub.exception.DataServiceAccessException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.io.ConnectionStatusLogWriter;
import com.oracle.determinations.hub.model.DataService;
import com.oracle.determinations.hub.model.DataServiceType;
import com.oracle.determinations.util.http.HttpClientRequestBuilder;
import com.oracle.determinations.util.http.HttpContentType;
import com.oracle.determinations.util.http.HttpMethod;
import com.oracle.determinations.util.http.HttpResponse;
import com.oracle.determinations.util.json.stream.JSONLimitStreamReader;
import com.oracle.determinations.util.json.stream.JSONStreamReader.ParseState;
import com.oracle.determinations.web.restclient.HttpRESTClient;
import com.oracle.determinations.web.restclient.RESTClientException;
import com.oracle.determinations.web.restclient.RESTClientRequest;
import com.oracle.determinations.web.restclient.RESTClientResponse;
import com.oracle.determinations.web.restclient.authorization.RESTBasicAuthorization;
import com.oracle.determinations.web.restclient.data.RESTClientErrorData;

import java.io.IOException;
import java.net.UnknownHostException;

/**
 * The MetaDataFactory responsible for CX Integration cloud services.
 * As these services do not have metadata APIs, we will construct
 * metadata as we need it.
 *
 */
public class IntegrationCloudMetadataFactory extends GenericIntegrationProtocolMetaDataFactory {

	@Override
	public boolean builds(DataServiceType dataServiceType) {
		// Only INTEGRATION_CLOUD matches; a null type returns false.
		return DataServiceType.INTEGRATION_CLOUD == dataServiceType;
	}

	/**
	 * Performs the service access check.
	 *
	 * @param url The URL of the service being checked.
	 * @param client The HTTP client to use to make the request.
	 * @param resource The REST resource that builds the request and parses the response.
	 * @param statusLogWriter The status log writer to log any status messages.
	 * @return TRUE.
	 */
	static boolean performCheckService(final String url, final HttpRESTClient client, RESTIntegrationAPIResource resource, final ConnectionStatusLogWriter statusLogWriter) {

		try {

			// The resource is passed twice because it both builds the request and parses the
			// response.
			client.send(resource, resource);

		}catch (final IOException ex){

			final String error = "An error occurred sending the request to url '" + url + "'. Error was: " + ex.getMessage();
			statusLogWriter.logFailure("OPA-RN-4", error);
			throw new DataServiceAccessException(error, ex);

		}catch (final RESTClientException ex) {

			statusLogWriter.logFailure("OPA-RN-4", ex.getMessage());
			throw new DataServiceAccessException(ex.getMessage(), ex);

		}

		// This branch is reached when sending succeeded but parseResponse stored error data
		// because the HTTP status was an error code. A status that is neither success nor error
		// leaves errorData null, so the check passes.
		if (resource.isError()){

			final RESTClientErrorData errorData = resource.getErrorData();
			final String error = "An error occurred sending the request to url '" + url + "'. Error was: " + errorData.getTitle();
			statusLogWriter.logFailure("OPA-RN-4", error);
			throw new DataServiceAccessException(error);

		}

		// Every failure path throws, so a return from this method is always true.
		return true;

	}

	@Override
	public boolean checkService(DataService dataService, ConnectionStatusLogWriter statusLogWriter, int serviceFlag)
		throws HubRuntimeException, DataServiceAccessException {

		// This null check must come before builds, because getType is called on the service.
		if (dataService == null) {
			throw new DataServiceAccessException("dataService cannot be null");
		}
		// Other service types get false without any network call.
		if (!builds(dataService.getType()))
			return false;

		HttpRESTClient client = new HttpRESTClient();
		try {
			client.setAuthorization(new RESTBasicAuthorization(dataService.getServiceUser(),
					(dataService.getDecodedServicePassword())));
		} catch (HubRuntimeException e) {
			// A failure to decode the stored credentials is reported as an access failure before
			// any request is built.
			throw new DataServiceAccessException("Error decoding service user details", e);
		}
		RESTIntegrationAPIResource resource = new RESTIntegrationAPIResource(dataService.getUrl());

		return IntegrationCloudMetadataFactory.performCheckService(dataService.getUrl(), client, resource, statusLogWriter);

	}

	/**
	 * The REST resource that handles making the service request.
	 *
	 */
	static class RESTIntegrationAPIResource implements RESTClientRequest, RESTClientResponse {

		private static final String PATH = "/integration/v1";

		private final String baseURL;
		/**
		 * Set only by parseResponse on an error status code; null means no error response has been
		 * seen.
		 */
		private RESTClientErrorData errorData = null;

		RESTIntegrationAPIResource(final String baseURL) {
			this.baseURL = baseURL;
		}

		public boolean isError() {
			return errorData != null;
		}

		public RESTClientErrorData getErrorData() {
			return this.errorData;
		}

		@Override
		public void createRequest(final HttpClientRequestBuilder builder) {
			try {
				builder.withMethod(HttpMethod.GET);
				builder.withContentType(HttpContentType.JSON);
				builder.withHeader("Accept-Encoding", "gzip");
				builder.withLocation(HttpRESTClient.createRESTUrl(this.baseURL, PATH));
			}catch (final IOException ex){
				// A URL-building IOException is rethrown unchecked, so it reaches
				// performCheckService's RESTClientException handler.
				throw new RESTClientException(ex);
			}

		}

		@Override
		public void parseResponse(final HttpResponse response) {

			try {

				final int responseCode = response.getResponseCode();

				if (HttpRESTClient.isSuccessCode(responseCode)) {

					final JSONLimitStreamReader reader = HttpRESTClient.createJSONStream(response);

					reader.assertNextState(ParseState.DOCUMENT);
					reader.assertNextState(ParseState.OBJECT);

					// The loop ends at the first state that is not a key, which is expected to be
					// the end of the object. Only these four keys are accepted, and any other key
					// fails the whole check. Values are read and discarded, so only the shape of
					// the body is validated.
					while(reader.nextState() == ParseState.KEY){
						final String key = reader.nextKey();
						switch(key){
						case "isLatestFlag":
							reader.assertNextState(ParseState.VALUE);
							reader.nextBooleanValue();
							break;
						case "lifeCycle":
							reader.assertNextState(ParseState.VALUE);
							reader.nextStringValue();
							break;
						case "version":
							reader.assertNextState(ParseState.VALUE);
							reader.nextStringValue();
							break;
						case "links":
							reader.assertNextState(ParseState.ARRAY);
							// The links array is skipped without being read.
							reader.skipToEndStructure();
							break;
						default:
							throw new RESTClientException("Unexpected property type '" + key + "' in response object");
						}
					}

					// Anything after the top-level object other than the end of the document fails
					// the check.
					reader.assertNextState(ParseState.END_DOCUMENT);

				}else if (HttpRESTClient.isErrorCode(responseCode)){

					this.errorData = new RESTClientErrorData();
					this.errorData.parseResponse(response);

				}

			}catch(final UnknownHostException ex) {
				// This branch has to come before the IOException branch, which would otherwise
				// catch the exception, so that Unknown Host appears in the message.
				throw new RESTClientException("An error occurred sending the request to url '" + this.baseURL + "'. Error was: Unknown Host " + ex.getMessage(), ex);
			}catch(final IOException | RESTClientException ex){

				// A RESTClientException thrown from the switch is also rewrapped here with the URL
				// prefixed.
				final String error = "An error occurred sending the request to url '" + this.baseURL + "'. Error was: " + ex.getMessage();
				throw new RESTClientException(error , ex);

			}catch(final Exception ex){

				// Any other exception gets a generic message, with the original kept as the cause.
				final String error = "An unexpected error occurred sending the request to url '" + this.baseURL + "'.";
				throw new RESTClientException(error, ex);

			}

		}

	}

}
