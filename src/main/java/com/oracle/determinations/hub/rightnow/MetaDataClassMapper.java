package com.oracle.determinations.hub.rightnow;

import java.util.Map;

/**
 * Presents an interface to obtain the appropriate RightNow-specific Meta Data elements for a given name
 */
public interface MetaDataClassMapper {
	/**
	 * Returns a map from MetaDataTable names to MetaDataClass instances
	 * @return a static Map
	 */
	public Map<String,MetaDataClass> getMetaDataClassesMap();
}
