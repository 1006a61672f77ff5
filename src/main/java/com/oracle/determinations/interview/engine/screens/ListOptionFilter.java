package com.oracle.determinations.interview.engine.screens;

import com.oracle.determinations.engine.AttributeEnumeration;
import com.oracle.determinations.engine.EnumValue;

import java.util.ArrayList;
import java.util.List;

/**
 * Filters the list options of an input whose attribute's enumeration is a child of another
 * attribute's enumeration (its enum filter attribute) that has an input on the same screen: the
 * options offered are the child values of the parent input's value.
 */
public class ListOptionFilter
{
	private final InputInterviewControl parentControl;
	private final InputInterviewControl childControl;
	private final AttributeEnumeration parentEnum;

	public ListOptionFilter(InputInterviewControl parentControl, InputInterviewControl childControl, AttributeEnumeration parentEnum)
	{
		this.parentControl = parentControl;
		this.childControl = childControl;
		this.parentEnum = parentEnum;
	}

	public InputInterviewControl getParentControl()
	{
		return parentControl;
	}

	public InputInterviewControl getChildControl()
	{
		return childControl;
	}

	public AttributeEnumeration getParentEnum()
	{
		return parentEnum;
	}

	/** The enumeration of the filtered input's attribute. */
	public AttributeEnumeration getChildEnum()
	{
		return childControl.getAttribute().getEnumeration(childControl.getInterviewSession().getLocale());
	}

	/** The options change with the parent input's value on the client. */
	public boolean isDynamic()
	{
		return parentControl != null && parentEnum != null;
	}

	/**
	 * The child options allowed for a value of the parent (none for a value outside the parent
	 * enumeration).
	 */
	public List<ListOption> getFilteredValues(Object parentValue)
	{
		List<ListOption> options = new ArrayList<ListOption>();
		EnumValue parent = parentEnum.getValue(parentValue);
		if (parent != null && parent.getChildValues() != null)
			for (EnumValue child : parent.getChildValues())
				options.add(new ListOption(child.getValue(), child.getDisplayName()));
		return options;
	}

	/** True if the child input's value is empty or allowed for the parent input's value. */
	public boolean isChildCtrlValid()
	{
		Object value = childControl.getValue();
		if (value == null)
			return true;
		for (ListOption opt : getFilteredValues(parentControl.getValue()))
			if (value.equals(opt.getValue()))
				return true;
		return false;
	}
}
