package com.oracle.determinations.web.platform.controller;

import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.interview.engine.InterviewGoal;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.interview.engine.data.error.AttributeError;
import com.oracle.determinations.interview.engine.data.error.AttributeValueTypeError;
import com.oracle.determinations.interview.engine.data.error.AttributeWarning;
import com.oracle.determinations.interview.engine.data.error.EntityError;
import com.oracle.determinations.interview.engine.data.error.MissingValueError;
import com.oracle.determinations.interview.engine.data.error.RelationshipError;
import com.oracle.determinations.interview.engine.data.error.RuleEventError;
import com.oracle.determinations.interview.engine.data.error.RuleEventWarning;
import com.oracle.determinations.interview.engine.data.error.UnknownEntityError;
import com.oracle.determinations.interview.engine.data.error.UnknownRelationshipError;
import com.oracle.determinations.interview.engine.data.error.UnknownRelationshipInstanceError;
import com.oracle.determinations.interview.engine.data.error.Warning;
import com.oracle.determinations.interview.engine.exceptions.InvalidDecisionReportScreenContext;
import com.oracle.determinations.interview.engine.exceptions.InvalidValueException;
import com.oracle.determinations.interview.engine.screens.ContainmentRelationshipInterviewControl;
import com.oracle.determinations.interview.engine.screens.EntityInstanceInterviewControl;
import com.oracle.determinations.interview.engine.screens.InputInterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewControlContainer;
import com.oracle.determinations.interview.engine.screens.InterviewScreen;
import com.oracle.determinations.interview.engine.screens.InterviewScreenType;
import com.oracle.determinations.interview.engine.screens.StatementInputInterviewControl;
import com.oracle.determinations.interview.util.EventUtils;
import com.oracle.determinations.web.platform.controller.actions.CommentaryAction;
import com.oracle.determinations.web.platform.controller.actions.ScreenAction;
import com.oracle.determinations.web.platform.controller.responses.DisplayScreenResponse;
import com.oracle.determinations.web.platform.controller.responses.RedirectResponse;
import com.oracle.determinations.web.platform.controller.responses.Response;
import com.oracle.determinations.web.platform.datamodel.error.ControlError;
import com.oracle.determinations.web.platform.datamodel.error.ControlValueFormatError;
import com.oracle.determinations.web.platform.datamodel.screen.CustomScreen;
import com.oracle.determinations.web.platform.datamodel.screen.LocalDefaultScreen;
import com.oracle.determinations.web.platform.datamodel.screen.LocalDynamicScreen;
import com.oracle.determinations.web.platform.datamodel.screen.NativeScreen;
import com.oracle.determinations.web.platform.datamodel.screen.Screen;
import com.oracle.determinations.web.platform.datamodel.screen.SubmitScreenResults;
import com.oracle.determinations.web.platform.datamodel.screen.controls.AttributeInputControl;
import com.oracle.determinations.web.platform.datamodel.screen.controls.ButtonControl;
import com.oracle.determinations.web.platform.datamodel.screen.controls.ContainmentRelationshipControl;
import com.oracle.determinations.web.platform.datamodel.screen.controls.Control;
import com.oracle.determinations.web.platform.datamodel.screen.controls.ControlContainer;
import com.oracle.determinations.web.platform.datamodel.screen.controls.EntityInstanceCollectGroup;
import com.oracle.determinations.web.platform.datamodel.screen.controls.InputControl;
import com.oracle.determinations.web.platform.eventmodel.events.OnGetScreenEvent;
import com.oracle.determinations.web.platform.eventmodel.events.OnRenderScreenEvent;
import com.oracle.determinations.web.platform.exceptions.FormatValueException;
import com.oracle.determinations.web.platform.exceptions.WebDeterminationsException;
import com.oracle.determinations.web.platform.exceptions.error.NoActiveSessionError;
import com.oracle.determinations.web.platform.exceptions.error.StalePageError;
import com.oracle.determinations.web.platform.resources.MessageService;
import com.oracle.determinations.web.platform.templatingengine.ScreenRenderer;
import com.oracle.determinations.web.platform.util.HaleyExtendedProperties;
import com.oracle.determinations.web.platform.util.URI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Processes a request to render a screen or submit a screen. It communicates with the Interview Engine
 * and then determines the type of screen to render or destination after submission of the screen.
 *
 */
public class ScreenController
{
    private static final Logger logger = Logger.getLogger(ScreenController.class);

    /**
     * When a user clicks a link that results in an action other than submit or cancel, the request is tagged with its action type.
     * This tag is used to obtain the actual control that the user intended to perform the action on.
     * <b>Note:</b> Don't confuse this with the actual action that needs to be done.
     */
    public static class SubmitAction
    {
        /**
         * Used to submit a screen
         */
        public static final byte ACTION_SUBMIT_SCREEN = 0;
        /**
         * Used to add a new instance to a set of collect instances
         */
        public static final byte ACTION_ADD_ENTITY_INST = 1;
        /**
         * Used to delete an instance from the set of collect instances
         */
        public static final byte ACTION_DELETE_ENTITY_INST = 2;

