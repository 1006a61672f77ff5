/*
 * Immutable usage record for one combination of deployment, product type, function type and
 * function version, together with the time it was last used.
 */
package com.oracle.determinations.hub.model;

import java.util.Date;

public class FunctionStatisticsAggregate {
	
	private final int deploymentId;

	private final SessionProductType productType;
	
	private final SessionFunctionType functionType;
	
	private final String functionVersion;
	
	/**
	 * The Date is stored and returned as given without a copy, so the caller and this object share
	 * the same mutable instance.
	 */
	private final Date lastUsed;
	
	public FunctionStatisticsAggregate(int deploymentId,
											  SessionProductType productType,
											  SessionFunctionType functionType,
											  String functionVersion,
											  Date lastUsed) {
		this.deploymentId = deploymentId;
		this.productType = productType;
		this.functionType = functionType;
		this.functionVersion = functionVersion;
		this.lastUsed = lastUsed;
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

	public Date getLastUsed() {
		return lastUsed;
	}
	
}
