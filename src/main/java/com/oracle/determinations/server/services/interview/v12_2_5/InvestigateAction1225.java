/*
 * Handles an Investigate request against an existing interview context, answering with a screen or
 * with collected submit data. The request carries a goal state plus screen data, update data or
 * neither. With neither, the goal's screen is rendered again. With screen data, values are mapped
 * onto that screen, dynamic option filters are checked and the screen is submitted. The client
 * then gets either the next screen, the submit-data output, or the same screen rebuilt from its
 * raw input when there are errors. With update data, a mapper turns tables into a transaction, and
 * only a SUBMIT screen with an output mapping accepts it. The shared context holds the session,
 * visited screen ids and instance mapping that these paths read and change.
 */
package com.oracle.determinations.server.services.interview.v12_2_5;

import com.oracle.determinations.connector.core.data.Attachment;
import com.oracle.determinations.connector.core.data.InputData;
import com.oracle.determinations.connector.core.mapping.AdapterMapping;
import com.oracle.determinations.connector.core.webservice.exceptions.DataParserException;
import com.oracle.determinations.connector.core.webservice.exceptions.InvalidDataException;
import com.oracle.determinations.connector.core.webservice.mapping.Mapping;
import com.oracle.determinations.connector.core.webservice.model.DataMapper;
import com.oracle.determinations.connector.core.webservice.model.InputDataMapper;
import com.oracle.determinations.connector.core.webservice.xml.v12_0.DataParser;
import com.oracle.determinations.connector.core.webservice.xml.v12_2.DataWriter122;
import com.oracle.determinations.connector.core.webservice.xml.v12_2_1.AuditReportWriter1221;
import com.oracle.determinations.connector.core.webservice.xml.v12_2_5.DataWriter1225;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.interview.engine.InterviewAttachment;
import com.oracle.determinations.interview.engine.InterviewGoal;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.interview.engine.data.error.AttributeValidationError;
import com.oracle.determinations.interview.engine.data.error.InvalidValueChangeWarning;
import com.oracle.determinations.interview.engine.data.model.InterviewUserData;
import com.oracle.determinations.interview.engine.screens.InputInterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewScreen;
import com.oracle.determinations.interview.engine.screens.ListOptionFilter;
import com.oracle.determinations.interview.engine.screens.ScreenAction;
import com.oracle.determinations.interview.util.RuleSessionUtils;
import com.oracle.determinations.server.SOAPServiceRequest;
import com.oracle.determinations.server.exceptions.CustomSoapFaultException;
import com.oracle.determinations.server.exceptions.InvalidInputDataException;
import com.oracle.determinations.server.exceptions.InvalidRequestException;
import com.oracle.determinations.server.exceptions.SoapClientException;
import com.oracle.determinations.server.exceptions.SoapServerException;
import com.oracle.determinations.server.instrumentation.InterviewContextRenderScreenEvent;
import com.oracle.determinations.server.instrumentation.InterviewContextSubmitScreenEvent;
import com.oracle.determinations.server.interview.LocalisedWarning;
import com.oracle.determinations.server.interview.NavigationData;
import com.oracle.determinations.server.interview.ScreenData;
import com.oracle.determinations.server.interview.TransactionResultData;
import com.oracle.determinations.server.services.NativeService;
import com.oracle.determinations.server.services.ServiceActionUtils;
import com.oracle.determinations.server.services.answer.AbstractAnswerService;
import com.oracle.determinations.server.services.interview.AbstractInterviewAction;
import com.oracle.determinations.server.services.interview.AbstractInterviewService;
import com.oracle.determinations.server.services.interview.InterviewXmlUtils;
import com.oracle.determinations.server.services.interview.v12_2_5.xml.InterviewParser1225;
import com.oracle.determinations.server.services.interview.v12_2_5.xml.InterviewWriter1225;
import com.oracle.determinations.util.plugins.instrumentation.InstrumentationUtils;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;
import com.oracle.determinations.util.xml.XMLWalker;

import java.util.List;
import java.util.Map;

/**
 * Class that process the Investigate SOAP action.
 */
public final class InvestigateAction1225 extends AbstractInterviewAction {
    
  /**
   * The capitalized name of the action.
   */
  public static final String NAME = "Investigate";


  /**
   * <p>
   * Constructs a SOAP action for processing the
   * Investigate action.
   * </p>
   * 
   * @param  parent        the parent service
   */
  public InvestigateAction1225(NativeService parent) {
    super(parent, NAME, getAction(parent), "investigate");
  }

 
  /**
   * Builds the SOAPAction header value from the parent service and the fixed action name; the
   * constructor passes the same value to the base action.
   */
  public static String getAction(NativeService parent) {
    return ServiceActionUtils.makeSOAPActionName(parent, NAME);
  }

