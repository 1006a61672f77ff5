/*
 * Handles an investigate request against an existing interview session and replies with either a
 * screen or submitted data. The request carries a goal state plus, optionally, either control
 * values for that goal's screen or update-data tables. Screen values are mapped onto the screen
 * and submitted; a clean result advances the session, or on a submit screen with an output mapping
 * writes the tables, attachments and audit reports. Any error or warning redisplays the same goal
 * with its results. Both response writers read the context's visited-screen set, which the submit
 * and STOP paths add to.
 */
package com.oracle.determinations.server.services.interview.v12_1;

import com.oracle.determinations.connector.core.data.InputData;
import com.oracle.determinations.connector.core.mapping.AdapterMapping;
import com.oracle.determinations.connector.core.webservice.exceptions.DataParserException;
import com.oracle.determinations.connector.core.webservice.exceptions.InvalidDataException;
import com.oracle.determinations.connector.core.webservice.model.InputDataMapper;
import com.oracle.determinations.connector.core.webservice.xml.v12_0.DataParser;
import com.oracle.determinations.connector.core.webservice.xml.v12_0.DataWriter;
import com.oracle.determinations.connector.core.webservice.xml.v12_1.AuditReportWriter;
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
import com.oracle.determinations.server.services.interview.v12_1.xml.InterviewParser121;
import com.oracle.determinations.server.services.interview.v12_1.xml.InterviewWriter121;
import com.oracle.determinations.server.services.interview.v12_1.xml.InterviewXmlUtils121;
import com.oracle.determinations.server.soap.DSSoapRequest;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;
import com.oracle.determinations.util.xml.XMLWalker;

import java.util.List;
import java.util.Map;

/**
 * Investigate action handler. Extends AbstractInterviewAction
 */
public class InvestigateAction121 extends AbstractInterviewAction {
    /**
     * Used both as the action name and as the basis of the SOAP action name built by getAction.
     */
    public static final String NAME = "Investigate";

    public InvestigateAction121(NativeService parent) {
        super(parent, NAME, getAction(parent), "investigate");
    }

    /**
     * Static so the constructor can call it inside its super(...) argument list, where instance
     * methods are not yet usable.
     */
    public static String getAction(NativeService parent) {
        return ServiceActionUtils.makeSOAPActionName(parent, NAME);
    }

