/*
 * Usage log entry for one deployment, product type, function type and function version. These four
 * are final and fixed at construction, while id and lastUsed start at 0 and null.
 */
package com.oracle.determinations.hub.model;

import java.util.Date;

public class FunctionStatisticsLog {
	
	private int id;
	
	private Date lastUsed;
	
	private final int deploymentId;

	private final SessionProductType productType;
	
	private final SessionFunctionType functionType;
	
	private final String functionVersion;
	
	public FunctionStatisticsLog(int deploymentId, 
									   SessionProductType productType,
									   SessionFunctionType functionType,
									   String functionVersion) {
		this.deploymentId = deploymentId;
		this.productType = productType;
		this.functionType = functionType;
		this.functionVersion = functionVersion;
	}
	
	/**
	 * The only way to change id after construction; until it is called, getId returns 0.
	 */
	public void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	/**
	 * Unlike the identifying fields, lastUsed can be replaced any number of times on the same
	 * entry.
	 */
	public void setLastUsed(Date lastUsed) {
		this.lastUsed = lastUsed;
	}

	public Date getLastUsed() {
		return lastUsed;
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
	
	
}
