/*
 * Writes engine and session events to Log4J as formatted text, as the implementation that
 * EngineLoggingManager.setLogging(true) installs in place of the null logger. Events fall into two
 * categories. Session lifecycle, screen lookups, loader warnings and module conflicts go to the
 * engine category. Question, decision-report, data, relationship, entity-instance and inferencing
 * events go to the session category. Every method follows the same steps: check that the target
 * level is enabled, clone a shared MessageFormat template, fill its numbered placeholders from an
 * Object array, and emit the text. The only instance is built when the class loads, through the
 * private constructor.
 */
package com.oracle.determinations.engine.local;

import java.text.MessageFormat;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * -----------------------------------------------------------------------------------------
 * Define logging classes that implement the EngineLogger methods. This
 * class in particular will implement the EngineLogger methods and utilize Log4J to log
 * engine and session events. This class is a singleton class, only one instance
 * throughout the lifetime of the application.
 * -----------------------------------------------------------------------------------------
 */
public final class EngineLog4jLogger implements EngineLogger {

    /**
     * The Singleton EngineLog4jLogger instance
     */
    protected static final EngineLog4jLogger INSTANCE = new EngineLog4jLogger();

    /**
     * Instantiating Loggers to be later used by the EngineLogger instance
     */
    private static final Logger engineLogger = Logger.getLogger("com.oracle.determinations.engine.Engine");
    /**
     * A separate category for per-session traffic lets Log4J configuration set its level apart
     * from the engine category. For example, loader warnings can stay on while the busy session
     * INFO messages are turned off.
     */
    private static final Logger sessionLogger = Logger.getLogger("com.oracle.determinations.engine.Session");

    /**
     * Static member variables containing the log messages to be used
     */
    private static final MessageFormat CREATE_SESSION_MSG =
        new MessageFormat("Creating new session {0}");
    /**
     * Each template is shared by all callers and never formatted directly. Methods clone it first,
     * so the placeholder numbers here must match the order of the arrays built in the matching
     * method.
     */
    private static final MessageFormat DESTROY_SESSION_MSG =
        new MessageFormat("Destroying session {0}");

