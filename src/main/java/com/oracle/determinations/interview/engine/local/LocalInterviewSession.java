/*
 * Holds one interview over a single rulebase and locale. The package-private constructor, called
 * from the engine's createSession, checks the token and locale, creates the rule session manager
 * and the goal and screen services, then instantiates session plug-ins from the engine's registry
 * and assigns each one by the interfaces it implements. It falls back to defaults for commentary,
 * list provision and document generation. Loading, saving and submitting data go through the data
 * adaptor and the rule session manager, and most failures are collected into a TransactionResult
 * rather than thrown. Submission fires a before-submit event whose handlers can block the update
 * by adding errors, and destroy fires its event before the rule session is released.
 */
package com.oracle.determinations.interview.engine.local;

import com.oracle.determinations.engine.Formatter;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.interview.engine.CommentaryService;
import com.oracle.determinations.interview.engine.GoalService;
import com.oracle.determinations.interview.engine.InterviewEngine;
import com.oracle.determinations.interview.engine.InterviewGoal;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.ScreenService;
import com.oracle.determinations.interview.engine.SecurityToken;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.interview.engine.data.error.DataLoadError;
import com.oracle.determinations.interview.engine.data.error.DataSaveError;
import com.oracle.determinations.interview.engine.data.error.NoDataAdaptorError;
import com.oracle.determinations.interview.engine.data.local.DataMapper;
import com.oracle.determinations.interview.engine.data.local.RuleSessionManager;
import com.oracle.determinations.interview.engine.data.model.InterviewUserData;
import com.oracle.determinations.interview.engine.events.BeforeSessionDestroyedEvent;
import com.oracle.determinations.interview.engine.events.BeforeSubmitDataEvent;
import com.oracle.determinations.interview.engine.events.OnCommitEvent;
import com.oracle.determinations.interview.engine.events.OnRequestCommentaryEvent;
import com.oracle.determinations.interview.engine.events.OnSessionCreatedEvent;
import com.oracle.determinations.interview.engine.events.OnSubmitDataEvent;
import com.oracle.determinations.interview.engine.events.OnSubmitRollbackEvent;
import com.oracle.determinations.interview.engine.events.OnValidateControlEvent;
import com.oracle.determinations.interview.engine.events.OnValidateScreenEvent;
import com.oracle.determinations.interview.engine.events.handlers.BeforeSessionDestroyedEventHandler;
import com.oracle.determinations.interview.engine.events.handlers.BeforeSubmitDataEventHandler;
import com.oracle.determinations.interview.engine.events.handlers.InterviewSessionEventHandler;
import com.oracle.determinations.interview.engine.events.handlers.OnCommitEventHandler;
import com.oracle.determinations.interview.engine.events.handlers.OnRequestCommentaryEventHandler;
import com.oracle.determinations.interview.engine.events.handlers.OnSessionCreatedEventHandler;
import com.oracle.determinations.interview.engine.events.handlers.OnSubmitDataEventHandler;
import com.oracle.determinations.interview.engine.events.handlers.OnSubmitRollbackEventHandler;
import com.oracle.determinations.interview.engine.events.handlers.OnValidateControlEventHandler;
import com.oracle.determinations.interview.engine.events.handlers.OnValidateScreenEventHandler;
import com.oracle.determinations.interview.engine.exceptions.DataAdaptorException;
import com.oracle.determinations.interview.engine.exceptions.DocumentGenerationException;
import com.oracle.determinations.interview.engine.exceptions.InterviewSecurityException;
import com.oracle.determinations.interview.engine.exceptions.InvalidLocaleException;
import com.oracle.determinations.interview.engine.plugins.InterviewSessionPlugin;
import com.oracle.determinations.interview.engine.plugins.InterviewSessionRegisterArgs;
import com.oracle.determinations.interview.engine.plugins.commentary.CommentaryProviderPlugin;
import com.oracle.determinations.interview.engine.plugins.commentary.RulebaseCommentaryProvider;
import com.oracle.determinations.interview.engine.plugins.data.DataAdaptorPlugin;
import com.oracle.determinations.interview.engine.plugins.docgen.DocumentGeneratorPlugin;
import com.oracle.determinations.interview.engine.plugins.listprovider.ListProviderPlugin;
import com.oracle.determinations.interview.engine.plugins.listprovider.RulebaseListProvider;
import com.oracle.determinations.interview.engine.screens.InterviewScreen;
import com.oracle.determinations.interview.engine.screens.LocalSessionScreenService;
import com.oracle.determinations.interview.engine.screens.template.DocumentTemplate;
import com.oracle.determinations.interview.util.EventUtils;
import com.oracle.determinations.interview.util.TypedInputStream;
import com.oracle.determinations.util.plugins.PluginRegistry;
import com.oracle.determinations.util.plugins.events.EventDispatchContainer;
import com.oracle.determinations.util.plugins.events.EventDispatcher;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * LocalInterviewSession is the local implementation class of
 * <tt>InterviewSession</tt>, and provides much of the core API
 * for interaction with an interview session - including for getting the
 * next 'screen'.<br>
 * <br>
 * Instances of LocalInterviewSession are constructed through the
 * <tt>LocalInterviewEngine#createSession(...)</tt> method and torn down
 * through <tt>InterviewSession#destroy()</tt>.<br><br>
 * 
 * LocalInterviewSessions hold an engine session
 * (<tt>com.oracle.determinations.engine.Session</tt>) which is managed by the
 * <tt>RuleSessionManager</tt> class.
 */

