package com.oracle.determinations.interview.engine.screens;

import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.interview.engine.data.model.InstanceStatus;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.screens.template.ContainerControlTemplate;
import com.oracle.determinations.interview.engine.screens.template.ControlTemplate;

/**
 * Shows the controls of its template once for every instance of an entity (screen file
 * container-control of type "EntityGroup"); instances for which the template's filter holds are
 * left out.
 */
public class EntityGroupInterviewControl extends LocalAbstractGroupInterviewControl
{
	void doAdditionalInitialisation()
	{
		super.doAdditionalInitialisation();
		this.context = parent.getContext();
		ContainerControlTemplate template = (ContainerControlTemplate) controlTemplate;
		for (EntityInstance inst : getEntity().getEntityInstances(getInterviewSession().getRuleSession()))
		{
			if (template.getFilter() != null && ClientEvalExpression.evaluateExpression(template.getFilter(), inst))
				continue;
			EntityInstanceInterviewControl ctrl = new EntityInstanceInterviewControl(InstanceStatus.EXISTING,
					new InterviewInstanceIdentifier(inst), this, screen, controlTemplate, screen.generateUniqueID());
			ctrl.setVisible(visible);
			ctrl.doAdditionalInitialisation();
			controls.add(ctrl);
		}
	}

	/** The entity whose instances are shown. */
	public Entity getEntity()
	{
		return ((ContainerControlTemplate) controlTemplate).getContext();
	}

	/** Control property "display-style", or "". */
	public String getDisplayStyle()
	{
		return controlTemplate.getControlProperty("display-style", "").toString();
	}
}