    /**
     * The six attribute and relationship query templates use the same argument order: item name,
     * entity name, instance name, session id. This lets their methods build identical arrays.
     */
    private static final MessageFormat GET_ALL_QUESTIONS_ATTR_MSG =
        new MessageFormat("Retrieving all questions for attribute {0}, "
            + "entity {1}, instance name {2}, session {3}");
    private static final MessageFormat GET_NEXT_QUESTION_ATTR_MSG =
        new MessageFormat("Retrieving next question for attribute {0}, "
            + "entity {1}, instance name {2}, session {3}");
    private static final MessageFormat GET_DECISION_REPORT_ATTR_MSG =
        new MessageFormat("Retrieving decision report for attribute {0}, "
            + "entity {1}, instance name {2}, session {3}");
    private static final MessageFormat GET_ALL_QUESTIONS_REL_MSG =
        new MessageFormat("Retrieving all questions for relationship {0}, "
            + "entity {1}, instance name {2}, session {3}");
    private static final MessageFormat GET_NEXT_QUESTION_REL_MSG =
        new MessageFormat("Retrieving next question for relationship {0}, "
            + "entity {1}, instance name {2}, session {3}");
    private static final MessageFormat GET_DECISION_REPORT_REL_MSG =
        new MessageFormat("Retrieving decision report for relationship {0}, "
            + "entity {1}, instance name {2}, session {3}");
    /**
     * Placeholder {4} receives the raw value object. MessageFormat renders a Number with the
     * default locale's number format and other objects with toString, so in an English locale a
     * Double 1234.5 prints as "1,234.5" and a null prints as "null".
     */
    private static final MessageFormat SET_USER_DATA_MSG =
        new MessageFormat("Setting user data for attribute {0}, entity {1}, instance name {2}, session "
            + "{3}, value {4}");
    /**
     * Seven placeholders. {4} and {5} are not single objects but comma-joined instance names that
     * logSetRelationshipPartialKnowledge builds from its two lists before formatting.
     */
    private static final MessageFormat SET_RELATIONSHIP_PARTIAL_KNOWLEDGE_INSTANCES_MSG =
        new MessageFormat("Setting partial knowledge for relationship instance {0}, source entity {1}, "
            + "instance name {2} to target entity {3}, member instance names {4}, not member instance "
            + "names {5}, session {6}");
    /**
     * {4} is the comma-joined target name list. When the list is empty the text reads "instance
     * names , session" followed by the id.
     */
    private static final MessageFormat SET_RELATIONSHIP_INSTANCES_MSG =
        new MessageFormat("Setting relationship instance {0}, source entity {1}, instance name {2} to target "
            + "entity {3} instance names {4}, session {5}");
    /**
     * No target entity appears here, because this is logged when the relationship is made unknown
     * and there are no targets to report.
     */
    private static final MessageFormat SET_RELATIONSHIP_UNKNOWN_MSG =
        new MessageFormat("Setting relationship instance {0}, source entity {1}, instance name {2} to unknown, "
            + "session {3}");
    /**
     * Names the target entity type but no target instances. logEngineModifyRelationship passes
     * only the relationship and source.
     */
    private static final MessageFormat ENGINE_MODIFY_RELATIONSHIP_MSG =
        new MessageFormat("Engine modifying relationship instance {0}, source entity {1}, instance "
            + "name {2} to target entity {3}, session {4}");
    /**
     * Four placeholders, matching the array in logEngineDestroyRelationship, which omits any
     * target.
     */
    private static final MessageFormat ENGINE_DESTROY_RELATIONSHIP_MSG =
        new MessageFormat("Engine destroying relationship instance {0}, source entity {1}, instance name {2}, "
            + "session {3}");
    /**
     * {1} is filled with an Integer identifier, which MessageFormat formats as a number with
     * grouping. An identifier of 1234 prints as "1,234" in an English locale, not "1234".
     */
    private static final MessageFormat CREATE_ENTITY_INSTANCE_MSG =
        new MessageFormat("Creating entity instance {0}, instance {1}, name {2}, session {3}");
    /**
     * The argument order differs from the other instance templates: session id is {2}, and the old
     * and new names come last as {3} and {4}.
     */
    private static final MessageFormat RENAME_ENTITY_INSTANCE_MSG =
        new MessageFormat("Renaming entity instance {0}, instance {1}, session {2} from {3} to {4}");
    /**
     * Same argument order as the create template, so the two methods build matching arrays.
     */
    private static final MessageFormat DESTROY_ENTITY_INSTANCE_MSG =
        new MessageFormat("Destroying entity instance {0}, instance {1}, name {2} session {3}");
    /**
     * Same shape as SET_USER_DATA_MSG with different wording; logUserSetAttribute fills both the
     * same way.
     */
    private static final MessageFormat USER_SET_ATTRIBUTE_MSG =
        new MessageFormat("User setting attribute {0}, entity {1}, instance name {2}, session {3} to value {4}");
    /**
     * Takes only the session id; inferencing start and finish are logged per session, not per
     * entity instance.
     */
    private static final MessageFormat START_INFERENCING_MSG =
        new MessageFormat("Starting inferencing on session {0}");
    /**
     * Filled by logInferredAttribute with the inferred value as {4}, formatted like the user-data
     * value.
     */
    private static final MessageFormat ENGINE_INFER_ATTRIBUTE_MSG =
        new MessageFormat("Engine inferring attribute {0}, entity {1}, instance name {2}, session {3} to value {4}");
    /**
     * {0} is the event name string passed straight through from logInferencingEvent.
     */
    private static final MessageFormat FIRE_INFERENCE_EVENT_MSG =
        new MessageFormat("Firing inferencing event {0}, on entity {1}, instance name {2}, session {3}");
    /**
     * Paired with START_INFERENCING_MSG. Together they bracket the inferred-attribute and event
     * messages for one session in the log.
     */
    private static final MessageFormat FINISH_INFERENCING_MSG =
        new MessageFormat("Finishing inferencing on session {0}");
    /**
     * No instance or session placeholders. Screen lookups are logged from the attribute's own
     * entity, not from a session.
     */
    private static final MessageFormat GET_SCREEN_FOR_ATTRIBUTE =
        new MessageFormat("Getting screen for attribute {0}, entity {1}");
    /**
     * {1} is filled from the relationship's source entity.
     */
    private static final MessageFormat GET_SCREEN_FOR_RELATIONSHIP =
        new MessageFormat("Getting screen for relationship {0}, source entity {1}");
    /**
     * Logged at WARN. {0} is the attribute name the loader asked for and {1} the entity it
     * searched.
     */
    private static final MessageFormat STXT_MISSING_ATTRIBUTE_SCREEN =
        new MessageFormat("STXT Warning: attribute {0} of entity {1} not found");
    /**
     * Same argument order as the STXT warning, under a different prefix, so the two loaders can be
     * told apart in the log.
     */
    private static final MessageFormat EXS_MISSING_ATTRIBUTE_ENTITY =
        new MessageFormat("EXS Warning: attribute {0} of entity {1} not found");
    /**
     * {0} is the relationship name and {1} the owning entity's name.
     */
    private static final MessageFormat EXS_MISSING_RELATIONSHIP_ENTITY =
        new MessageFormat("EXS Warning: relationship {0} of entity {1} not found");
    /**
     * Only the unknown entity name is available, so the template takes a single argument.
     */
    private static final MessageFormat EXS_MISSING_ENTITY =
        new MessageFormat("EXS Warning: Unknown entity: {0}");
    // Module Loading
    private static final MessageFormat MOD_CONFLICTING_ATTRIBUTE =
        new MessageFormat("Both module \'\'{0}\'\' and \'\'{1}\'\' contain a source definition of attribute "
            + "\'\'{2}\'\'. Using definition in \'\'{3}\'\'.");
    /**
     * In MessageFormat a lone single quote starts a quoted section that would stop {0} being
     * replaced. Each doubled quote here yields one literal quote, so the output reads 'modA' with
     * the module name in quotes.
     */
    private static final MessageFormat MOD_CONFLICTING_ENTITY =
        new MessageFormat("Both module \'\'{0}\'\' and \'\'{1}\'\' contain a source definition of entity "
            + "\'\'{2}\'\'. Using definition in \'\'{3}\'\'.");
    /**
     * Same four-argument layout as the attribute and entity conflict templates. {3} repeats
     * whichever module's definition was kept.
     */
    private static final MessageFormat MOD_CONFLICTING_RELATIONSHIP =
        new MessageFormat("Both module \'\'{0}\'\' and \'\'{1}\'\' contain a source definition of relationship "
            + "\'\'{2}\'\'. Using definition in \'\'{3}\'\'.");

