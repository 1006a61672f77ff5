/*
 * Generic Assess service plugin named odsAssessServiceGeneric. It takes all behaviour from
 * GenericAssessService104 and supplies only its own endpoint, name and plugin factory.
 */
package com.oracle.determinations.server.services.assess.current;

import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.server.DSServletContext;
import com.oracle.determinations.server.plugins.DSServicePlugin;
import com.oracle.determinations.server.plugins.DSServicePluginInitArgs;
import com.oracle.determinations.server.services.assess.v10_4.GenericAssessService104;
import com.oracle.determinations.server.util.xml.XmlUtils;

public class GenericAssessServiceCurrent extends GenericAssessService104 {

    public static final String NAME = "odsAssessServiceGeneric";
    public static final String BASE_ENDPOINT = "/assess/soap/generic";
    public static final String BASE_NS_ENDPOINT = "/assess/types";

    public GenericAssessServiceCurrent() {
        super();
    }

    public GenericAssessServiceCurrent(InterviewRulebase rb, DSServletContext ctx) {
        // The endpoint is /assess/soap/generic/ plus the rulebase name made into a valid XML
        // element name, with no version segment.
        super(rb, ctx, BASE_ENDPOINT+"/"+XmlUtils.makeValidXmlElementName(rb.getName()));
    }

    @Override
    public DSServicePlugin getInstance(DSServicePluginInitArgs args) {
        // Builds a new service for the rulebase and servlet context in args; the instance this is
        // called on is left unchanged.
        return new GenericAssessServiceCurrent(args.getRulebase(), args.getServletContext());
    }

    @Override
    public String getName() {
        return NAME;
    }

}
