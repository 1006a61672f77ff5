package com.oracle.determinations.server.services.assess;

public final class AssessConstants {
	
	/**
	 * Holds constants only; the private constructor stops anyone creating an instance.
	 */
	private AssessConstants(){}
	
	/** The logical name for a generic Assess service */
	public static final String GENERIC_NAME = "odsAssessServiceGeneric";
	/** The root namespace part for generic Assess service namespaces */
	public static final String BASE_NS_ENDPOINT = "/assess/types";
	
	/** The name under which specific assess (SOAP endpoint) services are registered */
	public static final String SPECIFIC_NAME = "odsAssessServiceSpecific";
	/** The base path for specific Assess service SOAP endpoints (servlet mapping relative) */
	public static final String SPECIFIC_BASE_ENDPOINT = "/assess/soap/specific";
}