public final class LocalInterviewSession implements InterviewSession, EventDispatchContainer
{
	/**
	 * Supplies the default document generator factory when no session plug-in provides one.
	 */
	private final LocalInterviewEngine engine;
	private final GoalService goalService;
	private final String locale;
	private final LocalSessionScreenService screenService;
	private final InterviewRulebase iRulebase;
	/**
	 * Owns the underlying rule session; user data, the formatter, second-person mode and teardown
	 * are all delegated to it.
	 */
	private final RuleSessionManager ruleSessionManager;
	
	/**
	 * Has no default: while it is null, loadData and saveData report NoDataAdaptorError and
	 * getAvailableCases returns null.
	 */
	private DataAdaptorPlugin dataAdaptor = null;
	private ListProviderPlugin listProvider = null;
	private DocumentGeneratorPlugin docGenPlugin = null;
	
	/**
	 * Set by the end of a successful construction, either from a commentary plug-in or from the
	 * rulebase default.
	 */
	private CommentaryService commentaryService = null;
	
    private static final Logger logger = Logger.getLogger(LocalInterviewSession.class);
    
	/**
	 * Static map from session event class to handler interface, filled once by the static block
	 * and used by the dispatcher of every session.
	 */
	private static HashMap eventsAgainstHandlers = new HashMap(); // InterviewSessionEvent(Class) -> InterviewSessionEventHandler(Class)
	/**
	 * A dispatcher per session, created before the constructor body so plug-in handlers can be
	 * registered on it during construction.
	 */
	private final EventDispatcher dispatcher = new EventDispatcher(eventsAgainstHandlers);

	static
	{
		eventsAgainstHandlers.put(OnSessionCreatedEvent.class, OnSessionCreatedEventHandler.class);
		eventsAgainstHandlers.put(BeforeSessionDestroyedEvent.class, BeforeSessionDestroyedEventHandler.class);
		eventsAgainstHandlers.put(OnValidateControlEvent.class, OnValidateControlEventHandler.class);
		eventsAgainstHandlers.put(OnValidateScreenEvent.class, OnValidateScreenEventHandler.class);
		eventsAgainstHandlers.put(BeforeSubmitDataEvent.class, BeforeSubmitDataEventHandler.class);
		eventsAgainstHandlers.put(OnCommitEvent.class, OnCommitEventHandler.class);
		eventsAgainstHandlers.put(OnSubmitRollbackEvent.class, OnSubmitRollbackEventHandler.class);
		eventsAgainstHandlers.put(OnSubmitDataEvent.class, OnSubmitDataEventHandler.class);
		eventsAgainstHandlers.put(OnRequestCommentaryEvent.class, OnRequestCommentaryEventHandler.class);
	}
	    
