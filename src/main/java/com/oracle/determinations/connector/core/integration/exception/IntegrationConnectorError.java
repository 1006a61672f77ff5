/*
 * Carries a failure of the generic integration connector as a DataAdaptorException that also
 * implements the engine's Error interface. It keeps the OPA-GIP error code given at construction
 * separate from the message.
 */
package com.oracle.determinations.connector.core.integration.exception;

import com.oracle.determinations.interview.engine.data.error.Error;
import com.oracle.determinations.interview.engine.exceptions.DataAdaptorException;
import com.oracle.determinations.interview.engine.screens.InterviewControl;

/**
 * A failure of the generic integration connector, with its error code (OPA-GIP-1xx).
 */
public class IntegrationConnectorError extends DataAdaptorException implements Error
{
    private static final long serialVersionUID = 3151622040521637826L;

    private final String errorCode;

    public IntegrationConnectorError(String errorCode, String message)
    {
        super(message);
        this.errorCode = errorCode;
    }

    public IntegrationConnectorError(String errorCode, String message, Throwable cause)
    {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public String getErrorCode()
    {
        return errorCode;
    }

    /**
     * Always answers false, so this error is never tied to any particular interview control.
     */
    @Override
    public boolean isRelated(InterviewControl ctrl)
    {
        return false;
    }
}
