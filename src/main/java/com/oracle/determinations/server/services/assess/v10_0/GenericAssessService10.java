/*
 * Version 10.0 generic Assess service for one rulebase. The rulebase-bound constructor picks the
 * 10.0 generic parsers and writer, registers five actions and builds the WSDL from the 10.0
 * templates. The actions then read the parsers, writer, version and mode back through the
 * AssessService getters. getInstance is the plugin entry that produces such a bound instance.
 */
package com.oracle.determinations.server.services.assess.v10_0;

import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.server.DSServletContext;
import com.oracle.determinations.server.plugins.DSServicePlugin;
import com.oracle.determinations.server.plugins.DSServicePluginInitArgs;
import com.oracle.determinations.server.services.AbstractNativeService;
import com.oracle.determinations.server.services.TemplatedWsdl;
import com.oracle.determinations.server.services.assess.AssessAction;
import com.oracle.determinations.server.services.assess.AssessConfigParser;
import com.oracle.determinations.server.services.assess.AssessResponseWriter;
import com.oracle.determinations.server.services.assess.AssessService;
import com.oracle.determinations.server.services.assess.SessionDataParser;
import com.oracle.determinations.server.services.assess.v10_0.xml.AssessConfigParser10;
import com.oracle.determinations.server.services.assess.v10_0.xml.GenericResponseWriter10;
import com.oracle.determinations.server.services.assess.v10_0.xml.GenericSessionDataParser10;
import com.oracle.determinations.server.util.xml.XmlUtils;

public class GenericAssessService10 extends AbstractNativeService implements AssessService {

    public static final String WSDL_TEMPLATE = "10.0/assess.wsdl.vm";
    public static final String XSD_TEMPLATE = "10.0/assess.xsd.vm";
    public static final String VERSION = "10.0";

    public static final String NAME = "odsAssessServiceGeneric" + "10";
    public static final String BASE_ENDPOINT = "/assess/soap/generic/" + VERSION;
    public static final String NAMESPACE = "http://oracle.com/determinations/server/" + VERSION
            + "/rulebase/types";

    private SessionDataParser sdParser;
    private AssessResponseWriter sdWriter;
    private AssessConfigParser configParser;
    private String rulebaseXmlId;

    /**
     * Sets up the parsers and writer only. It registers no actions, assigns no wsdl, and leaves
     * getRulebaseXmlId returning null; getInstance yields the usable instance.
     */
    public GenericAssessService10() {
        super();
        this.sdParser = new GenericSessionDataParser10();
        this.sdWriter = new GenericResponseWriter10();
        this.configParser = new AssessConfigParser10();
    }

    protected GenericAssessService10(InterviewRulebase rb, DSServletContext ctx) {
        // The endpoint keeps the case of the element-safe rulebase name, while rulebaseXmlId below
        // is lowercased. The namespace is fixed and names no rulebase.
        super(NAME, rb, ctx, NAMESPACE, BASE_ENDPOINT+"/"+XmlUtils.makeValidXmlElementName(rb.getName()));
        this.sdParser = new GenericSessionDataParser10();
        this.sdWriter = new GenericResponseWriter10();
        this.configParser = new AssessConfigParser10();
        this.rulebaseXmlId = XmlUtils.makeValidXmlElementName(rb.getName()).toLowerCase();

        addAction(ListGoalsAction10.getAction(this), ListGoalsAction10.class);
        addAction(AssessAction.getAction(this), AssessAction.class);
        addAction(GetRulebaseVersionAction10.getAction(this), GetRulebaseVersionAction10.class);
        addAction(GetScreenAction10.getAction(this), GetScreenAction10.class);
        addAction(ListScreensAction10.getAction(this), ListScreensAction10.class);

        // Uses the shared 10.0 templates with no extra properties, whereas the specific service
        // adds entity XSD content.
        wsdl = new TemplatedWsdl(this, WSDL_TEMPLATE, XSD_TEMPLATE);
    }

    @Override
    public DSServicePlugin getInstance(DSServicePluginInitArgs args) {
        return new GenericAssessService10(args.getRulebase(), args.getServletContext());
    }

    @Override
    public String getVersion() {
        return VERSION;
    }

    @Override
    public SessionDataParser getSessionDataParser() {
        return this.sdParser;
    }

    @Override
    public AssessResponseWriter getSessionDataWriter() {
        return this.sdWriter;
    }

    @Override
    public AssessConfigParser getConfigParser() {
        return this.configParser;
    }

    @Override
    public boolean isSpecific() {
        // False makes every action URI carry the literal rulebase segment instead of the rulebase
        // id.
        return false;
    }

    @Override
    public String getRulebaseXmlId() {
        return rulebaseXmlId;
    }

}
