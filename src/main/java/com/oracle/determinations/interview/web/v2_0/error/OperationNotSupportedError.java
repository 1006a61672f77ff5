package com.oracle.determinations.interview.web.v2_0.error;

import com.oracle.determinations.interview.web.common.exceptions.error.HTTPResponseError;

/**
 * A start or resume operation that the deployment's interview kind does not support.
 */
public class OperationNotSupportedError extends HTTPResponseError
{
    private static final long serialVersionUID = 1L;

    public OperationNotSupportedError(String operation)
    {
        super("Operation not supported: " + operation, 400);
    }
}
