/*
 * Unchecked exception for a failed dynamic data load that also implements the interview engine's
 * Error type, so it can be thrown and reported as an interview error.
 */
package com.oracle.determinations.connector.core.exceptions;

import com.oracle.determinations.interview.engine.data.error.Error;
import com.oracle.determinations.interview.engine.screens.InterviewControl;

public class DynamicDataLoadError extends RuntimeException implements Error {

    private static final long serialVersionUID = 1L;

    public DynamicDataLoadError(String message) {
        super(message);
    }

    public DynamicDataLoadError(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Returns false for every control, so this error is never tied to one on-screen interview
     * control.
     */
    @Override
    public boolean isRelated(InterviewControl ctrl) {
        return false;
    }
}
