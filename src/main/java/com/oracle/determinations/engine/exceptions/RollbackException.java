package com.oracle.determinations.engine.exceptions;

/**
 * An exception that indicates a policy execution transaction has been rolled back.
 */
public class RollbackException extends TransactionException {
    /**
     * Extends TransactionException, so handlers catching that type also catch rollbacks.
     */
    public RollbackException(String errorMsg) {
        super(errorMsg);
    }
}
