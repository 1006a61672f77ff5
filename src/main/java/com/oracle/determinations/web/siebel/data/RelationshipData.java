/*
 * Holds a relationship's name, source entity and target instance name, all strings.
 */
package com.oracle.determinations.web.siebel.data;

public class RelationshipData {
	public String relationshipName;
	public String relationshipSourceEntity;
	public String relationshipTargetInstanceName;
}
