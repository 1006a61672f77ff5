package com.oracle.determinations.interview.engine.screens;

import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.screens.template.RelationshipControlTemplate;

/**
 * Shows the targets of a relationship without letting them be changed. Submitting a screen
 * never sets the relationship from it.
 */
public class ReadOnlyRelationshipControl extends LocalAbstractInterviewControl implements RelationshipInterviewControl
{
	public Relationship getRelationship()
	{
		return ((RelationshipControlTemplate) controlTemplate).getRelationship();
	}

	public String getDisplayStyle()
	{
		return ((RelationshipControlTemplate) controlTemplate).getSelectStyle();
	}

	public InterviewInstanceIdentifier getSource()
	{
		return getContext();
	}

	@Override
	public boolean isReadOnly()
	{
		return true;
	}
}
