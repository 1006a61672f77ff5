package com.oracle.determinations.server.services.assess;

import com.oracle.determinations.server.assess.AssessConfig;

import javax.xml.stream.XMLEventReader;

/**
 * Interface that defines how Assess Service &lt;assess-config> elements are
 * parsed.
 * 
 * @see AssessConfig
 * @see AssessAction
 * 
 */
public interface AssessConfigParser {

    /**
     * Called by AssessAction after assess-request is located and before session data is read from
     * the same reader.
     */
    AssessConfig parse(XMLEventReader payload);

}
