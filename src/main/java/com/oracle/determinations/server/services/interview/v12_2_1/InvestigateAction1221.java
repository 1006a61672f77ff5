/*
 * Handles the Investigate action of an interview session. It reads a goal state, then either
 * screen data or update-data tables, from the request and applies them to the interview session
 * held in the shared context. It replies with the next screen, or with the submitted data when the
 * current screen is a SUBMIT screen and an output mapping exists. doProcessRequest parses the
 * request and picks the path, and writeScreenResponse and writeSubmitDataResponse build the reply
 * XML. All paths share the context's interview session, visited-screen set and instance mapping.
 */
package com.oracle.determinations.server.services.interview.v12_2_1;

import com.oracle.determinations.connector.core.data.Attachment;
import com.oracle.determinations.connector.core.data.InputData;
import com.oracle.determinations.connector.core.mapping.AdapterMapping;
import com.oracle.determinations.connector.core.webservice.exceptions.DataParserException;
import com.oracle.determinations.connector.core.webservice.exceptions.InvalidDataException;
import com.oracle.determinations.connector.core.webservice.model.InputDataMapper;
import com.oracle.determinations.connector.core.webservice.xml.v12_0.DataParser;
import com.oracle.determinations.connector.core.webservice.xml.v12_2.DataWriter122;
import com.oracle.determinations.connector.core.webservice.xml.v12_2_1.AuditReportWriter1221;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.interview.engine.InterviewAttachment;
import com.oracle.determinations.interview.engine.InterviewGoal;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.interview.engine.data.error.InvalidValueChangeWarning;
import com.oracle.determinations.interview.engine.data.model.InterviewUserData;
import com.oracle.determinations.interview.engine.screens.InputInterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewScreen;
import com.oracle.determinations.interview.engine.screens.ScreenAction;
import com.oracle.determinations.server.exceptions.CustomSoapFaultException;
import com.oracle.determinations.server.exceptions.InvalidInputDataException;
import com.oracle.determinations.server.exceptions.InvalidRequestException;
import com.oracle.determinations.server.exceptions.SoapClientException;
import com.oracle.determinations.server.exceptions.SoapServerException;
import com.oracle.determinations.server.interview.LocalisedWarning;
import com.oracle.determinations.server.interview.NavigationData;
import com.oracle.determinations.server.interview.ScreenData;
import com.oracle.determinations.server.interview.TransactionResultData;
import com.oracle.determinations.server.services.NativeService;
import com.oracle.determinations.server.services.ServiceActionUtils;
import com.oracle.determinations.server.services.interview.AbstractInterviewAction;
import com.oracle.determinations.server.services.interview.v12_1.AbstractInterviewService;
import com.oracle.determinations.server.services.interview.v12_1.xml.InterviewXmlUtils121;
import com.oracle.determinations.server.services.interview.v12_2_1.xml.InterviewParser1221;
import com.oracle.determinations.server.services.interview.v12_2_1.xml.InterviewWriter1221;
import com.oracle.determinations.server.soap.DSSoapRequest;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;
import com.oracle.determinations.util.xml.XMLWalker;

import java.util.List;
import java.util.Map;

/**
 * Interview service InvestigateAction
 */
public final class InvestigateAction1221 extends AbstractInterviewAction {

  /**
   * Service Action name
   */
  public static final String NAME = "Investigate";

  /**
   * Constructor
   *
   * @param parent Parent Service definition
   */
  public InvestigateAction1221(NativeService parent) {
    
    super(parent, 
    		NAME, 
    		InvestigateAction1221.getAction(parent), 
    		"investigate");
    
  }

  /**
   * Get the action name from the service
   *
   * @param parent Parent Service definition
   * 
   * @return the full action
   */
  public static String getAction(NativeService parent) {
    
    // Joins the parent service and NAME into the SOAP action; the constructor calls this same
    // method, so the registered action and this value always agree.
    return ServiceActionUtils.makeSOAPActionName(parent, NAME);
    
  }

