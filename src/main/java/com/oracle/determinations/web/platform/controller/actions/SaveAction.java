package com.oracle.determinations.web.platform.controller.actions;

import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.data.error.LocalAbstractAttributeError;
import com.oracle.determinations.interview.engine.data.error.MissingValueError;
import com.oracle.determinations.interview.engine.data.error.Warning;
import com.oracle.determinations.interview.engine.screens.InterviewScreenType;
import com.oracle.determinations.interview.util.EventUtils;
import com.oracle.determinations.web.platform.controller.LocalSessionContext;
import com.oracle.determinations.web.platform.controller.ScreenController;
import com.oracle.determinations.web.platform.controller.SessionContext;
import com.oracle.determinations.web.platform.controller.responses.FourOhFourResponse;
import com.oracle.determinations.web.platform.controller.responses.RedirectResponse;
import com.oracle.determinations.web.platform.controller.responses.Response;
import com.oracle.determinations.web.platform.datamodel.info.RestoreCaseLabelInfoMessage;
import com.oracle.determinations.web.platform.datamodel.screen.LocalDynamicScreen;
import com.oracle.determinations.web.platform.datamodel.screen.controls.BaseLinkControl;
import com.oracle.determinations.web.platform.datamodel.screen.controls.ButtonControl;
import com.oracle.determinations.web.platform.datamodel.screen.controls.ButtonGroup;
import com.oracle.determinations.web.platform.datamodel.screen.controls.LabelControl;
import com.oracle.determinations.web.platform.datamodel.screen.controls.NonAttributeTextInputControl;
import com.oracle.determinations.web.platform.eventmodel.events.OnSaveEvent;
import com.oracle.determinations.web.platform.exceptions.error.SaveCaseError;
import com.oracle.determinations.web.platform.resources.MessageService;
import com.oracle.determinations.web.platform.util.HaleyExtendedProperties;
import com.oracle.determinations.web.platform.util.URI;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Action to handle case saving
 */
public class SaveAction extends Action {
    /**
     * The action name for this action
     */
    public static final String NAME = "save";

    /**
     * The directory to get this action's templates from
     */
    private static final String TEMPLATE_DIR = "session_control";

    /**
     * Template for the screen that asks the user for a new case ID. It pairs with the GetCaseId
     * command.
     */
    private static final String GET_CASEID_TEMPLATE =
        TEMPLATE_DIR + "/" + "save_as.vm";

    private static final String SAVED_TEMPLATE = TEMPLATE_DIR + "/" + "save_status.vm";
    private static final String SAVE_AS_SCREEN_ID = "save-as-screen";
    private static final String CASE_TEXTCONTROL_ID = "newCaseID";
    private static final String GET_CASE_ID_CMD_PARAM = "GetCaseId";
    private static final String CLEAR_ERRORS_PARAM = "Clear";
    private static final String SAVE_STATUS_CMD_PARAM = "Status";
    public static final String SAVE_CMD_PARAM = "Save";

    /**
     * Paramter to be put onto the redirect URI when we actually want to save
     * the case. We need this because we can get to the save URI in 3 ways:
     * <ul>
     *  <li> Direct link to /save/{crbz}/{locale}/{caseID}
     *  <li> GET /save/{crbz}/{locale}/
     *  <li> POST /save/{crbz}/{locale}/${cmd}
     * </ul>
     * And when we get there (the first and second), we don't know that we're
     * going to save yet.  So save the action to take.
     */
    private static final String NEW_CASE_PARAM = "newCase";

    /**
     * The three ACTION_* values are button names and are posted as form keys. Only ACTION_CANCEL
     * is ever looked up in submit. Any other button, including Save and Continue, counts as "not
     * cancel" and is routed by the command in the URI.
     */
    private static final String ACTION_CANCEL = "ACTIONCANCEL";
    private static final String ACTION_SAVE = "ACTIONSAVE";
    private static final String ACTION_CONTINUE = "ACTIONCONTINUE";

    private static Logger logger = Logger.getLogger(SaveAction.class);


