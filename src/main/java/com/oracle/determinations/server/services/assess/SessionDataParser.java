package com.oracle.determinations.server.services.assess;

import com.oracle.determinations.server.assess.data.AssessData;
import com.oracle.determinations.server.services.AbstractServiceAction;
import com.oracle.determinations.util.xml.XMLWalker;

/**
 * Interface used to parse the session data (global-instance) in an Assess service
 * request.
 */
public interface SessionDataParser {
	/**
	 * Parses the global-instance XML from the walker.
	 * @param xr
	 *            the XML walker, may not be <code>null</code>.
	 * @param action
	 *            the service action, the goal is going to be invoked within
	 *            this action, may not be <code>null</code>.
	 * @return the assess data parsed from the global-instance XML. May not be
	 *         <code>null</code>
	 */
	AssessData parse(XMLWalker xr, AbstractServiceAction action);
}
