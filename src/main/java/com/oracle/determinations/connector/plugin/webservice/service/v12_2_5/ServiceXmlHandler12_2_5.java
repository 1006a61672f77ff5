package com.oracle.determinations.connector.plugin.webservice.service.v12_2_5;

import com.oracle.determinations.connector.core.data.InputData;
import com.oracle.determinations.connector.core.mapping.EntityMapping;
import com.oracle.determinations.connector.core.mapping.MappingType;
import com.oracle.determinations.connector.core.mapping.QueryExpression;
import com.oracle.determinations.connector.plugin.webservice.AdapterContext;
import com.oracle.determinations.connector.plugin.webservice.service.ServiceXmlHandler;
import com.oracle.determinations.connector.plugin.webservice.service.v12_0.ServiceXmlHandler12;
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

/**
 * This is the entry point for xml request and responses that are 12.2.5
 * webservices compatible.
 */
public final class ServiceXmlHandler12_2_5 implements ServiceXmlHandler {
  /** Map of namespaces to use in messages */
  private static HashMap<String, String> nsMap = new HashMap<>(2);

  static {
    // "m" is the metadata namespace for this version and "r" is the data namespace. The data types
    // stay on 12.2.1 while the metadata is 12.2.5.
    nsMap.put("m", "http://xmlns.oracle.com/policyautomation/hub/12.2.5/metadata/types");
    nsMap.put("r", "http://xmlns.oracle.com/connector/webservice/12.2.1/data/types");
  }

  // @return - the version
  @Override
  public String getVersion() {
    return "12.2.5";
  }

  // @return - the unmodifiable namespace map
  @Override
  public Map<String, String> getNamespaceMap() {
    // Each call returns a fresh read-only wrapper over the shared map, so callers cannot change
    // the prefixes used by later requests.
    return Collections.unmodifiableMap(nsMap);
  }

  // @param - request - the request input stream
  // @param - rulebase - the rulebase
  // @return - the InputData object representing the parsed response.
  @Override
  public InputData parseSaveResponse(InputStream request, Rulebase rulebase) {
    // Save responses are parsed against the output mapping, reusing the 12.0 parser.
    return ServiceXmlHandler12.parse(MappingType.OUTPUT, request, rulebase);
  }

  // @param - context - the adapter context
  // @return - boolean indicating whether or not a load request is required.
  @Override
  public boolean isLoadRequestRequired(AdapterContext context) {
    // The load writer throws when the input mapping is null, so this check decides whether a load
    // request may be written at all.
    return ServiceXmlHandler12.hasInputMapping(context);
  }

  // @param - request - the request input stream
  // @param - rulebase - the rulebase
  // @return - the InputData object representing the parsed response.
  @Override
  public InputData parseLoadResponse(InputStream request, Rulebase rulebase) {
    // Load responses are parsed against the input mapping.
    return ServiceXmlHandler12.parse(MappingType.INPUT, request, rulebase);
  }

  // @param - context - the adapter context
  // @param - session - the session
  // @return - the SOAP request for a load request.
  @Override
  public String writeLoadRequest(AdapterContext context, InterviewSession session) {
    // Passing this version's map lets the "m" and "r" prefixes used by the writer resolve.
    return ActionWriter1225.writeLoadRequest(context, session, getNamespaceMap());
  }

  // @param - context - the adapter context
  // @param - session - the interview session
  // @return - the SOAP request for a save request
  @Override
  public String writeSaveRequest(AdapterContext context, InterviewSession session,
      List<InterviewAttachment> additionalSubmitFiles) {
    return ActionWriter1225.writeSaveRequest(context, session, additionalSubmitFiles, getNamespaceMap());
  }

  // @param - context - the adapter context
  // @param - checkpointData - the checkpoint data in bytes
  // @return - the write set checkpoint request as a String
  @Override
  public String writeSetCheckpointRequest(AdapterContext context, byte[] checkpointData) {
    // The checkpoint id already held by the context is sent together with the data.
    return ActionWriter1225.writeSetCheckpointRequest(context, checkpointData, getNamespaceMap());
  }

  // @param - response - the response data
  // @param - context - the adapter context
  // @return - the transaction result of parsing the set checkpoint response
  @Override
  public TransactionResult parseSetCheckpointResponse(InputStream response, AdapterContext context) {
    // A non-null id in the response replaces the context's id, and an absent id clears it.
    return ActionParser1225.parseSetCheckpointResponse(response, context);
  }

  // @param - context - the adapter context
  // @return - the request to load the Web Service checkpoint as a String
  @Override
  public String writeGetCheckpointRequest(AdapterContext context) {
    return ActionWriter1225.writeGetCheckpointRequest(context, getNamespaceMap());
  }

  // @param - response - the response data
  // @param - context - the adapter context
  // @param - result - the transaction result
  // @return - the checkpoint data as a byte array.
  @Override
  public byte[] parseGetCheckpointResponse(InputStream response, AdapterContext context,
      TransactionResult result) {
    // Failures are added to the given result, and null is returned in that case.
    return ActionParser1225.parseGetCheckpointResponse(response, context, result);

  }

  /*
   * Query execution is not supported by this version; always returns null.
   */
  @Override
  public String writeExecuteQueryRequest(AdapterContext context, QueryExpression queryExpression, EntityMapping queryMapping,
      Object[] paramValues, Session session) {
    return null;
  }

  /*
   * Query execution is not supported by this version; always returns null.
   */
  @Override
  public InputData parseExecuteQueryResponse(InputStream response, Rulebase rulebase, String rulebaseId) {
    return null;
  }
}
