package com.oracle.determinations.web.platform.controller;

import com.oracle.determinations.interview.engine.InterviewGoal;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.SecurityToken;
import com.oracle.determinations.interview.engine.data.error.Warning;
import com.oracle.determinations.interview.engine.screens.InterviewScreen;
import com.oracle.determinations.interview.util.EventUtils;
import com.oracle.determinations.remote.SessionEngineXmlManager;
import com.oracle.determinations.web.platform.datamodel.info.InformationMessage;
import com.oracle.determinations.web.platform.datamodel.screen.controls.ControlFactory;
import com.oracle.determinations.web.platform.eventmodel.events.OnApplyTemplatesEvent;
import com.oracle.determinations.web.platform.eventmodel.events.OnGetScreenEvent;
import com.oracle.determinations.web.platform.eventmodel.events.OnInterviewSessionCreatedEvent;
import com.oracle.determinations.web.platform.eventmodel.events.OnInvestigationEndedEvent;
import com.oracle.determinations.web.platform.eventmodel.events.OnInvestigationStartedEvent;
import com.oracle.determinations.web.platform.eventmodel.events.OnRenderScreenEvent;
import com.oracle.determinations.web.platform.eventmodel.events.OnRequireSessionEvent;
import com.oracle.determinations.web.platform.eventmodel.events.OnSaveEvent;
import com.oracle.determinations.web.platform.eventmodel.handlers.OnApplyTemplatesHandler;
import com.oracle.determinations.web.platform.eventmodel.handlers.OnGetScreenEventHandler;
import com.oracle.determinations.web.platform.eventmodel.handlers.OnInterviewSessionCreatedEventHandler;
import com.oracle.determinations.web.platform.eventmodel.handlers.OnInvestigationEndedEventHandler;
import com.oracle.determinations.web.platform.eventmodel.handlers.OnInvestigationStartedEventHandler;
import com.oracle.determinations.web.platform.eventmodel.handlers.OnRenderScreenEventHandler;
import com.oracle.determinations.web.platform.eventmodel.handlers.OnRequireSessionEventHandler;
import com.oracle.determinations.web.platform.eventmodel.handlers.OnSaveEventHandler;
import com.oracle.determinations.web.platform.eventmodel.handlers.PlatformEventHandler;
import com.oracle.determinations.web.platform.exceptions.error.InvalidRequestError;
import com.oracle.determinations.web.platform.exceptions.error.NoActiveSessionError;
import com.oracle.determinations.web.platform.plugins.PlatformSessionPlugin;
import com.oracle.determinations.web.platform.plugins.PlatformSessionRegisterArgs;
import com.oracle.determinations.web.platform.plugins.datamodel.CustomControlProviderPlugin;
import com.oracle.determinations.web.platform.plugins.datamodel.CustomScreenProviderPlugin;
import com.oracle.determinations.web.platform.plugins.formatting.DefaultFormatter;
import com.oracle.determinations.web.platform.plugins.formatting.WebDeterminationsFormatterPlugin;
import com.oracle.determinations.web.platform.servlet.WebDeterminationsServletConfiguration;
import com.oracle.determinations.web.platform.servlet.WebDeterminationsServletContext;
import com.oracle.determinations.web.platform.util.URI;
import com.oracle.determinations.util.plugins.events.EventDispatchContainer;
import com.oracle.determinations.util.plugins.events.EventDispatcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * This class represents all of the items for a web user's session.
 */
public class LocalSessionContext implements SessionContext, EventDispatchContainer {
    
    /** the current context path */
    private String contextPath;
    
    /** the current interview session, if it exists */
    private InterviewSession session;
    
    /** the caseID for the active session, if any */
    private String caseID = null;
    
    /** the servlet context we belong to */
    private WebDeterminationsServletContext servletContext;
    
    /** current active SecurityToken */
    private SecurityToken token = null;
    
    /** current screen */
    private InterviewScreen currentScreen;
    
