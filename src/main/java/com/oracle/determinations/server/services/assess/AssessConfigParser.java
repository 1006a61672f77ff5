package com.oracle.determinations.server.services.assess;

import com.oracle.determinations.server.assess.AssessConfig;
import com.oracle.determinations.util.xml.XMLWalker;

/**
 * Parses the <assess config> element in a request
 */
public interface AssessConfigParser {
	/**
	 * Parse the <code>assess-request/config</code> element. The client will
	 * already have entered the <code>config</code> element, upon method exit the
	 * client must leave this element
	 * @param xr
	 * 		the XMLWalker positioned inside <code>config</code>, may not be <code>null</code>.
	 * @param config
	 * 		the config object used by the assess engine
	 */
	void parse(XMLWalker xr, AssessConfig config);
}
