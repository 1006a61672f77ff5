package com.oracle.determinations.interview.engine.screens.template;

import com.oracle.determinations.engine.Attribute;

import java.util.Collections;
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
        return Collections.unmodifiableMap(controlProps);
    }

    /**
     * Same precondition as getControlProperties, but for setCustomProperties.
     */
    public Map getCustomProperties() {
        return Collections.unmodifiableMap(customProps);
    }

    /**
     * A key mapped to null gives defaultVal, the same as a missing key. Needs the property map set
     * first.
     */
    public Object getControlProperty(String key, Object defaultVal) {
        Object val = controlProps.get(key);
        return (val != null) ? val : defaultVal;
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
