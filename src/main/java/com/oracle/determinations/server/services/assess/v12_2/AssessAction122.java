/*
 * Handles the Assess SOAP action. It reads an assess-request holding an optional config element
 * followed by a required global-instance, and parses both with parsers taken from the parent
 * service. It then logs an instrumentation event, runs the assess engine and writes the result as
 * the response. The parsers, writer, engine and rulebase are fixed when the action is constructed.
 */
package com.oracle.determinations.server.services.assess.v12_2;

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

public final class AssessAction122 extends AbstractServiceAction
{
	public static final String NAME = "Assess";
	
	private SessionDataParser sdParser;
	private AssessResponseWriter sdWriter;
  private AssessConfigParser configParser;
  
	private AssessEngine engine;
  private InterviewRulebase rb;

	public AssessAction122(NativeService parent)
	{
		super(parent, NAME, getAction(parent), "assess");
		// The parent must implement AssessService, or this cast fails.
		final AssessService service = (AssessService)parent;
		sdParser = service.getSessionDataParser();
		sdWriter = service.getSessionDataWriter();
    configParser = service.getConfigParser();
		engine = super.service.getContext().getAssessEngine();
    // Captured once, so every request uses the rulebase that was latest at construction.
    rb = super.service.getLatestRulebase();
	}

	public static String getAction(NativeService parent)
	{
		return AssessActionUtils.getAction(parent, NAME);
	}

	@Override
	public XMLStringBufferWriter process(DSSoapRequest request)
	{
		if(request == null)
			throw new DeterminationsServerException("There is no request to process");

		// Set before parsing because engine.assess reads language below.
		super.language = getLanguage(request);

		try
		{
			final XMLWalker xr = request.getPayload();
			xr.enterRequiredElement("assess-request");
		
			String el = xr.enterElement();
      
      // A request without config still assesses with a default AssessConfig. When config is
      // present it must be the first child, and after it is parsed the walker moves to the next
      // sibling.
      AssessConfig config = new AssessConfig();
      if((el != null) && el.equals("config"))
      {
        configParser.parse(xr, config);
        
        xr.leaveElement();
        el = xr.enterElement();
      }
			
			if((el == null) || !el.equals("global-instance"))
				throw new InvalidRequestException("Invalid element. Expected: global-instance. Actual: " + ((el != null) ? el : "<null>"));
		
			final AssessData data = sdParser.parse(xr, this);
			// Leaves global-instance, since the parser works inside it without leaving it.
			xr.leaveElement();
			
      InstrumentationUtils.log(ctx, this, new AssessServiceProcessRequestEvent(rb, service.getVersion()));
      
			final AssessResult result = engine.assess(rb, language, config, data);
			return sdWriter.writeResponse(this, result, ((AssessService)super.getParentService()).getRulebaseXmlId());
		}
		catch(XMLWalkerException ex)
		{
			// Walker navigation errors become invalid requests, with the walker's message
			// prefixed.
			throw new InvalidRequestException("Invalid request: " + ex.getMessage(), ex);
		}
	}
}