	/*
	 * Package scope, only called by the engine; i.e. only instantiable by the engine.
	 */
	LocalInterviewSession(InterviewRulebase iRulebase, String locale, SecurityToken token, PluginRegistry pluginRegistry, LocalInterviewEngine iEngine)
	{
		// 1] Validate:
		
		// 1.1] Token correctness
		if (!this.isAccessible(token))
		{
			// Thrown before any field is set, so a rejected token leaves no rule session behind.
			throw new InterviewSecurityException("create session for rulebase " + iRulebase.getIdentifier());
		}
		
		// 1.2] Validate locale
		if (!iRulebase.supportsLocale(locale))
		{
			// Checked before the rule session manager is created, so an unsupported locale fails
			// without allocating a rule session.
			throw new InvalidLocaleException(locale);
		}
		
		// 2] Set-up
		this.engine = iEngine;
		this.iRulebase = iRulebase;
		this.locale = locale;
		// Created before the plug-ins, so getRuleSession does not hit a null manager while
		// plug-ins are being created with this session in their register args.
		this.ruleSessionManager = new RuleSessionManager(this, iRulebase, locale);
		
		this.goalService = new SessionGoalService(this);
		this.screenService = new LocalSessionScreenService(this);
		
		// 3] Create all plug-ins
		List sessionPlugins = pluginRegistry.instantiatePlugins(InterviewSessionPlugin.class, new InterviewSessionRegisterArgs(this));
		
		Iterator pluginObjectIter = sessionPlugins.iterator();
		
		while (pluginObjectIter.hasNext())
		{
			Object pluginObject = pluginObjectIter.next();
			
			// Counts how many roles this one object fills; an object implementing several plug-in
			// interfaces is used for each of them.
			int pluginTypes = 0;
			
			Class pluginClass = pluginObject.getClass();
			
			if (DataAdaptorPlugin.class.isAssignableFrom(pluginClass))
			{
				if (this.dataAdaptor != null)
				{
					logger.warn("multiple data adaptors detected.");
				}
				
				// A later adaptor replaces an earlier one, so among duplicates the last one in the
				// returned list is kept.
				this.dataAdaptor = (DataAdaptorPlugin)pluginObject;
				++pluginTypes;
				
				logger.log(Level.INFO, "Data adaptor plugin ( " + dataAdaptor.getClass().toString() + " ) found - attaching to session.");
			}
			
			if (ListProviderPlugin.class.isAssignableFrom(pluginClass))
			{
				if (this.listProvider != null)
				{
					logger.warn("multiple list providers detected");
				}
				
				this.listProvider = (ListProviderPlugin)pluginObject;
				++pluginTypes;

				logger.log(Level.INFO, "List provider plugin ( " + listProvider.getClass().toString() + " ) found - attaching to session.");
			}

			if (CommentaryProviderPlugin.class.isAssignableFrom(pluginClass))
			{
				if (this.commentaryService != null)
				{
					logger.warn("multiple commentary plugins detected");
				}
				
				// The provider is wrapped in a LocalCommentaryService; a later commentary plug-in
				// replaces the earlier wrapper.
				this.commentaryService = new LocalCommentaryService(this, (CommentaryProviderPlugin)pluginObject);
				++pluginTypes;

				logger.info("Commentary provider plugin ( " + pluginObject.getClass().toString() + " ) found - attaching to session.");
			}

			if (DocumentGeneratorPlugin.class.isAssignableFrom(pluginClass))
			{
				if (this.docGenPlugin != null)
				{
					logger.warn("Multiple Document Generation plug-ins found, loading and using " + pluginObject.getClass());
				}
				
				// As with the other roles, the last generator found wins; the warning above names
				// the class that will be used.
				this.docGenPlugin = (DocumentGeneratorPlugin)pluginObject;
				++pluginTypes;
			}
			
			if (InterviewSessionEventHandler.class.isAssignableFrom(pluginClass))
			{
				// Unlike the single-valued roles, every handler is registered, so several handlers
				// can receive the same event.
				this.dispatcher.registerHandler((InterviewSessionEventHandler)pluginObject);
				
				logger.info("Registering Interview Session event handler: " + pluginObject.toString());
				
				++pluginTypes;
			}
			
			// Zero means the object matched none of the five checks above, so it is logged and
			// kept nowhere.
			if (pluginTypes == 0)
			{
				logger.log(Level.WARN, "An unrecognised plugin of " + pluginClass.toString() + " was registered against interview engine session - ignoring.");
			}
		}

		// 4] Check that we have all the necessary support
		
		// 4.1] Do we have a commentary service?
		if (this.commentaryService == null)
		{
			logger.info("No Commentary plugin supplied - using default");
			this.commentaryService = new LocalCommentaryService(this, new RulebaseCommentaryProvider());
		}

		// 4.2] Do we have a list provider?
		if (this.listProvider == null)
		{
			logger.info("No List provider supplied - using default");
			this.listProvider = new RulebaseListProvider();
		}
		
		// 4.3] Do we have a doc gen service?
		if (this.docGenPlugin == null)
		{
			logger.info("No DocGen plugin supplied - using default");
			// Asks the engine's default generator for an instance for this session, passing this
			// session in the register args.
			this.docGenPlugin = (DocumentGeneratorPlugin)engine.getDefaultDocGenFactory().getInstance(new InterviewSessionRegisterArgs(this));
		}
	}

