package com.oracle.determinations.server.services.interview;

import com.oracle.determinations.connector.core.CheckpointUtils;
import com.oracle.determinations.connector.core.data.Row;
import com.oracle.determinations.connector.core.mapping.AdapterMapping;
import com.oracle.determinations.connector.core.webservice.mapping.EntityInstanceMapping;
import com.oracle.determinations.connector.core.webservice.mapping.Mapping;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.interview.engine.InterviewGoal;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.RestoredSession;
import com.oracle.determinations.interview.engine.SerialInterviewSession;
import com.oracle.determinations.interview.engine.data.error.RuleEventWarning;
import com.oracle.determinations.interview.engine.data.error.Warning;
import com.oracle.determinations.interview.engine.screenflow.screenorder.local.ScreenOrderInstance;
import com.oracle.determinations.interview.engine.screenflow.screenorder.local.ScreenOrderItemInstance;
import com.oracle.determinations.interview.engine.screenflow.screenorder.local.ScreenOrderScreenInstance;
import com.oracle.determinations.server.DSServletContext;
import com.oracle.determinations.server.exceptions.MissingResourceException;
import com.oracle.determinations.server.interview.LocalisedError;
import com.oracle.determinations.server.interview.LocalisedWarning;
import com.oracle.determinations.server.plugins.instrumentation.InterviewContextInstrumentationPlugin;
import com.oracle.determinations.server.plugins.instrumentation.InterviewContextInstrumentationRegisterArgs;
import com.oracle.determinations.server.services.answer.AbstractAnswerService;
import com.oracle.determinations.util.OPAExtendedProperties;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.plugins.instrumentation.InstrumentationDispatchContainer;
import com.oracle.determinations.util.plugins.instrumentation.InstrumentationDispatcher;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * State for a running interview session.
 */
public final class InterviewContext implements Serializable, InstrumentationDispatchContainer {

  /** The message key to be used when evaluating a template. */
  private static final String MESSAGE_PROP = "message";

  /** The logger. */
  private static final Logger logger = LogManager.getLogger(InterviewContext.class);

  /** The serialVersionUID. */
  private static final long serialVersionUID = -256475626280471197L;

  /** The session identifier. */
  private String uid;

  /** The interview session. */
  private transient InterviewSession iSession;

  /** serialisable version of the session. */
  private SerialInterviewSession serialSession = null;

  /** The rulebase identifier. */
  private String rulebaseIdentifier = null;

  /** the rulebase deployment name. */
  private String deploymentName = null;

  /** The session locale. */
  private String locale = null;

  /** The servlet context. */
  private transient DSServletContext servletContext;

  /** The set of localised messages for the session locale. */
  private transient Map<String, Object> messages = null;

  /** The visited screens. */
  private HashSet<String> visitedScreens = new HashSet<>();

  /** The instance mapping information. */
  private EntityInstanceMapping instMapping = new EntityInstanceMapping();

  /** The rulebase mapping information. */
  private transient Mapping mapping = null;
  
  /**
   * The session, servlet context, messages, mapping and dispatcher are transient. After
   * serialisation only the uid, serialSession, rulebase identifier, deployment name, locale,
   * visited screens and instance mapping survive. deSerialiseSession rebuilds the session and
   * mapping from these.
   */
  private transient InstrumentationDispatcher instrumentationDispatcher;


  /**
   * Constructor
   * 
   * @param rulebase the rulebase
   * @param locale the locale to use for messages
   * @param servletContext the servlet context
   * @param serviceVersion the service version involved
   */
  InterviewContext(final InterviewRulebase rulebase, final String locale,
      final DSServletContext servletContext, final String serviceVersion) {

    // Only this constructor assigns a uid. A context built from a restored session leaves it
    // unset.
    this.uid = UUID.randomUUID().toString();
    
    this.servletContext = servletContext;
    
    this.iSession = new InterviewSession(rulebase, locale,
        servletContext.getPluginRegistry(),
        servletContext.getConfigProvider().getRuntimeConfiguration(), null, null);
    
    this.instrumentationDispatcher = new InstrumentationDispatcher();
    // Plugins receive this context before the rulebase identifier, deployment name, locale and
    // mapping are assigned below. During registration they see those fields as null.
    for (final Object pluginObject : servletContext.getPluginRegistry().instantiatePlugins(
        InterviewContextInstrumentationPlugin.class,
        new InterviewContextInstrumentationRegisterArgs(servletContext, this, serviceVersion))) {
      this.instrumentationDispatcher
          .registerInstrumentationPlugin((InterviewContextInstrumentationPlugin) pluginObject);
    }
    
    this.rulebaseIdentifier = rulebase.getIdentifier();
    this.deploymentName = rulebase.getName();
    this.locale = locale;
    this.mapping = AbstractAnswerService.getMapping(rulebase);
  }


