/*
 * Runs the JSON interview's operations on the session held by a SessionContext. These are start,
 * resume, restart, language change, submit, navigation and what-if evaluation. Each operation that
 * shows a screen answers with getScreenData, which writes the goal, the visible controls (through
 * the recursive writeControls), errors, warnings and, optionally, configuration. Posted values
 * reach the engine only through the private submit. It checks the screen id, sets control values,
 * adds attachments and checks CAPTCHAs, and submits the screen to the session only when all of
 * that succeeds. Fatal errors become getFatalError objects, and generateHTMLScreen embeds screen
 * data in the interview.vm page.
 */
package com.oracle.determinations.interview.web.v2_0.controller;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.engine.UploadFile;
import com.oracle.determinations.engine.UploadGroup;
import com.oracle.determinations.interview.engine.InterviewGoal;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.RestoredSession;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.interview.engine.data.error.AttributeValidationError;
import com.oracle.determinations.interview.engine.data.error.GenericError;
import com.oracle.determinations.interview.engine.data.error.Warning;
import com.oracle.determinations.interview.engine.screenflow.screenorder.local.ScreenOrderItemInstance;
import com.oracle.determinations.interview.engine.screenflow.screenorder.local.ScreenOrderScreenInstance;
import com.oracle.determinations.interview.engine.screens.AttachmentInterviewControl;
import com.oracle.determinations.interview.engine.screens.CaptchaInterviewControl;
import com.oracle.determinations.interview.engine.screens.ControlState;
import com.oracle.determinations.interview.engine.screens.DocumentInterviewControl;
import com.oracle.determinations.interview.engine.screens.GroupInterviewControl;
import com.oracle.determinations.interview.engine.screens.ImageInterviewControl;
import com.oracle.determinations.interview.engine.screens.InputInterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewScreen;
import com.oracle.determinations.interview.engine.screens.LabelInterviewControl;
import com.oracle.determinations.interview.engine.screens.ListOption;
import com.oracle.determinations.interview.engine.screens.ScreenAction;
import com.oracle.determinations.interview.engine.docgen.DocGenUtils;
import com.oracle.determinations.interview.web.common.ApplicationContext;
import com.oracle.determinations.interview.web.common.datamodel.screen.NativeScreen;
import com.oracle.determinations.interview.web.common.datamodel.screen.controls.CaptchaControl;
import com.oracle.determinations.interview.web.common.datamodel.screen.controls.CustomControl;
import com.oracle.determinations.interview.web.common.exceptions.error.InvalidRequestError;
import com.oracle.determinations.interview.web.common.exceptions.error.TransactionError;
import com.oracle.determinations.interview.web.common.instrumentation.SessionContextRenderScreenEvent;
import com.oracle.determinations.interview.web.common.instrumentation.SessionContextRestoreSessionEvent;
import com.oracle.determinations.interview.web.common.instrumentation.SessionContextSubmitScreenEvent;
import com.oracle.determinations.interview.web.common.resources.ResourceManager;
import com.oracle.determinations.interview.web.common.util.EncodingUtils;
import com.oracle.determinations.interview.web.v2_0.controller.responses.DisplayScreenResponse;
import com.oracle.determinations.interview.web.v2_0.controller.responses.Response;
import com.oracle.determinations.interview.web.v2_0.json.JSONConfigWriter;
import com.oracle.determinations.interview.web.v2_0.json.JSONDataWriter;
import com.oracle.determinations.interview.web.v2_0.json.JSONSessionData;
import com.oracle.determinations.interview.web.v2_0.util.SeedDataUtils;
import com.oracle.determinations.interview.web.v2_0.util.URIUtils;
import com.oracle.determinations.util.Base64;
import com.oracle.determinations.util.OPAExtendedProperties;
import com.oracle.determinations.util.configuration.DeploymentService;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.plugins.instrumentation.InstrumentationUtils;
import com.w3c.encoding.URLUTF8Encoder;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The JSON interview: the screens of an interview as JSON, and the operations that the interview
 * page posts to the JSONInvestigate action.
 * <p>
 * A screen is written as {"goalState", "rulebase", "locale", "investigateUrl", "goal": {"known",
 * "text"}, "screen": {"id", "title", "action", "controls": [...]}}, with "errors" and "warnings" when
 * there are some and "config" (messages, appearance, locales) when asked for. Controls are {"id",
 * "type", "text", ...}:
 * "label", "input" (with "valueType", "inputType", "mandatory", "readOnly", "value", "options"),
 * "group" (with "controls"), "document" and "image" (with "url"), "captcha" (with "imageUrl",
 * "audioUrl"), "attachment" (with "files").
 * <p>
 * A submit posts {"controls": {controlId: value}, "attachments": {controlId: [{"name", "data"}]}};
 * values are in JSONSessionData's form, attachment data in Base64.
 */
