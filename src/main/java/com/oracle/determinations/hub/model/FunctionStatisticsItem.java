/*
 * Groups a deployment id, product type, function type and function version into one immutable key.
 * equals and hashCode both work over all four fields, so instances behave as value keys in
 * hash-based collections.
 */
package com.oracle.determinations.hub.model;

import java.util.Objects;

public class FunctionStatisticsItem {

    final int deploymentId;

    final SessionProductType productType;

    final SessionFunctionType functionType;

    final String functionVersion;

    public FunctionStatisticsItem(int deploymentId, SessionProductType productType, SessionFunctionType functionType, String functionVersion) {

        // Only the version is checked for null, because equals calls its equals method directly.
        // The two enum fields may be null, since == and Objects.hash both accept null.
        Objects.requireNonNull(functionVersion);

        this.deploymentId = deploymentId;
        this.productType = productType;
        this.functionType = functionType;
        this.functionVersion = functionVersion;
    }

    public int getDeploymentId() {

        return deploymentId;
    }

    public SessionProductType getProductType() {

        return productType;
    }

    public SessionFunctionType getFunctionType() {
        return functionType;
    }

    public String getFunctionVersion() {
        return functionVersion;
    }

    @Override
    public boolean equals(Object obj) {

        if (obj instanceof FunctionStatisticsItem) {
            FunctionStatisticsItem fsi = (FunctionStatisticsItem) obj;
            // The enums are compared by identity and the version by value. instanceof also admits
            // subclasses, so only these four fields decide equality.
            return deploymentId == fsi.deploymentId
                    && productType == fsi.productType
                    && functionType == fsi.functionType
                    && functionVersion.equals(fsi.functionVersion);
        }
        return false;
    }

    @Override
    public int hashCode() {

        // Hashes the same four fields that equals compares, so equal items get equal hashes.
        // Objects.hash boxes the int and hashes a null field as zero.
        return Objects.hash(deploymentId, productType, functionType, functionVersion);
    }
}
