/*
 * Handles the 12.2.18 protocol, mostly by delegating to action classes from other version
 * packages. It passes its own namespace map to each writer so the requests use these namespaces.
 * Load requests and responses go through ActionWriter12218 and ActionParser12218. Save, checkpoint
 * and query actions reuse existing writers and parsers unchanged.
 */
package com.oracle.determinations.connector.plugin.webservice.service.v12_2_18;

import com.oracle.determinations.connector.core.data.InputData;
import com.oracle.determinations.connector.core.mapping.EntityMapping;
import com.oracle.determinations.connector.core.mapping.MappingType;
import com.oracle.determinations.connector.core.mapping.QueryExpression;
import com.oracle.determinations.connector.plugin.webservice.AdapterContext;
import com.oracle.determinations.connector.plugin.webservice.service.ServiceXmlHandler;
import com.oracle.determinations.connector.plugin.webservice.service.v12_0.ServiceXmlHandler12;
import com.oracle.determinations.connector.plugin.webservice.service.v12_2_13.ActionWriter12213;
import com.oracle.determinations.connector.plugin.webservice.service.v12_2_5.ActionParser1225;
import com.oracle.determinations.connector.plugin.webservice.service.v12_2_5.ActionWriter1225;
import com.oracle.determinations.connector.plugin.webservice.service.v12_2_9.QueryAction1229;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.interview.engine.InterviewAttachment;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.data.TransactionResult;

import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServiceXmlHandler12218 implements ServiceXmlHandler {

	/**
	 * Version string reported by getVersion.
	 */
	private static final String VERSION = "12.2.18";
	/**
	 * Maps prefix m to the metadata types namespace and r to the data types namespace; filled once
	 * in the static block, and no other shown code writes to it.
	 */
	private static final Map<String, String> NAMESPACE_MAP = new HashMap<>();

	static {
		NAMESPACE_MAP.put("m", "http://xmlns.oracle.com/policyautomation/hub/12.2.18/metadata/types");
		NAMESPACE_MAP.put("r", "http://xmlns.oracle.com/connector/webservice/12.2.13/data/types");
	}


	@Override
	public String getVersion() {
		return VERSION;
	}


	@Override
	public Map<String, String> getNamespaceMap() {
		// Callers receive a read-only view, so they cannot alter the shared static map.
		return Collections.unmodifiableMap(NAMESPACE_MAP);
	}


	@Override
	public boolean isLoadRequestRequired(AdapterContext context) {
		// A load request is always sent, even without an input mapping.
		return true;
	}


	@Override
	public String writeLoadRequest(AdapterContext context, InterviewSession session) {
		// The writer leaves out the root attribute and tables when there is no input mapping, so
		// sending a request without one still produces a valid load-request.
		return ActionWriter12218.writeLoadRequest(context, session, getNamespaceMap());
	}


	@Override
	public InputData parseLoadResponse(InputStream response, Rulebase rulebase) {
		// Load responses go through ActionParser12218, which enforces the user-id and user-role
		// attribute rules.
		return ActionParser12218.parse(MappingType.INPUT, response, rulebase);
	}


	@Override
	public String writeSaveRequest(AdapterContext context, InterviewSession session, List<InterviewAttachment> additionalSubmitFiles) {
		return ActionWriter12213.writeSaveRequest(context, session, additionalSubmitFiles, getNamespaceMap());
	}


	@Override
	public InputData parseSaveResponse(InputStream response, Rulebase rulebase) {
		// Save responses use the shared parser with MappingType.OUTPUT rather than
		// ActionParser12218.
		return ServiceXmlHandler12.parse(MappingType.OUTPUT, response, rulebase);
	}


	@Override
	public String writeSetCheckpointRequest(AdapterContext context, byte[] checkpointData) {
		return ActionWriter1225.writeSetCheckpointRequest(context, checkpointData, getNamespaceMap());
	}


	@Override
	public TransactionResult parseSetCheckpointResponse(InputStream response, AdapterContext context) {
		return ActionParser1225.parseSetCheckpointResponse(response, context);
	}


	@Override
	public String writeGetCheckpointRequest(AdapterContext context) {
		return ActionWriter1225.writeGetCheckpointRequest(context, getNamespaceMap());
	}


	@Override
	public byte[] parseGetCheckpointResponse(InputStream response, AdapterContext context, TransactionResult result) {
		return ActionParser1225.parseGetCheckpointResponse(response, context, result);
	}


	@Override
	public String writeExecuteQueryRequest(AdapterContext context, QueryExpression queryExpression, EntityMapping queryMapping, Object[] paramValues, Session session) {
		// Queries are delegated along with this handler's namespace map, so the query request
		// carries these namespaces.
		return QueryAction1229.writeQueryRequest(context, queryExpression, queryMapping, paramValues, session, getNamespaceMap());
	}


	@Override
	public InputData parseExecuteQueryResponse(InputStream response, Rulebase rulebase, String rulebaseId) {
		return QueryAction1229.parseQueryResponse(response, rulebase, rulebaseId);
	}
}
