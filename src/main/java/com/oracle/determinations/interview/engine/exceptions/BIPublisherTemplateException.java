package com.oracle.determinations.interview.engine.exceptions;

/**
 * Every message begins with the quoted template name, so the failing template can be found from
 * the text alone.
 */
public class BIPublisherTemplateException extends InterviewEngineException {
    /**
     * Creates a new instance with the provided reason.
     *
     * @param reason The reason template processing has failed.
     * @param templateName The name of the erroring template
     *
     */
    public BIPublisherTemplateException(
            final String templateName,
            final String reason) {
        // For example, "inv" and "bad tag" give "Error in template 'inv'. Reason: bad tag".
        super("Error in template '" + templateName + "'. Reason: " + reason);
    }

    /**
     * Creates a new instance for the provided causing exception.
     *
     * @param reason The reason template processing has failed.
     * @param templateName The name of the erroring template
     *
     */
    public BIPublisherTemplateException(
            final String templateName,
            final String reason,
            final Throwable cause) {
        super("Error in template '" + templateName + "'. Reason: " + reason, cause);
    }
    /**
     * Creates a new instance for the provided causing exception.
     *
     * @param templateName The name of the erroring template
     *
     */
    public BIPublisherTemplateException(final String templateName, final Throwable cause) {
        // cause must be non-null because its message becomes the reason. A null message reads as
        // "null".
        super("Error in template '" + templateName + "'. Reason: " + cause.getMessage(), cause);
    }

}