    /** the current list of error messages */
    private List currentErrors = new ArrayList();
    
    /** the current list of warning messages */
    private List currentWarnings = new ArrayList();
    
    /** the current list of informational messages */
    private List currentInfoMessages = new ArrayList();
    
    /** the current formatter for display of output */
    private WebDeterminationsFormatterPlugin formatter = null;
    
    /** the set of submitted values from the last page request */
    private Map lastSubmittedValues = new java.util.HashMap();
    
    /** the enum for the last submission from the user */
    private ScreenController.SubmitAction lastSubmitAction;
    
    /** a ControlFactory that can be used to generate the control tree **/
    private ControlFactory controlFactory = null;
    
    /** A custom screen provider if one has been added to the session **/
    private CustomScreenProviderPlugin customScreenProvider = null;
    
    /** An XML Session manager **/
    private SessionEngineXmlManager debugSessionManager = null;
    
    /** The current goal **/
    private InterviewGoal currentGoal = null;
    
    /** the URL rewriter for this session*/
    private URLRewriter urlRewriter;
    
    /** the default URL rewriter for this session */
    private DefaultURLRewriter defaultUrlRewriter;
    
    /** a Log4j logger **/
    private static final Logger logger = Logger.getLogger(LocalSessionContext.class);
    
    /** the list of events */
    private static HashMap eventsAgainstHandlers = new HashMap();
    
    /** the event dispatcher we use to fire events */
    private EventDispatcher dispatcher;
    
    static {
        
        // at this point, we should register all of the events that we use
        eventsAgainstHandlers.put(OnInvestigationStartedEvent.class, 
                OnInvestigationStartedEventHandler.class);
        // Every event class put in this map is deregistered in destroySession, except
        // OnRequireSessionEvent. The map is static and shared by all session contexts.
        eventsAgainstHandlers.put(OnInvestigationEndedEvent.class,
                OnInvestigationEndedEventHandler.class);
        eventsAgainstHandlers.put(OnGetScreenEvent.class, 
                OnGetScreenEventHandler.class);
        eventsAgainstHandlers.put(OnApplyTemplatesEvent.class,
                OnApplyTemplatesHandler.class);
        eventsAgainstHandlers.put(OnRenderScreenEvent.class,
                OnRenderScreenEventHandler.class);
        eventsAgainstHandlers.put(OnSaveEvent.class,
                OnSaveEventHandler.class);
        eventsAgainstHandlers.put(OnRequireSessionEvent.class,
                OnRequireSessionEventHandler.class);
        eventsAgainstHandlers.put(OnInterviewSessionCreatedEvent.class,
                OnInterviewSessionCreatedEventHandler.class);
    }

    /** Creates a new instance of LocalSessionContext with the current contextPath */
    public LocalSessionContext(String contextPath, WebDeterminationsServletContext servletContext) {
        // A root path of "/" is stored as "", so that prefixing a resource path "/res" gives
        // "/res" rather than "//res". A null contextPath throws NullPointerException.
        this.contextPath = contextPath.equals("/") ? "" : contextPath;
        // Must be set before the plugin setup below, which reads the plugin registry from it.
        this.servletContext = servletContext;
        
        // initialise the dispatcher with the static HashMap
        this.dispatcher = new EventDispatcher(eventsAgainstHandlers);
        
        // init the OnRequireSessionEvent handlers
        initialiseOnRequireSessionEventHandlers();
        
        // attach the default URL rewriter
        defaultUrlRewriter = new DefaultURLRewriter(this);
        
        // setURLRewriter(null) later returns to this same default instance.
        urlRewriter = defaultUrlRewriter;
    }
    
