/*
 * Builds a screen control that starts an interview goal: either an attribute goal or a procedural
 * flow goal. The goal and its caption are fixed once, during initialisation.
 * doAdditionalInitialisation creates the goal, picks the raw caption and substitutes it against
 * the parent context's entity instance. getId, getGoal and isUserProvidedCaptionText only read
 * what that step set, so they rely on it having run first.
 */
package com.oracle.determinations.interview.engine.screens;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.SentenceForm;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.engine.SubstitutionUtils;
import com.oracle.determinations.interview.engine.InterviewGoal;
import com.oracle.determinations.interview.engine.exceptions.ScreenException;
import com.oracle.determinations.interview.engine.local.AttributeGoal;
import com.oracle.determinations.interview.engine.local.ProceduralGoal;
import com.oracle.determinations.interview.engine.screenflow.procedural.model.Flow;
import com.oracle.determinations.interview.engine.screens.template.GoalControlTemplate;

/**
 * Implementation of {@link GoalInterviewControl} for Screen Controls that represent a goal.
 *
 */
public final class InterviewGoalInterviewControl extends LocalAbstractActionInterviewControl implements GoalInterviewControl {
	/**
	 * Set during initialisation; the control's id is taken from this goal.
	 */
	private InterviewGoal goal;
	/**
	 * Stays true unless the caption falls back to the attribute's question text or the flow's
	 * name.
	 */
	private boolean isUserProvidedCaptionText = true;

	/* overrides LocalAbstractInterviewControl#doAdditionalInitialisation() */
	void doAdditionalInitialisation() {
		super.doAdditionalInitialisation();

		// The cast assumes this control was made from a GoalControlTemplate.
		GoalControlTemplate template = (GoalControlTemplate)this.controlTemplate;
		// Values are read and captions substituted against the parent container's entity instance.
		EntityInstance inst = this.getParent().getContext().getEntityInstance(screen.getInterviewSession());

		// A template with an attribute yields an attribute goal; any other template is treated as
		// naming a flow.
		if(template.getAttribute()!=null){
			Attribute attr = template.getAttribute();
			goal = new AttributeGoal(super.getScreen().getInterviewSession(), super.getParent().getContext(), attr);
			Object val = attr.getValue(inst);

			//use caption defined on screen template if specified
			if(val==null){
				// Only the first matching case applies; the unknown caption may itself be null,
				// which leads to the question-text fallback below.
				rawText = template.getUnknownCaption();
			}else if(val==Uncertain.INSTANCE && template.getUncertainCaption()!=null){
				rawText = template.getUncertainCaption();
			}else if(attr.getValueType()!=1
					&& val!=Uncertain.INSTANCE
					&& template.getKnownCaption()!=null){
				// The known caption is tried before the true and false captions, so a Boolean
				// value gets those only when the value-type test excludes it here or no known
				// caption is set.
				rawText = template.getKnownCaption();
			}else if(val instanceof Boolean
					&& ((Boolean)val).booleanValue()
					&& template.getTrueCaption()!=null){
				rawText = template.getTrueCaption();
			}else if(val instanceof Boolean
					&& !((Boolean)val).booleanValue()
					&& template.getFalseCaption()!=null){
				rawText = template.getFalseCaption();
			}

			//if no caption defined on screen template then use standard question text
			if(rawText!=null){
				// A template caption is substituted directly against the instance.
				substitutedText = SubstitutionUtils.getSubstitutedText(rawText, inst);
			}else{
				//get question text
				rawText = attr.getRawText(screen.getInterviewSession().getRuleSession(), SentenceForm.QUESTION);
				//perform substitutions
				substitutedText = attr.getSubstitutedText(inst, SentenceForm.QUESTION);
				// For example, an unknown value with no unknown caption reaches here, so the
				// attribute's question text is used, marked plain text and not user provided.
				isHTML = false;
				isUserProvidedCaptionText = false;
			}
		}else{ //is flow
			Flow f = screen.getInterviewSession().getRulebase().getFlow(template.getFlowId());
			if(f == null) {
				// A template naming a flow the rulebase lacks makes the whole initialisation fail.
				throw new ScreenException("Can't find flow: " + template.getFlowId());
			}
			goal = new ProceduralGoal(screen.getInterviewSession(),
					super.getParent().getContext(), f);
			
			//use caption from screen template if specified
			if(template.getCaption()!=null){
				rawText = template.getCaption();
			}else{
				// Without a template caption the flow's name is used; it still goes through
				// substitution below.
				rawText = f.getFlowName();
				isHTML = false;
				isUserProvidedCaptionText = false;
			}
			//do any substitutions
			substitutedText = SubstitutionUtils.getSubstitutedText(rawText, inst);
		}
	}

	/* overrides LocalAbstractInterviewControl#getId() */
	public String getId() {
		// Relies on initialisation having created the goal.
		return this.goal.getId();
	}

	/* implements GoalInterviewControl#getGoal() */
	public InterviewGoal getGoal() {
		return this.goal;
	}

	/* implements GoalInterviewControl#isUserProvidedCaptionText() */
	public boolean isUserProvidedCaptionText() {
		return isUserProvidedCaptionText;
	}
}