    /*
     * Required implementation of Action abstract method
     *
     * @see Action
     */
    @Override
    public Response getResource(SessionContext context, URI requestURI) {
        // Assumes the controller always passes a LocalSessionContext. Any other SessionContext
        // fails here with a ClassCastException.
        LocalSessionContext localContext = (LocalSessionContext) context;
        localContext.setCurrentScreen(null);
        Response response = null;

        //alert listeners that a save is taking place
        OnSaveEvent onSaveEvent = new OnSaveEvent(localContext);
        // The event fires before the URI is inspected. Listeners therefore run on every GET to
        // this action, including the save-as screen, the status screen and unknown commands that
        // end in a 404.
        EventUtils.fireEvent(localContext, this, onSaveEvent);

        //URI must be /save/crbz/locale/(session user)/case id
        if (!requestURI.hasAdditionalParameter(0)) {
            URI nextURI = null;
            // Stale errors and warnings from earlier screens are dropped before deciding, so they
            // cannot show up on the status screen.
            localContext.clearErrorsAndWarnings();
            // Save straight away when an ID is known from the session or the data adaptor, or when
            // newCase carries one. Otherwise ask for an ID, passing true so the save-as screen
            // opens with no errors.
            if (hasCaseID(localContext) ||
                requestURI.hasQueryParam(NEW_CASE_PARAM)) {
                nextURI = doSave(requestURI, localContext);
            }
            else {
                nextURI = getSaveCaseAsURI(localContext, requestURI.getRedirect(),
                                           true);
            }

            response = new RedirectResponse(nextURI);
        }
        else {
            String cmd = requestURI.getAdditionalParameter(0);
            if (cmd.equals(GET_CASE_ID_CMD_PARAM)) {
                //user clicked $cmd = GetCaseId
                //they want to save as a new case
                if (requestURI.hasAdditionalParameter(1) &&
                    requestURI.getAdditionalParameter(1).equals(CLEAR_ERRORS_PARAM)) {
                    // Errors are cleared only when the Clear segment is present. submit redirects
                    // here without Clear after a missing ID, so its MissingValueError survives to
                    // be shown on the field.
                    localContext.clearErrorsAndWarnings();
                }
                LocalDynamicScreen screen = constructSaveAsScreen(localContext);
                response = screen.render(GET_CASEID_TEMPLATE, requestURI, requestURI);

            }
            else if (cmd.equals(SAVE_STATUS_CMD_PARAM)) {
                //user has been directed to the page at the end of the save process
                //if there are errors or warnings we display them, otherwise
                //they get a "saved!" message with a link to restore the case
                LocalDynamicScreen screen = getSaveStatusScreen(localContext,
                    requestURI);
                response = screen.render(SAVED_TEMPLATE, requestURI,
                                         requestURI);
            }
            else {
                // Any command other than GetCaseId or Status is treated as an unknown resource.
                response = new FourOhFourResponse();
            }
        }

        return response;
    }

    /**
     * This one *actually* does the save
     * @param requestURI
     * @param localContext
     * @throws SaveCaseError wraps up problems with saving
     * @return URI to go to after saving
     */
    private URI doSave(URI requestURI, LocalSessionContext localContext) {

        // A newCase query parameter overrides the session's case ID. This is how an ID typed on
        // the save-as screen reaches the data adaptor.
        String currentCaseId = requestURI.hasQueryParam(NEW_CASE_PARAM) ?
            requestURI.getQueryParam(NEW_CASE_PARAM) :
            localContext.getCaseID();
        try {
            String actualCaseID =
                localContext.getInterviewSession().getDataAdaptor().save(localContext.getSecurityToken(),
                                                                         currentCaseId,
                                                                         localContext.getInterviewSession());
            // Null or empty from the adaptor leaves the session's case ID unchanged. Only a
            // non-empty ID replaces it.
            if (actualCaseID != null && actualCaseID.length() > 0) {
                localContext.setCaseID(actualCaseID);
            }
            // The original redirect is carried on, so Continue on the status screen can return the
            // user there.
            URI nextURI = getSaveStatusURI(localContext, requestURI.getRedirect());
            return nextURI;
        }
        catch (RuntimeException ex) {
            // Engine Error instances are rethrown unchanged. Every other exception, runtime or
            // checked, is wrapped in SaveCaseError with the same message.
            if (ex instanceof com.oracle.determinations.interview.engine.data.error.Error) {
                throw ex;
            } else {
                throw new SaveCaseError(ex.getMessage(),  ex);
            }
        } catch (Exception ex) {
            throw new SaveCaseError(ex.getMessage(),  ex);
        }


    }


