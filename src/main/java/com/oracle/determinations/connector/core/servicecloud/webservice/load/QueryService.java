/*
 * Loads data for one entity mapping from Service Cloud. The query expression becomes one or more
 * ROQL queries, all written into a single QueryCSV SOAP request. TableDataParser reads the reply
 * into an InputData, one CSV table per query. Any failure becomes a ServiceCloudConnectorError, is
 * logged with the rulebase identifier, and is thrown to the caller.
 */
package com.oracle.determinations.connector.core.servicecloud.webservice.load;

import com.oracle.determinations.connector.core.data.InputData;
import com.oracle.determinations.connector.core.mapping.EntityMapping;
import com.oracle.determinations.connector.core.mapping.OptimisedQuery;
import com.oracle.determinations.connector.core.servicecloud.ConnectorContext;
import com.oracle.determinations.connector.core.servicecloud.exception.RNLoggingUtil;
import com.oracle.determinations.connector.core.servicecloud.exception.ServiceCloudConnectorError;
import com.oracle.determinations.connector.core.servicecloud.webservice.SoapUtilities;
import com.oracle.determinations.util.http.HttpResponse;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;
import com.oracle.determinations.util.xml.XMLWalkerException;

import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class QueryService {
    private static final Logger logger = LogManager.getLogger(QueryService.class);

	/**
	 * The same roqlQueries list goes both into the request and to the parser, so query order
	 * decides which CSV table in the reply each query is matched with.
	 */
	public static InputData executeQuery(ConnectorContext context, EntityMapping ent, OptimisedQuery optQuery, Object[] params) {
        try {
            List<ROQLQuery> roqlQueries = ROQLBuilder.buildTableQueryRequest(context, ent, optQuery.getExpr(), params);

            XMLStringBufferWriter xw = new XMLStringBufferWriter();
        	SoapUtilities.openSoapQuery(context, xw);
        	for (ROQLQuery q : roqlQueries)
                xw.writeString(q.toROQL());
            SoapUtilities.closeSoapQuery(xw);
        
            try(HttpResponse connection = SoapUtilities.openConnAndWriteSoap(context, "QueryCSV", xw.getContents())) {
                // A 500 gives OPA-RN-109 with the load-failure text and the parsed fault; other
                // non-200 codes give OPA-RN-110 with code and message.
                if (connection.getResponseCode() != 200) {
                    if (connection.getResponseCode() == 500) {
                        throw new ServiceCloudConnectorError("OPA-RN-109", "Failed to load data from RightNow. " + ResponseParser.parseError(connection.getInputStream()));
                    } else {
                        throw new ServiceCloudConnectorError("OPA-RN-110", connection.getResponseCode() + " " + connection.getResponseMessage());
                    }
                }
                
                return TableDataParser.parseData(connection.getInputStream(), context.getRulebase().getRulebase(), context.getConnectorMapping(), roqlQueries);
            }
        } catch (Exception e) {
            ServiceCloudConnectorError err;
            
            // Errors built above pass through unchanged. SSL problems become OPA-RN-111, XML walk
            // failures become OPA-RN-108 with a fixed text, and anything else becomes OPA-RN-108
            // with its own message; the cause is kept in the last three cases.
            if ((Object) e instanceof ServiceCloudConnectorError)
                err = (ServiceCloudConnectorError) (Object) e;
            else if (e instanceof SSLException)
                err = new ServiceCloudConnectorError("OPA-RN-111", e.getMessage(), e);
            else if (e instanceof XMLWalkerException)
                err = new ServiceCloudConnectorError("OPA-RN-108", "Error parsing response from Service Cloud", e);
            else
                err = new ServiceCloudConnectorError("OPA-RN-108", e.getMessage(), e);
            
            logger.error(RNLoggingUtil.getLoggableErrorMessage(err.getErrorCode(), err.getMessage(), context.getRulebaseIdentifier()));
            throw err;
        }
    }

	/**
	 * Runs the queries of one entity, one request per query, and returns the data of each in the
	 * order of the queries.
	 */
	public static List<InputData> executeBatchedQueries(ConnectorContext context, EntityMapping ent, List<OptimisedQuery> optQueries, List<Object[]> params) {
		// params is read at the same index as optQueries, so it needs at least as many entries;
		// the first query that throws ends the loop and discards earlier results.
		List<InputData> results = new ArrayList<InputData>(optQueries.size());
		for (int i = 0; i < optQueries.size(); i++)
			results.add(executeQuery(context, ent, optQueries.get(i), params.get(i)));
		return results;
	}
}