public final class JSONController
{
    private JSONController()
    {
    }

    // =============================================================================================
    // Sessions
    // =============================================================================================

    /**
     * Starts an interview and writes its first screen, with the configuration. A start that fails
     * throws TransactionError with its result.
     */
    public static JSONObject startSession(SessionContext context, String rulebaseName, String locale,
                                          Map<String, String> startParams)
    {
        // A failed start destroys the session before throwing, so the context does not keep a
        // half-started interview.
        TransactionResult result = context.startNewInterview(rulebaseName, locale, startParams);
        if (!result.isSuccess())
        {
            context.destroySession();
            throw new TransactionError("Error starting session", result);
        }
        // The first screen is written with writeAll true, so it carries the configuration the page
        // needs to build itself.
        return getScreenData(context, context.getInterviewSession().getDefaultGoal(), true, result);
    }

    /**
     * Restores an interview from a checkpoint, seeds it, and writes the screen it was saved on.
     */
    public static JSONObject resumeSession(SessionContext context, InterviewRulebase rb, String deploymentNamespace,
                                           String locale, InputStream checkpoint, String seedData,
                                           Map<String, String> resumeParams)
    {
        // An empty locale is treated as not given, leaving the choice to restoreFromCheckpoint.
        if (locale != null && locale.length() == 0)
            locale = null;
        RestoredSession restored = context.restoreFromCheckpoint(rb, locale, checkpoint, resumeParams);
        TransactionResult result = new TransactionResult();
        // Restore errors stop the resume, but warnings are carried into the screen's result.
        if (restored.getErrors() != null && restored.getErrors().size() > 0)
        {
            result.addError(restored.getErrors());
            throw new TransactionError("Error resuming session", result);
        }
        if (restored.getWarnings() != null)
            result.addWarning(restored.getWarnings());
        if (seedData != null)
        {
            // Seed errors do not stop the resume; they go into the result and appear in the
            // screen's "errors".
            TransactionResult seeded = SeedDataUtils.setData(context.getInterviewSession(), seedData, true);
            result.addError(seeded.getErrors());
            result.addWarning(seeded.getWarnings());
        }
        InstrumentationUtils.log(context, new SessionContextRestoreSessionEvent(context));
        // "resumed" is set only on this path, which tells a resumed screen apart from a fresh
        // start.
        return getScreenData(context, restored.getGoal(), true, result).put("resumed", true);
    }

    /**
     * The choices offered when the user has a checkpoint: resume it or start a new interview. Each
     * is the start request the page posts back (with __CHECKPOINT_ACTION "resume" or "ignore").
     */
    public static JSONObject getCheckpointOptions(SessionContext context, String requestUrl, String opaUniqueUser,
                                                  String rulebaseName, String deploymentNamespace, String locale,
                                                  Map<String, String> params, JSONObject seedData,
                                                  boolean disableEnforcedStyles, boolean useCookies,
                                                  boolean wasFailedResume)
    {
        JSONObject options = new JSONObject();
        // Builds two start requests that differ only in __CHECKPOINT_ACTION. For example, params
        // {a:"1"} give resume.params = {a:"1", __CHECKPOINT_ACTION:"resume"}.
        for (String action : new String[] { "resume", "ignore" })
        {
            JSONObject start = new JSONObject().put("operation", "start").put("deploymentName", rulebaseName)
                                               .put("locale", locale).put("useCookies", useCookies);
            JSONObject startParams = new JSONObject();
            if (params != null)
                for (Map.Entry<String, String> p : params.entrySet())
                    startParams.put(p.getKey(), p.getValue());
            // Put after the copied params, so it replaces any posted parameter of the same name.
            startParams.put("__CHECKPOINT_ACTION", action);
            start.put("params", startParams);
            if (seedData != null)
                start.put("seedData", seedData);
            options.put(action, start);
        }
        JSONObject result = new JSONObject().put("checkpointOptions", options)
                                            .put("wasFailedResume", wasFailedResume)
                                            .put("requestUrl", requestUrl)
                                            .put("disableEnforcedStyles", disableEnforcedStyles);
        // The user id is included only when one is given.
        if (opaUniqueUser != null)
            result.put("opauniqueuser", opaUniqueUser);
        return result;
    }

    public static JSONObject restart(SessionContext context)
    {
        // A failed restart answers with errors alone and no screen, because the session may have
        // no usable goal.
        TransactionResult result = context.restartSession();
        if (!result.isSuccess())
            return new JSONObject().put("errors", JSONDataWriter.writeErrors(context, errors(result)));
        // The configuration is not written again after a restart.
        return getScreenData(context, context.getInterviewSession().getDefaultGoal(), false, result);
    }

