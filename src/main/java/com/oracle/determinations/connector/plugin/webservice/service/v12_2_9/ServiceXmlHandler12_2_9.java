/*
 * Implements ServiceXmlHandler for protocol version 12.2.9, mostly by delegation. Load and save
 * responses are parsed by ServiceXmlHandler12; load and checkpoint messages go to the 12.2.5
 * writer and parser; save requests go to ActionWriter1229; and queries go to QueryAction1229.
 * Every writer gets the same namespace map, which binds "m" and "r" to this version's metadata and
 * data namespaces. The class keeps no per-instance state.
 */
package com.oracle.determinations.connector.plugin.webservice.service.v12_2_9;

import com.oracle.determinations.connector.core.data.InputData;
import com.oracle.determinations.connector.core.mapping.EntityMapping;
import com.oracle.determinations.connector.core.mapping.MappingType;
import com.oracle.determinations.connector.core.mapping.QueryExpression;
import com.oracle.determinations.connector.plugin.webservice.AdapterContext;
import com.oracle.determinations.connector.plugin.webservice.service.ServiceXmlHandler;
import com.oracle.determinations.connector.plugin.webservice.service.v12_0.ServiceXmlHandler12;
import com.oracle.determinations.connector.plugin.webservice.service.v12_2_5.ActionParser1225;
import com.oracle.determinations.connector.plugin.webservice.service.v12_2_5.ActionWriter1225;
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

public final class ServiceXmlHandler12_2_9 implements ServiceXmlHandler {

  /**
   * Filled once in the static initializer and shared by every instance. It is handed out only
   * through an unmodifiable view.
   */
  private static HashMap<String,String> nsMap;
  static {
    nsMap = new HashMap<String,String>(2);
    nsMap.put("m", "http://xmlns.oracle.com/policyautomation/hub/12.2.9/metadata/types");
    nsMap.put("r", "http://xmlns.oracle.com/connector/webservice/12.2.9/data/types");
  }

  @Override
  public String getVersion() {return "12.2.9";}

  @Override
  public Map<String,String> getNamespaceMap() {
    // Each call wraps the same map in a read-only view, so a caller cannot change the prefix
    // bindings that other requests rely on.
    return Collections.unmodifiableMap(nsMap);
  }

  @Override
  public InputData parseSaveResponse(final InputStream request, final Rulebase rulebase) {
    // Save responses are parsed against OUTPUT mappings, while load responses below use INPUT
    // mappings.
    return ServiceXmlHandler12.parse(MappingType.OUTPUT, request, rulebase);
  }

  @Override
  public boolean isLoadRequestRequired(final AdapterContext context) {
    // Whether a load request is sent is decided entirely by ServiceXmlHandler12.hasInputMapping
    // for this context.
    return ServiceXmlHandler12.hasInputMapping(context);
  }

  @Override
  public InputData parseLoadResponse(final InputStream request, final Rulebase rulebase) {
    return ServiceXmlHandler12.parse(MappingType.INPUT, request, rulebase);
  }

  @Override
  public String writeLoadRequest(final AdapterContext context, final InterviewSession session) {
    return ActionWriter1225.writeLoadRequest(context, session, getNamespaceMap());
  }

  @Override
  public String writeSaveRequest(final AdapterContext context, final InterviewSession session,
      final List<InterviewAttachment> additionalSubmitFiles) {
    // Save is the only request written by a 12.2.9-specific writer, and it also carries the extra
    // submit files.
    return ActionWriter1229.writeSaveRequest(context, session, additionalSubmitFiles,
        getNamespaceMap());
  }
  
  @Override
  public String writeSetCheckpointRequest(final AdapterContext context, final byte[] checkpointData) {
    return ActionWriter1225.writeSetCheckpointRequest(context, checkpointData, getNamespaceMap());
  }

  @Override
  public TransactionResult parseSetCheckpointResponse(final InputStream response, final AdapterContext context) {
    return ActionParser1225.parseSetCheckpointResponse(response, context);
  }

  @Override
  public String writeGetCheckpointRequest(final AdapterContext context) {
    return ActionWriter1225.writeGetCheckpointRequest(context, getNamespaceMap());
  }

  @Override
  public byte[] parseGetCheckpointResponse(final InputStream response, final AdapterContext context,
                                           final TransactionResult result) {
    return ActionParser1225.parseGetCheckpointResponse(response, context, result);
  }

  @Override
  public String writeExecuteQueryRequest(AdapterContext context, QueryExpression queryExpression, 
                                         EntityMapping queryMapping, Object[] paramValues, Session session) {
    // The "m" and "r" prefixes in this map are the ones QueryAction1229 switches between while
    // writing the query.
    return QueryAction1229.writeQueryRequest(context, queryExpression, queryMapping, paramValues, session, getNamespaceMap());
  }

  @Override
  public InputData parseExecuteQueryResponse(InputStream response, Rulebase rulebase, String rulebaseId) {
    // rulebaseId is used in QueryAction1229 only to tag the DataAdapterError thrown when the
    // response cannot be parsed.
    return QueryAction1229.parseQueryResponse(response, rulebase, rulebaseId);
  }
}
