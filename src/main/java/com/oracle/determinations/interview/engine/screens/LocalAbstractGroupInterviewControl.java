package com.oracle.determinations.interview.engine.screens;

import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.util.ScreenUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implementation shared logic of {@link GroupInterviewControl} implementations.
 *
 */
public abstract class LocalAbstractGroupInterviewControl extends LocalAbstractInterviewControl
	implements GroupInterviewControl
{
	/**
	 * The controls in this container.
	 */
	protected final ArrayList controls = new ArrayList();

	/**
	 * The context of this template.
	 */
	protected InterviewInstanceIdentifier context;

	/**
	 * Returns a list of all controls, in the order in which they occur in the screen.
	 * The list is read-only and will throw UnsupportedOperationException if update is attempted.
	 *
	 * @return A list of {@link InterviewControl}
	 */
	@SuppressWarnings("unchecked")
	public List<InterviewControl> getControls()
	{
		// A read-only view of the live list, so later addControl and deleteControl calls are
		// visible through it.
		return Collections.unmodifiableList(controls);
	}

/* implements InterviewControlContainer#getContext() */
	public InterviewInstanceIdentifier getContext(){ return context; }

	/**
	 * Adds an {@link InterviewControl} to this container.
	 *
	 * @param ctrl
	 *          the {@link InterviewControl} to add
	 */
	void addControl(InterviewControl ctrl) {
		this.controls.add(ctrl);
	}
	
	/**
	 * Removes an {@link InterviewControl} from this container.
	 *
	 * @param ctrl
	 *          the {@link InterviewControl} to be deleted
	 */
	void deleteControl(final InterviewControl ctrl) {
		// Removes the first element that equals ctrl, and does nothing if it is absent.
		this.controls.remove(ctrl);
	}
	
	/**
	 * Sets the context of this container.
	 *
	 * @param context
	 *          the identifier of the entity instance representing the 'context'
	 */
	void setContext(InterviewInstanceIdentifier context) {
		// The context is not final and stays null until a subclass or this setter assigns it.
		this.context = context;
	}

	/* overrides/implements InterviewControlContainer#findControl(String) */
	public InterviewControl findControl(String id)
	{
		return ScreenUtils.findControlByID(this, id);
	}

	/**
	 * Returns a string that represents the value of this container instance
	 * 
	 * @return a string representation of the container
	 */
	public String toString()
	{
		// controlTemplate is inherited from LocalAbstractInterviewControl. The context is printed
		// through getContext, so overrides of that method are reflected here.
		return getClass()+" { "+
			"controlTemplate = "+this.controlTemplate+" ; "+
			"context = "+this.getContext()+
		" }";
	}
}
