/*
 * Holds one assessment's stored state: its identifiers, the interview snapshot bytes with their
 * last-modified time, a submission Status, and seed, submit and data-connection strings. Every
 * field is set once in the constructor and only read through getters. The is... predicates derive
 * booleans from the status or from the submit data.
 */
package com.oracle.determinations.mobile.model;

import org.apache.commons.lang.StringUtils;

/**
 * Represents an Assessment containing Session data belonging to a rulebase
 * 
 *
 */
public class Assessment {

    /**
     * Lifecycle states, each with a matching is... predicate below that compares by reference,
     * which works because enum constants are singletons.
     */
    public static enum Status {
        NOT_STARTED, IN_PROGRESS, COMPLETE, PENDING_SUBMIT, QUEUED_FOR_SUBMISSION, SUBMITTED, SUBMISSION_FAILED,    
    };

    private String id;
    private String description;
    private String policyModelId;
    private byte[] interviewSnapshot;
    private long interviewLastModified;
    private Status status;

    private String seedData;
    private String submitData;
    private String dataConnectionContext;
    // We need to know if this assessment is data connected
    private boolean isDataConnected;
       

    /**
     * Argument order differs from field order: isDataConnected comes fourth, before the snapshot,
     * and dataConnectionContext comes last, so callers must match these positions with care.
     */
    public Assessment(String id, String description, String policyModelId, boolean isDataConnected, byte[] interviewSnapshot, long interviewLastModified,
                      Status status, String seedData, String submitData, String dataConnectionContext) {
        this.id = id;
        this.description = description;
        this.policyModelId = policyModelId;
        this.interviewSnapshot = interviewSnapshot;
        this.interviewLastModified = interviewLastModified;
        this.status = status;
        this.seedData = seedData;
        this.submitData = submitData;
        this.isDataConnected = isDataConnected;
        this.dataConnectionContext = dataConnectionContext;
    }

    public String getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public String getPolicyModelId() {
        return policyModelId;
    }

    /**
     * Returns the stored array itself, so a caller that writes into it changes this assessment's
     * snapshot.
     */
    public byte[] getInterviewSnapshot() {
        return interviewSnapshot;
    }

    public long getInterviewLastModified() {
        return interviewLastModified;
    }

    public Assessment.Status getStatus() {
        return status;
    }

    public String getSeedData() {
        return seedData;
    }

    public String getSubmitData() {
        return submitData;
    }

    public String getDataConnectionContext() {
        return dataConnectionContext;
    }

    public boolean isDataConnected() {
        return isDataConnected;
    }

    /**
     * If status was constructed as null, this predicate and every other status predicate return
     * false.
     */
    public boolean isNotStarted() {
        return getStatus() == Status.NOT_STARTED;
    }

    public boolean isInProgress() {
        return getStatus() == Status.IN_PROGRESS;
    }

    public boolean isComplete() {
        return getStatus() == Status.COMPLETE;
    }

    public boolean isQueuedForSubmission() {
        return getStatus() == Status.QUEUED_FOR_SUBMISSION;
    }

    public boolean isSubmitted() {
        return getStatus() == Status.SUBMITTED;
    }

    public boolean isSubmissionFailed() {
        return getStatus() == Status.SUBMISSION_FAILED;
    }

    public boolean isPendingSubmit() {
        return getStatus() == Status.PENDING_SUBMIT;
    }

    /**
     * Uses StringUtils.isNotEmpty, so null or "" gives false, while whitespace such as " " counts
     * as submit data.
     */
    public boolean isHasSubmitData() {
        return StringUtils.isNotEmpty(submitData);
    }

}
