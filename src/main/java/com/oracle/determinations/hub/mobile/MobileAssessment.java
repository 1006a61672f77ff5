package com.oracle.determinations.hub.mobile;

import com.oracle.determinations.hub.util.MobileDeployment;

/**
 * One mobile assessment kept in a service-cloud data service: the row that holds it, the policy
 * model (rulebase) it runs, its description and status, and the deployment it resolves to.
 * The canonical id is "dataServiceId|rowId", the form {@link AssessmentInfo} parses.
 */
public class MobileAssessment {

    /** Status values; the service-cloud lookup id is ordinal() + 1. */
    public enum Status {
        OPEN, IN_PROGRESS, COMPLETED, CANCELLED
    }

    private String rowId;
    private String objectId;
    private String rulebaseName;
    private String description;
    private Status status;
    private String dataServiceId;
    private MobileDeployment deployment;

    public MobileAssessment() {
    }

    public String getRowId() {
        return rowId;
    }

    public void setRowId(String rowId) {
        this.rowId = rowId;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getRulebaseName() {
        return rulebaseName;
    }

    public void setRulebaseName(String rulebaseName) {
        this.rulebaseName = rulebaseName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public String getDataServiceId() {
        return dataServiceId;
    }

    public void setDataServiceId(String dataServiceId) {
        this.dataServiceId = dataServiceId;
    }

    public MobileDeployment getDeployment() {
        return deployment;
    }

    public void setDeployment(MobileDeployment deployment) {
        this.deployment = deployment;
    }

    /** "dataServiceId|rowId", the id the mobile client sends back. */
    public String getCanonicalId() {
        return dataServiceId + "|" + rowId;
    }
}