    /*
     * Required implementation of Action abstract method
     *
     * @see Action
     */
    @Override
    public Response submit(SessionContext context, URI requestURI,
                           Map parameterMap) {
        LocalSessionContext localContext = (LocalSessionContext) context;
        // Each POST starts with no errors. Any error added below exists only for the redirect that
        // follows.
        localContext.clearErrorsAndWarnings();
        //URI must be /save/crbz/locale/(session user)/case id
        if (!requestURI.hasAdditionalParameter(0)) {
            // A POST with no command segment is treated as an unknown resource.
            return new FourOhFourResponse();
        }

        URI nextURI = null;
        //user clicked the button after filling in the Save As field
        //either SAVE_CMD_PARAM or GET_CASE_ID_CMD_PARAM
        String cmd = requestURI.getAdditionalParameter(0);

        // cancel button will always have ACTIONCANCEL
        // the redirect is where used wanted to go to before clicking

        boolean isCancel = parameterMap.containsKey(ACTION_CANCEL);

        // Cancel is detected by the key's presence alone. It skips command checks entirely, so
        // even an unknown command just goes back to the redirect.
        if (!isCancel) {

            if (cmd.equals(GET_CASE_ID_CMD_PARAM)) {
                //user typed in a new case ID and clicked the Save button
                String caseID =
                    (String) parameterMap.get(CASE_TEXTCONTROL_ID);
                // A null or empty ID adds an error keyed on the text control's ID, so
                // constructSaveAsScreen attaches it to that field. false keeps the error on the
                // redirected screen.
                if (caseID == null || caseID.length() == 0) {
                    localContext.addError(new MissingValueError(CASE_TEXTCONTROL_ID));
                    nextURI =
                            getSaveCaseAsURI(localContext, requestURI.getRedirect(), false);
                }
                else {
                    logger.debug("Saving immediately, since we now have a CaseID");                    
                    // Placing the ID in newCase makes doSave use it instead of the session's case
                    // ID.
                    requestURI.setQueryParam(NEW_CASE_PARAM, caseID);
                    nextURI = doSave(requestURI, localContext);
                }
            }
            //if it was a plain save, then we go to the 'cmd=Status' phase
            else if (cmd.equals(SAVE_STATUS_CMD_PARAM)) {

                // put you were were trying to get to before saving
                if (requestURI.getRedirect() == null) {
                    logger.warn("No redirect after save found - sending the user back to the " +
                                "summary screen: ");
                    // With no redirect, Continue falls back to the interview's summary screen.
                    nextURI = ScreenAction.constructResourceURI(localContext, "summary");
                } else {
                    nextURI = requestURI.getRedirect();
                }
            }
            else if (cmd.equals(SAVE_CMD_PARAM)) {
                //user must have come, through a $ cmd=Save
                if (hasCaseID(localContext) ||
                    requestURI.hasQueryParam(NEW_CASE_PARAM)) {
                    logger.debug("Saving immediately as requested by posting to SaveAction with cmd=Save");
                    // A case ID is already available, so the save runs without showing the save-as
                    // screen.
                    nextURI = doSave(requestURI, localContext);
                }
                else {
                    logger.debug("Immediate Save requested, but need to determine CaseID first");                    
                    // true clears errors so the save-as screen opens empty.
                    nextURI = getSaveCaseAsURI(localContext, requestURI.getRedirect(),
                                               true);
                }
            }
            else {
                return new FourOhFourResponse();
            }
        } else {
                nextURI = requestURI.getRedirect();
                if (nextURI == null) {
                    nextURI = ScreenAction.constructResourceURI(localContext, "summary");
                }
            }
        logger.debug("Redirecting after SaveAction.submit() to " + nextURI.toString());
        return new RedirectResponse(nextURI);
    }


