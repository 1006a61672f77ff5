package com.oracle.determinations.server.exceptions;

/**
 * A template could not be initialised or merged by the templating engine.
 */
public class TemplateException extends SoapServerException
{
    private static final long serialVersionUID = 1L;

    public TemplateException(String message, Throwable throwable)
    {
        super(message, throwable);
    }

    public TemplateException(String message)
    {
        super(message);
    }
}
