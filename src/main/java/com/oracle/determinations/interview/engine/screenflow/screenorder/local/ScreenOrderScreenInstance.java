package com.oracle.determinations.interview.engine.screenflow.screenorder.local;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.screens.EntityCollectInterviewControl;
import com.oracle.determinations.interview.engine.screens.InputInterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewScreen;
import com.oracle.determinations.interview.engine.screens.ReferenceRelationshipInterviewControl;
import com.oracle.determinations.interview.engine.screens.ShowScreenState;

/**
 * A screen of a screen order, shown for one entity instance. Whether it is shown follows its
 * ShowScreenState: ALWAYS, or (RELEVANT) while one of its editable inputs collects information
 * that is relevant to the goals and still unknown.
 */
public class ScreenOrderScreenInstance extends ScreenOrderItemInstance {

	private final InterviewScreen screen;
	private final InterviewRelevanceData relData;
	private Boolean editableUnknownRelevant = null;
	private Boolean anyRelevant = null;

	ScreenOrderScreenInstance(ScreenOrderItemContainerInstance container, InterviewScreen screen, InterviewRelevanceData relData) {
		super(container);
		this.screen = screen;
		this.relData = relData;
	}

	public InterviewScreen getScreen() {
		return screen;
	}

	@Override
	public String getText() {
		return screen.getTitle();
	}

	public boolean shouldShow() {
		return screen.getShowScreenState() == ShowScreenState.ALWAYS || hasEditableUnknownRelevant();
	}

	/**
	 * True if an editable input of the screen collects an unknown value (or an unknown
	 * relationship) that is relevant to the goals.
	 */
	public boolean hasEditableUnknownRelevant() {
		if (editableUnknownRelevant == null) {
			scan();
		}
		return editableUnknownRelevant;
	}

	/**
	 * True if any input of the screen collects information that is relevant to the goals,
	 * whether known or not.
	 */
	public boolean isHasAnyRelevant() {
		if (anyRelevant == null) {
			scan();
		}
		return anyRelevant;
	}

	private void scan() {
		boolean unknownRelevant = false;
		boolean relevant = false;
		InterviewSession session = screen.getInterviewSession();
		for (InterviewControl ctrl : screen.getAllControls()) {
			EntityInstance inst = (ctrl.getContext() == null) ? null : ctrl.getContext().findEntityInstance(session);
			if (inst == null) {
				continue;
			}
			boolean isRelevant;
			boolean isKnown;
			if (ctrl instanceof InputInterviewControl) {
				Attribute attr = ((InputInterviewControl) ctrl).getAttribute();
				isRelevant = relData.isAttributeRelevant(inst, attr);
				Object val = attr.getValue(inst);
				isKnown = val != null && val != Uncertain.INSTANCE;
			} else if (ctrl instanceof EntityCollectInterviewControl || ctrl instanceof ReferenceRelationshipInterviewControl) {
				Relationship rel = (ctrl instanceof EntityCollectInterviewControl)
						? ((EntityCollectInterviewControl) ctrl).getRelationship()
						: ((ReferenceRelationshipInterviewControl) ctrl).getRelationship();
				isRelevant = relData.isRelationshipRelevant(inst, rel);
				isKnown = rel.isKnown(inst);
			} else {
				continue;
			}
			relevant |= isRelevant;
			unknownRelevant |= isRelevant && !isKnown && ctrl.isEditable();
		}
		this.editableUnknownRelevant = unknownRelevant;
		this.anyRelevant = relevant;
	}
}