    /*
     * Required implementation of Action abstract method
     *
     * @see Action
     */
    @Override
    public boolean requiresSession() {
        // Saving reads the interview session and its data adaptor, so there is no anonymous
        // access.
        return true;
    }

    /**
     * Construct the screen for saving either a new case, or as a case ID
     * @param context SessionContext
     * @return LocalDynamicScreen
     */
    private static LocalDynamicScreen constructSaveAsScreen(SessionContext context) {
        String locale = context.getInterviewSession().getLocale();

        MessageService msgService = context.getServletContext().getMessageService();
        HaleyExtendedProperties messageBundle = msgService.getMessageBundle(locale);
        String title = messageBundle.getString("save-as-text");

        // The screen is built on each request with fixed IDs. Its controls and messages reflect
        // only the current context.
        LocalDynamicScreen screen =
            new LocalDynamicScreen(context, SAVE_AS_SCREEN_ID, SAVE_AS_SCREEN_ID,
                                   title, null, InterviewScreenType.QUESTION);
        String label = messageBundle.getString("save-case-label");
        NonAttributeTextInputControl caseIdCtrl = new NonAttributeTextInputControl(true, CASE_TEXTCONTROL_ID, label,
                                                  "", "", false, true, "",
                                                  new HashMap(), null, screen);
        screen.addControl(caseIdCtrl);


        ButtonGroup btnGrp = new ButtonGroup(true, "savebtnGrp", "", "", new HashMap(), screen, screen);
        screen.addControl(btnGrp);
        btnGrp.addControl(new ButtonControl(true,
                                            ACTION_SAVE,
                                            messageBundle.getString("save-button-text"), "", new HashMap<String,
                                                  String>(), btnGrp, screen, ""));
        btnGrp.addControl(new ButtonControl(true,
                                            ACTION_CANCEL,
                                            messageBundle.getString("cancel-button-text"), "", new HashMap<String,
                                                  String>(), btnGrp, screen, ""));

        // Errors whose attribute ID matches the case ID control are shown on that field. All other
        // errors become screen-level messages.
        for (Object obj : context.getCurrentErrors()) {
            com.oracle.determinations.interview.engine.data.error.Error err = (com.oracle.determinations.interview.engine.data.error.Error)obj;
            //field errors are set here to enable HTML styling
            if (err instanceof LocalAbstractAttributeError &&
                ((LocalAbstractAttributeError) err).getAttributeId().equals(CASE_TEXTCONTROL_ID)) {
                caseIdCtrl.addErrorMessage(msgService.getMessage(err,
                                                                 locale));
            } else {
                //otherwise treated as generic "screen error"
                //Note: these don't prevent the screen from being displayed
                screen.addErrorMessage(msgService.getMessage(err,
                                                             locale));
            }
        }
        // Warnings are always shown at screen level.
        for (Object obj : context.getCurrentWarnings()) {
            screen.addWarningMessage(msgService.getMessage((Warning) obj,
                                                           locale));
        }

        return screen;
    }