    /** 
     * Instantiates all of the plugins that listen to OnRequireSessionEvents.
     */
    private void initialiseOnRequireSessionEventHandlers() {
        // Runs from the constructor before the URL rewriters are assigned, so getURLRewriter
        // returns null to a plugin that calls it at this point. The instances created here are
        // separate from those made in initialisePlugins.
        List sessionPlugins=this.servletContext.getPluginRegistry().
                instantiatePlugins(PlatformSessionPlugin.class, 
                new PlatformSessionRegisterArgs(this));
        Iterator it = sessionPlugins.iterator();
        
        while(it.hasNext()) {
            Object pluginObject = it.next(); // get the next plugin object
            Class pluginClass = pluginObject.getClass();
            
            // test for the sub interfaces
            if (OnRequireSessionEventHandler.class.isAssignableFrom(pluginClass)) {
                // Registered once per context and kept through destroySession.
                this.dispatcher.registerHandler((PlatformEventHandler)pluginObject);
            }
        }
    }
    
    /** 
     * Instantiates all of the session plugins and registers each one
     * according to the plugin interfaces it implements
     */
    private void initialisePlugins() {
        
        // get the list of plugin objects
        List sessionPlugins=this.servletContext.getPluginRegistry().
            instantiatePlugins(PlatformSessionPlugin.class, 
            new PlatformSessionRegisterArgs(this));
        // Kept local rather than in a field, so only the last control provider found reaches the
        // ControlFactory below. Null there gives default controls.
        CustomControlProviderPlugin controlProvider = null;

        // call each plugin in turn
        for (Object pluginObject : sessionPlugins) {
            // Counts how many plugin interfaces this object matched. An object implementing
            // several is registered under each one, and a count of zero only logs a warning.
            int encountered = 0;
            Class pluginClass = pluginObject.getClass();
            
            // test for the sub interfaces
            if (WebDeterminationsFormatterPlugin.class.isAssignableFrom(pluginClass)) {
                if (this.formatter != null) {
                    logger.warn("Multiple custom formatters found");
                }
                // Replaces any earlier formatter, so with several formatter plugins the last one
                // returned by the registry is used.
                this.formatter = (WebDeterminationsFormatterPlugin)pluginObject;
                logger.info("Registering custom formatter: " + formatter.toString());
                encountered++;
            }
            
            if (CustomScreenProviderPlugin.class.isAssignableFrom(pluginClass)) {
                if (this.customScreenProvider != null) {
                    logger.warn("Multiple custom screen providers found.");
                }
                // As with formatters, the last screen provider found is the one kept.
                this.customScreenProvider = (CustomScreenProviderPlugin)pluginObject;
                logger.info("Registering custom screen provider: " + 
                        customScreenProvider.toString());
                encountered++;
            }
            
            if (CustomControlProviderPlugin.class.isAssignableFrom(pluginClass)) {
                if (controlProvider != null) {
                    logger.warn("Multiple custom control providers found.");
                }
                controlProvider = (CustomControlProviderPlugin)pluginObject;
                logger.info("Registering custom control provider: " +
                        controlProvider.toString());
                encountered++;
            }
            
            if (PlatformEventHandler.class.isAssignableFrom(pluginClass)) {
                // OnRequireSessionEvent handlers were already registered by the constructor from
                // an earlier instantiation, so they are skipped here to avoid registering them
                // twice. They still count as recognised.
                if (!OnRequireSessionEventHandler.class.isAssignableFrom(pluginClass)){
                    this.dispatcher.registerHandler((PlatformEventHandler)pluginObject);
                    logger.info("Registering event handler: " + pluginObject.toString());
                } 
                encountered++;
            }
            
            // The plugin has still been instantiated but is otherwise unused.
            if (encountered == 0) {
                logger.log(Level.WARN, "An unrecognised plugin of " + pluginClass.toString() 
                + " was registered against session context - ignoring.");
            }
        }
        
        // if the provider is null, makeControl() will return default controls
        this.controlFactory = new ControlFactory(controlProvider);
    }

    public ControlFactory getControlFactory() {
        return this.controlFactory;
    }
    
