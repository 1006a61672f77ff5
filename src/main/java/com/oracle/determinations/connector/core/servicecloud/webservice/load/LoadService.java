package com.oracle.determinations.connector.core.servicecloud.webservice.load;

import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.interview.engine.data.model.InterviewUserData;
import com.oracle.determinations.util.http.HttpResponse;
import com.oracle.determinations.connector.core.servicecloud.ConnectorContext;
import com.oracle.determinations.connector.core.servicecloud.exception.ServiceCloudConnectorError;
import com.oracle.determinations.connector.core.servicecloud.webservice.SoapUtilities;
import com.oracle.determinations.connector.core.servicecloud.webservice.load.model.QueryObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.LogManager;

public class LoadService {
	/**
	 * Column alias written into the reverse-lookup query and checked on its response.
	 */
	public static final String CONTACT_ID = "ContactID";

private static final Logger	logger	= LogManager.getLogger(LoadService.class);

	/**
	 * Populate an InterviewUserData with the given parameters, for the context's policy model.
	 */
	public static InterviewUserData loadData( ConnectorContext context, TransactionResult txResult )
	{
		return loadData( context, context.getRulebase(), txResult );
	}

	/**
	 * Populate an InterviewUserData with the given parameters.
	 * @param context		the ConnectorContext
	 * @param rulebase		the InterviewRulebase for the preinterview
	 * @param txResult		the TransactionResult to put errors on
	 * @return an InterviewUserData populated according to the query provided
	 */
	public static InterviewUserData loadData( ConnectorContext context, InterviewRulebase rulebase, TransactionResult txResult )
	{
		
		/* Maps the client's OPA input alias to the alias it got in its select from the query CSV in Service Cloud */
		HashMap<String, String> opaAttrToAlias = new HashMap<String, String>();
		SoapParser parser = new SoapParser(context, rulebase);
		SoapWriter writer = new SoapWriter(context, rulebase);
		InterviewUserData userData = null;
		try {

			List<QueryObject> queries = new LinkedList<QueryObject>();
			// writeSoap fills both opaAttrToAlias and queries; both are then passed to
			// parser.parse to match results back to attributes.
			String soapRequest = writer.writeSoap(opaAttrToAlias, queries);

			InputStream response = null;
			try {
				// With no queries no request is sent and an empty InterviewUserData is returned.
				if( queries.size() > 0) {
					try( HttpResponse connection = SoapUtilities.openConnAndWriteSoap(context, "QueryCSV", soapRequest) ) {
						if( connection.getResponseCode() == 200 ) {
							response = connection.getInputStream();
							userData = parser.parse(response, queries, opaAttrToAlias);
						} else if( connection.getResponseCode() == 500 ) {
							response = connection.getInputStream();
							// A 500 response carries a SOAP fault; parseError collects its
							// faultstring for the message.
							parser.errors.add(ResponseParser.parseError(response));
							throw new ServiceCloudConnectorError("OPA-RN-109", parser.getError());
						} else {
							throw new ServiceCloudConnectorError("OPA-RN-110", connection.getResponseCode() + " " + connection.getResponseMessage());
						}
					}
				}
			} finally {
				if (response != null)
					try {
						response.close();
					} catch (IOException ignored) { }
			}
		} catch (Exception e) {
			// Any failure, including a non-200 status, is passed to handleException with txResult
			// rather than thrown from here.
			SoapUtilities.handleException("Failed to load data from Service Cloud: ", logger, context.getRulebaseIdentifier(), txResult, e);
		} 
		// Never returns null; on failure callers get empty user data.
		return userData != null ? userData : new InterviewUserData();
	}
}