	//
	// ~ IMPLEMENTATION ~
	//
	public DocumentGeneratorPlugin getDocumentGeneratorPlugin()
	{
		return docGenPlugin;
	}
		
	public InterviewEngine getInterviewEngine()
	{
		return this.engine;
	}
	
	public CommentaryService getCommentaryService()
	{
		return this.commentaryService;
	}
	
	public ListProviderPlugin getListProvider()
	{
		return this.listProvider;
	}
	
	public Session getRuleSession()
	{
		return this.ruleSessionManager.getRuleSession();
	}
	
	public GoalService getGoalService()
	{
		return this.goalService;
	}
	
	public String getLocale()
	{
		return this.locale;
	}
	
	public void setFormatter(Formatter formatter)
	{
		// Passed through to the rule session manager, which owns the rule session.
		this.ruleSessionManager.setFormatter(formatter);
	}
	
	public InterviewScreen getNextScreen(InterviewGoal goal)
	{
		// Any goal that is not an AttributeGoal is cast to ProceduralGoal, so any other
		// InterviewGoal type fails with a ClassCastException.
		if (goal instanceof AttributeGoal)
		{
			return ((AttributeGoal)goal).getNextScreen();
		}
		else
		{
			return ((ProceduralGoal)goal).getNextScreen();
		}
	}
	
	public InterviewRulebase getRulebase() 
	{
		return this.iRulebase;
	}
	
	public ScreenService getScreenService()
	{
		return this.screenService;
	}
	public void enableSecondPerson()
	{
		this.ruleSessionManager.enableSecondPerson();
	}
	
	//
	// ~ Data / Control Management ~
	
	/**
	 * Load data for the given case using the data adaptor attached to this
	 * session.
	 * 
	 * @param token -					SecurityToken
	 * @param caseID -					identifier of the case to load
	 * 
	 * @return TransactionResult
	 */
	public TransactionResult loadData(SecurityToken token, String caseID)
	{
		TransactionResult result = new TransactionResult();
		
		if (dataAdaptor != null)
		{
			try
			{
				final InterviewUserData data = dataAdaptor.load(token, caseID, iRulebase);
				
				// On success the fresh result is discarded, and the result returned by the rule
				// session manager, with its own errors and warnings, is returned instead.
				result = ruleSessionManager.setData(data);
			}
			catch (RuntimeException ex)
			{
				// Exceptions of the package's Error type propagate unchanged; any other failure,
				// checked or unchecked, becomes a DataLoadError in the returned result.
				if (ex instanceof com.oracle.determinations.interview.engine.data.error.Error)
				{
					throw ex;
				}
				else
				{
					result.addError(new DataLoadError(ex));
				}
			}
			catch (Exception ex)
			{
				result.addError(new DataLoadError(ex));
			}
		}
		else
		{
			// Not thrown: callers must inspect the result's errors to learn that no adaptor is
			// attached.
			result.addError(new NoDataAdaptorError());
		}
		
		return result;
	}
	
