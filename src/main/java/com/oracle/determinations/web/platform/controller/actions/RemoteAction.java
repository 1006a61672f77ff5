/*
 * Handles debugger commands posted to the interview web platform and answers them with XML results
 * or binary file downloads. The constructor reads the simplified request parameters once, takes
 * the command from them, and creates a session context only for loadRulebase or getVersion when
 * none exists yet. doSubmit requires debug mode, then sends generateForm and generateSignature to
 * builders that return a downloadable resource, and sends the other recognised commands to private
 * handlers that all write into one XMLStreamWriter backed by a StringWriter. Exceptions caught in
 * doSubmit are logged and returned as an XML exception element rather than a failed response. The
 * handlers share the inherited session context, including its debug session manager, which
 * getUpdate, applyAndGetUpdate and loadXDS create or replace.
 */
package com.oracle.determinations.web.platform.controller.actions;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.RelevanceReport;
import com.oracle.determinations.engine.SentenceForm;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.engine.UploadFile;
import com.oracle.determinations.engine.Version;
import com.oracle.determinations.engine.exceptions.RuleScriptException;
import com.oracle.determinations.interview.engine.InterviewGoal;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.PolicyModelManager;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.docgen.DocGenUtils;
import com.oracle.determinations.interview.engine.docgen.DocumentRegistry;
import com.oracle.determinations.interview.engine.docgen.DocumentTemplate;
import com.oracle.determinations.interview.engine.exceptions.DocumentGenerationException;
import com.oracle.determinations.interview.engine.exceptions.ScreenNotFoundException;
import com.oracle.determinations.interview.engine.screenflow.screenorder.local.DebugRelevanceData;
import com.oracle.determinations.interview.engine.screenflow.screenorder.local.RelevanceGoal;
import com.oracle.determinations.interview.engine.screens.InputInterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewControlContainer;
import com.oracle.determinations.interview.engine.screens.InterviewScreen;
import com.oracle.determinations.interview.engine.screens.RelationshipInterviewControl;
import com.oracle.determinations.interview.web.common.exceptions.error.FourOhFourError;
import com.oracle.determinations.interview.web.common.exceptions.error.NoActiveSessionError;
import com.oracle.determinations.interview.web.v2_0.controller.responses.CacheControl;
import com.oracle.determinations.interview.web.v2_0.controller.responses.DisplayBinaryResourceResponse;
import com.oracle.determinations.interview.web.v2_0.controller.responses.DisplayScreenResponse;
import com.oracle.determinations.interview.web.v2_0.controller.responses.Response;
import com.oracle.determinations.interview.web.v2_0.exceptions.WebInterviewException;
import com.oracle.determinations.interview.web.v2_0.util.URIUtils;
import com.oracle.determinations.remote.ErrorData;
import com.oracle.determinations.remote.SessionDataUuidException;
import com.oracle.determinations.remote.SessionEngineXmlManager;
import com.oracle.determinations.util.Base64;
import com.oracle.determinations.util.URI;
import com.oracle.determinations.util.io.BufferedResource;
import com.oracle.determinations.util.text.DateTimeFormatter;
import com.oracle.determinations.util.xml.XMLStreamUtils;
import com.oracle.determinations.web.platform.controller.local.LocalSessionContext;
import com.oracle.determinations.web.platform.controller.local.SessionContextCache;
import com.oracle.determinations.web.platform.debugging.DebugSessionChangeUtils;
import com.oracle.determinations.web.platform.debugging.RemoteSerialisation;
import com.oracle.determinations.web.platform.remote.InterviewEngineUpdater;
import com.oracle.determinations.web.platform.servlet.WebDeterminationsServletContext;
import com.oracle.determinations.web.platform.servlet.WebDeterminationsServletRequest;
import com.w3c.encoding.URLUTF8Encoder;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Action for debugger traffic: only POST-style submits are served, and the value of the "command"
 * request parameter selects the handler.
 */
final class RemoteAction extends Action
{
    /**
     * Action name, also used in the message of the error thrown for GET requests.
     */
    public static final String      NAME = "remote.action";
    /**
     * Request parameter whose value selects which debugger command runs in doSubmit.
     */
    private static final String     PARAM_REMOTE_COMMAND = "command";
    /**
     * Request parameter holding the update document that applyAndGetUpdate applies to the debug
     * session manager.
     */
    private static final String     PARAM_REMOTE_UPDATE_XML = "updateXML";

    private static final Logger logger = LogManager.getLogger(RemoteAction.class);


    /**
     * Simplified request parameters, read once in the constructor; doSubmit passes this same map
     * to each handler.
     */
    private final Map<String, String> parameterMap;
    /**
     * Command name taken from the parameter map; it may be null when the parameter is absent.
     */
    private final String              command;


    //---------------------------------------------------------------------------
    // Construction
    //---------------------------------------------------------------------------

