/*
 * Keeps one user's state for a locally hosted web interview: the running interview session, its
 * resource manager and data adaptor, and the records of visited screens, captchas, checkpoints and
 * chat position. Starting, restarting, changing language and restoring from a checkpoint each
 * build a new InterviewSession. Start, change language and restore hand it to setInterviewSession,
 * which stores it and creates the session plugins (custom control provider, event handlers,
 * instrumentation); restart does so only when seeding succeeds. destroySession ends the session
 * and resets the per-interview state, and start and restore save the authorized user around that
 * call so it survives. Checkpoints go through the data adaptor with application data (answered
 * captchas, visited screens, fence, adaptor state), which restoreFromCheckpoint reads back. Most
 * session operations first need hasActiveSession to be true.
 */
package com.oracle.determinations.web.platform.controller.local;

import com.oracle.determinations.connector.core.AuthorizationContainer;
import com.oracle.determinations.connector.core.CheckpointUtils;
import com.oracle.determinations.connector.core.DataAdaptor;
import com.oracle.determinations.engine.Formatter;
import com.oracle.determinations.engine.Version;
import com.oracle.determinations.engine.exceptions.RuleScriptException;
import com.oracle.determinations.interview.engine.InterviewAttachment;
import com.oracle.determinations.interview.engine.InterviewGoal;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.LoadedCheckpoint;
import com.oracle.determinations.interview.engine.PolicyModelManager;
import com.oracle.determinations.interview.engine.RestoredSession;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.interview.engine.data.error.CheckpointRulebaseChangeWarning;
import com.oracle.determinations.interview.engine.data.error.DataAdaptorError;
import com.oracle.determinations.interview.engine.data.error.DataSaveError;
import com.oracle.determinations.interview.engine.data.error.Error;
import com.oracle.determinations.interview.engine.data.error.NoDataAdaptorError;
import com.oracle.determinations.interview.engine.data.error.Warning;
import com.oracle.determinations.interview.engine.data.model.InterviewUserData;
import com.oracle.determinations.interview.engine.exceptions.DocumentGenerationException;
import com.oracle.determinations.interview.engine.exceptions.InterviewSessionException;
import com.oracle.determinations.interview.engine.exceptions.RulebaseNotFoundException;
import com.oracle.determinations.interview.engine.exceptions.ScreenNotFoundException;
import com.oracle.determinations.interview.engine.exceptions.SessionRestoreException;
import com.oracle.determinations.interview.engine.plugins.data.PersistenceContext;
import com.oracle.determinations.interview.engine.screens.CaptchaInterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewScreen;
import com.oracle.determinations.interview.web.common.ApplicationContext;
import com.oracle.determinations.interview.web.common.controller.SubmitDataCache;
import com.oracle.determinations.interview.web.common.datamodel.screen.controls.ControlFactory;
import com.oracle.determinations.interview.web.common.eventmodel.events.OnRenderScreenEvent;
import com.oracle.determinations.interview.web.common.eventmodel.handlers.OnRenderScreenEventHandler;
import com.oracle.determinations.interview.web.common.eventmodel.handlers.PlatformEventHandler;
import com.oracle.determinations.interview.web.common.exceptions.error.DocumentGenerationError;
import com.oracle.determinations.interview.web.common.exceptions.error.InvalidRequestError;
import com.oracle.determinations.interview.web.common.exceptions.error.LocaleNotSupportedError;
import com.oracle.determinations.interview.web.common.exceptions.error.NoActiveSessionError;
import com.oracle.determinations.interview.web.common.exceptions.error.StartSessionError;
import com.oracle.determinations.interview.web.common.exceptions.error.TransactionError;
import com.oracle.determinations.interview.web.common.instrumentation.SessionContextDestroySessionEvent;
import com.oracle.determinations.interview.web.common.instrumentation.SessionContextStartNewSessionEvent;
import com.oracle.determinations.interview.web.common.plugins.PlatformSessionPlugin;
import com.oracle.determinations.interview.web.common.plugins.PlatformSessionRegisterArgs;
import com.oracle.determinations.interview.web.common.plugins.datamodel.CustomControlProviderPlugin;
import com.oracle.determinations.interview.web.common.plugins.instrumentation.SessionContextInstrumentationPlugin;
import com.oracle.determinations.interview.web.common.resources.MessageService;
import com.oracle.determinations.interview.web.common.resources.ResourceManager;
import com.oracle.determinations.interview.web.v2_0.controller.SessionContext;
import com.oracle.determinations.interview.web.v2_0.exceptions.WebInterviewException;
import com.oracle.determinations.interview.web.v2_0.util.SeedDataUtils;
import com.oracle.determinations.interview.web.v2_0.util.URIUtils;
import com.oracle.determinations.remote.SessionEngineXmlManager;
import com.oracle.determinations.util.URI;
import com.oracle.determinations.util.configuration.DeploymentService;
import com.oracle.determinations.util.feature.FeatureFlags;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.plugins.events.EventDispatchContainer;
import com.oracle.determinations.util.plugins.events.EventDispatcher;
import com.oracle.determinations.util.plugins.instrumentation.InstrumentationDispatchContainer;
import com.oracle.determinations.util.plugins.instrumentation.InstrumentationDispatcher;
import com.oracle.determinations.util.plugins.instrumentation.InstrumentationUtils;
import com.oracle.determinations.web.platform.controller.actions.ResourceAction;
import com.oracle.determinations.web.platform.controller.actions.StaticResourceAction;
import com.oracle.determinations.web.platform.plugins.AdaptorCookieUpdater;
import com.oracle.determinations.web.platform.servlet.WebDeterminationsServletContext;
import com.w3c.encoding.URLUTF8Encoder;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The same object is passed as the context to plugins, data adaptors and instrumentation events,
 * which is why it implements the event-dispatch, instrumentation and authorization container
 * interfaces as well as SessionContext.
 */