    /**
     * Moves the interview to another locale and writes the same goal's screen in it, with the
     * configuration of the new locale.
     */
    public static JSONObject changeLanguage(SessionContext context, InterviewGoal goal, String locale)
    {
        // On failure only the errors are returned, and the caller's goal is not written.
        TransactionResult result = context.changeLanguage(locale);
        if (!result.isSuccess())
            return new JSONObject().put("errors", JSONDataWriter.writeErrors(context, errors(result)));
        // The goal is looked up again from its state string, so the screen is taken from the
        // session after the language change and not from the old goal object.
        InterviewGoal newGoal = InterviewGoal.getGoalFromState(context.getInterviewSession(), goal.getGoalState());
        return getScreenData(context, newGoal, true, result);
    }

    // =============================================================================================
    // Screens
    // =============================================================================================

    public static JSONObject getScreenData(SessionContext context, InterviewGoal goal, boolean writeAll,
                                           TransactionResult result)
    {
        // The rulebase name and locale come from the session, not from the request, so the written
        // URLs match the interview actually running.
        InterviewSession session = context.getInterviewSession();
        InterviewScreen screen = goal.getScreen();
        String rbName = session.getRulebase().getName();
        String locale = session.getLocale();

        JSONObject json = new JSONObject();
        json.put("goalState", goal.getGoalState());
        json.put("rulebase", rbName);
        json.put("locale", locale);
        // The URL the page posts its next operation to, built from this same session and goal.
        json.put("investigateUrl", getInvestigateUrl(context, goal));
        json.put("goal", new JSONObject().put("known", goal.isKnown()).put("text", nullToEmpty(goal.getText())));

        // The NativeScreen wrapper is what the control factory needs to find custom controls such
        // as CAPTCHAs.
        NativeScreen nativeScreen = new NativeScreen(screen, context);
        JSONObject jScreen = new JSONObject();
        jScreen.put("id", screen.getId());
        jScreen.put("title", nullToEmpty(screen.getTitle()));
        jScreen.put("action", actionName(screen.getScreenAction()));
        jScreen.put("controls", writeControls(context, nativeScreen, screen.getControls()));
        json.put("screen", jScreen);

        // "errors" only when there are some: the actions answer 500 to a result that has them
        if (result != null && !result.getErrors().isEmpty())
            json.put("errors", JSONDataWriter.writeErrors(context, errors(result)));
        if (result != null && !result.getWarnings().isEmpty())
            json.put("warnings", JSONDataWriter.writeWarnings(context, warnings(result), null));

        if (writeAll)
        {
            // The configuration covers the session locale, plus the rulebase's locales for a
            // language switcher and the static resources root.
            JSONObject config = JSONConfigWriter.getConfig(context.getResourceManager(), locale);
            JSONArray locales = new JSONArray();
            for (String l : session.getRulebase().getLocales())
                locales.put(l);
            config.put("locales", locales);
            config.put("staticResourcesRoot", context.getStaticResourcesRoot());
            json.put("config", config);
        }

        // A render event is logged for every screen written, including rejected submits that show
        // the same screen again.
        InstrumentationUtils.log(context, new SessionContextRenderScreenEvent(context, screen.getId()));
        return json;
    }

