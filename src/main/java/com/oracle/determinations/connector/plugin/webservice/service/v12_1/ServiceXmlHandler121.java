/*
 * Builds SOAP request bodies for load and save calls to an external data service using the 12.1
 * schema. Load and save responses are handed to the shared 12.0 parser. Each writer opens a SOAP
 * body declaring this handler's two prefixes. It writes the request elements under prefix m and
 * the table, attachment and audit-report content under prefix r. It then restores the caller's
 * prefix before closing the body. Both requests carry, as attributes, the global entity's table
 * name, the rulebase region and time zone, and the session locale.
 */
package com.oracle.determinations.connector.plugin.webservice.service.v12_1;

import com.oracle.determinations.connector.core.data.InputData;
import com.oracle.determinations.connector.core.mapping.AdapterMapping;
import com.oracle.determinations.connector.core.mapping.EntityMapping;
import com.oracle.determinations.connector.core.mapping.MappingType;
import com.oracle.determinations.connector.core.mapping.QueryExpression;
import com.oracle.determinations.connector.core.webservice.xml.v12_0.DataWriter;
import com.oracle.determinations.connector.core.webservice.xml.v12_1.AuditReportWriter;
import com.oracle.determinations.connector.plugin.webservice.AdapterContext;
import com.oracle.determinations.connector.plugin.webservice.DataAdapterError;
import com.oracle.determinations.connector.plugin.webservice.service.ServiceXmlHandler;
import com.oracle.determinations.connector.plugin.webservice.service.SoapUtilities;
import com.oracle.determinations.connector.plugin.webservice.service.v12_0.ServiceXmlHandler12;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.interview.engine.InterviewAttachment;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;

import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Has no instance fields, so its only state is the static namespace map shared by every instance.
 */
public class ServiceXmlHandler121 implements ServiceXmlHandler {

  /**
   * Maps prefix m to the request metadata namespace and r to the data namespace. It is filled once
   * in the static block and only handed out as a read-only view.
   */
  private static HashMap<String, String> nsMap;
  static {
    nsMap = new HashMap<String, String>(2);
    nsMap.put("m", "http://xmlns.oracle.com/policyautomation/hub/12.1/metadata/types");
    nsMap.put("r", "http://xmlns.oracle.com/connector/webservice/12.1/data/types");
  }

  public String getVersion() {
    return "12.1";
  }

  public Map<String, String> getNamespaceMap() {
    // Wrapping the shared map keeps callers such as SoapUtilities.openSoapBody from changing the
    // prefixes every request relies on.
    return Collections.unmodifiableMap(nsMap);
  }

  public InputData parseSaveResponse(InputStream is, Rulebase rulebase) {
    // Save responses are parsed as OUTPUT and load responses as INPUT, matching the mapping each
    // request is written from.
    return ServiceXmlHandler12.parse(MappingType.OUTPUT, is, rulebase);
  }

  public InputData parseLoadResponse(InputStream is, Rulebase rulebase) {
    return ServiceXmlHandler12.parse(MappingType.INPUT, is, rulebase);
  }

  public boolean isLoadRequestRequired(AdapterContext adapterContext) {
    // Delegates to the shared 12.0 check for an input mapping; writeLoadRequest throws when that
    // mapping is null.
    return ServiceXmlHandler12.hasInputMapping(adapterContext);
  }

  public String writeLoadRequest(AdapterContext adapterContext, InterviewSession iSession) {
    XMLStringBufferWriter xw = new XMLStringBufferWriter(true);

    SoapUtilities.openSoapBody(adapterContext, getNamespaceMap(), xw);

    // Saved so the prefix that was active when the body was opened can be restored before the body
    // is closed.
    String prefix = xw.getCurrentPrefix();
    xw.setCurrentPrefix("m");

    AdapterMapping mappingContext = adapterContext.getMapping().getInputMapping();
    Rulebase rb = iSession.getRulebase().getRulebase();

    // A null input mapping raises OPA-DATA-112, tagged with the versioned rulebase name, before
    // any mapping field is read.
    if (mappingContext == null) {
    throw new DataAdapterError("OPA-DATA-112", "Input mapping is null, cannot write load request", adapterContext.getVersionedRulebaseName());
    }

    // Names and values pair by position, so both arrays must keep the same length and order; for
    // example, index 0 pairs root with the global entity's table name.
    String[] attrs = { "root", "region", "language", "timezone" };
    String[] vals = { mappingContext.getGlobalEntityMapping().getTableName(), rb.getRegion(), iSession.getLocale(), rb.getTimeZoneID() };

    xw.openElement("load-request", attrs, vals);

    // The request context element is optional and is written only when the adapter context carries
    // one.
    if (adapterContext.getRequestContext() != null) {
    ServiceXmlHandler12.writeRequestContext(xw, adapterContext);
    }
    
    xw.openElement("tables");
    // Table content goes under r while the tables wrapper stays under m. The prefix is set back to
    // m before the wrapper is closed.
    xw.setCurrentPrefix("r");    
    // Seedable tables are written from the input mapping alone, with no session values.
    DataWriter.writeSeedableTables(xw, mappingContext);
    xw.setCurrentPrefix("m");
    xw.closeElement("tables");

    xw.closeElement("load-request");
    xw.setCurrentPrefix(prefix);
    SoapUtilities.closeSoapBody(xw);
    return xw.getContents();
  }

