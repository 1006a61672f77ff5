/*
 * Writes the SOAP body of a save request for the 12.2.13 protocol, with the namespace map supplied
 * by the caller. The order of steps is the same as other save writers: open the body, switch to
 * "m", write save-request with root, region, language and timezone, write an optional request
 * context, then tables and audit reports under "r". The extra files go only to DataWriter12213; no
 * separate attachments element is written.
 */
package com.oracle.determinations.connector.plugin.webservice.service.v12_2_13;

import com.oracle.determinations.connector.core.mapping.AdapterMapping;
import com.oracle.determinations.connector.core.webservice.xml.v12_2_1.AuditReportWriter1221;
import com.oracle.determinations.connector.core.webservice.xml.v12_2_13.DataWriter12213;
import com.oracle.determinations.connector.plugin.webservice.AdapterContext;
import com.oracle.determinations.connector.plugin.webservice.DataAdapterError;
import com.oracle.determinations.connector.plugin.webservice.service.SoapUtilities;
import com.oracle.determinations.connector.plugin.webservice.service.v12_0.ServiceXmlHandler12;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.interview.engine.InterviewAttachment;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;

import java.util.List;
import java.util.Map;

/**
 * generate request xml
 *
 */
public class ActionWriter12213 {

    /**
     * Write out the save request
     * 
     * @param ctx
     * @param session
     * @param addtionalSubmitFiles
     * @param nsMap 
     * @return xml for save request
     */
    public static String writeSaveRequest(AdapterContext ctx, InterviewSession session, List<InterviewAttachment> addtionalSubmitFiles, Map<String, String> nsMap) {
        XMLStringBufferWriter xw = new XMLStringBufferWriter(true);
        // The caller's map decides which namespaces the body declares; the prefix active after
        // opening is saved for restoring later.
        SoapUtilities.openSoapBody(ctx, nsMap, xw);
        String prefix = xw.getCurrentPrefix();
        xw.setCurrentPrefix("m");
        
        AdapterMapping mappingContext = ctx.getMapping().getOutputMapping();
        // The exception discards the writer's partial output, so no half-built request is
        // returned.
        if (mappingContext == null) {
            throw new DataAdapterError("OPA-DATA-112", "Input mapping is null, cannot write load request", ctx.getVersionedRulebaseName());
        }
        Rulebase rb = session.getRulebase().getRulebase();
        String[] attrs = { "root", "region", "language", "timezone" };
        // These values are matched by index with attrs; the root value is the global entity
        // mapping's table name in the output mapping.
        String[] vals = { mappingContext.getGlobalEntityMapping().getTableName(), rb.getRegion(), session.getLocale(), rb.getTimeZoneID() };
        xw.openElement("save-request", attrs, vals);

        if (ctx.getRequestContext() != null) {
            ServiceXmlHandler12.writeRequestContext(xw, ctx);
        }
        
        xw.openElement("tables");
        xw.setCurrentPrefix("r");
        // The 12.2.13 table writer receives the additional files, which takes the place of a
        // separate attachments section.
        DataWriter12213.writeSubmitTables(xw, mappingContext, session.getRuleSession(), ctx.getEntityInstanceMapping(), addtionalSubmitFiles);
        xw.setCurrentPrefix("m");
        xw.closeElement("tables");

        xw.openElement("audit-reports");
        xw.setCurrentPrefix("r");
        AuditReportWriter1221.writeAuditReports(xw, ctx.getMapping().getAuditAttrs(), session.getRuleSession());
        xw.setCurrentPrefix("m");
        xw.closeElement("audit-reports");

        xw.closeElement("save-request");
        // Restoring the saved prefix before closing keeps the SOAP body end under the prefix it
        // was opened with.
        xw.setCurrentPrefix(prefix);
        SoapUtilities.closeSoapBody(xw);
        
        return xw.getContents();
    }
}