        /**
         * Used to tag the add control so it can be identified when the post is received
         */
        public static final String ADD_ACTION_PREFIX = "ADDACTION_";

        /**
         * Used to tag the delete control so it can be identified when the post is received
         */
        public static final String DELETE_ACTION_PREFIX = "DELETEACTION_";

        /** the id of the submit button*/
        public static final String SUBMIT_ACTION_ID = "submit";

        /** the id of the add entity instance button */
        public static final String ADD_ACTION_ID = "add";

        /** the id of the delete entity instance button */
        public static final String DELETE_ACTION_ID = "delete";

        byte   action;
        String parameter;

        SubmitAction(byte action, String param)
        {
            this.action = action;
            this.parameter = param;
        }
    }

    /**
     * This is used to render a screen.
     *
     * @param screenName
     * @param ctx         provides the Session Context of the user.
     * @param contextPath the request URI.
     * @return Response which is the object that represents the screen.
     * @throws WebDeterminationsException
     */
    public static Response renderScreen(String screenName, SessionContext ctx, URI contextPath) {
        return renderScreen(screenName,ctx,contextPath,null);
    }

    public static Response renderScreen(String screenName, SessionContext ctx, URI contextPath,
                                        HaleyExtendedProperties additionalProperties) {
        // Callers must pass a LocalSessionContext.
        LocalSessionContext context = (LocalSessionContext)ctx;

        if(!context.hasActiveSession())
            throw new NoActiveSessionError();

        InterviewScreen iScreen = null;
        // A screen is built fresh only when none is current or a different screen is asked for.
        // Asking again for the current id, as after a failed submit, reuses the same instance, so
        // its errors and warnings are kept. Errors are cleared only on the fresh-fetch path.
        if (context.getCurrentScreen() == null || !context.getCurrentScreen().getId().equals(screenName)) { // this is a fresh fetch - not a redraw due to validation etc.
            try {
                iScreen = getScreenInstance(screenName, context);
            } catch (InvalidDecisionReportScreenContext ex) {
                // When the decision report cannot be built for this context, the user is sent to
                // the summary screen instead.
                return new RedirectResponse(ScreenAction.constructSummaryScreenURI(context));
            }

            context.clearErrorsAndWarnings();
        } else
            iScreen = context.getCurrentScreen();   // we need this instance to be the same instance as used for rule processing so that any pushback controls get hooked up for processing properly


        // Recording the screen here is what submitScreenAndCollectGoal later checks the posted id
        // against.
        context.setCurrentScreen(iScreen);
        String commentaryType = "opa-commentary-type";
        // The commentary type is looked up per session locale and defaults to "none".
        String commentaryTarget = context.getServletContext().getAppearanceProperties(context.getInterviewSession().getLocale()).getString(commentaryType,"none");
        if (commentaryTarget.equals("none")) {
            logger.log(Level.DEBUG, "Commentary disabled -- " + commentaryType + " set as " + "none");
        }
        // True only when the property is exactly "frameset". Any other value, including the "none"
        // default, disables framing.
        boolean isFramesetCommentary =  commentaryTarget.equals("none") ? false: commentaryTarget.equals("frameset");

        if (isFramesetCommentary) {
            if (iScreen.getScreenType().equals(InterviewScreenType.QUESTION) ||
                iScreen.getScreenType().equals(InterviewScreenType.SUMMARY)) {
                InterviewSession session = context.getInterviewSession();
                // The frame URL below carries framed=true. The request for the inner frame skips
                // this branch and renders normally, so the frameset never wraps itself.
                if (session.getCommentaryService().isCommentaryEnabled()
                        && !contextPath.hasQueryParam("framed")) {
                               LocalDynamicScreen frameset = new LocalDynamicScreen(context, "", "title", "name", context.getInterviewSession().getLocale(), InterviewScreenType.QUESTION);
                       URI frameURI = new URI(contextPath.getEncodedURIPath());
                       frameURI.setQueryParam("framed", "true");
                       frameset.getProperties().setProperty("investigation-frame-url",  context.getContextPath() + frameURI.getEncodedURIPath());

                       LocalDefaultScreen currentScreen = new LocalDefaultScreen(iScreen, context);
                       // This model is built only to find commentary for the frameset. It is never
                       // rendered.
                       populateControls(currentScreen, iScreen, currentScreen, context);
                       boolean screenCommentaryExists = currentScreen.hasCommentary();
                       boolean controlCommentaryExists = (currentScreen.getControlWithCommentary() == null) ? false: true;
                       boolean defaultCommentaryExists = session.getCommentaryService().hasCommentary("default");
                       boolean commentaryExists = screenCommentaryExists || controlCommentaryExists || defaultCommentaryExists;
                       if (commentaryExists) {
                           // Screen commentary takes precedence over control commentary, which
                           // takes precedence over the "default" commentary.
                           if (screenCommentaryExists)
                           frameset.getProperties().setProperty("commentary-frame-url", currentScreen.getCommentaryURL());
                           else if (controlCommentaryExists)
                           frameset.getProperties().setProperty("commentary-frame-url", currentScreen.getControlWithCommentary().getCommentaryURL());
                           else if (defaultCommentaryExists)
                           frameset.getProperties().setProperty("commentary-frame-url",
                                   context.getURLRewriter().getURL((context.getContextPath() + CommentaryAction.getCommentaryURI(context, "default").getEncodedURIPath()), false));
                           // Without any commentary, execution falls through to render the screen
                           // normally.
                           return frameset.render("frameset.vm", null, contextPath);
                       }
                }

                }
            }



        Screen screen = getScreen(iScreen, context);
        OnGetScreenEvent getScreenEvent = new OnGetScreenEvent(screen);
        EventUtils.fireEvent(context,getScreenEvent);
        // Listeners may replace the screen, so the event's screen is used from here on.
        screen = getScreenEvent.getScreen();

        // This is an instanceof test. Anything that is not a CustomScreen must be a NativeScreen,
        // or the cast below fails.
        if (CustomScreen.class.isAssignableFrom(screen.getClass()))
            {
            // Without additional properties, the custom screen gets a null goal state.
            String goalState = (additionalProperties==null) ? null : additionalProperties.getString("goal-state");
            return ((CustomScreen) screen).processAndRespond(context, contextPath,goalState);
        }
            else {
            NativeScreen renderScreen = (NativeScreen) screen;
            HaleyExtendedProperties messages = renderScreen.getServletContext().getMessageService().getMessageBundleOrDefault(renderScreen.getLocale());

            // Only question screens get a submit button.
            if (iScreen.getScreenType().equals(InterviewScreenType.QUESTION)) {
                // add submit button too
                renderScreen.addControl(new ButtonControl(true, SubmitAction.SUBMIT_ACTION_ID, messages.getString("submit-button-text","Submit"), "", new HashMap(), renderScreen, renderScreen,  SubmitAction.SUBMIT_ACTION_ID));
            } else {
                // Other screen types finish the goal. Clearing the current screen means a later
                // submit of this id is rejected as stale.
                context.setCurrentScreen(null);
                context.setCurrentGoal(null); // done with this goal
            }

            String html = ScreenRenderer.getHTMLPage(context, renderScreen, contextPath, contextPath, additionalProperties);

            OnRenderScreenEvent renderScreenEvent = new OnRenderScreenEvent(html);
            EventUtils.fireEvent(context,renderScreenEvent);

            // The response uses the HTML as listeners left it, which may differ from what was
            // rendered.
            return new DisplayScreenResponse("text/html",renderScreenEvent.getScreenHTML());
        }
    }

