/*
 * Writes and reads the 12.0 form of the load and save SOAP messages. writeLoadRequest and
 * writeSaveRequest place a load-request or save-request element inside the SoapUtilities envelope,
 * with root, region, language and timezone attributes, the request context parameters and the
 * mapped tables, plus attachments for a save. parseLoadResponse and parseSaveResponse share parse,
 * which walks the envelope down to the matching response element and reads its tables. Payload
 * elements are unprefixed and rely on the default namespace that nsMap adds to the envelope. The
 * checkpoint and query methods return null in this version.
 */
package com.oracle.determinations.connector.plugin.webservice.service.v12_0;

import com.oracle.determinations.connector.core.data.InputData;
import com.oracle.determinations.connector.core.mapping.AdapterMapping;
import com.oracle.determinations.connector.core.mapping.EntityMapping;
import com.oracle.determinations.connector.core.mapping.MappingType;
import com.oracle.determinations.connector.core.mapping.QueryExpression;
import com.oracle.determinations.connector.core.webservice.exceptions.DataParserException;
import com.oracle.determinations.connector.core.webservice.exceptions.DataWriterException;
import com.oracle.determinations.connector.core.webservice.xml.v12_0.DataParser;
import com.oracle.determinations.connector.core.webservice.xml.v12_0.DataWriter;
import com.oracle.determinations.connector.plugin.webservice.AdapterContext;
import com.oracle.determinations.connector.plugin.webservice.DataAdapterError;
import com.oracle.determinations.connector.plugin.webservice.service.ServiceXmlHandler;
import com.oracle.determinations.connector.plugin.webservice.service.SoapUtilities;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.interview.engine.InterviewAttachment;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;
import com.oracle.determinations.util.xml.XMLWalker;
import com.oracle.determinations.util.xml.XMLWriter;

