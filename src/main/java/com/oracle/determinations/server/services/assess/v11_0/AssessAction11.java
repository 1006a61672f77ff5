package com.oracle.determinations.server.services.assess.v11_0;

import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.server.assess.AssessConfig;
import com.oracle.determinations.server.assess.AssessEngine;
import com.oracle.determinations.server.assess.AssessResult;
import com.oracle.determinations.server.assess.data.AssessData;
import com.oracle.determinations.server.exceptions.DeterminationsServerException;
import com.oracle.determinations.server.exceptions.InvalidRequestException;
import com.oracle.determinations.server.instrumentation.AssessServiceProcessRequestEvent;
import com.oracle.determinations.server.services.AbstractServiceAction;
import com.oracle.determinations.server.services.NativeService;
import com.oracle.determinations.server.services.assess.AssessActionUtils;
import com.oracle.determinations.server.services.assess.AssessConfigParser;
import com.oracle.determinations.server.services.assess.AssessResponseWriter;
import com.oracle.determinations.server.services.assess.AssessService;
import com.oracle.determinations.server.services.assess.SessionDataParser;
import com.oracle.determinations.server.soap.DSSoapRequest;
import com.oracle.determinations.util.plugins.instrumentation.InstrumentationUtils;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;
import com.oracle.determinations.util.xml.XMLWalker;
import com.oracle.determinations.util.xml.XMLWalkerException;

/**
 * Handles the Assess action. The request may hold an optional config element, which must come
 * before the required global-instance. The session data is then assessed against the latest
 * rulebase reported by the service when the request is processed.
 */
public class AssessAction11 extends AbstractServiceAction {

	public static final String ERROR_EVENT_CODE = "assess.request.event.error";
	public static final String ERROR_EVENT_MESSAGE = "The rulebase generated the following error events";

	public static final String NAME = "Assess";

	private SessionDataParser sdParser;
	private AssessResponseWriter sdWriter;
	private AssessConfigParser configParser;
	private AssessEngine engine;

	/**
	 * Creates an instance of the assess action.
	 * 
	 * @param parent
	 *            The {@code NativeService} that this action belongs to.
	 */
	public AssessAction11(NativeService parent) {
		super(parent, NAME, getAction(parent), "assess");

		// The parent must be an AssessService, or construction fails with a ClassCastException.
		AssessService service = (AssessService) parent;
		this.sdParser = service.getSessionDataParser();
		this.sdWriter = service.getSessionDataWriter();
		this.configParser = service.getConfigParser();
		this.engine = this.service.getContext().getAssessEngine();
	}

	/**
	 * Gets a string representing the SOAP action that this action represents,
	 * with the assumption that the specified {@code NativeService} is the
	 * parent.
	 * 
	 * @param parent
	 *            The {@code NativeService} that will be the parent of this
	 *            action.
	 * @return The action name.
	 */
	public static String getAction(NativeService parent) {
		return AssessActionUtils.getAction(parent, NAME);
	}

	@Override
	public XMLStringBufferWriter process(DSSoapRequest request) {
		// Pre: Request shouldn't be null
		if (request == null) {
			throw new DeterminationsServerException(
					"There is no request to process");
		}
		language = getLanguage(request);

		try {
			// Parse the request
			XMLWalker xr = request.getPayload();
			xr.enterRequiredElement("assess-request");
			// This is null when assess-request has no child element. The null case is handled
			// below.
			String el = xr.enterElement();

			// Parse the configuration (if provided)
			AssessConfig config = new AssessConfig();
			// If config is absent, a default AssessConfig is used. The next element is read only
			// after config is consumed, so "el" then refers to global-instance.
			if (el != null && el.equals("config")) {
				this.configParser.parse(xr, config);
				xr.leaveElement();
				el = xr.enterElement();
			}

			// Parse the session data
			if (el == null || !el.equals("global-instance")) {
				// A missing or out-of-order global-instance, including one placed before config,
				// is rejected here.
				throw new InvalidRequestException(
						"Invalid element. Expected: global-instance. Actual: "
								+ (el != null ? el : "<null>"));
			}
			AssessData data = this.sdParser.parse(xr, this);
			xr.leaveElement();
			InterviewRulebase rb = this.service.getLatestRulebase();

			// Log a process request event
			InstrumentationUtils.log(
					this.ctx,
					this,
					new AssessServiceProcessRequestEvent(rb, this.service
							.getVersion()));

			// Assess
			AssessResult result = this.engine.assess(rb, this.language,
					config, data);

			// Write the result
			XMLStringBufferWriter response = this.sdWriter.writeResponse(this,
					result, ((AssessService) super.getParentService())
							.getRulebaseXmlId());
			return response;

		} catch (XMLWalkerException ex) {
			// Only XML walking errors become InvalidRequestException. Failures from the parser,
			// engine or writer propagate unchanged.
			throw new InvalidRequestException("Invalid request: "
					+ ex.getMessage(), ex);
		}
	}
}