    /**
     * Gets the screen model given the name of the screen.
     * @param name      Name of the screen
     * @param ctx       provides the Session Context of the user.
     * @return          Object representing the screen
     */
    public static Screen getScreen(String name, SessionContext ctx)
    {
        return getScreen(getScreenInstance(name, ctx), ctx);
    }

    /**
     * Gets the screen model given the screen
     * @param iScreen   screen
     * @param ctx       provides the Session Context of the user.
     * @return          Object representing the screen
     */
    public static Screen getScreen(InterviewScreen iScreen, SessionContext ctx)
    {
        LocalSessionContext context = (LocalSessionContext)ctx;
        // A custom screen from the provider takes precedence. A null return falls back to the
        // native model.
        if(context.getCustomScreenProvider() != null)
        {
            CustomScreen providedScreen = context.getCustomScreenProvider().getScreen(context, iScreen);
            if(providedScreen != null)
                return providedScreen;
        }

        NativeScreen screen = new LocalDefaultScreen(iScreen, context);
        populateControls(screen, iScreen, screen, context);

        //set the errors if any
        SubmitAction lastSubmitAction = context.getLastSubmitAction();

        // Add and delete round trips also go through setErrorsWarnings even with no errors. That
        // pass is what writes the last submitted values back into the inputs, so entries survive
        // adding or removing an instance.
        if (context.hasCurrentErrors() || context.hasCurrentWarnings() ||
            (lastSubmitAction != null && (lastSubmitAction.action==SubmitAction.ACTION_ADD_ENTITY_INST)) ||
            (lastSubmitAction != null && (lastSubmitAction.action==SubmitAction.ACTION_DELETE_ENTITY_INST)))  {
            setErrorsWarnings(screen, context);
        }

        // Warnings alone do not mark the screen as holding unsubmitted data; errors or an
        // add/delete action do.
        if(context.hasCurrentErrors() || (lastSubmitAction != null && (lastSubmitAction.action==SubmitAction.ACTION_ADD_ENTITY_INST)) ||
                (lastSubmitAction != null && (lastSubmitAction.action== SubmitAction.ACTION_DELETE_ENTITY_INST)))  {
            screen.setUnsubmittedData(true);
        }
        return screen;
    }

