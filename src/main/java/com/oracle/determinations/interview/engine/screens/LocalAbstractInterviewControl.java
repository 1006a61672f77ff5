/*
 * Base state for every interview control: its template, parent, screen, visibility, state, context
 * instance, texts and style overrides. doAdditionalInitialisation copies the reserved custom
 * properties out of the template, so the template must be set first. getControlState combines two
 * fields: a control that is not visible reports HIDDEN whatever its stored state, and read-only,
 * mandatory and editable are all derived from that. getControlStateRule turns the template's hide,
 * read-only and optional premises into state expressions bound to this control's context.
 * applyControlState folds a re-evaluated state back into the two fields.
 */
package com.oracle.determinations.interview.engine.screens;

import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.screens.template.ConditionalExpressionTemplate;
import com.oracle.determinations.interview.engine.screens.template.ControlStateTemplate;
import com.oracle.determinations.interview.engine.screens.template.ControlTemplate;
import com.oracle.determinations.interview.engine.screens.template.ExpressionOperator;
import com.oracle.determinations.interview.engine.screens.template.ExpressionType;
import com.oracle.determinations.interview.util.RuleSessionUtils;

import java.util.Map;

/**
 * Base implementation of {@link InterviewControl}
 *
 */
public abstract class LocalAbstractInterviewControl implements InterviewControl {
    // Reserved custom property names
    public static final String ISHTML_PROP = "IsHTML";
    /**
     * Names of custom properties read into fields by doAdditionalInitialisation.
     */
    public static final String CSSCLASS_PROP = "ClassOverride";
    public static final String CSSSTYLE_PROP = "StyleOverride";
    public static final String TEXT_STYLE_PROP = "text-style";

    protected ControlTemplate controlTemplate;
    protected InterviewControlContainer parent;
    protected InterviewScreen screen;
    protected boolean visible = true;
    /** The state given by the control's state rule; visibility of containers is applied in getControlState. */
    protected ControlState controlState = ControlState.ENABLED;
    /** The entity instance the control works on. */
    protected InterviewInstanceIdentifier ctrlContext;
    /**
     * Returned by getText; set on its own through setText, separately from rawText.
     */
    protected String substitutedText;
    protected String rawText;
    protected String id;
    protected String textStyle;
    protected boolean isHTML = false;
    protected String cssClass = "";
    protected String cssStyle = "";

    /**
     * Helper method to enable subclasses to perform additional initialisation
     * as needed.
     */
    void doAdditionalInitialisation() {
        // Collect "reserved" custom properties, if applicable
        textStyle = (String) controlTemplate.getControlProperty(TEXT_STYLE_PROP, "");
        // Missing properties give "" or false; IsHTML must hold a Boolean, or the cast throws.
        isHTML = ((Boolean) controlTemplate.getControlProperty(ISHTML_PROP, Boolean.FALSE)).booleanValue();
        cssClass = (String) controlTemplate.getControlProperty(CSSCLASS_PROP, "");
        cssStyle = (String) controlTemplate.getControlProperty(CSSSTYLE_PROP, "");
    }

    public String getId() {
        return id;
    }

    public String getRawText() {
        return rawText;
    }

    public String getText() {
        return substitutedText;
    }

    public String getTextStyle() {
        return textStyle;
    }

    public boolean isVisible() {
        return visible;
    }

    public InterviewInstanceIdentifier getContext() {
        return ctrlContext;
    }

    public InterviewSession getInterviewSession() {
        return screen.getInterviewSession();
    }

    public ControlState getControlState() {
        // Example: visible with READ_ONLY gives READ_ONLY; not visible gives HIDDEN even if the
        // stored state is ENABLED.
        return visible ? controlState : ControlState.HIDDEN;
    }

    public boolean isReadOnly() {
        return getControlState() == ControlState.READ_ONLY;
    }

    public boolean isEditable() {
        // A hidden control is never editable; a visible one is editable unless its state is
        // READ_ONLY.
        return visible && !isReadOnly();
    }

    public boolean isMandatory() {
        // Mandatory only when the effective state is ENABLED, so a hidden control is never
        // mandatory.
        return getControlState() == ControlState.ENABLED;
    }

    void setControlState(ControlState controlState) {
        this.controlState = controlState;
    }

    void setContext(InterviewInstanceIdentifier context) {
        this.ctrlContext = context;
    }

    public InterviewControlContainer getParent() {
        return parent;
    }

    public InterviewScreen getScreen() {
        return screen;
    }

    public Map getProperties() {
        return controlTemplate.getCustomProperties();
    }

    public String getPropertyValue(String key) {
        // Custom property values are cast to String, so a non-string value throws.
        return (String) controlTemplate.getCustomProperties().get(key);
    }