    /**
     * Creates this Action object
     */
    RemoteAction(final SessionContextCache contextCache,
                    final WebDeterminationsServletContext servletCtx,
                    final WebDeterminationsServletRequest request)
    {
        // The superclass may leave the inherited context null, as the check below shows; most
        // commands then operate on whatever context the superclass found.
        super(contextCache, servletCtx, request);

        parameterMap = request.getSimplifiedParameterMap();
        command = parameterMap.get(PARAM_REMOTE_COMMAND);

        // A missing context is only replaced for the two commands that can start from nothing:
        // loading a rulebase and asking for the version.
        if (command != null && context == null)
        {
            // to create a new context
            if (command.equals("loadRulebase") || command.equals("getVersion"))
            {
                // The new context comes from the shared cache, so later requests carrying its id
                // can find it again.
                context = contextCache.createContext(servletCtx, request);
            }
        }
    }


    //---------------------------------------------------------------------------
    // Action Overrides
    //---------------------------------------------------------------------------

    /*
     * (non-Javadoc)
     * @see com.oracle.determinations.web.platform.controller.actions.Action#doGetResource()
     */
    @Override
    public Response doGetResource() {
        // Debugger commands carry their data in the request body, so reading this action by GET is
        // always rejected.
        throw new FourOhFourError("Can not GET to: " + NAME);
    }


    /*
     * (non-Javadoc)
     * @see com.oracle.determinations.web.platform.controller.actions.Action#requiresInterview()
     */
    @Override
    public boolean requiresInterview()
    {
        // No interview is demanded up front; handlers that need one check context.hasActiveSession
        // themselves, and loadRulebase and getVersion work without one.
        return false;
    }


    /*
     * (non-Javadoc)
     * @see com.oracle.determinations.web.platform.controller.actions.Action#doSubmit()
     */
    @Override
    public Response doSubmit()
    {
        try
        {
            // Every command, binary or XML, is refused unless the servlet configuration has debug
            // mode switched on.
            if (!servletCtx.getConfiguration().isDebugModeEnabled())
                throw new FourOhFourError("The debugger is not enabled");
            Response response;
            // These two commands return a file rather than XML, so they bypass the XML writer and
            // get a binary response.
            if ("generateForm".equals(command) || "generateSignature".equals(command))
            {
                // Set by exactly one case below; the default branch cannot be reached because of
                // the equality test above, but it keeps the switch total.
                BufferedResource resource = null;
                switch (command)
                {
                    case "generateForm":
                        resource = generateDocument(parameterMap);
                        break;
                    case "generateSignature":
                        resource = generateSignature(parameterMap);
                        break;
                    default:
                        throw new FourOhFourError("Unrecognised debugger command: " + command);
                }
                // The generated file is marked as neither cacheable nor storable by the client.
                response = new DisplayBinaryResourceResponse(resource, CacheControl.NO_CACHE_NO_STORE);
                // filename* expects percent-encoding, but the encoder writes spaces as "+", so
                // they are turned into %20; for example "tax form.pdf" encodes to "tax+form.pdf"
                // and is sent as "tax%20form.pdf".
                response.setHeader("content-disposition", "attachment; filename*=UTF-8''"
                                + URLUTF8Encoder.encode(resource.getFileName()).replace("+", "%20"));
            }
            else
            {
                // Passed to the getVersion, getUpdate and applyAndGetUpdate handlers along with
                // the writer.
                final URI requestURI = request.getInterviewRequestURI();

                // All XML handlers write into this in-memory buffer; the text becomes the response
                // body only after every handler step has succeeded.
                final StringWriter   resultStringWriter = new StringWriter();
                final XMLStreamWriter resultXMLWriter    = XMLOutputFactory.newInstance().createXMLStreamWriter(resultStringWriter);

                // Each case writes one complete XML root element; unknown commands throw before
                // anything is returned.
                switch (command)
                {
                    case "loadRulebase":
                        doLoadRulebase(parameterMap, resultXMLWriter);
                        break;
                    case "getVersion":
                        doGetVersion(requestURI, resultXMLWriter);
                        break;
                    case "getUpdate":
                        doGetUpdate(requestURI, parameterMap, resultXMLWriter);
                        break;
                    case "applyAndGetUpdate":
                        doApplyAndGetUpdate(requestURI, parameterMap, resultXMLWriter);
                        break;
                    case "getInterviewState":
                        doGetInterviewFlow(parameterMap, resultXMLWriter);
                        break;
                    case "changeLocale":
                        doChangeLanguage(parameterMap, resultXMLWriter);
                        break;
                    case "getFormXml":
                        doGetFormXml(parameterMap, resultXMLWriter);
                        break;
                    case "restart":
                        doRestart(parameterMap, resultXMLWriter);
                        break;
                    case "validateDateTime":
                        doValidateDateTime(parameterMap, resultXMLWriter);
                        break;
                    case "getXDS":
                        doGenerateXDS(resultXMLWriter);
                        break;
                    case "loadXDS":
                        doLoadXDS(parameterMap, resultXMLWriter);
                        break;
                    case "getGoalRelevance":
                        doGetGoalRelevance(parameterMap, resultXMLWriter);
                        break;
                    default:
                        throw new FourOhFourError("Unrecognised debugger command: " + command);
                }
                // The stream writer may hold buffered output, so it must be flushed before the
                // StringWriter is read, or the body could be cut short.
                resultXMLWriter.flush();
                response =  new DisplayScreenResponse("text/xml", resultStringWriter.toString());
                // The Origin header is echoed back only when it exactly matches an entry in the
                // configured whitelist; echoing the specific origin rather than a wildcard is
                // required because credentials are allowed too.
                if (null != request.getHeader("origin") && Arrays.asList(servletCtx.getCorsWhitelist()).contains(request.getHeader("origin")))
                {
                    response.setHeader("Access-Control-Allow-Origin", request.getHeader("origin"));
                    response.setHeader("Access-Control-Allow-Credentials", "true");
                }
            }
            return response;
        }
        catch (final Exception ex)
        {
            // The full exception goes to the log; the client receives only the condensed XML built
            // below.
            logger.error("Error handling remote command:", ex);
            final StringWriter  exceptionStringWriter = new StringWriter();
            try
            {
                // A fresh writer is used because partial output from the failed handler is
                // discarded along with its StringWriter.
                final XMLStreamWriter exceptionXMLWriter = XMLOutputFactory.newInstance().createXMLStreamWriter(exceptionStringWriter);
                exceptionXMLWriter.writeStartElement("exception");
                // Class.toString gives the type prefixed by "class ", for example "class
                // java.lang.IllegalStateException".
                exceptionXMLWriter.writeAttribute("name", ex.getClass().toString());
                // Rule script errors carry their script source and line, which are added as extra
                // attributes for the debugger.
                if (ex instanceof RuleScriptException)
                {
                    final RuleScriptException scriptCause = (RuleScriptException)ex;
                    exceptionXMLWriter.writeAttribute("message", scriptCause.getMessage());
                    exceptionXMLWriter.writeAttribute("script-source", scriptCause.source);
                    // A line of -1 is the value this code treats as "no line known", so the
                    // script-line attribute is left out in that case.
                    if (scriptCause.line != -1)
                        exceptionXMLWriter.writeAttribute("script-line", String.valueOf(scriptCause.line));
                }
                else if (ex.getMessage() != null)
                    exceptionXMLWriter.writeAttribute("message", ex.getMessage());

                // The stack trace becomes the element text, as the array form produced by
                // Arrays.toString.
                exceptionXMLWriter.writeCharacters(Arrays.toString(ex.getStackTrace()));
                exceptionXMLWriter.writeEndElement();
                exceptionXMLWriter.flush();
                // Errors are returned as a normal XML response so the debugger client can parse
                // them the same way as results.
                return new DisplayScreenResponse("text/xml", exceptionStringWriter.toString());
            }
            catch (final XMLStreamException xmlex)
            {
                // note that we have a serious problem here because we couldn't build an XML-safe response
                // to return the error
                throw new RuntimeException(xmlex);
            }
        }
    }