    /**
     * Constructor for the Singleton class that has been instantiated
     *
     */
    private EngineLog4jLogger() {

        // should only be instantiated once (when INSTANCE is initialized)
    }

    /**
     * Override of the isLogging() method defined in EngineLogger
     *
     * @return always {@code true}
     */
    @Override
    public boolean isLogging() {

        // Reports true regardless of Log4J levels, so a caller that checks this still reaches the
        // methods below, which apply their own level checks. EngineLoggingManager.isLogging
        // instead compares which instance is installed.
        return true;
    }

    /**
     * Logging message waterfall for logSessionCreate
     *
     * @param sessionId
     */
    @Override
    public void logSessionCreate(String sessionId) {

        // Skips cloning and formatting entirely when INFO is off for the engine category, so a
        // disabled logger costs only this check.
        if (engineLogger.isInfoEnabled()) {
            // MessageFormat instances are not synchronized. Cloning gives this call a private
            // copy, so concurrent sessions formatting the same shared template cannot interfere.
            MessageFormat formatter =
                (MessageFormat)(CREATE_SESSION_MSG.clone());
            // The single-element array fills {0}; a null sessionId prints as the text "null"
            // instead of failing.
            engineLogger.info(formatter.format(new Object[] { sessionId })
                );
        }
    }

    /**
     * Logging message waterfall for logSessionDestroy
     *
     * @param sessionId
     */
    @Override
    public void logSessionDestroy(String sessionId) {

        // Session destruction is logged to the engine category, like creation, not to the session
        // category used by the per-session events.
        if (engineLogger.isInfoEnabled()) {
            MessageFormat formatter =
                (MessageFormat)(DESTROY_SESSION_MSG.clone());
            engineLogger.info(formatter.format(new Object[] { sessionId })
                );
        }
    }

    /**
     * Logging message waterfall for logGetNextQuestion for a LocalAttribute object
     *
     * @param attr
     * @param ei
     */
    @Override
    public void logGetNextQuestion(LocalAttribute attr, LocalEntityInstance ei) {

        // Uses the session category. All getters below run only inside this check, so a null
        // entity or session on ei throws NullPointerException only while INFO logging is enabled.
        if (sessionLogger.isInfoEnabled()) {
            MessageFormat formatter =
                (MessageFormat)(GET_NEXT_QUESTION_ATTR_MSG.clone());
            // The array follows the template order: attribute name, entity type name, instance
            // name, then the id of the session that owns the instance.
            sessionLogger.info(formatter.format(new Object[] { attr.getName(),
                                                               ei.getEntity().getName(),
                                                               ei.getName(),
                                                               ei.getSession().getSessionId() })
                );
        }
    }

