/*
 * Describes an input control bound to one attribute, which is fixed at construction. It also holds
 * a default value, read-only and mandatory settings, an optional list of options and a select
 * style. The read-only and mandatory settings are each an attribute plus a default, and the
 * inherited onExpression and offExpression turn them into conditions when the state rule is built.
 * Unless set otherwise, a control is editable and mandatory, and its select style is "default".
 */
package com.oracle.determinations.interview.engine.screens.template;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.interview.engine.screens.ControlState;

import java.util.Collections;
import java.util.List;

public final class AttributeControlTemplate extends ControlTemplate {

    private Attribute attr;
    private ControlStateTemplate state;
    /**
     * There are two sources for the default value, an attribute or a fixed value; both are null
     * until set.
     */
    private Attribute defaultAttr;
    private Object staticDefaultVal;
    private Attribute readOnlyAttr;
    private boolean isReadOnlyByDefault = false;
    private Attribute mandatoryAttr;
    private boolean isMandatoryByDefault = true;
    private List listItems;
    private String selectStyle = "default";
	
    AttributeControlTemplate(ScreenTemplate screen, ControlType type, Attribute attr) {
	super(screen, type);
	this.attr = attr;
    }

    /**
     * Adds the read-only and mandatory settings to the visibility rule: read-only while the
     * read-only setting is on, optional while the mandatory setting is off.
     */
    @Override
    public ControlStateTemplate getControlState() {
        // The rule is built on the first call and then kept, so the visibility, read-only and
        // mandatory settings must all be set before that call; later changes are not seen. The
        // hide condition comes from the inherited rule.
        if (state == null) {
            // With no attributes and the defaults (not read-only, mandatory), both conditions are
            // null, because onExpression(null, false) and offExpression(null, true) each find that
            // the default differs from the requested state. With a mandatory attribute, the
            // mandatory condition becomes IF attribute = false.
            state = new ControlStateTemplate(super.getControlState().getHideIfExpression(),
                    onExpression(readOnlyAttr, isReadOnlyByDefault),
                    offExpression(mandatoryAttr, isMandatoryByDefault), ControlState.ENABLED);
        }
        return state;
    }

    /** The caption of the group the control heads in an entity group (control property "entity-group-caption"), or null. */
    public String getEntityGroupCaption() {
	return (String) getControlProperty("entity-group-caption", null);
    }

    public Attribute getAttribute() {
	return attr;
    }

    public Attribute getDefaultAttr() {
	return defaultAttr;
    }

    public Object getStaticDefaultVal() {
	return staticDefaultVal;
    }

    public Attribute getReadOnlyAttr() {
	return readOnlyAttr;
    }

    public boolean isReadOnlyByDefault() {
	return isReadOnlyByDefault;
    }

    public Attribute getMandatoryAttr() {
	return mandatoryAttr;
    }

    public boolean isMandatoryByDefault() {
	return isMandatoryByDefault;
    }

    public List getListItems() {
	// Null when no list was set; otherwise a read-only view over the stored list.
	if (listItems != null) {
	    return Collections.unmodifiableList(listItems);
	}
	return null;
    }

    public String getSelectStyle() {
        return selectStyle;
    }

    void setSelectStyle(String selectStyle) {
        this.selectStyle = selectStyle;
    }

    
    void setDefaultAttr(Attribute defaultAttr) {
	this.defaultAttr = defaultAttr;
    }

    void setStaticDefaultVal(Object staticDefaultVal) {
	this.staticDefaultVal = staticDefaultVal;
    }

    void setReadOnlyAttr(Attribute readOnlyAttr) {
	this.readOnlyAttr = readOnlyAttr;
    }

    void setReadOnlyByDefault(boolean readOnlyByDefault) {
	this.isReadOnlyByDefault = readOnlyByDefault;
    }

    void setMandatoryAttr(Attribute mandatoryAttr) {
	this.mandatoryAttr = mandatoryAttr;
    }

    void setMandatoryByDefault(boolean mandatoryByDefault) {
	this.isMandatoryByDefault = mandatoryByDefault;
    }

    void setListItems(List listItems) {
	this.listItems = listItems;
    }

}
