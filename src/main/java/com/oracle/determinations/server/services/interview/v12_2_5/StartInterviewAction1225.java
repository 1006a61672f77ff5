/*
 * Handles the StartInterview SOAP action for the 12.2.5 interview service. It reads an optional
 * version-info flag and seed data tables from the request payload, then creates a fresh interview
 * context on the parent service's latest rulebase. When the context has an input mapping, it
 * submits the seed data to the session as a transaction. It then writes the default goal and its
 * screen into the response, with rulebase version info if it was requested. Parse and mapping
 * errors become InvalidInputDataException, a failed seed transaction becomes a client SOAP fault,
 * and failures while rendering become SoapServerException.
 */
package com.oracle.determinations.server.services.interview.v12_2_5;

import com.oracle.determinations.connector.core.data.InputData;
import com.oracle.determinations.connector.core.webservice.exceptions.DataParserException;
import com.oracle.determinations.connector.core.webservice.exceptions.InvalidDataException;
import com.oracle.determinations.connector.core.webservice.mapping.Mapping;
import com.oracle.determinations.connector.core.webservice.model.DataMapper;
import com.oracle.determinations.connector.core.webservice.model.InputDataMapper;
import com.oracle.determinations.connector.core.webservice.xml.v12_0.DataParser;
import com.oracle.determinations.interview.engine.InterviewGoal;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.interview.engine.screens.InterviewScreen;
import com.oracle.determinations.server.SOAPServiceRequest;
import com.oracle.determinations.server.exceptions.CustomSoapFaultException;
import com.oracle.determinations.server.exceptions.InvalidInputDataException;
import com.oracle.determinations.server.exceptions.SeedDataNotSupportedException;
import com.oracle.determinations.server.exceptions.SoapServerException;
import com.oracle.determinations.server.instrumentation.InterviewContextRenderScreenEvent;
import com.oracle.determinations.server.interview.NavigationData;
import com.oracle.determinations.server.interview.TransactionResultData;
import com.oracle.determinations.server.services.NativeService;
import com.oracle.determinations.server.services.RulebaseXmlUtils;
import com.oracle.determinations.server.services.ServiceActionUtils;
import com.oracle.determinations.server.services.interview.AbstractInterviewAction;
import com.oracle.determinations.server.services.interview.InterviewXmlUtils;
import com.oracle.determinations.server.services.interview.v12_2_5.xml.InterviewWriter1225;
import com.oracle.determinations.util.plugins.instrumentation.InstrumentationUtils;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;
import com.oracle.determinations.util.xml.XMLWalker;