    /**
     * Logging message waterfall for logGetNextQuestion for a LocalRelationship object
     *
     * @param rel
     * @param ei
     */
    @Override
    public void logGetNextQuestion(LocalRelationship rel, LocalEntityInstance ei) {

        // Relationship variant of the next-question log. Overloading on the parameter type picks
        // the template.
        if (sessionLogger.isInfoEnabled()) {
            MessageFormat formatter =
                (MessageFormat)(GET_NEXT_QUESTION_REL_MSG.clone());
            // Only the first argument differs from the attribute variant: the relationship's own
            // name fills {0}.
            sessionLogger.info(formatter.format(new Object[] { rel.getName(),
                                                               ei.getEntity().getName(),
                                                               ei.getName(),
                                                               ei.getSession().getSessionId() })
                );
        }
    }

    /**
     * Logging message waterfall for logGetallQuestions for a LocalAttribute object
     *
     * @param attr
     * @param ei
     */
    @Override
    public void logGetAllQuestions(LocalAttribute attr, LocalEntityInstance ei) {

        // Same guard and clone pattern; only the template differs from logGetNextQuestion.
        if (sessionLogger.isInfoEnabled()) {
            MessageFormat formatter =
                (MessageFormat)(GET_ALL_QUESTIONS_ATTR_MSG.clone());
            // Argument order matches GET_ALL_QUESTIONS_ATTR_MSG placeholder by placeholder.
            sessionLogger.info(formatter.format(new Object[] { attr.getName(),
                                                               ei.getEntity().getName(),
                                                               ei.getName(),
                                                               ei.getSession().getSessionId() }
            ));

        }
    }

    /**
     * Logging message waterfall for logGetAllQuestions for a LocalRelationship object
     *
     * @param rel
     * @param ei
     */
    @Override
    public void logGetAllQuestions(LocalRelationship rel, LocalEntityInstance ei) {

        // Relationship counterpart of the all-questions log.
        if (sessionLogger.isInfoEnabled()) {
            MessageFormat formatter =
                (MessageFormat)(GET_ALL_QUESTIONS_REL_MSG.clone());
            // The session id still comes from the entity instance, not from the relationship.
            sessionLogger.info(formatter.format(new Object[] { rel.getName(),
                                                               ei.getEntity().getName(),
                                                               ei.getName(),
                                                               ei.getSession().getSessionId() }
            ));
        }
    }

    /**
     * Logging message waterfall for logDecisionReport for a LocalAttribute object
     *
     * @param attr
     * @param ei
     *
     */
    public void logDecisionReport(LocalAttribute attr, LocalEntityInstance ei) {

        // Decision-report requests are logged per session, at INFO.
        if (sessionLogger.isInfoEnabled()) {
            MessageFormat formatter =
                (MessageFormat)(GET_DECISION_REPORT_ATTR_MSG.clone());
            // Same four-value layout as the question logs.
            sessionLogger.info(formatter.format(new Object[] { attr.getName(),
                                                               ei.getEntity().getName(),
                                                               ei.getName(),
                                                               ei.getSession().getSessionId() }
            ));
        }
    }

    /**
     * Logging message waterfall for logDecisionReport for a LocalRelationship object
     *
     * @param rel
     * @param ei
     */
    public void logDecisionReport(LocalRelationship rel, LocalEntityInstance ei) {

        // Relationship decision-report variant, using the _REL_ template.
        if (sessionLogger.isInfoEnabled()) {
            MessageFormat formatter =
                (MessageFormat)(GET_DECISION_REPORT_REL_MSG.clone());
            // {0} gets the relationship name; the rest matches the attribute variant.
            sessionLogger.info(formatter.format(new Object[] { rel.getName(),
                                                               ei.getEntity().getName(),
                                                               ei.getName(),
                                                               ei.getSession().getSessionId() }
            ));
        }
    }

    /**
     * Logging message waterfall for logSetUserData
     *
     * @param attr
     * @param ei
     * @param value
     */
    @Override
    public void logSetUserData(LocalAttribute attr, LocalEntityInstance ei,
                               Object value) {

        // Guard so that value.toString or number formatting runs only when the message will be
        // written.
        if (sessionLogger.isInfoEnabled()) {
            MessageFormat formatter =
                (MessageFormat)(SET_USER_DATA_MSG.clone());
            // The fifth element supplies {4}; value is passed as an Object so MessageFormat
            // chooses how to render it.
            sessionLogger.info(formatter.format(new Object[] { attr.getName(),
                                                               ei.getEntity().getName(),
                                                               ei.getName(),
                                                               ei.getSession().getSessionId(),
                                                               value }
            ));
        }
    }