    /**
     * Writes a control list and recurses into groups. Hidden controls are skipped, and a hidden
     * group drops its children with it.
     */
    private static JSONArray writeControls(SessionContext context, NativeScreen nativeScreen, List<? extends InterviewControl> controls)
    {
        InterviewSession session = context.getInterviewSession();
        JSONArray items = new JSONArray();
        for (InterviewControl ctl : controls)
        {
            if (ctl.getControlState() == ControlState.HIDDEN)
                continue;

            JSONObject item = new JSONObject().put("id", ctl.getId()).put("text", nullToEmpty(ctl.getText()));

            if (ctl instanceof LabelInterviewControl)
            {
                item.put("type", "label").put("style", nullToEmpty(((LabelInterviewControl)ctl).getTextStyle()));
            }
            else if (ctl instanceof InputInterviewControl)
            {
                InputInterviewControl iic = (InputInterviewControl)ctl;
                Attribute attr = iic.getAttribute();
                EntityInstance instance = ctl.getContext().findEntityInstance(session);
                item.put("type", "input");
                item.put("inputType", iic.getInputType());
                item.put("valueType", AttributeType.toString(attr.getValueType()));
                item.put("mandatory", iic.isMandatory());
                item.put("readOnly", iic.isReadOnly());
                if (iic.getHintText() != null && iic.getHintText().length() > 0)
                    item.put("hintText", iic.getHintText());

                // Value order: the control's own value, then the attribute's value on its entity
                // instance when known, then the control's default. Null or Uncertain is written as
                // JSON null.
                Object value = iic.getValue();
                if (value == null && instance != null && !attr.isUnknown(instance))
                    value = attr.getValue(instance);
                if (value == null)
                    value = iic.getDefaultValue();
                item.put("value", value == null || value == Uncertain.INSTANCE ? JSONObject.NULL
                                  : JSONSessionData.attrValToJSON(value, attr.getValueType(), session.getTimeZone()));

                // An "options" list is written only when the control has options, and invisible
                // options are left out.
                if (iic.getListOptions() != null && !iic.getListOptions().isEmpty())
                {
                    JSONArray options = new JSONArray();
                    for (Object o : iic.getListOptions())
                    {
                        ListOption opt = (ListOption)o;
                        if (!opt.isVisible())
                            continue;
                        options.put(new JSONObject()
                                .put("value", opt.getValue() == Uncertain.INSTANCE ? JSONObject.NULL
                                              : JSONSessionData.attrValToJSON(opt.getValue(), attr.getValueType(), session.getTimeZone()))
                                .put("text", nullToEmpty(opt.getDisplayText())));
                    }
                    item.put("options", options);
                }
            }
            else if (ctl instanceof CaptchaInterviewControl)
            {
                item.put("type", "captcha");
                // Without a control factory there is no custom control, so an incomplete CAPTCHA
                // gets no URLs.
                CustomControl custom = context.getControlFactory() != null
                                       ? context.getControlFactory().getCustomControl(ctl, nativeScreen, nativeScreen)
                                       : null;
                // A solved CAPTCHA reports only "complete". Otherwise generateCaptchaAnswers runs
                // before the image and audio URIs are read, each time the screen is written.
                if (context.isCaptchaComplete((CaptchaInterviewControl)ctl))
                    item.put("complete", true);
                else if (custom instanceof CaptchaControl)
                {
                    CaptchaControl captcha = (CaptchaControl)custom;
                    captcha.generateCaptchaAnswers(context);
                    item.put("imageUrl", captcha.getImageResourceURI());
                    item.put("audioUrl", captcha.getAudioResourceURI());
                }
            }
            else if (ctl instanceof DocumentInterviewControl)
            {
                DocumentInterviewControl doc = (DocumentInterviewControl)ctl;
                item.put("type", "document");
                item.put("url", URIUtils.generateDocumentUri(context, doc.getDocumentId(), doc.getDocumentType(),
                                                             doc.getDocumentDisposition(), doc.getDocumentFileName(),
                                                             DocGenUtils.toEntityInstanceName(doc)));
            }
            else if (ctl instanceof ImageInterviewControl)
            {
                ImageInterviewControl img = (ImageInterviewControl)ctl;
                item.put("type", "image");
                // When the control has an image file name, the URL points into the rulebase's
                // "images/" resources. Otherwise the control's own URL is used, or "" when there
                // is none.
                item.put("url", img.getImageFileName() != null
                                ? URIUtils.generateResourceUri(context, "images/" + img.getFileName())
                                : nullToEmpty(img.getImageURL()));
            }
            else if (ctl instanceof AttachmentInterviewControl)
            {
                AttachmentInterviewControl aic = (AttachmentInterviewControl)ctl;
                item.put("type", "attachment");
                item.put("mandatory", aic.isMandatory());
                item.put("group", aic.getUploadGroupName());
                JSONArray files = new JSONArray();
                EntityInstance instance = ctl.getContext().findEntityInstance(session);
                // With no entity instance or no such upload group, "files" is empty and "maxFiles"
                // is left out.
                UploadGroup group = instance != null ? instance.getEntity().getUploadGroup(aic.getUploadGroupName()) : null;
                if (group != null && instance.getUploads(group) != null)
                {
                    // Each file gets its own download URL, built from the control's context, the
                    // upload group and the file id.
                    for (UploadFile f : instance.getUploads(group))
                        files.put(new JSONObject().put("name", f.getFileName()).put("id", f.getId())
                                  .put("url", URIUtils.generateAttachmentUri(context, ctl.getContext(),
                                                                             aic.getUploadGroupName(), f.getId())));
                }
                item.put("files", files);
                if (group != null)
                    item.put("maxFiles", group.getMaximumFiles());
            }
            else if (ctl instanceof GroupInterviewControl)
            {
                item.put("type", "group");
                item.put("controls", writeControls(context, nativeScreen, ((GroupInterviewControl)ctl).getControls()));
            }
            else
            {
                // Control types not handled above are still listed, with id and text only, so the
                // page keeps their place.
                item.put("type", "other");
            }
            items.put(item);
        }
        return items;
    }

