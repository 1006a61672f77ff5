/*
 * Implements ServiceXmlHandler for one service version by passing each request writer and response
 * parser on to helper classes. Load requests use this package's own writer and parser. Save,
 * checkpoint and query calls reuse helpers from earlier version packages. Each writer receives the
 * same prefix-to-namespace map. In that map, "m" maps to a metadata types namespace and "r" to a
 * data types namespace, which matches the two prefixes the writers switch between.
 */
package com.oracle.determinations.connector.plugin.webservice.service.v12_2_17;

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

/**
 * ServiceXmlHandler implementation for the 12.2.17 OPA version.
 */
public class ServiceXmlHandler12217
  implements ServiceXmlHandler
{
  /** Version string for the Oracle Policy Automation version handled by this class. */
  private static final String VERSION = "12.2.17";

  /** Mapping of prefixes to namespace URIs for the VERSION supported. */
  private static final Map<String, String> NAMESPACE_MAP;

  static
  {
    // Filled only here in the static initializer. It is shared by all instances and leaves this
    // class only through an unmodifiable view.
    NAMESPACE_MAP = new HashMap<String, String>();
    NAMESPACE_MAP.put("m", "http://xmlns.oracle.com/policyautomation/hub/12.2.17/metadata/types");
    NAMESPACE_MAP.put("r", "http://xmlns.oracle.com/connector/webservice/12.2.13/data/types");
  }

  public ServiceXmlHandler12217()
  {
  }

  @Override
  public String getVersion()
  {
    return VERSION;
  }

  @Override
  public Map<String, String> getNamespaceMap()
  {
    // Wraps the shared map in a new unmodifiable view on each call. Callers can read it, but any
    // attempt to write through the view throws UnsupportedOperationException.
    return Collections.unmodifiableMap(NAMESPACE_MAP);
  }

  @Override
  public boolean isLoadRequestRequired(AdapterContext context)
  {
    // Returns true whatever the context is, so a load request is always needed for this version.
    return true;
  }
  
  @Override
  public String writeLoadRequest(AdapterContext context, InterviewSession iSession)
  {
    // Uses this version's load writer and passes the namespace map so the "m" and "r" prefixes it
    // sets resolve to this version's namespaces.
    return ActionWriter12217.writeLoadRequest(context, iSession,
                                            this.getNamespaceMap());
  }

  @Override
  public InputData parseLoadResponse(InputStream response, Rulebase rulebase)
  {
    // INPUT makes the parser enter load-response and copy that element's attributes into the
    // returned data's properties.
    return ActionParser12217.parse(MappingType.INPUT, response,
                                   rulebase);
  }

  @Override
  public String writeSaveRequest(AdapterContext context, InterviewSession iSession,
                                 List<InterviewAttachment> additionalSubmitFiles)
  {
    // Save requests reuse an earlier version's writer, but with this version's namespace map.
    return ActionWriter12213.writeSaveRequest(context, iSession,
                                            additionalSubmitFiles,
                                            this.getNamespaceMap());
  }

  @Override
  public InputData parseSaveResponse(InputStream response, Rulebase rulebase)
  {
    // Save responses go through the older shared parser with OUTPUT, not through this package's
    // ActionParser12217.
    return ServiceXmlHandler12.parse(MappingType.OUTPUT, response,
                                     rulebase);
  }

  @Override
  public String writeSetCheckpointRequest(AdapterContext context,
                                          byte[] sessionSnapshot)
  {
    // The snapshot bytes and this version's namespace map are passed to the earlier version's
    // checkpoint writer.
    return ActionWriter1225.writeSetCheckpointRequest(context, sessionSnapshot,
                                                       getNamespaceMap());
  }

  @Override
  public TransactionResult parseSetCheckpointResponse(InputStream response,
                                                      AdapterContext context)
  {
    // Checkpoint responses reuse an earlier version's parser, which receives the adapter context
    // along with the stream.
    return ActionParser1225.parseSetCheckpointResponse(response, context);
  }

  @Override
  public String writeGetCheckpointRequest(AdapterContext context)
  {
    return ActionWriter1225.writeGetCheckpointRequest(context, getNamespaceMap());
  }

  @Override
  public byte[] parseGetCheckpointResponse(InputStream response,
                                           AdapterContext context,
                                           TransactionResult transactionResult)
  {
    // The transactionResult supplied by the caller is passed on to the earlier version's parser
    // together with the response.
    return ActionParser1225.parseGetCheckpointResponse(response, context,
                                                        transactionResult);
  }





  @Override
  public String writeExecuteQueryRequest(AdapterContext context,
                                         QueryExpression queryExpression,
                                         EntityMapping queryMapping,
                                         Object[] paramValues,
                                         Session session)
  {

    // Query requests reuse an earlier version's writer, with this version's namespace map.
    return QueryAction1229.writeQueryRequest(context, queryExpression,
                                             queryMapping, paramValues,
                                             session, getNamespaceMap());
  }

  @Override
  public InputData parseExecuteQueryResponse(InputStream response,
                                             Rulebase rulebase,
                                             String rulebaseId)
  {
    // The rulebase and rulebaseId are passed unchanged to the earlier version's query parser.
    return QueryAction1229.parseQueryResponse(response, rulebase, rulebaseId);
  }
}
