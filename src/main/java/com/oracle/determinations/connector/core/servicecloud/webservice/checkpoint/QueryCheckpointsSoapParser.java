/*
 * Parses a SOAP QueryCSV response into a checkpoint identifier made of an object ID and a file ID.
 * When the context is an agent connection without a known agent ID, the response must first hold
 * an Account table with exactly one AccountID row, and that value is stored on the context before
 * the checkpoint table is read. The checkpoint table must be one of two accepted tables with
 * exactly the object and file ID columns. An empty Rows element yields null, and more than one row
 * is an error.
 */
package com.oracle.determinations.connector.core.servicecloud.webservice.checkpoint;

import com.oracle.determinations.util.xml.XMLWalker;
import com.oracle.determinations.connector.core.servicecloud.ConnectorContext;
import com.oracle.determinations.connector.core.servicecloud.exception.MissingAgentAuthenticationError;
import com.oracle.determinations.connector.core.servicecloud.exception.ServiceCloudConnectorError;
import com.oracle.determinations.connector.core.servicecloud.webservice.load.CSVParser;
import com.oracle.determinations.connector.core.servicecloud.webservice.load.QueryCSVResponseParser;

import java.io.InputStream;
import java.util.HashMap;

public class QueryCheckpointsSoapParser extends QueryCSVResponseParser {

	public static CheckpointService.CheckpointIdentifier parseResponse(ConnectorContext context, InputStream inStream) {

		// Decided before walking because it fixes which tables the response must contain: when
		// true, an Account table has to come ahead of the checkpoint table.
		boolean queryAgentId = context.isAgentConnection() && !context.hasAgentId();

		// Try-with-resources closes the walker on every return and on any thrown error.
		try (XMLWalker walker = new XMLWalker(inStream)) {

			enterCSVTables(walker);

			walker.enterRequiredElement("CSVTable");

			walker.enterRequiredElement("Name");
			String tableName = walker.getString();
			walker.leaveElement();

			if (queryAgentId) {
				// the result for getting the Agent's ID must be in the Account table..
				if (!tableName.equals("Account")) {
					throw new ServiceCloudConnectorError("OPA-RN-1",
							"SOAP response returned " + tableName + " but expected Account.");
				}

				walker.enterRequiredElement("Columns");
				String listColumns = walker.getString();
				if (!listColumns.equals("AccountID")) {
					throw new ServiceCloudConnectorError("OPA-RN-1",
							"SOAP response for Account lookup should only contain AccountID");
				}
				walker.leaveElement();

				walker.enterRequiredElement("Rows");
				// No Row here means the agent's account could not be found, so it is reported as
				// an authentication error rather than a generic connector error.
				boolean entered = walker.enterElement("Row");
				if (!entered) {
					throw new MissingAgentAuthenticationError("Account ID missing");
				}
				String rowValues = walker.getString();
				walker.leaveElement();

				// Any further element after the first Row counts as a second row.
				if (walker.enterElement() != null) {
					throw new ServiceCloudConnectorError("OPA-RN-1",
							"SOAP response returned multiple rows but expected only one");
				}

				HashMap<String, String> results = new HashMap<>(1);
				CSVParser.parseRowColumnData(listColumns, rowValues, results);
				context.setAgentId(results.get("AccountID"));

				// Leaves Rows and then the Account CSVTable, so the walker is back where the next
				// CSVTable can be entered.
				walker.leaveElement();
				walker.leaveElement();

				walker.enterRequiredElement("CSVTable");
				walker.enterRequiredElement("Name");
				tableName = walker.getString();
				walker.leaveElement();
			}

			if (!tableName.equals(SoapWriter.CHECKPOINTS_FULL_TABLE_NAME)
					&& !tableName.equals(SoapWriter.AGENT_CHECKPOINTS_FULL_TABLE_NAME)) {
				throw new ServiceCloudConnectorError("OPA-RN-1",
						"SOAP response returned " + tableName + " but expected " + SoapWriter.CHECKPOINTS_FULL_TABLE_NAME
								+ " or " + SoapWriter.AGENT_CHECKPOINTS_FULL_TABLE_NAME + ".");
			}

			walker.enterRequiredElement("Columns");
			String listColumns = walker.getString();
			// The match is exact and order-sensitive: the object ID column, a single comma, then
			// the file ID column; reordered or extra columns fail.
			if (!listColumns.equals(SoapWriter.CP_OBJECT_ID + ',' + SoapWriter.CP_FILE_ID)) {
				throw new ServiceCloudConnectorError("OPA-RN-1",
						"SOAP response should only contain the columns " + SoapWriter.CP_OBJECT_ID + " and "
								+ SoapWriter.CP_FILE_ID);
			}

			walker.leaveElement();

			walker.enterRequiredElement("Rows");
			boolean entered = walker.enterElement("Row");

			if (entered) {
				String rowValues = walker.getString();
				walker.leaveElement();

				if (walker.enterElement() != null) {
					throw new ServiceCloudConnectorError("OPA-RN-1",
							"SOAP response returned multiple rows but expected only one");
				}

				HashMap<String, String> results = new HashMap<>(3);

				CSVParser.parseRowColumnData(listColumns, rowValues, results);

				// If a value is missing (null) or not numeric, Long.parseLong throws
				// NumberFormatException.
				Long objectID = Long.parseLong(results.get(SoapWriter.CP_OBJECT_ID));
				Long fileID = Long.parseLong(results.get(SoapWriter.CP_FILE_ID));
				return new CheckpointService.CheckpointIdentifier(objectID, fileID);
			} else {
				// An empty Rows element means no checkpoint row exists, and callers receive null.
				return null;
			}

		}
	}
}