    /**
     * The screen of the goal is complete once it has been submitted.
     */
    public static boolean isScreenComplete(SessionContext context, ScreenOrderScreenInstance orderScreen)
    {
        // Screens are marked visited only by a successful submit, so a screen that was only shown
        // counts as incomplete.
        return orderScreen.getScreen() != null && context.hasVisitedScreen(orderScreen.getScreen().getId());
    }

    /**
     * Whether the goal's screen, already submitted, comes before the last screen submitted to the
     * data adaptor in the goal's screen order.
     */
    public static boolean isBeforeInterviewFence(SessionContext context, InterviewGoal goal)
    {
        // Walks the goal's screen order until it meets either the goal's screen or the fence
        // screen; whichever comes first decides. For order A, B, C with fence C, a visited B gives
        // true. C itself gives false, and so does a screen never submitted.
        String fence = context.getInterviewFence();
        String id = goal.getScreen().getId();
        if (fence == null || fence.equals(id) || !context.hasVisitedScreen(id))
            return false;
        for (ScreenOrderItemInstance item : goal.getScreenOrderInstance().getAllItems())
        {
            // Items that are not screens get a null id and match neither screen.
            String itemId = item instanceof ScreenOrderScreenInstance ? ((ScreenOrderScreenInstance)item).getScreen().getId() : null;
            if (id.equals(itemId) || fence.equals(itemId))
                return id.equals(itemId);
        }
        return false;
    }

    // =============================================================================================
    // Submits
    // =============================================================================================

    /**
     * Sets the posted values on the goal's screen and submits it. Accepted, the interview moves to
     * the next screen (after the data adaptor submit of a submit screen); rejected, the same
     * screen comes back with its errors. The result has "displayNextScreen".
     */
    public static JSONObject submitAndNext(SessionContext context, InterviewGoal goal, JSONObject data)
    {
        InterviewSession session = context.getInterviewSession();
        InterviewScreen screen = goal.getScreen();
        // A rejected submit shows the same screen with its errors and does not move on.
        TransactionResult result = submit(context, goal, data);
        if (!result.isSuccess())
            return getScreenData(context, goal, false, result).put("displayNextScreen", false);

        if (screen.getScreenAction() == ScreenAction.SUBMIT)
        {
            // A submit screen also goes to the data adaptor. If that fails, its errors come back
            // on the same screen, although the session has already accepted the values. The fence
            // moves only after the adaptor accepts.
            TransactionResult submitted = context.doConnectorSubmit(screen);
            if (!submitted.isSuccess())
                return getScreenData(context, goal, false, submitted).put("displayNextScreen", false);
            context.setInterviewFence(screen.getId());
        }
        if (screen.getCheckpointAfterSubmit())
            result.addWarning(context.connectorCheckpointSession(goal, true).getWarnings());

        // The next screen carries the submit's warnings, and the payload has "redirectUrl" when
        // the screen defines one.
        InterviewGoal next = session.next(goal);
        JSONObject json = getScreenData(context, next, false, result).put("displayNextScreen", true);
        if (screen.getSubmitRedirectURL() != null)
            json.put("redirectUrl", screen.getSubmitRedirectURL());
        return json;
    }

    /**
     * As submitAndNext, but after the data adaptor submit of the screen (on the mobile client, a
     * pending submit) the interview stays on it until the host calls completeAsyncSubmit.
     */
    public static JSONObject submitAsync(SessionContext context, InterviewGoal goal, JSONObject data)
    {
        TransactionResult result = submit(context, goal, data);
        // Adaptor errors join the result, and the same screen is returned whether or not the
        // submit succeeded.
        if (result.isSuccess())
            result.addError(context.doConnectorSubmit(goal.getScreen()).getErrors());
        return getScreenData(context, goal, false, result).put("displayNextScreen", false);
    }

    /**
     * Ends a submit started by submitAsync; returns the goal that follows the submitted screen.
     */
    public static InterviewGoal completeAsyncSubmit(SessionContext context, InterviewGoal goal)
    {
        // Only moves the session on; whether the adaptor submit succeeded is not checked here.
        return context.getInterviewSession().next(goal);
    }

    /**
     * Sets the posted values on the goal's screen, then moves to the other goal. Values that are
     * not accepted keep the user on the screen with the errors.
     */
    public static JSONObject submitAndNavigate(SessionContext context, InterviewGoal goal, InterviewGoal nextGoal,
                                               JSONObject data)
    {
        // A post without values navigates without submitting, so the current screen is not marked
        // visited.
        if (data.has("controls") || data.has("attachments"))
        {
            TransactionResult result = submit(context, goal, data);
            if (!result.isSuccess())
                return getScreenData(context, goal, false, result).put("displayNextScreen", false);
        }
        // A null result writes no errors or warnings on the target screen.
        return getScreenData(context, nextGoal, false, null).put("displayNextScreen", true);
    }

