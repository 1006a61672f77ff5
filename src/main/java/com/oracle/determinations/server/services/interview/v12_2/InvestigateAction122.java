package com.oracle.determinations.server.services.interview.v12_2;

import com.oracle.determinations.connector.core.data.Attachment;
import com.oracle.determinations.connector.core.data.InputData;
import com.oracle.determinations.connector.core.mapping.AdapterMapping;
import com.oracle.determinations.connector.core.webservice.exceptions.DataParserException;
import com.oracle.determinations.connector.core.webservice.exceptions.InvalidDataException;
import com.oracle.determinations.connector.core.webservice.model.InputDataMapper;
import com.oracle.determinations.connector.core.webservice.xml.v12_0.DataParser;
import com.oracle.determinations.connector.core.webservice.xml.v12_1.AuditReportWriter;
import com.oracle.determinations.connector.core.webservice.xml.v12_2.DataWriter122;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.interview.engine.InterviewAttachment;
import com.oracle.determinations.interview.engine.InterviewGoal;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.interview.engine.data.error.InvalidValueChangeWarning;
import com.oracle.determinations.interview.engine.data.model.InterviewUserData;
import com.oracle.determinations.interview.engine.screens.InputInterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewScreen;
import com.oracle.determinations.interview.engine.screens.ScreenAction;
import com.oracle.determinations.server.exceptions.CustomSoapFaultException;
import com.oracle.determinations.server.exceptions.InvalidInputDataException;
import com.oracle.determinations.server.exceptions.InvalidRequestException;
import com.oracle.determinations.server.exceptions.SoapClientException;
import com.oracle.determinations.server.exceptions.SoapServerException;
import com.oracle.determinations.server.interview.LocalisedWarning;
import com.oracle.determinations.server.interview.NavigationData;
import com.oracle.determinations.server.interview.ScreenData;
import com.oracle.determinations.server.interview.TransactionResultData;
import com.oracle.determinations.server.services.NativeService;
import com.oracle.determinations.server.services.ServiceActionUtils;
import com.oracle.determinations.server.services.interview.AbstractInterviewAction;
import com.oracle.determinations.server.services.interview.v12_1.AbstractInterviewService;
import com.oracle.determinations.server.services.interview.v12_1.xml.InterviewParser121;
import com.oracle.determinations.server.services.interview.v12_1.xml.InterviewXmlUtils121;
import com.oracle.determinations.server.services.interview.v12_2.xml.InterviewWriter122;
import com.oracle.determinations.server.soap.DSSoapRequest;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;
import com.oracle.determinations.util.xml.XMLWalker;

import java.util.List;
import java.util.Map;

/**
 * <p/>
 * SOAP Action to return the next screen from the interview or submit a screen.
 * <p/>
 * <p/>
 */
public final class InvestigateAction122 extends AbstractInterviewAction
{
	/**
	 * Name of the operation
	 */
	public final static String NAME = "Investigate";

	/**
	 * Constructor.
	 *
	 * @param parent
	 * 		Parent service.
	 */
	public InvestigateAction122(NativeService parent)
	{
		super(parent, NAME, getAction(parent), "investigate");
	}

	public static String getAction(NativeService parent)
	{
		return ServiceActionUtils.makeSOAPActionName(parent, NAME);
	}

