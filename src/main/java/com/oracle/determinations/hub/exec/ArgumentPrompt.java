package com.oracle.determinations.hub.exec;

/**
 * One interactive prompt for an exec command argument: its text, default, masking and optional
 * confirmation.
 */
public interface ArgumentPrompt {
    /**
     * The prompt text for this argument
     */
    public String getPrompt();

    /**
     * The argument name
     */
    public ExecArgumentEnum getName();

    /**
     * Validate the argument value
     * 
     * @param value
     */
    public void validate(String value) throws Exception;

    /**
     * The default, if the user just presses enter
     */
    public String getDefault();

    /**
     * Whether to show the default value or not - only applies when we have a default
     * 
     * @return bool to show value or not
     */
    public boolean showDefault();

    /**
     * Is this a password type prompt
     */
    public boolean isProtected();

    /**
     * Does this prompt need confirmation
     */
    public boolean isConfirm();

    /**
     * The text to use for the confirm prompt
     */
    public String getConfirmPrompt();
}
