/*
 * Opens a new interview. It parses an optional version flag and seed-data tables, creates the
 * context on the service's latest rulebase, and submits the seed data through the input mapping.
 * It replies with the default goal state and its first screen. After the context is created, every
 * seed-data failure destroys it before throwing. Parser and data errors become
 * InvalidInputDataException, and failures while writing the reply become SoapServerException.
 */
package com.oracle.determinations.server.services.interview.v12_2_1;

import com.oracle.determinations.connector.core.data.InputData;
import com.oracle.determinations.connector.core.webservice.exceptions.DataParserException;
import com.oracle.determinations.connector.core.webservice.exceptions.InvalidDataException;
import com.oracle.determinations.connector.core.webservice.mapping.Mapping;
import com.oracle.determinations.connector.core.webservice.model.InputDataMapper;
import com.oracle.determinations.connector.core.webservice.xml.v12_0.DataParser;
import com.oracle.determinations.interview.engine.InterviewGoal;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.interview.engine.data.model.InterviewUserData;
import com.oracle.determinations.interview.engine.screens.InterviewScreen;
import com.oracle.determinations.server.exceptions.CustomSoapFaultException;
import com.oracle.determinations.server.exceptions.InvalidInputDataException;
import com.oracle.determinations.server.exceptions.SeedDataNotSupportedException;
import com.oracle.determinations.server.exceptions.SoapServerException;
import com.oracle.determinations.server.interview.NavigationData;
import com.oracle.determinations.server.interview.TransactionResultData;
import com.oracle.determinations.server.services.NativeService;
import com.oracle.determinations.server.services.RulebaseXmlUtils;
import com.oracle.determinations.server.services.ServiceActionUtils;
import com.oracle.determinations.server.services.interview.AbstractInterviewAction;
import com.oracle.determinations.server.services.interview.v12_1.xml.InterviewXmlUtils121;
import com.oracle.determinations.server.services.interview.v12_2_1.xml.InterviewWriter1221;
import com.oracle.determinations.server.soap.DSSoapRequest;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;
import com.oracle.determinations.util.xml.XMLWalker;

/**
 * Interview service StartInterviewAction
 */
public final class StartInterviewAction1221 extends AbstractInterviewAction {

  /**
   * Service Action name
   */
  public static final String NAME = "StartInterview";

  /**
   * Constructor
   *
   * @param parent Parent Service definition
   */
  public StartInterviewAction1221(NativeService parent) {
    
    super(parent, 
    		NAME, 
    		StartInterviewAction1221.getAction(parent),
    		"start-interview");
    
  }

  /**
   * Get the action name from the service
   *
   * @param parent Parent Service definition
   * 
   * @return the full action
   */
  public static String getAction(NativeService parent) {
    
    return ServiceActionUtils.makeSOAPActionName(parent, NAME);
    
  }

