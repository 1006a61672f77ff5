/*
 * A do-nothing EngineLogger: every callback returns at once and isLogging reports false. An engine
 * given this logger records no session, question, relationship, inferencing or loader events. The
 * class holds no state, so the one INSTANCE serves every caller alike.
 */
package com.oracle.determinations.engine.local;

import java.util.List;

/**
 * Default implementation of EngineLogger, which logs no messages
 *
 */
final public class EngineNullLogger implements EngineLogger
{
    // singleton instance
    protected final static EngineNullLogger INSTANCE = new EngineNullLogger ();
    
    
    /**
     * Private, so the INSTANCE created when the class loads is the only object of this class.
     */
    private EngineNullLogger ()
    {
    }
    
    
    @Override
    public boolean isLogging ()
    {
        // Constant false, so code that tests this flag before building log text can skip that
        // work; nothing would be written anyway.
        return false;
    }
    
    
    /**
     * Session start and end are ignored; sessionId is never read and may be null.
     */
    @Override
    public void logSessionCreate (String sessionId)
    {
    }
    
    
    @Override
    public void logSessionDestroy (String sessionId)
    {
    }
    
    
    /**
     * Question lookups for attributes and relationships, here and in the next three methods, are
     * dropped without reading their arguments.
     */
    @Override
    public void logGetNextQuestion (LocalAttribute attribute, LocalEntityInstance entity)
    {
    }
    
    
    @Override
    public void logGetNextQuestion (LocalRelationship relationship, LocalEntityInstance entity)
    {
    }
    
    
    @Override
    public void logGetAllQuestions (LocalAttribute attribute, LocalEntityInstance entity)
    {
    }
    
    
    @Override
    public void logGetAllQuestions (LocalRelationship relationship, LocalEntityInstance entity)
    {
    }
    
    public void logDecisionReport (LocalAttribute attribute, LocalEntityInstance entity)
    {
    }
        
    public void logDecisionReport (LocalRelationship relationship, LocalEntityInstance entity)
    {
    }
    
    
    /**
     * User data set on an attribute is not recorded; value may be any object, including null,
     * since it is never read.
     */
    @Override
    public void logSetUserData (LocalAttribute attribute, LocalEntityInstance entity, Object value)
    {
    }
    
    
    /**
     * Relationship changes, whether full, partial or unset, leave no trace; the target lists are
     * not read, so null or empty lists are accepted alike.
     */
    @Override
    public void logSetRelationship (
            LocalRelationship relationship,
            LocalEntityInstance from,
            List to)
    {
    }
    
    
    @Override
    public void logSetRelationshipPartialKnowledge (
            LocalRelationship relationship,
            LocalEntityInstance from,
            List to,
            List notTo)
    {
    }
    
    
    @Override
    public void logUnsetRelationship (LocalRelationship relationship, LocalEntityInstance from)
    {
    }
    
    
    /**
     * Creation, renaming and destruction of instances are ignored.
     */
    @Override
    public void logCreateEntityInstance (LocalEntityInstance entity)
    {
    }
    
    
    @Override
    public void logRenameEntityInstance (LocalSession session, LocalEntityInstance toAlias, String from, String to)
    {
    }
    
    
    @Override
    public void logDestroyEntityInstance (LocalEntityInstance entity)
    {
    }
    
    
    /**
     * Relationship changes made by the engine and attribute values set by the user are not logged.
     */
    @Override
    public void logEngineModifyRelationship (LocalRelationship relationship, LocalEntityInstance from)
    {
    }


    @Override
    public void logEngineDestroyRelationship (LocalRelationship relationship, LocalEntityInstance from)
    {
    }


    @Override
    public void logUserSetAttribute (LocalAttribute attribute, LocalEntityInstance entity, Object value)
    {
    }


    /**
     * Inferencing start, inferred values, events and end are all discarded, so a run leaves no
     * record of what was inferred.
     */
    @Override
    public void logStartInferencing (LocalSession session)
    {
    }


    @Override
    public void logInferredAttribute (LocalAttribute attribute, LocalEntityInstance entity, Object value)
    {
    }


    @Override
    public void logInferencingEvent (String eventDetail, LocalEntityInstance entity)
    {
    }


    @Override
    public void logEndInferencing (LocalSession session)
    {
    }
    
    
    @Override
    public void logGetQuestionScreen (LocalAttribute attribute)
    {
    }


    @Override
    public void logGetQuestionScreen (LocalRelationship relationship)
    {
    }
    
    
    /**
     * Loader reports of attributes, relationships or entities it could not find are swallowed, so
     * such gaps produce no message through this logger.
     */
    @Override
    public void logSTXTLoaderMissingAttribute (LocalEntity entity, String attributeId)
    {
    }
    
    
    @Override
    public void logEXSLoaderMissingAttribute (LocalEntity entity, String attributeId)
    {
    }
    
    
    @Override
    public void logEXSLoaderMissingRelationship (LocalEntity entity, String relationshipId)
    {
    }
    
    
    @Override
    public void logEXSLoaderMissingEntity (String entityId)
    {
    }
    
    
    /**
     * Conflicts between modules over an attribute, entity or relationship id are not reported, and
     * the resolved module name is discarded too.
     */
    @Override
    public void logConflictingModuleAttributes (String module1Name,
                                                String module2Name,
                                                String attributeId,
                                                String resolvedModuleName)
    {
    }


    @Override
    public void logConflictingModuleEntities (String module1Name,
                                              String module2Name,
                                              String entityId,
                                              String resolvedModuleName)
    {
    }


    @Override
    public void logConflictingModuleRelationships (String module1Name,
                                                   String module2Name,
                                                   String relationshipId,
                                                   String resolvedModuleName)
    {
    }
    
    
    @Override
    public String toString ()
    {
        // A fixed label, so the logger has a readable name wherever it is printed.
        return "NullLogger";
    }
}
