package com.oracle.determinations.mobile.model;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Represents a failure to submit, and includes the assessment ID for which the failure occured and the message from the attempt to submit
 * this assessment Id see {@link com.oracle.determinations.mobile.error.AssessmentSubmissionException}
 * 
 *
 */
public class AssessmentSubmissionFailure {
    /**
     * One formatter shared by all instances. The pattern gives a 24-hour time with seconds and no
     * zone.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private String assessmentId;
    private String message;
    private Date date;

    /**
     * toString formats the date, so it needs a non-null date.
     */
    public AssessmentSubmissionFailure(String assessmentId, String message, Date date) {
        this.assessmentId = assessmentId;
        this.message = message;
        this.date = date;
    }

    public String getAssessmentId() {
        return assessmentId;
    }

    public String getMessage() {
        return message;
    }

    public Date getDate() {
        return date;
    }

    @Override
    public String toString() {
        // Produces text of the form "<yyyy-MM-dd HH:mm:ss> - assessment <id> FAILED: <message>".
        return DATE_FORMAT.format(date) + " - assessment " + assessmentId + " FAILED: " + message;
    }
}
