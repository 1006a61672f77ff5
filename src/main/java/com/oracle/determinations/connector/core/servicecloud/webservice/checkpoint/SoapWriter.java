package com.oracle.determinations.connector.core.servicecloud.webservice.checkpoint;

import com.oracle.determinations.interview.engine.InterviewAttachment;
import com.oracle.determinations.util.sql.DataSourceUtil;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;
import com.oracle.determinations.connector.core.servicecloud.ConnectorContext;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.RNFieldType;
import com.oracle.determinations.connector.core.servicecloud.webservice.SoapUtilities;
import com.oracle.determinations.connector.core.servicecloud.webservice.save.model.GenericField;
import com.oracle.determinations.connector.core.servicecloud.webservice.save.model.ObjectList;
import com.oracle.determinations.connector.core.servicecloud.webservice.save.model.RNFileObject;
import com.oracle.determinations.connector.core.servicecloud.webservice.save.model.RNObject;

import java.io.IOException;

/**
 * Builds the SOAP bodies used to find, read, create and delete checkpoint objects.
 */
public class SoapWriter {

	/**
	 * These aliases are also the column names QueryCheckpointsSoapParser checks for, so both must
	 * stay in step.
	 */
	static final String CP_FILE_ID = "FileID";
	static final String CP_OBJECT_ID = "ObjectID";
	public static final String OPA_CUSTOM_OBJECT_NAMESPACE = "OPA";
	public final static String CHECKPOINTS_TABLE_NAME = "ContactCheckpoint";
	public final static String CHECKPOINTS_FULL_TABLE_NAME = OPA_CUSTOM_OBJECT_NAMESPACE + '.' + CHECKPOINTS_TABLE_NAME;
	public final static String AGENT_CHECKPOINTS_TABLE_NAME = "AgentCheckpoint";
	public final static String AGENT_CHECKPOINTS_FULL_TABLE_NAME = OPA_CUSTOM_OBJECT_NAMESPACE + '.'
			+ AGENT_CHECKPOINTS_TABLE_NAME;

	public final static String CP_FIELD_ID = "ID";
	public final static String CP_FIELD_LOOKUPNAME = "LookupName";
	public final static String CP_FIELD_CREATED_TIME = "CreatedTime";
	public final static String CP_FIELD_UPDATEDTIME = "UpdatedTime";
	public final static String CP_FIELD_POLICY_MODEL = "PolicyModel";
	public final static String CP_FIELD_INIT_ID = "InitID";
	public final static String CP_FIELD_CONTACT = "Contact";
	public final static String CP_FIELD_ACCOUNT = "Account";

	public final static String CP_OBJECT_FILEATTACHMENTS = "FileAttachments";
	public final static String CP_OBJECT_FILEATTACHMENT_TYPENAME = "FileAttachment";

