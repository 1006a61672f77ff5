package com.oracle.determinations.interview.engine.exceptions;

/**
 * Thrown when something has gone wrong in the Interview Engine environment.
 *
 */
public class EnginePluginException extends InterviewEngineException {

    /**
     * @see InterviewEngineException#InterviewEngineException()
     */
    public EnginePluginException() {
        // All constructors pass their arguments unchanged to the engine exception, so message and
        // cause behave exactly as they do there.
        super();
    }

    /**
     * @see InterviewEngineException#InterviewEngineException(String)
     */
    public EnginePluginException(final String message) {
        super(message);
    }

    /**
     * @see InterviewEngineException#InterviewEngineException(String,Throwable)
     */
    public EnginePluginException(final String message, final Throwable cause) {
        // Keep the plugin's original failure as the cause when wrapping it.
        super(message, cause);
    }

    /**
     * @see InterviewEngineException#InterviewEngineException(Throwable)
     */
    public EnginePluginException(final Throwable cause) {
        super(cause);
    }

}