	public TransactionResult saveData(SecurityToken token, String caseID)
	{
		final TransactionResult result = new TransactionResult();
		
		if (dataAdaptor != null)
		{
			try
			{
				// The adaptor receives this whole session rather than extracted data; this method
				// makes no change to the rule session.
				dataAdaptor.save(token, caseID, this);
			}
			catch (RuntimeException ex)
			{
				// Same split as loadData: Error-type exceptions are rethrown and all others are
				// recorded as a DataSaveError.
				if (ex instanceof com.oracle.determinations.interview.engine.data.error.Error)
				{
					throw ex;
				}
				else
				{
					result.addError(new DataSaveError(ex));
				}
			}
			catch (Exception ex)
			{
				result.addError(new DataSaveError(ex));
			}
		}
		else
		{
			result.addError(new NoDataAdaptorError());
		}
		
		return result;
	}
	
	public TypedInputStream generateDocument(String documentId, boolean generateXML)
	{
		// Find the document by id, in our rulebase registry
		final DocumentTemplate params = iRulebase.getDocumentRegistry(getLocale()).getDocumentById(documentId);
		
		if (params == null)
		{
			// An unknown id is thrown rather than reported, and the generator is never called.
			throw new DocumentGenerationException(documentId, "document does not exist");
		}
		
		// Delegates to the generator chosen during construction or set later through
		// setDocumentGenerator.
		return this.docGenPlugin.generateDocument(this, params, generateXML);
	}

	/**
	 * Lists all the cases available to this session's data adaptor, given the
	 * security token.
	 * 
	 * @param token -		SecurityToken
	 * @return String[], or null when no data adaptor is attached
	 */
	public String[] getAvailableCases(SecurityToken token)
	{
		// Stays null when no adaptor is attached, which callers must tell apart from an empty
		// array.
		String[] availableCases = null;
		
		// only when a data adaptor plugin is attached to this session
		if (dataAdaptor != null)
		{
			try
			{
				availableCases = dataAdaptor.listCases(token, iRulebase);
			}
			catch (RuntimeException ex)
			{
				if (ex instanceof com.oracle.determinations.interview.engine.data.error.Error)
				{
					throw ex;
				}
				else
				{
					// Unlike loadData and saveData, failures here are thrown, wrapped in
					// DataAdaptorException, because there is no result object to collect them.
					throw new DataAdaptorException(ex);
				}
			}			
			catch (Exception ex)
			{
				throw new DataAdaptorException(ex);
			}			
		}
		
		return availableCases;
	}
	
	public DataAdaptorPlugin getDataAdaptor()
	{
		return this.dataAdaptor;
	}

	/**
	 * Maps the screen into user data and submits it to the rule session,
	 * firing the before/on submit events.
	 */
	public TransactionResult submit(InterviewScreen screen)
	{		
		final InterviewUserData screenData = new InterviewUserData();
		final TransactionResult result = new TransactionResult();
		
		// Mapping the screen may already add errors to the result, and any such error blocks the
		// update below.
		DataMapper.processScreen(screen, screenData, result);
		
		BeforeSubmitDataEvent event = new BeforeSubmitDataEvent(screenData, result);
		// Handlers share the same result object, so any error they add stops the data from
		// reaching the rule session.
		EventUtils.fireEvent(this, event);
		
		// Example: if the mapping adds one error, the rule session is left untouched, no
		// OnSubmitDataEvent fires and the result comes back with that one error.
		if (result.getErrors().size() == 0)
		{
			final TransactionResult transactionResult = ruleSessionManager.setData(screenData);
			
			// The manager's errors, warnings and events are merged into the result the handlers
			// saw, so the caller gets one combined result.
			result.addError(transactionResult.getErrors());
			result.addWarning(transactionResult.getWarnings());
			result.addEvent(transactionResult.getEvents());
			
			OnSubmitDataEvent submitEvent = new OnSubmitDataEvent(screenData, result);
			// Fired even when setData reported errors, so handlers must check the result
			// themselves.
			EventUtils.fireEvent(this, submitEvent);
		}

		return result;
	}
	