    /**
     * Construct the screen that will be displayed to the user when their case has been saved.
     *
     *
     * @param context SessionContext
     * @param requestURI request URI
     * @return the constructed save status screen
     */
    private LocalDynamicScreen getSaveStatusScreen(SessionContext context,
                                                     URI requestURI) {
        HaleyExtendedProperties messages =
            context.getServletContext().getMessageService().getMessageBundleOrDefault(context.getInterviewSession().getLocale());

        // Errors left after the save decide both the title and the body of the status screen.
        String title = context.hasCurrentErrors() ?
                      messages.getString("save-failed-label")
                      : messages.getString("case-saved-title");

        LocalDynamicScreen screen =
            new LocalDynamicScreen(context, "saved", "saved",
                                   title, context.getInterviewSession().getLocale(),
                                   InterviewScreenType.QUESTION);
        // On failure the errors are shown and no restore link is offered.
        if (context.hasCurrentErrors()) {
            //display any and all errors
            ScreenController.setErrorsWarnings(screen, context);
        } else {
            String labelText = messages.getString("case-saved-label");
            screen.addControl(new LabelControl(true, "case-saved-label", labelText,
                                               "", null, screen, screen));
            String linkText =
                context.getServletContext().getMessageService().getMessage(new RestoreCaseLabelInfoMessage(context.getCaseID()),
                                                                           context.getInterviewSession().getLocale());    

            // The restore link reuses the request's rulebase and locale plus the saved case ID. It
            // carries the current goal's ID only when a goal is set.
            URI restoreCaseURI = StartSessionAction.constructResourceURI(context, requestURI.getRulebase(),
                requestURI.getLocale(), context.getCaseID(), context.getCurrentGoal() == null ? null : context.getCurrentGoal().getId());
            screen.addControl(new BaseLinkControl(true,
                                                  "RestoreCaseLabelInfoMessage",
                                                  linkText,
                                                  "", restoreCaseURI, true,
                                                  null, screen, screen));

        }
        // Continue posts back with the Status command, which submit turns into a redirect to the
        // stored target or the summary screen.
        ButtonGroup group = new ButtonGroup(true, "", "group", "", new HashMap(), screen, screen);
        group.addControl(new ButtonControl(true, ACTION_CONTINUE,
                                           messages.getString("continue-button-text"),
                                           "", new HashMap<String, String>(), null,
                                           screen, ""));
        screen.addControl(group);

        return screen;
    }

    /**
     * Constructs the save action URI.  This is the URI that the system will go to when the user has
     * clicked on the Save link.  Depending on the system state, this URI will go to one of the following URIs:
     * <ul>
     *  <li> save case ID entry screen
     *  <li> the save status screen
     *  <li> form parameter to start saving immediately
     * </ul>
     *
     *
     * @param ctx sessionContext
     * @param nextURI the URI to redirect
     * @return URI to save a case
     */
    public static URI getSaveCaseURI(SessionContext ctx, URI nextURI) {
        // With no command segment, this URI lands in the first branch of getResource. That branch
        // either saves at once or asks for an ID.
        URI uri = new URI(SaveAction.NAME, ctx, new String[0], null);
        uri.setRedirect(nextURI);
        return uri;
    }
    
    /**
     * Construct the link to the save as screen - to get a new case id.
     * @param ctx SessionContext
     * @param nextURI URI
     * @param clearWarningsErrors boolean to signal if errors and warnings should be cleared
     * @return URI
     */
    public static URI getSaveCaseAsURI(SessionContext ctx, URI nextURI,
                                 boolean clearWarningsErrors) {
        URI uri;
        // Clear adds a second path segment after GetCaseId, for example GetCaseId then Clear.
        // getResource reads this to empty errors before rendering.
        if (clearWarningsErrors) {
            uri = new URI(SaveAction.NAME, ctx, new String[] { GET_CASE_ID_CMD_PARAM, CLEAR_ERRORS_PARAM }, null);
        }
        else {
            uri = new URI(SaveAction.NAME, ctx, new String[] { GET_CASE_ID_CMD_PARAM  }, null);
        }
        uri.setRedirect(nextURI);
        return uri;
    }

    /**
     * Builds the URI of the status screen shown after a save. The redirect is kept so Continue can
     * resume there.
     */
    public static URI getSaveStatusURI(SessionContext ctx, URI nextURI) {
        URI uri = new URI(SaveAction.NAME, ctx, new String[] { SAVE_STATUS_CMD_PARAM }, null);
        uri.setRedirect(nextURI);
        return uri;
    }

    /**
     * True when the session holds a non-empty case ID or the data adaptor supplies IDs itself. A
     * null adaptor leaves only the session ID to decide.
     */
    public static boolean hasCaseID(SessionContext ctx) {
        InterviewSession iSession = ctx.getInterviewSession();
        return (ctx.getCaseID() != null && ctx.getCaseID().length() > 0) ||
                (iSession.getDataAdaptor() != null &&
                 iSession.getDataAdaptor().dataAdaptorProvidesCaseID());
    }


}
