package com.oracle.determinations.mobile.error;

/**
 * An exception that signals that an assessment submission has failed. 
 * This exception carries the Assessment id. 
 * 
 *
 */
public class AssessmentSubmissionException extends Exception {
    private String assessmentId;
    /**
     * Keeps the assessment id beside the message so a handler can tell which assessment failed.
     */
    public AssessmentSubmissionException(String assessmentId, String message) {
        super(message);
        this.assessmentId = assessmentId;
    }

    public String getAssessmentId() {
        return assessmentId;
    }
}
