package com.oracle.determinations.mobile.error;

import java.util.ArrayList;
import java.util.List;

/**
 * This exception signals an error during import into a session. 
 * It is intended to store diagnostic messages that can be used to debug the exception.
 * 
 *
 */
public class SessionDataImportException extends Exception {
    private List<String> errorMessages;

    /**
     * The list is copied, so later changes by the caller do not show here. A null list throws
     * NullPointerException.
     */
    public SessionDataImportException(List<String> errorMessages) {
        this.errorMessages = new ArrayList<String>(errorMessages);
    }

    public List getErrorMessages() {
        // Returns a fresh copy each time, so callers cannot change the stored messages.
        return new ArrayList<String>(errorMessages);
    }
}
