/*
 * Turns an interview screen into an HTML form and applies a posted form back to that screen.
 * renderScreen resolves the goal and the screen, writes every visible control into one markup
 * string through writeControls, collects encoded errors and warnings from an earlier submit, and
 * puts all of it in props for the screen template. submitScreen resolves the screen the same way,
 * converts each posted field to its attribute's type and applies attachment additions and
 * removals. It submits the screen to the session only when every field converted. Each field is
 * named by its control's id, so a posted value comes back under the same key that writeControls
 * wrote.
 */
package com.oracle.determinations.interview.web.common.controller;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.engine.UploadFile;
import com.oracle.determinations.engine.UploadGroup;
import com.oracle.determinations.interview.engine.InterviewGoal;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.interview.engine.data.error.AttributeValidationError;
import com.oracle.determinations.interview.engine.screens.AttachmentInterviewControl;
import com.oracle.determinations.interview.engine.screens.ControlState;
import com.oracle.determinations.interview.engine.screens.GroupInterviewControl;
import com.oracle.determinations.interview.engine.screens.InputInterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewScreen;
import com.oracle.determinations.interview.engine.screens.LabelInterviewControl;
import com.oracle.determinations.interview.engine.screens.ListOption;
import com.oracle.determinations.interview.engine.screens.ScreenAction;
import com.oracle.determinations.interview.web.common.datamodel.screen.SubmitScreenResults;
import com.oracle.determinations.interview.web.common.datamodel.screen.controls.AttachmentControl;
import com.oracle.determinations.interview.web.common.datamodel.screen.controls.WebInterviewFileUpload;
import com.oracle.determinations.interview.web.common.exceptions.error.InvalidRequestError;
import com.oracle.determinations.interview.web.common.resources.MessageService;
import com.oracle.determinations.interview.web.common.templatingengine.ScreenRenderer;
import com.oracle.determinations.interview.web.common.util.EncodingUtils;
import com.oracle.determinations.interview.web.v2_0.controller.SessionContext;
import com.oracle.determinations.interview.web.v2_0.controller.responses.DisplayScreenResponse;
import com.oracle.determinations.interview.web.v2_0.controller.responses.Response;
import com.oracle.determinations.interview.web.v2_0.json.JSONSessionData;
import com.oracle.determinations.interview.web.v2_0.util.URIUtils;
import com.oracle.determinations.util.OPAExtendedProperties;
import com.oracle.determinations.util.URI;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * The HTML form interview (rulebases without the JSON interview): renders a screen as a form that
 * posts to the investigate action, and submits the posted fields to the screen. Each input is a
 * field named after its control id.
 */
public final class ScreenController
{
    /**
     * Template name passed to ScreenRenderer.getHTMLPage, which receives the props filled in
     * renderScreen.
     */
    public static final String SCREEN_TEMPLATE = "screen-content.vm";

    private ScreenController()
    {
    }

    /**
     * Uses the goal's current screen when its id matches, so the instance the goal already holds
     * is reused. Otherwise it asks the session's screen service for that id.
     */
    private static InterviewScreen findScreen(SessionContext context, InterviewGoal goal, String screenId)
    {
        if (goal.getScreen() != null && goal.getScreen().getId().equals(screenId))
            return goal.getScreen();
        return context.getInterviewSession().getScreenService().getScreen(screenId);
    }

