/*
 * Handles a SOAP start-interview request in two phases: first it parses an optional version-info
 * flag and seed data tables from the payload, creates a fresh interview context on the parent
 * service's latest rulebase and submits the seed data through the context's input mapping, then it
 * renders the default goal and its screen into the response. Parsing and mapping failures from the
 * first phase surface as InvalidInputDataException, and the seed-data failure paths destroy the
 * new context before throwing. Any failure while writing the response becomes a
 * SoapServerException. The action creates its own context rather than expecting one.
 */
package com.oracle.determinations.server.services.interview.v12_2_2;

import com.oracle.determinations.connector.core.data.InputData;
import com.oracle.determinations.connector.core.webservice.exceptions.DataParserException;
import com.oracle.determinations.connector.core.webservice.exceptions.InvalidDataException;
import com.oracle.determinations.connector.core.webservice.mapping.Mapping;
import com.oracle.determinations.connector.core.webservice.model.InputDataMapper;
import com.oracle.determinations.connector.core.webservice.xml.v12_0.DataParser;
import com.oracle.determinations.interview.engine.InterviewGoal;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.interview.engine.data.model.InterviewUserData;
import com.oracle.determinations.interview.engine.screens.InterviewScreen;
import com.oracle.determinations.server.exceptions.CustomSoapFaultException;
import com.oracle.determinations.server.exceptions.InvalidInputDataException;
import com.oracle.determinations.server.exceptions.SeedDataNotSupportedException;
import com.oracle.determinations.server.exceptions.SoapServerException;
import com.oracle.determinations.server.instrumentation.InterviewContextRenderScreenEvent;
import com.oracle.determinations.server.interview.NavigationData;
import com.oracle.determinations.server.interview.TransactionResultData;
import com.oracle.determinations.server.services.NativeService;
import com.oracle.determinations.server.services.RulebaseXmlUtils;
import com.oracle.determinations.server.services.ServiceActionUtils;
import com.oracle.determinations.server.services.interview.AbstractInterviewAction;
import com.oracle.determinations.server.services.interview.v12_1.xml.InterviewXmlUtils121;
import com.oracle.determinations.server.services.interview.v12_2_2.xml.InterviewWriter1222;
import com.oracle.determinations.server.soap.DSSoapRequest;
import com.oracle.determinations.util.plugins.instrumentation.InstrumentationUtils;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;
import com.oracle.determinations.util.xml.XMLWalker;

public final class StartInterviewAction1222 extends AbstractInterviewAction {

	public static final String NAME = "StartInterview";

	public StartInterviewAction1222(NativeService parent) {
		// The SOAP action name is built from the parent service and NAME, so each service version
		// exposes its own action string.
		super(parent, NAME, getAction(parent), "start-interview");
	}
	
	public static String getAction(NativeService parent) {
		return ServiceActionUtils.makeSOAPActionName(parent, NAME);
	}

