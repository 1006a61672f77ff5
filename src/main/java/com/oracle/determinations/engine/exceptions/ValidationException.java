package com.oracle.determinations.engine.exceptions;

/**
 * Thrown when a value given for an attribute breaks the attribute's input validation (a minimum or
 * maximum, a text pattern, a time-of-day range). The message says what was wrong. It is unchecked,
 * like the engine's other exceptions, so setting a value does not have to declare it.
 */
public class ValidationException extends DeterminationsEngineException
{
    private static final long serialVersionUID = 1L;

    public ValidationException(String message)
    {
        super(message);
    }
}