    /**
     * Logging message waterfall for logSetRelationship
     *
     * @param relationship
     * @param source
     * @param targets
     */
    @Override
    public void logSetRelationship(LocalRelationship relationship, LocalEntityInstance source,
                                   List targets) {

        // Joining the target names happens inside the guard, so the loop is skipped when INFO is
        // off.
        if (sessionLogger.isInfoEnabled()) {
            // Collects target instance names in list order.
            StringBuffer buffer = new StringBuffer();
            // The index loop uses size and get on the raw List.
            for (int i = 0; i < targets.size(); i++) {
                // Every element must be a LocalEntityInstance; any other element type throws
                // ClassCastException here.
                LocalEntityInstance target = (LocalEntityInstance)targets.get(i);
                // A separator is added before every name but the first. Targets A, B, C give "A,
                // B, C" with no leading or trailing comma, and an empty list gives an empty
                // string.
                if (i > 0) {
                    buffer.append(", ");
                }
                buffer.append(target.getName());
            }
            // Cloned after the buffer is built, so a cast failure in the loop leaves nothing
            // half-formatted.
            MessageFormat formatter =
                (MessageFormat)(SET_RELATIONSHIP_INSTANCES_MSG.clone());
            // The source and target entity types come from the relationship definition, the
            // instance name and session from the source instance. The joined names fill {4}.
            sessionLogger.info(formatter.format(new Object[] { relationship.getName(),
                                                               relationship.getSourceEntity().getName(),
                                                               source.getName(),
                                                               relationship.getTargetEntity().getName(),
                                                               buffer.toString(),
                                                               source.getSession().getSessionId() }
            ));
        }
    }

    /**
     * Logging message waterfall for logSetRelationshipPartialKnowledge
     *
     * @param relationship
     * @param source
     * @param targets
     * @param notTargets
     */
    public void logSetRelationshipPartialKnowledge(LocalRelationship
                                                   relationship,
                                                   LocalEntityInstance
                                                   source, List targets,
                                                   List notTargets) {

        // Both name lists are joined only when the message will actually be logged.
        if (sessionLogger.isInfoEnabled()) {
            // Names known to be members of the relationship.
            StringBuffer targetsBuffer = new StringBuffer();
            // Names known not to be members, kept apart so the two sets appear in separate
            // placeholders.
            StringBuffer notTargetsBuffer = new StringBuffer();
            // Same joining as logSetRelationship. Targets [X] give "X".
            for (int i = 0; i < targets.size(); i++) {
                LocalEntityInstance target = (LocalEntityInstance)targets.get(i);
                if (i > 0) {
                    targetsBuffer.append(", ");
                }
                targetsBuffer.append(target.getName());
            }
            // Second pass over the not-member list. Either list may be empty and yields an empty
            // string.
            for (int i = 0; i < notTargets.size(); i++) {
                LocalEntityInstance notTarget =
                    (LocalEntityInstance)notTargets.get(i);
                if (i > 0) {
                    notTargetsBuffer.append(", ");
                }
                notTargetsBuffer.append(notTarget.getName());
            }
            // Seven-argument template; the array below has seven entries in matching order.
            MessageFormat formatter =
                (MessageFormat)(SET_RELATIONSHIP_PARTIAL_KNOWLEDGE_INSTANCES_MSG.clone());
            // {4} gets the member names and {5} the not-member names; swapping these two entries
            // would silently mislabel them in the log.
            sessionLogger.info(formatter.format(new Object[] { relationship.getName(),
                                                               relationship.getSourceEntity().getName(),
                                                               source.getName(),
                                                               relationship.getTargetEntity().getName(),
                                                               targetsBuffer.toString(),
                                                               notTargetsBuffer.toString(),
                                                               source.getSession().getSessionId() }
            ));
        }
    }

    /**
     * Logging message waterfall for logUnsetRelationship
     *
     * @param relationship
     * @param source
     */
    @Override
    public void logUnsetRelationship(LocalRelationship relationship,
                                     LocalEntityInstance source) {

        // Logged when a relationship becomes unknown, so no targets are read or joined.
        if (sessionLogger.isInfoEnabled()) {
            MessageFormat formatter =
                (MessageFormat)(SET_RELATIONSHIP_UNKNOWN_MSG.clone());
            // Four entries matching SET_RELATIONSHIP_UNKNOWN_MSG; the session id comes last as
            // {3}.
            sessionLogger.info(formatter.format(new Object[] { relationship.getName(),
                                                               relationship.getSourceEntity().getName(),
                                                               source.getName(),
                                                               source.getSession().getSessionId() }
            ));
        }
    }

