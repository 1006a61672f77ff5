/*
 * Builds the SOAP request strings for load, save, set checkpoint and get checkpoint actions, each
 * in a fresh XMLStringBufferWriter using the namespace map supplied by the caller. Every method
 * opens the SOAP body first and saves the prefix in force. It then writes its message elements
 * under the m prefix and switches to r for table and audit data. It restores the saved prefix
 * before closing the body. The checkpoint id written by the set request comes from the context,
 * where ActionParser1225 stores it from earlier responses.
 */
package com.oracle.determinations.connector.plugin.webservice.service.v12_2_5;

import com.oracle.determinations.connector.core.mapping.AdapterMapping;
import com.oracle.determinations.connector.core.webservice.xml.v12_2_1.AuditReportWriter1221;
import com.oracle.determinations.connector.core.webservice.xml.v12_2_5.DataWriter1225;
import com.oracle.determinations.connector.plugin.webservice.AdapterContext;
import com.oracle.determinations.connector.plugin.webservice.DataAdapterError;
import com.oracle.determinations.connector.plugin.webservice.service.SoapUtilities;
import com.oracle.determinations.connector.plugin.webservice.service.v12_0.ServiceXmlHandler12;
import com.oracle.determinations.connector.plugin.webservice.service.v12_2.ServiceXmlHandler122;
import com.oracle.determinations.connector.plugin.webservice.service.v12_2_2.CheckpointWriter1222;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.interview.engine.InterviewAttachment;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;

import java.util.List;
import java.util.Map;

/**
 * Writes SOAP requests for load, save and checkpoint actions.
 */
public class ActionWriter1225 {
    // @param - context - the adapter context
    // @param - session - the interview session
    // @param - nsMap - the namespace map to be used in the request
    // @return - the SOAP request for a load request
    public static String writeLoadRequest(AdapterContext context, InterviewSession session, Map<String, String> nsMap) {
        XMLStringBufferWriter xw = new XMLStringBufferWriter(true);
        SoapUtilities.openSoapBody(context, nsMap, xw);
        // The prefix that openSoapBody leaves in force is saved here so that it can be restored
        // before closeSoapBody runs.
        String prefix = xw.getCurrentPrefix();
        xw.setCurrentPrefix("m");

        AdapterMapping mappingContext = context.getMapping().getInputMapping();
        Rulebase rb = session.getRulebase().getRulebase();

        // The null check runs after the body has been opened into this local buffer, so the thrown
        // error discards only that buffer and nothing has been returned yet.
        if (mappingContext == null) {
            throw new DataAdapterError("OPA-DATA-112",
                    "Input mapping is null, cannot write load request",
                    context.getVersionedRulebaseName());
        }
        // attrs and vals are paired by index. For example, attrs[0] "root" takes vals[0], the
        // table name of the global entity mapping. Region and timezone come from the rulebase, and
        // language comes from the session locale.
        String[] attrs = { "root",
                "region",
                "language",
                "timezone" };
        String[] vals = { mappingContext.getGlobalEntityMapping().getTableName(),
                rb.getRegion(),
                session.getLocale(),
                rb.getTimeZoneID() };
        xw.openElement("load-request", attrs, vals);
        // The request context element is written only when the context holds one.
        if (context.getRequestContext() != null) {
            ServiceXmlHandler12.writeRequestContext(xw, context);
        }
        xw.openElement("tables");
        // Table contents go under r. The prefix goes back to m before tables and load-request are
        // closed, so those closing tags are written while the same prefix is current as when they
        // were opened.
        xw.setCurrentPrefix("r");

        DataWriter1225.writeSeedableTables(xw, mappingContext.getEntities(), rb);

        xw.setCurrentPrefix("m");
        xw.closeElement("tables");
        xw.closeElement("load-request");
        // The saved prefix is restored last, so closeSoapBody closes the envelope with the prefix
        // it opened it with.
        xw.setCurrentPrefix(prefix);
        SoapUtilities.closeSoapBody(xw);

        return xw.getContents();
    }

