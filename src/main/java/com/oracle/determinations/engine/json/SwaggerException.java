package com.oracle.determinations.engine.json;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Runtime exception raised while processing a request. It translates to an HTTP Internal
 * Server Error (500) with the message code "AssessError".
 */
public class SwaggerException extends RuntimeException
{
    /** Additional headers */
    protected final Map<String, String> additionalHeaders = new HashMap<String, String>(1);

    /** Generic error message */
    public static String GENERIC_ERROR_MESSAGE = "An error has occurred processing this request.";

    /**
     * Constructs an exception with the given message.
     * @param message the exception message
     */
    public SwaggerException(String message)
    {
        super(message);
    }

    /**
     * Constructs an exception with a message and root cause.
     * @param message the exception message
     * @param rootCause the underlying exception
     */
    public SwaggerException(String message, Throwable rootCause)
    {
        super(message, rootCause);
    }

    /**
     * Constructs an exception from a root cause, using its message.
     * @param rootCause the underlying exception
     */
    public SwaggerException(Throwable rootCause)
    {
        // The message is taken from the cause and may be null if the cause has none.
        super(rootCause.getMessage(), rootCause);
    }

    /**
     * This is always 500, matching the class description.
     */
    public int getHttpStatusCode()
    {
        return 500;
    }

    /**
     * This is always "AssessError".
     */
    public String getMessageCode()
    {
        return "AssessError";
    }

    public Map<String, String> getAdditionalHeaders()
    {
        // The caller gets a read-only view. Only this class and its subclasses can add headers to
        // the underlying map.
        return Collections.unmodifiableMap(this.additionalHeaders);
    }
}