  /**
   * Process request from client
   */
  @Override
  protected XMLStringBufferWriter doProcessRequest(DSSoapRequest request) {
    
    // Stays null when no input mapping exists, so the first screen is then written without result
    // data.
    TransactionResult result = null;
    boolean requestVersionInfo;

    try {
      
      final XMLWalker xr = request.getPayload();
      InputData inputData = null;
      
      try {
        xr.enterRequiredElement(getRequestElement());
        requestVersionInfo = RulebaseXmlUtils.parseVersionInfo(xr);
        
        // Extract seed data for the execution
        inputData = DataParser.parseTables(xr, "data", getTimeZone());
        
        // All children have been read by this point; the context is not created until after this
        // parse.
        xr.leaveElement(); // request element    
        
      } catch (Exception ex) {
        
        // Every parse failure is turned into a DataParserException, which the outer catch turns
        // into InvalidInputDataException.
        if (ex instanceof DataParserException) {
          throw (DataParserException) ex;
        } else {
          throw new DataParserException("Error parsing data: " + ex.getMessage(), ex);
        }
      }
      
      // A request without a data element gets an empty InputData, so the later mapping and
      // emptiness check always have an object.
      if (inputData == null) {
        inputData = new InputData();
      }
  
      // The context is created only after parsing succeeds, so a parse error leaves nothing to
      // clean up.
      super.createContext(request, super.getParentService().getLatestRulebase(), super.getLanguage(request));
      
      // The session locale is stored with hyphens turned into underscores; for example, "en-US"
      // becomes "en_US".
      language = context.getInterviewSession().getLocale().replace('-', '_');
  
      // With an input mapping, the seed data is mapped and submitted even when it holds no tables.
      if (context.getInputMapping() != null) {        
        final InterviewUserData transaction;
        try {
          transaction = InputDataMapper.createTransaction(
            inputData, 
            context.getInputMapping(),
            context.getInstanceMapping(), 
            context.getInterviewRulebase().getRulebase());
        } catch (Exception e) {
          // The context is destroyed before the exception is rethrown. A DataParserException or
          // InvalidDataException then reaches the outer catch.
          super.destroyContext(request);
          throw e;
        }
  
        result = context.getInterviewSession().submit(transaction);
  
        // A failed seed submission destroys the new context and is reported as a client fault
        // listing the errors.
        if (!result.isSuccess()) {
          super.destroyContext(request);
        
          final XMLStringBufferWriter xwDetail = InterviewXmlUtils121.getTransactionFaultDetail(
            "The following error(s) occurred when attempting to start the interview with the supplied seed data.",
            service.getNamspacePrefix(),
            result.getErrors());
  
          throw new CustomSoapFaultException("SOAP-ENV:Client", "Seed data error", xwDetail);
        }
      } else if (!inputData.getTables().isEmpty()){
        super.destroyContext(request);
        throw new SeedDataNotSupportedException();
      }
      // The instance mapping is synced on both paths, after any seed data has been applied.
      context.syncInstanceMapping();
      
      final Mapping mapping = context.getMapping();
      // For the CREATE output scenario, the global instance is marked unknown in the instance
      // mapping.
      if (mapping != null && mapping.getOutputScenario() == Mapping.OutputScenario.CREATE) {
        context.getInstanceMapping().markGlobalAsUnknown();
      }
    } catch (DataParserException | InvalidDataException e) {
      throw new InvalidInputDataException(e);
    }
  
    
    try {
      // The default goal is read after seeding, so the first screen reflects the seed data.
      final InterviewGoal goal = context.getInterviewSession().getDefaultGoal();
      final InterviewScreen screen = goal.getScreen();
      TransactionResultData screenTransactionInfo = null;
      
      if (result != null) {
        screenTransactionInfo = new TransactionResultData(screen, result, context);
      }
      
      // generate navData
      final NavigationData navData = NavigationData.generate(goal, context.getVisitedScreens());
      final XMLStringBufferWriter xw = service.createResponseWriter();

      xw.openElement(getResponseElement());
      if (requestVersionInfo) {
        RulebaseXmlUtils.writeRulebaseVersionInfo(context.getInterviewRulebase(), xw);
      }
      
      // Only the goal-state string is written here, as a plain element.
      xw.writeElement("goal-state", goal.getGoalState());
      InterviewWriter1221.writeScreen(xw, screen, navData, screenTransactionInfo);
      xw.closeElement(getResponseElement());

      return xw;
      
    } catch (Exception ex) {
      // Failures while building the reply become a server fault; the context created above is left
      // in place.
      throw new SoapServerException("Error opening interview session: " + ex.getMessage(), ex);
    }
    
  }
  
  /**
   * Returns false, because this action creates its own context.
   */
  @Override
  protected boolean requiresContext() {
    
    return false;
    
  }
  
  /**
   * Returns true, as the action opens a session and may submit seed data to it.
   */
  @Override
  protected boolean updatesSession() {
    
    return true;
    
  }

}
