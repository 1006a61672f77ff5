/*
 * Handles a get-answer SOAP request against the service's latest rulebase. It parses the input
 * tables from the payload, checks the requested language, builds an engine session through the
 * input mapping and runs inference. Any error or attribute value reset raised during inference
 * becomes a client SOAP fault. Otherwise the response carries optional warnings, the output tables
 * chosen by the output mapping, and the audit reports. The owning service must be an
 * AbstractAnswerService, because process casts it to reach the mapping and the data namespace
 * prefix.
 */
package com.oracle.determinations.server.services.answer.v12_1;

import com.oracle.determinations.connector.core.data.InputData;
import com.oracle.determinations.connector.core.webservice.exceptions.DataParserException;
import com.oracle.determinations.connector.core.webservice.exceptions.InvalidDataException;
import com.oracle.determinations.connector.core.webservice.mapping.EntityInstanceMapping;
import com.oracle.determinations.connector.core.webservice.mapping.Mapping;
import com.oracle.determinations.connector.core.webservice.model.InputDataMapper;
import com.oracle.determinations.connector.core.webservice.xml.v12_0.DataParser;
import com.oracle.determinations.connector.core.webservice.xml.v12_0.DataWriter;
import com.oracle.determinations.connector.core.webservice.xml.v12_1.AuditReportWriter;
import com.oracle.determinations.engine.AttributeValueResetEvent;
import com.oracle.determinations.engine.Session;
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
import com.oracle.determinations.server.services.ServiceActionUtils;
import com.oracle.determinations.server.services.answer.AbstractAnswerService;
import com.oracle.determinations.server.services.interview.v12_1.xml.InterviewXmlUtils121;
import com.oracle.determinations.server.soap.DSSoapRequest;
import com.oracle.determinations.util.plugins.instrumentation.InstrumentationUtils;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;
import com.oracle.determinations.util.xml.XMLWalker;

import java.util.ArrayList;
import java.util.List;

public class AnswerAction121 extends AbstractServiceAction
{
    /**
     * Combined with the owning service by makeSOAPActionName to form the SOAP action name this
     * action answers to.
     */
    static public String NAME = "GetAnswer";

    public AnswerAction121(NativeService service)
    {
        // getAction is static so the action name can be computed from the service before the
        // superclass constructor runs.
        super(service, NAME, getAction(service), "get-answer");
    }
    
    static public String getAction(NativeService parent)
    {
        return ServiceActionUtils.makeSOAPActionName(parent, NAME);
    }
    
    /**
     * Writes one warning element per warning inside a single warnings element. The code attribute
     * is the warning's simple class name and the text is its message. An empty list would still
     * produce an empty warnings element, so callers check the size first.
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
    
    public XMLStringBufferWriter process(DSSoapRequest request)
    {
        Mapping mapping = ((AbstractAnswerService)service).getMapping();

        Session session;
        try
        {
            XMLWalker xr = request.getPayload();
            // The tables are read from the payload under the request element's name, using the
            // action's time zone to interpret values.
            InputData data = DataParser.parseTables(xr, getRequestElement(), getTimeZone());
            xr.leaveElement();
            
            // The language is read from the request and stored in the inherited field. It is
            // checked against the latest rulebase before the session is built, so an unsupported
            // locale fails with InvalidLanguageException rather than inside the mapper.
            language = getLanguage(request);
            if (!service.getLatestRulebase().supportsLocale(language))
                throw new InvalidLanguageException(language, service.getLatestRulebase());

            // The session is seeded only with what the input mapping maps from the parsed data.
            session = InputDataMapper.createSession(data, mapping.getInputMapping(), service.getLatestRulebase().getRulebase(), language);
        }
        catch (InvalidDataException | DataParserException e)
        {
            // Parse and mapping failures both surface as InvalidInputDataException.
            // InvalidLanguageException is not caught here and propagates unchanged.
            throw new InvalidInputDataException(e);
        }

        // Logged only after input has been accepted, so a request rejected above produces no
        // instrumentation event.
        InstrumentationUtils.log(ctx, this, new AnswerServiceProcessRequestEvent(service.getLatestRulebase(), service.getVersion()));
        
        InterviewInferencingEventListener listener = new InterviewInferencingEventListener();
        // The listener must be attached before think() so it records the errors, warnings and
        // value-reset events raised during inference.
        session.addInferencingListener(listener);
        session.think();
        
        // The listener's errors are copied into a new list so reset events can be appended without
        // touching the listener's own list. For example, 1 error and 2 reset events give 3 entries
        // in the fault detail.
        List<com.oracle.determinations.interview.engine.data.error.Error> errors = new ArrayList<>(listener.getErrors());
        for (AttributeValueResetEvent e : listener.getValueResetEvents())
            errors.add(new AttributeValueResetError(e));
        // A single entry is enough to abort the whole request; no partial answer is written.
        if (errors.size() > 0)
        {
            XMLStringBufferWriter xwDetail = InterviewXmlUtils121.getTransactionFaultDetail("The follow error events were raised:",
                    service.getNamspacePrefix(), errors);
            throw new CustomSoapFaultException("SOAP-ENV:Client", "Invalid data", xwDetail);
        }
        
        try
        {
            // From here on, failures are treated as server faults rather than client faults.
            XMLStringBufferWriter xw = service.createResponseWriter();
            xw.openElement(getResponseElement());
            
            String wscPrefix = ((AbstractAnswerService)service).getWSCNSPrefix();
            String servicePrefix = service.getNamspacePrefix();
            
            // The warnings element appears only when inference produced at least one warning.
            if (listener.getWarnings().size() > 0)
                writeRuleEventWarnings(xw, listener.getWarnings());

            xw.openElement("tables");
            // Table content is written under the data-types prefix. The service prefix is restored
            // before closeElement so the closing tag matches the opening one.
            xw.setCurrentPrefix(wscPrefix);
            EntityInstanceMapping instanceMapping = new EntityInstanceMapping();
            // Instance mapping is built from the session after inference, so it reflects the
            // instances that exist once think() has run.
            instanceMapping.syncInstances(session);
            if (mapping.getOutputScenario() == Mapping.OutputScenario.CREATE)
                instanceMapping.markGlobalAsUnknown();
            // Only the attributes chosen by the output mapping are written.
            DataWriter.writeSubmitTables(xw, mapping.getOutputMapping(), session, instanceMapping);
            xw.setCurrentPrefix(servicePrefix);
            xw.closeElement("tables");
            
            xw.openElement("audit-reports");
            xw.setCurrentPrefix(wscPrefix);
            // Audit reports cover the mapping's audit attributes and use the same prefix switch as
            // the tables.
            AuditReportWriter.writeAuditReports(xw, mapping.getAuditAttrs(), session);
            xw.setCurrentPrefix(servicePrefix);
            xw.closeElement("audit-reports");

            xw.closeElement(getResponseElement());
            return xw;
        }
        catch (Exception ex)
        {
            // Any exception while writing becomes a SoapServerException whose message keeps the
            // cause's message.
            throw new SoapServerException("Error writing answer response: " + ex.getMessage(), ex);
        }
    }
}
