package com.oracle.determinations.interview.web.common.exceptions.error;

import com.oracle.determinations.interview.engine.data.TransactionResult;

/**
 * Carries the failed result of a transaction (data adaptor load, save or submit).
 */
public class TransactionError extends WebInterviewError
{
    private static final long serialVersionUID = 1L;

    private final transient TransactionResult result;

    public TransactionError(String msg, TransactionResult result)
    {
        super(msg);
        this.result = result;
    }

    public TransactionResult getResult()
    {
        return result;
    }
}