  /**
   * Constructor
   * 
   * @param restoredSession the restored session from which the context should be initialised
   * @param servletContext the servlet context
   * @param serviceVersion the service version involved
   */
  InterviewContext(final RestoredSession restoredSession,
      final DSServletContext servletContext, final String serviceVersion) {

    this.servletContext = servletContext;
    this.iSession = restoredSession.getSession();
    
    this.instrumentationDispatcher = new InstrumentationDispatcher();
    for (final Object pluginObject : servletContext.getPluginRegistry().instantiatePlugins(
        InterviewContextInstrumentationPlugin.class,
        new InterviewContextInstrumentationRegisterArgs(servletContext, this, serviceVersion))) {
      this.instrumentationDispatcher
          .registerInstrumentationPlugin((InterviewContextInstrumentationPlugin) pluginObject);
    }
    
    // All rulebase-derived fields and the locale come from the restored session, not from the
    // checkpoint's own values.
    this.mapping = AbstractAnswerService.getMapping(this.iSession.getRulebase());
    this.rulebaseIdentifier = this.iSession.getRulebase().getIdentifier();
    this.deploymentName = this.iSession.getRulebase().getName();
    this.locale = this.iSession.getLocale();

    final JSONObject appData = restoredSession.getAppData();
    if (appData != null) {
      // A missing "data-adaptor-state" or "instance-mapping" key keeps the empty instance mapping
      // from the field initialiser.
      final JSONObject adaptorState = appData.has("data-adaptor-state")
          ? appData.getJSONObject("data-adaptor-state") : null;
      if (adaptorState != null && adaptorState.has("instance-mapping")) {
        this.instMapping = EntityInstanceMapping
            .createFrom(adaptorState.getString("instance-mapping"));
      }

      // Only visited screens that still appear in the restored goal's screen order are kept. IDs
      // of screens no longer in that order are dropped. The goal must be non-null whenever
      // application data is present.
      final HashSet<String> screenIds = new HashSet<>();
      final InterviewGoal goal = restoredSession.getGoal();
      final ScreenOrderInstance order = goal.getScreenOrderInstance();
      for (final ScreenOrderItemInstance item : order.getAllItems()) {
        if (item instanceof ScreenOrderScreenInstance) {
          screenIds.add(((ScreenOrderScreenInstance) item).getScreen().getId());
        }
      }
      // Without application data, the initialiser's empty set stays in place.
      this.visitedScreens = new HashSet<>();
      if (appData.has("visited-screens")) {
        final JSONArray visited = appData.getJSONArray("visited-screens");
        for (int i = 0; i < visited.length(); i++) {
          if (screenIds.contains(visited.getString(i))) {
            this.visitedScreens.add(visited.getString(i));
          }
        }
      }
    }
  }


  /**
   * @return the uid the session identifier
   */
  public String getUid() {

    // This is null for a context built from a restored session.
    return uid;
  }


  /**
   * Save the session state.
   * 
   * @param goal the goal involved
   * 
   * @return a buffer containing the session state
   */
  public byte[] snapshotSession(final InterviewGoal goal) {

    // The "data-adaptor-state" and "instance-mapping" keys written here are the ones the restore
    // constructor reads. They must stay identical on both sides.
    final JSONObject appData = new JSONObject();
    CheckpointUtils.writeCoreAppData(appData, this.visitedScreens, null);
    final JSONObject connectorData = new JSONObject();
    connectorData.put("instance-mapping", this.instMapping.serialise());
    appData.put("data-adaptor-state", connectorData);
    
    return this.iSession.createCheckpoint(goal, appData);
  }