    public String getPropertyValue(String key, String defaultValue) {
        String val = getPropertyValue(key);
        // Only null falls back to the default; an empty string is returned as is.
        return (val != null) ? val : defaultValue;
    }

    public boolean isHTML() {
        return isHTML;
    }

    public String getCSSClass() {
        return cssClass;
    }
    
    public String getCSSStyle() {
        return cssStyle;
    }

    public ControlTemplate getControlTemplate() {
        return controlTemplate;
    }

    void setVisible(boolean visible) {
        this.visible = visible;
    }

    void setText(String substitutedText) {
        this.substitutedText = substitutedText;
    }

    void setControlTemplate(ControlTemplate controlTemplate) {
        this.controlTemplate = controlTemplate;
    }

    void setParent(InterviewControlContainer parent) {
        this.parent = parent;
    }

    void setScreen(InterviewScreen screen) {
        this.screen = screen;
    }


    void setId(String id) {
        this.id = id;
    }

    void setRawText(String rawText) {
        this.rawText = rawText;
    }

    public String toString() {
        return new StringBuilder()
                .append(getClass())
                .append(" { ")
            .append("controlTemplate = ").append(controlTemplate)
            .append(" ; ")
            .append("parent = ").append(parent)
            .append(" }")
            .toString();
    }

    public ControlStateRule getControlStateRule() {
        ControlStateTemplate t = controlTemplate.getControlState();
        // Premises are passed in hide, read-only, optional order, together with the template's
        // default state.
        return new ControlStateRule(toStateExpression(t.getHideIfExpression()), toStateExpression(t.getReadOnlyIfExpression()),
                toStateExpression(t.getOptionalIfExpression()), t.getDefaultState());
    }

    /**
     * Binds a premise to this control: constant for ALWAYS and NEVER (and false for a missing
     * premise), a relevance premise for
     * RELEVANT and NOT_RELEVANT, a client premise when the premise's attribute has an input on
     * the screen, else a server premise.
     */
    private StateExpression toStateExpression(ConditionalExpressionTemplate expr) {
        if (expr == null) {
            // no premise: it never holds
            return new ConstantExpression(false);
        }
        ExpressionOperator op = expr.getOp();
        // ALWAYS holds only for an IF expression and NEVER only for a non-IF one; e.g. an IF with
        // NEVER gives the constant false.
        boolean isIf = expr.getExprType() == ExpressionType.IF;
        if (op == ExpressionOperator.ALWAYS) {
            return new ConstantExpression(isIf);
        }
        if (op == ExpressionOperator.NEVER) {
            return new ConstantExpression(!isIf);
        }
        // With no context, every later expression is bound to a null instance.
        EntityInstance base = (getContext() == null) ? null : getContext().findEntityInstance(getInterviewSession());
        // When the premise names an attribute, evaluation moves from the control's instance to the
        // instance that attribute is evaluated on.
        EntityInstance inst = (base == null || expr.getAttribute() == null) ? base
                : RuleSessionUtils.getEvaluationContext(base, expr.getAttribute());
        if (op == ExpressionOperator.RELEVANT || op == ExpressionOperator.NOT_RELEVANT) {
            return new RelevanceEvalExpression(expr, getInterviewSession(), inst);
        }
        // When that attribute has an input on this screen for that instance, the expression reads
        // the input control; otherwise it is evaluated on the server against the instance.
        InputInterviewControl input = (screen == null || expr.getAttribute() == null) ? null
                : screen.findInputControl(expr.getAttribute(), inst);
        return (input != null) ? new ClientEvalExpression(expr, input, inst) : new ServerEvalExpression(expr, inst);
    }

    /**
     * Gives the control a new state, as when client state rules are evaluated again.
     */
    void applyControlState(ControlState state) {
        // HIDDEN is stored as OPTIONAL with visible false, so getControlState still reports
        // HIDDEN; if visibility is later restored without a new state, the control comes back
        // optional.
        this.controlState = (state == ControlState.HIDDEN) ? ControlState.OPTIONAL : state;
        this.visible = state != ControlState.HIDDEN;
    }

    public String getControlWidth() {
        Object width = controlTemplate.getControlProperty("width", null);
        // Converted with toString so that a non-string width, such as a number, is still returned
        // as text.
        return (width == null) ? null : width.toString();
    }

    public String getCustomRenderURL() {
        return (String) controlTemplate.getControlProperty("custom-render-url", null);
    }

    /** Control property "height", or null. */
    public String getControlHeight() {
        Object height = controlTemplate.getControlProperty("height", null);
        return (height == null) ? null : height.toString();
    }
}