    public CustomScreenProviderPlugin getCustomScreenProvider() {
        return this.customScreenProvider;
    }
    
    public EventDispatcher getEventDispatcher() {
        return this.dispatcher;
    }
    
    /** gets the current contextPath */
    public String getContextPath() {
        return this.contextPath;
    }
    
    /** gets the existing interview session */
    public InterviewSession getInterviewSession() {
        return this.session;
    }
    
    /**
     * Sets the interview session that we are working with
     */
    public void setInterviewSession(InterviewSession session, SecurityToken token) {
        // The session is assigned before plugin setup, so plugins created there can already reach
        // it through this context. Calling again without destroySession reruns plugin setup while
        // the previous formatter and screen provider are still set, so any formatter or screen
        // provider plugin is then logged as a duplicate and replaces the old one.
        if (session == null) throw new IllegalArgumentException("Expected non-null session.");
        
        // set the session
        this.session = session;
        
        // instantiate the plugins and pass to each in turn
        this.initialisePlugins();
        
        // check the formatter
        if (this.formatter == null) {
            // create a new default formatter
            this.formatter = new DefaultFormatter(this);
        }
        
        // insert the security token
        this.token = token;
        
        // pass the formatter to the session
        this.session.setFormatter(this.formatter);
    }
    
    /**
     * Sets the interview session that we are working with.
     * Gets the SecurityService from the interview engine associated with the servlet
     * context and logs in as the generic "guest" user.
     * @param session The InterviewSession to use
     */
    public void setInterviewSession(InterviewSession session) {
        // Authenticates as "guest", which validateRequest accepts for requests that carry no
        // userID.
        this.setInterviewSession(session, servletContext.getInterviewEngine()
        .getSecurityService().authenticateUser("guest"));
    }
    
    /** gets the caseID for the session, if it exists */
    public String getCaseID() {
        return this.caseID;
    }
    
    /** sets the caseID for the user session */
    public void setCaseID(String caseID) {
        this.caseID = caseID;
    }
    
    /** returns the current formatter being used to format results */
    public WebDeterminationsFormatterPlugin getFormatter() {
        return this.formatter;
    }
    
    /** sets the current formatter being used to format results */
    public void setFormatter(WebDeterminationsFormatterPlugin formatter) {
        // When a session is active, a null formatter is passed on to it as well.
        this.formatter = formatter;
        if (this.session !=null) {
            this.session.setFormatter(formatter);
        }
    }
    
    /** checks for an active session */
    public boolean hasActiveSession() {
        return (this.session != null);
    }
    
    /** destroys the session for this context */
    public void destroySession() {
        // destroy the session
        if (this.session != null) {
            this.session.destroy();
            // Cleared before the setFormatter(null) call at the end, so the null formatter is not
            // pushed to the destroyed session. A second call finds no session and skips destroy.
            this.session = null;
        }
        
        // reset the screen
        this.setCurrentScreen(null);
        
        // clear the errors and warnings
        this.clearErrorsAndWarnings();
        
        // clear the current goal
        this.currentGoal = null;
        
        // reset the caseID
        this.caseID = null;
        
        // unregister all handlers associated with the event classes
        Iterator eventHandlers = eventsAgainstHandlers.keySet().iterator();
        
        // go through all event classes except OnRequireSessionEvent and deregister their handlers
        while(eventHandlers.hasNext()) {
            // Keys are event classes. Handlers for OnRequireSessionEvent are kept so that a later
            // request can still obtain a new session through them.
            Class eventHandlerClass = (Class)eventHandlers.next();
            if (eventHandlerClass != OnRequireSessionEvent.class) {
                this.dispatcher.deregisterHandlers(eventHandlerClass);
            }
        }
        
        // remove the reference to the customScreenProvider
        this.customScreenProvider = null;
        
        // remove the reference to the ControlFactory
        this.controlFactory = null;
        
        // clear the SecurityToken reference
        this.token = null;

        // clear the formatter+rebind
        this.setFormatter(null);
    }
    