	/**
	 * Builds one QueryCSV request. When an agent has no known id, an Account lookup is placed
	 * before the checkpoint query, so the response holds two tables in that order.
	 */
	public static String writeCheckpointObjIdQuery(ConnectorContext context) {

		String policyModel = context.getPolicyModelName();

		StringBuffer sb = new StringBuffer();
		XMLStringBufferWriter writer = new XMLStringBufferWriter(sb);

		SoapUtilities.openSoapQuery(context, writer);

		// The agent id needs to be looked up if this is an agent request and the agent does not have an agent id
		boolean queryAgentId = context.isAgentConnection() && !context.hasAgentId();

		boolean hasInputMapping = context.getConnectorMapping().getInputMapping() != null;

		// true if this is an agent request and an agent checkpoint needs to retrieved
		boolean getAgentCheckpoint = context.isAgentConnection() && !context.getConnectorMapping().isContactContextInterview();

		// true if this is a contact request or a contact context interview without an input mapping,
		// in this case the Contact column of the Checkpoint table must be used to find the correct checkpoints.
		boolean searchCPContactColumn = context.isContactConnection()
				|| (context.getConnectorMapping().isContactContextInterview() && !hasInputMapping);

		// searchCPInitID: The InitID column should only be searched when a preseed id has been provided
		boolean searchCPInitID = hasInputMapping && context.hasPreseedId();

		StringBuilder queryText = new StringBuilder(200);

		if (queryAgentId) {
			queryText.append("SELECT ID AS AccountID FROM Account WHERE Login = '")
					.append(context.getAgentLoginAsEscapedString())
					.append("' AND Attributes.PermanentlyDisabled = 0;");
		}

		// Gives "SELECT ID AS ObjectID, FileAttachments.ID AS FileID". The parser requires exactly
		// these columns in this order.
		queryText.append("SELECT ").append(CP_FIELD_ID).append(" AS ").append(CP_OBJECT_ID);
		queryText.append(", ").append(CP_OBJECT_FILEATTACHMENTS).append('.').append(CP_FIELD_ID).append(" AS ").append(CP_FILE_ID);

		queryText.append(" FROM ").append(getAgentCheckpoint ? AGENT_CHECKPOINTS_FULL_TABLE_NAME : CHECKPOINTS_FULL_TABLE_NAME);

		queryText.append(" WHERE ").append(CP_FIELD_POLICY_MODEL).append(" = '")
				.append(DataSourceUtil.sqlEscape(policyModel)).append("' AND ");

		// Only attachments named checkpoint.dat count as checkpoint data.
		queryText.append(CP_OBJECT_FILEATTACHMENTS).append(".").append("FileName")
				.append(" = '").append("checkpoint.dat").append("' AND ");

		if (searchCPContactColumn) {
			queryText.append(CP_FIELD_CONTACT).append(" = ");
			// For agent connections the contact comes from the preseed id. For contact connections
			// it comes from the identity database id.
			if (context.isAgentConnection()) {
				queryText.append(context.getPreseedId());
			} else {
				queryText.append(context.getIdentityDatabaseId());
			}

			queryText.append(" AND ");
		}

		// Without a searchable init id, only checkpoints with no InitID match, so checkpoints
		// saved with one are not picked up.
		queryText.append(CP_FIELD_INIT_ID);
		if (searchCPInitID) {
			queryText.append(" = ").append(context.getPreseedId());
		} else {
			queryText.append(" IS NULL");
		}

		// Sorts the newest object first, then its newest attachment. LIMIT 1 keeps the result
		// within the parser's single-row rule.
		queryText.append(" ORDER BY ").append(CP_FIELD_CREATED_TIME).append(" DESC, ").append(CP_OBJECT_FILEATTACHMENTS).append('.')
				.append(CP_FIELD_CREATED_TIME).append(" DESC");
		queryText.append(" LIMIT 1;");

		writer.writeString(queryText.toString());

		SoapUtilities.closeSoapQuery(writer);

		return sb.toString();
	}

	/**
	 * Builds a GetFileData request for the checkpoint file attachment identified by checkpointId.
	 */
	public static String writeGetCheckpointSoap(ConnectorContext context, CheckpointService.CheckpointIdentifier checkpointId) {
		StringBuffer sb = new StringBuffer();
		XMLStringBufferWriter xw = new XMLStringBufferWriter(sb);

		openSoapAction(context, xw, "GetFileData");
		openGetCheckpointObject(context, xw, /* cp obj id */ checkpointId.objectId,
				context.getConnectorMapping().isContactContextInterview());

		// Add the FileAttachments field

		writeGenericField(context, /* Type */ "OBJECT", /* FieldName */ "FileAttachments", /* Value */ null,
				/* is Chained */false, xw);

		// Clears the q1 prefix set in openGetCheckpointObject so the closing tag and the following
		// elements are written unprefixed.
		xw.setCurrentPrefix(null);
		xw.closeElement("RNObject");

		// Writes FileID with its id attribute set to fileId, for example id="42" for a fileId of
		// 42.
		xw.writeElement("FileID", /* Attr */new String[] { "id" }, /* Values */new String[] { checkpointId.fileId.toString() });

		// Do not MIME optimize the checkpoint file data
		xw.writeElement("DisableMTOM", "true");

		closeSoapAction(xw, "GetFileData");

		return sb.toString();
	}

