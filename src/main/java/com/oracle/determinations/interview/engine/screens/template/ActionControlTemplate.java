/*
 * Base for controls that carry an action, extended here by the document and goal controls. It adds
 * two things to ControlTemplate: five captions, for the known, unknown, uncertain, true and false
 * cases, and a flag for whether the control starts enabled. The constructor and setters are
 * package-private, so code in this package fills these values in after construction, and callers
 * read them through the public getters.
 */
package com.oracle.determinations.interview.engine.screens.template;

public abstract class ActionControlTemplate extends ControlTemplate{
    
    /**
     * Each caption is null until its setter is called.
     */
    private String knownCaption;
    private String unknownCaption;
    private String uncertainCaption;
    private String trueCaption;
    private String falseCaption;

    /**
     * False until setEnabledByDefault is called, since Java starts a boolean field at false.
     */
    private boolean isEnabledByDefault;
    
    public static final String STATE_HIDDEN = "hidden";
    public static final String STATE_DISABLED = "disabled";
    public static final String STATE_ENABLED = "enabled";
    
    ActionControlTemplate(ScreenTemplate screen, ControlType type) {
        super(screen, type);
    }

    public String getKnownCaption() {
        return knownCaption;
    }

    public String getUnknownCaption() {
        return unknownCaption;
    }

    public String getUncertainCaption() {
        return uncertainCaption;
    }

    public String getTrueCaption() {
        return trueCaption;
    }

    public String getFalseCaption() {
        return falseCaption;
    }

    public boolean isEnabledByDefault() {
        return isEnabledByDefault;
    }

    void setKnownCaption(String knownCaption) {
        this.knownCaption = knownCaption;
    }

    void setUnknownCaption(String unknownCaption) {
        this.unknownCaption = unknownCaption;
    }

    void setUncertainCaption(String uncertainCaption) {
        this.uncertainCaption = uncertainCaption;
    }

    void setTrueCaption(String trueCaption) {
        this.trueCaption = trueCaption;
    }

    void setFalseCaption(String falseCaption) {
        this.falseCaption = falseCaption;
    }

    void setEnabledByDefault(boolean enabledByDefault) {
        this.isEnabledByDefault = enabledByDefault;
    }
    
}
