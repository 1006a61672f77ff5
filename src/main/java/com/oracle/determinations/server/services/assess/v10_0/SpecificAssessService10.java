/*
 * Version 10.0 Assess service bound to one rulebase, whose namespace and action URIs name that
 * rulebase. The rulebase constructor sets the rulebase XML id and picks the 10.0 specific parsers
 * and writer. It then registers five actions whose URIs read that id back through
 * getRulebaseXmlId. Finally it builds the WSDL from the generic 10.0 templates plus XSD content
 * describing the rulebase's entities. Actions reach the parsers, writer and id through the
 * AssessService getters.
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
import com.oracle.determinations.server.services.assess.v10_0.xml.SpecificResponseWriter10;
import com.oracle.determinations.server.services.assess.v10_0.xml.SpecificSessionDataParser10;
import com.oracle.determinations.server.services.assess.v10_0.xsd.SpecificRulebaseXsdTypesWriter10;
import com.oracle.determinations.server.util.xml.XmlUtils;
import com.w3c.encoding.URLUTF8Encoder;

import java.text.MessageFormat;
import java.util.HashMap;

public class SpecificAssessService10 extends AbstractNativeService implements AssessService {

    public static final String VERSION = "10.0";
    public static final String NAME = "odsAssessServiceSpecific" + VERSION;
    public static final String BASE_ENDPOINT = "/assess/soap/specific/" + VERSION;
    public static final String ENTITIES_PROP = "entities";
    public static final String ENTITY_TYPES_PROP = "entity-types";

    public static final String NAMESPACE = "http://oracle.com/determinations/server/"
            + VERSION + "/{0}/types";

    private AssessResponseWriter sdWriter;
    private SessionDataParser sdParser;
    private AssessConfigParser configParser;

    private String xmlRulebaseId;

    /**
     * Sets up the parsers and writer only. With no rulebase, xmlRulebaseId stays null and no
     * actions are registered, so getInstance provides the working instance.
     */
    public SpecificAssessService10() {
        super();
        this.sdWriter = new SpecificResponseWriter10();
        this.sdParser = new SpecificSessionDataParser10();
        this.configParser = new AssessConfigParser10();
        
    }

    public SpecificAssessService10(InterviewRulebase rb, DSServletContext ctx) {
        super(NAME, rb, ctx, MessageFormat.format(NAMESPACE, URLUTF8Encoder.encode(XmlUtils.makeValidXmlElementName(rb.getName()).toLowerCase())), BASE_ENDPOINT+"/"+XmlUtils.makeValidXmlElementName(rb.getName()));
        this.sdWriter = new SpecificResponseWriter10();
        this.sdParser = new SpecificSessionDataParser10();
        this.configParser = new AssessConfigParser10();
        // Must be assigned before the addAction calls below. Because isSpecific is true, each
        // getAction reads this id; if it were set later, the URIs would not name the rulebase.
        this.xmlRulebaseId = XmlUtils.makeValidXmlElementName(rb.getName()).toLowerCase();

        // AssessAction URL-encodes the id in its URI, while the v10_0 actions insert it as
        // returned.
        addAction(ListGoalsAction10.getAction(this), ListGoalsAction10.class);
        addAction(AssessAction.getAction(this), AssessAction.class);
        addAction(GetRulebaseVersionAction10.getAction(this), GetRulebaseVersionAction10.class);
        addAction(GetScreenAction10.getAction(this), GetScreenAction10.class);
        addAction(ListScreensAction10.getAction(this), ListScreensAction10.class);

        // The map passes TemplatedWsdl the output of SpecificRulebaseXsdTypesWriter10 for this
        // rulebase under the entities and entity-types keys; the generic service passes no such
        // map.
        HashMap props = new HashMap(1);
        props.put(ENTITIES_PROP, SpecificRulebaseXsdTypesWriter10.writeEntities(rb.getRulebase()));
        props.put(ENTITY_TYPES_PROP, SpecificRulebaseXsdTypesWriter10.writeEntityTypes(rb.getRulebase()));
        wsdl = new TemplatedWsdl(this, GenericAssessService10.WSDL_TEMPLATE,
                GenericAssessService10.XSD_TEMPLATE,
                props);
    }

    @Override
    public DSServicePlugin getInstance(DSServicePluginInitArgs args) {
        return new SpecificAssessService10(args.getRulebase(), args.getServletContext());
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
        // True makes each action's getAction use this rulebase's id in place of the literal
        // rulebase.
        return true;
    }

    @Override
    public String getRulebaseXmlId() {
        return xmlRulebaseId;
    }

}
