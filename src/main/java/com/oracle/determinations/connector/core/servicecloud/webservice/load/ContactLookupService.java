/*
 * Looks up the contact ID for an agent-launched contact-context interview by querying the table
 * named in the global input relationship. lookupContactId checks its guards and has
 * writeLookupRequest wrap the SELECT from writeLookupQuery in a SOAP QueryCSV request. On HTTP 200
 * it passes the response to parseReverseLookupId, which reads the CSV result through
 * QueryCSVResponseParser and stores the single value on the context. On HTTP 500 it reads the SOAP
 * fault with ResponseParser.parseError.
 */
package com.oracle.determinations.connector.core.servicecloud.webservice.load;

import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.util.http.HttpResponse;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;
import com.oracle.determinations.util.xml.XMLWalker;
import com.oracle.determinations.connector.core.servicecloud.ConnectorContext;
import com.oracle.determinations.connector.core.servicecloud.exception.NoAssociatedContactError;
import com.oracle.determinations.connector.core.servicecloud.exception.ServiceCloudConnectorError;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.ConnectorMapping;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.HubRelationship;
import com.oracle.determinations.connector.core.servicecloud.utilities.MappingUtilities;
import com.oracle.determinations.connector.core.servicecloud.webservice.SoapUtilities;

import java.io.IOException;
import java.io.InputStream;

import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.LogManager;

public class ContactLookupService {

private static final Logger	logger	= LogManager.getLogger(ContactLookupService.class);

	/**
	 * Generate a soap request to execute a reverse lookup and set the result as the parsedContactId.
	 * @param context		the ConnectorContext
	 * @param txResult		the TransactionResult to put errors on
	 */
	public static void lookupContactId( ConnectorContext context, TransactionResult txResult ) {
		// The lookup is skipped if a parsed contact ID is already set. It is also skipped for
		// non-agent connections and when the input mapping or global input relationship is
		// missing.
		if( ((context.isAgentConnection() && context.getConnectorMapping().isContactContextInterview() 
				&& context.getConnectorMapping().getInputMapping() != null) 
				&& context.getGlobalInputRelationship() != null)
				&& context.getParsedContactId() == null ) {

			String soapRequest;
			try {
				// This guard matches the one in writeLookupRequest, so the request built here is
				// never null.
				soapRequest = writeLookupRequest(context);

				InputStream response = null;
				try {
					// Try-with-resources closes the connection. The finally block below closes the
					// response stream, even when an error is thrown after the stream was opened.
					try( HttpResponse connection = SoapUtilities.openConnAndWriteSoap(context, "QueryCSV", soapRequest) ) {
						
						if( connection.getResponseCode() == 200 ) {
							response = connection.getInputStream();
							context.setParsedContactId(parseReverseLookupId(response, context));
						} else if( connection.getResponseCode() == 500 ) {
							response = connection.getInputStream();
							ResponseParser parser = new ResponseParser();
							// The fault string goes into a ResponseParser so that getError returns
							// it with a trailing semicolon; fault text X becomes X;.
							parser.errors.add(ResponseParser.parseError(response));
							throw new ServiceCloudConnectorError("OPA-RN-109", parser.getError());
						} else {
							throw new ServiceCloudConnectorError("OPA-RN-110", connection.getResponseCode() + " " + connection.getResponseMessage());
						}
					}
				} finally {
					if (response != null)
						try {
							response.close();
						} catch (IOException ignored) { }
				}
			} catch (Exception e) {
				// Every failure ends here and is reported against txResult instead of being thrown
				// to the caller, including a bad reply, a missing contact or a non-numeric preseed
				// ID.
				SoapUtilities.handleException("Failed to reverse lookup contact data from RightNow: ", logger, context.getRulebaseIdentifier(), txResult, e);
			} 

		}
	}

	/**
	 * Builds the SOAP request for the reverse contact lookup using the query csv function
	 * @param context					the ConnectorContext to pull relationships off
	 * @return the SOAP request, or null if no reverse lookup applies
	 * @throws IOException
	 */
	private static String writeLookupRequest( ConnectorContext context ) throws IOException {
		
		if( ((context.isAgentConnection() && context.getConnectorMapping().isContactContextInterview() 
				&& context.getConnectorMapping().getInputMapping() != null) 
				&& context.getGlobalInputRelationship() != null)) {
			StringBuffer buffer = new StringBuffer();
		
			XMLStringBufferWriter writer = new XMLStringBufferWriter(buffer, false);
			SoapUtilities.openSoapQuery(context, writer);
			writeLookupQuery(context, writer);
			SoapUtilities.closeSoapQuery(writer);
		
			return buffer.toString();
		} else {
			return null;
		}
	}

	public static void writeLookupQuery( ConnectorContext context, XMLStringBufferWriter writer ) {
		ConnectorMapping connectorMapping = context.getConnectorMapping();
		HubRelationship inputRel = context.getGlobalInputRelationship();
		// With foreign key F, target table T whose primary key is TID, and preseed ID 42, this
		// writes SELECT F AS, then LoadService.CONTACT_ID, then FROM T WHERE TID = 42;. The
		// trimmed preseed ID is parsed as a long, so a non-numeric ID throws NumberFormatException
		// and never reaches the query.
		writer.writeString(String.format("SELECT %s AS %s FROM %s WHERE %s = %s;",
				inputRel.getForeignKeyField(),
				LoadService.CONTACT_ID,
				inputRel.getTargetTable(),
				MappingUtilities.getPK(connectorMapping, inputRel.getTargetTable() ),
				Long.parseLong(String.valueOf(context.getPreseedId()).trim())));
	}
	
	public static String parseReverseLookupId( InputStream response, ConnectorContext context ) {
		String contactId = null;
		try (XMLWalker walker = new XMLWalker(response);) {
			QueryCSVResponseParser.enterCSVTables(walker);
			String columnData = QueryCSVResponseParser.enterTableAndGetColumnNames(walker);
			// The single returned column must be named ContactID; any other column list is treated
			// as a malformed query.
			if( !columnData.equals("ContactID") ) {
				throw new ServiceCloudConnectorError("OPA-RN-108", "Reverse lookup query not written properly");
			}
			int rows = 0;
			while( walker.enterElement("Row") ) {
				String rowData = walker.getString();
				// This check runs before a second Row is read, so more than one matching contact
				// fails at once.
				if( rows >= 1 ) {
					throw new ServiceCloudConnectorError("OPA-RN-108", "Multiple Contact instances found for chosen input relationship");
				}
				// An empty first row leaves rows at 0, which makes the check below throw
				// NoAssociatedContactError.
				if( rowData == null || rowData.isEmpty() ) {
					break;
				} else {
					// A comma means the row holds more than one field.
					if( rowData.contains(",") ) {
						throw new ServiceCloudConnectorError("OPA-RN-108", "Reverse lookup query not written properly");
					} else {
						contactId = rowData;
						context.setParsedContactId(rowData);
					}
					walker.leaveElement();
					rows++;
				}
			}
			// No rows means no contact is linked to the preseeded record.
			if( rows == 0 ) {
				throw new NoAssociatedContactError(context);
			}
		} 
		
		return contactId;
	}
}