    /**
     * Reports, for each goal of the rulebase, whether any chosen control on a screen collects an
     * attribute or relationship relevant to that goal. Needs the "screen-id" parameter;
     * "control-id" narrows the check to one control, which must collect an attribute or
     * relationship.
     */
    private void doGetGoalRelevance(final Map<String, String> parameterMap,
                                    final XMLStreamWriter xw) throws Exception
    {
        final InterviewSession iSession = context.getInterviewSession();

        final String screenId = parameterMap.get("screen-id");
        if (screenId == null)
            throw new Exception("Missing parameter screen-id");
        // The screen is looked up through the interview session's screen service by its id.
        final InterviewScreen screen = iSession.getScreenService().getScreen(screenId);

        // a single control if a control id is given, otherwise every relevant control on the screen
        List<InterviewControl>  ctrls = new ArrayList<>();
        final String ctrlId = parameterMap.get("control-id");
        if (ctrlId != null)
        {
            // The control is searched for within the screen; an id that is not found yields null
            // and the error below.
            final InterviewControl ctrl = screen.findControl(ctrlId);
            if (ctrl == null)
                throw new Exception("Control '" + ctrlId + "' does not exist on screen '" + screenId + "'.");
            // Only input and relationship controls have something whose relevance can be tested,
            // so any other control type is refused.
            if (!(ctrl instanceof InputInterviewControl || ctrl instanceof RelationshipInterviewControl))
                throw new Exception("Can only get relevance on controls that collect attributes or relationships");
            ctrls.add(ctrl);
        }
        else
        {
            // Without a control id, every input and relationship control on the screen, including
            // nested ones, is collected.
            GatherRelevanceItems(ctrls, screen);
        }

        // Relevance data is computed once for all goal attributes of the rulebase and then queried
        // per goal in the loop.
        final DebugRelevanceData debugRelevanceData = new DebugRelevanceData(iSession, iSession.getRulebase().getGoalAttributes());
        xw.writeStartElement("goals");
        for (RelevanceGoal goal : debugRelevanceData.getAllGoals())
        {
            // The report for this goal answers relevance questions for specific entity instances
            // below.
            final RelevanceReport report = debugRelevanceData.getRelevanceForGoal(goal);

            boolean isRelevant = false;
            for (InterviewControl ctrl : ctrls)
            {
                // Each control resolves its own entity instance from the current session, so
                // controls for different entities are tested against their own instance.
                final EntityInstance inst = ctrl.getContext().findEntityInstance(iSession);

                // A control whose instance does not exist in the session cannot be relevant, so it
                // is skipped instead of failing the whole request.
                if (inst == null)
                {
                    continue;
                }

                // The loop stops at the first relevant control, because one hit is enough to mark
                // the goal relevant.
                if (ctrl instanceof InputInterviewControl)
                {
                    if (report.isAttributeRelevant(inst, ((InputInterviewControl)ctrl).getAttribute()))
                    {
                        isRelevant = true;
                        break;
                    }
                }
                // Relationship controls are tested for relationship relevance instead of attribute
                // relevance; a control is cast only after its type is confirmed.
                if (ctrl instanceof RelationshipInterviewControl)
                {
                    if (report.isRelationshipRelevant(inst, ((RelationshipInterviewControl)ctrl).getRelationship()))
                    {
                        isRelevant = true;
                        break;
                    }
                }
            }
            xw.writeStartElement("goal");
            final Attribute attr = goal.getAttribute();
            xw.writeAttribute("attr-id", attr.getName());
            xw.writeAttribute("ent-id", attr.getEntity().getName());
            xw.writeAttribute("is-relevant", isRelevant ? "true" : "false");

            // Goals tied to a specific instance get text substituted for that instance in CURRENT
            // form; goals without an instance get the attribute's static BASIC text.
            if (goal.getInstanceId() != null)
            {
                // The instance is fetched from the rule session by the goal's instance id so its
                // values can be substituted into the text.
                final EntityInstance inst = attr.getEntity().getEntityInstance(iSession.getRuleSession(), goal.getInstanceId());
                xw.writeAttribute("inst-id", goal.getInstanceId());
                xw.writeAttribute("text",  attr.getSubstitutedText(inst, SentenceForm.CURRENT));
            }
            else
            {
                xw.writeAttribute("text", attr.getStaticText(iSession.getRuleSession(), SentenceForm.BASIC));
            }
            xw.writeEndElement(); //goal
        }
        xw.writeEndElement(); //goals
    }

