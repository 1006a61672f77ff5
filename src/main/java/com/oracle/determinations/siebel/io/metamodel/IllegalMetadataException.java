/*
 * Signals metadata that breaks a rule. Because it extends IllegalArgumentException, it is
 * unchecked and is caught by handlers for that type.
 */
package com.oracle.determinations.siebel.io.metamodel;

public class IllegalMetadataException extends IllegalArgumentException
{
    private static final long serialVersionUID = 1L;

    public IllegalMetadataException()
    {
        super();
    }

    public IllegalMetadataException(String s)
    {
        super(s);
    }

    public IllegalMetadataException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
