package com.oracle.determinations.server.services.assess.v10_0.xsd;

import com.oracle.determinations.engine.Attribute;

import java.util.Comparator;

/**
 * Orders attributes by name (case-sensitive), nulls last, so schema text is stable.
 */
class AttributeNameComparator implements Comparator{

	public int compare(Object obj1, Object obj2) {
		Attribute a1 = (Attribute) obj1;
		Attribute a2 = (Attribute) obj2;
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
