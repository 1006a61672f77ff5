/*
 * Exception type in the engine's exceptions package; its four constructors pass message and cause
 * straight to DeterminationsEngineException without adding state.
 */
package com.oracle.determinations.engine.exceptions;

public class XDSException
    extends DeterminationsEngineException
{
    public XDSException() {
        super();
    }

    public XDSException(String message) {
        super(message);
    }

    public XDSException(String message,
                        Throwable cause) {
        super(message, cause);
    }

    public XDSException(Throwable cause) {
        super(cause);
    }
}
