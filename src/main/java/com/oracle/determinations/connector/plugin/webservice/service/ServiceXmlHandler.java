/*
 * Defines the request writers and response parsers shared by the Load, Save, SetCheckpoint,
 * GetCheckpoint and ExecuteQuery services. Each service gets an implementation from
 * XmlHandlerRegistry for its context, writes the SOAP body with the matching write method and
 * posts it. Only on an HTTP 200 response does the service pass the response stream to the paired
 * parse method.
 */
package com.oracle.determinations.connector.plugin.webservice.service;

import com.oracle.determinations.connector.core.data.InputData;
import com.oracle.determinations.connector.core.mapping.EntityMapping;
import com.oracle.determinations.connector.core.mapping.QueryExpression;
import com.oracle.determinations.connector.plugin.webservice.AdapterContext;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.interview.engine.InterviewAttachment;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.data.TransactionResult;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * Interface which defines how to handle XMLs for Load, Save, SetCheckpoint, GetCheckpoint, ExecuteQuery
 * 
 *
 */
public interface ServiceXmlHandler {

	/**
	 * Its value appears as the connector version in the debug response-time log.
	 */
	public String getVersion();

	public Map<String, String> getNamespaceMap();

	/**
	 * When false, LoadService returns null without writing or sending a request.
	 */
	public boolean isLoadRequestRequired(AdapterContext context);

	public String writeLoadRequest(AdapterContext context, InterviewSession session);

	public InputData parseLoadResponse(InputStream responseStream, Rulebase rulebase);

	public String writeSaveRequest(AdapterContext context, InterviewSession session, List<InterviewAttachment> additonalSubmitFiles);

	public InputData parseSaveResponse(InputStream responseStream, Rulebase rulebase);

	public String writeSetCheckpointRequest(AdapterContext context, byte[] sessionSnapshot);

	public TransactionResult parseSetCheckpointResponse(InputStream responseStream, AdapterContext context);

	public String writeGetCheckpointRequest(AdapterContext context);

	/**
	 * Receives the TransactionResult the caller passed to getCheckpoint, and the returned bytes go
	 * straight back to that caller.
	 */
	public byte[] parseGetCheckpointResponse(InputStream responseStream, AdapterContext context, TransactionResult result);

	public String writeExecuteQueryRequest(AdapterContext context, QueryExpression expr, EntityMapping queryMapping, Object[] params, Session session);

	public InputData parseExecuteQueryResponse(final InputStream stream, Rulebase rulebase, String rulebaseName);

}
