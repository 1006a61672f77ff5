/*
 * Product variants that the script classes switch on to choose seed and upgrade SQL.
 */
package com.oracle.determinations.hub.exec;

public enum ProductType {
	PRIVATE_CLOUD,
	SERVICE_CLOUD,
	OCI,
	;
}
