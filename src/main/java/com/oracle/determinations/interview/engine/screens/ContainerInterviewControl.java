package com.oracle.determinations.interview.engine.screens;

import com.oracle.determinations.interview.engine.screens.template.ControlTemplate;
import com.oracle.determinations.interview.engine.screens.template.ControlTemplateContainer;

/**
 * Groups controls of the same entity instance for layout (screen file container-control of type
 * "Container").
 */
public class ContainerInterviewControl extends LocalAbstractGroupInterviewControl
{
	void doAdditionalInitialisation()
	{
		super.doAdditionalInitialisation();
		this.context = parent.getContext();
		for (ControlTemplate child : ((ControlTemplateContainer) controlTemplate).getControls())
			controls.add(LocalControlFactory.INSTANCE.createAndInitControlInstance(child, this, screen));
	}

	/** True if the controls are laid out side by side (control property "display-style" horizontal). */
	public boolean isHorizontalLayout()
	{
		return "horizontal".equals(controlTemplate.getControlProperty("display-style", null));
	}
}
