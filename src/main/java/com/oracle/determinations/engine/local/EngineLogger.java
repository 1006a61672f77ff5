package com.oracle.determinations.engine.local;

import java.util.List;

/**
 * -----------------------------------------------------------------------------------------
 * Interface for logging engine and session events
 * -----------------------------------------------------------------------------------------
 */
public interface EngineLogger {

    /**
     * Tells whether this logger records anything.
     *
     * @return boolean
     */
    public boolean isLogging();

    /**
     * Logs the creation of a session.
     *
     * @param sessionName
     */
    public void logSessionCreate(String sessionName);

    /**
     * Logs the destruction of a session.
     *
     * @param sessionId
     */
    public void logSessionDestroy(String sessionId);

    /**
     * Logs retrieval of the next question for an attribute.
     * @param attr
     * @param ei
     */
    public void logGetNextQuestion(LocalAttribute attr, LocalEntityInstance ei);

    /**
     * Logs retrieval of the next question for a relationship.
     *
     * @param rel
     * @param ei
     */
    public void logGetNextQuestion(LocalRelationship rel, LocalEntityInstance ei);

    /**
     * Logs retrieval of all questions for an attribute.
     *
     * @param attr
     * @param ei
     */
    public void logGetAllQuestions(LocalAttribute attr,
                                   LocalEntityInstance ei);

    /**
     * Logs retrieval of all questions for a relationship.
     *
     * @param rel
     * @param ei
     */
    public void logGetAllQuestions(LocalRelationship rel,
                                   LocalEntityInstance ei);

    /**
     * Logs retrieval of a decision report for an attribute.
     *
     * @param attr
     * @param ei
     */
    public void logDecisionReport(LocalAttribute attr, LocalEntityInstance ei);

    /**
     * Logs retrieval of a decision report for a relationship.
     *
     * @param rel
     * @param ei
     */
    public void logDecisionReport(LocalRelationship rel, LocalEntityInstance ei);

    /**
     * Logs the setting of user data for an attribute.
     *
     * @param attr
     * @param ei
     * @param value
     */
    public void logSetUserData(LocalAttribute attr, LocalEntityInstance ei,
                               Object value);

    /**
     * Logs the setting of a relationship's target instances.
     *
     * @param relationship
     * @param source
     * @param targets
     */
    public void logSetRelationship(LocalRelationship relationship,
                                   LocalEntityInstance source,
                                   List targets);

    /**
     * Logs the setting of partial knowledge for a relationship.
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
                                                   List notTargets);

    /**
     * Logs the setting of a relationship to unknown.
     *
     * @param relationship
     * @param source
     */
    public void logUnsetRelationship(LocalRelationship relationship,
                                     LocalEntityInstance source);

    /**
     * Logs the creation of an entity instance.
     *
     * @param ei
     */
    public void logCreateEntityInstance(LocalEntityInstance ei);

    /**
     * Logs the renaming of an entity instance.
     *
     * @param session
     * @param ei
     * @param oldName
     * @param newName
     */
    public void logRenameEntityInstance(LocalSession session,
                                        LocalEntityInstance ei,
                                        String oldName,
                                        String newName);

    /**
     * Logs the destruction of an entity instance.
     *
     * @param ei
     */
    public void logDestroyEntityInstance(LocalEntityInstance ei);

    /**
     * Logs the engine modifying a relationship instance.
     *
     * @param relationship
     * @param source
     */
    public void logEngineModifyRelationship(LocalRelationship relationship,
                                            LocalEntityInstance source);

    /**
     * Logs the engine destroying a relationship instance.
     *
     * @param relationship
     * @param source
     */
    public void logEngineDestroyRelationship(LocalRelationship relationship,
                                             LocalEntityInstance source);

    /**
     * Logs the user setting an attribute.
     *
     * @param attr
     * @param ei
     * @param value
     */
    public void logUserSetAttribute(LocalAttribute attr,
                                    LocalEntityInstance ei, Object value);

    /**
     * Logs the start of inferencing for a session.
     *
     * @param session
     */
    public void logStartInferencing(LocalSession session);

    /**
     * Logs the engine inferring an attribute.
     *
     * @param attr
     * @param ei
     * @param value
     */
    public void logInferredAttribute(LocalAttribute attr,
                                     LocalEntityInstance ei, Object value);

    /**
     * Logs the firing of an inferencing event.
     *
     * @param name
     * @param ei
     */
    public void logInferencingEvent(String name, LocalEntityInstance ei);

    /**
     * Logs the end of inferencing for a session.
     *
     * @param session
     */
    public void logEndInferencing(LocalSession session);

    /**
     * Logs the lookup of the question screen for an attribute.
     * @param attr
     */
     public void logGetQuestionScreen(LocalAttribute attr);

     /**
      * Logs the lookup of the question screen for a relationship.
      * @param relationship
      */
      public void logGetQuestionScreen(LocalRelationship relationship);

    /**
     * Logs that the STXT loader could not find an attribute of an entity.
     *
     * @param entity
     * @param attrName
     */
    public void logSTXTLoaderMissingAttribute(LocalEntity entity,
                                              String attrName);

    /**
     * Logs that the EXS loader could not find an attribute of an entity.
     *
     * @param entity
     * @param attrName
     */
    public void logEXSLoaderMissingAttribute(LocalEntity entity,
                                             String attrName);

    /**
     * Logs that the EXS loader could not find a relationship of an entity.
     *
     * @param entity
     * @param relationshipName
     */
    public void logEXSLoaderMissingRelationship(LocalEntity entity,
                                                String relationshipName);

    /**
     * Logs that the EXS loader encountered an unknown entity.
     *
     * @param entity
     */
    public void logEXSLoaderMissingEntity(String entity);

    /**
     * Logs that two modules both define the same attribute.
     *
     * @param module1Name
     * @param module2Name
     * @param attributeName
     * @param tiebreakModule
     */
    public void logConflictingModuleAttributes(String module1Name,
                                               String module2Name,
                                               String attributeName,
                                               String tiebreakModule);

    /**
     * Logs that two modules both define the same entity.
     *
     * @param module1Name
     * @param module2Name
     * @param entityName
     * @param tiebreakModule
     */
    public void logConflictingModuleEntities(String module1Name,
                                             String module2Name,
                                             String entityName,
                                             String tiebreakModule);

    /**
     * Logs that two modules both define the same relationship.
     *
     * @param module1Name
     * @param module2Name
     * @param relationshipName
     * @param tiebreakModule
     */
    public void logConflictingModuleRelationships(String module1Name,
                                                  String module2Name,
                                                  String relationshipName,
                                                  String tiebreakModule);
}
