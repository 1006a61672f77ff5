/*
 * Builds the text of service cloud SOAP query requests that load interview data. The constructor
 * resolves the input and identity mappings and the hub table of the global identity entity. Each
 * write method clears one shared StringBuffer, fills it through an XML writer and returns its
 * contents. writeSoap and writeQueries store the caller's attribute-to-alias map, let buildQueries
 * append QueryObject queries to the caller's list, then write each query's text; only writeSoap
 * wraps that text in the SOAP query envelope. QueryField reads the stored map back through
 * getOPAAttrToAliasMapping and puts aliases into it.
 */
package com.oracle.determinations.connector.core.servicecloud.webservice.load;

import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;
import com.oracle.determinations.connector.core.servicecloud.ConnectorContext;
import com.oracle.determinations.connector.core.mapping.AdapterMapping;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.ConnectorMapping;
import com.oracle.determinations.connector.core.mapping.EntityMapping;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.HubRelationship;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.HubTable;
import com.oracle.determinations.connector.core.servicecloud.utilities.MappingUtilities;
import com.oracle.determinations.connector.core.servicecloud.webservice.SoapUtilities;
import com.oracle.determinations.connector.core.servicecloud.webservice.load.model.AccessKey;
import com.oracle.determinations.connector.core.servicecloud.webservice.load.model.QueryObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

public class SoapWriter {
	private ConnectorContext m_Context;
	private ConnectorMapping m_ConnectorMapping;
	private AdapterMapping m_InputMapping;
	private AdapterMapping m_IdentityMapping;
	private HubTable m_GlobalIdentityTable;
	/**
	 * Null until writeSoap or writeQueries assigns it; QueryField calls put on the map it gets
	 * from this writer, so one of those must run first.
	 */
	private HashMap<String, String> m_opaAttrToAliasMapping;
	private Rulebase m_Rulebase;
	private StringBuffer m_Buffer;
	private XMLStringBufferWriter m_Writer;

	public SoapWriter(ConnectorContext context, Rulebase rulebase) {
		m_Context = context;
		m_Rulebase = rulebase;
		m_ConnectorMapping = m_Context.getConnectorMapping();
		m_InputMapping = m_ConnectorMapping.getInputMapping();
		m_IdentityMapping = m_ConnectorMapping.getIdentityMapping();

		m_GlobalIdentityTable = MappingUtilities.getHubTableforOpaEntity(m_ConnectorMapping, m_IdentityMapping.getGlobalEntityMapping());

		m_Buffer = new StringBuffer();
		// The writer appends into m_Buffer, so the setLength(0) at the start of each write method
		// clears what the writer produced before.
		m_Writer = new XMLStringBufferWriter(m_Buffer, false);
	}

	public SoapWriter(
			ConnectorContext context,
			InterviewRulebase iRulebase) {
		this(context, iRulebase.getRulebase());
	}

	public ConnectorMapping getConnectorMapping() {
		return m_ConnectorMapping;
	}

	public ConnectorContext getContext() {
		return m_Context;
	}

	public HashMap<String, String> getOPAAttrToAliasMapping() {
		return m_opaAttrToAliasMapping;
	}

	/**
	 * Returns null unless the connection is an agent one, the mapping is a contact-context
	 * interview with an input mapping, and a global input relationship exists. With a preseed id
	 * of 42 it writes "SELECT <foreign key> AS ContactID FROM <target table> WHERE <primary key> =
	 * 42;". A preseed id whose trimmed text is not a long makes Long.parseLong throw
	 * NumberFormatException.
	 */
	public String writeSoapForReverseLookup() {
		// Reverse lookup only applies to agent contact-context interviews with a global input relationship
		if(m_Context.isAgentConnection()
				&& m_Context.getConnectorMapping().isContactContextInterview()
				&& m_Context.getConnectorMapping().getInputMapping() != null
				&& m_Context.getGlobalInputRelationship() != null) {
			m_Buffer.setLength(0); // reset buffer
			SoapUtilities.openSoapQuery(m_Context, m_Writer);
			HubRelationship inputRel = m_Context.getGlobalInputRelationship();
			m_Writer.writeString(String.format("SELECT %s AS %s FROM %s WHERE %s = %d;",
					inputRel.getForeignKeyField(),
					"ContactID",
					inputRel.getTargetTable(),
					MappingUtilities.getPK(m_ConnectorMapping, inputRel.getTargetTable()),
					Long.parseLong(String.valueOf(m_Context.getPreseedId()).trim())));
			SoapUtilities.closeSoapQuery(m_Writer);
			return m_Buffer.toString();
		}
		return null;
	}

