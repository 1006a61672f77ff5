/*
 * Formats and writes the engine's log messages through two named Log4j loggers, one for
 * engine-wide events and one for per-session events. Callers use the single shared INSTANCE and
 * call one method per event. Each event method first checks whether its logger would accept the
 * level, then fills a message template with names read from the attribute, relationship, entity
 * instance or session it is given. The templates are shared static state, so each call clones its
 * template and formats the copy. The general error, warning and info methods skip templates and
 * pass the caller's text straight to the engine logger.
 */
package com.oracle.determinations.engine;

import java.text.MessageFormat;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Package-private and final, with one instance, so only code in this package can log through it.
 */
final class EngineLogger
{
	/**
	 * The only instance, since the constructor is private; it keeps no fields of its own, so every
	 * caller shares just the static loggers and templates.
	 */
	protected static final EngineLogger INSTANCE = new EngineLogger();
	
    /**
     * The engine logger takes session creation, missing-attribute warnings and the general error,
     * warning and info messages; the session logger below takes every other event. Their levels
     * can therefore be set apart by logger name.
     */
    private static final Logger engineLogger = LogManager.getLogger("com.oracle.determinations.engine.Engine");
	private static final Logger sessionLogger = LogManager.getLogger("com.oracle.determinations.engine.Session");
    
    /**
     * Placeholders are filled by position from the Object array each method builds, so the array
     * order must match the numbering here; for example RENAME puts the session id at {2} and the
     * old and new names at {3} and {4}.
     */
    private static final MessageFormat CREATE_SESSION_MSG = new MessageFormat("Creating new session {0}");
    private static final MessageFormat GET_ALL_QUESTIONS_ATTR_MSG = new MessageFormat("Retrieving all questions for attribute {0}, entity {1}, instance name {2}, session {3}");
    private static final MessageFormat GET_NEXT_QUESTION_ATTR_MSG = new MessageFormat("Retrieving next question for attribute {0}, entity {1}, instance name {2}, session {3}");
    private static final MessageFormat GET_DECISION_REPORT_ATTR_MSG = new MessageFormat("Retrieving decision report for attribute {0}, entity {1}, instance name {2}, session {3}");
    private static final MessageFormat GET_ALL_QUESTIONS_REL_MSG = new MessageFormat("Retrieving all questions for relationship {0}, entity {1}, instance name {2}, session {3}");
    private static final MessageFormat GET_NEXT_QUESTION_REL_MSG = new MessageFormat("Retrieving next question for relationship {0}, entity {1}, instance name {2}, session {3}");
    private static final MessageFormat GET_DECISION_REPORT_REL_MSG = new MessageFormat("Retrieving decision report for relationship {0}, entity {1}, instance name {2}, session {3}");
    private static final MessageFormat SET_USER_DATA_MSG = new MessageFormat("Setting user data for attribute {0}, entity {1}, instance name {2}, session {3}, value {4}");
    private static final MessageFormat CREATE_ENTITY_INSTANCE_MSG = new MessageFormat("Creating entity instance {0}, instance {1}, name {2}, session {3}");
    private static final MessageFormat RENAME_ENTITY_INSTANCE_MSG = new MessageFormat("Renaming entity instance {0}, instance {1}, session {2} from {3} to {4}");
    private static final MessageFormat DESTROY_ENTITY_INSTANCE_MSG = new MessageFormat("Destroying entity instance {0}, instance {1}, name {2} session {3}");
    private static final MessageFormat USER_SET_ATTRIBUTE_MSG = new MessageFormat("User setting attribute {0}, entity {1}, instance name {2}, session {3} to value {4}");
    private static final MessageFormat START_INFERENCING_MSG = new MessageFormat("Starting inferencing on session {0}");
    private static final MessageFormat ENGINE_INFER_ATTRIBUTE_MSG = new MessageFormat("Engine inferring attribute {0}, entity {1}, instance name {2}, session {3} to value {4}");
    private static final MessageFormat FIRE_INFERENCE_EVENT_MSG = new MessageFormat("Firing inferencing event {0}, on entity {1}, instance name {2}, session {3}");
    private static final MessageFormat FINISH_INFERENCING_MSG = new MessageFormat("Finishing inferencing on session {0}");
    /**
     * Used on the engine logger at WARN, unlike the session templates above, which are all written
     * at INFO.
     */
    private static final MessageFormat STXT_MISSING_ATTRIBUTE_SCREEN = new MessageFormat("STXT Warning: attribute {0} of entity {1} not found");
    
