/*
 * Reports an action that was requested when no interview is active.
 */
package com.oracle.determinations.server.exceptions;

public class NoActiveInterviewException extends SoapClientException
{
    public NoActiveInterviewException(String action)
    {
        // For action "Submit", the message begins: action "Submit" can not be performed without an
        // active interview.
        super("action \""+action+"\" can not be performed without an active interview. Use the StartInterview action to start an interview and ensure your client supports HTTP sessions.");
    }
}
