/*
 * Unchecked exception for Excel test data that also counts as an interview engine Error, built
 * from a message, a cause, or both.
 */
package com.oracle.determinations.connector.core.exceptions;

import com.oracle.determinations.interview.engine.data.error.Error;
import com.oracle.determinations.interview.engine.screens.InterviewControl;

public class ExcelTestDataError extends RuntimeException implements Error {
    
    private static final long serialVersionUID = 1L;
    
    public ExcelTestDataError(String message) {
        super(message);
    }
    
    /**
     * With only a cause, RuntimeException uses the cause's toString() as the message, or null when
     * the cause is null.
     */
    public ExcelTestDataError(Throwable cause) {
        super(cause);
    }
    
    public ExcelTestDataError(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * No control is ever matched, so the error stays unrelated to any screen control.
     */
    @Override
    public boolean isRelated(InterviewControl ctrl) {
        return false;
    }
}