	/**
	 * Builds one Batch request with an optional destroy of the old checkpoint, an Account lookup
	 * for agents, and then the create. The lookup must come before the create because the create
	 * refers to its result.
	 */
	public static String writeSetCheckpointSoap(ConnectorContext context, InterviewAttachment checkpoint,
			CheckpointService.CheckpointIdentifier existingCheckpointId) throws IOException {

		StringBuffer sb = new StringBuffer();
		XMLStringBufferWriter xw = new XMLStringBufferWriter(sb);

		openSoapAction(context, xw, "Batch");

		if (existingCheckpointId != null) {
			writeDeleteCheckpointObject(context, /* cp obj id */ existingCheckpointId.objectId,
					context.getConnectorMapping().isContactContextInterview(), xw);
		}

		if (context.isAgentConnection()) {
			// Query the id of the agent and use it as the Account field value in the checkpoint object
			xw.openElement("BatchRequestItem");
			xw.openElement("QueryCSVMsg");
			xw.openElement("Query");
			// The '@AccountID' alias names the chain variable that the Account field of the
			// created object reads through ChainDestinationID.
			xw.writeString("SELECT ID AS '@AccountID' FROM Account WHERE Login = '"
					+ context.getAgentLoginAsEscapedString() + "';");
			xw.closeElement("Query");
			xw.closeElement("QueryCSVMsg");
			xw.closeElement("BatchRequestItem");
		}

		openCheckpointObject(context, xw, context.getConnectorMapping().isContactContextInterview());
		// Write values into RNOP Objects

		if (context.isAgentConnection()) {
			// The value here is the chain variable name from the preceding query, not an id.
			writeGenericField(context, /* Type */ "NAMED_ID", /* FieldName */ "Account", /* Value */ "AccountID",
					/* is Chained */true, xw);
		}

		if (context.getConnectorMapping().isContactContextInterview()) {
			writeGenericField(context, /* Type */ "NAMED_ID", /* FieldName */ "Contact",
					/* Value */ context.getIdentityDatabaseId().toString(), /* is Chained */false, xw);
		}

		writeGenericField(context, /* type */ "STRING", /* FieldName */ "PolicyModel",
				/* Value */ context.getPolicyModelName(), /* is Chained */false, xw);

		// get the init id if this interview provided an input mapping and a preseed id was provided in the context
		String initID = (context.getConnectorMapping().getInputMapping() != null && context.hasPreseedId())
				? context.getPreseedId().toString()
				: null;

		if (initID != null) {
			writeGenericField(context, /* type */ "INTEGER", /* FieldName */ "InitID",
					/* Value */ initID, /* is Chained */false, xw);
		}

		// The list must hold only one file, and the query expects a single checkpoint.dat
		// attachment.
		ObjectList attachmentsList = new ObjectList(/* SHOULD ONLY ADD A SINGLE FILE TO THIS OBJECT LIST */
				/* objectType */ null, /* parentType */null, /* relationshipName */"FileAttachments",
				/* elementTypeName */CP_OBJECT_FILEATTACHMENT_TYPENAME, /* parentObject */null);

		RNFileObject checkpointFileAttachment = new RNFileObject(checkpoint);
		attachmentsList.addObject(checkpointFileAttachment);

		attachmentsList.write(context, xw);

		RNObject.closeObject(xw);

		// Close CreateMsg
		xw.closeElement("CreateMsg");
		xw.closeElement("BatchRequestItem");

		closeSoapAction(xw, "Batch");

		return sb.toString();
	}

	public static String writeDeleteCheckpointSoap(ConnectorContext context, CheckpointService.CheckpointIdentifier existingCheckpointId)
			throws IOException {

		StringBuffer sb = new StringBuffer();
		XMLStringBufferWriter xw = new XMLStringBufferWriter(sb);

		openSoapAction(context, xw, "Batch");

		writeDeleteCheckpointObject(context, /* cp obj id */ existingCheckpointId.objectId,
				context.getConnectorMapping().isContactContextInterview(), xw);

		closeSoapAction(xw, "Batch");

		return sb.toString();
	}

	/**
	 * The action element is written unprefixed, with the messages namespace as its default
	 * namespace.
	 */
	private static void openSoapAction(ConnectorContext context, XMLStringBufferWriter xw, String soapAction) {
		SoapUtilities.openSoapBody(context, xw);

		xw.setCurrentPrefix(null);

		String[] attrs = new String[] { "xmlns" };
		String[] vals = new String[] { context.xmlNsMessages() };

		xw.openElement(soapAction, attrs, vals);

	}

	private static void openGetCheckpointObject(ConnectorContext context, XMLStringBufferWriter writer, Long checkpointObjectId,
			boolean isContactCheckpoint) {

		String[] attrs = new String[] { "xsi:type", "xmlns:q1" };
		String[] vals = new String[] { "q1:GenericObject", context.xmlNsGeneric() };

		writer.openElement("RNObject", attrs, vals);

		attrs = new String[] { "xmlns", "id" };
		vals = new String[] { context.xmlNsBase(), checkpointObjectId.toString() };

		writer.writeElement("ID", attrs, vals, /* textContent */ null);

		// Switch the prefix to q1 to write the object type
		writer.setCurrentPrefix("q1");
		// The flag selects ContactCheckpoint or AgentCheckpoint.
		RNObject.writeObjectType(OPA_CUSTOM_OBJECT_NAMESPACE, isContactCheckpoint ? CHECKPOINTS_TABLE_NAME : AGENT_CHECKPOINTS_TABLE_NAME,
				writer);
	}

