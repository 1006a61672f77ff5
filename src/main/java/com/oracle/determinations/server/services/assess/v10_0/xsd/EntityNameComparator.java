package com.oracle.determinations.server.services.assess.v10_0.xsd;

import com.oracle.determinations.engine.Entity;

import java.util.Comparator;

/**
 * Compare entities by name. Null entities sort last, the global entity sorts first,
 * and the remaining names are compared lexicographically.
 */
class EntityNameComparator implements Comparator{
	
	private static final String GLOBAL_NAME = "global";

	public int compare(Object obj1, Object obj2) {
		Entity e1 = (Entity) obj1;
		Entity e2 = (Entity) obj2;
		if (e1 == null && e2 == null){
			return 0;
		} else if (e1 == null) {
			return 1;
		}
		if (e2 == null) {
			return -1;
		}
		// Equal names return 0 before the global checks, so two entities both named global compare
		// equal.
		if (e1.getName().equals(e2.getName())) {
			return 0;
		}
		// Global is decided by the name alone, not by isGlobal().
		if (GLOBAL_NAME.equals(e1.getName())) {
			return -1;
		}
		if (GLOBAL_NAME.equals(e2.getName())) {
			return 1;
		}
		// Case-sensitive: "Zed" sorts before "apple" because 'Z' (90) is below 'a' (97).
		return e1.getName().compareTo(e2.getName());
	}
}