public class LocalSessionContext implements SessionContext, EventDispatchContainer, InstrumentationDispatchContainer, AuthorizationContainer
{
    private static final Logger logger = LogManager.getLogger( LocalSessionContext.class );

    /**
     * Maps each event type to its default handler class. The dispatcher is built from this map,
     * and destroySession walks its keys to deregister handlers one event type at a time.
     */
    private static final HashMap<Class<?>, Class<?>> eventsAgainstHandlers;

    static
    {
        //from events against default handlers
        eventsAgainstHandlers = new HashMap<>();
        // OnRenderScreenEvent is the only entry, so it is the only event type whose handlers
        // destroySession deregisters.
        eventsAgainstHandlers.put( OnRenderScreenEvent.class, OnRenderScreenEventHandler.class);
    }

    /**
     * A root path of "/" is stored as "", so joins such as contextPath + "/" + name never start
     * with a double slash.
     */
    private final String contextPath;
    private final String virtualContextPath;

    /**
     * One dispatcher lives for the whole life of this context; initPlugins adds handlers to it
     * each time a session is installed.
     */
    private final EventDispatcher dispatcher = new EventDispatcher( eventsAgainstHandlers );

    private final InstrumentationDispatcher instrumentationDispatcher = new InstrumentationDispatcher();

    /**
     * Null whenever no interview is running; hasActiveSession tests exactly this field.
     */
    private InterviewSession session;

    private WebDeterminationsServletContext servletContext;

    private SubmitDataCache tempSubmitData = null;
    private ResourceManager resourceManager = null;
    /**
     * A screen id, or null for none. It is written into checkpoints and read back from the
     * "InterviewFence" key on restore.
     */
    private String interviewFence = null;
    /**
     * Ids of the screens the user has visited. The getter returns this live set, and
     * destroySession swaps in a new set instead of clearing the old one.
     */
    private HashSet<String> visitedScreens = new HashSet<>();

    private ControlFactory controlFactory = null;
    private SessionEngineXmlManager debugSessionManager = null;

    /**
     * Adds "/secure" to virtualContextPath; getURLPrefix picks its scheme from the request
     * instead.
     */
    private boolean secure = false;
    private String authorizedUser;

    private String authorizedRole;

    /**
     * The session identifier.
     */
    private String id;
    /**
     * The uid assigned to this session.
     */
    private String uid;

    /**
     * Replaced with an empty map by destroySession; the setter stores the given map itself.
     */
    private Map<String, String> captchaAnswers = new HashMap<>();
    /**
     * Keys have the form screenId + "%" + controlId. They are persisted under "answered-captchas"
     * in checkpoint application data.
     */
    private HashSet<String> completedCaptchas = new HashSet<>();

    /**
     * destroySession does not reset this map, so attributes outlive a restart or a new interview
     * in the same context.
     */
    private Map<String, String> sessionAttributes = new HashMap<>();

    /**
     * The raw seed string from the start parameters, kept so restartSession can apply it again.
     * startNewInterview stores it only after applying it succeeds.
     */
    private String seedData = null;

    private int interviewTimeout = 0;

    private boolean isEmbedded = false;
    private boolean disableEnforcedStyles = false;

    private String deprecatedAPIVersion = null;

    private final String deploymentNamespace;

    /**
     * Null when no adaptor factory exists, when a new interview starts without start parameters,
     * or after destroySession.
     */
    private DataAdaptor dataAdaptor;

    /**
     * Holds the items of every chat state below the top of chatStack; pushChatState and
     * popChatState keep it in step with the stack.
     */
    private HashSet<String> allChatCompletedItems = new HashSet<>();

    /**
     * The last element is the current chat state; the list size is the chat position.
     */
    private ArrayList<JSONChatState> chatStack = new ArrayList<>();

    private String chatApiVersion;

    /**
     * This single instance is passed to every adaptor creation, checkpoint fetch and adaptor
     * restore, so cookie changes from any adaptor are gathered in one place.
     */
    private AdaptorCookieUpdater adaptorCookieUpdater = new AdaptorCookieUpdater();

    /**
     * contextPath and deploymentNamespace must not be null, because equals and length are called
     * on them.
     */
    public LocalSessionContext( String contextPath,
                                WebDeterminationsServletContext servletContext,
                                String deploymentNamespace,
                                boolean secure,
                                String identifier,
                                String uid,
                                int interviewTimeout )
    {
        this.contextPath = contextPath.equals( "/" ) ? "" : contextPath;
        this.servletContext = servletContext;
        this.id = identifier;
        this.uid = uid;
        this.secure = secure;
        this.deploymentNamespace = deploymentNamespace;

        // Example: contextPath "/web", secure true, namespace "ns", identifier "abc" gives
        // "/web/secure/ns/abc". Context path "/", not secure, empty namespace gives "/abc". The
        // namespace is URL-encoded; the identifier is used as given.
        virtualContextPath = this.contextPath
                             + ( secure ? "/secure" : "" )
                             + ( deploymentNamespace.length() > 0 ? ("/" + URLUTF8Encoder.encode( deploymentNamespace )) : "")
                             + "/" + identifier;

        this.interviewTimeout = interviewTimeout;
    }