    /**
     * Gets the SecurityToken associated with this active session.
     */
    public SecurityToken getSecurityToken() {
       return this.token;
    }
    
    /** returns the servlet context that the session was instantiated from */
    public WebDeterminationsServletContext getServletContext() {
        return this.servletContext;
    }
    
    /** returns the WebDeterminationsServletConfiguration from our current servlet context */
    public WebDeterminationsServletConfiguration getServletConfiguration() {
        return this.servletContext.getConfiguration();
    }
    
    /** returns the current screen */
    public InterviewScreen getCurrentScreen() {
        return this.currentScreen;
    }
    
    /** sets the current screen */
    public void setCurrentScreen(InterviewScreen currentScreen) {
        this.currentScreen = currentScreen;
    }
    
    /** gets a pointer to the session manager */
    public SessionEngineXmlManager getDebugSessionManager() {
        return this.debugSessionManager;
    }

    /** sets the session manager */
    public void setDebugSessionManager(SessionEngineXmlManager debugSessionManager) {
        this.debugSessionManager = debugSessionManager;
    }
    
    
    // ERROR-CONTROL METHODS
    
    /** Returns a read-only list of the current errors */
    public List getCurrentErrors() {
        // The view follows later additions and clears; it is not a snapshot.
        return Collections.unmodifiableList(this.currentErrors);
    }
    
    /** returns true if there are current errors */
    public boolean hasCurrentErrors() {
        return (this.currentErrors.size() != 0);
    }
    
    /** adds the specified list of errors */
    public void addErrors(List errors) {
        this.currentErrors.addAll(errors);
    }
    
    public void addError(com.oracle.determinations.interview.engine.data.error.Error error){
        this.currentErrors.add(error);
    }
    
    
    // WARNING-CONTROL METHODS
    
    /** Returns a read-only list of the current warnings */
    public List getCurrentWarnings() {
        return Collections.unmodifiableList(this.currentWarnings);
    }
    
    /** returns true if there are current warnings */
    public boolean hasCurrentWarnings() {
        return (this.currentWarnings.size() != 0);
    }
    
    /** adds the specified list of warnings */
    public void addWarnings(List warnings) {
        this.currentWarnings.addAll(warnings);
    }
    
    public void addWarning(Warning warning){
        this.currentWarnings.add(warning);
    }
    
    
    // INFO MESSAGE METHODS
    
    /** Returns a read-only list of the current info messages */
    public List getCurrentInfoMessages() {
        return Collections.unmodifiableList(this.currentInfoMessages);
    }
    
    /** returns true if there are current info messages */
    public boolean hasCurrentInfoMessages() {
        return (this.currentInfoMessages.size() != 0);
    }
    
    /** adds the specified list of info messages */
    public void addInfoMessages(List infoMessages) {
        this.currentInfoMessages.addAll(infoMessages);
    }
    
    public void addInfoMessage(InformationMessage infoMsg){
        this.currentInfoMessages.add(infoMsg);
    }

    
    // MISC ACCESSORS
    
    /** returns the last submitted values */
    public Map getLastSubmittedValues() {
        return Collections.unmodifiableMap(this.lastSubmittedValues);
    }
    
    public ScreenController.SubmitAction getLastSubmitAction() {
        return this.lastSubmitAction;
    }
    
    /** forcibly sets the last submit action */
    public void setLastSubmitAction(ScreenController.SubmitAction action){
        this.lastSubmitAction = action;
    }
    
    /** sets the last submitted values */
    public void setLastSubmittedValues(Map lastSubmittedValues) {
        // Keeps the caller's map itself rather than a copy, so clearErrorsAndWarnings later
        // empties that same map. The map must be non-null and must support clear().
        this.lastSubmittedValues = lastSubmittedValues;
        // Derived from the new map, so it matches the values just set. setLastSubmitAction can
        // still override it afterwards.
        this.lastSubmitAction = ScreenController.getSubmitAction(this.lastSubmittedValues);
    }
    
    
    // EVERYTHING
    
