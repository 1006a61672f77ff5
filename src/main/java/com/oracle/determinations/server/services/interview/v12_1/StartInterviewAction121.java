/*
 * Opens a new interview session from the request and returns its default goal state and first
 * screen. Any seed tables in the request are parsed before the context is created; if an input
 * mapping exists they are submitted, and if not, non-empty tables are refused. On every seed-data
 * failure after the context was created, the context is destroyed before the fault is thrown. The
 * second block builds the reply, and any failure there becomes a server fault.
 */
package com.oracle.determinations.server.services.interview.v12_1;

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
import com.oracle.determinations.server.exceptions.InvalidRequestException;
import com.oracle.determinations.server.exceptions.SeedDataNotSupportedException;
import com.oracle.determinations.server.exceptions.SoapServerException;
import com.oracle.determinations.server.interview.NavigationData;
import com.oracle.determinations.server.interview.TransactionResultData;
import com.oracle.determinations.server.services.NativeService;
import com.oracle.determinations.server.services.ServiceActionUtils;
import com.oracle.determinations.server.services.interview.AbstractInterviewAction;
import com.oracle.determinations.server.services.interview.v12_1.xml.InterviewWriter121;
import com.oracle.determinations.server.services.interview.v12_1.xml.InterviewXmlUtils121;
import com.oracle.determinations.server.soap.DSSoapRequest;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;

/**
 * Start interview action handler. Extends AbstractInterviewAction
 */
public class StartInterviewAction121 extends AbstractInterviewAction {

    public static final String NAME = "StartInterview";

    public StartInterviewAction121(NativeService parent) {
        super(parent, NAME, getAction(parent), "start-interview");
    }

    public static String getAction(NativeService parent) {
        return ServiceActionUtils.makeSOAPActionName(parent, NAME);
    }

    @Override
    protected XMLStringBufferWriter doProcessRequest(DSSoapRequest request) {
        // result stays null when no input mapping exists, and then the first screen carries no
        // transaction info.
        InputData seedData = null;
        TransactionResult result = null;  
        // Tracks whether a context exists so the catch below destroys only one that was actually
        // created.
        boolean contextCreated = false;

        try {
            // Seed tables are read from the request element itself, using the action's time zone,
            // since no context exists yet.
            seedData = DataParser.parseTables(request.getPayload(), getRequestElement(), getTimeZone());

            // A null result means the request element itself was absent.
            if (seedData == null) {
                throw new InvalidRequestException("expected element: "+getRequestElement());
            }

            // Create context from request.
            super.createContext(request, super.getParentService().getLatestRulebase() , super.getLanguage(request));
            // Set right after creation so parse or data errors from here on also tear down the
            // context.
            contextCreated = true;
            
            // Takes the session's locale as the inherited language with hyphens turned into
            // underscores; for example "en-US" becomes "en_US".
            language = context.getInterviewSession().getLocale().replace('-', '_');

            if (context.getInputMapping() != null) {
                // Maps the seed tables into a session transaction through the input mapping and
                // instance mapping.
                InterviewUserData transaction = InputDataMapper.createTransaction(seedData, context.getInputMapping(), context.getInstanceMapping(), context.getInterviewRulebase().getRulebase());

                result = context.getInterviewSession().submit(transaction);

                // A rejected seed submit tears down the new context before raising a client fault
                // with the errors.
                if (!result.isSuccess()) {
                    // seed data error => close context
                    // (we can do it as context was created above)
                    super.destroyContext(request);

                    XMLStringBufferWriter xwDetail = InterviewXmlUtils121.getTransactionFaultDetail("The following error(s) occurred when attempting to start the interview with" +
                        " the supplied seed data.", service.getNamspacePrefix(), result.getErrors());
            
                    throw new CustomSoapFaultException("SOAP-ENV:Client", "Seed data error", xwDetail);
                }
            } else if (seedData.getTables().size() > 0) {
                // fault: seed data supplied but no input mapping is available
                super.destroyContext(request);
                // Tables without an input mapping cannot be applied; an empty table set is
                // accepted and simply ignored.
                throw new SeedDataNotSupportedException();
            }

            // Syncs the instance mapping once any seed data is in, whether or not an input mapping
            // existed.
            context.syncInstanceMapping();

            Mapping mapping = context.getMapping();
            
            // With a CREATE output scenario the global instance is marked unknown in the instance
            // mapping.
            if (mapping != null && mapping.getOutputScenario() == Mapping.OutputScenario.CREATE) {
                context.getInstanceMapping().markGlobalAsUnknown();
            }
            

        } catch (DataParserException | InvalidDataException e) {
            // Destroys the context only if it was created before the parser or data error.
            if (contextCreated) {
                super.destroyContext(request);
            }
            throw new InvalidInputDataException(e);
        }

        // Builds the reply from the session's default goal; any failure here becomes a server
        // fault.
        try {
            InterviewGoal goal = context.getInterviewSession().getDefaultGoal();
            InterviewScreen screen = goal.getScreen();
            TransactionResultData screenTransactionInfo = null;

            // Transaction info is attached only when seed data was submitted, so its warnings show
            // on the first screen.
            if (result != null) {
                screenTransactionInfo = new TransactionResultData(screen, result, context);
            }

            NavigationData navData = NavigationData.generate(goal, context.getVisitedScreens());

            XMLStringBufferWriter xw = service.createResponseWriter();

            xw.openElement(getResponseElement());
            // The goal is written as a plain goal-state element holding its state string.
            xw.writeElement("goal-state", goal.getGoalState());

            InterviewWriter121.writeScreen(xw, screen, navData, screenTransactionInfo);

            xw.closeElement(getResponseElement());

            return xw;
        } catch (Exception ex) {
            throw new SoapServerException("Error opening interview session: " + ex.getMessage(), ex);
        }
    }

    /**
     * This action creates the context itself, so it answers false.
     */
    @Override
    protected boolean requiresContext() {
        return false;
    }

    /**
     * Starting an interview creates session state, so it answers true.
     */
    @Override
    protected boolean updatesSession() {
        return true;
    }
}