    /**
     * Called from setInterviewSession each time a session is installed. It asks the plugin
     * registry for session plugins created against this context, sorts each one by the interfaces
     * it implements, and builds a new ControlFactory from the custom control provider it found.
     */
    private void initPlugins()
    {
        List<PlatformSessionPlugin> sessionPlugins = servletContext.getPluginRegistry().instantiatePlugins(
                PlatformSessionPlugin.class, new PlatformSessionRegisterArgs( this ));

        CustomControlProviderPlugin controlProvider = null;

        // One plugin can fill several roles and is registered once for each role it implements.
        // The counter only decides whether the "unrecognised plugin" warning is logged.
        for( Object pluginObject : sessionPlugins )
        {
            int pluginTypes = 0;

            Class<?> pluginClass = pluginObject.getClass();
            if( CustomControlProviderPlugin.class.isAssignableFrom( pluginClass ) )
            {
                // With more than one provider, each later one replaces the earlier, so the last in
                // registry order is the one used.
                if (controlProvider != null)
                    logger.warn("Multiple custom control providers found.");

                controlProvider = (CustomControlProviderPlugin) pluginObject;
                logger.info("Registering custom control provider: " + controlProvider.toString());
                pluginTypes++;
            }
            if( PlatformEventHandler.class.isAssignableFrom( pluginClass) )
            {
                dispatcher.registerHandler( (PlatformEventHandler)pluginObject);
                logger.info("Registering event handler: " + pluginObject.toString());
                pluginTypes++;
            }
            if( SessionContextInstrumentationPlugin.class.isAssignableFrom( pluginClass ) )
            {
                instrumentationDispatcher.registerInstrumentationPlugin( (SessionContextInstrumentationPlugin)pluginObject);
                logger.info("Registering instrumentation plugin: " + pluginObject.toString());
                pluginTypes++;
            }
            if( pluginTypes == 0 )
            {
                logger.log( Level.WARN, "An unrecognised plugin of " + pluginClass.toString() +" was registered against session context - ignoring." );
            }
        }

        // controlProvider stays null when no plugin supplies one, and the factory is then built
        // with null.
        controlFactory = new ControlFactory( controlProvider );
    }

    public String getId()
    {
        return id;
    }

    public String getUid()
    {
        return uid;
    }

    public String getDeploymentNamespace()
    {
        return this.deploymentNamespace;
    }

    public ControlFactory getControlFactory()
    {
        return controlFactory;
    }

    public EventDispatcher getEventDispatcher()
    {
        return dispatcher;
    }

    public String getVirtualContextPath()
    {
        return virtualContextPath;
    }

    public String getContextPath()
    {
        return contextPath;
    }

    public String getURLPrefix( HttpServletRequest request )
    {
        String host = request.getHeader("Host");

        if( request.isSecure() ) {
            return "https://" + host;
        } else {
            return "http://" + host;
        }
    }

    public AdaptorCookieUpdater getAdaptorCookieUpdater()
    {
        return adaptorCookieUpdater;
    }

    @Override
    public InterviewSession getInterviewSession()
    {
        return session;
    }

