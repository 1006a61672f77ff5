/*
 * Holds one attribute's value for one entity instance, together with its display text, question
 * text, inferred flag and caller-supplied user data. The value is null for unknown, the shared
 * Uncertain.INSTANCE for uncertain, or one of the value types accepted by setValueInternal. Two
 * flags track edits: m_Changed is raised whenever the value, inferred flag, text or question text
 * actually differs, while m_Dirty is raised by every setValue call and by text changes. Callers
 * clear each flag themselves with setChanged or setDirty.
 */
package com.oracle.determinations.util.xds;

import java.util.Date;

/**
 * Instance data for an attribute associated with an entity instance in
 * an XDS session.
 */

public final class AttributeInstanceData implements java.io.Serializable
{
	private static final long serialVersionUID = 5082379869396719998L;

	/**
	 * Sentinel for the uncertain state; every check in this class compares against it by
	 * reference, not with equals.
	 */
	private static final Object UncertainInstance = com.oracle.determinations.engine.Uncertain.INSTANCE;

	// fields	
	private final EntityInstanceData m_EntityInstance;	// this attribute instance's entity instance
	private final String m_Name;	// name of this attribute instance's attribute definition
	private boolean m_Inferred = false;
	private Object m_Value = null;	// if null, means the value is unknown
	private Object m_UserData = null;
	private String m_Text;
	private String m_QuestionText;
	/**
	 * m_Dirty and m_Changed are set independently and are never cleared inside this class, only
	 * through setDirty and setChanged.
	 */
	private boolean m_Dirty;
	private boolean m_Changed;

	/**
	 * A new instance starts unknown, with no text, marked dirty and not changed.
	 */
	AttributeInstanceData(EntityInstanceData entInst, String attrName) {
		m_EntityInstance = entInst;
		m_Name = attrName;
		m_QuestionText = m_Text = null;
		m_Value = null;
		m_Dirty = true;
		m_Changed = false;
		m_UserData = null;
	}

	public EntityInstanceData getEntityInstance() { return m_EntityInstance; }

	/**
	 * The three state checks are exclusive: null is unknown, the Uncertain sentinel is uncertain,
	 * and any other value is known.
	 */
	public boolean isUnknown() { return m_Value == null; }
	public boolean isUncertain() { return m_Value == UncertainInstance; }
	public boolean isKnown() { return m_Value != null && m_Value != UncertainInstance; }

	public Object getValue() {
		return m_Value;
	}

	// set value allows any valid attribute type
	public void setValue(Object newValue) {
		setValueInternal(newValue);
		setInferred(false);
		m_Dirty = true;
	}

	private static boolean objectEquals(Object o1, Object o2) {
		if (o1 == null) {
			return o2 == null;
		} else {
			return o1.equals(o2);
		}
	}
	
	/**
	 * m_Changed is raised only when the new value differs by equals. For example, setting Double
	 * 2.0 over a stored Double 2.0 leaves m_Changed as it was.
	 */
	public void setValueInternal(Object newValue) {
		if (newValue == null 
				|| newValue == UncertainInstance
				|| newValue instanceof Boolean
				|| newValue instanceof String
				|| newValue instanceof Date
				|| newValue instanceof Double
				|| newValue instanceof com.oracle.determinations.util.datetime.TimeOfDay
				|| newValue instanceof com.oracle.determinations.util.datetime.YearMonthDay
				|| newValue instanceof com.oracle.determinations.engine.TemporalValue) {
			if (!objectEquals(m_Value, newValue))
				onChanged();
			m_Value = newValue;
			return;
		}
		// Only a non-null value of some other type, such as an Integer, reaches this throw, and in
		// that case the stored value is left unchanged.
		throw new IllegalArgumentException("Unable to set attribute to value of type " + newValue.getClass().toString());
	}

	public void setUnknown() {
		setValue(null);
	}

	public void setUncertain() {
		setValue(UncertainInstance);
	}

	public boolean isInferred() {
		return m_Inferred;
	}

	/**
	 * Raises m_Changed only when the flag actually flips, and never touches m_Dirty.
	 */
	public void setInferred(boolean inferred) {
		if (m_Inferred != inferred)
			onChanged();
		m_Inferred = inferred;
	}

	public String getName() { return m_Name; }

	public boolean isChanged() { return m_Changed; }
	
	public void setChanged(boolean changed) { m_Changed = changed; }

	private void onChanged() {
		m_Changed = true;
	}

	public String getText() {
		return m_Text;
	}

	/**
	 * Setting the same text again, including null over null, raises neither flag.
	 */
	public void setText(String text) {
		if (!objectEquals(m_Text, text)) {
			onChanged();
			m_Dirty = true;
		}
		m_Text = text;
	}

	public String getQuestionText() {
		// Unset question text is reported as an empty string, whereas getText returns null for
		// unset text.
		return m_QuestionText == null ? "" : m_QuestionText;
	}

	public void setQuestionText(String text) {
		if (!objectEquals(m_QuestionText, text)) {
			m_Dirty = true;
			onChanged();
		}
		m_QuestionText = text;
	}

	public boolean isDirty() {
		return m_Dirty;
	}

	public void setDirty(boolean dirty) {
		m_Dirty = dirty;
	}

	public Object getUserData() {
		return m_UserData;
	}

	public void setUserData(Object data) {
		m_UserData = data;
	}
}
