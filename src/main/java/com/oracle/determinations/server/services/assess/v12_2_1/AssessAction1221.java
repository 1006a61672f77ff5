/*
 * Handles one version 12.2.1 Assess SOAP request. It reads an optional config element and then a
 * required global-instance element from the payload, runs AssessEngine against the rulebase
 * captured when the action was built, and builds the reply with the parent service's response
 * writer. The parsers and writer come from the parent, which must be an AssessService. Each call
 * logs either a completed or a terminated instrumentation event, carrying the elapsed
 * milliseconds.
 */
package com.oracle.determinations.server.services.assess.v12_2_1;

import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.server.SOAPServiceRequest;
import com.oracle.determinations.server.assess.AssessConfig;
import com.oracle.determinations.server.assess.AssessEngine;
import com.oracle.determinations.server.assess.AssessResult;
import com.oracle.determinations.server.assess.data.AssessData;
import com.oracle.determinations.server.exceptions.DeterminationsServerException;
import com.oracle.determinations.server.exceptions.InvalidRequestException;
import com.oracle.determinations.server.instrumentation.AssessServiceProcessCompletedEvent;
import com.oracle.determinations.server.instrumentation.AssessServiceProcessTerminatedEvent;
import com.oracle.determinations.server.services.AbstractServiceAction;
import com.oracle.determinations.server.services.NativeService;
import com.oracle.determinations.server.services.assess.AssessActionUtils;
import com.oracle.determinations.server.services.assess.AssessConfigParser;
import com.oracle.determinations.server.services.assess.AssessResponseWriter;
import com.oracle.determinations.server.services.assess.AssessService;
import com.oracle.determinations.server.services.assess.SessionDataParser;
import com.oracle.determinations.util.plugins.instrumentation.InstrumentationUtils;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;
import com.oracle.determinations.util.xml.XMLWalker;
import com.oracle.determinations.util.xml.XMLWalkerException;

public final class AssessAction1221 extends AbstractServiceAction {
	/** this action name */
	public static final String NAME = "Assess";
	private SessionDataParser sdParser;
	private AssessResponseWriter sdWriter;
	private AssessConfigParser configParser;
	private InterviewRulebase rb;
	
	/**
	 * Creates a new AssessAction in the context of the given service
	 * @param parent
	 * 		the parent service, may not be <code>null</code>
	 */
	public AssessAction1221(NativeService parent) {
		super(parent, NAME, getAction(parent), "assess");
		AssessService service = (AssessService)parent;
		sdParser = service.getSessionDataParser();
		sdWriter = service.getSessionDataWriter();
		configParser = service.getConfigParser();
		// The rulebase is read once here and reused for every request this instance processes.
		rb = this.service.getLatestRulebase();
	}
	
	
	/**
	 * Returns the full action name for this service action
	 * @param parent
	 * 		the parent service, may not be <code>null</code>
	 * @return
	 * 		the action (eg http://oracle.com/determinations/server/11.0/<rulebase name>/types/Assess, never <code>null</code>
	 */
	public static String getAction(NativeService parent){
		return AssessActionUtils.getAction(parent, NAME);
	}
	
	@Override
	public XMLStringBufferWriter process(final SOAPServiceRequest request) {
		// Taken before the null check so that even a rejected request reports an elapsed time in
		// its terminated event.
		final long startTime = System.currentTimeMillis();
		try {
			if (request == null)
				throw new DeterminationsServerException("There is no request to process");

			// Sets the inherited language field per request; AssessEngine uses it below.
			language = getLanguage(request);
			
			try{
				XMLWalker xr = request.getPayload();
				xr.enterRequiredElement("assess-request");
				// Returns null when assess-request has no child, which falls through to the
				// global-instance error below.
				String el = xr.enterElement();
				AssessConfig config = new AssessConfig();
				
				// config
				if (el!= null && el.equals("config")) {
					// The parser consumes the children of config, and this method then leaves
					// config and reads the next sibling.
					configParser.parse(xr, config);
					xr.leaveElement();
					// read the next element
					el = xr.enterElement();
				}
				
				// global-instance
				if (el == null || !el.equals("global-instance"))
					throw new InvalidRequestException("Invalid element. Expected: global-instance. Actual: " + ((el != null)?el:"<null>"));
				AssessData data = sdParser.parse(xr, this);
				xr.leaveElement();
				
				// do assessment
				AssessResult result = AssessEngine.assess(rb, language, config, data);
				
				// The writer also gets the parent's rulebase XML ID so the reply can name the
				// rulebase that was assessed.
				XMLStringBufferWriter writer = sdWriter.writeResponse(this, result, (((AssessService)super.getParentService()).getRulebaseXmlId()));
				InstrumentationUtils.log(ctx, this, new AssessServiceProcessCompletedEvent(rb, service.getVersion(), (System.currentTimeMillis() - startTime)));
				return writer;
			} catch(XMLWalkerException ex){
				// Walker errors become InvalidRequestException, which the outer catch then logs as
				// terminated.
				throw new InvalidRequestException("Invalid request: " + ex.getMessage(), ex);
			}
		} catch (Exception ex) {
			// Every failure, including a null request, logs a terminated event and rethrows the
			// same exception unchanged.
			InstrumentationUtils.log(ctx, this, new AssessServiceProcessTerminatedEvent(rb, service.getVersion(), (System.currentTimeMillis() - startTime)));
			throw ex;
		}
	}
}