    /**
     * Writes the goal's screen as it would be with the posted values, then discards them.
     */
    public static JSONObject evaluateWhatIfData(SessionContext context, InterviewGoal goal, JSONObject data)
    {
        // Sets posted values directly on attributes inside an engine transaction, lets the rules
        // run, and writes the screen. The finally block rolls everything back, even when writing
        // fails. Unlike submit, nothing is marked visited and no screen validation runs.
        InterviewSession session = context.getInterviewSession();
        Session engineSession = session.getRuleSession();
        List<com.oracle.determinations.interview.engine.data.error.Error> errors = new ArrayList<>();
        engineSession.beginTransaction();
        try
        {
            JSONObject controls = data.optJSONObject("controls");
            if (controls != null)
            {
                for (String id : controls.keySet())
                {
                    InterviewControl ctl = goal.getScreen().findControl(id);
                    // Unknown ids, non-input controls and read-only inputs are passed over without
                    // any error.
                    if (!(ctl instanceof InputInterviewControl) || ((InputInterviewControl)ctl).isReadOnly())
                        continue;
                    Attribute attr = ((InputInterviewControl)ctl).getAttribute();
                    EntityInstance inst = ctl.getContext().findEntityInstance(session);
                    try
                    {
                        attr.setValue(inst, toEngineValue(controls.get(id), attr, session));
                    }
                    catch (RuntimeException ex)
                    {
                        // A value that cannot be converted or set becomes an error, and the other
                        // values are still applied.
                        errors.add(new AttributeValidationError("Invalid value.", attr, inst, controls.get(id)));
                    }
                }
            }
            engineSession.think();
            TransactionResult result = new TransactionResult();
            result.addError(errors);
            // The goal is found again from its state, so the screen reflects the rules' results
            // under the changed values.
            return getScreenData(context, InterviewGoal.getGoalFromState(session, goal.getGoalState()), false, result);
        }
        finally
        {
            engineSession.rollbackTransaction();
        }
    }

    /**
     * Sets the posted values on the screen's controls and submits the screen to the session.
     */
    private static TransactionResult submit(SessionContext context, InterviewGoal goal, JSONObject data)
    {
        InterviewSession session = context.getInterviewSession();
        InterviewScreen screen = goal.getScreen();
        // Rejects a post aimed at a different screen from the goal's, such as one sent from an
        // outdated page.
        if (data.has("screenId") && !screen.getId().equals(data.getString("screenId")))
            throw new InvalidRequestError("screenId", data.getString("screenId"));

        TransactionResult result = new TransactionResult();
        // Engine events are cleared before any value is set.
        session.clearAllEngineEvents();

        JSONObject controls = data.optJSONObject("controls");
        if (controls == null)
            controls = new JSONObject();
        JSONObject attachments = data.optJSONObject("attachments");
        if (attachments == null)
            attachments = new JSONObject();

        Map<String, String> captchaValues = new HashMap<String, String>();
        NativeScreen nativeScreen = new NativeScreen(screen, context);

        for (InterviewControl ctl : screen.getAllControls())
        {
            String id = ctl.getId();
            if (ctl instanceof InputInterviewControl && controls.has(id))
            {
                InputInterviewControl iic = (InputInterviewControl)ctl;
                // Read-only inputs ignore posted values without raising an error.
                if (iic.isReadOnly())
                    continue;
                Attribute attr = iic.getAttribute();
                Object jsonValue = controls.get(id);
                try
                {
                    iic.setValue(toEngineValue(jsonValue, attr, session));
                }
                catch (RuntimeException ex)
                {
                    // Conversion errors are collected, and the loop goes on so that every bad
                    // field is reported in one answer.
                    result.addError(new AttributeValidationError("Invalid value.", attr,
                                                                 ctl.getContext().findEntityInstance(session), jsonValue));
                }
            }
            else if (ctl instanceof AttachmentInterviewControl && attachments.has(id))
            {
                AttachmentInterviewControl aic = (AttachmentInterviewControl)ctl;
                JSONArray files = attachments.getJSONArray(id);
                for (int i = 0; i < files.length(); i++)
                {
                    JSONObject f = files.getJSONObject(i);
                    try
                    {
                        // Each file's data is Base64-decoded. A bad file is reported by name while
                        // the others are still added.
                        aic.addAttachment(f.getString("name"), Base64.decode(f.getString("data")));
                    }
                    catch (Exception ex)
                    {
                        result.addError(new GenericError("Invalid attachment \"" + f.optString("name") + "\": " + ex.getMessage()));
                    }
                }
            }
            else if (ctl instanceof CaptchaInterviewControl && !context.isCaptchaComplete((CaptchaInterviewControl)ctl)
                     && ctl.getControlState() != ControlState.HIDDEN)
            {
                CustomControl custom = context.getControlFactory() != null
                                       ? context.getControlFactory().getCustomControl(ctl, nativeScreen, nativeScreen)
                                       : null;
                if (custom instanceof CaptchaControl)
                {
                    // captchaValues is shared by all CAPTCHAs on the screen and keyed by each
                    // control's raw id.
                    captchaValues.put(custom.getRawId(), controls.has(id) ? controls.optString(id) : null);
                    // A correct answer marks the CAPTCHA complete, so later submits of this screen
                    // skip it. A wrong one adds the localised "captcha-incorrect" error.
                    if (((CaptchaControl)custom).isValid(captchaValues, context))
                        context.markCaptchaComplete((CaptchaInterviewControl)ctl);
                    else
                        result.addError(new GenericError(context.getMessageService().getMessage("captcha-incorrect")));
                }
            }
        }

        // Any error found above stops the submit before the session sees the screen.
        if (!result.isSuccess())
            return result;

        TransactionResult submitted = session.submit(screen);
        if (submitted.isSuccess())
        {
            // Marking the screen visited feeds isScreenComplete and isBeforeInterviewFence.
            context.markVisitedScreen(screen.getId());
            InstrumentationUtils.log(context, new SessionContextSubmitScreenEvent(context));
        }
        return submitted;
    }