  @Override
  protected XMLStringBufferWriter doProcessRequest(SOAPServiceRequest request) {
    XMLWalker xr = request.getPayload();

    InterviewSession  session = context.getInterviewSession();
    // The request element is required; inside it the goal, the screen data and the update-data
    // tables are parsed in that order, each of which may be absent except the goal.
    xr.enterRequiredElement(getRequestElement());
    InterviewGoal goal = null;
    ScreenData    screenData = null;
    InputData data = null;
    try {
      goal = InterviewParser1225.parseGoal(xr, context.getInterviewSession());
      // Screen values are read in the rulebase's own time zone, while the update tables use the
      // context's rulebase time zone.
      screenData = InterviewParser1225.parseScreenData(xr, context.getInterviewSession().getRulebase().getRulebase().getTimeZone());
      data = DataParser.parseTables(xr, "update-data", context.getRulebaseTimeZone());
    }
    catch (Exception ex) {
      // Any parse failure becomes a client fault; an existing SoapClientException is rethrown as
      // it is so it is not wrapped twice.
      if (ex instanceof SoapClientException) throw (SoapClientException)ex;
      else throw new SoapClientException(ex.getMessage(), ex);
    }  
    xr.leaveElement();

    AdapterMapping outputMapping      = context.getOutputMapping();

    // A missing goal is rejected before any screen or data is touched.
    if (goal == null)
      throw new InvalidRequestException("no goal state specified");

    // Screen data and update data are mutually exclusive; exactly one of them, or neither, selects
    // the branch below.
    if (screenData != null && data != null) {
      throw new InvalidRequestException("The request can not specify" + 
                                        " both a screen and input data");
    }

    if (screenData == null && data == null) {
      // Regenerate the current screen
      InterviewScreen currentScreen = goal.getScreen();
      InstrumentationUtils.log(context, this, 
                               new InterviewContextRenderScreenEvent(currentScreen));
      return writeScreenResponse(goal, null);
    }
    else if (screenData != null) {
      // The user is trying to submit a screen
      InterviewScreen curScreen = goal.getScreen();
      // The submitted screen id must equal the id of the screen the goal state resolves to, so
      // values are never mapped onto a different screen.
      if (!curScreen.getId().equals(screenData.getScreenId())) {
        throw new InvalidRequestException("Provided screen '" + 
                                          screenData.getScreenId() + "' does not match" +
                                          " screen specified by goal state '" +
                                          goal.getGoalState() + "' (" + 
                                          curScreen.getId() + ")");
      }

      InstrumentationUtils.log(context, this, 
                               new InterviewContextSubmitScreenEvent(curScreen));

      // Submitted values are mapped onto the live screen here with false; the error branch maps
      // the same data again with true onto a fresh screen.
      screenData.mapData(curScreen, false);

      // Submit screen controls
      TransactionResult result = new TransactionResult();

      // For each dynamic option filter: an empty parent with a filled child is invalid, for
      // example parent null and child set; a parent value inside the parent enumeration needs
      // isChildCtrlValid; a parent value outside the enumeration is never flagged.
      for (ListOptionFilter f : curScreen.getDynamicOptionFilters()) {
        boolean invalid = false;        
        if (f.getParentControl().getValue() == null) {
          invalid = f.getChildControl().getValue() != null;
        }
        else if (f.getParentEnum().containsValue(f.getParentControl().getValue())) {
          invalid = !f.isChildCtrlValid();
        }

        if (invalid) {
          // The error is tied to the child control's attribute and substitution context and
          // carries its current value so it can be shown against that control.
          result.addError(new AttributeValidationError("Invalid value", 
            f.getChildControl().getAttribute(),
            RuleSessionUtils.getSubstitutionContext(f.getChildControl()), 
            f.getChildControl().getValue()));
        }
      }

      // transfer all client-state values
      curScreen.evaluateClientStateRules();

      // The screen is only submitted to the session when no filter error was found; the session's
      // errors and warnings are merged into the same result.
      if (result.isSuccess()) {
        TransactionResult submitResult = session.submit(curScreen);
        result.copyAllFrom(submitResult);
      }

      // The screen id is recorded as visited only after a successful submit, which later feeds
      // navigation data.
      if (result.isSuccess()) {
        context.getVisitedScreens().add(curScreen.getId());
      }

      // Moving on needs both the error and the warning lists empty; a single warning alone leads
      // to the regeneration branch below.
      if (result.getErrors().size() == 0 &&
          result.getWarnings().size() == 0) {

        // Screen is valid, find next screen
        if (curScreen.getScreenAction() == ScreenAction.SUBMIT &&
            outputMapping != null) {
          // A SUBMIT screen with an output mapping ends the interview step by writing the
          // submit-data response; the instance mapping in the context is reset afterwards.
          XMLStringBufferWriter response = writeSubmitDataResponse(goal);
          context.syncInstanceMapping(null);
          return response;
        }
        else {
          // Otherwise the session works out the next goal, and its screen is logged and rendered
          // without result data.
          InterviewGoal nextGoal = session.next(goal);
          InstrumentationUtils.log(context, this, 
                                   new InterviewContextRenderScreenEvent(nextGoal.getScreen()));
          return writeScreenResponse(nextGoal, null);
        }
      }
      else {
        // regenerate screen with previous raw user input

        // get new screen for the current goal
        InterviewGoal nextGoal = InterviewGoal.getGoalFromState(session, 
                                                                goal.getGoalState());
        // A fresh goal from the same goal state gives a new screen, onto which the raw input is
        // mapped again and client-state rules are rerun so the client sees what it typed.
        InterviewScreen nextScreen = nextGoal.getScreen();
        screenData.mapData(nextScreen, true);
        nextScreen.evaluateClientStateRules();

        // Binds the merged result to the new screen so errors and warnings can be grouped by
        // control.
        TransactionResultData resultData = 
          new TransactionResultData(nextScreen, result, context);

        // For every InvalidValueChangeWarning, the named control is reset to the warning's current
        // value, so that control shows the current value instead of the rejected raw input.
        for (Map.Entry<String, List<LocalisedWarning> > entry : 
             resultData.getWarningsByControl().entrySet()) {
          for (LocalisedWarning w : entry.getValue()) {
            if (w.getWarning() instanceof InvalidValueChangeWarning) {
              String ctrlId = entry.getKey();
              InvalidValueChangeWarning changeWarning = 
                (InvalidValueChangeWarning)w.getWarning();
              Object currentVal = changeWarning.getCurrentValue();
              InputInterviewControl ctrl = 
                (InputInterviewControl)nextScreen.findControl(ctrlId);
              ctrl.setValue(currentVal);
            }
          }
        }

        // The regenerated goal is written; it has the same goal state, so the client resubmits the
        // same screen.
        return writeScreenResponse(nextGoal, resultData);
      }
    }
    else {
      // Client is trying to post data updates directly to the current interview state

      InterviewScreen curScreen = goal.getScreen();
      // Direct data updates are accepted only on a SUBMIT screen when an output mapping exists.
      if (curScreen.getScreenAction() == ScreenAction.SUBMIT &&
          outputMapping != null) {
        try {
          // The mapper turns the update-data tables into a session transaction using the output
          // mapping, the rule session and the context's existing instance mapping.
          DataMapper mapper = 
            InputDataMapper.getMapper("12.2.5", 
                                      data, 
                                      outputMapping, 
                                      context.getInterviewSession().getRuleSession(), 
                                      context.getInstanceMapping(), 
                                      false);
          // ... send to session
          InterviewUserData      transaction = mapper.getTransaction();
          TransactionResult      result = context.getInterviewSession().submit(transaction);

          // A failed transaction becomes a client fault whose detail lists every error; nothing is
          // written to the client otherwise.
          if (!result.isSuccess()) {
          
            XMLStringBufferWriter xwDetail = 
              InterviewXmlUtils.getTransactionFaultDetail(
                "The following error(s) occurred when attempting update" + 
                " the session with the provided data.", 
                service.getNamespacePrefix(), 
                result.getErrors());           
            
            throw 
              new CustomSoapFaultException("SOAP-ENV:Client", 
                                           "Update data error", 
                                           xwDetail);
          }
          else {
            // On success the mapper's rows by entity are stored in the context before the session
            // moves to the next goal.
            context.syncInstanceMapping(mapper.getRowsByEntity());

            InterviewGoal nextGoal = session.next(goal);
            TransactionResultData resultData = 
              new TransactionResultData(nextGoal.getScreen(), result, context);
              
            return writeScreenResponse(nextGoal, resultData);
          }
        }
        catch (DataParserException | InvalidDataException e) {
          // Only parser and data errors from the mapping are turned into
          // InvalidInputDataException; the client fault thrown above passes through unchanged.
          throw new InvalidInputDataException(e);
        }
      }
      else {
        throw new InvalidRequestException("Data updates are not allowed at this stage of the interview");
      }
    }
  }