    /**
     * Logging message waterfall for logCreateEntityInstance
     *
     * @param ei
     */
    @Override
    public void logCreateEntityInstance(LocalEntityInstance ei) {

        // Entity-instance creation is a session-category event.
        if (sessionLogger.isInfoEnabled()) {
            MessageFormat formatter =
                (MessageFormat)(CREATE_ENTITY_INSTANCE_MSG.clone());
            // The int identifier is boxed into an Integer so it can fill {1}, and MessageFormat
            // then formats it as a number.
            sessionLogger.info(formatter.format(new Object[] { ei.getEntity().getName(),
                                                               new Integer(ei.getIdentifier()),
                                                               ei.getName(),
                                                               ei.getSession().getSessionId() }
            ));
        }
    }

    /**
     * Logging message waterfall for logRenameEntityInstance
     *
     * @param session
     * @param ei
     * @param oldName
     * @param newName
     */
    @Override
    public void logRenameEntityInstance(LocalSession session, LocalEntityInstance ei,
                                        String oldName, String newName) {

        // Rename events use the same guard and clone pattern as the others.
        if (sessionLogger.isInfoEnabled()) {
            MessageFormat formatter =
                (MessageFormat)(RENAME_ENTITY_INSTANCE_MSG.clone());
            // The order follows RENAME_ENTITY_INSTANCE_MSG: entity, identifier, session id, then
            // the old and new names as {3} and {4}. The session id is read from ei.
            sessionLogger.info(formatter.format(new Object[] { ei.getEntity().getName(),
                                                               new Integer(ei.getIdentifier()),
                                                               ei.getSession().getSessionId(),
                                                               oldName,
                                                               newName }
            ));
        }
    }

    /**
     * Logging message waterfall for logDestroyEntityInstance
     *
     * @param ei
     */
    @Override
    public void logDestroyEntityInstance(LocalEntityInstance ei) {

        // Destruction is logged with the instance's current name, so a rename logged earlier
        // explains any change of name.
        if (sessionLogger.isInfoEnabled()) {
            MessageFormat formatter =
                (MessageFormat)(DESTROY_ENTITY_INSTANCE_MSG.clone());
            // Same array layout as logCreateEntityInstance, so creation and destruction lines for
            // one instance match up.
            sessionLogger.info(formatter.format(new Object[] { ei.getEntity().getName(),
                                                               new Integer(ei.getIdentifier()),
                                                               ei.getName(),
                                                               ei.getSession().getSessionId() }
            ));
        }
    }

    /**
     * Logging message waterfall for logEngineModifyRelationship
     *
     * @param relationship
     * @param source
     *
     */
    @Override
    public void logEngineModifyRelationship(LocalRelationship relationship,
                                            LocalEntityInstance source) {

        // Logged when the engine, not the user, changes a relationship instance.
        if (sessionLogger.isInfoEnabled()) {
            MessageFormat formatter =
                (MessageFormat)(ENGINE_MODIFY_RELATIONSHIP_MSG.clone());
            // Five entries: relationship, source entity type, source instance name, target entity
            // type, session id.
            sessionLogger.info(formatter.format(new Object[] { relationship.getName(),
                                                               relationship.getSourceEntity().getName(),
                                                               source.getName(),
                                                               relationship.getTargetEntity().getName(),
                                                               source.getSession().getSessionId() }
            ));
        }
    }

    /**
     * Logging message waterfall for logEngineDestroyRelationship
     *
     * @param relationship
     * @param source
     */
    @Override
    public void logEngineDestroyRelationship(LocalRelationship relationship,
                                             LocalEntityInstance source) {

        // Counterpart to the modify log, for relationship instances the engine removes.
        if (sessionLogger.isInfoEnabled()) {
            MessageFormat formatter =
                (MessageFormat)(ENGINE_DESTROY_RELATIONSHIP_MSG.clone());
            // Four entries, with no target entity.
            sessionLogger.info(formatter.format(new Object[] { relationship.getName(),
                                                               relationship.getSourceEntity().getName(),
                                                               source.getName(),
                                                               source.getSession().getSessionId() }
            ));
        }
    }

    /**
     * Logging message waterfall for logUserSetAttribute
     *
     * @param attr
     * @param ei
     * @param value
     */
    @Override
    public void logUserSetAttribute(LocalAttribute attr, LocalEntityInstance ei,
                                    Object value) {

        // User-initiated attribute change, logged at INFO on the session category.
        if (sessionLogger.isInfoEnabled()) {
            MessageFormat formatter =
                (MessageFormat)(USER_SET_ATTRIBUTE_MSG.clone());
            // The value object fills {4} after the session id fills {3}.
            sessionLogger.info(formatter.format(new Object[] { attr.getName(),
                                                               ei.getEntity().getName(),
                                                               ei.getName(),
                                                               ei.getSession().getSessionId(),
                                                               value }
            ));
        }
    }