  public String writeSaveRequest(AdapterContext adapterContext, InterviewSession iSession, List<InterviewAttachment> additionalSubmitFiles) {
    XMLStringBufferWriter xw = new XMLStringBufferWriter(true);

    SoapUtilities.openSoapBody(adapterContext, getNamespaceMap(), xw);
    
    String prefix = xw.getCurrentPrefix();
    xw.setCurrentPrefix("m");

    // Save requests are built from the output mapping, not the input mapping used for load.
    AdapterMapping mappingContext = adapterContext.getMapping().getOutputMapping();

    if (mappingContext == null) {
    throw new DataAdapterError("OPA-DATA-112", "Input mapping is null, cannot write load request", adapterContext.getVersionedRulebaseName());
    }

    Rulebase rb = iSession.getRulebase().getRulebase();
    String[] attrs = { "root", "region", "language", "timezone" };
    String[] vals = { mappingContext.getGlobalEntityMapping().getTableName(), rb.getRegion(), iSession.getLocale(), rb.getTimeZoneID() };

    xw.openElement("save-request", attrs, vals);

    if (adapterContext.getRequestContext() != null) {
    ServiceXmlHandler12.writeRequestContext(xw, adapterContext);
    }
    
    xw.openElement("tables");
    xw.setCurrentPrefix("r");
    // Submitted table data comes from the rule session, with the adapter's entity instance mapping
    // passed alongside.
    DataWriter.writeSubmitTables(xw, mappingContext, iSession.getRuleSession(),
                                 adapterContext.getEntityInstanceMapping());
    xw.setCurrentPrefix("m");
    xw.closeElement("tables");    
    
    xw.openElement("attachments");
    xw.setCurrentPrefix("r");
    // The attachments element is always emitted around this call, whether or not any entries are
    // written inside it.
    DataWriter.writeAttachments(xw, mappingContext, iSession.getRuleSession(), additionalSubmitFiles);
    xw.setCurrentPrefix("m");
    xw.closeElement("attachments");
    
    xw.openElement("audit-reports");
    xw.setCurrentPrefix("r");
    // Audit attributes are taken from the whole adapter mapping rather than from the output
    // mapping.
    AuditReportWriter.writeAuditReports(xw, adapterContext.getMapping().getAuditAttrs(),
                                        iSession.getRuleSession());
    xw.setCurrentPrefix("m");
    xw.closeElement("audit-reports");

    xw.closeElement("save-request");
    // Restores the prefix saved at the start so the SOAP body closes under the prefix it was
    // opened with.
    xw.setCurrentPrefix(prefix);
    
    SoapUtilities.closeSoapBody(xw);
    return xw.getContents();
  }

  public String writeSetCheckpointRequest(AdapterContext adapterContext,
                                          byte[] sessionSnapshot) {
    return null;
  }

  public TransactionResult parseSetCheckpointResponse(InputStream is,
                                                      AdapterContext adapterContext) {
    return null;
  }

  public String writeGetCheckpointRequest(AdapterContext adapterContext) {
    return null;
  }

  public byte[] parseGetCheckpointResponse(InputStream is,
                                           AdapterContext adapterContext,
                                           TransactionResult transactionResult) {
    return null;
  }


  public String writeExecuteQueryRequest(AdapterContext adapterContext,
                                         QueryExpression queryExpression,
                                         EntityMapping queryMapping,
                                         Object[] paramValues,
                                         Session session) {
    return null;
  }

  public InputData parseExecuteQueryResponse(InputStream response, Rulebase rulebase,
                                             String rulebaseId) {
    return null;
  }
}