    /**
     * Walks the container depth first, adding input and relationship controls in screen order; any
     * control that is also a container is searched recursively, so nested controls are reached at
     * every depth.
     */
    private void GatherRelevanceItems(List<InterviewControl> relevanceItems, InterviewControlContainer container) {
        // Controls come back untyped, so each one is type-tested before being cast.
        for (Object ctrl : container.getControls())
        {
            if (ctrl instanceof InputInterviewControl || ctrl instanceof RelationshipInterviewControl)
                relevanceItems.add((InterviewControl)ctrl);

            if (ctrl instanceof InterviewControlContainer)
            {
                GatherRelevanceItems(relevanceItems, (InterviewControlContainer)ctrl);
            }
        }
    }

    /**
     * Writes the current rule session's data as XML straight into the result writer; this is the
     * format that loadXDS accepts back.
     */
    private void doGenerateXDS(XMLStreamWriter resultXMLWriter)
    {
        final Session session = context.getInterviewSession().getRuleSession();
        session.exportSessionData(resultXMLWriter, false);
    }

    /**
     * Replaces the interview with a fresh one for the same rulebase and locale, then imports the
     * posted XDS session data into it inside a transaction that is committed only if the import
     * and reasoning raise no errors.
     */
    private void doLoadXDS(final Map<String, String> parameterMap,
            final XMLStreamWriter resultXMLWriter) throws Exception
        {
            // Locale and rulebase are read before startNewInterview, because that call replaces
            // the interview session they come from.
            final String locale = context.getInterviewSession().getLocale();
            final InterviewRulebase rb = context.getInterviewSession().getRulebase();
            //Start a new interview node
            context.startNewInterview(rb.getName(), locale, new HashMap<String, String>());
            //create a new session manager with the new node
            final SessionEngineXmlManager sessionDataManager = new SessionEngineXmlManager(context.getInterviewSession().getRuleSession());
            //set this as the session manager for the given context, discarding any existing session manager
            context.setDebugSessionManager(sessionDataManager);

            // Starts the new manager with empty events and errors, so the error check below sees
            // only failures from this import.
            sessionDataManager.clearEventsAndErrors();

            //session data in the format produced by getXDS
            final String xdsData = parameterMap.get("xds");

            // Reader over the posted "xds" parameter.
            final  XMLStreamReader      xr        = XMLStreamUtils.createReader(new StringReader(xdsData));
            final  InterviewSession session = context.getInterviewSession();
            // Import and reasoning run inside a transaction so a failed load can be rolled back as
            // a whole.
            session.beginTransaction();
            try
            {
                session.getRuleSession().importSessionData(xr);
                // think runs the rules over the imported data so derived values are current before
                // the update XML is written.
                session.getRuleSession().think();
            }
            catch (final Exception ex)
            {
                // The failure is recorded on the manager rather than rethrown, so the response
                // still carries the update XML with the error in it.
                sessionDataManager.addError(new ErrorData(ex));
            }
            // Any recorded error rolls back the whole import; the session keeps data only when the
            // error list is empty.
            if (sessionDataManager.getErrors().size() == 0)
                session.commitTransaction();
            else
                session.rollbackTransaction();

            // The update XML, including any recorded errors, is written whether the import was
            // committed or rolled back.
            sessionDataManager.writeSessionUpdateXml(resultXMLWriter);
        }

