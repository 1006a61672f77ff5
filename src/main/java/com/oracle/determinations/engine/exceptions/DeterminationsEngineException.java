package com.oracle.determinations.engine.exceptions;

import java.io.Serializable;

/**
 * The exception is the base exception from which all exceptions thrown from the determinations
 * engine derive.
 *
 */
public class DeterminationsEngineException extends RuntimeException implements Serializable {
    /**
     * Unchecked, because it extends RuntimeException, so throwing methods need not declare it.
     * Every constructor form is repeated by the subclasses.
     */
    private static final long serialVersionUID = 595209957472287002L;

    /**
     * Create a determinations engine exception with no message or cause.
     */
    public DeterminationsEngineException() {
        // getMessage and getCause are both null for an instance built this way.
        super();
    }
    
    /**
     * Create a determinations engine exception with the given message, without a cause.
     * 
     * @param mid        The exception message.
     */
    public DeterminationsEngineException(String mid) {
        super(mid);
    }

    /**
     * Create a determinations engine exception with the given message and the specified cause. 
     * 
     * @param mid        The exception message.
     * @param cause      The cause of this exception.
     */
    public DeterminationsEngineException(String mid, Throwable cause) {
        super(mid, cause);
    }
    
    /**
     * Create a determinations engine exception with the given cause.
     * @param cause
     */
    public DeterminationsEngineException(Throwable cause) {
        // Per RuntimeException, the message defaults to the cause's toString when the cause is not
        // null.
        super(cause);
    }
}