    // @param - context - the adapter context
    // @param - session - the interview session
    // @param - addtionalSubmitFiles - the additional submit files
    // @param - nsMap - the namespace map to be used in the request
    // @return - the SOAP request for a save request
    public static String writeSaveRequest(AdapterContext context, InterviewSession session,
            List<InterviewAttachment> addtionalSubmitFiles, Map<String, String> nsMap) {
        XMLStringBufferWriter xw = new XMLStringBufferWriter(true);
        SoapUtilities.openSoapBody(context, nsMap, xw);
        String prefix = xw.getCurrentPrefix();
        xw.setCurrentPrefix("m");

        // Save is driven by the output mapping; when that mapping is missing, OPA-DATA-112 is
        // thrown before save-request is opened.
        AdapterMapping mappingContext = context.getMapping().getOutputMapping();
        if (mappingContext == null) {
            throw new DataAdapterError("OPA-DATA-112",
                    "Input mapping is null, cannot write load request",
                    context.getVersionedRulebaseName());
        }

        Rulebase rb = session.getRulebase().getRulebase();

        String[] attrs = { "root",
                "region",
                "language",
                "timezone" };
        String[] vals = { mappingContext.getGlobalEntityMapping().getTableName(),
                rb.getRegion(),
                session.getLocale(),
                rb.getTimeZoneID() };
        xw.openElement("save-request", attrs, vals);
        if (context.getRequestContext() != null) {
            ServiceXmlHandler12.writeRequestContext(xw, context);
        }
        xw.openElement("tables");
        xw.setCurrentPrefix("r");

        // Submit tables are built from the rule session and the context's entity instance mapping,
        // with the extra submit files passed along.
        DataWriter1225.writeSubmitTables(xw, mappingContext, session.getRuleSession(),
                context.getEntityInstanceMapping(), addtionalSubmitFiles);

        xw.setCurrentPrefix("m");
        xw.closeElement("tables");
        // Session attachments follow the tables and precede the audit reports, all inside
        // save-request while m is the current prefix.
        ServiceXmlHandler122.writeSessionAttachments(xw, addtionalSubmitFiles);

        xw.openElement("audit-reports");
        xw.setCurrentPrefix("r");

        // Audit reports use the mapping's audit attributes and are written under r, as in the
        // tables step above.
        AuditReportWriter1221.writeAuditReports(xw, context.getMapping().getAuditAttrs(), session.getRuleSession());

        xw.setCurrentPrefix("m");
        xw.closeElement("audit-reports");

        xw.closeElement("save-request");
        xw.setCurrentPrefix(prefix);
        SoapUtilities.closeSoapBody(xw);

        return xw.getContents();
    }

    // @param - context - the adapter context.
    // @param - checkpointData - the checkpoint data in bytes.
    // @param - nsMap - the namespace map to be used in the request
    // @return - the SOAP request for a set checkpoint action.
    public static String writeSetCheckpointRequest(AdapterContext context, byte[] checkpointData,
            Map<String, String> nsMap) {
        XMLStringBufferWriter xw = new XMLStringBufferWriter(true);
        SoapUtilities.openSoapBody(context, nsMap, xw);
        String prefix = xw.getCurrentPrefix();
        xw.setCurrentPrefix("m");

        xw.openElement("set-checkpoint-request");
        if (context.getRequestContext() != null) {
            ServiceXmlHandler12.writeRequestContext(xw, context);
        }
        // The id currently on the context, which ActionParser1225 sets from earlier set or get
        // checkpoint responses, is passed to the checkpoint writer with the raw bytes.
        String existingId = context.getCheckpointId();

        CheckpointWriter1222.writeCheckpointData(xw, existingId, checkpointData);
        xw.closeElement("set-checkpoint-request");
        xw.setCurrentPrefix(prefix);
        SoapUtilities.closeSoapBody(xw);

        return xw.getContents();
    }

    // @param - context - the adapter context
    // @param - nsMap - the namespace map to be used in the request
    // @return - the SOAP request for a get checkpoint action.
    public static String writeGetCheckpointRequest(AdapterContext context, Map<String, String> nsMap) {
        XMLStringBufferWriter xw = new XMLStringBufferWriter(true);

        SoapUtilities.openSoapBody(context, nsMap, xw);
        String prefix = xw.getCurrentPrefix();
        xw.setCurrentPrefix("m");

        // The get request carries only the optional request context; no checkpoint id is written
        // into it.
        xw.openElement("get-checkpoint-request");
        if (context.getRequestContext() != null) {
            ServiceXmlHandler12.writeRequestContext(xw, context);
        }
        xw.closeElement("get-checkpoint-request");
        xw.setCurrentPrefix(prefix);
        SoapUtilities.closeSoapBody(xw);

        return xw.getContents();
    }

}
