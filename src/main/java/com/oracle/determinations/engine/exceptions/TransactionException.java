package com.oracle.determinations.engine.exceptions;

/**
 * A base exception class that indicates some type of transaction-related error.
 */
public class TransactionException extends DeterminationsEngineException {
    /**
     * Base of RollbackException. Only a message constructor exists.
     */
    public TransactionException(String message){
        super(message);
    }
}
