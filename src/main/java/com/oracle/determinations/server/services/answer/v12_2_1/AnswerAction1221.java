/*
 * Runs the GetAnswer action. It parses the request's optional version flag and data tables, checks
 * the requested language against the latest rulebase, and builds a session from the data through
 * the input mapping. It then runs inference while a listener collects errors, value reset events
 * and warnings. Any error or reset event turns into a client SOAP fault. Otherwise the response
 * holds optional version info, warnings, the output tables and audit reports. Every outcome that
 * reaches instrumentation logs one completed or terminated event with the elapsed milliseconds.
 */
package com.oracle.determinations.server.services.answer.v12_2_1;

import com.oracle.determinations.connector.core.data.InputData;
import com.oracle.determinations.connector.core.webservice.exceptions.DataParserException;
import com.oracle.determinations.connector.core.webservice.exceptions.InvalidDataException;
import com.oracle.determinations.connector.core.webservice.mapping.EntityInstanceMapping;
import com.oracle.determinations.connector.core.webservice.mapping.Mapping;
import com.oracle.determinations.connector.core.webservice.model.InputDataMapper;
import com.oracle.determinations.connector.core.webservice.xml.v12_0.DataParser;
import com.oracle.determinations.connector.core.webservice.xml.v12_2.DataWriter122;
import com.oracle.determinations.connector.core.webservice.xml.v12_2_1.AuditReportWriter1221;
import com.oracle.determinations.engine.AttributeValueResetEvent;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.data.error.AttributeValueResetError;
import com.oracle.determinations.interview.engine.data.error.Warning;
import com.oracle.determinations.interview.engine.data.local.InterviewInferencingEventListener;
import com.oracle.determinations.server.SOAPServiceRequest;
import com.oracle.determinations.server.exceptions.CustomSoapFaultException;
import com.oracle.determinations.server.exceptions.InvalidInputDataException;
import com.oracle.determinations.server.exceptions.InvalidLanguageException;
import com.oracle.determinations.server.exceptions.SoapServerException;
import com.oracle.determinations.server.instrumentation.AnswerServiceProcessCompletedEvent;
import com.oracle.determinations.server.instrumentation.AnswerServiceProcessTerminatedEvent;
import com.oracle.determinations.server.services.AbstractServiceAction;
import com.oracle.determinations.server.services.NativeService;
import com.oracle.determinations.server.services.RulebaseXmlUtils;
import com.oracle.determinations.server.services.ServiceActionUtils;
import com.oracle.determinations.server.services.answer.AbstractAnswerService;
import com.oracle.determinations.server.services.interview.InterviewXmlUtils;
import com.oracle.determinations.util.plugins.instrumentation.InstrumentationUtils;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;
import com.oracle.determinations.util.xml.XMLWalker;

import java.util.ArrayList;
import java.util.List;

