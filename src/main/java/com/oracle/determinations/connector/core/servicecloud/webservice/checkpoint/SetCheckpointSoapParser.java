/*
 * Reads a SOAP batch response and records each failed item's error in the inherited errors list,
 * passing over the results of create, destroy and query items. The constructor sets up that list,
 * so it must run before parse. parse opens the envelope through enterBatchResponse, walks every
 * BatchResponseItem, and closes the walker whether or not parsing fails.
 */
package com.oracle.determinations.connector.core.servicecloud.webservice.checkpoint;

import com.oracle.determinations.util.xml.XMLWalker;
import com.oracle.determinations.connector.core.servicecloud.ConnectorContext;
import com.oracle.determinations.connector.core.servicecloud.webservice.load.ResponseParser;

import java.io.InputStream;
import java.util.ArrayList;

public class SetCheckpointSoapParser extends ResponseParser {

	protected ConnectorContext context;

	public SetCheckpointSoapParser(ConnectorContext context) {
		this.context = context;
		// errors is inherited from ResponseParser and starts empty; each RequestErrorFault adds
		// one entry.
		this.errors = new ArrayList<String>();
	}

	public void parse(InputStream inStream) {
		XMLWalker walker = enterBatchResponse(inStream);

		try {
			while (walker.enterElement("BatchResponseItem")) {
				parseBatchResponse(walker);
				walker.leaveElement();
			}
		} finally {
			walker.close();
		}
	}

	private void parseBatchResponse(XMLWalker walker) {
		// Steps into the item's child element and returns its name, which selects the branch; each
		// handled branch leaves that child so parse's leaveElement closes the BatchResponseItem.
		String type = walker.enterElement();

		if (type.equals("CreateResponseMsg")) {
			walker.enterRequiredElement("RNObjectsResult");

			walker.enterRequiredElement("RNObjects");

			// The ID is entered and left without being read, so only its presence is required.
			walker.enterRequiredElement("ID");
			walker.leaveElement();

			// Skip the <ObjectType> element
			walker.skip();

			// Leaves RNObjects, RNObjectsResult and then CreateResponseMsg, in that order.
			walker.leaveElement();

			walker.leaveElement();

			walker.leaveElement();
		}

		// This means that a previous delete operation as part of this batched request was successfully executed
		else if (type.equals("DestroyResponseMsg")) {
			// Let's skip this
			walker.leaveElement();
		} else if (type.equals("QueryCSVResponseMsg")) {
			// Let's skip this
			walker.skip();
			walker.leaveElement();
		} else if (type.equals("RequestErrorFault")) {
			parseRequestErrorFault(walker);
		}
	}

	private void parseRequestErrorFault(XMLWalker walker) {
		String exceptionCode = null;
		String exceptionMessage = null;

		walker.enterRequiredElement("exceptionCode");
		exceptionCode = walker.getString();
		walker.leaveElement();

		// Get the exceptionMessage
		walker.enterRequiredElement("exceptionMessage");
		exceptionMessage = walker.getString();
		walker.leaveElement();

		// Code and message are joined with a single space into one entry.
		this.errors.add(exceptionCode+" "+exceptionMessage);

		// Closes the RequestErrorFault element entered by parseBatchResponse.
		walker.leaveElement();
	}

	private XMLWalker enterBatchResponse(InputStream inStream) {
		XMLWalker walker = new XMLWalker(inStream);

		try {
			walker.enterRequiredElement("Envelope"); // Soapenv
			walker.enterRequiredElement("Header");
			// The soap header content is not needed and is skipped
			walker.skip();
			walker.leaveElement();
			walker.enterRequiredElement("Body"); // soapenv body
			walker.enterRequiredElement("BatchResponse");
		} catch (RuntimeException e) {
			walker.close();
			throw e;
		}

		return walker;
	}
}
