/*
 * Builds the SOAP request bodies for load and save calls in the 12.2.1 data protocol and parses
 * their responses. Request elements use prefix "m" and table and audit content use prefix "r".
 * Parsing and the input-mapping check go to static helpers on ServiceXmlHandler12, while
 * DataWriter122 and AuditReportWriter1221 fill in the body content. Both writers run in a fixed
 * order: open the SOAP body and switch to "m", then write the request element with its four
 * attributes, an optional request context and the tables. The saved prefix is restored before the
 * body closes. Checkpoint and query operations return null.
 */
package com.oracle.determinations.connector.plugin.webservice.service.v12_2_1;

import com.oracle.determinations.connector.core.data.InputData;
import com.oracle.determinations.connector.core.mapping.AdapterMapping;
import com.oracle.determinations.connector.core.mapping.EntityMapping;
import com.oracle.determinations.connector.core.mapping.MappingType;
import com.oracle.determinations.connector.core.mapping.QueryExpression;
import com.oracle.determinations.connector.core.webservice.xml.v12_2.DataWriter122;
import com.oracle.determinations.connector.core.webservice.xml.v12_2_1.AuditReportWriter1221;
import com.oracle.determinations.connector.plugin.webservice.AdapterContext;
import com.oracle.determinations.connector.plugin.webservice.DataAdapterError;
import com.oracle.determinations.connector.plugin.webservice.service.ServiceXmlHandler;
import com.oracle.determinations.connector.plugin.webservice.service.SoapUtilities;
import com.oracle.determinations.connector.plugin.webservice.service.v12_0.ServiceXmlHandler12;
import com.oracle.determinations.connector.plugin.webservice.service.v12_2.ServiceXmlHandler122;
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
 * Class provides XML marshalling and unmarshalling logic for a v12 version of rulesheets
 */
public final class ServiceXmlHandler12_2_1 implements ServiceXmlHandler {
    /**
     * Static and shared by every instance; it is filled once in the static block below and is only
     * handed out through the read-only view in getNamespaceMap.
     */
    private static HashMap<String, String> nsMap = new HashMap<String, String>(2);

    static {
        nsMap.put("m", "http://xmlns.oracle.com/policyautomation/hub/12.2.1/metadata/types");
        nsMap.put("r", "http://xmlns.oracle.com/connector/webservice/12.2.1/data/types");
    }

    @Override
    public String getVersion() {
        return "12.2.1";
    }

    @Override
    public Map<String, String> getNamespaceMap() {
        // A new read-only view is made on each call, so code that receives it, such as
        // SoapUtilities, cannot add or change the prefix bindings.
        return Collections.unmodifiableMap(nsMap);
    }

    @Override
    public InputData parseSaveResponse(InputStream response, Rulebase rb) {
        // Save responses are parsed against the output mapping, and load responses against the
        // input mapping; both use the same v12 parser.
        return ServiceXmlHandler12.parse(MappingType.OUTPUT, response, rb);
    }

    @Override
    public boolean isLoadRequestRequired(AdapterContext adapterContext) {
        // writeLoadRequest throws when there is no input mapping, so this check tells callers
        // whether a load call should be made at all.
        return ServiceXmlHandler12.hasInputMapping(adapterContext);
    }

    @Override
    public InputData parseLoadResponse(InputStream response, Rulebase rb) {
        return ServiceXmlHandler12.parse(MappingType.INPUT, response, rb);
    }

    @Override
    public String writeLoadRequest(AdapterContext ctx, InterviewSession session) {
        XMLStringBufferWriter xw = new XMLStringBufferWriter(true);
        SoapUtilities.openSoapBody(ctx, getNamespaceMap(), xw);
        // The prefix left active by openSoapBody is kept so it can be put back before
        // closeSoapBody runs.
        String prefix = xw.getCurrentPrefix();
        xw.setCurrentPrefix("m");

        AdapterMapping mappingContext = ctx.getMapping().getInputMapping();
        Rulebase rb = session.getRulebase().getRulebase();
                
        // Checked before getGlobalEntityMapping is called on the mapping in the values array
        // below, which would otherwise fail on null.
        if (mappingContext == null) {
            throw new DataAdapterError("OPA-DATA-112", "Input mapping is null, cannot write load request", ctx.getVersionedRulebaseName());
        }
        
        // attrs and vals are parallel arrays matched by index; for example "root" takes the global
        // entity mapping's table name and "language" takes the session locale.
        String[] attrs = { "root", "region", "language", "timezone" };
        String[] vals = { mappingContext.getGlobalEntityMapping().getTableName(), rb.getRegion(), session.getLocale(), rb.getTimeZoneID() };
        xw.openElement("load-request", attrs, vals);

        // The request context element is optional and is written only when the adapter context has
        // one, before the tables element.
        if (ctx.getRequestContext() != null) {
            ServiceXmlHandler12.writeRequestContext(xw, ctx);
        }
        xw.openElement("tables");
        // Table rows go in the "r" namespace, and "m" is set again before the tables element is
        // closed, matching the prefix it was opened with.
        xw.setCurrentPrefix("r");
        DataWriter122.writeSeedableTables(xw, mappingContext, rb);
        xw.setCurrentPrefix("m");
        xw.closeElement("tables");
        
        xw.closeElement("load-request");
        // Puts back the prefix captured after openSoapBody so the SOAP body is closed under the
        // same prefix it was opened with.
        xw.setCurrentPrefix(prefix);
        SoapUtilities.closeSoapBody(xw);
        
        return xw.getContents();
    }