    /** resets all errors, warnings and submitted values to empty */
    public void clearErrorsAndWarnings() {
        // Info messages are not cleared here, and the submitted-values map is emptied in place
        // rather than replaced.
        this.currentWarnings.clear();
        this.currentErrors.clear();
        this.lastSubmittedValues.clear();
        this.lastSubmitAction = null;
    }
    
    /**
     * Validates the request parameters (rulebase, locale, caseID, user) against what is in the session.
     * A request without a caseID is accepted; any other mismatch throws an error.
     */
    public void validateRequest(URI requestURI, boolean requiresSession) {
        
        // check for session
        if (requiresSession && this.session == null) {
            // Only handlers registered in the constructor can answer this event by supplying a
            // session and token. If none does, the request fails with NoActiveSessionError.
            OnRequireSessionEvent onRequireSessionEvent = new OnRequireSessionEvent(requestURI);
            EventUtils.fireEvent(this, onRequireSessionEvent);
            if (onRequireSessionEvent.getInterviewSession() == null) {
                throw new NoActiveSessionError();
            }
            // The token is taken as supplied by the handler. A null token makes the user check
            // below throw NullPointerException.
            this.setInterviewSession(onRequireSessionEvent.getInterviewSession(), 
                onRequireSessionEvent.getToken());
        }
        
        // With requiresSession false nothing is checked, even when a session exists. The checks
        // run in this order, and the first mismatch is thrown.
        if (requiresSession) {
            // make sure that the requested rulebase matches the current active one
            if (!this.session.getRulebase().getIdentifier().equals(requestURI.getRulebase())) {
                throw new InvalidRequestError("rulebase", 
                        WebDeterminationsServletContext.encodeHTML(requestURI.getRulebase()));
            }
            
            // make sure that the locale matches what is expected
            if (!this.session.getLocale().equals(requestURI.getLocale())) {
                throw new InvalidRequestError("locale", 
                        WebDeterminationsServletContext.encodeHTML(requestURI.getLocale()));
            }
            
            // check to make sure that the caseIDs are compatible
            if (requestURI.getCaseID() != null &&  // we can accept null caseIDs in requests
                    !requestURI.getCaseID().equals(this.caseID)) {
                // The request's caseID is passed through encodeHTML before it goes into the error.
                throw new InvalidRequestError("caseID", 
                        WebDeterminationsServletContext.encodeHTML(requestURI.getCaseID()));
            }
            
            // check to make sure that the user matches what is expected
            if (!(requestURI.getUserID() != null && token.getIdentifier().equals(requestURI.getUserID())) &&
                    !(requestURI.getUserID() == null && token.getIdentifier().equals("guest"))) {  // we can accept null users if we're logged in as the anonymous user
                // A missing userID is reported as "(null)"; a present one is HTML-encoded.
                throw new InvalidRequestError("user", requestURI.getUserID() != null ?
                    WebDeterminationsServletContext.encodeHTML(requestURI.getUserID()) : "(null)");
            }
        }
    }
    
    /** returns the current goal */
    public InterviewGoal getCurrentGoal() {
        return this.currentGoal;
    }
    
    /** sets the current goal */
    public void setCurrentGoal(InterviewGoal currentGoal) {
        this.currentGoal = currentGoal;
    }
    
    /** gets the current URL rewriter */
    public URLRewriter getURLRewriter() {
        return this.urlRewriter;
    }
    
    /** sets the rewriter to use; null restores the default rewriter */
    public void setURLRewriter(URLRewriter newRewriter) {
        // A null argument restores the default rewriter built in the constructor.
        if (newRewriter == null) {
            this.urlRewriter = this.defaultUrlRewriter;
        } else {
            this.urlRewriter = newRewriter;
        }
    }
}