    private static Object toEngineValue(Object jsonValue, Attribute attr, InterviewSession session)
    {
        // A missing or JSON null value clears the attribute to uncertain.
        if (jsonValue == null || jsonValue == JSONObject.NULL)
            return Uncertain.INSTANCE;
        // a form field posts its text; other types accept their JSON form
        if (jsonValue instanceof String && attr.getValueType() != AttributeType.TEXT)
            return JSONSessionData.attrValFromText((String)jsonValue, attr.getValueType(), session.getTimeZone());
        // For example, "12" posted for a number attribute is parsed from text, while "12" for a
        // text attribute stays the string "12".
        return JSONSessionData.attrValFromJSON(jsonValue, attr.getValueType(), session.getTimeZone());
    }

    // =============================================================================================
    // Errors and pages
    // =============================================================================================

    public static JSONObject getFatalError(ApplicationContext appContext, InterviewRulebase rb, String locale,
                                           com.oracle.determinations.interview.engine.data.error.Error error)
    {
        // The restart fields are included by default.
        return getFatalError(appContext, rb, locale, error, true);
    }

    /**
     * A fatal error: {"fatal": true, "errors": [...]}, in the messages of the rulebase and locale
     * when known; with includeRestart, the URL that starts the interview again.
     */
    public static JSONObject getFatalError(ApplicationContext appContext, InterviewRulebase rb, String locale,
                                           com.oracle.determinations.interview.engine.data.error.Error error,
                                           boolean includeRestart)
    {
        // Messages come from the rulebase's resource manager when there is one, so the rulebase's
        // own texts take precedence.
        ResourceManager manager = rb != null ? appContext.getResourceManager(rb) : appContext.getDefaultResourceManager();
        // With no locale, the rulebase's default locale is used, or the application's when there
        // is no rulebase.
        if (locale == null)
            locale = rb != null ? rb.getDefaultLocale() : appContext.getDefaultLocale();
        String message = manager.getMessageService(locale).getMessage(error);
        JSONObject json = new JSONObject().put("fatal", true);
        // "message" is the localised text, while "rawMessage" is the error's own text, kept for
        // diagnosis.
        json.put("errors", new JSONArray().put(new JSONObject().put("message", nullToEmpty(message))
                                                               .put("rawMessage", nullToEmpty(error.getMessage()))));
        // The rulebase name and locale are what the client needs to start the interview again.
        if (includeRestart && rb != null)
            json.put("rulebase", rb.getName()).put("locale", locale);
        return json;
    }

    public static JSONObject getFatalError(ApplicationContext appContext, String rulebaseName, String deploymentNamespace,
                                           String locale, com.oracle.determinations.interview.engine.data.error.Error error)
    {
        InterviewRulebase rb = null;
        try
        {
            // A null name or any lookup failure leaves rb null, and the error is written in the
            // application's messages.
            if (rulebaseName != null)
                rb = appContext.getPolicyModelManager().getPolicyModel(deploymentNamespace, rulebaseName,
                                                                       DeploymentService.INTERVIEW, false);
        }
        catch (Exception ex)
        {
            rb = null;
        }
        // An unsupported locale falls back to the rulebase default; a null locale is left for the
        // overload to settle.
        if (rb != null && locale != null && !rb.supportsLocale(locale))
            locale = rb.getDefaultLocale();
        return getFatalError(appContext, rb, locale, error, true);
    }

