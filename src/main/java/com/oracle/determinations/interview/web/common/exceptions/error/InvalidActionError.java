package com.oracle.determinations.interview.web.common.exceptions.error;

/**
 * An action name that no action answers to, or a request the action does not take (HTTP 404).
 */
public class InvalidActionError extends HTTPResponseError
{
    private static final long serialVersionUID = 1L;

    private final String action;

    public InvalidActionError(String action)
    {
        super("Invalid Action: " + action, 404);
        this.action = action;
    }

    /**
     * The second argument is a reason text; it only goes into the message.
     */
    public InvalidActionError(String action, String cause)
    {
        super("Invalid Action: " + action + ". Reason: " + cause, 404);
        this.action = action;
    }

    public String getAction()
    {
        return this.action;
    }
}
