/*
 * Immutable record of when an activation was last used for one product, function, function version
 * and deployment. All values are fixed in the constructor and exposed only through getters.
 */
package com.oracle.determinations.hub.model;

import java.util.Date;

public final class StatisticsActivationLastUsed {

    private final SessionProductType product;

    private final SessionFunctionType function;

    private final String functionVersion;

    private final int deploymentId;

    private final Date lastUsed;

    /**
     * No argument is checked, so any of the reference fields, including lastUsed, may be null.
     */
    public StatisticsActivationLastUsed(SessionProductType product,
            SessionFunctionType function, String functionVersion, int deploymentId, Date lastUsed) {
        this.product = product;
        this.function = function;
        this.functionVersion = functionVersion;
        this.deploymentId = deploymentId;
        this.lastUsed = lastUsed;
    }

    public SessionProductType getProduct() {
        return this.product;
    }

    public SessionFunctionType getFunction() {
        return this.function;
    }

    public String getFunctionVersion() {
        return this.functionVersion;
    }

    public int getDeploymentId() {
        return this.deploymentId;
    }

    /**
     * Returns the same Date instance given to the constructor, not a copy.
     */
    public Date getLastUsed() {
        return this.lastUsed;
    }
}