    /**
     * Any running session is torn down first. Then the policy model is loaded, the locale
     * resolved, an optional data adaptor created, and a new session installed and seeded. Seeding
     * problems come back as errors in the TransactionResult; setup failures are thrown.
     */
    public TransactionResult startNewInterview(String rulebaseName, String locale, Map<String, String> startParams)
    {
        // destroySession clears authorizedUser, so it is saved here and put back so the new
        // session runs for the same user.
        if (hasActiveSession()) {
            String user = authorizedUser;
            destroySession();
            authorizedUser = user;
        }

        PolicyModelManager rulebaseService = servletContext.getPolicyModelManager();
        try {
            InterviewRulebase rulebase = null;
            try {
                // The model is requested for both the interview and chat-service deployment kinds.
                // A missing model is turned into a StartSessionError.
                rulebase = rulebaseService.getPolicyModel(deploymentNamespace,
                                                          rulebaseName,
                                                          EnumSet.of(DeploymentService.INTERVIEW, DeploymentService.CHATSERVICE),
                                                          false);
            } catch (RulebaseNotFoundException ex) {
                throw new StartSessionError(rulebaseName, locale, "rulebase does not exist");                  
            }

            ResourceManager manager = servletContext.getResourceManager(rulebase);
            // A null or empty locale falls back to the rulebase default; any other value must be
            // supported by the rulebase or LocaleNotSupportedError is thrown.
            if (locale == null || locale.length() == 0) {
                locale = rulebase.getDefaultLocale();
            }
            if (! rulebase.supportsLocale(locale) ) {
                throw new LocaleNotSupportedError(rulebaseName, locale);
            }

            HashMap<String, String> dataAdaptorParams = new HashMap<>();
            if (startParams != null) {
                dataAdaptorParams.putAll(startParams);
            }
            // "seedData" is taken out of the copy before it reaches the adaptor. Example:
            // {"seedData": s, "id": "7"} leaves the adaptor {"id": "7"} and paramData = s.
            String paramData = dataAdaptorParams.remove("seedData");

            DataAdaptor adaptor = null;
            //Only create a data adaptor when start parameters are given and a data adaptor factory exists
            if (startParams != null && servletContext.getDataAdaptorFactory() != null ) {
                adaptor = servletContext.getDataAdaptorFactory().createNewAdaptor( rulebase, dataAdaptorParams, authorizedUser, adaptorCookieUpdater, this );
            }

            // This local shadows the field. After setInterviewSession below, this.session refers
            // to the same object, which is why the adaptor seeding later reads this.session.
            InterviewSession session = new InterviewSession(rulebase, locale,
                                                            servletContext.getPluginRegistry(),
                                                            servletContext.getConfiguration(),
                                                            null, adaptor);

            // Installs the session before seeding, so plugins and the control factory are already
            // in place. A seeding failure leaves the session installed, with errors in the result.
            setInterviewSession(session, manager, adaptor);

            TransactionResult result = new TransactionResult();
            if (paramData != null) {
                result.copyAllFrom( SeedDataUtils.setData(session, paramData, false) );
                if( result.isSuccess() )
                {
                    this.seedData = paramData;
                }
            }

            // Adaptor seeding runs only when seed data was absent or applied without errors, and
            // its results are merged into the same result.
            if (result.isSuccess() && adaptor != null) {
                result.copyAllFrom( adaptor.seedData(this.session) );
            }

            InstrumentationUtils.log( this, new SessionContextStartNewSessionEvent(this, this) );

            return result;
        } catch (RuleScriptException ex) {
            //rule script errors are passed on unchanged
            throw ex;
        } //Errors from data adaptor and data model can be thrown to the user
        catch (RuntimeException ex) {
            logger.error("Error starting interview", ex);

            // Error here is the imported interview-engine error type, not java.lang.Error. Such
            // errors reach the caller unchanged; any other runtime failure is logged and wrapped
            // in a StartSessionError that carries its message.
            if( ex instanceof Error )
                throw ex;
            logger.error("Error starting session: " + ex.getMessage(), ex );
            throw new StartSessionError(rulebaseName, locale, ex.getMessage());
        }
    }

    /**
     * Replaces the running session with one in the new locale that carries over a copy of the
     * user's data. Throws if there is no session; an unusable locale is reported as an error in
     * the result instead.
     */
    public TransactionResult changeLanguage(String newLocale)
    {
        if (! hasActiveSession()) {
            throw new IllegalArgumentException("Can not change the language for a session that does not exist.");
        }

    	TransactionResult result = new TransactionResult();

    	// Example: newLocale "" or a locale the rulebase lacks adds LocaleNotSupportedError and
    	// leaves the current session in place.
    	if (newLocale == null || newLocale.length() == 0 ||
    	    ! session.getRulebase().supportsLocale(newLocale) ) {
    	    result.addError(new LocaleNotSupportedError(session.getRulebase().getName(), newLocale));
    	} else {
    	    // The user data is cloned from the current session so answers given so far carry into
    	    // the new locale.
    	    InterviewUserData data = InterviewUserData.cloneData(session);
    	    // The new session reuses the current resource manager's rulebase and the existing data
    	    // adaptor, so no adaptor is recreated.
    	    InterviewSession newSession = new InterviewSession(resourceManager.getRulebase(), newLocale,
                                                               servletContext.getPluginRegistry(), servletContext.getConfiguration(),
                                                               data, dataAdaptor);

    	    setInterviewSession(newSession, resourceManager, dataAdaptor);
        }

        return result;
    }

    /**
     * Rebuilds the session from scratch with the same rulebase, locale and adaptor, then applies
     * the stored seed data again and lets the adaptor seed it. Throws if there is no session.
     */
    public TransactionResult restartSession()
    {
        if (! hasActiveSession()) {
            throw new IllegalArgumentException("Can not restart a session that does not exist.");
        }

    	// These values are captured first because destroySession nulls every one of them.
    	ResourceManager manager = resourceManager;
    	String locale = session.getLocale();
    	String seedData = this.seedData;
    	DataAdaptor adaptor = dataAdaptor;

    	// Besides ending the session, this clears authorizedUser and all screen, fence and captcha
    	// records.
    	destroySession();

    	InterviewSession newSession = new InterviewSession(manager.getRulebase(), locale,
                                                           servletContext.getPluginRegistry(), servletContext.getConfiguration(),
                                                           null, adaptor);

        TransactionResult result = new TransactionResult();

        if( seedData != null )
        {
            result.copyAllFrom( SeedDataUtils.setData( newSession, seedData, false ) );

            // destroySession cleared the field, so it is put back here; this happens even when
            // applying the seed data produced errors.
            this.seedData = seedData;
        }

        if( adaptor != null )
        {
            result.copyAllFrom( adaptor.seedData( newSession ) );
        }

        // On any seeding error the new session is not installed and the old one is already
        // destroyed, so hasActiveSession returns false afterwards.
        if( result.isSuccess() )
        {
            setInterviewSession(newSession, manager, adaptor);
        }

        return result;
    }