    /**
     * The screen as an HTML form, showing the errors, warnings and values of a failed submit of
     * the same screen when data holds them.
     */
    public static Response renderScreen(String screenId, String goalState, SessionContext context, URI requestURI,
                                        SubmitDataCache data, OPAExtendedProperties props)
    {
        InterviewSession session = context.getInterviewSession();
        InterviewGoal goal = InterviewGoal.getGoalFromState(session, goalState);
        InterviewScreen screen = findScreen(context, goal, screenId);
        MessageService messages = context.getMessageService();
        // With no cached submit, submitted is null and writeControls takes every value from the
        // session instead.
        Map<?, ?> submitted = data != null ? data.getLastSubmittedValues() : null;

        StringBuilder html = new StringBuilder();
        // html collects the markup of every non-hidden control, including controls nested in
        // groups, before any prop is set.
        writeControls(context, screen.getControls(), submitted, html);

        List<String> errors = new ArrayList<String>();
        List<String> warnings = new ArrayList<String>();
        // Each message is looked up through the message service and HTML-encoded here, so every
        // entry is ready to be placed in the page as it stands.
        if (data != null)
        {
            for (Object e : data.getErrors())
                errors.add(EncodingUtils.htmlEncode(messages.getMessage(e)));
            for (Object w : data.getWarnings())
                warnings.add(EncodingUtils.htmlEncode(messages.getMessage(w)));
        }

        // Every string placed in props is HTML-encoded except controls-html, whose markup already
        // holds encoded text, and the static resources root.
        props.put("title", EncodingUtils.htmlEncode(screen.getTitle()));
        props.put("screen-id", EncodingUtils.htmlEncode(screen.getId()));
        props.put("controls-html", html.toString());
        props.put("errors", errors);
        props.put("warnings", warnings);
        // The form posts to the investigate URI built from the same goal state and screen id that
        // were used to render it.
        props.put("form-action", EncodingUtils.htmlEncode(URIUtils.generateInvestigateURI(context, goalState, screenId)));
        props.put("static-resources-root", context.getStaticResourcesRoot());
        props.put("restart-url", EncodingUtils.htmlEncode(URIUtils.generateStartSessionUri(context.getContextPath(),
                session.getRulebase().getName(), session.getLocale())));
        // A STOP screen gets no submit-label. A SUBMIT screen gets the submit-button message, and
        // any other action gets the next-button message.
        if (screen.getScreenAction() != ScreenAction.STOP)
            props.put("submit-label", EncodingUtils.htmlEncode(messages.getMessage(
                    screen.getScreenAction() == ScreenAction.SUBMIT ? "submit-button" : "next-button")));

        return new DisplayScreenResponse("text/html", ScreenRenderer.getHTMLPage(context, context.getResourceManager(),
                session.getLocale(), props, SCREEN_TEMPLATE, null, requestURI));
    }

