package com.oracle.determinations.server.services.assess;

import com.oracle.determinations.server.assess.AssessResult;
import com.oracle.determinations.server.services.AbstractServiceAction;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;

/**
 * Interface used to write the response data from an Assess service
 * request.
 */
public interface AssessResponseWriter {
	/**
	 * Write the global-instance XML element as part of the Assess service response.
	 * @param action
	 *            the executing service action, the responses produced by the
	 *            service. May not be <code>null</code>.
	 * @param result
	 *            the result of the assessment, may not be <code>null</code>.
	 * @param rulebaseXmlId
	 *             the rulebase XML ID of the service that performed the assessment.
	 * @return the buffer containing the full SOAP response. The desired
	 *          <code>global-instance</code> element is the expected child of the
	 *          <code>body</code> element. May not be <code>null</code>.
	 */
	XMLStringBufferWriter writeResponse(AbstractServiceAction action, AssessResult result, String rulebaseXmlId);
}
