/*
 * Declares the step that turns an AssessAction and its AssessResult into the response XML, given
 * the rulebase alias.
 */
package com.oracle.determinations.server.services.assess;

import com.oracle.determinations.server.assess.AssessResult;
import com.oracle.determinations.server.util.xml.XmlStringWriter;

public interface AssessResponseWriter {

    public XmlStringWriter writeResponse(AssessAction action, AssessResult result,
            String rulebaseAlias);

}