	/**
	 * This method is responsible for handling the SOAP messages.
	 * A Response SOAP message is returned.  The first parameter
	 * is the SOAP document recieved.
	 */
	@Override
	protected XMLStringBufferWriter doProcessRequest(DSSoapRequest request)
	{
		// Reads goal state, optional screen data and optional update data, then takes one of three
		// paths: no screen and no data returns the current screen, screen data submits that
		// screen, and update data imports bulk data into the session.
		XMLWalker xr = request.getPayload();
		InterviewSession session = context.getInterviewSession();

		// Read the XML document
		xr.enterRequiredElement(getRequestElement());
		InterviewGoal goal = null;
		ScreenData screenData = null;
		InputData inputData = null;
		try
		{
			goal = InterviewParser121.parseGoal(xr, context.getInterviewSession());
			screenData = InterviewParser121.parseScreenData(xr, context.getInterviewSession()
				.getRulebase().getRulebase().getTimeZone());
			inputData = DataParser.parseTables(xr, "update-data",
				context.getRulebaseTimeZone());
		}
		catch (Exception ex)
		{
			// Check if the exception is one of the known types.
			if (ex instanceof SoapClientException)
				throw (SoapClientException) ex;
			// If an unknown type
			else
				throw new SoapClientException(ex.getMessage(), ex);
		}
		xr.leaveElement();

		AdapterMapping outputMapping = context.getOutputMapping();

		if (goal == null)
		{
			throw new InvalidRequestException("no goal state specified");
		}
		// Screen data and update data are exclusive; sending both is rejected before anything is
		// applied to the session.
		if (screenData != null && inputData != null)
		{
			throw new InvalidRequestException(
				"The request can not specify both a screen and input data");
		}

		// Next screen requested
		if (screenData == null && inputData == null)
		{
			XMLStringBufferWriter response = writeScreenResponse(goal, null);
			return response;
		}

		// Screen submitted
		if (screenData != null)
		{
			InterviewScreen curScreen = goal.getScreen();
			// The submitted screen must be the one the goal state resolves to, so answers are
			// never mapped onto another screen's controls.
			if (!curScreen.getId().equals(screenData.getScreenId()))
			{
				throw new InvalidRequestException("Provided screen '"
					+ screenData.getScreenId()
					+ "' does not match screen specified by goal state '"
					+ goal.getGoalState() + "' (" + curScreen.getId() + ")");
			}
			// With false, invalid responses are not assigned; the second mapping below passes true
			// once the submit has failed.
			screenData.mapData(curScreen, false);
			// Client state rules run after the answers are mapped and before the submit, so they
			// see the submitted values.
			curScreen.evaluateClientStateRules();
			TransactionResult result = session.submit(curScreen);

			// Keep tabs of the visited screens
			if (result.isSuccess())
				context.getVisitedScreens().add(curScreen.getId());

			// Check for transaction errors
			if (result.getErrors().size() == 0 && result.getWarnings().size() == 0)
			{
				// If Submit, try to get the goal and check if we should generate submit
				// files, otherwise proceed with the next goal
				if (curScreen.getScreenAction() == ScreenAction.SUBMIT &&
					outputMapping != null)
				{
					XMLStringBufferWriter response = writeSubmitDataResponse(goal);
					context.syncInstanceMapping();
					return response;
				}
				else
				{
					return writeScreenResponse(session.next(goal), null);
				}
			}

			// If there was an error, re-evaluate the goal and rebuild the current
			// screen.
			InterviewGoal nextGoal = InterviewGoal.getGoalFromState(session,
				goal.getGoalState());
			InterviewScreen nextScreen = nextGoal.getScreen();

			// Map back the data to the newly created object, assigning any invalid
			// responses
			screenData.mapData(nextScreen, true);
			nextScreen.evaluateClientStateRules();

			TransactionResultData resultData = new TransactionResultData(nextScreen,
				result, context);

			// Check all of the warnings in case of invalid values as these need to be
			// restored into the user responses
			for (Map.Entry<String, List<LocalisedWarning>> entry : resultData
				.getWarningsByControl().entrySet())
			{
				for (LocalisedWarning w : entry.getValue())
				{
					// Restore invalid values
					if (w.getWarning() instanceof InvalidValueChangeWarning)
					{
						// The cast assumes every control that has an InvalidValueChangeWarning is
						// an input control on the rebuilt screen.
						String ctrlId = entry.getKey();
						InvalidValueChangeWarning changeWarning =
							(InvalidValueChangeWarning) w.getWarning();
						Object currentVal = changeWarning.getCurrentValue();
						InputInterviewControl ctrl =
							(InputInterviewControl) nextScreen.findControl(ctrlId);
						ctrl.setValue(currentVal);
					}
				}
			}

			// The rebuilt goal is written; nextGoal came from its state, so the goal state sent
			// back is unchanged.
			return writeScreenResponse(nextGoal, resultData);
		}

		// Input data submitted
		else
		{
			InterviewScreen curScreen = goal.getScreen();
			// Update data is only accepted on a submit screen when an output mapping exists;
			// otherwise the request is rejected.
			if (curScreen.getScreenAction() == ScreenAction.SUBMIT &&
				outputMapping != null)
			{
				try
				{
					// Import the data into the session
					InterviewUserData transaction = InputDataMapper.createTransaction(
						inputData, outputMapping, context.getInstanceMapping(),
						context.getInterviewRulebase().getRulebase());
					TransactionResult result = context.getInterviewSession().submit(
						transaction);

					// On failure the fault is thrown before the instance mapping is synced or
					// aliases are added.
					if (!result.isSuccess())
					{
						// Send the error message back to the user
						XMLStringBufferWriter xwDetail =
							InterviewXmlUtils121.getTransactionFaultDetail(
								"The following error(s) occurred "
									+ "when attempting update the session with the provided data.",
								service.getNamspacePrefix(), result.getErrors());

						throw new CustomSoapFaultException("SOAP-ENV:Client",
							"Update data error", xwDetail);
					}

					// Update the instance pool with the changes
					context.syncInstanceMapping();
					context.getInstanceMapping().addAliases(inputData, outputMapping);

					// Proceed to the next screen
					InterviewGoal nextGoal = session.next(goal);
					TransactionResultData resultData =
						new TransactionResultData(nextGoal.getScreen(), result, context);
					XMLStringBufferWriter xw = writeScreenResponse(nextGoal, resultData);
					return xw;
				}
				catch (DataParserException | InvalidDataException e)
				{
					throw new InvalidInputDataException(e);
				}
			}
			else
				throw new InvalidRequestException(
					"Data updates are not allowed at this stage of the interview");
		}
	}

