package com.oracle.determinations.remote;

import com.oracle.determinations.engine.EntityInstance;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public final class MappingUtils {

	
	private MappingUtils() {
		//should not be instantiated
	}
	
	/**
	 * Map a collection of engine EntityInstance into their Remote.SessionData equivalents.
	 * 
	 * Returns null if the collection is null. Each instance is looked up in the
	 * session by name; the list holds whatever the session returns for it.
	 */
	public static List mapInstancesToData(SessionData session, String entityName, Collection entityInstances) {
		if (entityInstances == null) {
			return null;
		}
		
		List newList = new ArrayList(entityInstances.size());
		Iterator eiIter = entityInstances.iterator();
		while (eiIter.hasNext()) {
			// Every element must be an engine EntityInstance, otherwise the cast throws
			// ClassCastException.
			EntityInstance ei = (EntityInstance) eiIter.next();
			EntityInstanceData eiData = session.findEntityInstanceData(ei.getName(), entityName);
			// Null results are kept, so the output has the same size and order as the input.
			newList.add(eiData);
		}
		return newList;
	}
}