	public String writeSoap(HashMap<String, String> opaAttrToAliasMapping, List<QueryObject> queries) throws IOException {
		m_Buffer.setLength(0); // reset buffer
		// Associate OPA attributes with their alias to be used in SOAP queries
		m_opaAttrToAliasMapping = opaAttrToAliasMapping;
		// The map is assigned before this call because the QueryObjects built here receive this
		// writer, and their fields reach the map through it.
		buildQueries(queries);

		// write soapQuery
		SoapUtilities.openSoapQuery(m_Context, m_Writer);

		for(QueryObject q: queries) {
			m_Writer.writeString(q.getQueryText());
		}

		SoapUtilities.closeSoapQuery(m_Writer);
		return m_Buffer.toString();
	}

	/**
	 * Same steps as writeSoap without the SOAP envelope. Queries already in the list are written
	 * too, since buildQueries appends and never clears it.
	 */
	public String writeQueries(HashMap<String, String> opaAttrToAliasMapping, List<QueryObject> queries) {
		// reset buffer
		m_Buffer.setLength(0);

		// Associate OPA attributes with their alias to be used in SOAP queries
		m_opaAttrToAliasMapping = opaAttrToAliasMapping;
		buildQueries(queries);

		for(QueryObject q: queries) {
			m_Writer.writeString(q.getQueryText());
		}
		return m_Buffer.toString();
	}

	/**
	 * With no preseed id or no input mapping, only the identity table is queried with the identity
	 * key. Otherwise, if the input and identity global tables are equal, one input-mapping query
	 * on that table is built with the identity key; if they differ, the input table is queried
	 * first with the input key, then the identity table with the identity key.
	 */
	private void buildQueries(List<QueryObject> queries) {
		AccessKey identityKey = getIdentityKey();

		if(m_Context.hasPreseedId() && m_InputMapping != null) {
			EntityMapping globalInputMapping = m_InputMapping.getGlobalEntityMapping();
			HubTable globalInputTable = MappingUtilities.getHubTableforOpaEntity(m_ConnectorMapping, globalInputMapping);

			AccessKey inputKey = getInputKey();

			if (m_GlobalIdentityTable.equals(globalInputTable))
			{
				QueryObject globalObject = new QueryObject(this, m_InputMapping, m_Rulebase.getGlobalEntity(), m_GlobalIdentityTable, identityKey);
				queries.addAll(globalObject.getAllQueries());
			} else {
				QueryObject globalInputObject = new QueryObject(this, m_InputMapping, m_Rulebase.getGlobalEntity(), globalInputTable, inputKey);
				queries.addAll(globalInputObject.getAllQueries());

				QueryObject globalIdentityObject = new QueryObject(this, m_IdentityMapping, m_Rulebase.getGlobalEntity(), m_GlobalIdentityTable, identityKey);
				queries.addAll(globalIdentityObject.getAllQueries());
			}
		} else {
			QueryObject globalIdentityObject = new QueryObject(this, m_IdentityMapping, m_Rulebase.getGlobalEntity(), m_GlobalIdentityTable, identityKey);
			queries.addAll(globalIdentityObject.getAllQueries());
		}
	}



	/**
	 * A contact identity gives InputWithAssociatedContact, the mapped identity primary key and the
	 * input foreign key. Any other identity gives InputOnly with "Login" as the identity key name
	 * and leaves inputFKName unset.
	 */
	private AccessKey getInputKey() {
		AccessKey key = new AccessKey();
		key.keyType = m_ConnectorMapping.isContactIdentity() ? AccessKey.KeyType.InputWithAssociatedContact : AccessKey.KeyType.InputOnly;
		key.inputPKName = MappingUtilities.getPK(m_ConnectorMapping, m_InputMapping.getGlobalEntityMapping().getHubId());
		key.identityPKName = m_ConnectorMapping.isContactIdentity() ?
				MappingUtilities.getIdentityPK(m_ConnectorMapping) : "Login";
				if(m_ConnectorMapping.isContactIdentity()) {
					key.inputFKName = MappingUtilities.getInputFK(m_ConnectorMapping);
				}
				return key;
	}

	/**
	 * A contact identity gives ContactOnly with the mapped identity primary key. Any other
	 * identity gives AccountOnly with "Login".
	 */
	private AccessKey getIdentityKey() {
		AccessKey key = new AccessKey();
		key.keyType = m_ConnectorMapping.isContactIdentity() ? AccessKey.KeyType.ContactOnly : AccessKey.KeyType.AccountOnly;
		key.identityPKName = m_ConnectorMapping.isContactIdentity() ?
				MappingUtilities.getIdentityPK(m_ConnectorMapping) : "Login";

				return key;
	}
}
