/*
 * Produces sorted copies of entity, attribute and relationship lists so that generated schema text
 * comes out in a repeatable order. Each method copies its list into an array, sorts the array with
 * one shared static comparator and returns a list view of that array.
 */
package com.oracle.determinations.server.services.assess.v10_0.xsd;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Helper class to provide consistent sorting of Rulebase objects for WSDL/XSD generation.
 */
public abstract class SortingUtils {
	
	/**
	 * Puts entities named global first and null entries last, and orders the other names
	 * lexicographically.
	 */
	private static final Comparator entityComparator = new EntityNameComparator();
	private static final Comparator attributeComparator = new AttributeNameComparator();
	private static final Comparator relationshipComparator = new RelationshipNameComparator();

	
	public static List getSortedEntities(List entities) {
		 Object[] entitiesArray = entities.toArray();
		 Arrays.sort(entitiesArray, entityComparator);
		 // The caller's list is left as it was, and the returned list is a fixed-size view over
		 // the sorted array, so add or remove on it throws UnsupportedOperationException.
		 return Arrays.asList(entitiesArray);
	}
	
	public static List getSortedAttributes(List attributes) {
		Object[] attributesArray = attributes.toArray();
		Arrays.sort(attributesArray, attributeComparator);
		return Arrays.asList(attributesArray);
	}
	
	public static List getSortedRelationships(List relationships) {
		Object[] relationshipsArray = relationships.toArray();
		Arrays.sort(relationshipsArray, relationshipComparator);
		return Arrays.asList(relationshipsArray);
	}

}