	/**
	 * Submits the given user data to the rule session, firing the before/on
	 * submit events.
	 */
	public TransactionResult submit(InterviewUserData dataModel)
	{
		// Same flow as submit(InterviewScreen) without the mapping step, so only before-submit
		// handlers can add errors that skip the update.
		final TransactionResult result = new TransactionResult();
		
		BeforeSubmitDataEvent event = new BeforeSubmitDataEvent(dataModel, result);
		EventUtils.fireEvent(this, event);
		
		if (result.getErrors().size() == 0)
		{
			final TransactionResult transactionResult = ruleSessionManager.setData(dataModel);
			
			result.addError(transactionResult.getErrors());
			result.addWarning(transactionResult.getWarnings());
			result.addEvent(transactionResult.getEvents());
			
			OnSubmitDataEvent submitEvent = new OnSubmitDataEvent(dataModel, result);
			EventUtils.fireEvent(this, submitEvent);
		}
		
		return result;
	}
	
	public InterviewUserData getUserData()
	{
		return this.ruleSessionManager.getUserData();
	}
	
	/**
	 * Forces the rule session state to be synchronised with the session
	 * user data.
	 */
	public void forceSessionStateSync()
	{
		this.ruleSessionManager.forceSessionStateSync();
	}
	
	public void destroy()
	{
		final BeforeSessionDestroyedEvent event = new BeforeSessionDestroyedEvent(this);
		// Fired first so handlers can still reach the rule session before it is destroyed.
		EventUtils.fireEvent(this, event);
		
		ruleSessionManager.destroyRuleSession();
	}
	
	/**
	 * Add an event handler to this session.
	 * @param handler - InterviewSessionEventHandler
	 */
	public void addEventHandler(InterviewSessionEventHandler handler)
	{
		// Handlers added here join those registered from plug-ins during construction.
		this.dispatcher.registerHandler(handler);
	}
	
	/**
	 * Checks whether the token may access this session; every token is
	 * currently accepted.
	 * @param token SecurityToken
	 * @return boolean
	 */
	private boolean isAccessible(SecurityToken token)
	{
		boolean ret = true;
		
		return ret;
	}

	@Override
	public String toString()
	{
		// Reports "<no session>" when the rule session manager currently returns no rule session.
		return "LocalInterviewSession {" + ((this.getRuleSession() == null) ? "<no session>" : this.getRuleSession().toString()) + ", " + this.iRulebase.toString() + '}';
	}

	
	//
	// ~ Implementation of EventDispatchContainer
	//
	public EventDispatcher getEventDispatcher()
	{
		return this.dispatcher;
	}

	public void setDataAdaptor(DataAdaptorPlugin dataAdaptor)
	{
		// Replaces the adaptor chosen during construction; passing null makes load and save report
		// NoDataAdaptorError and makes getAvailableCases return null.
		this.dataAdaptor = dataAdaptor;
	}

	public void setListProvider(ListProviderPlugin listProvider)
	{
		// Replaces the list provider, including the rulebase default set by the constructor.
		this.listProvider = listProvider;
	}

	public void setDocumentGenerator(DocumentGeneratorPlugin docGenerator)
	{
		// Later generateDocument calls use this generator in place of the plug-in or default
		// chosen in the constructor.
		this.docGenPlugin = docGenerator;
	}
}
