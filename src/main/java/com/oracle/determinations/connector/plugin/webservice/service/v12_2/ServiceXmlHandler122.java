/*
 * Builds SOAP request bodies for load and save calls using the 12.2 schema, and parses load and
 * save responses through the shared 12.0 parser. Writers open a SOAP body with this handler's m
 * and r prefixes. They write request elements under m and data under r, then restore the caller's
 * prefix before closing the body. In a save request, the full list of extra submit files goes to
 * DataWriter122.writeSubmitTables. Then writeSessionAttachments emits only the files with no owner
 * instance, in a separate attachments element between tables and audit-reports. Load requests also
 * pass the rulebase to the seedable-table writer.
 */
package com.oracle.determinations.connector.plugin.webservice.service.v12_2;

import com.oracle.determinations.connector.core.data.Attachment;
import com.oracle.determinations.connector.core.data.InputData;
import com.oracle.determinations.connector.core.mapping.AdapterMapping;
import com.oracle.determinations.connector.core.mapping.EntityMapping;
import com.oracle.determinations.connector.core.mapping.MappingType;
import com.oracle.determinations.connector.core.mapping.QueryExpression;
import com.oracle.determinations.connector.core.webservice.xml.v12_1.AuditReportWriter;
import com.oracle.determinations.connector.core.webservice.xml.v12_2.DataWriter122;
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
 * Declared final and holds no instance fields; its only state is the static namespace map.
 */
public final class ServiceXmlHandler122 implements ServiceXmlHandler {

  /**
   * Populated once in the static block and exposed only through the unmodifiable view from
   * getNamespaceMap.
   */
  private static HashMap<String, String> nsMap;
  static {
    nsMap = new HashMap<String, String>(2);
    //the namespace for policy automation hub metadata
    nsMap.put("m", "http://xmlns.oracle.com/policyautomation/hub/12.2/metadata/types");
    //namespace for data
    nsMap.put("r", "http://xmlns.oracle.com/connector/webservice/12.2/data/types");
  }

  /**
   * Opens the attachments element lazily, on the first attachment whose owner instance identifier
   * is null. An empty list, or one holding only owned attachments, therefore emits nothing. For
   * example, three files where only the second has no owner yield one attachments element with one
   * entry. Callers should have prefix m active, since m is what this leaves set after closing. A
   * null list throws in the loop.
   */
  public static void writeSessionAttachments(XMLStringBufferWriter xw, List<InterviewAttachment> additionalSubmitFiles) {
    boolean opened = false;

    for(InterviewAttachment att : additionalSubmitFiles) {
      // Attachments that have an owner instance are skipped here; only ownerless ones count as
      // session-level.
      if(att.getOwnerInstanceIdentifier() == null) {
        if(!opened) {
          opened = true;
          xw.openElement("attachments");
          xw.setCurrentPrefix("r");
        }

        // Each interview attachment is wrapped in a connector Attachment and written under prefix
        // r.
        DataWriter122.writeAttachment(xw, new Attachment(att));
      }
    }

    // Closing only when an element was opened keeps the output well formed when there are no
    // session-level attachments.
    if(opened) {
      xw.setCurrentPrefix("m");
      xw.closeElement("attachments");
    }
  }

  public String getVersion() {
    return "12.2";
  }

  public Map<String, String> getNamespaceMap() {
    return Collections.unmodifiableMap(nsMap);
  }

  public InputData parseSaveResponse(InputStream is, Rulebase rulebase) {
    // Save responses are parsed as OUTPUT and load responses as INPUT, matching the mapping each
    // request is written from.
    return ServiceXmlHandler12.parse(MappingType.OUTPUT, is, rulebase);
  }

  public boolean isLoadRequestRequired(AdapterContext adapterContext) {
    // Delegates to the shared 12.0 check for an input mapping; writeLoadRequest throws when that
    // mapping is null.
    return ServiceXmlHandler12.hasInputMapping(adapterContext);
  }

  public InputData parseLoadResponse(InputStream is, Rulebase rulebase) {
    return ServiceXmlHandler12.parse(MappingType.INPUT, is, rulebase);
  }

  public String writeLoadRequest(AdapterContext adapterContext, InterviewSession iSession) {
    XMLStringBufferWriter xw = new XMLStringBufferWriter(true);

    SoapUtilities.openSoapBody(adapterContext, getNamespaceMap(), xw);

    // Saved so the prefix in effect when the body was opened can be restored before the body is
    // closed.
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
    // example, index 2 pairs language with the session locale.
    String[] attrs = { "root", "region", "language", "timezone" };
    String[] vals = { mappingContext.getGlobalEntityMapping().getTableName(), rb.getRegion(), iSession.getLocale(), rb.getTimeZoneID() };

    xw.openElement("load-request", attrs, vals);

    if (adapterContext.getRequestContext() != null) {
      ServiceXmlHandler12.writeRequestContext(xw, adapterContext);
    }

    xw.openElement("tables");
    xw.setCurrentPrefix("r");
    // The rulebase is passed to the seedable-table writer along with the input mapping. The tables
    // wrapper stays under m while its content uses r.
    DataWriter122.writeSeedableTables(xw, mappingContext, rb);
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
    // The whole additionalSubmitFiles list is also given to the table writer, together with the
    // rule session and the entity instance mapping.
    DataWriter122.writeSubmitTables(xw, mappingContext, iSession.getRuleSession(),
                                 adapterContext.getEntityInstanceMapping(), additionalSubmitFiles);
    xw.setCurrentPrefix("m");
    xw.closeElement("tables");    

    //add all attachments that are not related to a table or row
    writeSessionAttachments(xw, additionalSubmitFiles);

    // Audit attributes come from the whole adapter mapping rather than from the output mapping.
    xw.openElement("audit-reports");
    xw.setCurrentPrefix("r");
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

  public String writeSetCheckpointRequest(AdapterContext adapterContext, byte[] sessionSnapshot) {
    return null;
  }

  public TransactionResult parseSetCheckpointResponse(InputStream is, AdapterContext adapterContext) {
    return null;
  }

  public String writeGetCheckpointRequest(AdapterContext adapterContext) {
    return null;
  }

  public byte[] parseGetCheckpointResponse(InputStream is, AdapterContext adapterContext, TransactionResult transactionResult) {
    return null;
  }

  public String writeExecuteQueryRequest(AdapterContext adapterContext, QueryExpression queryExpression,
                                         EntityMapping queryMapping, Object[] paramValues, Session session) {
    return null;
  }

  public InputData parseExecuteQueryResponse(InputStream response, Rulebase rulebase, String rulebaseId) {
    return null;
  }
}
