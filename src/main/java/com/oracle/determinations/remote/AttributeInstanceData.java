package com.oracle.determinations.remote;

import com.oracle.determinations.util.datetime.TimeOfDay;
import com.oracle.determinations.util.datetime.YearMonthDay;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.engine.TemporalValue;

import java.io.Serializable;
import java.util.Date;

/**
 * Container for data values representing an attribute instance which belongs to an {@link
 * com.oracle.determinations.remote.EntityInstanceData}.
 */
public final class AttributeInstanceData implements Serializable {
    private static final long serialVersionUID = 5082379869396719998L;


    /**
     * Uncertainty is tested by reference identity against this shared instance, so only this exact
     * object counts as uncertain. An equal but different object would be treated as a known value.
     */
    private static final Object UncertainInstance = Uncertain.INSTANCE;

    private final EntityInstanceData m_EntityInstance;
    private final String m_Name; // The name of the base attribute.
    private boolean m_Inferred = false;
    private Object m_Value = null;
    private Object m_UserData = null;
    private String m_Text = null;
    private String m_QuestionText = null;
    private byte m_Type = 0;

    // State
    private boolean m_Dirty;
    private boolean m_Changed;


    /**
     * A new instance starts unknown (null value) and dirty, but not changed. Creating it does not
     * notify the owning entity instance.
     */
    AttributeInstanceData(EntityInstanceData entInst, String attrName) {
        m_EntityInstance = entInst;
        m_Name = attrName;
        m_Value = null;
        m_Dirty = true;
        m_Changed = false;
        m_UserData = null;
    }

    /**
     * Returns the entity instance to which this attribute is related.
     *
     * @return The entity instance to which this attribute is related.
     */
    public EntityInstanceData getEntityInstance() {
        return m_EntityInstance;
    }


    /**
     * Returns whether the value held by this attribute instance is unknown.
     *
     * @return True if this attribute instance has a value of unknown, otherwise false.
     */
    public boolean isUnknown() {
        // Null is the only representation of unknown, so unknown and uncertain can never both be
        // true.
        return m_Value == null;
    }

    /**
     * Returns whether this attribute instance is uncertain.
     *
     * @return True if this attribute instance has a value of uncertain, otherwise false.
     */
    public boolean isUncertain() {
        return m_Value == UncertainInstance;
    }

    /**
     * Returns whether the value held by this attribute instance is known.
     *
     * @return True if this attribute instance has a value that is known, otherwise false.
     */
    public boolean isKnown() {
        return m_Value != null && m_Value != UncertainInstance;
    }

    /**
     * Returns the current value of this attribute instance.
     *
     * @return The current value of this attribute.
     */
    public Object getValue() {
        return m_Value;
    }

    /**
     * Sets that this attribute instance holds the specified value.
     *
     * @throws IllegalArgumentException If the new value specified is of a type invalid for an
     *                                  attribute instance.
     */
    public void setValue(Object newValue) {
        // The value is validated and stored before the inferred flag is cleared. If the type is
        // rejected, the exception leaves the value and inferred flag untouched. Dirty is set even
        // when the new value equals the old one.
        setValueInternal(newValue);
        setInferred(false);
        m_Dirty = true;
    }

    /**
     * Gets the type of the value being held.
     *
     * @return The type of the value being held by this attribute instance.
     */
    public byte getType() {
        return m_Type;
    }

    /**
     * Sets the type of the value being held.
     *
     * @param valueType The type of the value to be held.
     */
    public void setType(byte valueType) {
        m_Type = valueType;
    }

    private static boolean objectEquals(Object o1, Object o2) {
        return o1 == null ? o2 == null : o1.equals(o2);
    }