    //populateControls gets the corresponding web controls for all interview controls and populates them in the NativeScreen (screen model)
    private static void populateControls(
            ControlContainer         ctrlContainer,
            InterviewControlContainer iCtrlContainer,
            NativeScreen              screen,
            SessionContext            ctx)
    {
        // The web control tree mirrors the interview tree. Any web control that is a container
        // must come from an interview control that is a container, or the recursive cast fails.
        Iterator       iterator = iCtrlContainer.getControls().iterator();
        InterviewControl         iCtrl;
        Control         ctrl;

        while(iterator.hasNext()) // for each interview control
        {
            //get web control
            iCtrl = (InterviewControl)iterator.next();
            ctrl = ctx.getControlFactory().getControl(iCtrl, ctrlContainer, screen);
            //add web control to the containing screen model
            ctrlContainer.addControl(ctrl);
            //add its sub-controls if any
            if(ctrl instanceof ControlContainer)
                populateControls((ControlContainer)ctrl, (InterviewControlContainer)iCtrl, screen, ctx);
        }
    }

    /**
     * Gets the screen instance given the name of the screen.
     *
     * @param name
     * @param ctx         provides the Session Context of the user.
     * @return            instance of screen
     */
    public static InterviewScreen getScreenInstance(String name, SessionContext ctx)
    {
        return ctx.getInterviewSession().getScreenService().getScreen(name);
    }

    /**
     * Used to submit a screen and returns whether another screen can be displayed after the submit
     *
     * @param screenId name of screen that is submitted
     * @param paramMap parameter values
     * @return true if another screen should be displayed
     */
    public static boolean submitScreen(String screenId, Map paramMap, SessionContext ctx)
    {
       // A null goal id means no goal check is made.
       SubmitScreenResults submitScreenResults =  submitScreenAndCollectGoal(screenId, null, paramMap, ctx);
       return submitScreenResults.shouldContinueToNextScreen();
    }


