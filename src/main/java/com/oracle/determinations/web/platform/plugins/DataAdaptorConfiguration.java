/*
 * Holds three connector settings with plain getters and setters and no validation: an API version
 * string that starts as "v1_2", a duplicate-email flag that starts false, and a maximum file-name
 * length that starts at 0.
 */
package com.oracle.determinations.web.platform.plugins;

/**
 * Configuration for data adaptor
 *
 */
public class DataAdaptorConfiguration {
	
	//Cloud Connector configuration properties
	private String scConnectorApiVersion = "v1_2";
	private boolean scAllowDuplicateEmails = false;
	private int scMaxFileNameLength;
	
	public void setSCConnectorVersion(String apiVersionString) {
		this.scConnectorApiVersion = apiVersionString;
	}
	public String getSCConnectorVersion() {
		return scConnectorApiVersion;
	}
	/**
	 * Despite its is-prefix, this method stores the duplicate-email flag, which
	 * getSCAllowDuplicateEmails reads back.
	 */
	public void isSCAllowDuplicationEmails(boolean allowDuplicateEmails) {
		this.scAllowDuplicateEmails = allowDuplicateEmails;
	}
	public boolean getSCAllowDuplicateEmails() {
		return scAllowDuplicateEmails;
	}
	
	public int getSCMaxFileNameLength() {
		return scMaxFileNameLength;
	}
	public void setSCMaxFileNameLength(int scMaxFileNameLength) {
		this.scMaxFileNameLength = scMaxFileNameLength;
	}
}
