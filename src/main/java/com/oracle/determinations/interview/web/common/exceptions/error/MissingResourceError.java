/*
 * Reports a resource path that was not found; the message is "Missing resource: " plus the path,
 * which getPath also returns unchanged.
 */
package com.oracle.determinations.interview.web.common.exceptions.error;

/**
 * A resource that does not exist.
 */
public class MissingResourceError extends WebInterviewError
{
    private static final long serialVersionUID = 1L;

    private final String path;

    public MissingResourceError(String path)
    {
        super("Missing resource: " + path);
        this.path = path;
    }

    public String getPath()
    {
        return path;
    }
}
