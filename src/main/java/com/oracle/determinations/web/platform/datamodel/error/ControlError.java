package com.oracle.determinations.web.platform.datamodel.error;

/**
 * Represents an error occurred during processing of a control.
 */
public interface ControlError extends com.oracle.determinations.interview.engine.data.error.Error
{
    /**
     * Returns the id of the corresponding control.
     * 
     * @return the control id
     */
    String getControlId();
}