    /**
     * Used to submit a screen
     * Returns an object that determines what page should be displayed after a screen was submitted and whether the given goal was resolved.
     * @param screenId     name of screen that is submitted
     * @param goalId       if null then no goal collection was done.
     * @param paramMap     parameter values
     * @param ctx          provides the Session Context of the user.
     * @return the results of the submission.
     * @throws WebDeterminationsException for errors
     */
    public static SubmitScreenResults submitScreenAndCollectGoal(String screenId, String goalId, Map paramMap, SessionContext ctx) {
        LocalSessionContext context = (LocalSessionContext)ctx;

        if(!context.hasActiveSession())
            throw new NoActiveSessionError();

        // ensure that last screen that was sent to user for input matches the screen being submitted. Otherwise user could have backed to some old screen
        if (context.getCurrentScreen() == null || !context.getCurrentScreen().getId().equals(screenId)) {
             // The submitted id must match the screen last handed out. A post from an old page, or
             // after the current screen was cleared, is rejected here.
             throw new StalePageError("Invalid controller state. Expected screen was null or submitted screen did not match the expected screen.");
        }

        InterviewScreen iScreen = context.getCurrentScreen();
        // The model is built before this submit's errors are cleared, so it carries the previous
        // errors.
        Screen screen = getScreen(iScreen, context);
        InterviewGoal collectedGoal = null; // goal collected on current screen

        // if this was a custom screen submit the custom screen, not the default below
        if (CustomScreen.class.isAssignableFrom(screen.getClass())) {
            // Custom screens handle their own submit, including any goal check. Nothing below runs
            // for them.
            return ((CustomScreen) screen).submit(screenId, goalId, paramMap, context);
        }

        if (goalId != null) {
            // verify that goal id matches collected goal that is being submitted
            collectedGoal = context.getInterviewSession().getGoalService().getGoalFromState((String)paramMap.get("goal-state"));
            // The goal id in the URL must match the goal decoded from the form's "goal-state"
            // field.
            if (!(goalId.equals(collectedGoal.getId()))) {
                throw new WebDeterminationsException("Goal mismatch between URL and form data. URL: " + goalId + ", Form: " +
                    collectedGoal.getId());
            }
        }
        NativeScreen screenModel = (NativeScreen)screen;
        // Errors are cleared before mapping, so only errors from this submit decide whether the
        // engine submit happens.
        context.clearErrorsAndWarnings();   // clear out any errors from previous screen
        SubmitAction submitAction = getSubmitAction(paramMap);

        // These values are kept so a redisplay can put the user's entries back into the inputs.
        context.setLastSubmittedValues(paramMap);

        ContainmentRelationshipInterviewControl iRelInst;
        switch(submitAction.action)
        {
                case SubmitAction.ACTION_SUBMIT_SCREEN:
                    boolean displayNextScreen = false;
                    mapValues(screenModel, paramMap, iScreen, context); // assign values entered on screen to the relevant controls

                    // Any conversion or format error recorded by mapValues stops the engine submit
                    // entirely.
                    if(!context.hasCurrentErrors() && !context.hasCurrentWarnings()) //proceed only if there are no errors or warnings (these are set during the mapping process above by mapValues())
                    {   // populate uncertain values for all relevant controls (i.e. is visible, not read only etc.)
                        // Unanswered questions that are visible and editable are submitted as
                        // Uncertain rather than left unset.
                        setUncertain(iScreen);

                        TransactionResult result = context.getInterviewSession().submit(iScreen);
                        // The events are walked through but not used.
                        Iterator aei = result.getEvents().iterator();
                        while(aei.hasNext())
                        {
                            aei.next();
                        }

                        context.addErrors(result.getErrors());
                        context.addWarnings(result.getWarnings());
                        // The flag is true only if the engine reports success and no errors or
                        // warnings remain after its results are merged into the context.
                        displayNextScreen = (result.isSuccess() && !context.hasCurrentErrors() && !context.hasCurrentWarnings())?true:false; // advance to the next screen without rendering this one
                        if (result.isSuccess()) {

                            // On success with warnings, a new instance of the same screen id
                            // becomes current. The next renderScreen sees the same id, reuses that
                            // instance and does not clear the warnings, so they are shown without
                            // the saved data. If the submit failed, the old instance stays current
                            // and is redrawn with its errors.
                            if (context.hasCurrentWarnings())  // scenario: if saved data returns warning, then set current screen so this re-displays
                               context.setCurrentScreen(getScreenInstance(screenId, context)); // start new screen instance so that saved data does not get shown
                            else
                               context.setCurrentScreen(null);
                        }
                    }

                    return new SubmitScreenResults(displayNextScreen, collectedGoal);

                case SubmitAction.ACTION_ADD_ENTITY_INST:
                    //add a new instance in an entity instance collect group.
                    //first get the containment relation control using the parameter
                    iRelInst = (ContainmentRelationshipInterviewControl)iScreen.findControl(submitAction.parameter);
                    // An unknown relationship id means the request does not match the current
                    // screen.
                    if(iRelInst == null)
                        //this is not expected to happen unless someone tampers with the request
                        throw new WebDeterminationsException("Could not find relationship collect control: " + submitAction.parameter);

                    //add new collection instance
                    EntityInstanceInterviewControl    ctrlInst = iRelInst.addNewInstance();

                    //set the default value for check box statement input controls of the new instance
                    Iterator ctrls = ctrlInst.getControls().iterator();

                    while(ctrls.hasNext())
                    {
                        Object iCtrl =  ctrls.next();
                        if(iCtrl instanceof StatementInputInterviewControl)
                        {
                            StatementInputInterviewControl sCtrl = (StatementInputInterviewControl)iCtrl;
                            if(sCtrl.getSelectionStyle().equalsIgnoreCase("checkbox"))
                            {
                                if(sCtrl.getDefaultValue() != null)
                                {
                                    // The default goes into the request map that was just stored
                                    // as the last submitted values, so the re-render ticks the new
                                    // checkbox.
                                    paramMap.put(sCtrl.getId(), sCtrl.getDefaultValue()); // put on params instead of response data
                                }
                            }
                        }
                    }
                    // False keeps the user on the same screen, which now shows the added instance.
                    return new SubmitScreenResults(false, collectedGoal);

                case SubmitAction.ACTION_DELETE_ENTITY_INST: //delete an instance from entity instance collect group.
                    //first get the containment relation control using the parameter
                    iRelInst = (ContainmentRelationshipInterviewControl)iScreen.findControl(submitAction.parameter);
                    if(iRelInst == null)
                        //this is not expected to happen unless someone tampers with the request
                        throw new WebDeterminationsException("Could not find relationship collect control: " + submitAction.parameter);

                    // Each key with the delete prefix removes one instance, so one post can delete
                    // several. An unknown path throws, but deletions made for earlier keys stay
                    // done.
                    Iterator itr = paramMap.keySet().iterator();
                    while (itr.hasNext())
                    {
                        String name =  (String)itr.next();
                        if(name.startsWith(EntityInstanceCollectGroup.DELETE_CTRL_PREFIX))
                        {
                            //find the instance controller that is to be removed
                            String ctrlPath = name.substring(EntityInstanceCollectGroup.DELETE_CTRL_PREFIX.length());
                            EntityInstanceInterviewControl eInst= (EntityInstanceInterviewControl)iRelInst.findControl(ctrlPath);
                            if (eInst == null) {
                                throw new StalePageError("Invalid controller state. Expected screen was null or submitted screen did not match the expected screen.");
                            }
                            iRelInst.deleteInstance(eInst);  //do it directly on relationship
                        }
                    }

                    return new SubmitScreenResults(false, collectedGoal);
                default:
                    // getSubmitAction only builds the three known actions, so this is reached only
                    // if that changes.
                    throw new WebDeterminationsException("invalid submit action: " + submitAction.action);
        }


    }