  /**
   * Return the interview session.
   * 
   * @return the interview session
   */
  public InterviewSession getInterviewSession() {

    return this.iSession;
  }

  /**
   * Return the interview rulebase.
   * 
   * @return the interview rulebase
   */
  public InterviewRulebase getInterviewRulebase() {

    return this.iSession.getRulebase();
  }

  
  /**
   * Return the configured timezone of the deployed ruleabase.
   *
   * @return the timezone of the deployed rulebase
   */
  public TimeZone getRulebaseTimeZone() {

    return this.iSession.getRulebase().getRulebase().getTimeZone();
  }
  
  /**
   * @return the visitedScreens
   */
  public HashSet<String> getVisitedScreens() {

    // This returns the live set, not a copy. Changes to it alter what the next snapshot writes and
    // what survives serialisation.
    return this.visitedScreens;
  }


  /**
   * Returns the rulebase mapping information.
   * 
   * @return the rulebase mapping information
   */
  public Mapping getMapping() {

    return this.mapping;
  }


  /**
   * Return the input mapping.
   * 
   * @return the input mapping
   */
  public AdapterMapping getInputMapping() {

    // A rulebase without mapping information yields null input and output mappings rather than
    // throwing.
    return this.mapping != null ? this.mapping.getInputMapping() : null;
  }


  /**
   * Return the output mapping.
   * 
   * @return the output mapping
   */
  public AdapterMapping getOutputMapping() {

    return this.mapping != null ? this.mapping.getOutputMapping() : null;
  }


  /**
   * Obtain the instance mapping.
   * 
   * @return the instance mapping
   */
  public EntityInstanceMapping getInstanceMapping() {

    return this.instMapping;
  }


  /**
   * Sync the instance mapping with the rule session of the interview.
   * 
   * @param rowAliases a map of entities to row aliases (optional)
   */
  public void syncInstanceMapping(final Map<Entity, List<Row>> rowAliases) {

    this.instMapping.syncInstances(this.iSession.getRuleSession(), true, rowAliases);
  }


  /**
   * Localise an error for the session locale.
   * 
   * @param error the error
   * 
   * @return the localised error
   */
  public LocalisedError localise(
      final com.oracle.determinations.interview.engine.data.error.Error error) {

    String localisedMsg;
    // Errors that are already localised keep their own message. A failed lookup also falls back to
    // the raw message, so the result always has a message when the error has one.
    if (error instanceof com.oracle.determinations.interview.engine.data.error.LocalisedError) {
      localisedMsg = error.getMessage();
    } else {
      localisedMsg = getLocalisedMessage(error);
    }
    if (localisedMsg == null) {
      localisedMsg = error.getMessage();
    }
    return new LocalisedError(error, localisedMsg,
        getMessageCode(error.getClass()));
  }


  /**
   * Localise a warning for the session locale.
   * 
   * @param warning the warning
   * 
   * @return the localised warning
   */
  public LocalisedWarning localise(final Warning warning) {

    String localisedMsg;
    if (warning instanceof RuleEventWarning) {
      localisedMsg = warning.getMessage();
    } else {
      localisedMsg = getLocalisedMessage(warning);
    }
    if (localisedMsg == null) {
      localisedMsg = warning.getMessage();
    }
    return new LocalisedWarning(warning, localisedMsg,
        getMessageCode(warning.getClass()));
  }


