package com.oracle.determinations.server.services.assess.v10_0.xsd;

import com.oracle.determinations.engine.Relationship;

import java.util.Comparator;

/**
 * Orders relationships by name (case-sensitive), nulls last, so schema text is stable.
 */
class RelationshipNameComparator implements Comparator{

	public int compare(Object obj1, Object obj2) {
		Relationship a1 = (Relationship) obj1;
		Relationship a2 = (Relationship) obj2;
		if (a1 == null && a2 == null){
			return 0;
		} else if (a1 == null) {
			return 1;
		}
		if (a2 == null) {
			return -1;
		}
		return a1.getName().compareTo(a2.getName());
	}
}
