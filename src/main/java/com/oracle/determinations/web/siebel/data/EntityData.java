/*
 * Holds a named entity instance with its attributes and relationships arrays.
 */
package com.oracle.determinations.web.siebel.data;

public class EntityData {
	public String entityName;
	public String entityInstanceName;
	public AttributeData[] attributes;
	public RelationshipData[] relationships;
}