     //maps the supplied request parameters to input controls (recursively) on the page
    private static void mapValues(ControlContainer screenModel, Map paramMap, InterviewScreen iScreen, LocalSessionContext ctx)
    {
        Iterator itr = screenModel.getControls().iterator();
        while(itr.hasNext())
        {
            Object obj = itr.next();
            if(obj instanceof InputControl)
            {
                InputControl inCtrl = (InputControl)obj;
                try
                {
                    inCtrl.mapValues(iScreen, paramMap);
                }
                catch(InvalidValueException ex)
                {   //add error to the context to be picked up later for this error to be displayed.
                    // Type conversion failures are bound to the interview control with the same
                    // raw id.
                    ctx.addError(new AttributeValueTypeError((InputInterviewControl)iScreen.findControl(inCtrl.getRawId()), ex));
                }
                catch(FormatValueException ex)
                {   //add error to the context to be picked up later for this error to be displayed.
                    ctx.addError(new ControlValueFormatError(inCtrl.getRawId(),ex.getValue(),ex.getAttributeId(),ex.getAttributeType(),ex));
                }
            }
            else if(obj instanceof ControlContainer)
                mapValues((ControlContainer)obj, paramMap, iScreen, ctx);
        }
    }

    /**
     * Determines the action that was taken on submit, along with the target control.
     *
     * @param paramMap request parameters
     * @return return the submit action with a parameter. It indicates what action must be taken during the mapping of values
     * and also points to a corresponding repeat control. The parameter is needed in case of repeat collect actions since we can have multiple entity
     * instance collections on the page. Without the parameter, there is no way of knowing which entity relationship the user wants to add the instance to.
     */
    public static SubmitAction getSubmitAction(Map paramMap) // this method determines what action was taken.
    {
        //add or delete collect instance in some Entity-Instance Collect group
         for (Object o : paramMap.keySet()) {
            // Keys are assumed to be strings. The first key with an add or delete prefix wins. If
            // a post holds both, the map's iteration order decides which. For example,
            // "ADDACTION_rel1" gives an add action with parameter "rel1".
            String name = (String) o;
            if (name.startsWith(SubmitAction.ADD_ACTION_PREFIX)) {
                return new SubmitAction(SubmitAction.ACTION_ADD_ENTITY_INST, name.substring(SubmitAction.ADD_ACTION_PREFIX.length()));
            }
            else if (name.startsWith(SubmitAction.DELETE_ACTION_PREFIX)) {
                return new SubmitAction(SubmitAction.ACTION_DELETE_ENTITY_INST, name.substring(SubmitAction.DELETE_ACTION_PREFIX.length()));
            }
        }

        // A plain submit has an empty parameter.
        return new SubmitAction(SubmitAction.ACTION_SUBMIT_SCREEN, "");
    }

    //as the name suggests, all necessary controls are set to uncertain.
    //this is recursively called for all sub-controls of the passed control container
    private static void setUncertain(InterviewControlContainer container)
    {
        Iterator iterator = container.getControls().iterator();
        InputInterviewControl          inCtrlInst;

        while(iterator.hasNext())
        {
            Object obj = iterator.next();
            if(obj instanceof InputInterviewControl) // check to see if the control is supposed to be save-able
            {
                inCtrlInst = (InputInterviewControl)obj;

                // Only a null value is replaced. Answered, hidden or read-only inputs keep their
                // value.
                if(inCtrlInst.isVisible() && !inCtrlInst.isReadOnly() && (inCtrlInst.getValue() == null)) //if control is visible, not read-only and has not been set, set it to uncertain
                    inCtrlInst.setValue(Uncertain.INSTANCE);
            }
            else if(obj instanceof InterviewControlContainer)
                setUncertain((InterviewControlContainer)obj);   // Can Ask questions within controls
        }
    }

    /**
     * Attaches the errors and warnings to the individual controls in this screen model rather than just giving one PAGE error.
     * Errors and warnings not belonging to any control are added to the screen itself.
     * @param screen the screen model
     * @param ctx provides the Session Context of the user.
     */
    public static void setErrorsWarnings(NativeScreen screen, SessionContext ctx)
    {
        // retrieve all errors and warnings added from postback process
        LocalSessionContext context = (LocalSessionContext)ctx;
        // These are copies, so binding errors to controls does not alter the context's lists.
        // Whatever is left over becomes page-level messages.
        List errors = new ArrayList(context.getCurrentErrors());
        List warnings = new ArrayList(context.getCurrentWarnings());
        MessageService msgService =  context.getServletContext().getMessageService();

        attachErrorWarning(screen.getControls(), context.getLastSubmittedValues(), msgService, errors, warnings);

        //add all errors not belonging to any control as page errors to be displayed on the top of the page
        for(int i = 0; i < errors.size(); i++) {
            // Rule event errors carry their own text. Other errors are localized through the
            // message service.
            String errorMsg = (errors.get(i) instanceof RuleEventError ? ((RuleEventError)errors.get(i)).getMessage() : msgService.getMessage((com.oracle.determinations.interview.engine.data.error.Error)errors.get(i), screen.getLocale()));
            screen.addErrorMessage(errorMsg);
        }

        for(int i = 0; i < warnings.size(); i++) {
            String warningMsg = (warnings.get(i) instanceof RuleEventWarning ? ((RuleEventWarning)warnings.get(i)).getMessage() : msgService.getMessage((Warning)warnings.get(i), screen.getLocale()));
            screen.addWarningMessage(warningMsg);
        }

    }

