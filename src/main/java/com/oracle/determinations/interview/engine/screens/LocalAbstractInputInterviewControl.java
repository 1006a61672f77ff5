/*
 * Shared state and accessors for controls that take user input: the bound attribute, current and
 * default value, list options, selection style, and mandatory and read-only flags. setValue checks
 * each value against the attribute through ValidationUtils before storing it. Display options such
 * as captions, button layout and images are read from the control template's properties, with null
 * or false when a property is missing. The package-level mutators are filled in as the control is
 * built. applyControlState later overwrites the mandatory and read-only flags when state rules are
 * applied again.
 */
package com.oracle.determinations.interview.engine.screens;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.interview.engine.exceptions.InvalidValueException;
import com.oracle.determinations.interview.util.ValidationUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Base implementation of {@link InterviewControl},
 * shared by all controls that prompt for some sort of user
 * input.
 *
 */
public abstract class LocalAbstractInputInterviewControl extends LocalAbstractInterviewControl implements
    InputInterviewControl {
    protected Attribute attribute;
    protected Object value = null;
    protected Object defaultValue = null;
    protected List listOptions = null;
    protected String selectionStyle = null;
    protected boolean mandatory;
    protected boolean readOnly;

    public Attribute getAttribute() {
        return attribute;
    }

    public byte getValueType() {
        return attribute.getValueType();
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public boolean isMandatory() {
        // Overrides the state-based base version: mandatory only if the flag is set, the control
        // is not read-only and it is visible, so a hidden mandatory control reports false.
        return mandatory && !readOnly && visible;
    }

    public boolean isReadOnly() {
        // Returns the flag directly, not the base class's state-derived result.
        return readOnly;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object v) {
        // An invalid value throws and leaves the previous value in place.
        if (!isValidValue(v))
            throw new InvalidValueException(v);
        else
            value = v;
    }

    public List getListOptions() {
        return listOptions;
    }

    public String getSelectionStyle() {
        return selectionStyle;
    }


    public boolean isValidValue(Object value) {
        return ValidationUtils.isValidValue(attribute, value);
    }

    // Package-level mutators

    void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    void setListOptions(List options) {
        // Ensure the list contains options only
        for (Iterator optionObjIter = options.iterator(); optionObjIter.hasNext();) {
            Object optionObj = optionObjIter.next();
            if (!(optionObj instanceof ListOption))
                throw new IllegalArgumentException("Expected list of " + ListOption.class.toString() + " objects.");
        }

        listOptions = options;
    }

    void setSelectionStyle(String selectionStyle) {
        this.selectionStyle = selectionStyle;
    }

    void setAttribute(Attribute attr) {
        this.attribute = attr;
    }

    public String toString() {
        return new StringBuilder()
                .append(getClass())
                .append(" { ")
            .append("controlTemplate = ").append(controlTemplate)
            .append(" ; ")
            .append("value = ").append(getValue())
            .append(" ; ")
            .append("attribute = ").append(attribute)
            .append(" ; ")
            .append("parent = ").append(parent)
            .append(" }")
            .toString();
    }

    public String getInputType() {
        // Same as the selection style.
        return selectionStyle;
    }

    public String getHintText() {
        return (String) controlTemplate.getControlProperty("hint-text", "");
    }

    public boolean isListInputType() {
        // True once options are set, even if the list is empty.
        return listOptions != null;
    }

    public List<ListOption> getCurrentListOptions() {
        // Null, not an empty list, when the control has no options.
        if (listOptions == null) {
            return null;
        }
        // A fresh list holding only options whose isVisible is true, in the original order.
        List<ListOption> current = new ArrayList<ListOption>();
        for (Object opt : listOptions) {
            if (((ListOption) opt).isVisible()) {
                current.add((ListOption) opt);
            }
        }
        return current;
    }

    @SuppressWarnings("unchecked")
    public List<ListOption> getAllListOptions() {
        // The stored list itself, hidden options included.
        return listOptions;
    }

    public boolean getButtonLayoutHorizontal() {
        // True only for the exact value "horizontal"; a missing property gives false.
        return "horizontal".equals(controlTemplate.getControlProperty("button-layout", null));
    }

    public String getLeftCaption() {
        return (String) controlTemplate.getControlProperty("left-caption", null);
    }

    public String getRightCaption() {
        return (String) controlTemplate.getControlProperty("right-caption", null);
    }

    public String getCheckedImageFile() {
        return (String) controlTemplate.getControlProperty("checked-image-file", null);
    }

    public String getCheckedImageURL() {
        return (String) controlTemplate.getControlProperty("checked-image-url", null);
    }

    public String getUncheckedImageFile() {
        return (String) controlTemplate.getControlProperty("unchecked-image-file", null);
    }

    public String getUncheckedImageURL() {
        return (String) controlTemplate.getControlProperty("unchecked-image-url", null);
    }

    public boolean hideCaption() {
        // True only when the property is Boolean.TRUE; a string such as "true" gives false.
        return Boolean.TRUE.equals(controlTemplate.getControlProperty("hide-caption", Boolean.FALSE));
    }

    /**
     * A filter when the attribute's enumeration is filtered by another attribute that has an
     * input on the same screen.
     */
    public ListOptionFilter getOptionFilter() {
        Attribute parentAttr = attribute.getEnumFilterAttribute();
        // Null when the attribute's enumeration is not filtered or the control has no screen.
        if (parentAttr == null || screen == null) {
            return null;
        }
        // The controlling attribute's input is looked up on the same screen with a null instance;
        // if it has none there, there is no client-side filter.
        InputInterviewControl parent = screen.findInputControl(parentAttr, null);
        return (parent == null) ? null
                : new ListOptionFilter(parent, this, parentAttr.getEnumeration(getInterviewSession().getLocale()));
    }

    public Map<Object, StateExpression> getEnumValVisExpressions() {
        // No per-value visibility expressions; an empty, unmodifiable map.
        return Collections.emptyMap();
    }

    @Override
    void applyControlState(ControlState state) {
        super.applyControlState(state);
        // ENABLED makes the control mandatory and READ_ONLY makes it read-only; OPTIONAL or HIDDEN
        // clears both, and HIDDEN also leaves it invisible through the base call.
        this.mandatory = state == ControlState.ENABLED;
        this.readOnly = state == ControlState.READ_ONLY;
    }
}