  /**
   * Process request from client
   */
  @Override
  protected XMLStringBufferWriter doProcessRequest(DSSoapRequest request) {
    
    final XMLWalker xr = request.getPayload();

    final InterviewSession session = context.getInterviewSession();

    // The request element must be present. The goal, the screen data and the update-data tables
    // are then read in that order from the same walker.
    xr.enterRequiredElement(getRequestElement());

    InterviewGoal goal = null;
    ScreenData screenData = null;
    InputData inputData = null;
    try {
      // The goal is resolved against the live session, so a goal state the session cannot resolve
      // fails here as a parse error.
      goal = InterviewParser1221.parseGoal(xr, context.getInterviewSession());
      // Date and time values in the screen data are read in the rulebase's time zone.
      screenData = InterviewParser1221.parseScreenData(
        xr, context.getInterviewSession().getRulebase().getRulebase().getTimeZone());
      
      // Tables under "update-data" are used only when no screen data is sent.
      inputData = DataParser.parseTables(xr, "update-data", context.getRulebaseTimeZone());
      
    } catch (Exception ex) {
      // Any parsing failure becomes a client fault. A SoapClientException is rethrown unchanged so
      // that it is not wrapped a second time.
      if (ex instanceof SoapClientException) {
        throw (SoapClientException) ex;
      } else {
        throw new SoapClientException(ex.getMessage(), ex);
      }
    }
    // Reached only when all three parses succeed.
    xr.leaveElement();
    
    final AdapterMapping outputMapping = context.getOutputMapping();
    
    // A goal is required on every path, so this check runs before the screen/data choice.
    if (goal == null) {
      throw new InvalidRequestException("no goal state specified");
    }
    
    // At most one of screen data and input data may be sent. If neither is sent, the goal's
    // current screen is returned with no submission and no result data.
    if (screenData != null && inputData != null) {
      
      throw new InvalidRequestException("The request can not specify both a screen and input data");
      
    } else if (screenData == null && inputData == null) {
      
      return writeScreenResponse(goal, null);
      
    } else if (screenData != null) {
      
      final InterviewScreen curScreen = goal.getScreen();
      // The posted screen must be the goal's current screen. For example, screen data for "s2"
      // sent while the goal is on "s3" is rejected before any value is mapped.
      if (!curScreen.getId().equals(screenData.getScreenId())) {
        throw new InvalidRequestException(
          "Provided screen '" + screenData.getScreenId() 
            + "' does not match screen specified by goal state '"
            + goal.getGoalState() + "' (" + curScreen.getId() + ")");
      }
      
      // Client values are mapped onto the screen's controls and the client-state rules are
      // evaluated before the screen is submitted.
      screenData.mapData(curScreen, false);
      curScreen.evaluateClientStateRules();
      
      final TransactionResult result = session.submit(curScreen);
      
      // Only a successful submit marks the screen as visited; the navigation data built later
      // reads this set.
      if (result.isSuccess()) {
        context.getVisitedScreens().add(curScreen.getId());
      }
      
      // The interview advances only when there are no errors and no warnings, so a single warning
      // keeps the user on the same screen.
      if (result.getErrors().size() == 0 && result.getWarnings().size() == 0) {
        
        // At a SUBMIT screen with an output mapping, the reply carries the submit data instead of
        // a next screen. The reply is built first and the instance mapping is synced afterwards.
        if (curScreen.getScreenAction() == ScreenAction.SUBMIT && outputMapping != null) {
          final XMLStringBufferWriter response = writeSubmitDataResponse(goal);
          context.syncInstanceMapping();
          return response;
        } else {
          // session.next picks the goal that follows the submitted one, and its screen is rendered
          // without result data.
          return writeScreenResponse(session.next(goal), null);
        }
        
      } else {
        // map data again, but clean up any new values
        final InterviewGoal nextGoal = InterviewGoal.getGoalFromState(session, goal.getGoalState());
        // The goal is rebuilt from the same goal-state string, so the reply shows the same step as
        // a fresh screen. The posted values are then mapped onto it with the cleanup flag set.
        final InterviewScreen nextScreen = nextGoal.getScreen();
        screenData.mapData(nextScreen, true);
        nextScreen.evaluateClientStateRules();
        
        // Errors and warnings from the failed submit are attached to the controls of the rebuilt
        // screen.
        final TransactionResultData resultData = new TransactionResultData(nextScreen, result, context);
        
        // fix invalid value entities
        for (Map.Entry<String, List<LocalisedWarning>> entry : resultData.getWarningsByControl().entrySet()) {
          for (LocalisedWarning w : entry.getValue()) {
            // For an invalid-value-change warning, the control is reset to the warning's current
            // value. The cast assumes the control with that id is an input control.
            if (w.getWarning() instanceof InvalidValueChangeWarning) {
              final String ctrlId = entry.getKey();
              final Object currentVal = ((InvalidValueChangeWarning) w.getWarning()).getCurrentValue();
              final InputInterviewControl ctrl = (InputInterviewControl) nextScreen.findControl(ctrlId);
              
              ctrl.setValue(currentVal);
            }
          }
        }
        
        // The same step is returned together with its errors and warnings so the client can
        // correct the input.
        return writeScreenResponse(nextGoal, resultData);
      }
      
    } else {
      // screen data not provided - just submit automatically
      final InterviewScreen curScreen = goal.getScreen();
      // Update data is accepted only at a SUBMIT screen with an output mapping; any other step
      // raises InvalidRequestException.
      if (curScreen.getScreenAction() == ScreenAction.SUBMIT && outputMapping != null) {
        try {
          
          // The input tables are turned into an engine transaction through the output mapping and
          // the context's instance mapping.
          final InterviewUserData transaction = InputDataMapper.createTransaction(
            inputData,
            outputMapping,
            context.getInstanceMapping(),
            context.getInterviewRulebase().getRulebase());
          
          final TransactionResult result = context.getInterviewSession().submit(transaction);
          
          // On success the instance mapping is synced and aliases from the input data are added.
          // The interview then advances, and the next screen is written together with the result,
          // which can still carry warnings.
          if (result.isSuccess()) {
            context.syncInstanceMapping();
            context.getInstanceMapping().addAliases(inputData, outputMapping);
            
            final InterviewGoal nextGoal = session.next(goal);
            final TransactionResultData resultData = new TransactionResultData(
              nextGoal.getScreen(), result, context);
            return writeScreenResponse(nextGoal, resultData);
            
          } else {
            // The transaction's errors are listed in the fault detail, and the reply is a client
            // fault.
            final XMLStringBufferWriter xwDetail = InterviewXmlUtils121.getTransactionFaultDetail(
              "The following error(s) occurred when attempting update the session with the provided data.",
              service.getNamspacePrefix(),
              result.getErrors());
            
            throw new CustomSoapFaultException("SOAP-ENV:Client", "Update data error", xwDetail);
          }
          
        } catch (DataParserException | InvalidDataException e) {
          // Only parser and data errors are turned into InvalidInputDataException; other
          // exceptions pass through unchanged.
          throw new InvalidInputDataException(e);
        }
        
      } else {
        throw new InvalidRequestException("Data updates are not allowed at this stage of the interview");
      }
    }
  }