    /**
     *
     * @param ctrls
     * @param lastSubmittedValues
     * @param msgService
     * @param unprocessedErrors
     * @param unprocessedWarnings
     */
    private static void attachErrorWarning(List ctrls, Map lastSubmittedValues, MessageService msgService, List unprocessedErrors, List unprocessedWarnings) {
        Control ctrl;

        // This loop reads from a snapshot because attachError removes items from unprocessedErrors
        // while it runs. The snapshot is never reduced, so one error can attach to several sibling
        // controls. The recursive call passes only what is still unprocessed, so a child never
        // gets an error already bound to a control visited earlier.
        List errors = new ArrayList(unprocessedErrors);
        List warnings = new ArrayList(unprocessedWarnings);

        //add errors to each of the controls
        for(int i = 0; i < ctrls.size(); i++)
        {
           ctrl = (Control)ctrls.get(i);
            // Does control have any bindable error (i.e. against attribute name) for error
            if (ctrl instanceof ContainmentRelationshipControl) {
                ContainmentRelationshipControl relCtrl = (ContainmentRelationshipControl)ctrl;
                for(int j = 0; j < errors.size(); j++)
                { // you get either relationship error or unknown child entity if using collect
                    if (errors.get(j) instanceof UnknownRelationshipError) {
                        RelationshipError re = (RelationshipError)errors.get(j);
                        if(re.isRelated(relCtrl.getRawRelationshipId(), null, null, null, null))
                                 attachError(relCtrl, msgService, re, unprocessedErrors);
                    }
                    else if (errors.get(j) instanceof UnknownEntityError) {
                            EntityError ee = (EntityError)errors.get(j);
                            if (ee.isRelated(relCtrl.getRawEntityId(), null))
                                attachError(relCtrl, msgService, ee, unprocessedErrors);
                    }
                }
            }

            else if (ctrl instanceof EntityInstanceCollectGroup) {

                EntityInstanceCollectGroup entCtrl = (EntityInstanceCollectGroup)ctrl;

                 for(int j = 0; j < errors.size(); j++)
                 { // you get either relationship error or unknown child entity if using collect
                    if (errors.get(j) instanceof UnknownRelationshipInstanceError) {
                        // The parent of an instance group is expected to be a relationship
                        // control. Relationship instance errors are shown on that parent, not on
                        // the group.
                        ContainmentRelationshipControl relCtrl = (ContainmentRelationshipControl)ctrl.getParent();

                        RelationshipError re = (RelationshipError)errors.get(j);
                        if(re.isRelated(relCtrl.getRawRelationshipId(), relCtrl.getRawEntityId(), relCtrl.getRawEntityInstanceName(), entCtrl.getRawEntityId(), entCtrl.getRawEntityInstanceName()))
                                attachError(relCtrl, msgService, re, unprocessedErrors);
                    }
                    else if (errors.get(j) instanceof UnknownEntityError) {
                            EntityError ee = (EntityError)errors.get(j);
                            if (ee.isRelated(entCtrl.getRawEntityId(), entCtrl.getRawEntityInstanceName()))
                                attachError(entCtrl, msgService, ee, unprocessedErrors);
                    }

                 }
            }

            else if (ctrl instanceof InputControl)
            {
                InputControl inCtrl = (InputControl)ctrl;
                // populate the last submitted value on the control. This is needed for cases when there is an error
                // and the screen gets reset. The value the user last submitted needs to be re-populated to prevent them
                // from having to re-enter the value again.

                if (!inCtrl.isReadOnly()) {
                    inCtrl.populateValue(lastSubmittedValues);
                }

                AttributeInputControl ainCtrl=null;   // this will have real value if error is bindable to the control (i.e. ultimately an attribute error)
                if (ctrl instanceof AttributeInputControl)
                   ainCtrl = (AttributeInputControl)ctrl;

                //add necessary errors to the current control
                for(int j = 0; j < errors.size(); j++)
                {   // bind Attribute errors only to attribute input controls


                    // Attribute errors bind only to attribute inputs. Control errors bind to any
                    // input whose raw id matches.
                    if (errors.get(j) instanceof AttributeError && ainCtrl != null) {
                        AttributeError ae = (AttributeError)errors.get(j);
                        if(ae.isRelated(ainCtrl.getRawAttributeId(), ainCtrl.getRawEntityId(), ainCtrl.getRawEntityInstanceName()))
                                attachError(ainCtrl, msgService, ae, unprocessedErrors);
                    }
                    else if(errors.get(j) instanceof ControlError) {
                            ControlError ce = (ControlError)errors.get(j);
                            if (ce.getControlId().equals(inCtrl.getRawId()))
                                attachError(inCtrl, msgService, ce, unprocessedErrors);
                    }

                }

                 // Only attribute inputs take warnings. Any other warning stays at page level.
                 if (ainCtrl != null)  {
                     for(int j = 0; j < warnings.size(); j++)
                        {   // bind Attribute warnings only to attribute input controls

                            if (warnings.get(j) instanceof AttributeWarning) {
                                AttributeWarning aw = (AttributeWarning)warnings.get(j);
                                if(aw.isRelated(ainCtrl.getRawAttributeId(), ainCtrl.getRawEntityId(), ainCtrl.getRawEntityInstanceName()))
                                    attachWarning(ainCtrl, msgService, aw,  unprocessedWarnings);
                            }



                        }
                 }
            }
            // recursively add errors in sub-controls if any
            if(ctrl instanceof ControlContainer)
                attachErrorWarning(((ControlContainer)ctrl).getControls(), lastSubmittedValues, msgService, unprocessedErrors, unprocessedWarnings);
        } // end main for loop
    }

