package com.oracle.determinations.server.services.assess;

import com.oracle.determinations.server.assess.data.AssessData;

import javax.xml.stream.XMLEventReader;

/**
 * Interface that defines how Assess Service &lt;session-data> elements are
 * parsed.
 * 
 * @see AssessData
 * @see AssessAction
 * 
 */
public interface SessionDataParser {

    /**
     * Runs after the config parser has consumed its part of the same payload.
     */
    public AssessData parse(XMLEventReader payload, AssessAction action);

}
