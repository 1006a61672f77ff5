/*
 * Defines the kinds of Hub object an audit entry can refer to, each paired with the display text
 * recorded for it. getText returns that text as given, and toString returns it with null turned
 * into an empty string. fromString maps a text back to its constant by scanning values() in order,
 * and falls back to NONE when nothing matches.
 */
package com.oracle.determinations.hub.audit;

import java.util.Objects;

/**
 * The type of Hub objects used in audit entries.
 */
public enum AuditObjectType
{
	/**
	 * NONE carries the empty text, so fromString("") finds NONE by an exact match, and any unknown
	 * text also ends at NONE.
	 */
	NONE("")
	, VERSION("Version")
	, REFERENCE("Reference")
	, USER("User")
	, API_CLIENT("API Client")
	, SESSION("Session")
	, DEPLOYMENT("Deployment")
	, DEPLOYMENT_INFORMATION("Deployment Information")
	, DEPLOYMENT_VERSION("Deployment Version")
	, DEPLOYMENT_SESSION_USAGE("Deployment Session Usage")
	, DEPLOYMENT_CHANNEL("Deployment Channel")
	, COLLECTION("Collection")
	, DETERMINATIONS_API_STATUS("Determinations API Access")
	, PASSWORD("Password")
	, PASSWORD_POLICIES("Password Policies")
	, IDENTITY_MANAGEMENT_SETTINGS("Identity Management Settings")
	, MESSAGE_LOG("Message Log")
	, CUSTOM_CERTIFICATE("Custom Certificate")
	, CONNECTION("Connection")
	, CONNECTION_METADATA("Connection Metadata")
	, PROJECT("Project")
	, PROJECT_SNAPSHOT("Project Snapshot")
	, PROJECT_VERSION("Project Version")
	, RULEBASE("Compiled Project")
	, STATISTICS_CHART_DATA("Statistics Chart Data")
	, MOBILE_ASSESSMENT("Mobile Assessment")
	, SHARED_SECRET("Shared Secret")
	, SECURITY_TOKEN("Security Token")
	, SERVER_LIST("Server List")
	, ABOUT("About")
	, CONFIGURATION("Configuration")
	, CORS_WHITELIST("CORS Whitelist")
	, NEWS("News")
	, ACTION_LOG("Action Log")
	, IDCS_CONNECTION("IDCS Connection")
	, AUDIT_ENTRY("Audit Entry")
	, HUB_PAGE("Hub Web Page")
	, GSE_PASSWORD("GSE System User Password")
	, OBJECT("Object")
	, BEARER_TOKEN("Bearer Token")
	, CLIENT_CERTIFICATE("Client Certificate")
	, INCLUSION("Inclusion")
	, CHECKPOINT("Checkpoint");
	
	private final String text;

	private AuditObjectType(String text)
	{
		this.text = text;
	}
	
	/**
	 * Answers the text value of this entity.
	 * 
	 * @return this instance's value
	 */
	public String getText()
	{
		return this.text;
	}
	
	@Override
	public String toString()
	{
		return this.text == null ? "" : this.text;
	}
	
	/**
	 * Answers the <code>AuditObjectType</code> with the specified text.
	 * 
	 * @param text	the text of the <code>AuditObjectType</code> to find
	 * @return the found <code>AuditObjectType</code> or <i>NONE</i>
	 */
	public static AuditObjectType fromString(String text) 
	{
		for(AuditObjectType value : values())
		{
			// Objects.equals compares case-sensitively and accepts null, so fromString("Version")
			// gives VERSION, while fromString("version") and fromString(null) both give NONE
			// because every constant's text is a non-null literal.
			if(Objects.equals(value.text, text))
			{
				return value;
			}
		}
		
		return NONE;
	}
}