    /**
     * Unlike setValue, this leaves the inferred flag as it is. Only null, the uncertain instance,
     * Boolean, String, Date, YearMonthDay, Double, time of day and TemporalValue are accepted. Any other type,
     * including Integer, throws.
     */
    public void setValueInternal(Object newValue) {
        if (newValue != null && newValue != UncertainInstance &&
            !(newValue instanceof Boolean) && !(newValue instanceof String) &&
            !(newValue instanceof Date) && !(newValue instanceof YearMonthDay) && !(newValue instanceof Double) &&
            !(newValue instanceof TimeOfDay) && !(newValue instanceof TemporalValue)) {
            throw new IllegalArgumentException("Unable to set attribute to value of type " + newValue.getClass().toString());
        }

        // Change is decided by equals rather than identity. An equal but distinct object, such as
        // another Date with the same time, raises no change event but still replaces the stored
        // reference.
        if (!objectEquals(m_Value, newValue)) {
            onChanged();
            m_Dirty = true;
        }
        m_Value = newValue;
    }

    /**
     * Sets that this attribute instance holds an unknown value.
     */
    public void setUnknown() {
        setValue(null);
    }

    /**
     * Sets that this attribute instance holds an uncertain value.
     */
    public void setUncertain() {
        setValue(UncertainInstance);
    }

    /**
     * Returns whether the value held by this attribute instance was inferred.
     *
     * @return True if this attribute instance was inferred a value, otherwise false.
     */
    public boolean isInferred() {
        return m_Inferred;
    }

    /**
     * Sets whether the value held by this attribute instance was inferred.
     */
    public void setInferred(boolean inferred) {
        // Change and dirty are raised only on a real flip, so repeated calls with the same flag
        // are silent.
        if (m_Inferred != inferred) {
            onChanged();
            m_Dirty = true;
        }
        m_Inferred = inferred;
    }

    /**
     * Gets the name of the attribute to which this instance belongs.
     *
     * @return The name of the attribute to which this instance belongs.
     */
    public String getName() {
        return m_Name;
    }

    /**
     * Returns whether the value of this attribute instance has changed.
     *
     * @return True if the value of this attribute instance has changed, otherwise false.
     */
    public boolean isChanged() {
        return m_Changed;
    }

    /**
     * Sets whether the value of this attribute instance has changed.
     */
    public void setChanged(boolean changed) {
        m_Changed = changed;
    }

    /**
     * Every change is also reported to the owning entity instance, so it must be non-null.
     * Clearing this flag with setChanged(false) does not clear the entity's flag.
     */
    private void onChanged() {
        m_Changed = true;
        m_EntityInstance.setAttributeChanged(true);
    }

    /**
     * Gets the text value of the attribute.
     *
     * @return The text value of the attribute instance.
     */
    public String getText() {
        return m_Text;
    }

    void setText(String text) {
        if (!objectEquals(m_Text, text)) {
            onChanged();
            m_Dirty = true;
        }
        m_Text = text;
    }

    /**
     * Gets the question text associated with the attribute instance instance value.
     *
     * @return The question text associated with the attribute instance.
     */
    public String getQuestionText() {
        // Null is reported as an empty string, so callers cannot tell null from "". Switching
        // between the two still counts as a change in setQuestionText.
        return m_QuestionText == null ? "" : m_QuestionText;
    }

    void setQuestionText(String text) {
        if (!objectEquals(m_QuestionText, text)) {
            m_Dirty = true;
            onChanged();
        }
        m_QuestionText = text;
    }

    /**
     * Returns whether this attribute instance is dirty.
     *
     * @return True if this attribute instance is dirty, otherwise false.
     */
    public boolean isDirty() {
        return m_Dirty;
    }

    /**
     * Sets whether this attribute instance is dirty.
     */
    public void setDirty(boolean dirty) {
        m_Dirty = dirty;
    }

    /**
     * Gets the user data associated with this attribute instance.
     */
    public Object getUserData() {
        return m_UserData;
    }

    /**
     * Sets user data associated with this attribute instance.
     */
    public void setUserData(Object data) {
        m_UserData = data;
    }
}