    /**
     * Generates the screen's submit files and passes them with the session to the data adaptor.
     * Throws if no session is active.
     */
    public TransactionResult doConnectorSubmit( InterviewScreen screen )
    {
        if( !hasActiveSession() )
        {
            throw new IllegalArgumentException( "Can not restart a session that does not exist." );
        }

        TransactionResult result = new TransactionResult();

        try
        {
            // With no data adaptor nothing is submitted and the empty result is returned.
            if( dataAdaptor != null )
            {
                List<InterviewAttachment> filesToUpload = session.generateScreenSubmitFiles( screen );

                // The adaptor's own TransactionResult is returned directly; the local result is
                // used only for failures.
                return dataAdaptor.submitData(this.session, filesToUpload);
            }
        } catch( DocumentGenerationException ex )
        {
            result.addError(new DocumentGenerationError(ex.getDocumentId(), ex.getMessage()));
        } catch (RuntimeException ex)
        {
            // Engine Error instances are reported as they are; any other runtime failure is
            // wrapped as a DataSaveError.
            if( ex instanceof Error )
                result.addError( (Error)ex );
            else
                result.addError( new DataSaveError( ex ) );
        }

        return result;
    }

    /**
     * This is called in order to restore a session from a checkpoint using a supplied data adaptor
     * @param rb - the rulebase to be loaded
     * @param restoreParams - the data params supplied with the resume request
     * @return The checkpoint file as inputStream
     */
    public InputStream getCheckpointFromConnector(InterviewRulebase rb, Map<String, String> restoreParams)
    {
        TransactionResult result = new TransactionResult();

        if(servletContext.getDataAdaptorFactory() != null) {
            try {
                byte[] data = servletContext.getDataAdaptorFactory().getCheckpoint(rb, restoreParams, authorizedUser, adaptorCookieUpdater, this);

                // A null byte array means the factory found no checkpoint for these parameters.
                if (data != null) {
                    return new ByteArrayInputStream(data);
                } else {
                    result.addError(new DataAdaptorError("Error attempting to load checkpoint: no checkpoint exists"));
                }
            } catch (Exception ex) {

                // An InterviewSessionException contributes the entries of its own result first;
                // the chain below then adds errors by type.
                if (ex instanceof InterviewSessionException) {
                    result.copyAllFrom(((InterviewSessionException) ex).getResult());
                }
                if ( ex instanceof TransactionError ) {
                    result.copyAllFrom(((TransactionError) ex).getResult());
                } else if ( ex instanceof Error ) {
                    result.addError((Error) ex);
                } else {
                    logger.error("Error attempting to load checkpoint", ex);
                    result.addError(new DataAdaptorError("Error attempting to load checkpoint: " + ex.getMessage()));
                }
            }
        } else {
            result.addError( new NoDataAdaptorError() );
        }
        // Reached on every path that did not return a stream.
        throw new TransactionError( "Error fetching checkpoint", result );
    }

    /**
     * This method checks whether a requested checkpoint is available for download using the supplied
     * parameters
     * @param rb - the interview rulebase
     * @param requestParams - the request parameters supplied
     * @return whether the data adaptor reports any checkpoints
     */
    public boolean checkpointAvailable( InterviewRulebase rb, HashMap<String, String> requestParams)
    {
        //create new data adaptor - we haven't started a new session
        if (servletContext.getDataAdaptorFactory() != null) {
            // The adaptor is created only to ask about checkpoints and is not kept in dataAdaptor.
            // Without a factory, or when the factory returns null, the answer is false.
            DataAdaptor adaptor = servletContext.getDataAdaptorFactory().createNewAdaptor(rb, requestParams, authorizedUser, adaptorCookieUpdater, this);

            if (adaptor != null) {
                return adaptor.hasCheckpoints();
            }
        }
        return false;
    }