    /**
     * Reads the request and checks that it supplies a goal and at most one of screen data or input
     * data. It then runs one of three paths (echo, submit screen, submit tables), each ending in
     * writeScreenResponse or writeSubmitDataResponse.
     */
    @Override
    protected XMLStringBufferWriter doProcessRequest(DSSoapRequest request) {
        XMLWalker xr = request.getPayload();
        InterviewSession session = context.getInterviewSession();
        
        // <investigate>
        xr.enterRequiredElement(getRequestElement());

        // <goal-state>
        //    <screen>
        //        <control>
        InterviewGoal goal = null;
        // The checks below treat a null here as "element not supplied", so these start as null
        // rather than being assigned by default.
        ScreenData screenData = null;
        InputData inputData = null;

        // Parsed in sequence inside the investigate element: goal, then screen, then update-data
        // tables. Screen values use the rulebase's own time zone and the tables use the context's
        // rulebase time zone.
        try {
            goal = InterviewParser121.parseGoal(xr, context.getInterviewSession());
            screenData = InterviewParser121.parseScreenData(xr, context.getInterviewSession().getRulebase().getRulebase().getTimeZone());
            inputData = DataParser.parseTables(xr, "update-data", context.getRulebaseTimeZone());
        } catch(Exception ex) {
            // Client exceptions pass through unchanged, and any other parse failure is wrapped, so
            // every failure in this block reaches the caller as a client-side fault.
            if (ex instanceof SoapClientException) {
                throw (SoapClientException) ex;
            }
            throw new SoapClientException(ex.getMessage(), ex);
        }

        // Leaves the investigate element only after all three parts have been read.
        xr.leaveElement();
        
        AdapterMapping outputMapping = context.getOutputMapping();
        
        // A goal is mandatory even when nothing is to be submitted.
        if (goal == null) {
            throw new InvalidRequestException("no goal state specified");
        }
        // Screen data and input data are mutually exclusive; a request may carry one, or neither.
        if (screenData != null && inputData != null) {
            throw new InvalidRequestException("The request can not specify both a screen and input data");
        }
        // No result data is passed, so the screen is written without errors or warnings.
        if (screenData == null && inputData == null) {
            // check that 'goal' is a screen but don't process
            return writeScreenResponse(goal, null);
        }
        
        // controls
        if (screenData != null) {
            // The submitted screen must be the one the goal currently points at. For example, a
            // goal on screen "s1" with screen data for "s2" is rejected before anything is mapped.
            InterviewScreen curScreen = goal.getScreen();


            // Compares ids only, so a matching id is enough to map the values onto the goal's
            // screen.
            if (!curScreen.getId().equals(screenData.getScreenId())) {
                throw new InvalidRequestException("Provided screen '"+screenData.getScreenId()+"' does not match screen specified by goal state '"+goal.getGoalState()+"' ("+curScreen.getId()+")");
            }

            // Copies the request's control values onto the live screen; the flag is false here and
            // true when the values are mapped again onto the redisplayed screen below.
            screenData.mapData(curScreen, false);
            // Client state rules run after the values are in place and before the submit, so the
            // submitted screen reflects them.
            curScreen.evaluateClientStateRules();
            
            // The result decides the response: clean results move on, and any error or warning
            // leads to a redisplay.
            TransactionResult result = session.submit(curScreen);
            
            // mark this screen as having been 'visited'
            if (result.isSuccess()) {
                // A screen counts as visited when the submit succeeds, even if warnings then force
                // it to be shown again.
                context.getVisitedScreens().add(curScreen.getId());
            }
    
            // Both lists must be empty to move on, so a warning alone is enough to redisplay the
            // screen.
            if (result.getErrors().size() == 0 && result.getWarnings().size() == 0) {
                // The submit-data reply is only produced for a SUBMIT screen when an output
                // mapping exists; otherwise the session simply advances.
                if (curScreen.getScreenAction() == ScreenAction.SUBMIT && outputMapping != null) {
                    // The response is built first and the instance mapping synced afterwards.
                    XMLStringBufferWriter response = writeSubmitDataResponse(goal);
                    context.syncInstanceMapping();
                    return response;
                } else {
                    // Asks the session for the goal after this one and writes its screen with no
                    // result data.
                    return writeScreenResponse(context.getInterviewSession().next(goal), null);
                }
            }
            else {
                // Rebuilds the goal from its own state string rather than reusing curScreen, then
                // puts the request's values back onto that screen so the user sees what they
                // entered.
                InterviewGoal nextGoal = InterviewGoal.getGoalFromState(session, goal.getGoalState());
                InterviewScreen nextScreen = nextGoal.getScreen();
        
                screenData.mapData(nextScreen, true);
                nextScreen.evaluateClientStateRules();
        
                // Groups the submit's errors and warnings against the controls of the screen being
                // redisplayed.
                TransactionResultData resultData = new TransactionResultData(nextScreen, result, context);
                
                // Walks the warnings control by control, looking for value changes that were
                // rejected.
                for (Map.Entry<String,List<LocalisedWarning>> entry : resultData.getWarningsByControl().entrySet()) {
                    List<LocalisedWarning> value = entry.getValue();
        
                    for (LocalisedWarning w : value) {
                        // For a rejected change, the control is reset to the value the warning
                        // reports as current, so the redisplay shows the kept value instead of the
                        // one the request tried to set.
                        if (w.getWarning() instanceof InvalidValueChangeWarning) {
                            String ctrlId = entry.getKey();
                            InvalidValueChangeWarning changeWarning = (InvalidValueChangeWarning) w.getWarning();
        
                            Object currentVal = changeWarning.getCurrentValue();
        
                            // The warning's map key is the control id, and the control is looked
                            // up on the redisplayed screen.
                            InputInterviewControl ctrl = (InputInterviewControl) nextScreen.findControl(ctrlId);
                            ctrl.setValue(currentVal);
                        }
                    }
                }
        
                // The same goal is returned with its result data, so the client stays on this
                // screen.
                return writeScreenResponse(nextGoal, resultData);
            }
        }
        else {
            // Table updates are accepted only when the goal is on a SUBMIT screen and an output
            // mapping exists; every other case ends in the invalid-request fault below.
            InterviewScreen curScreen = goal.getScreen();
            if (curScreen.getScreenAction() == ScreenAction.SUBMIT && outputMapping != null) {
                try {
                    // Builds a session transaction from the tables through the output mapping and
                    // the instance mapping; mapping or data problems surface as the exceptions
                    // caught below.
                    InterviewUserData transaction = InputDataMapper.createTransaction(inputData, outputMapping, context.getInstanceMapping(), context.getInterviewRulebase().getRulebase());
                    TransactionResult result = context.getInterviewSession().submit(transaction);
                    
                    // A failed submit becomes a client fault whose detail lists each transaction
                    // error.
                    if (!result.isSuccess()) {
                        XMLStringBufferWriter xwDetail = InterviewXmlUtils121.getTransactionFaultDetail("The following error(s) occurred when attempting update the session with" +
                            " the provided data.", service.getNamspacePrefix(), result.getErrors());
                        
                        throw new CustomSoapFaultException("SOAP-ENV:Client", "Update data error", xwDetail);
                    }
                    
                    // After a successful submit, the instance mapping is synced and aliases from
                    // the input tables are added, in that order.
                    context.syncInstanceMapping();
                    context.getInstanceMapping().addAliases(inputData, outputMapping);
            
                    // Unlike the screen path, table updates always advance to the next goal.
                    InterviewGoal nextGoal = session.next(goal);
            
                    // Result data is built against the next goal's screen, so warnings from the
                    // update are shown there.
                    TransactionResultData resultData = new TransactionResultData(nextGoal.getScreen(), result, context);
            
                    return writeScreenResponse(nextGoal, resultData);
                }
                catch (DataParserException | InvalidDataException e) {
                    // Parser and data errors are reported as invalid input rather than as server
                    // faults.
                    throw new InvalidInputDataException(e);
                }
            }
            // Reached when the screen is not a SUBMIT screen or no output mapping is configured.
            throw new InvalidRequestException("Data updates are not allowed at this stage of the interview");
        }
        
    }