    /**
     * Logging message waterfall for logStartInferencing
     *
     * @param session
     */
    @Override
    public void logStartInferencing(LocalSession session) {

        // The session is passed directly, since there is no entity instance to take it from.
        if (sessionLogger.isInfoEnabled()) {
            MessageFormat formatter =
                (MessageFormat)(START_INFERENCING_MSG.clone());
            // Only the session id is formatted.
            sessionLogger.info(formatter.format(new Object[] { session.getSessionId() }
            ));
        }
    }

    /**
     * Logging message waterfall for logInferredAttribute
     *
     * @param attr
     * @param ei
     * @param value
     */
    @Override
    public void logInferredAttribute(LocalAttribute attr,
                                     LocalEntityInstance ei, Object value) {

        // Written during inferencing, so with INFO on one line appears per inferred value.
        if (sessionLogger.isInfoEnabled()) {
            MessageFormat formatter =
                (MessageFormat)(ENGINE_INFER_ATTRIBUTE_MSG.clone());
            // Same layout as the user-set message, letting inferred and user-supplied values be
            // compared in the log.
            sessionLogger.info(formatter.format(new Object[] { attr.getName(),
                                                               ei.getEntity().getName(),
                                                               ei.getName(),
                                                               ei.getSession().getSessionId(),
                                                               value }
            ));
        }
    }

    /**
     * Logging message waterfall for logInferencingEvent
     *
     * @param name
     * @param ei
     *
     */
    @Override
    public void logInferencingEvent(String name, LocalEntityInstance ei) {

        // The event name is a plain string supplied by the caller.
        if (sessionLogger.isInfoEnabled()) {
            MessageFormat formatter =
                (MessageFormat)(FIRE_INFERENCE_EVENT_MSG.clone());
            // name fills {0} unchanged; a null name prints as "null".
            sessionLogger.info(formatter.format(new Object[] { name,
                                                               ei.getEntity().getName(),
                                                               ei.getName(),
                                                               ei.getSession().getSessionId() }
            ));
        }
    }

    /**
     * Logging message waterfall for logEndInferencing
     *
     * @param session
     */
    @Override
    public void logEndInferencing(LocalSession session) {

        // Closes the bracket opened by logStartInferencing for the same session.
        if (sessionLogger.isInfoEnabled()) {
            MessageFormat formatter =
                (MessageFormat)(FINISH_INFERENCING_MSG.clone());
            // Single argument, matching FINISH_INFERENCING_MSG.
            sessionLogger.info(formatter.format(new Object[] { session.getSessionId() }
            ));
        }
    }

    /**
         * Logging message waterfall for logGetQuestionScreen for a LocalAttribute object
         *
         * @param attr
         */
        @Override
        public void logGetQuestionScreen(LocalAttribute attr) {

            // Screen lookups go to the engine category, not the session one.
            if (engineLogger.isInfoEnabled()) {
                MessageFormat formatter =
                    (MessageFormat)(GET_SCREEN_FOR_ATTRIBUTE.clone());
                // The entity name comes from the attribute itself, so no instance or session is
                // needed.
                engineLogger.info(formatter.format(new Object[] { attr.getName(),
                                                                  attr.getEntity().getName() }
                ));
            }
        }

        /**
         * Logging message waterfall for logGetQuestionScreen for a LocalRelationship object
         *
         * @param relationship
         */
        @Override
        public void logGetQuestionScreen(LocalRelationship relationship) {

            // Relationship screen lookup, also on the engine category.
            if (engineLogger.isInfoEnabled()) {
                MessageFormat formatter =
                    (MessageFormat)(GET_SCREEN_FOR_RELATIONSHIP.clone());
                // {1} is the relationship's source entity name.
                engineLogger.info(formatter.format(new Object[] { relationship.getName(),
                                                                  relationship.getSourceEntity().getName() }
                ));
            }
        }
    

    /**
     * Logging message waterfall for logSTXTLoaderMissingAttribute
     *
     * @param attrName
     * @param entity
     */
    @Override
    public void logSTXTLoaderMissingAttribute(LocalEntity entity,
                                              String attrName) {

        // Log4J 1.x Logger has no isWarnEnabled, so the WARN check uses isEnabledFor with
        // Level.WARN.
        if (engineLogger.isEnabledFor(Level.WARN)) {
            MessageFormat formatter =
                (MessageFormat)(STXT_MISSING_ATTRIBUTE_SCREEN.clone());
            // The argument order is the reverse of the parameter order: attrName fills {0} and the
            // entity name fills {1}.
            engineLogger.warn(formatter.format(new Object[] { attrName,
                                                              entity.getName() }
            ));
        }
    }

