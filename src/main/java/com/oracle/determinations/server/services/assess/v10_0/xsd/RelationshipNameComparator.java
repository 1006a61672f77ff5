package com.oracle.determinations.server.services.assess.v10_0.xsd;

import com.oracle.determinations.engine.Relationship;

import java.util.Comparator;

/**
 * Orders relationships by name (case-sensitive), nulls last, so schema text is stable.
 */
class RelationshipNameComparator implements Comparator{

	public int compare(Object obj1, Object obj2) {
		Relationship r1 = (Relationship) obj1;
		Relationship r2 = (Relationship) obj2;
		if (r1 == null && r2 == null){
			return 0;
		} else if (r1 == null) {
			return 1;
		}
		if (r2 == null) {
			return -1;
		}
		return r1.getName().compareTo(r2.getName());
	}
}
