/*
 * Unchecked exception carrying a message, so callers need no throws clause to raise it.
 */
package com.oracle.determinations.engine.clientjs;

public class UnsupportedForJavaScriptSessionsException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public UnsupportedForJavaScriptSessionsException(String message)
    {
        super(message);
    }
}