	/**
	 * Private so INSTANCE stays the only object of this class.
	 */
	private EngineLogger()
	{
	}
	
	/**
	 * Logs at INFO on the engine logger rather than the session logger, even though the event
	 * concerns a session.
	 */
	public void logSessionCreate(String sessionId) 
	{
		if (engineLogger.isInfoEnabled())
		{
			// MessageFormat objects are not synchronized, so each call formats on its own clone
			// instead of the shared static template; the clone is only made once the level check
			// passes.
			MessageFormat formatter = (MessageFormat) CREATE_SESSION_MSG.clone();
			engineLogger.info( formatter.format(new Object[] {sessionId}));
		}
	}
	
	/**
	 * Every argument is dereferenced to read names and the session id, so none may be null; a null
	 * only fails when INFO is on, because the getters run inside the level check.
	 */
	public void logGetNextQuestion(Attribute attribute, EntityInstance entityInstance) 
	{
		if (sessionLogger.isInfoEnabled())
		{
			MessageFormat formatter = (MessageFormat) GET_NEXT_QUESTION_ATTR_MSG.clone();
			sessionLogger.info( formatter.format(
					new Object[] {
							attribute.getName(),
							entityInstance.getEntity().getName(),
							entityInstance.getName(),
							entityInstance.getSession().getSessionId(),
					}));
		}
	}
	
	/**
	 * Same as the attribute form, but the relationship name fills {0}.
	 */
	public void logGetNextQuestion(Relationship relationship, EntityInstance entityInstance) 
	{
		if (sessionLogger.isInfoEnabled())
		{
			MessageFormat formatter = (MessageFormat) GET_NEXT_QUESTION_REL_MSG.clone();
			sessionLogger.info( formatter.format(
					new Object[] {
							relationship.getName(),
							entityInstance.getEntity().getName(),
							entityInstance.getName(),
							entityInstance.getSession().getSessionId(),
					}));
		}
	}
	
	/**
	 * Fills {0} to {3} with the attribute name, entity name, instance name and session id, in that
	 * order.
	 */
	public void logGetAllQuestions(Attribute attribute, EntityInstance entityInstance) 
	{
		if (sessionLogger.isInfoEnabled())
		{
			MessageFormat formatter = (MessageFormat) GET_ALL_QUESTIONS_ATTR_MSG.clone();
			sessionLogger.info( formatter.format(
					new Object[] {
							attribute.getName(),
							entityInstance.getEntity().getName(),
							entityInstance.getName(),
							entityInstance.getSession().getSessionId(),
					}));
		}
	}
	
	public void logGetAllQuestions(Relationship relationship, EntityInstance entityInstance) 
	{
		if (sessionLogger.isInfoEnabled())
		{
			MessageFormat formatter = (MessageFormat) GET_ALL_QUESTIONS_REL_MSG.clone();
			sessionLogger.info( formatter.format(
					new Object[] {
							relationship.getName(),
							entityInstance.getEntity().getName(),
							entityInstance.getName(),
							entityInstance.getSession().getSessionId(),
					}));
		}
	}
	