	/** @see AbstractServiceAction#doProcessRequest(DSSoapRequest) */
	protected XMLStringBufferWriter doProcessRequest(DSSoapRequest request) {

		// Stays null when the context has no input mapping; the response phase then writes the
		// screen without transaction info.
		TransactionResult result = null;
		// Assigned inside the parsing try block; if parsing throws, the method exits, so it is
		// always set when the response is written.
		boolean requestVersionInfo;
		
		// Parse the input data
		try {
			
			// Get input data
			XMLWalker xr = request.getPayload();
			InputData inputData;
			try {
				// The version flag must be read before the data tables because the walker moves
				// forward through the request element in order.
				xr.enterRequiredElement(getRequestElement());
				requestVersionInfo = RulebaseXmlUtils.parseVersionInfo(xr);
				inputData = DataParser.parseTables(xr, "data", getTimeZone());			
				xr.leaveElement();
			} 
			catch (final Exception ex) {
				// A DataParserException is rethrown as is so its message is not wrapped twice; any
				// other failure is wrapped, and the outer catch turns both into
				// InvalidInputDataException.
				if (ex instanceof DataParserException) {
					throw (DataParserException) ex;
				}
				else {
					throw new DataParserException("Error parsing data: " + ex.getMessage(), ex);
				}
			}
			// An empty InputData replaces null so the emptiness check on its tables further down
			// needs no null test.
			if (inputData == null) {
				inputData = new InputData();
			}
			
			// Create and start interview session
			super.createContext(request, super.getParentService().getLatestRulebase(), super.getLanguage(request));
						
			// Get language for messages
			this.language = this.context.getInterviewSession().getLocale().replace('-', '_');
			
			// seed data can only be applied through an input mapping; without one, supplied data is rejected
			if (this.context.getInputMapping() != null) {
			
				try {
					InterviewUserData transaction =
							InputDataMapper.createTransaction(inputData,
							this.context.getInputMapping(),
							this.context.getInstanceMapping(),
							this.context.getInterviewRulebase().getRulebase());						
					
					// Seed data is applied as one transaction against the new session; its result
					// is checked below and reused for the response.
					result = this.context.getInterviewSession().submit(transaction);
				}
				catch (final InvalidDataException ex) {
					// The freshly created context is torn down before rethrowing, and the outer
					// catch reports the error as InvalidInputDataException.
					super.destroyContext(request);
					throw ex;
				}
		
				// Here result is non-null, since submit either returned or threw.
				if (!result.isSuccess()) { 
		
					super.destroyContext(request);
					XMLStringBufferWriter xwDetail = InterviewXmlUtils121.getTransactionFaultDetail(
							"The following error(s) occurred when attempting to start the interview with the supplied seed data.", 
							service.getNamspacePrefix(), result.getErrors());
		
					// Rejected seed data is reported as a client fault whose detail lists each
					// transaction error.
					throw new CustomSoapFaultException("SOAP-ENV:Client", "Seed data error", xwDetail);
		
				}
			
			}
			else if ( !inputData.getTables().isEmpty() ) {
				// With no input mapping, any supplied table is rejected, while an empty request
				// still starts the interview.
				super.destroyContext(request);
				throw new SeedDataNotSupportedException();
			}
			
			// Reached whether or not seed data was submitted, so the instance mapping is synced on
			// every path that did not throw.
			this.context.syncInstanceMapping();
			Mapping mapping = this.context.getMapping();
			// Only the CREATE output scenario marks the global instance as unknown; a null mapping
			// skips this.
			if (mapping != null && mapping.getOutputScenario() == Mapping.OutputScenario.CREATE) {
				this.context.getInstanceMapping().markGlobalAsUnknown();
			}
			
		}
		catch (final DataParserException ex) {
			// Both parser and mapping errors surface to the caller as InvalidInputDataException.
			throw new InvalidInputDataException(ex);
		}
		catch (final InvalidDataException ex) {
			throw new InvalidInputDataException(ex);
		}
		
		// Return result
		try {
			
			final InterviewGoal goal = this.context.getInterviewSession().getDefaultGoal();
			final InterviewScreen screen = goal.getScreen();
			
			InstrumentationUtils.log(this.context, this, new InterviewContextRenderScreenEvent(screen));
			
			TransactionResultData screenTransactionInfo = null;
			// Transaction info is attached only when seed data was submitted and accepted.
			if (result != null) {
				screenTransactionInfo = new TransactionResultData(screen, result, this.context);
			}

			NavigationData navData = NavigationData.generate(goal, this.context.getVisitedScreens());
			
			XMLStringBufferWriter xw = service.createResponseWriter();
			
			xw.openElement(getResponseElement());
			// Rulebase version info is written only when the request asked for it.
			if (requestVersionInfo) {
				RulebaseXmlUtils.writeRulebaseVersionInfo(this.context.getInterviewRulebase(), xw);
			}
			InterviewWriter1222.writeGoal(xw, goal);
			InterviewWriter1222.writeScreen(xw, screen, navData, screenTransactionInfo);	
			xw.closeElement(getResponseElement());

			return xw;
			
		}
		catch (final Exception ex) {
			// Any failure while building the response, from goal lookup to XML writing, is wrapped
			// with the original message.
			throw new SoapServerException("Error opening interview session: " + ex.getMessage(), ex);
		}
		
	}
	
	/**
	 * Returns false because this action creates the context itself instead of using an existing
	 * one.
	 */
	protected boolean requiresContext() {
		return false;
	}

	/**
	 * Returns true because starting an interview creates and changes session state.
	 */
	protected boolean updatesSession() {
		return true;
	}

}