    @Override
    public String writeSaveRequest(AdapterContext ctx, InterviewSession session, List<InterviewAttachment> additionalSubmitFiles) {
        XMLStringBufferWriter xw = new XMLStringBufferWriter(true);
        SoapUtilities.openSoapBody(ctx, getNamespaceMap(), xw);
        String prefix = xw.getCurrentPrefix();
        xw.setCurrentPrefix("m");
        
        AdapterMapping mappingContext = ctx.getMapping().getOutputMapping();
        if (mappingContext == null) {
            throw new DataAdapterError("OPA-DATA-112", "Input mapping is null, cannot write load request", ctx.getVersionedRulebaseName());
        }
        Rulebase rb = session.getRulebase().getRulebase();
        String[] attrs = { "root", "region", "language", "timezone" };
        String[] vals = { mappingContext.getGlobalEntityMapping().getTableName(), rb.getRegion(), session.getLocale(), rb.getTimeZoneID() };
        xw.openElement("save-request", attrs, vals);

        if (ctx.getRequestContext() != null) {
            ServiceXmlHandler12.writeRequestContext(xw, ctx);
        }
        
        xw.openElement("tables");
        xw.setCurrentPrefix("r");
        // Submit tables are built from the rule session's data, using the context's entity
        // instance mapping and the extra files given by the caller.
        DataWriter122.writeSubmitTables(xw, mappingContext, session.getRuleSession(), ctx.getEntityInstanceMapping(), additionalSubmitFiles);
        xw.setCurrentPrefix("m");
        xw.closeElement("tables");

        // Attachments are written with the v12.2 helper after the tables element closes, while the
        // prefix is "m".
        ServiceXmlHandler122.writeSessionAttachments(xw, additionalSubmitFiles);

        xw.openElement("audit-reports");
        xw.setCurrentPrefix("r");
        // Audit reports are produced from the mapping's audit attributes, evaluated against the
        // rule session, and written under the "r" prefix.
        AuditReportWriter1221.writeAuditReports(xw, ctx.getMapping().getAuditAttrs(), session.getRuleSession());
        xw.setCurrentPrefix("m");
        xw.closeElement("audit-reports");

        xw.closeElement("save-request");
        xw.setCurrentPrefix(prefix);
        SoapUtilities.closeSoapBody(xw);
        
        return xw.getContents();
    }

    /**
     * Here and in the five methods below, null is returned without using any argument; this
     * version writes and parses no checkpoint or query messages.
     */
    @Override
    public String writeSetCheckpointRequest(AdapterContext ctx, byte[] sessionSnapshot) {
        // Not supported.
        return null;
    }

    @Override
    public TransactionResult parseSetCheckpointResponse(InputStream response, AdapterContext ctx) {
        // Not supported.
        return null;
    }

    @Override
    public String writeGetCheckpointRequest(AdapterContext ctx) {
        // Not supported.
        return null;
    }

    @Override
    public byte[] parseGetCheckpointResponse(InputStream response, AdapterContext ctx, TransactionResult tm) {
        // Not supported.
        return null;
    }

    @Override
    public String writeExecuteQueryRequest(AdapterContext context, QueryExpression query, EntityMapping queryMapping, Object[] queryParamValues, Session queryExecuteSession) {
        // Not supported.
        return null;
    }

    @Override
    public InputData parseExecuteQueryResponse(InputStream response, Rulebase rb, String rulebaseId) {
        // Not supported.
        return null;
    }
}
