/*
 * Byte codes for a model instance's status: existing, added or deleted. isValidStatus accepts only
 * these three.
 */
package com.oracle.determinations.interview.engine.data.model;

public final class InstanceStatus
{
    public static final byte EXISTING = 0;
    public static final byte ADD = 1;
    public static final byte DELETE = 2;

    public static boolean isValidStatus(byte status)
    {
        return (status == EXISTING ||
                status == ADD ||
                status == DELETE);
    }
}
