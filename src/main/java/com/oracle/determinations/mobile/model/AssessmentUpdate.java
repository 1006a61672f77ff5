/*
 * Records one change to an assessment as a HubUpdate: which assessment and policy model it
 * concerns, its description, when it changed and the kind of change. All fields except the change
 * type are final. setChangeType lets a caller reclassify an update after it is created.
 */
package com.oracle.determinations.mobile.model;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Represents the change to an assessment that has occured.
 * 
 *
 */
public class AssessmentUpdate implements HubUpdate{
    public static enum AssessmentChangeType {ADD, UPDATE, UPLOAD, CANCEL};
    private final static DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    
    private final Date changeDate;
    private final String description;
    private final String assessmentId;
    private final String policyModel;
    private AssessmentChangeType changeType;

    public AssessmentUpdate(String assessmentId, String policyModel, String description, Date changeDate, AssessmentChangeType changeType) {
        this.changeDate = changeDate;
        this.description = description;
        this.assessmentId = assessmentId;
        this.policyModel = policyModel;
        this.changeType = changeType;
    }

    public Date getChangeDate() {
        return changeDate;
    }
        
    public String getDescription() {
        return description;
    }
    
    public String getAssessmentId() {
        return assessmentId;
    }
    
    /**
     * Named for an id, but it returns the policyModel field.
     */
    public String getPolicyModelId() {
        return policyModel;
    }
    
    public AssessmentChangeType getChangeType() {
        return changeType;
    }
    
    public void setChangeType(AssessmentChangeType changeType) {
        this.changeType = changeType;
    }

    @Override
    public String toString() {
        // Example: description "Claim", policy model "PM", id "42" and type UPLOAD give the
        // formatted change date followed by " - assessment Claim (PM 42) UPLOAD".
        return DATE_FORMAT.format(changeDate)+" - assessment "+description+" ("+policyModel+" "+assessmentId+") "+changeType;
    }
}