    // Writes the goal and its screen, with navigation data and any transaction result
    private XMLStringBufferWriter writeScreenResponse(InterviewGoal goal, TransactionResultData resultData) {
        // Any failure while building the reply, including a goal with no usable screen, is
        // reported as a server fault.
        try {
            InterviewScreen screen = goal.getScreen();
        
            // A STOP screen is marked visited before the navigation data is generated, so the
            // navigation already includes it.
            if (screen.getScreenAction() == ScreenAction.STOP) {
                context.getVisitedScreens().add(screen.getId());
            }
            
            // Navigation is derived from the goal together with every screen id recorded as
            // visited in this context.
            NavigationData navData = NavigationData.generate(goal, context.getVisitedScreens());
            
            XMLStringBufferWriter xw = service.createResponseWriter();

            xw.openElement(getResponseElement());

            // The goal is written before the screen, both inside the response element.
            InterviewWriter121.writeGoal(xw, goal);
            InterviewWriter121.writeScreen(xw, screen, navData, resultData);

            xw.closeElement(getResponseElement());
            
            return xw;
        } catch (Exception ex) {
            throw new SoapServerException("Error writing next interview screen: " + ex.getMessage(), ex);
        }
    }
    /**
     * Writes the goal and then a submit-data element holding tables, attachments and audit
     * reports. Each of the three sections switches to the WSC namespace prefix for its content and
     * then restores the service prefix.
     */
    private XMLStringBufferWriter writeSubmitDataResponse(InterviewGoal goal) {
        try {
            XMLStringBufferWriter xw = service.createResponseWriter();
            // Captured before anything is opened, so each section can switch back to the service
            // prefix afterwards.
            String servicePrefix = xw.getCurrentPrefix();
            
            xw.openElement(getResponseElement());
            
            InterviewWriter121.writeGoal(xw, goal);

            // <submit-data>
            xw.openElement("submit-data");

            // <tables>
            xw.openElement("tables");

            // Change the prefix to 'interview' types for the tables
            xw.setCurrentPrefix(((AbstractInterviewService) service).getWSCNSPrefix());

            // Include table data and files
            DataWriter.writeSubmitTables(xw, context.getOutputMapping(), context.getInterviewSession().getRuleSession(),
                    context.getInstanceMapping());

            // Reset the prefix for the interview service
            xw.setCurrentPrefix(servicePrefix);

            // </tables>
            xw.closeElement("tables");

            // The attachments element is opened while the service prefix is still current, so only
            // its contents use the WSC prefix.
            xw.openElement("attachments");
            xw.setCurrentPrefix(((AbstractInterviewService) service).getWSCNSPrefix());
            // The attached files are those the session generates for the goal's screen.
            DataWriter.writeAttachments(xw, context.getOutputMapping(), context.getInterviewSession().getRuleSession(), context.getInterviewSession()
                    .generateScreenSubmitFiles(goal.getScreen()));
            // Restored before the closing tag so the close uses the same prefix as the open.
            xw.setCurrentPrefix(servicePrefix);
            xw.closeElement("attachments");

            // <audit-reports>
            xw.openElement("audit-reports");

            // Audit report content uses the WSC prefix, like the tables and attachments.
            xw.setCurrentPrefix(((AbstractInterviewService) service).getWSCNSPrefix());
            // Writes audit reports for the audit attributes listed in the context's mapping, taken
            // from the current rule session.
            AuditReportWriter.writeAuditReports(xw, context.getMapping().getAuditAttrs(), context.getInterviewSession().getRuleSession());
            // Back to the service prefix before the audit-reports element is closed.
            xw.setCurrentPrefix(servicePrefix);
            // </audit-reports>
            xw.closeElement("audit-reports");

            // Sync interview/server mapping
            context.syncInstanceMapping();

            // </submit-data>
            xw.closeElement("submit-data");
            

            // </.....-response>
            xw.closeElement(getResponseElement());
            
            // Returned open-ended to the caller; doProcessRequest syncs the instance mapping again
            // after this returns.
            return xw;
        } catch (Exception ex) {
            // Any failure while writing the submit data is reported as a server fault.
            throw new SoapServerException("Error writing next interview screen: " + ex.getMessage(), ex);
        }
    }


    /**
     * This action reads the session, mappings and visited screens from an existing context, so it
     * answers true.
     */
    @Override
    protected boolean requiresContext() {
        return true;
    }

    /**
     * Submits through this action change session state, so it answers true.
     */
    @Override
    protected boolean updatesSession() {
        return true;
    }

}