    /**
     * Ends any running session, loads the checkpoint, rebuilds the screen, captcha and adaptor
     * state from its application data, and installs the restored session. Failures come back as a
     * RestoredSession that holds errors; Exceptions are not thrown.
     */
    public RestoredSession restoreFromCheckpoint(InterviewRulebase rulebase, String locale, InputStream checkpointStream,
                                                 Map<String, String> resumeParams)
    {
        // The user is saved because destroySession clears authorizedUser.
        String user = authorizedUser;
        if( hasActiveSession() ) destroySession();
        authorizedUser = user;
        try
        {
            // The rulebase's ignore-stale-data flag is passed to the loader so it can tolerate
            // checkpoint data the current rulebase no longer matches.
            LoadedCheckpoint cp = LoadedCheckpoint.load( checkpointStream, rulebase.getRulebase(),
                                                         rulebase.getIgnoreStaleCheckpointData());
            ArrayList<Warning> warnings = new ArrayList<>( 1 );

            HashMap<String, String> adaptorParams = new HashMap<>();

            JSONObject appData = null;
            if( cp.getAppData() != null )
            {
                // Application data is upgraded first so that older checkpoints expose the keys
                // read below.
                appData = CheckpointUtils.upgradeApplicationData( cp.getAppData() );

                // Adaptor state saved at checkpoint time becomes the starting adaptor parameters.
                if (appData.has("data-adaptor-state")) {
                    JSONObject cpState = appData.getJSONObject("data-adaptor-state");
                    for (String key : cpState.keySet()) {
                        adaptorParams.put(key, cpState.getString(key));
                    }
                }

                // A JSON null or missing fence becomes a Java null, not a string.
                interviewFence = appData.isNull( "InterviewFence" ) ? null : appData.getString( "InterviewFence" );

                // Visited screens and completed captchas are replaced by the checkpoint's values;
                // "answered-captchas" is optional and, when absent, leaves an empty set.
                visitedScreens.clear();
                JSONArray visited = appData.getJSONArray( "visited-screens" );
                for( int i = 0; i < visited.length(); i++ )
                {
                    visitedScreens.add( visited.getString( i ) );
                }

                completedCaptchas.clear();
                if( appData.has( "answered-captchas" ) )
                {
                    JSONArray captchas = appData.getJSONArray( "answered-captchas" );
                    for(int i = 0; i < captchas.length(); i++ )
                    {
                        completedCaptchas.add( captchas.getString( i ) );
                    }
                }
            }

            // Resume parameters are added after the checkpoint state, so they win on shared keys.
            // Example: state {id: "1"} and resume {id: "2"} give id "2".
            if (resumeParams != null)
                adaptorParams.putAll(resumeParams);

            // The adaptor is restored, not created, and receives the checkpoint's lost data
            // entities and the Checkpoint persistence context.
            DataAdaptor adaptor = servletContext.getDataAdaptorFactory() != null
                                  ? servletContext.getDataAdaptorFactory().restoreAdaptor(rulebase, adaptorParams, cp.getLostDataEntities(), authorizedUser, PersistenceContext.Checkpoint, adaptorCookieUpdater, this)
                                  : null;

            // A null locale falls back to the rulebase default; an empty string is passed through
            // as given.
            String sessionLoc = locale != null ? locale : rulebase.getDefaultLocale();
            InterviewSession restoredSession = new InterviewSession(rulebase, sessionLoc,
                                                                    servletContext.getPluginRegistry(),
                                                                    servletContext.getConfiguration(),
                                                                    cp.getSessionData(), adaptor);

            InterviewGoal goal;
            try
            {
                // A goal whose screen no longer exists falls back to the default goal. Other
                // failures do the same only when stale checkpoint data is ignored.
                goal = InterviewGoal.getGoalFromState( restoredSession, cp.getGoalState() );
            }
            catch( ScreenNotFoundException ex )
            {
                goal = restoredSession.getDefaultGoal();
            }
            // other exceptions go further unless stale checkpoint data is ignored
            catch( Exception e )
            {
                if ( rulebase.getIgnoreStaleCheckpointData() )
                {
                    goal = restoredSession.getDefaultGoal();
                }
                else
                {
                    // The rethrown exception is caught by the outer handler and returned as an
                    // error, not thrown to the caller.
                    throw e;
                }
            }

            // Dynamic data is refreshed only when the rulebase asks for it and an adaptor exists.
            // A null result counts as success.
            if (rulebase.isRefreshSeedDataOnResume() &&
                adaptor != null)
            {
                TransactionResult dynamicSeedResult = adaptor.seedDynamicData(restoredSession);
                if (dynamicSeedResult != null && ! dynamicSeedResult.isSuccess()) {
                    // The restored session is not installed yet, so this call mainly resets the
                    // screens, fence and captchas loaded above and clears the user.
                    destroySession();
                    return new RestoredSession(dynamicSeedResult.getErrors(), new ArrayList<>(0));
                }
            }

            // A changed rulebase still restores, but with a warning.
            if( cp.isRulebaseChanged() )
            {
                warnings.add( new CheckpointRulebaseChangeWarning() );
            }

            // The session is installed only after the goal and the seed refresh have both
            // succeeded.
            setInterviewSession( restoredSession, servletContext.getResourceManager( rulebase ), adaptor );

            return new RestoredSession( restoredSession, goal, warnings, appData );
        }
        catch( Exception ex )
        {
            // An InterviewSessionException adds all errors of its result; an engine Error is added
            // as it is; anything else is wrapped in a SessionRestoreException.
            List<Error> errors = new ArrayList<>(1);

            if( ex instanceof InterviewSessionException )
            {
                errors.addAll(((InterviewSessionException)ex).getResult().getErrors());
            }
            else if( ex instanceof Error )
            {
                errors.add((Error)ex);
            } else {
                errors.add(new SessionRestoreException(ex.getMessage(), ex));
            }

            return new RestoredSession( errors, new ArrayList<Warning>(0)) ;
        }
    }

    /**
     * Saves a checkpoint through the data adaptor. With no active session the result holds
     * NoActiveSessionError; with no adaptor an empty result is returned and nothing is saved.
     */
    public TransactionResult connectorCheckpointSession(InterviewGoal goal, boolean resumeOnNextScreen)
    {
        TransactionResult result = new TransactionResult();

        if( !hasActiveSession() )
        {
            result.addError(new NoActiveSessionError());
        }

        else if( dataAdaptor != null )
        {
            // The checkpoint is taken from the goal's session, not from the field.
            InterviewSession session = goal.getSession();

            JSONObject appData = new JSONObject();
            // "answered-captchas" and "data-adaptor-state" are the keys restoreFromCheckpoint
            // reads back; visited screens and the fence are written by CheckpointUtils.
            appData.put( "answered-captchas", new JSONArray( completedCaptchas ) );

            CheckpointUtils.writeCoreAppData(appData, visitedScreens, interviewFence);

            Map<String, String> adaptorState = dataAdaptor.getDataAdaptorState(PersistenceContext.Checkpoint);

            appData.put("data-adaptor-state", new JSONObject( adaptorState ));

            // With resumeOnNextScreen the stored goal is the next state, with random access
            // decided by the session, so a resume opens past the current screen.
            InterviewGoal nextState = resumeOnNextScreen ? goal.getNextState( session.isRandomAccessInterview()) : goal;

            byte[] data = session.createCheckpoint(nextState, appData);

            result = dataAdaptor.saveCheckpoint(data);
        }

        return result;
    }