	public void logDecisionReport(Attribute attribute, EntityInstance entityInstance) 
	{
		if (sessionLogger.isInfoEnabled())
		{
			MessageFormat formatter = (MessageFormat) GET_DECISION_REPORT_ATTR_MSG.clone();
			sessionLogger.info( formatter.format(
					new Object[] {
							attribute.getName(),
							entityInstance.getEntity().getName(),
							entityInstance.getName(),
							entityInstance.getSession().getSessionId(),
					}));
		}
	}
	
	public void logDecisionReport(Relationship relationship, EntityInstance entityInstance) 
	{
		if (sessionLogger.isInfoEnabled())
		{
			MessageFormat formatter = (MessageFormat) GET_DECISION_REPORT_REL_MSG.clone();
			sessionLogger.info( formatter.format(
					new Object[] {
							relationship.getName(),
							entityInstance.getEntity().getName(),
							entityInstance.getName(),
							entityInstance.getSession().getSessionId(),
					}));
		}
	}
	
	/**
	 * The value is passed as an object, so MessageFormat chooses how to render it: numbers and
	 * dates use the default locale's formats, other objects their toString, and a null value
	 * prints as the text null.
	 */
	public void logSetUserData(Attribute attribute, EntityInstance entityInstance, Object value) 
	{
		if (sessionLogger.isInfoEnabled())
		{
			MessageFormat formatter = (MessageFormat) SET_USER_DATA_MSG.clone();
			sessionLogger.info( formatter.format(
					new Object[] {
							attribute.getName(),
							entityInstance.getEntity().getName(),
							entityInstance.getName(),
							entityInstance.getSession().getSessionId(),
							value,
					}));
		}
	}
	
	/**
	 * All four fields, entity name, identifier, name and session id, are read from the instance
	 * itself.
	 */
	public void logCreateEntityInstance(EntityInstance result) 
	{
		if (sessionLogger.isInfoEnabled())
		{
			MessageFormat formatter = (MessageFormat) CREATE_ENTITY_INSTANCE_MSG.clone();
			sessionLogger.info( formatter.format(
					new Object[] {
							result.getEntity().getName(),
							result.getIdentifier(),
							result.getName(),
							result.getSession().getSessionId(),
					}));
		}
	}
	
	public void logRenameEntityInstance(Session session, EntityInstance entityInstance, String oldName, String newName) 
	{
		if (sessionLogger.isInfoEnabled())
		{
			MessageFormat formatter = (MessageFormat) RENAME_ENTITY_INSTANCE_MSG.clone();
			// The array holds five elements for RENAME's five placeholders; the instance name is
			// not among them, only the old and new names passed in.
			sessionLogger.info( formatter.format(
					new Object[] {
							entityInstance.getEntity().getName(),
							entityInstance.getIdentifier(),
							entityInstance.getSession().getSessionId(),
							oldName,
							newName,
					}));
		}
	}
	
	public void logDestroyEntityInstance(EntityInstance entityInstance) 
	{
		if (sessionLogger.isInfoEnabled())
		{
			MessageFormat formatter = (MessageFormat) DESTROY_ENTITY_INSTANCE_MSG.clone();
			sessionLogger.info( formatter.format(
					new Object[] {
							entityInstance.getEntity().getName(),
							entityInstance.getIdentifier(),
							entityInstance.getName(),
							entityInstance.getSession().getSessionId(),
					}));
		}
	}
	
	/**
	 * Same fields and order as logSetUserData, written with the user-setting template.
	 */
	public void logUserSetAttribute(Attribute attribute, EntityInstance entityInstance, Object value) 
	{
		if (sessionLogger.isInfoEnabled())
		{
			MessageFormat formatter = (MessageFormat) USER_SET_ATTRIBUTE_MSG.clone();
			sessionLogger.info( formatter.format(
					new Object[] {
							attribute.getName(),
							entityInstance.getEntity().getName(),
							entityInstance.getName(),
							entityInstance.getSession().getSessionId(),
							value
					}));
		}
	}
	