public final class StartInterviewAction1225
  extends AbstractInterviewAction
{
  public final static String NAME = "StartInterview";

  /**
   * Registers the action under NAME with the SOAP action name built from the parent service, plus
   * the "start-interview" label.
   */
  public StartInterviewAction1225(NativeService parent)
  {
    super(parent, NAME, getAction(parent), 
      "start-interview");
  }
  
  public static String getAction(NativeService parent)
  {
    return ServiceActionUtils.makeSOAPActionName(parent, NAME);
  }
  
  /**
   * Returns false because this action builds its own context in doProcessRequest instead of
   * working on an existing one.
   */
  @Override
  protected boolean requiresContext()
  {
    return false;
  }
  
  @Override
  protected boolean updatesSession()
  {
    return true;
  }

  @Override
  protected XMLStringBufferWriter doProcessRequest(SOAPServiceRequest request)
  {
    TransactionResult result = null;
    
    // Declared outside the try so the response step can read it; every parse failure throws, so it
    // is always assigned when that step runs.
    boolean requestVersionInfo;
    try
    {
      // Process seed data
      XMLWalker xr = request.getPayload();
      InputData data;
      // Any failure while reading the payload is rethrown as a DataParserException, and an
      // existing one is kept as is. The outer catch then turns it into InvalidInputDataException.
      try
      {
        xr.enterRequiredElement(this.getRequestElement());

        requestVersionInfo = RulebaseXmlUtils.parseVersionInfo(xr);
        data = DataParser.parseTables(xr, "data", getTimeZone());
        
        xr.leaveElement();
      }
      catch (Exception ex)
      {
        if (ex instanceof DataParserException)
          throw (DataParserException)ex;
        throw new DataParserException("Error parsing data: " + ex.getMessage(), ex);
      }
      
      // When parseTables returns null, an empty InputData stands in so the table check below
      // treats the request as having no seed data.
      if (data == null)
        data = new InputData();

      // The context must exist before the locale is read and before any mapping, since both go
      // through this.context; the locale conversion turns, for example, "en-US" into "en_US".
      super.createContext(request, super.getParentService().getLatestRulebase(), 
        super.getLanguage(request));
      language = this.context.getInterviewSession().getLocale().replace('-', '_');
  
      // Seed data is only applied when an input mapping exists; without one, any non-empty tables
      // are rejected.
      if (this.context.getInputMapping() != null)
      {
        DataMapper mapper;
        try
        {
          mapper = InputDataMapper.getMapper("12.2.5", data, 
            this.context.getInputMapping(), this.context.getInterviewSession().getRuleSession(), 
            this.context.getInstanceMapping(), false);

          // The mapper turns the parsed tables into one transaction for the session's rule
          // session, and submitting it seeds the new interview.
          result = this.context.getInterviewSession().submit(mapper.getTransaction());
        }
        catch (InvalidDataException e)
        {
          // The context is destroyed before each error exit in this block, so a failed start does
          // not leave the new context in place.
          super.destroyContext(request);
          throw e;
        }
        if (!result.isSuccess())
        {
          super.destroyContext(request);

          XMLStringBufferWriter xwDetail = 
            InterviewXmlUtils.getTransactionFaultDetail(
            "The following error(s) occurred when attempting to start the interview with the supplied seed data.", 
            service.getNamespacePrefix(), result.getErrors());

          throw new CustomSoapFaultException("SOAP-ENV:Client", "Seed data error", xwDetail);
        }

        // Syncs the instance mapping with the rows the mapper produced for each entity.
        this.context.syncInstanceMapping(mapper.getRowsByEntity());
        
        Mapping mapping = this.context.getMapping();
        // With the CREATE output scenario, the global instance mapping is marked as unknown.
        if ((mapping != null) &&
            (mapping.getOutputScenario() == Mapping.OutputScenario.CREATE))
          this.context.getInstanceMapping().markGlobalAsUnknown();
      }
      else if(!data.getTables().isEmpty())
      {
        super.destroyContext(request);
        throw new SeedDataNotSupportedException();
      }
    }
    catch (DataParserException | InvalidDataException e)
    {
      throw new InvalidInputDataException(e);
    }

    try
    {
      InterviewGoal goal = this.context.getInterviewSession().getDefaultGoal();
      InterviewScreen screen = goal.getScreen();
      
      InstrumentationUtils.log(this.context, this, new InterviewContextRenderScreenEvent(screen));
      
      TransactionResultData screenTransactionInfo = null;
      // Transaction details are attached to the screen only when seed data was submitted;
      // otherwise result is still null and none are written.
      if (result != null)
        screenTransactionInfo = new TransactionResultData(screen, result, this.context);
      
      NavigationData navData = 
        NavigationData.generate(goal, this.context.getVisitedScreens());

      XMLStringBufferWriter xw = this.service.createResponseWriter();
      xw.openElement(this.getResponseElement());
      
      // Version info is written first, only when the request asked for it.
      if (requestVersionInfo)
        RulebaseXmlUtils.writeRulebaseVersionInfo(this.context.getInterviewRulebase(), xw);
      
      InterviewWriter1225.writeGoal(xw, goal);
      InterviewWriter1225.writeScreen(xw, screen, navData, screenTransactionInfo);
      
      xw.closeElement(getResponseElement());

      return xw;
    }
    catch (Exception ex)
    {
      // Failures while building the response are wrapped as a server-side SOAP fault, unlike the
      // client-side errors raised above.
      throw new SoapServerException("Error opening interview session: " + ex.getMessage(), ex);
    }
  }
}
