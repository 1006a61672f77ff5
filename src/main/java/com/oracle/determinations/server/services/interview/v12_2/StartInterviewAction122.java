package com.oracle.determinations.server.services.interview.v12_2;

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
import com.oracle.determinations.server.interview.NavigationData;
import com.oracle.determinations.server.interview.TransactionResultData;
import com.oracle.determinations.server.services.NativeService;
import com.oracle.determinations.server.services.RulebaseXmlUtils;
import com.oracle.determinations.server.services.ServiceActionUtils;
import com.oracle.determinations.server.services.interview.AbstractInterviewAction;
import com.oracle.determinations.server.services.interview.v12_1.xml.InterviewXmlUtils121;
import com.oracle.determinations.server.services.interview.v12_2.xml.InterviewWriter122;
import com.oracle.determinations.server.soap.DSSoapRequest;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;
import com.oracle.determinations.util.xml.XMLWalker;

/**
 * <p/>
 * SOAP Action to start a new interview.
 * <p/>
 * <p/>
 */
public final class StartInterviewAction122 extends AbstractInterviewAction
{
	/**
	 * Name of the operation
	 */
	public final static String NAME = "StartInterview";

	/**
	 * Constructor.
	 *
	 * @param parent
	 * 		Parent service.
	 */
	public StartInterviewAction122(NativeService parent)
	{
		super(parent, NAME, getAction(parent), "start-interview");
	}

	public static String getAction(NativeService parent)
	{
		return ServiceActionUtils.makeSOAPActionName(parent, NAME);
	}

	/**
	 * This method is responsible for handling the SOAP messages
	 * A Response SOAP message is returned. The first parameter
	 * is the SOAP document recieved.
	 */
	@Override
	protected XMLStringBufferWriter doProcessRequest(DSSoapRequest request)
	{
		// Parses optional seed data, creates the session context, imports the seed data through
		// the input mapping and returns the default goal's first screen.
		boolean requestVersionInfo;
		// Read the XML document
		InputData inputData;
		TransactionResult result = null;
		try
		{
			XMLWalker xr = request.getPayload();
			// Every parse failure is turned into a DataParserException so the outer catch reports
			// it as invalid input data.
			try

			{
				xr.enterRequiredElement(getRequestElement());
				requestVersionInfo = RulebaseXmlUtils.parseVersionInfo(xr);
				inputData = DataParser.parseTables(xr, "data", getTimeZone());
				xr.leaveElement();
			}
			catch (Exception ex)
			{
				// Check if the exception is one of the known types.
				if (ex instanceof DataParserException)
					throw (DataParserException) ex;
				// If an unknown type
				else
					throw new DataParserException("Error parsing data: "
						+ ex.getMessage(), ex);
			}

			// A missing data element is treated as empty input, which then passes the seed data
			// check when no input mapping exists.
			if (inputData == null)
				inputData = new InputData();

			// CREATE CONTEXT FOR THIS SESSION
			super.createContext(request,
				super.getParentService().getLatestRulebase(),
				super.getLanguage(request));
			// The session locale is stored with '-' replaced by '_', so "en-US" becomes "en_US".
			language = context.getInterviewSession().getLocale().replace('-', '_');

			// Seed data is only imported when an input mapping exists
			if (context.getInputMapping() != null)
			{
				// Import the data into the session
				try
				{
					InterviewUserData transaction =
						InputDataMapper.createTransaction(inputData, context.getInputMapping(),
							context.getInstanceMapping(), context.getInterviewRulebase()
								.getRulebase());
					result = context.getInterviewSession().submit(transaction);
				}
				catch (InvalidDataException ex)
				{
					super.destroyContext(request);
					throw ex;
				}

				// Check for errors
				if (!result.isSuccess())
				{
					// The context is destroyed before the fault, so a start that fails on seed
					// data leaves no session behind.
					super.destroyContext(request);

					// Send the error message back to the user
					XMLStringBufferWriter xwDetail =
						InterviewXmlUtils121.getTransactionFaultDetail(
							"The following error(s) occurred when attempting to start "
								+ "the interview with the supplied seed data.",
							service.getNamspacePrefix(), result.getErrors());

					throw new CustomSoapFaultException("SOAP-ENV:Client",
						"Seed data error", xwDetail);
				}
			}

			// If there are tables then the supplied rulebase does not allow seed data
			// to be supplied.
			else if (!inputData.getTables().isEmpty())
			{
				super.destroyContext(request);
				throw new SeedDataNotSupportedException();
			}

			context.syncInstanceMapping();

			// For the create output scenario, mark the global instance as unknown
			Mapping mapping = context.getMapping();
			// Only the CREATE output scenario marks the global instance unknown, after the
			// instance mapping has been synced.
			if (mapping != null
				&& mapping.getOutputScenario() == Mapping.OutputScenario.CREATE)
				context.getInstanceMapping().markGlobalAsUnknown();
		}
		catch (DataParserException | InvalidDataException e)
		{
			throw new InvalidInputDataException(e);
		}

		// Generate the response
		try
		{
			// Get the default goal and its screen
			InterviewGoal goal = context.getInterviewSession().getDefaultGoal();
			InterviewScreen screen = goal.getScreen();

			// The result stays null unless seed data was imported, so only then is its outcome
			// written with the first screen.
			TransactionResultData screenTransactionInfo = null;
			// Include the seed data transaction result, if any
			if (result != null)
			{
				screenTransactionInfo =
					new TransactionResultData(screen, result, context);
			}

			// Create the navigation data for the screen so we can work out the
			// navigations.
			NavigationData navData =
				NavigationData.generate(goal, context.getVisitedScreens());

			// Start writing the XML document
			XMLStringBufferWriter xw = service.createResponseWriter();
			xw.openElement(getResponseElement());

			if (requestVersionInfo)
				RulebaseXmlUtils.writeRulebaseVersionInfo(context.getInterviewRulebase(), xw);

			xw.writeElement("goal-state", goal.getGoalState());
			InterviewWriter122.writeScreen(xw, screen, navData, screenTransactionInfo);
			xw.closeElement(getResponseElement());
			return xw;
		}
		catch (Exception ex)
		{
			// Failures while building the response are server faults, unlike the input errors
			// handled above.
			throw new SoapServerException("Error opening interview session: "
				+ ex.getMessage(), ex);
		}

	}

	@Override
	protected boolean requiresContext()
	{
		// No existing context is needed, as this action creates its own.
		return false;
	}

	@Override
	protected boolean updatesSession()
	{
		return true;
	}
}
