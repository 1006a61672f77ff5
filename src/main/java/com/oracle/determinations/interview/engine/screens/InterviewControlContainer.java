package com.oracle.determinations.interview.engine.screens;

import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;

import java.util.List;

/**
 * An object that contains {@link InterviewControl}s.
 * Specific Screen Controls are also {@link InterviewControl}s, such as 
 * labels, input fields, etc.
 * 
 */
public interface InterviewControlContainer
{
    /**
     * Returns a list of all immediate controls, in the order in which they occur in the screen.
     *
     * @return A list of {@link InterviewControl}
     */
    public java.util.List<InterviewControl> getControls();

    /**
     * Finds a control in its control hierarchy by control ID.
     * 
     * @param id
     *            The ID of the control (template) to search for
     * @return Control with the associated {@link InterviewControl#getId() id}
     *         or null
     */
    public InterviewControl findControl(String id);

    /**
     * The context for this container, that is, the Entity Instance.
     * @return the Entity Instance represented
     */
    public InterviewInstanceIdentifier getContext();

}
