package com.oracle.determinations.interview.engine.exceptions;

/**
 * Thrown when a dialog needs to be opened on behalf of a user that has an invalidlocale
 * in session. 
 */
public class InvalidLocaleException extends InterviewEngineException {

    public InvalidLocaleException(String locale) {
        // A null locale reads as "Invalid locale: null".
        super("Invalid locale: " +locale);
    }
}
