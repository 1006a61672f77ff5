package com.oracle.determinations.interview.web.common.exceptions.error;

/**
 * A resource that exists but could not be read.
 */
public class ResourceLoadError extends WebInterviewError
{
    private static final long serialVersionUID = 1L;

    public ResourceLoadError(String path, Throwable cause)
    {
        super("Could not load resource: " + path + (cause != null ? " (" + cause.getMessage() + ")" : ""), cause);
    }
}