	/**
	 * Write out the next screen from the interview.
	 *
	 * @param goal
	 * 		goal whose screen is written
	 * @param resultData
	 * 		transaction result for the screen, or null
	 *
	 * @return XML writer containing the response
	 */
	private XMLStringBufferWriter writeScreenResponse(InterviewGoal goal,
		TransactionResultData resultData)
	{
		try
		{
			InterviewScreen screen = goal.getScreen();

			// Mark stop screens as visited
			if (screen.getScreenAction() == ScreenAction.STOP)
			{
				context.getVisitedScreens().add(screen.getId());
			}

			// Workout the navigations
			NavigationData navData =
				NavigationData.generate(goal, context.getVisitedScreens());

			// Start writing the XML document
			XMLStringBufferWriter xw = service.createResponseWriter();
			xw.openElement(getResponseElement());

			InterviewWriter122.writeGoal(xw, goal);
			InterviewWriter122.writeScreen(xw, screen, navData, resultData);

			xw.closeElement(getResponseElement());
			return xw;

		}
		catch (Exception ex)
		{
			// Any failure while building the screen or its navigation becomes a server fault.
			throw new SoapServerException(
				"Error writing next interview screen: " + ex.getMessage(), ex);
		}
	}

	/**
	 * Writes the goal followed by submit-data holding the output tables, unowned attachments and
	 * audit reports.
	 */
	private XMLStringBufferWriter writeSubmitDataResponse(InterviewGoal goal)
	{
		try
		{
			XMLStringBufferWriter xw = service.createResponseWriter();
			String servicePrefix = xw.getCurrentPrefix();

			// Start writing the XML document
			xw.openElement(getResponseElement());
			InterviewWriter122.writeGoal(xw, goal);

			// Generate the submit data
			xw.openElement("submit-data");

			// Generate and write the attachments produced along the way
			List<InterviewAttachment> attachments =
				context.getInterviewSession().generateScreenSubmitFiles(goal.getScreen());

			// Dump out the signatures that were captured
			for (Entity ent : context.getInterviewRulebase().getRulebase().getEntities())
			{
				// Every instance of every entity in the rule session is checked; only those with a
				// captured signature add an attachment.
				for (EntityInstance inst : ent.getEntityInstances(context
					.getInterviewSession().getRuleSession()))
				{
					if (inst.getSignature() != null)
					{
						attachments.add(new InterviewAttachment(
							inst.getSignature().getFileName(),
							inst.getSignature().getData()));
					}
				}
			}
			// Write out the submit data tables
			xw.openElement("tables");
			// Section contents use the WSC namespace prefix; the service prefix is restored before
			// each close so the closing tag matches its opening tag. The cast requires the service
			// to be an AbstractInterviewService.
			xw.setCurrentPrefix(((AbstractInterviewService) service).getWSCNSPrefix());
			DataWriter122.writeSubmitTables(xw, context.getOutputMapping(),
				context.getInterviewSession().getRuleSession(),
				context.getInstanceMapping(), attachments);
			xw.setCurrentPrefix(servicePrefix);
			xw.closeElement("tables");

			// Write out the list of attachments
			xw.openElement("attachments");
			xw.setCurrentPrefix(((AbstractInterviewService) service).getWSCNSPrefix());

			for (InterviewAttachment att : attachments)
			{
				// Attachments with an owner instance are left to the tables written above, which
				// receive the full list.
				if (att.getOwnerInstanceIdentifier() == null)
				{
					DataWriter122.writeAttachment(xw, new Attachment(att));
				}
			}
			xw.setCurrentPrefix(servicePrefix);
			xw.closeElement("attachments");

			xw.openElement("audit-reports");
			xw.setCurrentPrefix(((AbstractInterviewService) service).getWSCNSPrefix());
			AuditReportWriter.writeAuditReports(xw, context.getMapping().getAuditAttrs(),
				context.getInterviewSession().getRuleSession());
			xw.setCurrentPrefix(servicePrefix);
			xw.closeElement("audit-reports");

			context.syncInstanceMapping();

			xw.closeElement("submit-data");

			xw.closeElement(getResponseElement());
			return xw;
		}
		catch (Exception ex)
		{
			throw new SoapServerException(
				"Error writing next interview screen: " + ex.getMessage(), ex);
		}
	}

	@Override
	protected boolean requiresContext()
	{
		// Investigate works on a session that already exists, so a context is required.
		return true;
	}

	@Override
	protected boolean updatesSession()
	{
		return true;
	}

}
