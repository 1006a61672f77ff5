/*
 * Identifies an assessment by its id, deployment name and version, and derives its row id from the
 * second '|'-separated part of the id; all fields are final.
 */
package com.oracle.determinations.hub.mobile;

/**
 * Information required to identify an assessment and its
 * deployment
 */
public class AssessmentInfo {

    private final String assessmentId;
    private final String rowId;
    private final String deploymentName;
    private final int deploymentVersion;

    public AssessmentInfo(String assessmentId, String deploymentName, int deploymentVersion) {
        this.assessmentId = assessmentId;
        this.deploymentName = deploymentName;
        this.deploymentVersion = deploymentVersion;
        
        // Splits on a literal '|'. For example, "X|42" gives row id "42", while "42", "a|b|c" and
        // "X|" (trailing empties are dropped) are rejected.
        String[] idParts = assessmentId.split("\\|");
        if (idParts.length != 2) {
            throw new IllegalArgumentException("Invalid assessment id: " + assessmentId);
        }
        
        this.rowId = idParts[1];
    }

    public String getAssessmentId() {
        return assessmentId;
    }

    public String getRowId() {
        return rowId;
    }

    public String getDeploymentName() {
        return deploymentName;
    }

    public int getDeploymentVersion() {
        return deploymentVersion;
    }
    
}