	/**
	 * Takes the session directly and writes only its id at {0}.
	 */
	public void logStartInferencing(Session session) 
	{
		if (sessionLogger.isInfoEnabled())
		{
			MessageFormat formatter = (MessageFormat) START_INFERENCING_MSG.clone();
			sessionLogger.info( formatter.format(
					new Object[] {
							session.getSessionId(),
					}));
		}
	}
	
	/**
	 * Same five fields as logUserSetAttribute, but with the template for values the engine
	 * inferred.
	 */
	public void logInferredAttribute(Attribute attribute, EntityInstance entityInstance, Object value) 
	{
		if (sessionLogger.isInfoEnabled())
		{
			MessageFormat formatter = (MessageFormat) ENGINE_INFER_ATTRIBUTE_MSG.clone();
			sessionLogger.info( formatter.format(
					new Object[] {
							attribute.getName(),
							entityInstance.getEntity().getName(),
							entityInstance.getName(),
							entityInstance.getSession().getSessionId(),
							value
					}));
		}
	}
	
	/**
	 * The event name is written exactly as given at {0}, ahead of the entity and instance names.
	 */
	public void logInferencingEvent(String eventName, EntityInstance entityInstance) 
	{
		if (sessionLogger.isInfoEnabled())
		{
			MessageFormat formatter = (MessageFormat) FIRE_INFERENCE_EVENT_MSG.clone();
			sessionLogger.info( formatter.format(
					new Object[] {
							eventName,
							entityInstance.getEntity().getName(),
							entityInstance.getName(),
							entityInstance.getSession().getSessionId(),
					}));
		}
	}
	
	public void logEndInferencing(Session session) 
	{
		if (sessionLogger.isInfoEnabled())
		{
			MessageFormat formatter = (MessageFormat) FINISH_INFERENCING_MSG.clone();
			sessionLogger.info( formatter.format(
					new Object[] {
							session.getSessionId(),
					}));
		}
	}
	
	/**
	 * Records an attribute name that could not be found on an entity; the name fills {0} and the
	 * entity name {1}.
	 */
	public void logSTXTLoaderMissingAttribute(Entity entity, String attributeName)
	{
		// Only a check before formatting; the warn call below would apply the same level itself.
		if (engineLogger.isEnabled(Level.WARN))
		{
			MessageFormat formatter = (MessageFormat) STXT_MISSING_ATTRIBUTE_SCREEN.clone();
			engineLogger.warn( formatter.format(
					new Object[] {
							attributeName,
							entity.getName(),
					}));
		}
	}
	
	/**
	 * Writes the message as given, with no template and no clone.
	 */
	public void logError(String message) 
	{
		if (engineLogger.isEnabled(Level.ERROR))
		{
			engineLogger.error(message);
		}		
	}
	
	/**
	 * The throwable goes to Log4j along with the message, so its stack trace is recorded at ERROR.
	 */
	public void logError(String message, Throwable t)
	{
		if (engineLogger.isEnabled(Level.ERROR))
		{
			engineLogger.error(message, t);
		}
	}

    /**
     * Same as logError, but at WARN.
     */
    public void logWarning(String message)
    {
		if (engineLogger.isEnabled(Level.WARN))
		{
			engineLogger.warn(message);
		}
    }

	public void logWarning(String message, Throwable t)
	{
		if (engineLogger.isEnabled(Level.WARN))
		{
			engineLogger.warn(message, t);
		}		
	}
	
	/**
	 * Writes caller text on the engine logger, unlike the INFO event messages, which go to the
	 * session logger.
	 */
	public void logInfo(String message)
	{
		if (engineLogger.isEnabled(Level.INFO))
		{
			engineLogger.info(message);
		}		
	}
	
	public void logAttributeValueReset(EntityInstance entityInstance, Attribute attribute, Object value)
	{
		
	}

	@Override
	public String toString() {
		// Returns a fixed label rather than any logger name or level.
		return "Log4JLogger";
	}
}
