package com.oracle.determinations.interview.engine.screens;

import com.oracle.determinations.engine.DecisionReportNode;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.exceptions.ScreenException;

import java.util.Map;

/**
 * This class represents a decision report node for a relationship.
 */
public final class RelationshipDecisionReportNodeInterviewControl
	extends LocalAbstractDecisionReportNodeInterviewControl
	implements DecisionReportNodeInterviewControl
{
	private final Relationship rel;
	
	
	/**
	 * Creates the interview control.
	 * 
	 * @param	screen	The screen.
	 * @param	parent	The parent of the interview control
	 * @param	controlId	The unique identifier for this control for display purposes
	 * @param   drNode	The node being represented
	 */
	RelationshipDecisionReportNodeInterviewControl
		(	InterviewScreen         screen,
			InterviewControlContainer parent,
			String controlId,
			DecisionReportNode		drNode )
	{
		// Java requires super to run first, so the identifier is built from drNode's entity
		// instance before the relationship check. A null drNode throws NullPointerException here.
		super( screen, controlId, parent, new InterviewInstanceIdentifier(drNode.getEntityInstance()) );

		if (drNode.getRelationship() == null)
			throw new ScreenException( "Decision report node does not contain a relationship" );

		this.rel = drNode.getRelationship();
	}

	

	/* (non-Javadoc)
	 * @see com.oracle.determinations.interview.engine.screens.DecisionReportNodeInterviewControl#getProperties()
	 */
	@Override
	public Map getProperties()
	{
		return rel.getProperties();
	}



	/* (non-Javadoc)
	 * @see com.oracle.determinations.interview.engine.screens.DecisionReportNodeInterviewControl#getPropertyValue(java.lang.String)
	 */
	@Override
	public String getPropertyValue(String key)
	{
		return rel.getPropertyValue( key );
	}



	/* (non-Javadoc)
	 * @see com.oracle.determinations.interview.engine.screens.DecisionReportNodeInterviewControl#getPropertyValue(java.lang.String, java.lang.String)
	 */
	@Override
	public String getPropertyValue(	String key,
									String defaultValue )
	{
		String value = rel.getPropertyValue( key );
		// A null value from the relationship means the key is absent, so the default applies. An
		// empty string is returned unchanged.
		return value != null ? value : defaultValue;
	}



	/* (non-Javadoc)
	 * @see com.oracle.determinations.interview.engine.screens.DecisionReportNodeInterviewControl#isBaseLevel()
	 */
	@Override
	public boolean isBaseLevel()
	{
		// True only when the relationship feeds other rules but no rule sets it.
		return rel.hasInfluencedRules() && !rel.hasInfluencingRule();
	}



	/* (non-Javadoc)
	 * @see com.oracle.determinations.interview.engine.screens.DecisionReportNodeInterviewControl#isUserSet()
	 */
	@Override
	public boolean isUserSet()
	{
		// This resolves against the interactive session, whereas getText uses the interview
		// session.
		return rel.isUserSet( ctx.findEntityInstance(screen.getInteractiveSession()) );
	}



	/* (non-Javadoc)
	 * @see com.oracle.determinations.interview.engine.screens.DecisionReportNodeInterviewControl#isKnown()
	 */
	@Override
	public boolean isKnown()
	{
		return rel.isKnown( ctx.findEntityInstance(screen.getInteractiveSession()) );
	}



	/**
	 * Gets the unsubstituted text of the relationship.
	 * @return	The raw text of the relationship
	 */
	@Override
	public String getRawText()
	{
		return rel.getText();
	}


	/**
	 * Gets the text of the report node.
	 *
	 * @return	The text of the report node
	 */
	@Override
	public String getText()
	{
		String	text = rel.getSubstitutedText( ctx.findEntityInstance(screen.getInterviewSession()) );
		
		// When substitution yields null, the bare relationship name is shown instead.
		return text != null ? text : rel.getName();
	}


	/**
	 * Gets the relationship represented by this node.
	 *
	 * @return	The relationship
	 */
	public Relationship getRelationship()
	{
		return rel;
	}
}
