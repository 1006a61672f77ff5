package com.oracle.determinations.interview.engine.screens;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.DecisionReportNode;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.screens.template.AttributeControlTemplate;
import com.oracle.determinations.interview.util.RuleSessionUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Explains how an attribute's value was reached (screen file input-control of type
 * "Explanation"): one node control per node of the attribute's decision report, nested as the
 * report is. A node reached again refers to the first control for it.
 */
public class ExplanationInterviewControl extends LocalAbstractGroupInterviewControl
{
	private Attribute attribute;
	private EntityInstance instance;

	void doAdditionalInitialisation()
	{
		super.doAdditionalInitialisation();
		this.attribute = ((AttributeControlTemplate) controlTemplate).getAttribute();
		EntityInstance base = parent.getContext().findEntityInstance(getInterviewSession());
		this.instance = (base == null) ? null : RuleSessionUtils.getEvaluationContext(base, attribute);
		this.context = (instance == null) ? parent.getContext() : new InterviewInstanceIdentifier(instance);
		if (instance != null)
		{
			DecisionReportNode root = attribute.getDecisionReport(instance);
			if (root != null)
			{
				Map<Integer, ExplanationNodeInterviewControl> seen = new HashMap<Integer, ExplanationNodeInterviewControl>();
				for (DecisionReportNode child : root.getChildren())
					controls.add(ExplanationNodeInterviewControl.create(child, this, seen));
			}
		}
	}

	public Attribute getAttribute()
	{
		return attribute;
	}

	/** The attribute's value in the control's entity instance. */
	public Object getValue()
	{
		return (instance == null) ? null : attribute.getValue(instance);
	}
}