    /**
     *
     * @param ctrl
     * @param msgService
     * @param error
     * @param unprocessedErrors
     */
    private static void attachError(Control ctrl, MessageService msgService, com.oracle.determinations.interview.engine.data.error.Error error, List unprocessedErrors) {
        String errMsg = msgService.getMessage(error, ctrl.getScreen().getLocale());   // get localized text
        ctrl.addErrorMessage(errMsg);                         // add the error to the control
        unprocessedErrors.remove(error);                      // and take it out of generic error list
    }

    /**
     *
     * @param ctrl
     * @param msgService
     * @param warning
     * @param unprocessedWarnings
     */
    private static void attachWarning(Control ctrl, MessageService msgService, Warning warning, List unprocessedWarnings) {
        String errMsg = msgService.getMessage(warning, ctrl.getScreen().getLocale());   // get localized text
        // Warnings on a control go into the same message list as its errors.
        ctrl.addErrorMessage(errMsg);                         // add the error to the control
        unprocessedWarnings.remove(warning);                      // and take it out of generic warning list
    }

    /**
      * Used for handling a dynamic screen (a screen created at runtime in the form of a string)
      * Parameter: screenModel - Screen for which submit is to be performed
      * Parameter: parameterMap - Map containing the submitted values
      * Returns: true if another screen is to be processed after this screen
      *
      */
    public static boolean submitDynamicScreen(NativeScreen screenModel, Map parameterMap, SessionContext ctx) {
        LocalSessionContext context = (LocalSessionContext)ctx;

        if(!context.hasActiveSession())
            throw new NoActiveSessionError();

        context.clearErrorsAndWarnings();

        // A dynamic screen is only checked locally. Nothing is sent to the engine.
        mapDynamicValues(screenModel, parameterMap, context);
        context.setLastSubmittedValues(parameterMap);
        // attach errors and warnings to the screen
        setErrorsWarnings(screenModel, context);
        boolean success = !context.hasCurrentErrors() && !context.hasCurrentWarnings();
        return success;
    }

    /**
     * Map a dynamic requests to individual controls
     * Similar to {@link #mapValues(ControlContainer, java.util.Map, com.oracle.determinations.interview.engine.screens.InterviewScreen, LocalSessionContext)} but
     * uses different input to map the values.
     * @param container
     * @param paramMap
     * @param context
     */
    private static void mapDynamicValues(ControlContainer container, Map paramMap, LocalSessionContext context) {
        Iterator itr = container.getControls().iterator();
        while(itr.hasNext())
        {
            Object obj = itr.next();
            if(obj instanceof InputControl)
            {
                InputControl inCtrl = (InputControl)obj;
                try
                {
                    Object value = inCtrl.extractValue(paramMap);
                    // A mandatory input counts as missing when it is null, Uncertain or an empty
                    // string. A format error skips this check.
                    if (inCtrl.isMandatory() && (value == null || value == Uncertain.INSTANCE || value.equals(""))) {
                        context.addError(new MissingValueError(inCtrl.getRawId()));
                    }
                }
                catch(FormatValueException ex)
                {   //add error to the context to be picked up later for this error to be displayed.
                    context.addError(new ControlValueFormatError(inCtrl.getRawId(),ex.getValue(),ex.getAttributeId(),ex.getAttributeType()));
                }
            }
            else if(obj instanceof ControlContainer)
                mapDynamicValues((ControlContainer)obj, paramMap, context);
        }
    }
}