        /**
         * Checks each value in the semicolon-separated "values" parameter as a date-time in the
         * rulebase's time zone and writes one val element per value with its validity. Per
         * String.split, "a;;b" yields three entries, the middle one empty, while a trailing
         * separator in "a;b;" adds no entry.
         */
        private void doValidateDateTime(final Map<String, String> parameterMap,
                final XMLStreamWriter xw) throws XMLStreamException
            {
            // The time zone comes from the underlying rulebase, so the parse follows the
            // rulebase's zone rather than the server's.
            final TimeZone tz = context.getInterviewSession().getRulebase().getRulebase().getTimeZone();
                final String[]  stringVals = parameterMap.get("values").split(";");
                boolean isValid;
                xw.writeStartElement("results");
                for (String str : stringVals)
                {
                    try
                    {
                        // The parsed value is discarded; only whether parsing throws decides
                        // validity.
                        DateTimeFormatter.parseDefault(tz, str);
                        isValid = true;
                    }
                    catch (Exception ex)
                    {
                        // Any exception from parsing marks just this value invalid; the remaining
                        // values are still checked.
                        isValid = false;
                    }
                    xw.writeStartElement("val");
                    xw.writeAttribute("value", str);
                    xw.writeAttribute("isValid", isValid ? "true" : "false");
                    xw.writeEndElement();
                }
                xw.writeEndElement();

        }

    /**
     * Destroys the current session and answers with a URI that starts a new session for the same
     * rulebase and locale in the same context.
     */
    private void doRestart(final Map<String, String> paramMap, final XMLStreamWriter resultWriter) throws Exception
    {
        // Locale and rulebase are captured before destroySession, since they are read from the
        // session that call removes.
        final String locale = context.getInterviewSession().getLocale();
        final InterviewRulebase rb  = context.getInterviewSession().getRulebase();
        context.destroySession();
        final HashMap<String, String> adaptorParams = new HashMap<>(2);
        // Only the two seed parameters are copied, and only when present in the request.
        if (paramMap.containsKey("seed-identity-id"))
            adaptorParams.put("seed-identity-id", paramMap.get("seed-identity-id"));
        if (paramMap.containsKey("seed-input-id"))
            adaptorParams.put("seed-input-id", paramMap.get("seed-input-id"));

        resultWriter.writeStartElement("restart");
        {
            resultWriter.writeStartElement("resume-uri");
            // The resume URI is built from the context id, rulebase name and locale, so the client
            // can start again under the same context.
            resultWriter.writeCharacters(URIUtils.generateStartSessionUri("/" + context.getId(), rb.getName(), locale));
            resultWriter.writeEndElement();
        }
        resultWriter.writeEndElement();
    }

    /**
     * Builds a downloadable document for the active session from the "doc-id" and "doc-type"
     * parameters, for the entity instance named by "doc-entity-instance" or the global instance
     * when that is missing or empty.
     */
    private BufferedResource generateDocument(final Map<String, String> parameterMap) throws Exception
    {
        if (!context.hasActiveSession())
            throw new NoActiveSessionError();

        final InterviewSession iSession = context.getInterviewSession();
        final String docId = parameterMap.get("doc-id");
        if (docId == null)
            throw new WebInterviewException("No document id specified.");

        final String docType = parameterMap.get("doc-type");
        if (docType == null)
            throw new WebInterviewException("No document type specified.");

        final String docEntityInstance = parameterMap.get("doc-entity-instance");
        final EntityInstance instance;
        // A null or empty instance parameter both fall back to the global entity instance.
        if (docEntityInstance == null || docEntityInstance.length() == 0)
            //default to global entity if none is supplied
            instance = iSession.getRuleSession().getGlobalEntityInstance();
        else
            instance = DocGenUtils.toEntityInstance(docEntityInstance, iSession);

        try
        {
            // Generation is delegated to the interview session, which returns the resource
            // directly.
            return iSession.generateDocument(docId, docType, instance);
        }
        catch (final DocumentGenerationException ex)
        {
            // Document errors are reported with their original message as a web interview
            // exception.
            throw new WebInterviewException(ex.getMessage());
        }
        catch (final Exception ex)
        {
            // if the exception is not a DocumentGenerationException
            // (i.e. if it was not already thrown by downstream code, make sure it is
            // caught as a document-related exception
            final DocumentGenerationException wrappedEx = new DocumentGenerationException(docId, ex.getMessage());
            // Only the message survives: the wrapped exception is not attached as a cause, so its
            // stack trace is dropped here.
            throw new WebInterviewException(wrappedEx.getMessage());
        }
    }

