package com.oracle.determinations.interview.engine.screens;

/**
 * Base implementation shared by the controls that can be actioned by the user (form submission, event triggered flows,
 * etc.)
 *
 */
public class LocalAbstractActionInterviewControl extends LocalAbstractInterviewControl implements InterviewControl {
    /**
     * Whether this control can be acted upon by a user
     */
    protected boolean isEnabled;

    /**
     * Returns whether this instance of an action interview control is enabled.
     *
     * @return true if the control is enabled, false otherwise
     */
    public boolean isEnabled() {
        // False until setEnabled is called. Only classes in this package can change it.
        return isEnabled;
    }

    /**
     * Sets whether this action is enabled
     *
     * @param enabled new enabled setting to apply to this control
     */
    void setEnabled(boolean enabled) {
        this.isEnabled = enabled;
    }
}
