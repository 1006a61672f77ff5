package com.oracle.determinations.connector.core.webservice.exceptions;

/*
 * MappingException is a runtime exception class related to Rightnow
 * Mapping
 *
 */
public class MappingException extends RuntimeException
{
    /**
     * Unchecked, so mapping failures propagate without throws clauses, including the
     * InvalidMappingTypeException subclass.
     */
    private static final long serialVersionUID = -2130403070141202176L;

    /**
        Constructs a <code>MappingException</code> with the specified detailed message
        @param message details message
    */
    public MappingException(String message)
    {
        super(message);
    }


    /**
        Constructs a <code>MappingException</code> with the specified detailed Exception
        and detailed message
        @param message details message
        @param ex exception
    */
    public MappingException(String message, Exception ex)
    {
        // Keeps ex as the cause, so its stack trace is reported along with the message.
        super(message, ex);
    }
}
