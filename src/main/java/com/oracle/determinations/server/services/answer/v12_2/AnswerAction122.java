/*
 * Handles the 12.2 get-answer SOAP request. It parses an optional version-info flag and the data
 * tables, validates the language, maps the data into a session for the latest rulebase and runs
 * inference. Errors and attribute value resets from inference are reported together as one client
 * SOAP fault. Otherwise the response holds optional rulebase version info, warnings, output tables
 * and audit reports. The latest rulebase is fetched once and reused throughout, so the language
 * check, the session, the instrumentation event and the version info all refer to the same
 * rulebase.
 */
package com.oracle.determinations.server.services.answer.v12_2;

import com.oracle.determinations.connector.core.data.InputData;
import com.oracle.determinations.connector.core.webservice.exceptions.DataParserException;
import com.oracle.determinations.connector.core.webservice.exceptions.InvalidDataException;
import com.oracle.determinations.connector.core.webservice.mapping.EntityInstanceMapping;
import com.oracle.determinations.connector.core.webservice.mapping.Mapping;
import com.oracle.determinations.connector.core.webservice.model.InputDataMapper;
import com.oracle.determinations.connector.core.webservice.xml.v12_0.DataParser;
import com.oracle.determinations.connector.core.webservice.xml.v12_1.AuditReportWriter;
import com.oracle.determinations.connector.core.webservice.xml.v12_2.DataWriter122;
import com.oracle.determinations.engine.AttributeValueResetEvent;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.data.error.AttributeValueResetError;
import com.oracle.determinations.interview.engine.data.error.Warning;
import com.oracle.determinations.interview.engine.data.local.InterviewInferencingEventListener;
import com.oracle.determinations.server.exceptions.CustomSoapFaultException;
import com.oracle.determinations.server.exceptions.InvalidInputDataException;
import com.oracle.determinations.server.exceptions.InvalidLanguageException;
import com.oracle.determinations.server.exceptions.SoapServerException;
import com.oracle.determinations.server.instrumentation.AnswerServiceProcessRequestEvent;
import com.oracle.determinations.server.services.AbstractServiceAction;
import com.oracle.determinations.server.services.NativeService;
import com.oracle.determinations.server.services.RulebaseXmlUtils;
import com.oracle.determinations.server.services.ServiceActionUtils;
import com.oracle.determinations.server.services.answer.AbstractAnswerService;
import com.oracle.determinations.server.services.interview.v12_1.xml.InterviewXmlUtils121;
import com.oracle.determinations.server.soap.DSSoapRequest;
import com.oracle.determinations.util.plugins.instrumentation.InstrumentationUtils;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;
import com.oracle.determinations.util.xml.XMLWalker;

import java.util.ArrayList;
import java.util.List;

public final class AnswerAction122 extends AbstractServiceAction
{
    static public String NAME = "GetAnswer";
    
    public AnswerAction122(NativeService service)
    {
        super(service, NAME, getAction(service), "get-answer");
    }
    
    static public String getAction(NativeService parent)
    {
        return ServiceActionUtils.makeSOAPActionName(parent, NAME);
    }
    
    /**
     * Writes one warning element per warning under a single warnings element, coded by the
     * warning's simple class name. An empty list still yields an empty element, so the caller
     * checks size first.
     */
    static public void writeRuleEventWarnings(XMLStringBufferWriter xw, List<Warning> warnings)
    {
        xw.openElement("warnings");
        for (Warning warning : warnings)
            xw.writeElement("warning",
                    new String[] { "code" },
                    new String[] { warning.getClass().getSimpleName() },
                    warning.getMessage());
        xw.closeElement("warnings");
    }
    
