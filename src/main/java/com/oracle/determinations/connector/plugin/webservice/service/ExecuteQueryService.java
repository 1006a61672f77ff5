package com.oracle.determinations.connector.plugin.webservice.service;

import com.oracle.determinations.connector.core.data.InputData;
import com.oracle.determinations.connector.core.mapping.EntityMapping;
import com.oracle.determinations.connector.core.mapping.OptimisedQuery;
import com.oracle.determinations.connector.core.webservice.exceptions.DataWriterException;
import com.oracle.determinations.connector.core.webservice.exceptions.InvalidDataException;
import com.oracle.determinations.connector.plugin.webservice.AdapterContext;
import com.oracle.determinations.connector.plugin.webservice.DataAdapterError;
import com.oracle.determinations.connector.plugin.webservice.InvalidDataServiceResponseError;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.util.http.HttpClientRequestBuilder;
import com.oracle.determinations.util.http.HttpResponse;
import com.oracle.determinations.util.xml.XMLWalkerException;

import java.io.IOException;
import java.io.InputStream;

import javax.net.ssl.SSLException;

/**
 * This class provides functionality for connecting to an external Web Service datasource to execute the specified query.
 * 
 */
public final class ExecuteQueryService {

    /**
     * Used both as the SOAP action and as the Operation in the timing log.
     */
    private static final String EXECUTE_QUERY_ACTION = "ExecuteQuery";

    private ExecuteQueryService() {}

    /**
     * This method executes the query to the configured web service end point.
     * <p>
     * If the data service reports an error or cannot be reached, a DataAdapterError will be thrown. If the response
     * contains invalid data, an {@link InvalidDataServiceResponseError} is thrown. 
     *
     * @param queryMapping Entity mapping to be used to execute query
     * @param optimisedQuery query whose expression is sent to the data service
     * @param context instance of the {@link AdapterContext} of this adapter
     * @param params parameters to be passed to query
     * @param session the Session instance to be passed to query
     * @return InputData object reoresenting the data returned from query
     */
    public static InputData executeQuery(EntityMapping queryMapping, OptimisedQuery optimisedQuery, AdapterContext context, Object[] params, Session session) {

        // SSLException is a subclass of IOException, so its catch must stay first.
        try {
            ServiceXmlHandler xmlHandler = XmlHandlerRegistry.getHandler(context);
            // Only the expression of the optimised query is sent. The mapping, params and session
            // go to the handler, which decides how they appear in the request.
            String soapRequest = xmlHandler.writeExecuteQueryRequest(context, optimisedQuery.getExpr(), queryMapping, params, session);
            HttpClientRequestBuilder builder = SoapUtilities.buildConnWithSOAP(context, EXECUTE_QUERY_ACTION, soapRequest);

            // Taken before build() sends the request, so the logged time excludes parsing of the
            // response body.
            final long start = System.currentTimeMillis();

            // Closed on every path, including the error throws.
            try (HttpResponse response = builder.build()) {
                // Get response code
                int responseCode = response.getResponseCode();
                // Uses CheckpointService's shared timing log and runs before the status check, so
                // failed calls are timed too.
                CheckpointService.logResonseTime(context.getVersionedRulebaseName(), xmlHandler.getVersion(), EXECUTE_QUERY_ACTION, context.getMapping().getDataSourceName(), System.currentTimeMillis() - start);

                // Check to see if the data service returned anything other than 200 (OK)
                if (responseCode != 200) {
                    // A 500 is expected to hold a SOAP fault, whose text is relayed. Other non-200
                    // codes report only the code and message.
                    if (responseCode == 500) {
                        InputStream responseStream = response.getInputStream();
                        // This 500 error indicates there was a failure on the service end point and the response fault
                        // is contained on the response. We need to relay this error text.
                        String error = SoapUtilities.parseError(responseStream);
                        // The data service generated an error. Tidy this up with called and throw appropriate
                        // error exception
                        throw new DataAdapterError("OPA-DATA-109", "Failed to load data from data service.\n" + error,
                                context.getVersionedRulebaseName());
                    }
                    // Reached only for non-200 codes other than 500.
                    throw new DataAdapterError("OPA-DATA-110",
                            responseCode + " " + response.getResponseMessage(), context.getVersionedRulebaseName());
                }
                InputStream responseStream = response.getInputStream();

                // Parsed against the session's rulebase. The stream is closed with the response
                // after this returns.
                return xmlHandler.parseExecuteQueryResponse(responseStream, session.getRulebase(), context.getVersionedRulebaseName());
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
            // Shares code OPA-DATA-108 with connection failures; only the message differs.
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