    /**
     * Appends markup for each control in list order. It recurses into groups with the same
     * submitted map, so nested inputs also show values that were resubmitted. The id and text of
     * each control are encoded once and then reused.
     */
    private static void writeControls(SessionContext context, List<? extends InterviewControl> controls, Map<?, ?> submitted,
                                      StringBuilder html)
    {
        InterviewSession session = context.getInterviewSession();
        for (InterviewControl ctl : controls)
        {
            // Hidden controls produce no markup, so no field is posted for them and submitScreen
            // leaves their values unchanged.
            if (ctl.getControlState() == ControlState.HIDDEN)
                continue;
            String id = EncodingUtils.htmlEncode(ctl.getId());
            String text = EncodingUtils.htmlEncode(ctl.getText());
            if (ctl instanceof LabelInterviewControl)
            {
                html.append("<p class=\"opa-control opa-label\">").append(text).append("</p>\n");
            }
            else if (ctl instanceof InputInterviewControl)
            {
                InputInterviewControl iic = (InputInterviewControl)ctl;
                Attribute attr = iic.getAttribute();
                String value;
                // A value from a failed submit wins over the session value, so the user sees what
                // they typed even when it did not convert.
                if (submitted != null && submitted.containsKey(ctl.getId()))
                    value = String.valueOf(submitted.get(ctl.getId()));
                else
                    value = textOf(iic, attr, ctl.getContext().findEntityInstance(session), session);
                // Browsers do not post disabled fields, so a read-only input sends no key.
                // submitScreen also skips read-only inputs on its own.
                String disabled = iic.isReadOnly() ? " disabled" : "";
                html.append("<div class=\"opa-control opa-input\"><label for=\"").append(id).append('"')
                    .append(iic.isMandatory() ? " class=\"opa-mandatory\"" : "").append('>').append(text).append("</label>");
                // Booleans and inputs with a non-empty option list become a select. Everything
                // else becomes an input, of type date only for DATE attributes.
                boolean hasOptions = iic.getListOptions() != null && !iic.getListOptions().isEmpty();
                if (attr.getValueType() == AttributeType.BOOLEAN || hasOptions)
                {
                    html.append("<select id=\"").append(id).append("\" name=\"").append(id).append('"').append(disabled).append('>');
                    // The leading empty option is never marked selected, so it shows when no other
                    // option matches value.
                    html.append("<option value=\"\"></option>");
                    if (hasOptions)
                    {
                        for (Object o : iic.getListOptions())
                        {
                            ListOption opt = (ListOption)o;
                            // Hidden options and the uncertain option are left out. Each remaining
                            // value is turned into text through attrValToJSON with the session
                            // time zone, the same conversion textOf uses, so a stored value can
                            // match its option.
                            if (!opt.isVisible() || opt.getValue() == Uncertain.INSTANCE)
                                continue;
                            String v = String.valueOf(JSONSessionData.attrValToJSON(opt.getValue(), attr.getValueType(), session.getTimeZone()));
                            option(html, v, opt.getDisplayText(), value);
                        }
                    }
                    else
                    {
                        // Boolean option values are the literal strings true and false, matched
                        // exactly against value. Their labels come from the yes and no messages.
                        option(html, "true", context.getMessageService().getMessage("yes"), value);
                        option(html, "false", context.getMessageService().getMessage("no"), value);
                    }
                    html.append("</select>");
                }
                else
                {
                    String type = attr.getValueType() == AttributeType.DATE ? "date" : "text";
                    html.append("<input type=\"").append(type).append("\" id=\"").append(id).append("\" name=\"")
                        .append(id).append("\" value=\"").append(EncodingUtils.htmlEncode(value)).append('"')
                        .append(disabled).append('>');
                }
                html.append("</div>\n");
            }
            else if (ctl instanceof AttachmentInterviewControl)
            {
                // Lists each stored upload of the control's upload group as a link with a removal
                // checkbox, then adds a file input for new files.
                AttachmentInterviewControl aic = (AttachmentInterviewControl)ctl;
                html.append("<div class=\"opa-control opa-attachment\"><label for=\"").append(id).append("\">")
                    .append(text).append("</label>");
                EntityInstance inst = ctl.getContext().findEntityInstance(session);
                // When there is no entity instance or no group by that name, the file list is left
                // out but the file input is still written.
                UploadGroup group = inst != null ? inst.getEntity().getUploadGroup(aic.getUploadGroupName()) : null;
                if (group != null && inst.getUploads(group) != null)
                {
                    for (UploadFile f : inst.getUploads(group))
                    {
                        // The checkbox name is DELETE_PREFIX, then the control id, an underscore
                        // and the file id. For example, control c1 and file f9 give DELETE_PREFIX
                        // + "c1_f9".
                        html.append("<div><a href=\"").append(EncodingUtils.htmlEncode(URIUtils.generateAttachmentUri(
                                context, ctl.getContext(), aic.getUploadGroupName(), f.getId()))).append("\">")
                            .append(EncodingUtils.htmlEncode(f.getFileName())).append("</a> <label><input type=\"checkbox\" name=\"")
                            .append(EncodingUtils.htmlEncode(AttachmentControl.DELETE_PREFIX + ctl.getId() + "_" + f.getId()))
                            .append("\" value=\"true\">").append(EncodingUtils.htmlEncode(context.getMessageService().getMessage("remove")))
                            .append("</label></div>");
                    }
                }
                // The file field is named by the control id, like the input fields, and multiple
                // lets it carry several files.
                html.append("<input type=\"file\" multiple id=\"").append(id).append("\" name=\"").append(id).append("\"></div>\n");
            }
            else if (ctl instanceof GroupInterviewControl)
            {
                html.append("<div class=\"opa-control opa-group\">");
                // text is already encoded, so a group with empty text gets no heading.
                if (text.length() > 0)
                    html.append("<h2>").append(text).append("</h2>");
                writeControls(context, ((GroupInterviewControl)ctl).getControls(), submitted, html);
                html.append("</div>\n");
            }
            else if (text.length() > 0)
            {
                html.append("<p class=\"opa-control\">").append(text).append("</p>\n");
            }
        }
    }

    /**
     * Marks the option selected only when its raw value equals selected exactly, case included.
     * For example, value "false" with selected "false" is marked selected, but selected "False" is
     * not.
     */
    private static void option(StringBuilder html, String value, String text, String selected)
    {
        html.append("<option value=\"").append(EncodingUtils.htmlEncode(value)).append('"')
            .append(value.equals(selected) ? " selected" : "").append('>').append(EncodingUtils.htmlEncode(text)).append("</option>");
    }