  /**
   * Writes the goal and its screen. resultData may be null. A STOP screen is recorded as visited
   * when it is shown, before the navigation data is built, so the navigation data already includes
   * it.
   */
  private XMLStringBufferWriter writeScreenResponse(
    InterviewGoal goal, TransactionResultData resultData
  ) {
    
    try {
      final InterviewScreen screen = goal.getScreen();
      
      if (screen.getScreenAction() == ScreenAction.STOP) {
        context.getVisitedScreens().add(screen.getId());
      }
      
      final NavigationData navData = NavigationData.generate(goal, context.getVisitedScreens());
      final XMLStringBufferWriter xw = service.createResponseWriter();
      
      xw.openElement(getResponseElement());
      InterviewWriter1221.writeGoal(xw, goal);
      InterviewWriter1221.writeScreen(xw, screen, navData, resultData);
      xw.closeElement(getResponseElement());
      
      return xw;

    } catch (Exception ex) {
      // Any failure while writing becomes a server fault.
      throw new SoapServerException("Error writing next interview screen: " + ex.getMessage(), ex);
    }
  }

  /**
   * Builds a reply that holds the goal and a submit-data element with three sections: tables,
   * attachments and audit reports.
   */
  private XMLStringBufferWriter writeSubmitDataResponse(
    InterviewGoal goal
  ) {
    
    try {

      final XMLStringBufferWriter xw = service.createResponseWriter();
      // The service prefix is saved here. Each section below switches to the service's WSC prefix
      // for its content and restores the saved prefix before closing, so the wrapper elements stay
      // in the service namespace.
      final String servicePrefix = xw.getCurrentPrefix();
      xw.openElement(getResponseElement());
      InterviewWriter1221.writeGoal(xw, goal);
      xw.openElement("submit-data");
      
      // The attachment list starts with the files generated for the screen. It then gains the
      // signature of each entity instance that has one, and the combined list is passed to the
      // table writer.
      final List<InterviewAttachment> attachments =
        context.getInterviewSession().generateScreenSubmitFiles(goal.getScreen());
      
      for (Entity ent : context.getInterviewRulebase().getRulebase().getEntities()) {
        for (EntityInstance inst : ent.getEntityInstances(context.getInterviewSession().getRuleSession())) {
          if (inst.getSignature() != null) {
            attachments.add(new InterviewAttachment(
              inst.getSignature().getFileName(),
              inst.getSignature().getData()));
          }
        }
      }
      
      xw.openElement("tables");
      xw.setCurrentPrefix(((AbstractInterviewService) service).getWSCNSPrefix());
      DataWriter122.writeSubmitTables(
        xw, 
        context.getOutputMapping(), 
        context.getInterviewSession().getRuleSession(), context.getInstanceMapping(), attachments);
      xw.setCurrentPrefix(servicePrefix);
      xw.closeElement("tables");
      
      xw.openElement("attachments");
      xw.setCurrentPrefix(((AbstractInterviewService) service).getWSCNSPrefix());
      // Only attachments with no owner instance identifier are written in this section; owned ones
      // are left out.
      for(InterviewAttachment att : attachments) {
        if (att.getOwnerInstanceIdentifier() == null) {
          DataWriter122.writeAttachment(xw, new Attachment(att));
        }
      }
      xw.setCurrentPrefix(servicePrefix);
      xw.closeElement("attachments");
      
      xw.openElement("audit-reports");
      xw.setCurrentPrefix(((AbstractInterviewService) service).getWSCNSPrefix());
      AuditReportWriter1221.writeAuditReports(
        xw, 
        context.getMapping().getAuditAttrs(), 
        context.getInterviewSession().getRuleSession());
      xw.setCurrentPrefix(servicePrefix);
      xw.closeElement("audit-reports");
      // The instance mapping is synced after the tables have been written from it.
      context.syncInstanceMapping();
      
      xw.closeElement("submit-data");
      xw.closeElement(getResponseElement());
      
      return xw;
      
    } catch (Exception ex) {
      throw new SoapServerException("Error writing next interview screen: " + ex.getMessage(), ex);
    }
  }
  
  /**
   * Returns true: this action reads and submits to the interview session in the context.
   */
  @Override
  protected boolean requiresContext() {
    
    return true;
    
  }
  
  /**
   * Returns true, as every successful path submits to or advances the session.
   */
  @Override
  protected boolean updatesSession() {
    
    return true;
    
  }

}
