package com.oracle.determinations.interview.engine.screens.template;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.interview.engine.screens.ControlState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Base for all control templates. Visibility defaults to true, and caption, visibility attribute
 * and property maps start as null.
 */
public class ControlTemplate {

    private ControlTemplateContainer container;
    private String caption;
    private ControlType type;
    private Attribute visAttr;
    private boolean isVisibleByDefault = true;
    private Map controlProps;
    private Map customProps;
    private ScreenTemplate screen;
    private WhatIfType whatIfUse = WhatIfType.NONE;
    private ControlStateTemplate controlState;

    ControlTemplate(ScreenTemplate screen, ControlType type) {
        this.type = type;
        this.screen = screen;
    }

    public ScreenTemplate getScreen() {
        return screen;
    }

    public ControlTemplateContainer getContainer() {
        return container;
    }

    public ControlType getControlType() {
        return type;
    }

    public String getCaption() {
        return caption;
    }

    public Attribute getVisibilityAttr() {
        return visAttr;
    }

    public boolean isVisibleByDefault() {
        return isVisibleByDefault;
    }

    /**
     * Throws NullPointerException if setControlProperties has not been called, because
     * unmodifiableMap rejects null.
     */
    public Map getControlProperties() {
        return (controlProps == null) ? Collections.emptyMap() : Collections.unmodifiableMap(controlProps);
    }

    /**
     * Same precondition as getControlProperties, but for setCustomProperties.
     */
    public Map getCustomProperties() {
        return (customProps == null) ? Collections.emptyMap() : Collections.unmodifiableMap(customProps);
    }

    /**
     * A key mapped to null gives defaultVal, the same as a missing key. Needs the property map set
     * first.
     */
    public Object getControlProperty(String key, Object defaultVal) {
        Object val = (controlProps == null) ? null : controlProps.get(key);
        return (val != null) ? val : defaultVal;
    }

    /**
     * The position of this control in its container, or -1 before it is added.
     */
    public int getIndex() {
        return (container == null) ? -1 : container.getControls().indexOf(this);
    }

    /**
     * How this control takes part in what-if analysis; NONE unless the screen file says otherwise.
     */
    public WhatIfType getControlWhatIfUse() {
        return whatIfUse;
    }

    void setControlWhatIfUse(WhatIfType whatIfUse) {
        this.whatIfUse = whatIfUse;
    }

    /**
     * The state rule of this control, made from its visibility setting: hidden while the
     * setting is off. A control other than an input (attachment, signature, label...) has no
     * mandatory setting in the screen file, so it is optional when shown.
     */
    public ControlStateTemplate getControlState() {
        if (controlState == null) {
            controlState = new ControlStateTemplate(
                    offExpression(visAttr, isVisibleByDefault), null, null, ControlState.OPTIONAL);
        }
        return controlState;
    }

    void setControlState(ControlStateTemplate controlState) {
        this.controlState = controlState;
    }

    /**
     * The condition under which a boolean setting (visible, mandatory, read-only) is off. With an
     * attribute the setting follows its value and an unknown value keeps the default: IF attr =
     * false when on by default, UNLESS attr = true when off by default. Without an attribute the
     * default holds: no condition when on, ALWAYS when off.
     */
    static ConditionalExpressionTemplate offExpression(Attribute attr, boolean onByDefault) {
        return settingExpression(attr, onByDefault, false);
    }

    /**
     * The condition under which a boolean setting is on; the counterpart of offExpression.
     */
    static ConditionalExpressionTemplate onExpression(Attribute attr, boolean onByDefault) {
        return settingExpression(attr, onByDefault, true);
    }

    private static ConditionalExpressionTemplate settingExpression(Attribute attr, boolean onByDefault, boolean on) {
        if (attr == null) {
            return (onByDefault == on)
                    ? new ConditionalExpressionTemplate(ExpressionType.IF, ExpressionOperator.ALWAYS, null, null)
                    : null;
        }
        // the value that departs from the default decides; otherwise the default stands
        List<Object> vals = new ArrayList<Object>(1);
        vals.add(Boolean.valueOf(!onByDefault));
        return new ConditionalExpressionTemplate((onByDefault == on) ? ExpressionType.UNLESS : ExpressionType.IF,
                ExpressionOperator.EQUALS, attr, vals);
    }

    void setCaption(String caption) {
        this.caption = caption;
    }

    void setVisibilityAttr(Attribute visAttr) {
        this.visAttr = visAttr;
    }

    void setVisibleByDefault(boolean visibleByDefault) {
        this.isVisibleByDefault = visibleByDefault;
    }

    void setControlProperties(Map controlProps) {
        this.controlProps = controlProps;
    }

    void setCustomProperties(Map customProps) {
        this.customProps = customProps;
    }

    /**
     * ContainerControlTemplate.addControl calls this. Otherwise container stays null.
     */
    void setContainer(ControlTemplateContainer container) {
        this.container = container;
    }

}