  /**
   * Writes the goal and its screen inside the response element, with navigation data and optional
   * result data; any failure while writing becomes a server fault.
   */
  private XMLStringBufferWriter writeScreenResponse(InterviewGoal goal,
                                                    TransactionResultData resultData) {
    try {
      InterviewScreen screen = goal.getScreen();

      // A STOP screen is added to the visited screens before navigation is generated, so the
      // navigation data includes it.
      if (screen.getScreenAction() == ScreenAction.STOP) {
        // make sure done screen is in the list of visited screens
        context.getVisitedScreens().add(screen.getId());
      }

      NavigationData navData = NavigationData.generate(goal, context.getVisitedScreens());
      XMLStringBufferWriter xw = service.createResponseWriter();
      xw.openElement(getResponseElement());
      InterviewWriter1225.writeGoal(xw, goal);
      InterviewWriter1225.writeScreen(xw, screen, navData, resultData);
      xw.closeElement(getResponseElement());
      return xw;
    }
    catch (Exception ex) {
      throw new SoapServerException("Error writing next interview screen: " +
                                    ex.getMessage(), ex);
    }
  }

  /**
   * Writes the goal and a submit-data element with tables, attachments and audit reports. Each of
   * the three sections is written under the WSC namespace prefix. The service prefix saved first
   * is restored before each closing tag, so closing tags use the same prefix as their opening
   * ones. Any failure becomes a server fault.
   */
  private XMLStringBufferWriter writeSubmitDataResponse(InterviewGoal goal) {
    try {
      Mapping mapping = AbstractAnswerService.getMapping(context.getInterviewRulebase());
      XMLStringBufferWriter xw = service.createResponseWriter();
      String servicePrefix =xw.getCurrentPrefix();
      xw.openElement(getResponseElement());
      InterviewWriter1225.writeGoal(xw, goal);
      xw.openElement("submit-data", 
                     new String[] { "root-table" }, 
                     new String[] { mapping.getOutputMapping().getGlobalEntityMapping().getTableName() });
      xw.openElement("tables");
      xw.setCurrentPrefix(((AbstractInterviewService)service).getWSCNSPrefix());

      // The attachment list starts with the files the session generates for the screen, then gains
      // one entry per entity instance that has a signature, across every entity in the rulebase.
      List<InterviewAttachment> additionalSubmitFiles=
        context.getInterviewSession().generateScreenSubmitFiles(goal.getScreen());
      // Instance signatures.
      for (Entity ent : context.getInterviewRulebase().getRulebase().getEntities()) {
        for (EntityInstance inst : 
             ent.getEntityInstances(context.getInterviewSession().getRuleSession())) {
          if (inst.getSignature() != null) {
            additionalSubmitFiles.add(new InterviewAttachment(inst.getSignature().getFileName(), 
                                                              inst.getSignature().getData()));
          }
        }
      }

      // Tables are written from the context's output mapping, the rule session and the instance
      // mapping, together with the attachment list.
      DataWriter1225.writeSubmitTables(xw, 
                                       context.getOutputMapping(), 
                                       context.getInterviewSession().getRuleSession(), 
                                       context.getInstanceMapping(), 
                                       additionalSubmitFiles);

      xw.setCurrentPrefix(servicePrefix);
      xw.closeElement("tables");
      xw.openElement("attachments");
      xw.setCurrentPrefix(((AbstractInterviewService)service).getWSCNSPrefix());
      for (InterviewAttachment att : additionalSubmitFiles) {
        // attachments that are owned by an instance are written
        // with those instances into their tables; only the
        // remaining ones are written here.
        if (att.getOwnerInstanceIdentifier() == null) {
          DataWriter122.writeAttachment(xw, new Attachment(att));
        }
      }
      xw.setCurrentPrefix(servicePrefix);
      xw.closeElement("attachments");
      xw.openElement("audit-reports");
      xw.setCurrentPrefix(((AbstractInterviewService)service).getWSCNSPrefix());
      // Audit reports are written for the audit attributes of the context's mapping, evaluated in
      // the current rule session.
      AuditReportWriter1221.writeAuditReports(xw,
                                              context.getMapping().getAuditAttrs(),
                                              context.getInterviewSession().getRuleSession());
      xw.setCurrentPrefix(servicePrefix);
      xw.closeElement("audit-reports");
      // The instance mapping is cleared once all tables are written.
      context.syncInstanceMapping(null);
      xw.closeElement("submit-data");
      xw.closeElement(getResponseElement());
      return xw;
    }
    catch (Exception ex) {
      throw new SoapServerException("Error writing next interview screen: " +
                                    ex.getMessage(), ex);
    }
  }

  @Override
  protected boolean requiresContext() {
    return true;
  }

  /**
   * Both the screen submit path and the data-update path call submit on the session, so this
   * action reports that it updates the session.
   */
  @Override
  protected boolean updatesSession() {
    return true;
  }

}