    /**
     * Stores the session, resource manager and adaptor together and then creates the plugins for
     * them. A null session is rejected before any field changes.
     */
    void setInterviewSession(InterviewSession session, ResourceManager manager, DataAdaptor adaptor)
    {

        try
        {
            if( session == null ) {
                throw new IllegalArgumentException( "Expected non-null session." );
            }

            this.session = session;
            this.resourceManager = manager;
            this.dataAdaptor = adaptor;

            initPlugins();
        }
        catch (WebInterviewException ex) {
            // If plugin setup fails, session and resource manager go back to null so
            // hasActiveSession reports false, and the exception is rethrown.
            logger.error( "Error starting session", ex );
            this.session = null;
            this.resourceManager = null;
            throw ex;
        }

    }

    /**
     * Returns null when no session is active.
     */
    public Formatter getFormatter()
    {
        return hasActiveSession() ? session.getFormatter() : null;
    }

    public DataAdaptor getDataAdaptor() {
        return dataAdaptor;
    }

    @Override
    public boolean hasActiveSession()
    {
        return this.session != null;
    }

    /**
     * Logs the destroy event first, even when no session exists, then destroys the session and
     * resets the per-interview state. Session attributes, chat state and the embedding flags are
     * not reset here.
     */
    public void destroySession()
    {
        InstrumentationUtils.log( this, new SessionContextDestroySessionEvent( this ) );

        if( this.session != null )
        {
            this.session.destroy();
            this.session = null;
        }

        // New collections are created, so references handed out earlier by the getters keep their
        // old contents.
        visitedScreens = new HashSet<>();
        interviewFence = null;

        tempSubmitData = null;

        captchaAnswers = new HashMap<>();
        completedCaptchas = new HashSet<>();

        seedData = null;

        authorizedUser = null;

        dataAdaptor = null;

        // Handlers added by initPlugins are removed for each event type in the default map, so the
        // next setInterviewSession starts without them.
        for( Class<?> aClass : eventsAgainstHandlers.keySet() )
        {
            dispatcher.deregisterHandlers( aClass );
        }

        controlFactory = null;
        resourceManager = null;
        debugSessionManager = null;
    }

    public WebDeterminationsServletContext getServletContext()
    {
        return servletContext;
    }

    @Override
    public ResourceManager getResourceManager()
    {
        return resourceManager;
    }

    /**
     * Relies on session being set whenever resourceManager is; setInterviewSession and
     * destroySession set and clear them together.
     */
    public MessageService getMessageService()
    {
        return resourceManager != null ?
               resourceManager.getMessageService( this.session.getLocale() ) : null;
    }

    public SessionEngineXmlManager getDebugSessionManager()
    {
        return debugSessionManager;
    }

    public void setDebugSessionManager(SessionEngineXmlManager debugSessionManager)
    {
        this.debugSessionManager = debugSessionManager;
    }

    /**
     * Only requests that need a session are checked. They must have an active session whose
     * rulebase name and locale both equal those in the request URI.
     */
    public void validateRequest(URI requestURI, boolean requiresSession) {
        if (! requiresSession) {
            return;
        }
        if (! hasActiveSession() && ! hasActiveSession()) {
            // The error carries a start-session URI built from the request URI and the context
            // path.
            throw new NoActiveSessionError("no session", URIUtils.generateStartSessionUri(requestURI, contextPath));
        }
        if (! session.getRulebase().getName().equals(requestURI.getRulebase())) {
            throw new InvalidRequestError("rulebase", requestURI.getRulebase());
        }
        if (! session.getLocale().equals(requestURI.getLocale())) {
            throw new InvalidRequestError("locale", requestURI.getLocale());
        }
    }

    public boolean hasVisitedScreen( String id )
    {
        return visitedScreens.contains( id );
    }

    public void markVisitedScreen( String id )
    {
        visitedScreens.add( id );
    }

    public boolean isCaptchaComplete( CaptchaInterviewControl captchaCtrl )
    {
        // Key example: screen "s1" and control "c2" give "s1%c2".
        return completedCaptchas.contains( captchaCtrl.getScreen().getId() + "%" + captchaCtrl.getId() );
    }

    public void markCaptchaComplete( CaptchaInterviewControl captchaCtrl )
    {
        completedCaptchas.add( captchaCtrl.getScreen().getId() + "%" + captchaCtrl.getId() );
    }

    public HashSet<String> getCompletedCaptchas()
    {
        return completedCaptchas;
    }

    /**
     * The given set is stored as it is and used for later marks and checkpoints.
     */
    public void setCompletedCaptchas( HashSet<String> completedCaptchas )
    {
        this.completedCaptchas = completedCaptchas;
    }

