/*
 * Holds a session's identifiers, configuration, start time and user as strings, plus its entities.
 */
package com.oracle.determinations.web.siebel.data;

public class SessionData {
	public String sessionID;
	public String associatedConfiguration;
	public String sessionStartTime;
	public String userID;
	public String sourceObjectIDValue;
	public String externalIdValue;
	public EntityData[] entities;
}