  /**
   * Return the localised message associated with the object provided.
   * 
   * @param obj the object to be localised (typically an error or warning)
   * @return the localised message of null if none has been found
   */
  @SuppressWarnings("unchecked")
  private String getLocalisedMessage(final Object obj) {

    // Messages load once per context, on first use, and are not rebuilt by deSerialiseSession. A
    // missing messages resource for the locale throws rather than falling back to raw text.
    if (this.messages == null) {
      if (!this.iSession.useJSONInterview()) {
        final OPAExtendedProperties messageProps =
            this.iSession.getRulebase().getMessages(this.locale);
        if (messageProps == null) {
          throw new MissingResourceException("messages", this.locale);
        }
        this.messages = new HashMap<>(messageProps.size());
        final Iterator<String> itr = messageProps.getKeys();
        while (itr.hasNext()) {
          final String key = itr.next();
          this.messages.put(key, messageProps.get(key));
        }
      } else {
        // JSON interviews read "messages.<locale>.json"; for example, locale "en_US" reads
        // "messages.en_US.json".
        final JSONObject msgJSON =
            this.iSession.getRulebase().getJsonConfig("messages." + this.locale
                + ".json");
        if (msgJSON == null) {
          throw new MissingResourceException("messages", this.locale);
        }
        this.messages = new HashMap<>(msgJSON.length());
        for (final String key : msgJSON.keySet()) {
          this.messages.put(key, msgJSON.get(key));
        }
      }
    }

    // The walk goes from the object's own class up toward Object, excluding Object. The first
    // simple class name with a template wins, so a subclass without its own key reuses its
    // superclass's message.
    for (Class clazz = obj.getClass(); (clazz != null)
        && !clazz.equals(Object.class); clazz = clazz.getSuperclass()) {
      final String key = getMessageCode(clazz);
      final Object value = this.messages.get(key);
      final String template = value != null ? value.toString() : null;
      if (template != null) {
        final OPAExtendedProperties templateContext =
            new OPAExtendedProperties();
        // The template sees the localised object under both "message" and "e".
        templateContext.addProperty(MESSAGE_PROP, obj);
        templateContext.addProperty("e", obj);
        return this.servletContext.getTemplateEngine().evaluate(templateContext,
            template);
      }
    }

    logger.warn("no message key found for '" + obj.getClass()
        + "' in messages." + this.locale + ".properties");
    return null;
  }


  /**
   * Return the message code associated with the class provided.
   * 
   * @param clazz the class of objects to be localised
   * @return the corresponding message code
   */
  private String getMessageCode(final Class clazz) {

    return clazz.getSimpleName();
  }


  /**
   * Serialise the session, if session clustering is enabled.
   */
  void serialiseSession() {

    // Without clustering, serialSession is never set here. The transient interview session then
    // does not survive serialisation of this context.
    if (this.servletContext.getConfig().isSessionClusterEnabled()) {
      this.serialSession = new SerialInterviewSession(this.iSession);
    }
  }


  /**
   * Deserialise the session during load. Does nothing unless session clustering is enabled and the
   * interview session is not present.
   * 
   * @param servletContext the servlet context
   */
  void deSerialiseSession(final DSServletContext servletContext) {

    // Rebuilding happens only when clustering is on and the transient session is gone, as after
    // deserialisation. A context that still holds its session is left untouched.
    if (servletContext.getConfig().isSessionClusterEnabled()
        && this.iSession == null) {
      this.servletContext = servletContext;
      
      final InterviewRulebase rb =
          servletContext.getPolicyModelManager().getPolicyModel(
              this.rulebaseIdentifier, this.deploymentName);
      // Without serialised data, a fresh empty session replaces the lost one and every earlier
      // answer is gone.
      if (this.serialSession == null) {
        logger
            .warn("No serialisation information available - possibly due do a serialisation error. Creating new empty session...");
        this.iSession = new InterviewSession(rb, this.locale,
            servletContext.getPluginRegistry(),
            servletContext.getConfigProvider().getRuntimeConfiguration(), null,
            null);
      } else {
        this.iSession = this.serialSession.create(
            servletContext.getPluginRegistry(),
            servletContext.getConfigProvider().getRuntimeConfiguration(), rb, null);
      }
      // The mapping is transient, so it is recomputed from the rebuilt session's rulebase.
      this.mapping = AbstractAnswerService.getMapping(this.iSession.getRulebase());
      if (this.instrumentationDispatcher == null) {
        this.instrumentationDispatcher = new InstrumentationDispatcher();
      }
    }
  }
  
  @Override
  public InstrumentationDispatcher getInstrumentationDispatcher() {
    return this.instrumentationDispatcher;
  }
  
  
  /**
   * Releases the interview session. The actions call this before removing the context from the
   * servlet session.
   */
  void destroy() {    
    this.iSession.destroy();
  }

}
