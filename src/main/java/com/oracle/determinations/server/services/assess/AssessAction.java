/*
 * Handles an Assess request for one service. The constructor copies the parsers and response
 * writer from the parent AssessService and takes the assess engine and rulebase from the parent's
 * context. process then reads the request in one pass, config first and session data second, runs
 * the engine and hands the result to the response writer. getAction builds the SOAP action URI
 * that the services register this action under.
 */
package com.oracle.determinations.server.services.assess;

import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.server.assess.AssessConfig;
import com.oracle.determinations.server.assess.AssessEngine;
import com.oracle.determinations.server.assess.AssessResult;
import com.oracle.determinations.server.assess.data.AssessData;
import com.oracle.determinations.server.exceptions.DeterminationsServerException;
import com.oracle.determinations.server.services.AbstractServiceAction;
import com.oracle.determinations.server.services.NativeService;
import com.oracle.determinations.server.util.soap.DSSoapRequest;
import com.oracle.determinations.server.util.xml.XmlStringWriter;
import com.oracle.determinations.server.util.xml.XmlUtils;
import com.w3c.encoding.URLUTF8Encoder;

import java.text.MessageFormat;

import javax.xml.stream.XMLEventReader;

/**
 * Assess Service &lt;assess-request> request action.
 * 
 * @see AbstractServiceAction
 * @see NativeService
 * 
 */
public class AssessAction extends AbstractServiceAction {

    public static final String NAME = "Assess";

    public static final String ACTION_FORMAT = 
            "http://oracle.com/determinations/server/{0}/{1}/types/Assess";

    public static final String ERROR_EVENT_CODE = "assess.request.event.error";
    public static final String ERROR_EVENT_MESSAGE = "The rulebase generated the following error events";

    private SessionDataParser sdParser;
    private AssessResponseWriter sdWriter;
    private AssessConfigParser configParser;
    private AssessEngine engine;
    private InterviewRulebase rb;

    /**
     * parent must be an AssessService; the casts here and in getAction throw ClassCastException
     * otherwise.
     */
    public AssessAction(NativeService parent) {
        super(parent, NAME, getAction((AssessService) parent));
        AssessService service = (AssessService) parent;
        this.sdParser = service.getSessionDataParser();
        this.sdWriter = service.getSessionDataWriter();
        this.configParser = service.getConfigParser();
        this.engine = this.parent.getContext().getAssessEngine();
        this.rb = this.parent.getRulebase();
    }

    @Override
    public XmlStringWriter process(DSSoapRequest request) {
        if (request==null)throw new DeterminationsServerException("There is no request to process");
        language = getLanguage(request);
        timezone = getTimeZone(request);
        XMLEventReader payload = request.getPayload();
        // Moves the streaming reader to assess-request. Both parsers below read on from that
        // position, so the config must be parsed before the session data and the two calls cannot
        // be swapped.
        XmlUtils.findElement("assess-request", payload);

        AssessConfig config = configParser.parse(payload);
        AssessData data = sdParser.parse(payload, this);
        AssessResult result = engine.assess(rb, language, config, data);

        return sdWriter.writeResponse(this, result,
                ((AssessService) super.getParentService()).getRulebaseXmlId());
    }

    public static String getAction(AssessService parent) {
        String rb = parent.isSpecific() ? URLUTF8Encoder.encode(parent.getRulebaseXmlId()) : "rulebase";
        return MessageFormat.format(ACTION_FORMAT, parent.getVersion(), rb);
    }

}