    /**
     * Logging message waterfall for logEXSLoaderMissingAttribute
     *
     * @param attrName
     * @param entity
     */
    @Override
    public void logEXSLoaderMissingAttribute(LocalEntity entity,
                                             String attrName) {

        // WARN-level check, the same as for the STXT loader warning.
        if (engineLogger.isEnabledFor(Level.WARN)) {
            MessageFormat formatter =
                (MessageFormat)(EXS_MISSING_ATTRIBUTE_ENTITY.clone());
            // Again the name comes first and the entity second, matching the template.
            engineLogger.warn(formatter.format(new Object[] { attrName,
                                                              entity.getName() }
            ));
        }
    }

    /**
     * Logging message waterfall for logEXSLoaderMissingRelationship
     *
     * @param relName
     * @param entity
     */
    @Override
    public void logEXSLoaderMissingRelationship(LocalEntity entity,
                                                String relName) {
        // Missing-relationship warning, checked at WARN.
        if (engineLogger.isEnabledFor(Level.WARN)) {
            MessageFormat formatter =
                (MessageFormat)(EXS_MISSING_RELATIONSHIP_ENTITY.clone());
            // relName fills {0} and the entity's name fills {1}.
            engineLogger.warn(formatter.format(new Object[] { relName,
                                                              entity.getName() }
            ));
        }
    }

    /**
     * Logging message waterfall for logEXSLoaderMissingEntity
     *
     * @param entityName
     */
    @Override
    public void logEXSLoaderMissingEntity(String entityName) {

        // Only a name string is available for an entity the loader could not resolve.
        if (engineLogger.isEnabledFor(Level.WARN)) {
            MessageFormat formatter =
                (MessageFormat)(EXS_MISSING_ENTITY.clone());
            // The name is formatted as given; a null prints as "null".
            engineLogger.warn(formatter.format(new Object[] { entityName }
            ));
        }
    }

    /**
     * Logging message waterfall for logConflictingModuleAttributes
     *
     * @param module1Name
     * @param module2Name
     * @param attributeName
     * @param tiebreakModule
     */
    public void logConflictingModuleAttributes(String module1Name,
                                               String module2Name,
                                               String attributeName,
                                               String tiebreakModule) {

        // Module conflicts are warnings on the engine category, so they stay visible when INFO is
        // off.
        if (engineLogger.isEnabledFor(Level.WARN)) {
            MessageFormat formatter =
                (MessageFormat)(MOD_CONFLICTING_ATTRIBUTE.clone());
            // Arguments map one-to-one onto {0} to {3}. The class only reports tiebreakModule as
            // the module whose definition is used; it does not choose it.
            engineLogger.warn(formatter.format(new Object[] { module1Name,
                                                              module2Name,
                                                              attributeName,
                                                              tiebreakModule }
            ));
        }
    }

    /**
     * Logging message waterfall for logConflictingModuleEntities
     *
     * @param module1Name
     * @param module2Name
     * @param entityName
     * @param tiebreakModule
     */
    public void logConflictingModuleEntities(String module1Name,
                                             String module2Name,
                                             String entityName,
                                             String tiebreakModule) {

        // Entity conflicts use the same WARN check and four-argument layout as attribute
        // conflicts.
        if (engineLogger.isEnabledFor(Level.WARN)) {
            MessageFormat formatter =
                (MessageFormat)(MOD_CONFLICTING_ENTITY.clone());
            // entityName fills {2} inside the quoted section of MOD_CONFLICTING_ENTITY.
            engineLogger.warn(formatter.format(new Object[] { module1Name,
                                                              module2Name,
                                                              entityName,
                                                              tiebreakModule }
            ));
        }
    }

    /**
     * Logging message waterfall for logConflictingModuleRelationships
     *
     * @param module1Name
     * @param module2Name
     * @param relationshipName
     * @param tiebreakModule
     */
    public void logConflictingModuleRelationships(String module1Name,
                                                  String module2Name,
                                                  String relationshipName,
                                                  String tiebreakModule) {

        // Relationship conflicts, the last of the three module-loading warnings.
        if (engineLogger.isEnabledFor(Level.WARN)) {
            MessageFormat formatter =
                (MessageFormat)(MOD_CONFLICTING_RELATIONSHIP.clone());
            // Same order as the attribute and entity conflict arrays.
            engineLogger.warn(formatter.format(new Object[] { module1Name,
                                                              module2Name,
                                                              relationshipName,
                                                              tiebreakModule }
            ));
        }
    }

    /**
     * Method overriding Object's toString() method
     *
     * @return the logger's display name
     */
    @Override
    public String toString() {

        // A fixed display name, the same whatever the Log4J configuration or level state.
        return "Log4JLogger";
    }
}