	// <BatchRequestItem><CreateMsg><RNObjects xsi:type="q1:GenericObject">
	private static void openCheckpointObject(ConnectorContext context, XMLStringBufferWriter writer, boolean isContactCheckpoint) {
		// this is a batch request so we need to define the outer element here
		writer.openElement("BatchRequestItem");

		// Open Create Msg
		writer.openElement("CreateMsg");

		String[] attrs = new String[] { "xsi:type", "xmlns:q1" };
		String[] vals = new String[] { "q1:GenericObject", context.xmlNsGeneric() };

		writer.openElement("RNObjects", attrs, vals);

		// Switch the prefix to q1 to write the object type
		writer.setCurrentPrefix("q1");
		RNObject.writeObjectType(OPA_CUSTOM_OBJECT_NAMESPACE, isContactCheckpoint ? CHECKPOINTS_TABLE_NAME : AGENT_CHECKPOINTS_TABLE_NAME,
				writer);
	}

	/**
	 * NAMED_ID writes either a chained reference or a plain id. OBJECT writes an empty ObjectValue
	 * without file data. Other types take their SOAP element name from RNFieldType.
	 */
	private static void writeGenericField(ConnectorContext context, String dataType, String name, String value, boolean isChainedValue,
			XMLStringBufferWriter writer) {

		GenericField.openGenericFields(dataType, name, writer);
		writer.openElement("DataValue");

		// Is the value going to be a ref?
		if (dataType.equalsIgnoreCase("named_id")) {

			if (isChainedValue) {
				// This is a chained value so we're going to write it as a chained refvalue
				String[] attrs = { "xmlns", "xsi:type", "variableName" };
				String[] vals = { context.xmlNsBase(), "ChainDestinationID", value };
				GenericField.writeNamedID(attrs, vals, writer);
			} else {
				// regular namedID typed value to write
				GenericField.writeNamedID(context, value, writer);
			}
		} else if (dataType.equalsIgnoreCase("object")) {
			// this is writing the SOAP file type.. it does NOT write the file data
			writer.writeElement("ObjectValue");
		} else {
			// The type is lowercased before lookup, so "STRING" and "INTEGER" become "string" and
			// "integer".
			writer.writeElement(new RNFieldType(dataType.toLowerCase()).getTypeNameForSOAP(), value);
		}

		writer.closeElement("DataValue");
		writer.closeElement("GenericFields");
	}

	private static void closeSoapAction(XMLStringBufferWriter xw, String soapAction) {
		xw.closeElement(soapAction); // </soapAction>

		SoapUtilities.closeSoapBody(xw); // </Body/>
	}

	/**
	 * Writes a complete DestroyMsg batch item for the given checkpoint object id.
	 */
	private static void writeDeleteCheckpointObject(ConnectorContext context, Long checkpointObjectId, boolean isContactCheckpoint,
			XMLStringBufferWriter writer) {
		// this is a batch request so we need to define the outer element here
		writer.openElement("BatchRequestItem");

		// Open Destroy Msg
		writer.openElement("DestroyMsg");

		String[] attrs = new String[] { "xsi:type", "xmlns:q1" };
		String[] vals = new String[] { "q1:GenericObject", context.xmlNsGeneric() };

		writer.openElement("RNObjects", attrs, vals);

		attrs = new String[] { "xmlns", "id" };
		vals = new String[] { context.xmlNsBase(), checkpointObjectId.toString() };

		writer.writeElement("ID", attrs, vals, /* textContent */ null);

		// Switch the prefix to q1 to write the object type
		writer.setCurrentPrefix("q1");
		RNObject.writeObjectType(OPA_CUSTOM_OBJECT_NAMESPACE, isContactCheckpoint ? CHECKPOINTS_TABLE_NAME : AGENT_CHECKPOINTS_TABLE_NAME,
				writer);

		// Clears the q1 prefix so the closing tags match the unprefixed opening tags.
		writer.setCurrentPrefix(null);
		writer.closeElement("RNObjects");
		writer.closeElement("DestroyMsg");
		writer.closeElement("BatchRequestItem");

	}
}