public final class AnswerAction1221
  extends AbstractServiceAction
{
  /**
   * Serves both as the action name and as the input for the SOAP action name built in getAction.
   */
  public static String NAME = "GetAnswer";
  
  public AnswerAction1221(NativeService service)
  {
    super(service, NAME, getAction(service), "get-answer");
  }
  
  public static String getAction(NativeService parent) {
    return ServiceActionUtils.makeSOAPActionName(parent, NAME);
  }
  
  /**
   * Each warning becomes a "warning" element whose code attribute is the warning's simple class
   * name and whose text is its message.
   */
  public static void writeRuleEventWarnings(XMLStringBufferWriter xw, List<Warning> warnings)
  {
    xw.openElement("warnings");
    for (Warning warning : warnings) {
      xw.writeElement("warning", new String[] { "code" }, new String[] { warning.getClass().getSimpleName() }, warning.getMessage());
    }
    xw.closeElement("warnings");
  }
  
  public XMLStringBufferWriter process(SOAPServiceRequest request)
  {
    // Start of the elapsed time reported by each of the three instrumentation events below.
    long startTime = System.currentTimeMillis();
    // The mapping comes from the owning service, so the cast requires this action to be registered
    // on an AbstractAnswerService.
    Mapping mapping = ((AbstractAnswerService)this.service).getMapping();
    // Attached to the session before think(), so it sees every event raised during inference.
    InterviewInferencingEventListener listener = new InterviewInferencingEventListener();
    
    InterviewRulebase latestRulebase = this.service.getLatestRulebase();
    boolean requestVersionInfo;
    Session session;
    try
    {
      try {
        XMLWalker xr = request.getPayload();
        InputData inputData;
        try
        {
          xr.enterRequiredElement(getRequestElement());
          requestVersionInfo = RulebaseXmlUtils.parseVersionInfo(xr);
          
          inputData = DataParser.parseTables(xr, "data", getTimeZone());
          xr.leaveElement();
        } catch (Exception ex) {
          if ((ex instanceof DataParserException)) throw ((DataParserException)ex);
          throw new DataParserException(new StringBuilder().append("Error parsing data: ").append(ex.getMessage()).toString(), ex);
        }
        // A request without data tables still yields a session, built from empty input.
        if (inputData == null) { inputData = new InputData();
        }
        this.language = getLanguage(request);
        // The language is checked before the session exists, so an unsupported locale fails before
        // any mapping or inference.
        if (!latestRulebase.supportsLocale(this.language)) {
          throw new InvalidLanguageException(this.language, latestRulebase);
        }
        session = InputDataMapper.createSession(inputData, mapping.getInputMapping(), latestRulebase.getRulebase(), this.language);
      }
      catch (InvalidDataException|DataParserException e) {
        throw new InvalidInputDataException(e);
      }
      
      session.addInferencingListener(listener);
      session.think();
    } catch (Exception ex) {
      InstrumentationUtils.log(this.ctx, this, new AnswerServiceProcessTerminatedEvent(latestRulebase, this.service.getVersion(), System.currentTimeMillis() - startTime));
      throw ex;
    }
    // A copy, so appending the reset events leaves the listener's own list untouched.
    List<com.oracle.determinations.interview.engine.data.error.Error> errors = new ArrayList<>(listener.getErrors());
    for (AttributeValueResetEvent e : listener.getValueResetEvents()) {
      errors.add(new AttributeValueResetError(e));
    }
    // This path logs a completed event rather than a terminated one before faulting, and the fault
    // detail lists every collected error.
    if (errors.size() > 0) {
      XMLStringBufferWriter xwDetail = InterviewXmlUtils.getTransactionFaultDetail("The follow error events were raised:", this.service.getNamespacePrefix(), errors);
      
      InstrumentationUtils.log(this.ctx, this, new AnswerServiceProcessCompletedEvent(latestRulebase, this.service.getVersion(), System.currentTimeMillis() - startTime));
      throw new CustomSoapFaultException("SOAP-ENV:Client", "Invalid data", xwDetail);
    }
    try {
	  XMLStringBufferWriter xw = this.service.createResponseWriter();
	  xw.openElement(getResponseElement());
	  // Version info is written only when the request asked for it.
	  if (requestVersionInfo) {
	    RulebaseXmlUtils.writeRulebaseVersionInfo(latestRulebase, xw);
	  }
	  
	  String wscPrefix = ((AbstractAnswerService)this.service).getWSCNSPrefix();
	  String answersPrefix = this.service.getNamespacePrefix();
	  // The warnings element is left out entirely when there are no warnings.
	  if (listener.getWarnings().size() > 0) {
	    writeRuleEventWarnings(xw, listener.getWarnings());
	  }
	  xw.openElement("tables");
	  // Table content is written under the "wsc" prefix. The prefix is restored before the closing
	  // tag so the wrapper element keeps the answer service prefix, and the same switch brackets
	  // the audit reports.
	  xw.setCurrentPrefix(wscPrefix);
	  EntityInstanceMapping instanceMapping = new EntityInstanceMapping();
	  instanceMapping.syncInstances(session);
	  // The instance mapping is synced from the session after inference; in the CREATE output
	  // scenario the global instance is marked unknown before the tables are written.
	  if (mapping.getOutputScenario() == Mapping.OutputScenario.CREATE)
	  {
	    instanceMapping.markGlobalAsUnknown();
	  }
	  DataWriter122.writeSubmitTables(xw, mapping.getOutputMapping(), session, instanceMapping, null);
	  xw.setCurrentPrefix(answersPrefix);
	  xw.closeElement("tables");
	  xw.openElement("audit-reports");
	  xw.setCurrentPrefix(wscPrefix);
	  AuditReportWriter1221.writeAuditReports(xw, mapping.getAuditAttrs(), session);
	  xw.setCurrentPrefix(answersPrefix);
	  xw.closeElement("audit-reports");
	  xw.closeElement(getResponseElement());
	  
	InstrumentationUtils.log(this.ctx, this, new AnswerServiceProcessCompletedEvent(latestRulebase, this.service.getVersion(), System.currentTimeMillis() - startTime));
	  
	  return xw;
	} catch (Exception ex) {
	  InstrumentationUtils.log(this.ctx, this, new AnswerServiceProcessTerminatedEvent(latestRulebase, this.service.getVersion(), System.currentTimeMillis() - startTime));
	  throw new SoapServerException(new StringBuilder().append("Error writing answer response: ").append(ex.getMessage()).toString(), ex);
	}
	}
}