    /**
     * The interview page (interview.vm) with the screen data in it; the page's script renders the
     * screen and posts to the data's investigateUrl.
     */
    public static Response generateHTMLScreen(ApplicationContext appContext, SessionContext context,
                                              String staticResourcesRoot, JSONObject data, int statusCode)
    {
        // Uses the session's resource manager only while an interview is active, and the
        // application's otherwise.
        ResourceManager manager = context != null && context.hasActiveSession() ? context.getResourceManager()
                                                                               : appContext.getDefaultResourceManager();
        OPAExtendedProperties props = new OPAExtendedProperties();
        // put, not setProperty: these values are kept whole, commas and all
        props.put("static-resources-root", staticResourcesRoot);
        props.put("context-path", context != null ? context.getContextPath() : "");
        // The JSON is encoded for a JavaScript string literal, so quotes, '<' and line separators
        // in screen text cannot end the page's script early.
        props.put("interview-data", EncodingUtils.jsVarEncode(data.toString()));
        // The page locale follows the screen data, or the application default when the data has
        // none, as in a fatal error.
        props.put("locale", data.has("locale") ? data.getString("locale") : appContext.getDefaultLocale());
        if (context != null && context.hasActiveSession())
        {
            // The customisation lists are gathered in a separate property set, then copied across
            // as arrays.
            OPAExtendedProperties custom = new OPAExtendedProperties();
            findCustomisationFiles(custom, context.getInterviewSession().getRulebase(),
                                   context.getResourcesRoot(null));
            props.put("extra-css-files", custom.getStringArray("extra-css-files"));
            props.put("extra-js-files", custom.getStringArray("extra-js-files"));
        }
        // The status code is passed through, so an error payload can still be served inside the
        // full page.
        return new DisplayScreenResponse("text/html", manager.getTemplateEngine().mergeTemplate("interview.vm", props), statusCode);
    }

    /**
     * Lists the rulebase's own style sheets and scripts (resources ending in .css and .js) under
     * "extra-css-files" and "extra-js-files", as URLs under the resources root.
     */
    public static void findCustomisationFiles(OPAExtendedProperties props, InterviewRulebase rb, String resourcesRoot)
    {
        List<String> css = new ArrayList<String>();
        List<String> js = new ArrayList<String>();
        // Extensions are matched without regard to case: "Theme.CSS" is listed as resourcesRoot +
        // "/Theme.CSS". Other files are ignored.
        for (String file : rb.getResourceFiles())
        {
            String lower = file.toLowerCase();
            if (lower.endsWith(".css"))
                css.add(resourcesRoot + "/" + file);
            else if (lower.endsWith(".js"))
                js.add(resourcesRoot + "/" + file);
        }
        // addProperty appends, so each key collects every matching file in the order the rulebase
        // lists them.
        for (String c : css)
            props.addProperty("extra-css-files", c);
        for (String j : js)
            props.addProperty("extra-js-files", j);
    }

    static String getInvestigateUrl(SessionContext context, InterviewGoal goal)
    {
        InterviewSession session = context.getInterviewSession();
        // Each segment is URL-encoded separately. For a virtual context "/app", rulebase
        // "Benefits", locale "en-US" and goal state "abc", the result is
        // "/app/JSONInvestigate/Benefits/en-US/abc".
        return context.getVirtualContextPath() + "/JSONInvestigate/"
               + URLUTF8Encoder.encode(session.getRulebase().getName()) + "/"
               + URLUTF8Encoder.encode(session.getLocale()) + "/"
               + URLUTF8Encoder.encode(goal.getGoalState());
    }

    private static String actionName(ScreenAction action)
    {
        // A null action is "normal"; any other is its enum name in lower case, so SUBMIT becomes
        // "submit".
        return action == null ? "normal" : action.toString().toLowerCase();
    }

    private static List<com.oracle.determinations.interview.engine.data.error.Error> errors(TransactionResult result)
    {
        // The result's errors are copied into a new list of the type the JSON writers take.
        return new ArrayList<com.oracle.determinations.interview.engine.data.error.Error>(result.getErrors());
    }

    private static List<Warning> warnings(TransactionResult result)
    {
        return new ArrayList<Warning>(result.getWarnings());
    }

    private static String nullToEmpty(String s)
    {
        // Keeps JSON fields as empty strings instead of leaving them null.
        return s == null ? "" : s;
    }
}
