/*
 * Fixed set of operation status results, each pairing a success flag with a summary and a detail
 * message; the private constructor leaves the three shared constants as the only instances.
 */
package com.oracle.determinations.hub.model;

/**
 *
 * Encapsulates the status of an operation.
 *
 */
public class OperationStatus
{
    /**
     * UNREGISTERED and UNREACHABLE both report failure; only ACTIVE has success set to true.
     */
    public static final OperationStatus UNREGISTERED = new OperationStatus(false, "The operation is unregistered", "The 'invokeUrl' and 'statusUrl' has not been set for this operation.");
    public static final OperationStatus UNREACHABLE = new OperationStatus(false, "The operation is unreachable", "The 'invokeUrl' and 'statusUrl' have been set but a valid response cannot be retrieved from the endpoint.");
    public static final OperationStatus ACTIVE = new OperationStatus(true, "The operation is active", "The 'invokeUrl' and 'statusUrl' have been set and the endpoint returned a valid response.");

    private final boolean success;
    private final String summary;
    private final String detail;

    private OperationStatus(boolean success, String summary, String detail)
    {
        this.success = success;
        this.summary = summary;
        this.detail = detail;
    }

    public boolean isSuccess()
    {
        return success;
    }

    public boolean hasSummary()
    {
        // True for all three constants, since each supplies a summary and a detail.
        return summary != null;
    }

    public String getSummary()
    {
        return summary;
    }

    public boolean hasDetail()
    {
        return detail != null;
    }

    public String getDetail()
    {
        return detail;
    }
}
