package com.oracle.determinations.interview.engine.data.local;

import com.oracle.determinations.engine.Engine;
import com.oracle.determinations.engine.Formatter;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.engine.local.LocalSession;
import com.oracle.determinations.engine.local.ValidationException;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.interview.engine.data.error.AttributeValidationError;
import com.oracle.determinations.interview.engine.data.error.AttributeValueTypeError;
import com.oracle.determinations.interview.engine.data.error.ContainmentHierarchyError;
import com.oracle.determinations.interview.engine.data.error.DuplicateEntityInstanceError;
import com.oracle.determinations.interview.engine.data.error.EntityInstanceDeletionError;
import com.oracle.determinations.interview.engine.data.error.GenericError;
import com.oracle.determinations.interview.engine.data.error.InvalidEntityInstanceError;
import com.oracle.determinations.interview.engine.data.error.InvalidRelationshipInstanceError;
import com.oracle.determinations.interview.engine.data.error.UnknownAttributeError;
import com.oracle.determinations.interview.engine.data.error.UnknownEntityError;
import com.oracle.determinations.interview.engine.data.error.UnknownEntityInstanceError;
import com.oracle.determinations.interview.engine.data.error.UnknownRelationshipError;
import com.oracle.determinations.interview.engine.data.error.UnknownRelationshipInstanceError;
import com.oracle.determinations.interview.engine.data.model.InterviewEntityInstance;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.data.model.InterviewRelationshipInstance;
import com.oracle.determinations.interview.engine.data.model.InterviewUserData;
import com.oracle.determinations.interview.engine.events.OnCommitEvent;
import com.oracle.determinations.interview.engine.events.OnSubmitRollbackEvent;
import com.oracle.determinations.interview.engine.exceptions.CorruptSessionException;
import com.oracle.determinations.interview.engine.exceptions.InterviewEngineException;
import com.oracle.determinations.interview.engine.local.LocalInterviewSession;
import com.oracle.determinations.interview.util.EventUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * A wrapper on {@link com.oracle.determinations.engine.local.LocalSession} which provides the 
 * following rule session functionality:
 * <p>
 * <ul>
 * <li> Error handling and atomic commits.
 * <li> Ability to pass in user data objects.
 * </ul>
 * <p>
 * User data is submitted through {@link #setData}. If the submission produces errors, the 
 * engine session is rebuilt from the previously committed user data; otherwise the submitted 
 * data is merged into the committed user data.
 */
public final class RuleSessionManager
{
    private static final long serialVersionUID = -6093735449190665175L;
    // Fields
    private static final Engine engine = Engine.INSTANCE;
    private static final Logger logger = Logger.getLogger(RuleSessionManager.class);
    private LocalSession session;
    private Rulebase rulebase;
    private Formatter formatter;
    private String locale;
    private boolean isSecondPerson = false;
    private LocalInterviewSession iSession;
    /**
     * Starts empty and only grows through commit, so it always mirrors the last successful
     * submission.
     */
    private InterviewUserData currentUserData = new InterviewUserData();
    private InterviewInferencingEventListener inferencingListener = new InterviewInferencingEventListener();
    // State count of the session as last seen by this manager; used to detect outside changes.
    private long sessionStateCount;
    
    /**
     * Create a new SessionManager.
     * <p>
     * @param iSession the interview session to fire commit and rollback events on; may be null.
     * <p>
     * @param iRulebase the InterviewRulebase. This may not be null.
     * <p>
     * @param locale the locale passed to the engine when creating the session.
     * <p>
     */
    public RuleSessionManager( LocalInterviewSession iSession, InterviewRulebase iRulebase, String locale )
    {
        // Create initial session
        this.rulebase = iRulebase.getRulebase();
        this.locale = locale;
        this.iSession = iSession;
        this.session = (LocalSession)Engine.INSTANCE.createSession(rulebase, locale);
        this.session.getGlobalEntityInstance().setName( "global");
        // The listener is attached before the first think. doSubmit clears it before use, so
        // events from this think are not returned by the first setData.
        this.session.addInferencingListener(this.inferencingListener);
        session.think();
        // Taken after think, so the initial inferencing is not seen as an outside change.
        sessionStateCount = session.getStateCount();
    }
    
    /**
     * Submits the supplied user data to the rule session. If the submission results in errors, 
     * the session is rolled back to the previously committed user data; otherwise the data is 
     * committed. A matching event is fired on the interview session, if there is one.
     * <p>
     * @param inputData the user data to submit.
     * @return a TransactionResult holding the errors, events and warnings of the submission.
     */
    public TransactionResult setData( InterviewUserData inputData )
    {
        // Errors include rulebase lookups, engine exceptions and inferencing errors. Any single
        // error discards the whole submission.
        final TransactionResult results = doSubmit(inputData);
        if ( results.getErrors().size() > 0 )
        {
            // doSubmit leaves its partial changes in the engine session when it reports errors.
            // The rollback throws that session away and rebuilds one from currentUserData, which
            // only ever holds data from submissions without errors.
            rollback();
            if ( iSession != null )
            {
                // Events are fired after the rollback or commit has completed, so handlers see the
                // resulting state.
                final OnSubmitRollbackEvent rollbackEvent = new OnSubmitRollbackEvent(inputData,results);
                EventUtils.fireEvent(iSession, rollbackEvent); 
            }
        }
        else 
        {
            // Commit only merges into currentUserData; the engine session already holds the
            // submitted state from doSubmit.
            commit(inputData);
            if ( iSession != null )
            {
                final OnCommitEvent commitEvent = new OnCommitEvent(inputData,results);
                EventUtils.fireEvent(iSession, commitEvent);
            }
        }
        return results;
    }
    
    /**
     * Returns the current user data for the rule session.
     * <p>
     * @return the user data.
     * <p>
     */
    public InterviewUserData getUserData()
    {
        return this.currentUserData;
    }

    /**
     * Sets the current sessionStateCount to the current stateCount of the rule session. This 
     * method should be called anytime a known modification to the rule session state happens 
     * that doesn't otherwise go through this manager (i.e. setData).
     * <p>
     */
    public void forceSessionStateSync()
    {
        // Call after changing the session directly; otherwise the next getRuleSession or setData
        // throws CorruptSessionException.
        this.sessionStateCount = session.getStateCount();
    }
    
    /**
     * Returns the managed rule session instance, after checking that it has not been changed 
     * outside this manager.
     * <p>
     * @return the managed rule session instance
     * <p>
     */
    public Session getRuleSession()
    {
        // Changes made through the returned session must be followed by forceSessionStateSync
        // before the next call that checks integrity.
        checkSessionIntegrity();
        return session;
    }

    /**
     * Sets the locally managed session object to null. Calling this method indicates the current 
     * rule session is no longer in use and can be reclaimed by the Garbage Collection system.
     * <p>
     */
    public void destroyRuleSession()
    {
        this.session = null;
        // With the session null, checkSessionIntegrity no longer compares counts.
        sessionStateCount = 0;
    }
    
    /**
     * Enables the default second person on the managed session. The setting is kept and 
     * reapplied when the session is rebuilt on rollback.
     * <p>
     */
    public void enableSecondPerson()
    {
        this.session.enableDefaultSecondPerson();
        this.isSecondPerson = true;
    }
    
    /**
     * Sets a Formatter instance for the rule session and makes the session think. The Formatter 
     * is kept and reapplied when the session is rebuilt on rollback.
     *
     * @param formatter the Formatter instance.
     */
    public void setFormatter( Formatter formatter)
    {
        // After destroyRuleSession, there is no session to apply the formatter to, so this throws.
        if (this.session != null)
        {
            this.formatter = formatter;
            this.session.setFormatter( formatter);
            this.session.think();
            // Read after think, so whatever think does to the state count is counted as this
            // manager's own change.
            sessionStateCount = session.getStateCount();
        }
        else
        {
            throw new InterviewEngineException("No engine session exists");
        }
    }
    
    /**
     * Walks the rulebase entities in hierarchy order and appends the input instances of each.
     * Within one entity, the order of the input data's list is kept. Entities with no input
     * instances add nothing.
     */
    private List sortEntityInstances( InterviewUserData inputData )
    {
        final List retList = new ArrayList();
        final List sortedEngineEntities = session.getRulebase().getEntitiesSortedByHierarchy();
        final Map iInstancesByID = inputData.getEntityInstancesByEntityId();
        final Iterator engineEntIter = sortedEngineEntities.iterator();
        while ( engineEntIter.hasNext() )
        {
            final Object engineEntObj = engineEntIter.next();
            final com.oracle.determinations.engine.Entity engineEnt =
                (com.oracle.determinations.engine.Entity)engineEntObj;
            final List iInstances = (List)iInstancesByID.get(engineEnt.getName());
            if ( iInstances != null )
            {
                retList.addAll(iInstances);
            }
        }
        return retList;
    }

    private void verifyInstanceExists( TransactionResult result,
                                       InterviewEntityInstance iInst )
    {
        // No instance required for global context:
        if ( iInst.getIdentifier() == InterviewInstanceIdentifier.GLOBAL_IDENTIFIER )
        {
            return;
        }
        com.oracle.determinations.engine.EntityInstance inst = null;
        final com.oracle.determinations.engine.Entity ent =
            session.getRulebase().getEntity(iInst.getEntityId());
        if ( ent != null )
        {
            inst = ent.getEntityInstance(session, iInst.getInstanceName());
            if ( inst == null )
            {
                result.addError( new UnknownEntityInstanceError(iInst.getEntityId(),
                                                                iInst.getInstanceName()) );
                logger.error("Unknown entity instance: " + iInst.getIdentifier().toString());
            }
        }
        else
        {
            result.addError( new UnknownEntityError(iInst.getEntityId()) );
            logger.error("Unknown entity: " + iInst.getEntityId());
        }
    }
    
    private void verifyContainmentParent( TransactionResult result,
                                          InterviewEntityInstance iInst )
    {
        // No containment parent required for global context:
        if ( iInst.getIdentifier() == InterviewInstanceIdentifier.GLOBAL_IDENTIFIER )
        {
            return;
        }
        final InterviewEntityInstance iContainmentParent = iInst.getContainmentParent();
        if ( iContainmentParent != null )
        {
            final com.oracle.determinations.engine.EntityInstance engineEntInst =
                getEntityInstance(iInst);
            if ( engineEntInst != null )
            {
                final com.oracle.determinations.engine.EntityInstance engineContainmentParent =
                    engineEntInst.getContainingEntityInstance();
                // If the supplied parent cannot be found, getEntityInstance returns null, the
                // comparison fails, and a ContainmentHierarchyError is added.
                if ( !engineContainmentParent.equals(getEntityInstance(iContainmentParent)) )
                {
                    result.addError( new ContainmentHierarchyError("Specified containment parent is " +
                                                                   "inconsistent with earlier submitted data",
                                                                   iInst.getEntityId(),
                                                                   iInst.getInstanceName()) );
                    logger.error("Invalid containment parent specified for instance: " +
                                 iInst.getIdentifier().toString());
                }
            }
        }
    }

    //
    // Set interview user data in the current Engine session. This method will cause the session to 
    // think if no errors were found.
    //
    // This method does not undo its changes to the engine session on error; setData rolls back
    // the session when the returned result holds errors.
    //
    // Instance status values: 0 = updated, 1 = new, 2 = deleted.
    //
    private TransactionResult doSubmit( InterviewUserData inputData )
    {
        // Throws CorruptSessionException if the session was changed since this manager last
        // recorded its state count.
        checkSessionIntegrity();
        
        // Track errors.
        final TransactionResult result = new TransactionResult();

        // We track Engine 'events' such as changed answers and announcements. We always clear 
        // them before submitting.
        this.inferencingListener.clearAll();

        // Verify the entities and instances referred to by the input data.
        final Iterator entInstIter = inputData.getEntityInstances().iterator();
        while ( entInstIter.hasNext() )
        {
            final Object entInstObj = entInstIter.next();
            final InterviewEntityInstance iInst = (InterviewEntityInstance)entInstObj;
            // A new instance does not exist yet, so only its entity is checked here. Its
            // containment parent is checked in the create step.
            if ( iInst.getStatus() == 1 )
            {
                // The entity of a new instance must exist.
                if ( session.getRulebase().getEntity(iInst.getEntityId()) == null )
                {
                    result.addError( new UnknownEntityError(iInst.getEntityId()) );
                    logger.error("Unknown entity: " + iInst.getEntityId());
                }
            }
            else
            {
                // Doesn't make sense to fool around if the user doesn't even know 
                // what they intend to update.
                this.verifyInstanceExists(result, iInst);
                // For updates and deletes, a supplied containment parent must be the instance's
                // current parent in the session, so the parent cannot be changed by resubmitting.
                this.verifyContainmentParent(result, iInst);
            }
        }
        
        // Delete instances, in the order of the entity hierarchy.
        //
        // Relationships are wired up only after all the instances have been created, so that
        // two brand new instances can be related to one another.
        final List orderedEntInsts = this.sortEntityInstances(inputData);
        Iterator deleteIter = orderedEntInsts.iterator();
        while ( deleteIter.hasNext() )
        {
            final Object entInstObj = deleteIter.next();
            final InterviewEntityInstance iInst = (InterviewEntityInstance)entInstObj;
            // Deletions run before creates and updates, in hierarchy order. An instance that can
            // no longer be found is skipped without error.
            if ( iInst.getStatus() == 2 )
            {
                final com.oracle.determinations.engine.EntityInstance entInst =
                    getEntityInstance(iInst);
                if ( entInst != null )
                {
                    try
                    {
                        this.session.deleteEntityInstance(entInst);
                    }
                    catch ( final Exception ex )
                    {
                        logger.error("Error deleting entity instance: " +
                                     iInst.getIdentifier().toString(), ex);
                        result.addError( new EntityInstanceDeletionError(ex.getMessage(),
                                                                         iInst.getEntityId(),
                                                                         iInst.getInstanceName()) );
                    }
                }
            }
        }

        // Create and update instances
        final Iterator createIter = orderedEntInsts.iterator();
        while ( createIter.hasNext() )
        {
            final Object entInstObj = createIter.next();
            final InterviewEntityInstance iInst = (InterviewEntityInstance)entInstObj;
            final com.oracle.determinations.engine.Entity ent =
                this.session.getRulebase().getEntity(iInst.getEntityId());
            com.oracle.determinations.engine.EntityInstance entInst = null;
            if ( ent == null )
            {
                result.addError( new UnknownEntityError(iInst.getEntityId()) );
                continue;
            }
            switch ( iInst.getStatus() )
            {
            // Update
            case 0:
                entInst = this.getEntityInstance(iInst);
                if ( entInst == null )
                {
                    // An update of an unknown instance was already reported by
                    // verifyInstanceExists, so it is skipped here without a second error.
                    continue;
                }
                break;
            // Create
            case 1:
                // A global entity has its single instance already, so a request to create another
                // is rejected.
                if ( ent.isGlobal() )
                {
                    // Warn user that there already exists an instance of this entity type.
                    result.addError( new DuplicateEntityInstanceError( iInst.getEntityId(),
                                                                       iInst.getInstanceName() ) );
                    logger.error("Trying to add an instance of an entity that already exists: " +
                                 iInst.getIdentifier().toString());
                    continue;
                }
                else
                {
                    // Have a containment parent?
                    final InterviewEntityInstance parentInterviewInst = iInst.getContainmentParent();
                    if ( parentInterviewInst == null )
                    {
                        result.addError( new ContainmentHierarchyError("Containment parent must be " +
                                                                       "set if instance is being " +
                                                                       "added",
                                                                       iInst.getEntityId(),
                                                                       iInst.getInstanceName()) );
                        logger.error("No containment parent specified for new instance: " +
                                     iInst.getIdentifier().toString());
                        continue;
                    }
                    // Does containment parent exist?
                    final com.oracle.determinations.engine.EntityInstance parentEntInst =
                        this.getEntityInstance(parentInterviewInst);
                    if ( parentEntInst == null )
                    {
                        final String errMsg = "Containment parent '" + parentInterviewInst.getEntityId() +
                                              "[" + parentInterviewInst.getInstanceName() + "]" +
                                              "' does not exist";
                        logger.error(errMsg);
                        result.addError( new ContainmentHierarchyError(errMsg,
                                                                       iInst.getEntityId(),
                                                                       iInst.getInstanceName()) );
                        continue;
                    }
                    // All OK? Create...
                    try
                    {
                        entInst = this.session.createEntityInstance(ent,
                                                                    parentEntInst);
                    }
                    catch ( final Exception ex )
                    {
                        logger.error("Error creating entity instance", ex);
                        result.addError( new InvalidEntityInstanceError(ex.getMessage(),
                                                                        iInst.getEntityId(),
                                                                        iInst.getInstanceName()) );
                        continue;
                    }
                    try 
                    {
                        // A failure to name the instance is reported as a duplicate. The created,
                        // unnamed instance stays in this session until the rollback replaces it.
                        entInst.setName(iInst.getInstanceName());
                    }
                    catch ( final Exception ex )
                    {
                        logger.error("Error setting entity instance name: " +
                                     iInst.getInstanceName(), ex);
                        result.addError( new DuplicateEntityInstanceError(iInst.getEntityId(),
                                                                          iInst.getInstanceName()) );
                        continue;
                    }
                }
                break;
            // Delete
            case 2:
                // Already deleted above.
                continue;
            }
            // Each attribute failure adds an error and moves on to the next attribute, so all bad
            // values in one instance are reported together.
            final Map attributeVals = iInst.getAttributeValues();
            final Iterator keyIter = attributeVals.keySet().iterator();
            while ( keyIter.hasNext() )
            {
                final Object keyObj = keyIter.next();
                final String attrId = (String)keyObj;
                final com.oracle.determinations.engine.Attribute attr = ent.getAttribute(attrId);
                if ( attr != null )
                {
                    try
                    {
                        attr.setValue( entInst,
                                       attributeVals.get(attrId) );
                    }
                    catch ( final Exception ex )
                    {
                        // Input validation failures carry the attribute's user validation message;
                        // any other failure is reported as a value type error.
                        if ( ex instanceof ValidationException )
                        {
                            logger.error("provided for attribute '" +
                                         attr.getName() + "' failed input " +
                                         "validation restrictions");
                            // validation failed.
                            result.addError( new AttributeValidationError( ((ValidationException)ex).getMessage(),
                                                                           attr.getUserValidationMessage(entInst),
                                                                           attr,
                                                                           entInst,
                                                                           attributeVals.get(attrId)) );
                        }
                        else
                        {
                            logger.error("Error setting value for attribute '" +
                                         attr.getName(), ex);
                            result.addError( new AttributeValueTypeError( attr,
                                                                          entInst,
                                                                          attributeVals.get(attrId),
                                                                          ex) );
                        }
                        continue;
                    }
                }
                else
                {
                    // Unknown attribute...
                    logger.error("Unknown attribute: " + attrId);
                    result.addError( new UnknownAttributeError(attrId, entInst) );
                }
            }
            final Map containmentCompletenessMap = iInst.getContainmentCompletenessMap();
            final Iterator childEntityIter = entInst.getEntity().getChildEntities().iterator();
            while ( childEntityIter.hasNext() )
            {
                final Object childEntityObj = childEntityIter.next();
                final com.oracle.determinations.engine.Entity childEntity =
                    (com.oracle.determinations.engine.Entity)childEntityObj;
                final String childEntityId = childEntity.getName();
                // Only child entities named in the map are changed; the others keep their current
                // completeness.
                if ( containmentCompletenessMap.containsKey(childEntityId) )
                {
                    entInst.markContainmentComplete( ((Boolean)containmentCompletenessMap.get(childEntityId)).booleanValue(),
                                                     childEntity );
                }
            }
        }

        // Wire up relationships (if have no errors thus far):
        if ( result.getErrors().size() == 0 )
        {
            final Iterator wireIter = orderedEntInsts.iterator();
            while ( wireIter.hasNext() )
            {
                final Object entInstObj = wireIter.next();
                final InterviewEntityInstance iInst = (InterviewEntityInstance)entInstObj;
                // Skip deleted instances...
                if ( iInst.getStatus() != 2 )
                {
                    final com.oracle.determinations.engine.EntityInstance srcInst =
                        this.getEntityInstance(iInst);
                    if ( srcInst == null )
                    {
                        continue;
                    }
                    final Map iRelsById = iInst.getRelationshipsById();
                    final Iterator keyIter = iRelsById.keySet().iterator();
                    while ( keyIter.hasNext() )
                    {
                        final Object key = keyIter.next();
                        com.oracle.determinations.engine.Relationship reln = srcInst.getEntity().getRelationship((String)key);
                        if ( reln == null )
                        {
                            result.addError(new UnknownRelationshipError((String)key));
                            continue;
                        }
                        
                        // A null list of relationship instances sets the relationship 
                        // with null targets.
                        final List iRelnInsts = (List)iRelsById.get(key);
                        List targets;
                        if ( iRelnInsts == null )
                        {
                            targets = null;
                        }
                        else
                        {
                            // Copy the current targets, since getAllTargets may return an
                            // internally maintained list.
                            targets = reln.getAllTargets(srcInst);
                            if ( targets == null )
                            {
                                targets = new ArrayList(iRelnInsts.size());
                            }
                            else
                            {
                                targets = new ArrayList(targets);
                            }
                            final Iterator iRelnInstIter = iRelnInsts.iterator();
                            while ( iRelnInstIter.hasNext() )
                            {
                                final Object iRelnInstObj = iRelnInstIter.next();
                                final InterviewRelationshipInstance iRelnInst = (InterviewRelationshipInstance)iRelnInstObj;
                                // Skip instances for deleted target:
                                if ( iRelnInst.getTarget().getStatus() != 2 )
                                {
                                    final com.oracle.determinations.engine.EntityInstance targetInst =
                                        this.getEntityInstance(iRelnInst.getTarget());
                                    // A target that cannot be found in the session is skipped
                                    // without adding an error.
                                    if ( targetInst == null )
                                    {
                                        continue;
                                    }
                                    if ( targetInst == null )
                                    {
                                        continue;
                                    }
                                    // Wire / Unwire
                                    switch ( iRelnInst.getStatus() )
                                    {
                                    // Status 0 changes nothing, but the target must already be
                                    // wired; otherwise an UnknownRelationshipInstanceError is
                                    // added.
                                    case 0:
                                        if ( !targets.contains(targetInst) )
                                        {
                                            final com.oracle.determinations.interview.engine.data.error.Error error =
                                                new UnknownRelationshipInstanceError( iRelnInst.getSourceEntity(),
                                                                                      iRelnInst.getTarget(),
                                                                                      reln );
                                            result.addError(error);
                                            logger.error(error.getMessage());
                                        }
                                        break;
                                    // Added without checking whether the target is already in the
                                    // list.
                                    case 1:
                                        targets.add(targetInst);
                                        break;
                                    case 2:
                                        // Removes the first matching entry; a target not in the
                                        // list leaves it unchanged.
                                        targets.remove(targetInst);
                                        break;
                                    }
                                }
                            }
                        }
                        // Attempt to wire the thing up
                        try
                        {
                            // On failure, one error is added per target, or a single error naming
                            // only the source when there are no targets.
                            reln.setInstance( srcInst, targets );
                        }
                        catch ( final Exception ex )
                        {
                            logger.error("Error wiring up relationships", ex);
                            if ( targets == null || targets.size() == 0 )
                            {
                                result.addError(new InvalidRelationshipInstanceError( reln,
                                                                                      new InterviewInstanceIdentifier(srcInst)));
                            }
                            else
                            {
                                final Iterator tIter = targets.iterator();
                                while ( tIter.hasNext() )
                                {
                                    final Object target = tIter.next();
                                    result.addError(new InvalidRelationshipInstanceError( reln,
                                                                                          srcInst,
                                                                                          (com.oracle.determinations.engine.EntityInstance)target));
                                }
                            }
                        }
                    }
                }
            }
        }
        
        // Think only if there are no errors so far; the engine may still report errors 
        // by throwing an exception.
        if ( result.getErrors().size() == 0 )
        {
            try 
            {
                this.session.think();
            }
            catch ( final Exception  ex )
            {
                logger.error("Error during think",ex);
                result.addError(new GenericError(ex.getMessage()));
            }
        }
        
        // Track announcements, warnings, etc
        result.addError(this.inferencingListener.getErrors());
        result.addEvent(this.inferencingListener.getEvents());
        result.addWarning(this.inferencingListener.getWarnings());
        // Cleared again so events from later thinks are not attached to the next submission's
        // result.
        this.inferencingListener.clearAll();
        
        // Recorded even when errors were found; on that path setData replaces the session in
        // rollback anyway.
        sessionStateCount = session.getStateCount();
        return result;
    }
    
    
    /**
     * Recursively adds an instance and all its contained children to a list of instances to 
     * delete.
     */
    private void cascadeDeleteHelper( final InterviewEntityInstance iInst,
                                      final List instancesToDelete )
    {
        // The instance is added before its children, so each parent comes before its descendants.
        // Recursion depth equals the containment depth.
        instancesToDelete.add(iInst);
        final Set containedEntities = iInst.getChildEntityIds();
        final Iterator childEntityIdIter = containedEntities.iterator();
        while ( childEntityIdIter.hasNext() )
        {
            final Object childEntityIdObj = childEntityIdIter.next();
            final String childEntityId = (String)childEntityIdObj;
            final List childEntityInstances = iInst.getChildInstances(childEntityId);
            final Iterator childInstanceIter = childEntityInstances.iterator();
            while ( childInstanceIter.hasNext() )
            {
                final Object childInstanceObj = childInstanceIter.next();
                final InterviewEntityInstance childInstance = (InterviewEntityInstance)childInstanceObj;
                cascadeDeleteHelper(childInstance, instancesToDelete);
            }
        }
    }

    private void commit( final InterviewUserData inputData )
    {
        // Keyed by identifier; later passes use it to find relationships and children that point
        // to deleted instances.
        final HashMap deletedInstances = new HashMap(inputData.getEntityInstances().size());
        
        // Apply transactions to our current user data:
        //   - new and updated instances get their attribute values and containment completeness;
        //     deleted instances are collected along with their contained children.
        //   - the collected instances are then removed from the user data.
        //   - relationships are then updated, and finally references to deleted instances are
        //     taken out of relationships and containment hierarchies.
        //
        final List orderedEntInsts = this.sortEntityInstances(inputData);
        final List instancesToDelete = new ArrayList();
        final Iterator entInstIter = orderedEntInsts.iterator();
        
        while ( entInstIter.hasNext() )
        {
            final Object entInstObj = entInstIter.next();
            final InterviewEntityInstance iInst = (InterviewEntityInstance)entInstObj;
            
            // Retrieve the instance from our current set of user data.
            InterviewEntityInstance udInst = null;
            switch ( iInst.getStatus() )
            {
            case 0:
                udInst = this.currentUserData.getEntityInstance(iInst.getIdentifier());
                break;
            case 1:
                udInst = new InterviewEntityInstance(iInst.getIdentifier());
                // Status 1 is kept on the stored copy so that a rollback replay of currentUserData
                // creates this instance again rather than treating it as an update.
                udInst.setStatus((byte) 1);
                this.currentUserData.addInstance(udInst);
                // hook up child
                final InterviewEntityInstance parentInst =
                    this.currentUserData.getEntityInstance(iInst.getContainmentParent().getIdentifier());
                udInst.setContainmentParent(parentInst);
                break;
            case 2:
                udInst = this.currentUserData.getEntityInstance(iInst.getIdentifier());
                // The whole contained subtree is collected. Removal waits until the loop ends, so
                // the attribute and completeness updates of the other instances run first.
                this.cascadeDeleteHelper(udInst, instancesToDelete);
                continue;
            }
            
            if ( iInst.getStatus() != 2 )
            {
                //iterate over the inputInstances' attributeValues, and see if there are any updates.
                final Map attrVals = iInst.getAttributeValues();
                final Iterator attrIdIter = attrVals.keySet().iterator();
                while ( attrIdIter.hasNext() )
                {
                    final Object attrId = attrIdIter.next();
                    udInst.setValue((String)attrId, attrVals.get(attrId));
                }
                
                final Map containmentCompletenessMap = iInst.getContainmentCompletenessMap();
                final Iterator containedEntityIdIter = containmentCompletenessMap.keySet().iterator();
                while ( containedEntityIdIter.hasNext() )
                {
                    final Object containedEntityIdObj = containedEntityIdIter.next();
                    final String containedEntityId = (String)containedEntityIdObj;
                    final boolean complete = ( (Boolean)containmentCompletenessMap.get(containedEntityId)).booleanValue();
                    udInst.setContainmentComplete(containedEntityId, complete);
                }
            }
        }
        
        final Iterator instToDeleteIter = instancesToDelete.iterator();
        while ( instToDeleteIter.hasNext() )
        {
            final Object instToDeleteObj = instToDeleteIter.next();
            final InterviewEntityInstance instToDelete = (InterviewEntityInstance)instToDeleteObj;
            deletedInstances.put( instToDelete.getIdentifier(),
                                  instToDelete );
            this.currentUserData.removeEntityInstance(instToDelete);
        }
        
        final Iterator relEntInstIter = orderedEntInsts.iterator();
        while ( relEntInstIter.hasNext() )
        {
            final Object entInstObj = relEntInstIter.next();
            final InterviewEntityInstance iInst = (InterviewEntityInstance)entInstObj;
            
            //don't bother if this is an instance that's been removed or doesn't exist
            if ( iInst.getStatus() == 2
                 || this.currentUserData.findInstance(iInst.getIdentifier()) == null )
            {
                continue;
            }
            
            // Get the instance
            final InterviewEntityInstance udInst = this.currentUserData.getEntityInstance(iInst.getIdentifier());
            
            // Iterate over relationships:
            final Map relInsts = iInst.getRelationshipsById();
            final Iterator relNameIter = relInsts.keySet().iterator();
            while ( relNameIter.hasNext() )
            {
                final Object relNameObj = relNameIter.next();
                final List relTargetInsts = (List)relInsts.get(relNameObj);
                
                if ( relTargetInsts == null )
                {
                    // The user marks this relationship unknown:
                    udInst.setUnknownRelationship((String)relNameObj);
                    continue;
                }
                else if ( relTargetInsts.size() == 0 )
                {
                    // The user flags this relationship as empty
                    udInst.setEmptyRelationship((String)relNameObj);
                    // Fall through; it's perfectly ok for the next iterator to do nothing.
                }
                
                // iterate over relationship instances:
                final Iterator relnIter = relTargetInsts.iterator();
                while ( relnIter.hasNext() )
                {
                    final Object relnObj = relnIter.next();
                    final InterviewRelationshipInstance iReln = (InterviewRelationshipInstance)relnObj;
                    
                    //skip target entity instance is in deleted hash (this relationship will be taken care of below)
                    if ( deletedInstances.containsKey(iReln.getTarget().getIdentifier()) )
                    {
                        continue;
                    }
                    
                    if ( iReln.getStatus() == 2 )
                    {
                        // Disconnect the target... make sure it's there to remove in the first place.
                        if ( udInst.hasRelationship(iReln.getId(), iReln.getTarget().getIdentifier()) )
                        {
                            udInst.removeRelationship(iReln.getId(), iReln.getTarget().getIdentifier());
                        }
                    }
                    else if ( iReln.getStatus() == 1 )
                    {
                        // Get the target out of the current user data and connect
                        final InterviewRelationshipInstance r = new InterviewRelationshipInstance(iReln.getId());
                        // The target is taken from currentUserData so the stored relationship
                        // points to the committed instance, not to the input copy.
                        r.setTargetEntity(this.currentUserData.getEntityInstance(iReln.getTarget().getIdentifier()));
                        r.setStatus((byte) 1);
                        udInst.addRelationship(r);
                    }
                }
                
            }
        }
        
        // Take the deleted entity instances out of all relationships and containment hierarchies
        // of the remaining user data.
        final Iterator udEntInstIter = this.currentUserData.getEntityInstances().iterator();
        while ( udEntInstIter.hasNext() )
        {
            final Object entInstObj = udEntInstIter.next();
            final InterviewEntityInstance udInst = (InterviewEntityInstance)entInstObj;
            
            // Remove relationships that target deleted instances:
            final Iterator relnIter = udInst.getRelationships().iterator();
            while ( relnIter.hasNext() )
            {
                final Object relnObj = relnIter.next();
                if ( deletedInstances.containsKey(((InterviewRelationshipInstance)relnObj).getTarget().getIdentifier()) )
                {
                    ((InterviewEntityInstance)entInstObj).removeRelationship((InterviewRelationshipInstance)relnObj);
                }
            }
            
            // Get set of child entities to search through them.
            final Set containedEntityIds = udInst.getChildEntityIds();
            final Iterator containedEntityIdIter = containedEntityIds.iterator();
            while ( containedEntityIdIter.hasNext() )
            {
                final Object containedEntityIdObj = containedEntityIdIter.next();
                final String containedEntityId = (String)containedEntityIdObj;
                final List instancesToRemove = new ArrayList();
                final Iterator containedEntInstIter = udInst.getChildInstances(containedEntityId).iterator();
                while ( containedEntInstIter.hasNext() )
                {
                    final Object containedEntInstObj = containedEntInstIter.next();
                    final InterviewEntityInstance containedEntInst = (InterviewEntityInstance)containedEntInstObj;
                    if ( deletedInstances.containsKey(containedEntInst.getIdentifier()) )
                    {
                        instancesToRemove.add(containedEntInst);
                    }
                }
                final Iterator instToRemoveIter = instancesToRemove.iterator();
                while ( instToRemoveIter.hasNext() )
                {
                    final Object instToRemoveObj = instToRemoveIter.next();
                    final InterviewEntityInstance instToRemove = (InterviewEntityInstance)instToRemoveObj;
                    // Matching children are collected first and detached only after the scan of
                    // the child list ends.
                    instToRemove.setContainmentParent(null);
                }
            }
        }
    }
    
    private void rollback()
    {
        // Assemble new session and restore internally managed data
        logger.info("Rolling back transaction...");
        this.session = (LocalSession)engine.createSession(rulebase, locale);
        this.session.getGlobalEntityInstance().setName("global");
        // Settings made on the previous session are applied again to the new one.
        if ( this.isSecondPerson )
        {
            this.session.enableDefaultSecondPerson();
        }
        if ( this.formatter != null )
        {
            // setFormatter also makes the new session think and records its state count.
            this.setFormatter(formatter);
        }
        // The state count must be taken from the new session before the replay, because doSubmit
        // begins with checkSessionIntegrity. If the old session's count were still recorded, the
        // replay would throw CorruptSessionException.
        sessionStateCount = session.getStateCount();
        // Sort, create, delete, and wire up as necessary for all objects:
        final TransactionResult result = this.doSubmit(this.currentUserData);
        if (result.getErrors().size() > 0)
        {
            final Iterator errorIter = result.getErrors().iterator();
            while ( errorIter.hasNext() )
            {
                final Object errorObj = errorIter.next();
                logger.error("Error attempting to rollback transaction: " +
                             ((com.oracle.determinations.interview.engine.data.error.Error)errorObj).getMessage());
            }
            throw new InterviewEngineException("Error(s) occurred while trying to rollback the " +
                                               "transaction!");
        }
        // The listener is attached only after the replay succeeds, so inferencing during the
        // replay is not reported to it. The results returned by setData come from the failed
        // submission alone.
        this.session.addInferencingListener(this.inferencingListener);
    }

    private com.oracle.determinations.engine.EntityInstance getEntityInstance( final InterviewEntityInstance iInst )
    {
        if ( iInst.getIdentifier() == InterviewInstanceIdentifier.GLOBAL_IDENTIFIER )
        {
            return this.session.getGlobalEntityInstance();
        }
        else
        {
            com.oracle.determinations.engine.EntityInstance inst = null;
            final com.oracle.determinations.engine.Entity ent =
                this.session.getRulebase().getEntity(iInst.getEntityId());
            if ( ent != null )
            {
               // Returns null when either the entity or the named instance is unknown.
               inst = ent.getEntityInstance(this.session, iInst.getInstanceName());
            }
            return inst;
        }
    }

    // Checks that the session's state count still matches the one last recorded by this
    // manager, i.e. that the session has not been changed outside of it.
    //
    // @throws CorruptSessionException if the state counts differ.
    private void checkSessionIntegrity()
    {
        // A null session, as left by destroyRuleSession, skips the check.
        if ( this.session != null && sessionStateCount != session.getStateCount() )
        {
            throw new CorruptSessionException();
        }
    }
}
