package com.oracle.determinations.connector.plugin.webservice.service;

import com.oracle.determinations.connector.core.webservice.exceptions.DataWriterException;
import com.oracle.determinations.connector.core.webservice.exceptions.InvalidDataException;
import com.oracle.determinations.connector.plugin.webservice.AdapterContext;
import com.oracle.determinations.connector.plugin.webservice.DataAdapterError;
import com.oracle.determinations.connector.plugin.webservice.InvalidDataServiceResponseError;
import com.oracle.determinations.connector.plugin.webservice.WebServiceConnector;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.util.http.HttpClientRequestBuilder;
import com.oracle.determinations.util.http.HttpResponse;
import com.oracle.determinations.util.xml.XMLWalkerException;

import java.io.IOException;
import java.io.InputStream;

import javax.net.ssl.SSLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class provides functionality for connecting to an external Web Service adapter, then saving and loading
 * of checkpoint data to and from the web service. 
 * 
 */
public final class CheckpointService {

	/**
	 * Named after WebServiceConnector, so timing output from all four services goes to that
	 * connector's logger category, not to this class.
	 */
	private static final Logger performanceLogger = LogManager.getLogger(WebServiceConnector.class);

	/**
	 * Each action name is used both as the SOAP action and as the Operation field of the timing
	 * log.
	 */
	private static final String SET_CHECKPOINT_ACTION = "SetCheckpoint";
	private static final String GET_CHECKPOINT_ACTION = "GetCheckpoint";

	/**
	 * Only static helpers; never instantiated.
	 */
	private CheckpointService() {
	}

	/**
	 * This method saves session data to the configured web service end point.
	 * <p>
	 * If the data service reports an error or cannot be reached, a DataAdapterError will be thrown. If the response
	 * contains invalid data, an {@link InvalidDataServiceResponseError} is thrown. 
	 *
	 * @param context {@link AdapterContext} used when opening connection.
	 * @param sessionSnapshot The session snapshot to save to web service.
	 * @return The {@link TransactionResult} of the save operation.
	 */
	public static TransactionResult setCheckpoint(AdapterContext context, byte[] sessionSnapshot) {
		// SSLException extends IOException, so its catch must stay ahead of the IOException one or
		// it would not compile.
		try {
			// The handler is chosen per context, so request and response formats follow the
			// version that handler reports.
			ServiceXmlHandler xmlHandler = XmlHandlerRegistry.getHandler(context);
			String soapRequest = xmlHandler.writeSetCheckpointRequest(context, sessionSnapshot);
			HttpClientRequestBuilder builder = SoapUtilities.buildConnWithSOAP(context, SET_CHECKPOINT_ACTION, soapRequest);

			// The start time is taken before build(), which sends the request. The logged time
			// covers the round trip up to the status code, not the parsing of the body.
			final long start = System.currentTimeMillis();
			
			// try-with-resources closes the response on every path, including the error throws
			// below and after parsing returns.
			try (HttpResponse response = builder.build()) {
				int responseCode = response.getResponseCode();
				// Logged before the status check, so failed calls are timed too. An IOException
				// from build() skips the log.
				logResonseTime(context.getVersionedRulebaseName(), xmlHandler.getVersion(), SET_CHECKPOINT_ACTION, context.getMapping().getDataSourceName(), System.currentTimeMillis() - start);

				if (responseCode != 200) {
					// A 500 is expected to carry a SOAP fault in its body, and the fault text is
					// relayed in the error. Any other non-200 status is reported only by its code
					// and message.
					if (responseCode == 500) {
						InputStream responseStream = response.getInputStream();
						// This 500 error indicates there was a failure on the service end point and
						// the response fault
						// is contained on the response. We need to relay this error text.
						String error = SoapUtilities.parseError(responseStream);
						// The data service generated an error. Tidy this up with called and throw
						// appropriate
						// error exception
						throw new DataAdapterError("OPA-DATA-109",
								"Failed to save session data to the data service.\n" + error,
								context.getVersionedRulebaseName());

					}
					// Reached only for non-200 codes other than 500, giving a message such as "404
					// Not Found".
					throw new DataAdapterError("OPA-DATA-110",
							responseCode + " " + response.getResponseMessage(),
							context.getVersionedRulebaseName());
				}
				// The body is parsed as a normal response only after a 200.
				InputStream responseStream = response.getInputStream();

				return xmlHandler.parseSetCheckpointResponse(responseStream, context);
			}
		} catch (SSLException e) {
			// something went wrong with SSL
			throw new DataAdapterError("OPA-DATA-111", e.getMessage(),
					context.getVersionedRulebaseName(), e);
		} catch (IOException e) {
			// Connection to the data service is probably down
			throw new DataAdapterError("OPA-DATA-108",
					e.getMessage(), context.getVersionedRulebaseName(), e);
		} catch (DataWriterException e) {
			// Request-writing and response-parsing failures share code OPA-DATA-108 with
			// connection failures and differ only in the message.
			throw new DataAdapterError("OPA-DATA-108",
					"Error writing request to data service", context.getVersionedRulebaseName(), e);
		} catch (XMLWalkerException e) {
			throw new DataAdapterError("OPA-DATA-108",
					"Error parsing response from data service", context.getVersionedRulebaseName(), e);
		} catch (InvalidDataException e) {
			// Invalid content in a response maps to its own error type and keeps the handler's
			// message.
			throw new InvalidDataServiceResponseError(e.getMessage(), context.getVersionedRulebaseName(), e);
		}
	}