    @Override
    public XMLStringBufferWriter process(DSSoapRequest request)
    {
        Mapping mapping = ((AbstractAnswerService)service).getMapping();
        
        // Declared outside the try so later stages can use them. Every catch below throws, so they
        // are definitely assigned once the try completes.
        boolean requestVersionInfo;
        InterviewRulebase latestRulebase;
        Session session;
        
        try
        {
            XMLWalker xr = request.getPayload();
            
            InputData inputData;
            try
            {
                // The request element is entered explicitly. The version flag is read before the
                // data child, following the payload's order.
                xr.enterRequiredElement(getRequestElement());
                requestVersionInfo = RulebaseXmlUtils.parseVersionInfo(xr);
                // The tables come from the request's "data" child element.
                inputData = DataParser.parseTables(xr, "data", getTimeZone());
                xr.leaveElement();
            }
            catch (Exception ex)
            {
                // A DataParserException is rethrown as is to avoid double wrapping. Any other
                // failure, such as a missing required element, becomes a DataParserException, so
                // it ends up as invalid input data rather than a server error.
                if (ex instanceof DataParserException)
                    throw (DataParserException)ex;
                throw new DataParserException("Error parsing data: " + ex.getMessage(), ex);
            }
            // When parseTables returns null, an empty InputData is used so a session can still be
            // created from the mapping.
            if (inputData == null)
                inputData = new InputData();
            
            language = getLanguage(request);
            // Read once so a rulebase swap during the request cannot split the work across two
            // rulebases.
            latestRulebase = service.getLatestRulebase();
            if (!latestRulebase.supportsLocale(language))
                throw new InvalidLanguageException(language, latestRulebase);
            
            session = InputDataMapper.createSession(inputData, mapping.getInputMapping(),
                    latestRulebase.getRulebase(), language);
        }
        catch (InvalidDataException | DataParserException e)
        {
            throw new InvalidInputDataException(e);
        }
        
        // Logged only after input has been accepted, and with the same rulebase the session was
        // built from.
        InstrumentationUtils.log(ctx, this, new AnswerServiceProcessRequestEvent(latestRulebase, service.getVersion()));
        
        InterviewInferencingEventListener listener = new InterviewInferencingEventListener();
        // Attached before think() so the listener captures every error, warning and value reset
        // raised by inference.
        session.addInferencingListener(listener);
        session.think();
        
        // The errors are copied so reset events can be appended without changing the listener's
        // list. For example, 0 errors and 1 reset event still give 1 entry and a fault.
        List<com.oracle.determinations.interview.engine.data.error.Error> errors = new ArrayList<>(listener.getErrors());
        for (AttributeValueResetEvent e : listener.getValueResetEvents())
            errors.add(new AttributeValueResetError(e));
        // One entry is enough to abort with a client fault; nothing is written to the response.
        if (errors.size() > 0)
        {
            XMLStringBufferWriter xwDetail = InterviewXmlUtils121.getTransactionFaultDetail("The follow error events were raised:",
                    service.getNamspacePrefix(), errors);
            throw new CustomSoapFaultException("SOAP-ENV:Client", "Invalid data", xwDetail);
        }
        
        try
        {
            XMLStringBufferWriter xw = service.createResponseWriter();
            xw.openElement(getResponseElement());
            
            // Version info is written first inside the response element, and only when the request
            // asked for it.
            if (requestVersionInfo)
                RulebaseXmlUtils.writeRulebaseVersionInfo(latestRulebase, xw);
            
            String wscPrefix = ((AbstractAnswerService)service).getWSCNSPrefix();
            String servicePrefix = service.getNamspacePrefix();
            
            if (listener.getWarnings().size() > 0)
                writeRuleEventWarnings(xw, listener.getWarnings());
            
            xw.openElement("tables");
            // Tables are written under the data-types prefix. The service prefix is restored
            // before closing so the closing tag matches the opening one.
            xw.setCurrentPrefix(wscPrefix);
            EntityInstanceMapping instanceMapping = new EntityInstanceMapping();
            // Instance mapping is taken from the session after inference, so it reflects the
            // post-think state.
            instanceMapping.syncInstances(session);
            if (mapping.getOutputScenario() == Mapping.OutputScenario.CREATE)
                instanceMapping.markGlobalAsUnknown();
            DataWriter122.writeSubmitTables(xw, mapping.getOutputMapping(), session, instanceMapping, null);
            xw.setCurrentPrefix(servicePrefix);
            xw.closeElement("tables");
            
            xw.openElement("audit-reports");
            xw.setCurrentPrefix(wscPrefix);
            // Audit reports cover the mapping's audit attributes under the same prefix switch as
            // the tables.
            AuditReportWriter.writeAuditReports(xw, mapping.getAuditAttrs(), session);
            xw.setCurrentPrefix(servicePrefix);
            xw.closeElement("audit-reports");
            
            xw.closeElement(getResponseElement());
            return xw;
        }
        catch (Exception ex)
        {
            // Any failure while building the response becomes a SoapServerException that keeps the
            // cause's message.
            throw new SoapServerException("Error writing answer response: " + ex.getMessage(), ex);
        }
    }
}