    /**
     * Returns the uploaded signature of one entity instance as a download; the entity name,
     * instance name and filename parameters are all required, and the filename supplied by the
     * caller becomes the download name.
     */
    private BufferedResource generateSignature(final Map<String, String> parameterMap) throws Exception
    {
        if (!context.hasActiveSession())
            throw new NoActiveSessionError();

        final String entityName = parameterMap.get("entity-name");
        if (entityName == null)
            throw new WebInterviewException("No entity name specified.");

        final String instanceName = parameterMap.get("instance-name");
        if (instanceName == null)
            throw new WebInterviewException("No instance name specified.");

        final String fileName = parameterMap.get("filename");
        if (fileName == null)
            throw new WebInterviewException("No filename specified.");

        // The instance is identified by entity name plus instance name and resolved against the
        // current interview session.
        final InterviewInstanceIdentifier ident = new InterviewInstanceIdentifier(entityName, instanceName);
        final EntityInstance inst = ident.getEntityInstance(context.getInterviewSession());
        final UploadFile signature = inst.getSignature();
        // An instance without an uploaded signature returns null here, which is turned into an
        // error naming the entity and instance.
        if (signature == null)
            throw new WebInterviewException("Can not find signature for '" + entityName +
                            "' with instance name '" + instanceName + "'.");
        // ByteBuffer.wrap shares the signature's byte array instead of copying it.
        return new BufferedResource(ByteBuffer.wrap(signature.getData()), fileName);
    }

    /**
     * Writes the XML data for one document template, chosen by the required "doc-id", for the
     * named instance or the global instance when none is given.
     */
    private void doGetFormXml(final Map<String, String> parameterMap, final XMLStreamWriter xw) throws Exception
    {

        if (!context.hasActiveSession())
            throw new NoActiveSessionError();
        final String docId = parameterMap.get("doc-id");
        if (docId == null)
            throw new WebInterviewException("no document id specified");

        final String docEntityInstance = parameterMap.get("doc-entity-instance");
        final InterviewSession iSession = context.getInterviewSession();
        final EntityInstance instance;
        if (docEntityInstance == null || docEntityInstance.length() == 0)
            //default to global entity if none is supplied
            instance = iSession.getRuleSession().getGlobalEntityInstance();
        else
            instance = DocGenUtils.toEntityInstance(docEntityInstance, iSession);

        // Templates are looked up in the registry for the session's current locale.
        final DocumentRegistry docs = iSession.getRulebase().getDocumentRegistry(iSession.getLocale());
        final DocumentTemplate docTemplate = docs.getDocumentById(docId);

        // The generated XML goes straight into the shared result writer, becoming the whole
        // response body.
        DocGenUtils.generateXml(xw, iSession, docTemplate, instance);
    }

    /**
     * Restarts the debugged interview in another locale the rulebase supports and returns the URI
     * to resume it; a "goalState" parameter, when given, is turned into a goal for the new
     * session.
     */
    private void doChangeLanguage(final Map<String, String> parameterMap, final XMLStreamWriter resultWriter) throws Exception
    {
        final String locale = parameterMap.get("locale");
        final String goalState = parameterMap.get("goalState");
        if (locale == null)
            throw new WebInterviewException("no locale specified");

        final InterviewRulebase rb  = context.getInterviewSession().getRulebase();
        // Unsupported locales are rejected before any session is created, so the current session
        // is untouched on this error.
        if (!rb.supportsLocale(locale))
            throw new WebInterviewException("the rulebase \"" + rb.getName() + "\" does not support locale \"" + locale + "\"");
        InterviewGoal goal = null;
        if (goalState != null)
            goal = InterviewGoal.getGoalFromState(context.getInterviewSession(), goalState);
        // The current context is passed as both the target and the source context, so the new
        // session is built in place of the old one under the same id.
        final String resumeURI = DebugSessionChangeUtils.createNewSession(context, "/" + context.getId(), rb, locale, context, goal);
        resultWriter.writeStartElement("change-locale");
        resultWriter.writeStartElement("resume-uri");
        resultWriter.writeCharacters(resumeURI);
        resultWriter.writeEndElement();
        resultWriter.writeEndElement();
    }