    public String getInterviewFence()
    {
        return interviewFence;
    }

    public void setInterviewFence( String screenId )
    {
        interviewFence = screenId;
    }

    @Override
    public HashSet<String> getVisitedScreens()
    {
        return visitedScreens;
    }

    public void setVisitedScreens( List<String> screens )
    {
        // The list is copied into a new set, so duplicates collapse and later changes to the list
        // are not seen.
        visitedScreens = new HashSet<>( screens );
    }

    public Map<String, String> getCaptchaAnswers()
    {
        return captchaAnswers;
    }

    public void setCaptchaAnswers( Map<String, String> captchaAnswers )
    {
        this.captchaAnswers = captchaAnswers;
    }

    public Map<String, String> getSessionAttributes()
    {
        return sessionAttributes;
    }

    public void setSessionAttributes( Map<String, String> sessionAttributes )
    {
        this.sessionAttributes = sessionAttributes;
    }

    public boolean isSecure()
    {
        return secure;
    }

    @Override
    public String getAuthorizedUser()
    {
        return authorizedUser;
    }

    public void setAuthorizedUser(String authorizedUser)
    {
        this.authorizedUser = authorizedUser;
    }

    public void setAuthorizedRole( String authorizedRole )
    {
        this.authorizedRole = authorizedRole;
    }

    public String getAuthorizedRole()
    {
        return authorizedRole;
    }

    public int getInterviewTimeout()
    {
        return interviewTimeout;
    }

    public ApplicationContext getApplicationContext()
    {
        return servletContext;
    }

    public String constructDocumentURI(String documentId, String documentType, String disposition, String fileName, String entityInstanceName) {
        return URIUtils.generateDocumentUri( this, documentId, documentType, disposition, fileName, entityInstanceName );
    }

    /**
     * Example: contextPath "/web" gives "/web/" + StaticResourceAction.NAME; with the Kubernetes
     * flag "/" + Version.COMPATIBLE_VERSION is appended.
     */
    public String getStaticResourcesRoot() {
        if (FeatureFlags.KUBERNETES)
        {
            return contextPath + "/" + StaticResourceAction.NAME + "/" + Version.COMPATIBLE_VERSION;
        }
        else
        {
            return contextPath + "/" + StaticResourceAction.NAME;
        }

    }

    public String getResourcesRoot( URI currentRequestURI )
    {
        // Session resource URLs hang off the per-session virtual path, unlike the static root,
        // which uses only the context path.
        return virtualContextPath + ResourceAction.getResourceActionPath( this, currentRequestURI );
    }

    public SubmitDataCache getTempSubmitData()
    {
        return tempSubmitData;
    }

    public void setTempSubmitData( SubmitDataCache tempSubmitData )
    {
        this.tempSubmitData = tempSubmitData;
    }

    public InstrumentationDispatcher getInstrumentationDispatcher()
    {
        return instrumentationDispatcher;
    }

    public void setEmbeddedInterview( boolean isEmbedded )
    {
        this.isEmbedded = isEmbedded;
    }

    public void setDisabledEnforcedStyles( boolean disableEnforcedStyles )
    {
        this.disableEnforcedStyles = disableEnforcedStyles;
    }

    public boolean isEmbeddedInterview()
    {
        return isEmbedded;
    }

    public boolean isDisabledEnforcedStyles()
    {
        return disableEnforcedStyles;
    }

    public String getDeprecatedAPIVersion() {
        return deprecatedAPIVersion;
    }

    public void setDeprecatedAPIVersion(String version) {
        deprecatedAPIVersion = version;
    }

    /**
     * True for items that belong to any chat state below the current one.
     */
    public boolean chatHasCompletedItem(String id) {
        return allChatCompletedItems.contains(id);
    }

    /**
     * Returns null when the stack is empty.
     */
    public JSONChatState getCurrentChatState() {
        if (chatStack.size() == 0)
            return null;
        return chatStack.get(chatStack.size() - 1);
    }

    /**
     * Before a state is pushed, the items of the current top are marked completed. Example: stack
     * [A{x}], pushing B gives completed {x} and stack [A, B].
     */
    public void pushChatState(JSONChatState state) {
        JSONChatState currentState = getCurrentChatState();
        if (currentState != null) {
            for (String item : currentState.stateItems)
                allChatCompletedItems.add(item);
        }
        chatStack.add(state);
    }

    /**
     * The stack must not be empty. After removing the top, the new top's items are unmarked again.
     * Example: stack [A{x}, B] pops to [A] and completed goes from {x} to {}.
     */
    public void popChatState() {
        chatStack.remove(chatStack.size() - 1);
        //the now-current state's items are no longer completed
        JSONChatState currentState = getCurrentChatState();
        if (currentState != null) {
            for (String item : currentState.stateItems)
                allChatCompletedItems.remove(item);
        }
    }
    /**
     * Equals the number of states on the chat stack; 0 means no chat state.
     */
    public int chatGetPosition() {
        return chatStack.size();
    }
    public String getChatApiVersion() {
        return chatApiVersion;
    }
    public void setChatApiVersion(String version) {
        this.chatApiVersion = version;
    }
    /**
     * Package-private access to the live list, so changes made through it bypass the
     * completed-item bookkeeping.
     */
    ArrayList<JSONChatState> getChatStack() {
        return chatStack;
    }
}
