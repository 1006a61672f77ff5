/*
 * Serves a debugger-only remote command endpoint. submit checks that the debugger is enabled and
 * validates the request, then picks a handler by the command parameter. Each handler writes its
 * reply into one StAX writer, which is returned as a text/xml response. The update commands keep a
 * SessionEngineXmlManager in the LocalSessionContext and replace it with a new manager with a
 * random UUID whenever it no longer tracks the current engine session. Screen preview may create
 * temporary entity instances, recording them in a list so they are deleted in reverse order after
 * rendering. Exceptions thrown while handling are reported as an exception XML element.
 */
package com.oracle.determinations.web.platform.controller.actions;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Engine;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.engine.analytics.RuleEvaluation;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.data.model.InterviewEntityInstanceIdentifier;
import com.oracle.determinations.interview.engine.local.LocalInterviewSession;
import com.oracle.determinations.interview.engine.screens.InterviewScreen;
import com.oracle.determinations.interview.engine.screens.InterviewScreenType;
import com.oracle.determinations.interview.engine.screens.LocalScreen;
import com.oracle.determinations.interview.engine.screens.template.LocalScreenXmlLoader;
import com.oracle.determinations.interview.engine.screens.template.ScreenTemplate;
import com.oracle.determinations.remote.SessionDataUuidException;
import com.oracle.determinations.remote.SessionEngineXmlManager;
import com.oracle.determinations.web.platform.controller.LocalSessionContext;
import com.oracle.determinations.web.platform.controller.ScreenController;
import com.oracle.determinations.web.platform.controller.SessionContext;
import com.oracle.determinations.web.platform.controller.responses.DisplayScreenResponse;
import com.oracle.determinations.web.platform.controller.responses.FourOhFourResponse;
import com.oracle.determinations.web.platform.controller.responses.Response;
import com.oracle.determinations.web.platform.datamodel.screen.NativeScreen;
import com.oracle.determinations.web.platform.datamodel.screen.controls.ButtonControl;
import com.oracle.determinations.web.platform.remote.InterviewEngineUpdater;
import com.oracle.determinations.web.platform.templatingengine.ScreenRenderer;
import com.oracle.determinations.web.platform.util.HaleyExtendedProperties;
import com.oracle.determinations.web.platform.util.URI;
import com.oracle.determinations.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class RemoteAction extends Action {

    public static final String NAME = "remote.action";

    /**
     * Request parameter names read from parameterMap; the screen, entity and rule parameters used
     * by the preview and evaluation handlers are written as literals instead.
     */
    private static final String PARAM_REMOTE_COMMAND = "command";
    
    private static final String PARAM_REMOTE_SESSION_UUID = "sessionUuid";
    
    private static final String PARAM_REMOTE_UPDATE_XML = "updateXML";
    
    /**
     * Only submit does work here, so every resource request gets a 404 response.
     */
    public Response getResource(SessionContext context, URI requestURI) {
        return new FourOhFourResponse();
    }

    /**
     * Returns false, so the action does not demand a session itself; the update commands instead
     * answer with a no-session element when the rule session is null.
     */
    public boolean requiresSession() {
        return false;
    }

    /**
     * The response is built in memory. A handler's output is flushed and returned only after the
     * handler finishes, so a failure partway through discards the partial output and the catch
     * block returns an exception document instead.
     */
    public Response submit(SessionContext context, URI requestURI, Map parameterMap) {
        try {
            // A disabled debugger gets the same 404 as an unknown command, so the endpoint looks
            // absent.
            if (!context.getServletConfiguration().isEnableDebugger()) {
                return new FourOhFourResponse();
            }
        
            // The cast expects a LocalSessionContext; any other context throws ClassCastException,
            // which the catch block turns into an exception element.
            LocalSessionContext ctx = (LocalSessionContext) context;
            // Validation runs before the command is read; if it throws, the error is reported
            // through the catch block.
            ctx.validateRequest(requestURI, true);
            
            // Create XML writer
            StringWriter resultStringWriter = new StringWriter();
            XMLStreamWriter resultXMLWriter = XMLOutputFactory.newInstance().createXMLStreamWriter(resultStringWriter);
            
            // A missing command returns 404, as does an unrecognised one below.
            String command = (String) parameterMap.get(PARAM_REMOTE_COMMAND);
            if (command == null) {
                return new FourOhFourResponse();
            }
            
            // Dispatch is by exact, case-sensitive string match; doGetUpdate receives the
            // already-cast ctx, while the other handlers take the base context and cast where they
            // need to.
            if (command.equals("getVersion")) {
                doGetVersion(requestURI, resultXMLWriter);
            } else if (command.equals("getUpdate")) {
                doGetUpdate(ctx, requestURI, parameterMap, resultXMLWriter);
            } else if (command.equals("applyAndGetUpdate")) {
                doApplyAndGetUpdate(context, requestURI, parameterMap, resultXMLWriter);
            } else if (command.equals("getRulebase")) {
                doGetRulebase(context, requestURI, resultXMLWriter);
            } else if (command.equals("renderScreen")) {
                doRenderScreen(context, requestURI, parameterMap, resultXMLWriter);
            } else if (command.equals("evalRule")) {
                doEvaluateRule(context, requestURI, parameterMap, resultXMLWriter);
            } else {
                return new FourOhFourResponse();
            }
            
            // Flush before toString so buffered output reaches the StringWriter; no XML
            // declaration is written, so the body starts at the handler's root element.
            resultXMLWriter.flush();
            return new DisplayScreenResponse("text/xml", resultStringWriter.toString());
        } catch (Exception ex) {
            // A fresh writer is used because resultXMLWriter may hold a half-written document from
            // the failing handler.
            StringWriter exceptionStringWriter = new StringWriter();
            try {
                XMLStreamWriter exceptionXMLWriter = XMLOutputFactory.newInstance().createXMLStreamWriter(exceptionStringWriter);
                
                exceptionXMLWriter.writeStartElement("exception");
                // The name attribute holds Class.toString(), which includes the "class " prefix,
                // e.g. "class java.lang.NullPointerException".
                exceptionXMLWriter.writeAttribute("name", ex.getClass().toString());
                if (ex.getMessage() != null) {
                    exceptionXMLWriter.writeAttribute("message", ex.getMessage());
                }
                
                // The stack trace is written as one bracketed, comma-separated text node produced
                // by Arrays.toString.
                exceptionXMLWriter.writeCharacters(Arrays.toString(ex.getStackTrace()));
                
                exceptionXMLWriter.writeEndElement();
                
                exceptionXMLWriter.flush();
           
                return new DisplayScreenResponse("text/xml", exceptionStringWriter.toString());
            } catch (XMLStreamException xmlex) {
                // If even the exception document cannot be written, the failure escapes as an
                // unchecked exception.
                throw new RuntimeException(xmlex);
            }           

        }
    }

    /**
     * Writes a version element with two children: a remote child with fixed major, minor, revision
     * and build attributes, and an engine child with the running engine's version string.
     * requestURI is not used.
     */
    private void doGetVersion(URI requestURI, XMLStreamWriter resultWriter) throws Exception {
        resultWriter.writeStartElement("version");
        
            resultWriter.writeStartElement("remote");
                resultWriter.writeAttribute("major", "10");
                resultWriter.writeAttribute("minor", "0");
                resultWriter.writeAttribute("revision", "0");
                resultWriter.writeAttribute("build", "0");
            resultWriter.writeEndElement();
            
            Engine eng = Engine.INSTANCE;
            resultWriter.writeStartElement("engine");
                String engVersion = eng.getVersion();
                resultWriter.writeAttribute("version", engVersion);
            resultWriter.writeEndElement();
            
        resultWriter.writeEndElement();
    }

    /**
     * Works like doGetUpdate, but first applies the client's updateXML through the stored manager,
     * using an InterviewEngineUpdater bound to the local interview session to make the changes.
     */
    private void doApplyAndGetUpdate(SessionContext context, URI requestURI, Map parameterMap, XMLStreamWriter resultWriter) throws Exception {
        Session sess = context.getInterviewSession().getRuleSession();
        
        if (sess == null) {
            resultWriter.writeStartElement("no-session");
            resultWriter.writeEndElement();
            return;
        }
        
        SessionEngineXmlManager sessionDataManager = ((LocalSessionContext) context).getDebugSessionManager();
        String clientSessionUuid = null;
        if (parameterMap.containsKey(PARAM_REMOTE_SESSION_UUID)) {
            clientSessionUuid = (String) parameterMap.get(PARAM_REMOTE_SESSION_UUID);
        }
        
        if (sessionDataManager != null) {
            // A manager built for a different engine session is stale; dropping it means the
            // update XML is not applied and a new manager is created below.
            if (sessionDataManager.getEngineSession() != sess) {
                sessionDataManager = null;
            } else {
                String updateXML = (String) parameterMap.get(PARAM_REMOTE_UPDATE_XML);
                try {
                    // DTD support and external entities are turned off on the parser that reads
                    // the client-supplied update XML.
                    XMLInputFactory xif = XMLInputFactory.newInstance();
                    xif.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
                    xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
                    sessionDataManager.applySessionUpdateXml(
                        xif.createXMLStreamReader(new StringReader(updateXML)),
                        new InterviewEngineUpdater((LocalInterviewSession) context.getInterviewSession())
                    );
                } catch (SessionDataUuidException ex) {
                    // A SessionDataUuidException discards the manager, so a new one with a new
                    // UUID is created below instead of reusing the old one.
                    sessionDataManager = null;
                }
                // The rule session is read again because it can differ after the update, as the
                // next comparison allows for. The surviving manager is re-pointed at it so that
                // the identity check at the top still matches on the next request.
                sess = context.getInterviewSession().getRuleSession();
                if (sessionDataManager != null && sess != sessionDataManager.getEngineSession()) {
                    sessionDataManager.setEngineSession(sess);
                }                
            }
        }
        // Reached when no manager existed, it tracked another session, or the UUID check failed.
        // The new manager gets a random UUID and is stored in the context for later requests.
        if (sessionDataManager == null) {
            sessionDataManager = new SessionEngineXmlManager(sess);
            sessionDataManager.setSessionUuid(UUID.randomUUID().toString());
            
            ((LocalSessionContext) context).setDebugSessionManager(sessionDataManager);
        }
        sessionDataManager.writeSessionUpdateXml(resultWriter);        
    }
    
    /**
     * Writes the state of the current rule session. The stored manager is reused only when it
     * tracks this same session object and, if the client sent a sessionUuid, that UUID matches.
     * Example: the client sends UUID A while the stored manager holds B, so a new manager with a
     * fresh UUID replaces it.
     */
    private void doGetUpdate(LocalSessionContext context, URI requestURI, Map parameterMap, XMLStreamWriter resultWriter) throws Exception {
        Session sess = context.getInterviewSession().getRuleSession();
        String requestedSessionUuid = null;
        if (parameterMap.containsKey(PARAM_REMOTE_SESSION_UUID)) {
            requestedSessionUuid = (String) parameterMap.get(PARAM_REMOTE_SESSION_UUID);
        }        
        
        if (sess == null) {
            resultWriter.writeStartElement("no-session");
            resultWriter.writeEndElement();
        } else {
            SessionEngineXmlManager sessionDataManager = context.getDebugSessionManager();

            // Session identity is compared by reference, and a missing sessionUuid parameter skips
            // the UUID check entirely.
            if (sessionDataManager != null && 
                (sessionDataManager.getEngineSession() != sess ||
                (requestedSessionUuid != null && !sessionDataManager.getSessionUuid().equals(requestedSessionUuid)))) {
                sessionDataManager = null;
            }
            if (sessionDataManager == null) {
                sessionDataManager = new SessionEngineXmlManager(sess);
                sessionDataManager.setSessionUuid(UUID.randomUUID().toString());
                context.setDebugSessionManager(sessionDataManager);
            }
            sessionDataManager.writeSessionUpdateXml(resultWriter);
        }
    }
    
    /**
     * Writes the session rulebase's stream, Base64 encoded, as a zip element inside a rubar
     * element; if there is no stream, rubar is written empty.
     */
    private void doGetRulebase(SessionContext context, URI requestURI, XMLStreamWriter resultWriter) throws XMLStreamException, FileNotFoundException, IOException {
        InterviewRulebase sessionRulebase = context.getInterviewSession().getRulebase();
        
        resultWriter.writeStartElement("rubar");
        
        writeRulebaseFileToXML(sessionRulebase.getRulebaseStream(), "zip", resultWriter);
        
        resultWriter.writeEndElement(); 
    }  
    
    /**
     * This method will stream binary data to the XML as Base64 text.
     * 
     * @param fileStream Stream of the file to write
     * @param elementName Name of the XML element to write
     * @param resultWriter Stream to write to
     * @throws XMLStreamException
     * @throws FileNotFoundException
     * @throws IOException 
     */
    private void writeRulebaseFileToXML(InputStream fileStream, String elementName, XMLStreamWriter resultWriter) throws XMLStreamException, FileNotFoundException, IOException {
        // A null stream writes nothing, not even the empty element.
        if (fileStream == null) {
            return;
        }
        
        // The whole file is buffered in memory before encoding, since Base64.encode takes the
        // complete byte array.
        ByteArrayOutputStream fileDataStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = fileStream.read(buffer)) != -1) {
            fileDataStream.write(buffer, 0, bytesRead);
        } 
        // The stream passed in is closed here once it has been read to the end.
        fileStream.close();
        char[] base64EncodedData = Base64.encode(fileDataStream.toByteArray());
        
        resultWriter.writeStartElement(elementName);
        
        // Encoded characters are written in slices of at most 16384. Example: 40000 characters
        // give writes of 16384, 16384 and 7232; empty data leaves the element empty.
        int maxChunkSize = 16384;
        for (int currentPosition = 0; currentPosition < base64EncodedData.length; currentPosition += maxChunkSize) {
            int chunkLength;
            if (currentPosition + maxChunkSize < base64EncodedData.length) {
                chunkLength = maxChunkSize;
            } else {
                chunkLength = base64EncodedData.length - currentPosition;
            }                
            resultWriter.writeCharacters(base64EncodedData, currentPosition, chunkLength);
        }
        
        resultWriter.writeEndElement();
    }      
    
    /**
     * Renders a preview of the screen definition posted as screen-xml against the current session
     * and returns it as HTML inside a preview element. The screen uses the global identifier, the
     * first existing instance of its context entity, or, when there is none, a temporary instance
     * chain that the finally block deletes again.
     */
    private void doRenderScreen(SessionContext context, URI requestURI, Map parameterMap, XMLStreamWriter resultWriter) throws XMLStreamException, IOException {
        String screenXml = (String) parameterMap.get("screen-xml");

        XMLInputFactory xif = XMLInputFactory.newInstance();
        xif.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
        xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        XMLEventReader xmlReader = xif.createXMLEventReader(new StringReader(screenXml));
        // Skips leading events such as the document start and whitespace so the loader begins at
        // the root element.
        while (!xmlReader.peek().isStartElement()) {
            xmlReader.nextEvent();
        }

        ScreenTemplate screen = LocalScreenXmlLoader.parseScreen(xmlReader, context.getInterviewSession().getRulebase().getRulebase());

        Entity screenEntity = screen.getContext();
        // Records each EntityInstance created for the preview, parents before children, so
        // undoChanges can remove them.
        List changes = new ArrayList();
        List instances;

        InterviewEntityInstanceIdentifier screenInstId;
        String html;

        try {
            Session ruleSession = context.getInterviewSession().getRuleSession();

            instances = screenEntity.getEntityInstances(ruleSession);

            if (screenEntity.isGlobal()) {
                screenInstId = InterviewEntityInstanceIdentifier.GLOBAL_IDENTIFIER;
            } else if (instances.size() == 0) {
                // Creating instances changes the rule session, so the interview session is synced
                // right after creation and again after the instances are undone.
                EntityInstance entityInst = createEntityInstance(ruleSession, screenEntity, changes);
                screenInstId = new InterviewEntityInstanceIdentifier(entityInst);

                ((LocalInterviewSession) context.getInterviewSession()).forceSessionStateSync();
            } else {
                EntityInstance screenInst = (EntityInstance) instances.get(0);
                screenInstId = new InterviewEntityInstanceIdentifier(screenInst);
            }

            InterviewScreen interviewScreen = new LocalScreen(
                context.getInterviewSession(),
                screen,
                screenInstId,
                "temp"
            );

            NativeScreen renderScreen = (NativeScreen) ScreenController.getScreen(interviewScreen, context);
            // Question screens get an extra submit button, labelled from the screen locale's
            // message bundle, with "Submit" as the fallback.
            if (interviewScreen.getScreenType() == InterviewScreenType.QUESTION) {
                HaleyExtendedProperties messages =
                    renderScreen.getServletContext().getMessageService().getMessageBundleOrDefault(
                    renderScreen.getLocale()
                );

                renderScreen.addControl(new ButtonControl(
                    true,
                    "submit",
                    messages.getString("submit-button-text", "Submit"),
                    "",
                    new HashMap(),
                    renderScreen,
                    renderScreen,
                    "submit"
                ));
            }

            html = ScreenRenderer.getHTMLPage(context, renderScreen, requestURI, requestURI, null);
        } finally {
            // Runs even when rendering throws, so temporary instances do not remain in the
            // session; the sync is skipped when nothing was created.
            if (changes.size() > 0) {
                undoChanges(changes);

                ((LocalInterviewSession) context.getInterviewSession()).forceSessionStateSync();
            }
        }

        resultWriter.writeStartElement("preview");

        resultWriter.writeStartElement("context");
        // instances was read before any creation, so an empty list marks the context as
        // hypothetical and no instance name is written.
        if (instances.size() == 0) {
            resultWriter.writeAttribute("hypothetical", "true");
        } else {
            resultWriter.writeAttribute("instance", screenInstId.getInstanceName());
        }
        resultWriter.writeEndElement();

        resultWriter.writeStartElement("html");
        // The HTML goes in as character data, so the writer escapes its markup instead of
        // embedding it as elements.
        resultWriter.writeCharacters(html);
        resultWriter.writeEndElement();

        resultWriter.writeEndElement();
    }

    /**
     * Evaluates one attribute, or one relationship when no attribute parameter is given, for a
     * named entity instance and writes the RuleEvaluation result. For relationships, a
     * target-entity-instance parameter limits evaluation to that one target.
     */
    private void doEvaluateRule(SessionContext context, URI requestURI, Map parameterMap, XMLStreamWriter resultWriter) throws XMLStreamException, IOException {
        String entityName = (String) parameterMap.get("entity");
        String entityInstanceName = (String) parameterMap.get("entity-instance");

        String attributeName = (String) parameterMap.get("attribute");

        String relationshipName = (String) parameterMap.get("relationship");
        String targetEntityInstanceName = (String) parameterMap.get("target-entity-instance");

        Session ruleSession = context.getInterviewSession().getRuleSession();
        Rulebase rb = context.getInterviewSession().getRulebase().getRulebase();

        Entity entity = rb.getEntity(entityName);
        EntityInstance entityInstance;
        // Global entities are looked up without a name, so entity-instance is ignored for them.
        if (entity.isGlobal()) {
            entityInstance = entity.getEntityInstance(ruleSession);
        } else {
            entityInstance = entity.getEntityInstance(ruleSession, entityInstanceName);
        }

        RuleEvaluation ruleEval;
        // attribute takes precedence; when it is present, the relationship parameters are not
        // used.
        if (attributeName != null) {
            Attribute attr = rb.getAttribute(attributeName, entityName);
            ruleEval = RuleEvaluation.evaluate(attr, entityInstance);
        } else {
            Relationship rel = rb.getRelationship(relationshipName, entityName);
            if (targetEntityInstanceName != null) {
                EntityInstance targetEntityInstance;
                // The target entity follows the same rule: a global target ignores the target
                // instance name.
                if (rel.getTargetEntity().isGlobal()) {
                    targetEntityInstance = rel.getTargetEntity().getEntityInstance(ruleSession);
                } else {
                    targetEntityInstance = rel.getTargetEntity().getEntityInstance(ruleSession, targetEntityInstanceName);
                }

                ruleEval = RuleEvaluation.evaluate(rel, entityInstance, targetEntityInstance);
            } else {
                ruleEval = RuleEvaluation.evaluate(rel, entityInstance);
            }
        }

        ruleEval.write(resultWriter);
    }

    /**
     * Creates an instance of entity under the first existing instance of its parent entity,
     * recursing to create a parent where none exists. Each instance is appended after its parents.
     * Example: C's parent B has no instances and B's parent A has one, so B is created under A,
     * then C under B, giving changes [B, C].
     */
    private EntityInstance createEntityInstance(Session session, Entity entity, List changes) {
        Entity parentEntity = entity.getParentEntity();

        List parentInstances = parentEntity.getEntityInstances(session);
        EntityInstance parentInst;
        if (parentInstances.size() > 0) {
            parentInst = (EntityInstance) parentInstances.get(0);
        } else {
            parentInst = createEntityInstance(session, parentEntity, changes);
        }

        EntityInstance newInstance;
        newInstance = session.createEntityInstance(entity, parentInst);

        changes.add(newInstance);

        return newInstance;
    }

    /**
     * Deletes in reverse creation order, children before their parents, each through the session
     * that owns the instance.
     */
    private void undoChanges(List changes) {
        for (int i = changes.size() - 1; i >= 0; i--) {
            EntityInstance createdInstance = (EntityInstance) changes.get(i);
            createdInstance.getSession().deleteEntityInstance(createdInstance);
        }
    }

}