    /**
     * Picks the text to show: the control's own value, or else the instance's attribute value when
     * that value is known, or else the control's default. Null or uncertain is shown as an empty
     * field, and any other value goes through attrValToJSON with the session time zone.
     */
    private static String textOf(InputInterviewControl iic, Attribute attr, EntityInstance inst, InterviewSession session)
    {
        Object value = iic.getValue();
        // isUnknown is checked first, so an unknown attribute falls through to the default value
        // instead of being read.
        if (value == null && inst != null && !attr.isUnknown(inst))
            value = attr.getValue(inst);
        if (value == null)
            value = iic.getDefaultValue();
        if (value == null || value == Uncertain.INSTANCE)
            return "";
        return String.valueOf(JSONSessionData.attrValToJSON(value, attr.getValueType(), session.getTimeZone()));
    }

    /**
     * Sets the posted fields and files on the screen's controls and submits the screen. A field
     * whose text is no value of the attribute's type is an error of that control.
     */
    public static SubmitScreenResults submitScreen(String screenId, String goalState, Map<String, String> parameterMap,
                                                   Map<String, List<WebInterviewFileUpload>> uploads, SessionContext context)
    {
        InterviewSession session = context.getInterviewSession();
        InterviewGoal goal = InterviewGoal.getGoalFromState(session, goalState);
        InterviewScreen screen = findScreen(context, goal, screenId);
        // Engine events are cleared before any value is set, so events from earlier calls are gone
        // before this submit's changes are made.
        session.clearAllEngineEvents();

        TransactionResult result = new TransactionResult();
        for (InterviewControl ctl : screen.getAllControls())
        {
            // Only inputs whose id was posted are touched, so inputs with no posted field keep
            // their values. Read-only inputs are skipped even when a value was posted.
            if (ctl instanceof InputInterviewControl && parameterMap.containsKey(ctl.getId()))
            {
                InputInterviewControl iic = (InputInterviewControl)ctl;
                if (iic.isReadOnly())
                    continue;
                Attribute attr = iic.getAttribute();
                String text = parameterMap.get(ctl.getId());
                try
                {
                    // Any RuntimeException from the conversion is recorded as an error on the
                    // attribute and entity instance, together with the raw text. The loop goes on,
                    // so every bad field is reported in one pass.
                    iic.setValue(JSONSessionData.attrValFromText(text, attr.getValueType(), session.getTimeZone()));
                }
                catch (RuntimeException ex)
                {
                    result.addError(new AttributeValidationError("Invalid value.", attr,
                                                                 ctl.getContext().findEntityInstance(session), text));
                }
            }
            else if (ctl instanceof AttachmentInterviewControl)
            {
                AttachmentInterviewControl aic = (AttachmentInterviewControl)ctl;
                List<WebInterviewFileUpload> newFiles = new ArrayList<WebInterviewFileUpload>();
                HashSet<String> deleteIds = new HashSet<String>();
                AttachmentControl.getAttachmentUpdates(aic, parameterMap, uploads, newFiles, deleteIds);
                for (WebInterviewFileUpload f : newFiles)
                    aic.addAttachment(f.getFileName(), f.getData());
                for (String fileId : deleteIds)
                    aic.removeAttachment(fileId);
            }
        }
        // If any field failed to convert, the screen is not submitted to the session and the
        // result reports failure with the conversion errors. Values already set and the attachment
        // changes made above stay on the controls.
        if (!result.isSuccess())
            return new SubmitScreenResults(screen, false, goal, result.getErrors(), result.getWarnings());

        // Otherwise success, errors and warnings all come from the session's own submit of the
        // screen.
        TransactionResult submitted = session.submit(screen);
        return new SubmitScreenResults(screen, submitted.isSuccess(), goal, submitted.getErrors(), submitted.getWarnings());
    }

    /**
     * Entity collect groups are not offered by the HTML form interview: the request is rejected.
     */
    public static String[] addEntityInstance(String screenId, String containmentRelCtrlId, Map<String, String> parameterMap,
                                             SessionContext context)
    {
        // The second argument is ADDACTION_ followed by the control id. For example, control rel1
        // gives ADDACTION_rel1.
        throw new InvalidRequestError("Adding entity instances is not supported by this interview", "ADDACTION_" + containmentRelCtrlId, screenId);
    }

    /**
     * Entity collect groups are not offered by the HTML form interview: the request is rejected.
     */
    public static String deleteEntityInstance(String screenId, String entityInstCtrlId, Map<String, String> parameterMap,
                                              SessionContext context)
    {
        throw new InvalidRequestError("Removing entity instances is not supported by this interview", "DELETEACTION_" + entityInstCtrlId, screenId);
    }
}