	/**
	 * This method loads checkpointed data from the configured web service end
	 * point.
	 * <p>
	 * If the data service reports an error or cannot be reached, a DataAdapterError will be thrown. If the response
	 * contains invalid data, an {@link InvalidDataServiceResponseError} is thrown. 
	 *
	 * @param context {@link AdapterContext} used when opening connection.
	 * @param result The {@link TransactionResult} of the checkpoint save operation.
	 * @return The session snapshot data.
	 */
	public static byte[] getCheckpoint(AdapterContext context, TransactionResult result) {

		// The result from the earlier save goes only to the response parser. The request is built
		// from the context alone.
		try {
			ServiceXmlHandler xmlHandler = XmlHandlerRegistry.getHandler(context);
			String soapRequest = xmlHandler.writeGetCheckpointRequest(context);
			HttpClientRequestBuilder builder = SoapUtilities.buildConnWithSOAP(context, GET_CHECKPOINT_ACTION, soapRequest);

			final long start = System.currentTimeMillis();
				
			try (HttpResponse response = builder.build()) {
				int responseCode = response.getResponseCode();
				logResonseTime(context.getVersionedRulebaseName(), xmlHandler.getVersion(), GET_CHECKPOINT_ACTION, context.getMapping().getDataSourceName(), System.currentTimeMillis() - start);

				if (responseCode != 200) {
					if (responseCode == 500) {
						InputStream responseStream = response.getInputStream();
						// This 500 error indicates there was a failure on the service end point and the response fault
						// is contained on the response. We need to relay this error text.
						String error = SoapUtilities.parseError(responseStream);
						// The data service generated an error. Tidy this up with called and throw appropriate
						// error exception
						throw new DataAdapterError("OPA-DATA-109", "Failed to load session data from data service.\n" + error,
								context.getVersionedRulebaseName());

					}
					throw new DataAdapterError("OPA-DATA-110",
							responseCode + " " + response.getResponseMessage(),
							context.getVersionedRulebaseName());
				}
				InputStream responseStream = response.getInputStream();

				return xmlHandler.parseGetCheckpointResponse(responseStream, context, result);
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
			throw new DataAdapterError("OPA-DATA-108",
					"Error writing request to data service", context.getVersionedRulebaseName(), e);
		} catch (XMLWalkerException e) {
			throw new DataAdapterError("OPA-DATA-108",
					"Error parsing response from data service", context.getVersionedRulebaseName(), e);
		} catch (InvalidDataException e) {
			throw new InvalidDataServiceResponseError(e.getMessage(), context.getVersionedRulebaseName(), e);
		}
	}

	/**
	 * Shared by the other services in this package. The message is built only when debug is
	 * enabled, so it costs nothing otherwise. lapsedTime is in milliseconds, so 250 prints "Time:
	 * 250".
	 */
	static void logResonseTime(String rulebaseId, String wscVersion, String operationType, String dsName, long lapsedTime) {
		if (CheckpointService.performanceLogger.isDebugEnabled()) {
			StringBuffer sb = new StringBuffer().append("Policy Model: ").append(rulebaseId) //
					.append('\n').append("Connection: ").append(dsName) //
					.append('\n').append("Operation: ").append(operationType) //
					.append('\n').append("Connector Version: ").append(wscVersion) //
					.append('\n').append("Type: ").append("connector response time") //
					.append('\n').append("Time: ").append(lapsedTime) //
					.append('\n');

			CheckpointService.performanceLogger.debug(sb.toString());
		}
	}
}
