package com.oracle.determinations.siebel.io.data.engine;

import com.oracle.determinations.engine.EntityInstance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/** 
 * Data utilities
 */
public final class EngineDataUtils {

	private EngineDataUtils() {
	}

	/** 
	 * Converts a list of engine entity instances to corresponding data objects
	 * @param engineInstances List<com.oracle.determinations.engine.EntityInstance>
	 * @return List<com.oracle.determinations.siebel.io.data.engine.EngineDataObjectInstance>
	 */
	public static List toDataList(List engineInstances) {
		// A null input returns the shared immutable empty list, so callers must not add to the
		// result. Otherwise the result is a new list with one wrapper per element, in input order.
		if (engineInstances == null)
			return Collections.EMPTY_LIST;

		List result = new ArrayList(engineInstances.size());
		for (Iterator it = engineInstances.iterator(); it.hasNext();) {
			EntityInstance ei = (EntityInstance)it.next();
			EngineDataObjectInstance oi = new EngineDataObjectInstance(ei);
			result.add(oi);
		}
		return result;
	}

}