    /**
     * Writes debugging information about the interview flow for the goal described by the required
     * "goal-state" parameter, falling back to the session's default goal when that state names a
     * screen that cannot be found.
     */
    private void doGetInterviewFlow(final Map<String, String> parameterMap, final XMLStreamWriter xw) throws Exception
    {
        if (!context.hasActiveSession())
            throw new Exception("No active session");
        final String goalState = parameterMap.get("goal-state");
        if (goalState == null)
            throw new Exception("No goal state specified");
        InterviewGoal goal = null;
        //if this fails then the screen cannot be found and we want to return the default goal
        try{
        // Only ScreenNotFoundException is tolerated; any other failure while rebuilding the goal
        // propagates to doSubmit's error handling.
        goal = InterviewGoal.getGoalFromState(context.getInterviewSession(), goalState);
        }catch (ScreenNotFoundException ex){
            // use the default goal
            goal = context.getInterviewSession().getDefaultGoal();
        }
        // The debugging info for the context and chosen goal is serialised into the result writer.
        RemoteSerialisation.WriteInterviewDebuggingInfo(context, goal, xw);
    }

    /**
     * Writes a fixed remote protocol version as four attributes plus the engine's own version id;
     * this is one of the two commands that may run on a freshly created context.
     */
    private void doGetVersion(final URI request, final XMLStreamWriter resultWriter) throws Exception
    {
        resultWriter.writeStartElement("version");
        {
            resultWriter.writeStartElement("remote");
            {
                resultWriter.writeAttribute("major", "10");
                resultWriter.writeAttribute("minor", "0");
                resultWriter.writeAttribute("revision", "0");
                resultWriter.writeAttribute("build", "0");
            }
            resultWriter.writeEndElement();
            resultWriter.writeStartElement("engine");
            {
                // The engine element reports the engine's version identifier constant.
                resultWriter.writeAttribute("version", Version.VERSION_ID);
            }
            resultWriter.writeEndElement();
        }
        resultWriter.writeEndElement();
    }

    /**
     * Applies the client's update document to the debug session manager and writes the resulting
     * session state back. If the stored manager belongs to another rule session, or the update
     * fails its session uuid check, a new manager with a new random uuid replaces it, and the full
     * current state is written instead.
     */
    private void doApplyAndGetUpdate(final URI request,
                                     final Map<String, String> parameterMap,
                                     final XMLStreamWriter resultWriter) throws Exception
    {
        final Session               sess               = context.getInterviewSession().getRuleSession();

        // A context without a rule session answers with an empty no-session element and nothing
        // else.
        if (sess == null)
        {
            resultWriter.writeStartElement("no-session");
            resultWriter.writeEndElement();
            return;
        }

        SessionEngineXmlManager sessionDataManager = context.getDebugSessionManager();
        if (sessionDataManager != null)
        {
            // Identity comparison: a manager left over from an earlier rule session must not apply
            // updates to the current one.
            if (sessionDataManager.getEngineSession() != sess)
                sessionDataManager = null;
            else
            {
                final String updateXML = parameterMap.get(PARAM_REMOTE_UPDATE_XML);
                try
                {
                    // The updater applies the changes through the interview session rather than to
                    // the rule session alone.
                    sessionDataManager.applySessionUpdateXml(new StringReader(updateXML), new InterviewEngineUpdater(context.getInterviewSession()));
                }
                catch (SessionDataUuidException ex)
                {
                    // for applyAndGetUpdate, an out-of-sync document is tolerable - we just create
                    // a new manager in this case to write back the result
                    sessionDataManager = null;
                }
            }
        }
        // Reached when there was no manager, it belonged to another session, or the update's uuid
        // did not match.
        if (sessionDataManager == null)
        {
            //create a new session state manager
            sessionDataManager = new SessionEngineXmlManager(sess);
            // Each new manager gets a random uuid, which the uuid check uses to detect updates
            // built against an older manager.
            sessionDataManager.setSessionUuid(UUID.randomUUID().toString());
            // Storing the manager on the context lets later getUpdate and applyAndGetUpdate calls
            // reuse it.
            context.setDebugSessionManager(sessionDataManager);
        }

        // write the resulting XML
        sessionDataManager.writeSessionUpdateXml(resultWriter);
        //Ensure that we don't accidentally process past the new updateXML
        //by clearing the temp session data. Temp session will be rebuilt
        // if the interview state is requested by the UI
        context.setTempSubmitData(null);

    }

