/*
 * Parses assess configuration using the 10.3 rules, then forces the show-irrelevant-if-unknown
 * setting to false, so a 10.4 configuration never enables it, whatever the parsed input said.
 */
package com.oracle.determinations.server.services.assess.v10_4.xml;

import com.oracle.determinations.server.assess.AssessConfig;
import com.oracle.determinations.server.services.assess.v10_3.xml.AssessConfigParser103;

import javax.xml.stream.XMLEventReader;

public final class AssessConfigParser104 extends AssessConfigParser103 {

  @Override
  public AssessConfig parse(XMLEventReader reader) {
    AssessConfig config = super.parse(reader);
    /**
     * Version 10.4: irrelevant stuff no longer shown
     */
    config.setShowIrrelevantIfUnknown(false);
    return config;
  }
}
