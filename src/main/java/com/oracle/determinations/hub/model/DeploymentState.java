/*
 * Lists the two states a deployment can be in. Each state carries a lowercase label: toString
 * returns it, and fromLabel maps it back to the constant.
 */
package com.oracle.determinations.hub.model;

/**
 * States a deployment can have.
 */
public enum DeploymentState {

    ACTIVE("active"),
    INACTIVE("inactive");

    private final String label;

    DeploymentState(String label) {

        this.label = label;
    }

    @Override
    public String toString() {

        return this.label;
    }

    /**
     * Scans values() in order and matches exactly and case-sensitively, so "Active" throws. A null
     * label also throws, since no label equals null.
     */
    public static DeploymentState fromLabel(String label) {

        for (DeploymentState v : DeploymentState.values()) {
            if (v.label.equals(label)) {
                return v;
            }
        }

        throw new IllegalArgumentException("Unknown deployment state label: " + label);
    }
}
