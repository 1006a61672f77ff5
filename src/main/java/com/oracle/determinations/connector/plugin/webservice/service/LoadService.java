package com.oracle.determinations.connector.plugin.webservice.service;

import com.oracle.determinations.connector.core.data.InputData;
import com.oracle.determinations.connector.core.webservice.exceptions.DataWriterException;
import com.oracle.determinations.connector.core.webservice.exceptions.InvalidDataException;
import com.oracle.determinations.connector.plugin.webservice.AdapterContext;
import com.oracle.determinations.connector.plugin.webservice.DataAdapterError;
import com.oracle.determinations.connector.plugin.webservice.InvalidDataServiceResponseError;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.util.http.HttpClientRequestBuilder;
import com.oracle.determinations.util.http.HttpResponse;
import com.oracle.determinations.util.xml.XMLWalkerException;

import java.io.IOException;
import java.io.InputStream;

import javax.net.ssl.SSLException;

/**
 * This class provides functionality for connecting to an external Web Service adapter
 * and then loading data from the web service. 
 */
public class LoadService {

	/**
	 * Only static helpers; never instantiated.
	 */
	private LoadService() {
	}

	/**
	 * This method loads session data from the configured web service end point.
	 * <p>
	 * If the data service reports an error or cannot be reached, a DataAdapterError will be thrown. If the response
	 * contains invalid data, an {@link InvalidDataServiceResponseError} is thrown. 
	 *
	 * @param context {@link AdapterContext} used when opening connection to a datasource.
	 * @param session The {@link InterviewSession} representing the session to load data for.
	 * @return an {@link InputData} object representing the data loaded, or null if no load request is required.
	 */
	public static InputData loadData(AdapterContext context, InterviewSession session) {
		// SSLException is a subclass of IOException, so its catch must come first.
		try {
			ServiceXmlHandler xmlHandler = XmlHandlerRegistry.getHandler(context);
			// When the handler reports that no load is needed, null is returned before any request
			// is made. No HTTP call is sent and no timing is logged, so callers must handle null.
			if (!xmlHandler.isLoadRequestRequired(context)) {
				return null;
			}
			String soapRequest = xmlHandler.writeLoadRequest(context, session);
			// "Load" is both the SOAP action and the Operation in the timing log.
			HttpClientRequestBuilder builder = SoapUtilities.buildConnWithSOAP(context, "Load", soapRequest);

			// Taken before build() sends the request, so the logged time excludes parsing of the
			// body.
			final long start = System.currentTimeMillis();

			// The response is closed on every path, including the error throws.
			try (HttpResponse response = builder.build()) {
				int responseCode = response.getResponseCode();
				// Logged before the status check, so failed loads are timed too.
				CheckpointService.logResonseTime(context.getVersionedRulebaseName(), xmlHandler.getVersion(), "Load", context.getMapping().getDataSourceName(), System.currentTimeMillis() - start);

				if (responseCode != 200) {
					// A 500 is expected to carry a SOAP fault whose text is relayed. Other non-200
					// codes report only the code and message.
					if (responseCode == 500) {
						InputStream responseStream = response.getInputStream();
						// This 500 error indicates there was a failure on the service end point and the response fault
						// is contained on the response. We need to relay this error text.
						String error = SoapUtilities.parseError(responseStream);
						// The web service generated an error. Tidy this up with called and throw appropriate
						// error exception
						throw new DataAdapterError("OPA-DATA-109", "Failed to load data from data service.\n" + error,
								context.getVersionedRulebaseName());

					}
					// Reached only for non-200 codes other than 500.
					throw new DataAdapterError("OPA-DATA-110",
							responseCode + " " + response.getResponseMessage(),
							context.getVersionedRulebaseName());
				}
				InputStream responseStream = response.getInputStream();

				// Parsed against the underlying rulebase of the interview session.
				return xmlHandler.parseLoadResponse(responseStream, session.getRulebase().getRulebase());
			}

		} catch (SSLException e) {
			// something went wrong with SSL
			throw new DataAdapterError("OPA-DATA-111", e.getMessage(),
					context.getVersionedRulebaseName(), e);
		} catch (IOException e) {
			// Connection to the data service is probably down
			throw new DataAdapterError("OPA-DATA-108", e.getMessage(),
					context.getVersionedRulebaseName(), e);
		} catch (DataWriterException e) {
			throw new DataAdapterError("OPA-DATA-108", "Error writing request to data service",
					context.getVersionedRulebaseName(), e);
		} catch (XMLWalkerException e) {
			throw new DataAdapterError("OPA-DATA-108", "Error parsing response from data service",
					context.getVersionedRulebaseName(), e);
		} catch (InvalidDataException e) {
			throw new InvalidDataServiceResponseError(e.getMessage(), context.getVersionedRulebaseName(), e);
		}
	}
}