import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ServiceXmlHandler12 implements ServiceXmlHandler {

    /**
     * The map is static, so every instance shares it. It holds only the default-namespace entry
     * and reaches callers through an unmodifiable view.
     */
    private static HashMap<String,String> nsMap = new HashMap<>(2);

    static {
        //oracle ns
        nsMap.put("", "http://xmlns.oracle.com/policyautomation/hub/12.0/metadata/types");
    }

    /**
     * True only when the context has a mapping with an input mapping. Through
     * isLoadRequestRequired, this decides whether a load request is needed at all.
     */
    public static boolean hasInputMapping(AdapterContext context) {
        return context.getMapping() != null && context.getMapping().getInputMapping() != null;
    }
    /**
     * Walks into Envelope, skips any Header and enters Body. It then enters load-response for
     * INPUT or save-response for OUTPUT, before DataParser reads the tables element using the
     * rulebase time zone. A null result becomes a DataParserException; otherwise the leaveElement
     * calls step back out of the entered elements.
     */
    public static InputData parse(MappingType mappingType, InputStream inputStream, Rulebase rulebase) {
        XMLWalker xr = new XMLWalker(inputStream);
        xr.enterRequiredElement("Envelope");
        if (xr.enterElement("Header")) {
            xr.skip();
            xr.leaveElement();
        }

        xr.enterRequiredElement("Body");
        if (mappingType == MappingType.INPUT) {
            xr.enterRequiredElement("load-response");
        } else if (mappingType == MappingType.OUTPUT) {
            xr.enterRequiredElement("save-response");
        }

        InputData data = DataParser.parseTables(xr, "tables", rulebase.getTimeZone());
        if (data == null) {
            throw new DataParserException("no data specified");
        } else {
            xr.leaveElement();
        }
        xr.leaveElement();
        xr.leaveElement();
        return data;
    }

    /**
     * Write the request context
     *
     * @param xw    the XML writer
     * @param context the data adapter context
     */
    public static void writeRequestContext(XMLWriter xw, AdapterContext context) {
        try {
            Map<String, String> requestContext = context.getRequestContext();
            // An empty context writes no request-context element at all.
            if (requestContext.size() > 0) {
                xw.openElement("request-context");
                for (Map.Entry<String, String> entry : requestContext.entrySet()) {
                    // The bearer token entry is skipped because buildConnWithSOAP already sends
                    // its value in the Authorization header. When no bearer parameter is
                    // configured, equals(null) is false, so every entry is written.
                    if (!entry.getKey().equals(context.getConnectorProperties().getBearerTokenParam())) {
                        xw.writeElement("parameter", new String[]{"name", "value"}, new String[]{entry.getKey(), entry.getValue()}, null);
                    }
                }
                xw.closeElement("request-context");
            }
        } catch (Exception ex) {
            // Any exception thrown while writing is rethrown as a DataWriterException that carries
            // the original message and cause.
            throw new DataWriterException("Error writing request context: " + ex.getMessage(), ex);
        }
    }
    @Override
    public String getVersion() {
        return "12.0";
    }

    @Override
    public Map<String, String> getNamespaceMap() {
        // Callers get a read-only view of the shared map, so they cannot add namespaces that would
        // appear in every later envelope.
        return Collections.unmodifiableMap(nsMap);
    }

    @Override
    public InputData parseSaveResponse(InputStream request, Rulebase rulebase) {
        return ServiceXmlHandler12.parse(MappingType.OUTPUT, request, rulebase);
    }

    @Override
    public InputData parseLoadResponse(InputStream request, Rulebase rulebase) {
        return ServiceXmlHandler12.parse(MappingType.INPUT, request, rulebase);
    }

    @Override
    public boolean isLoadRequestRequired(AdapterContext context) {
        return ServiceXmlHandler12.hasInputMapping(context);
    }

    @Override
    public String writeLoadRequest(AdapterContext context, InterviewSession session) {

        XMLStringBufferWriter xw = new XMLStringBufferWriter(true);
        SoapUtilities.openSoapBody(context, getNamespaceMap(), xw);

        String prefix = xw.getCurrentPrefix();
        // A null prefix writes the payload unprefixed, in the default namespace declared on the
        // Envelope. The saved prefix is restored before closeSoapBody closes the envelope.
        xw.setCurrentPrefix(null);
        AdapterMapping mappingContext = context.getMapping().getInputMapping();
        Rulebase rb = session.getRulebase().getRulebase();


        // This is the condition isLoadRequestRequired tests; when it fails, a DataAdapterError is
        // raised instead of writing an empty request.
        if (mappingContext == null) {
            throw new DataAdapterError("OPA-DATA-112", "Input mapping is null, cannot write load request",context.getVersionedRulebaseName());
        }

        String[] attrs = {"root", "region", "language", "timezone"};
        // Values pair with attribute names by position: root is the global entity's table name,
        // language is the session locale and timezone is the rulebase time zone ID.
        String[] vals = {mappingContext.getGlobalEntityMapping().getTableName(), rb.getRegion(), session.getLocale(), rb.getTimeZoneID()};
        xw.openElement("load-request", attrs, vals);

        if (context.getRequestContext() != null) {
            ServiceXmlHandler12.writeRequestContext(xw, context);
        }

        xw.openElement("tables");
        // Lists the seedable tables from the input mapping alone, since writeSeedableTables
        // receives no session data.
        DataWriter.writeSeedableTables(xw, mappingContext);
        xw.closeElement("tables");

        xw.closeElement("load-request");
        xw.setCurrentPrefix(prefix);

        SoapUtilities.closeSoapBody(xw);
        return xw.getContents();
    }

    /**
     * Builds the save request from the output mapping, with the same envelope, root attributes and
     * request context as the load request. It then writes the submitted tables from the rule
     * session, using the context's entity instance mapping, and an attachments element built from
     * the mapping, the rule session and additionalSubmitFiles.
     */
    @Override
    public String writeSaveRequest(AdapterContext context, InterviewSession session, List<InterviewAttachment> additionalSubmitFiles) {
        XMLStringBufferWriter xw = new XMLStringBufferWriter(true);
        SoapUtilities.openSoapBody(context, getNamespaceMap(), xw);
        String prefix = xw.getCurrentPrefix();
        xw.setCurrentPrefix(null);
        AdapterMapping mappingContext =  context.getMapping().getOutputMapping();
        if (mappingContext == null) {
            throw new DataAdapterError("OPA-DATA-112","Input mapping is null, cannot write load request",
                    context.getVersionedRulebaseName());
        }

        Rulebase rb = session.getRulebase().getRulebase();

        String[] attrs = new String[] {
                "root", "region", "language", "timezone"
        };
        String[] vals = new String[] {
                mappingContext.getGlobalEntityMapping().getTableName(), rb.getRegion(), session.getLocale(), rb.getTimeZoneID()
        };
        xw.openElement("save-request", attrs, vals);

        if(context.getRequestContext() != null) {
            ServiceXmlHandler12.writeRequestContext(xw, context);
        }

        xw.openElement("tables");
        DataWriter.writeSubmitTables(xw, mappingContext, session.getRuleSession(), context.getEntityInstanceMapping());
        xw.closeElement("tables");
        xw.openElement("attachments");
        DataWriter.writeAttachments(xw, mappingContext, session.getRuleSession(), additionalSubmitFiles);
        xw.closeElement("attachments");
        xw.closeElement("save-request");
        xw.setCurrentPrefix(prefix);
        SoapUtilities.closeSoapBody(xw);
        return xw.getContents();
    }

    /**
     * The checkpoint operations have no 12.0 message, so these four methods return null and
     * callers receive null in place of a request or result.
     */
    @Override
    public String writeSetCheckpointRequest(AdapterContext context, byte[] sessionSnapshot) {
        return null;
    }

    @Override
    public TransactionResult parseSetCheckpointResponse(InputStream response, AdapterContext context) {
        return null;
    }

    @Override
    public String writeGetCheckpointRequest(AdapterContext context) {
        return null;
    }

    @Override
    public byte[] parseGetCheckpointResponse(InputStream response, AdapterContext context, TransactionResult result) {
        return null;
    }

    /**
     * Query execution likewise has no 12.0 message, so both query methods return null.
     */
    @Override
    public String writeExecuteQueryRequest(AdapterContext context, QueryExpression queryExpression, EntityMapping queryMapping, Object[] paramValues, Session session) {
        return null;
    }

    @Override
    public InputData parseExecuteQueryResponse(InputStream response, Rulebase rulebase, String rulebaseId) {
        return null;
    }
}