    /**
     * Writes the current session state for the debugger without applying any changes, creating and
     * storing a new manager with a fresh uuid when there is none or the stored one belongs to
     * another rule session.
     */
    private void doGetUpdate(final URI request,
                             final Map<String, String> parameterMap,
                             final XMLStreamWriter resultWriter) throws Exception
    {
        final Session               sess               = context.getInterviewSession().getRuleSession();

        // As in applyAndGetUpdate, a missing rule session yields only an empty no-session element.
        if (sess == null)
        {
            resultWriter.writeStartElement("no-session");
            resultWriter.writeEndElement();
        }
        else
        {
            // Reuses the manager stored on the context when it is still bound to the current rule
            // session.
            SessionEngineXmlManager sessionDataManager = context.getDebugSessionManager();
            //check if we have a session engine data manager and if it's for the correct session
            boolean updateDocument = false;
            if (sessionDataManager == null){
                updateDocument = true;
            }
            else if (sessionDataManager.getEngineSession() != sess){
                updateDocument = true;
                sessionDataManager = null;
            }
            if (updateDocument)
            {
                //create a new session state manager
                sessionDataManager = new SessionEngineXmlManager(sess);
                sessionDataManager.setSessionUuid(UUID.randomUUID().toString());
                context.setDebugSessionManager(sessionDataManager);
            }

            // Events and errors are cleared before writing, whereas applyAndGetUpdate writes
            // without clearing them.
            sessionDataManager.clearEventsAndErrors();

            // write the resulting XML
            sessionDataManager.writeSessionUpdateXml(resultWriter);
        }
    }


    /**
     * Loads a rulebase sent as Base64 text, installs it as the debugging rulebase, and starts a
     * session for it, carrying over the goal of an old context when given. File, context id,
     * display name and debugger id are required; locale, goal state and old context id are
     * optional.
     */
    private void doLoadRulebase(final Map<String, String> parameterMap,
                                final XMLStreamWriter resultWriter) throws Exception
    {
        final String rbData = parameterMap.get("file");
        final String displayName = parameterMap.get("displayName");
        final String contextId = parameterMap.get("contextId");
        final String goalState = parameterMap.get("goalState");
        final String locale = parameterMap.get("locale");
        final String oldContextId = parameterMap.get("oldContextId");
        final String debugId = parameterMap.get("debuggerId");

        // The required parameters are checked before any context is read or changed, so a missing
        // one leaves everything as it was.
        if (rbData == null)
            throw new Exception("No rulebase file specified");
        if (contextId == null)
            throw new Exception("No session context id specified");
        if (displayName == null)
            throw new Exception("no rulebase name specified");
        if (debugId == null)
            throw new Exception("no debugger id specified");
        // These stay null unless an old context with an active session is found, and the new
        // session is then created without carry-over.
        LocalSessionContext oldContext = null;
        InterviewGoal oldGoal = null;
        InterviewSession oldSession = null;
        if (oldContextId != null)
        {
            try
            {
                // The old context is looked up in the request's deployment namespace; a
                // NoActiveSessionError from the lookup or its use is swallowed, leaving the load
                // to continue as a fresh session.
                oldContext = contextCache.getContext(servletCtx, request.getDeploymentNamespace(), false, oldContextId);
                if (oldContext.hasActiveSession())
                {
                    oldSession = oldContext.getInterviewSession();

                    if (goalState != null)
                        oldGoal = InterviewGoal.getGoalFromState(oldSession, goalState);
                }
            }

            catch (final NoActiveSessionError e)
            {
                // no interview for that ruleSession id, new session
            }
        }
        // The posted file is Base64 text; it is decoded into the raw rulebase bytes read below.
        byte[] rbFile = Base64.decode(rbData);
        final PolicyModelManager rbService = servletCtx.getPolicyModelManager();
        final InterviewRulebase rb;
        // try-with-resources closes the byte stream once the rulebase has been read from it.
        try(ByteArrayInputStream bais = new ByteArrayInputStream(rbFile)){
            // The debugger id becomes the rulebase's first constructor argument, with the display
            // name as its name.
            rb = new InterviewRulebase(debugId, displayName, bais);
        }
        // The new rulebase is registered with the policy model manager as the one being debugged.
        rbService.setDebuggingRulebase(rb);

        // The new session is created before the old context is destroyed, because the old context
        // and goal are read while building it.
        final String uri = DebugSessionChangeUtils.createNewSession(context, "/" + contextId, rb, locale, oldContext, oldGoal);
        // Only after the new session exists is the old context removed from the cache.
        if (oldContext != null)
            contextCache.destroySession(oldContext);
        resultWriter.writeStartElement("loadedRulebase");
        {
            resultWriter.writeStartElement("resume-uri");
            resultWriter.writeCharacters(uri);
            resultWriter.writeEndElement();
            resultWriter.writeStartElement("rulebaseName");
            resultWriter.writeCharacters(rb.getName());
            resultWriter.writeEndElement();
            resultWriter.writeStartElement("locale");
            resultWriter.writeCharacters(locale);
            resultWriter.writeEndElement();

            resultWriter.writeStartElement("legacy");
            // "legacy" is true exactly when the rulebase does not use the JSON interview.
            resultWriter.writeCharacters(!rb.useJSONInterview() ? "true" : "false");
            resultWriter.writeEndElement();

            resultWriter.writeStartElement("canonical-identifier");
            // The rulebase's canonical identifier is returned so the client can refer to the
            // loaded rulebase.
            resultWriter.writeCharacters(rb.getIdentifier());
            resultWriter.writeEndElement();
        }
        resultWriter.writeEndElement();
    }

}
