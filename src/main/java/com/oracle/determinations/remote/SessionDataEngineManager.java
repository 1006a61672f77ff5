package com.oracle.determinations.remote;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.DecisionReportNode;
import com.oracle.determinations.engine.DecisionReportOptions;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.InferencingEvent;
import com.oracle.determinations.engine.InferencingType;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.engine.SentenceForm;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.util.datetime.YearMonthDay;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Manager to perform update of SessionData independently of any XML.
 */
public final class SessionDataEngineManager implements Serializable
{
    /**
     * The engine session is transient, so serializing this manager writes only the SessionData,
     * the event collector and the sentence-text setting.
     */
    private static final long serialVersionUID = 5013285040060227774L;

    private final transient Session m_EngineSession;
    /**
     * The data collected from the engine session, or to be updated.
     */
    private final SessionData  m_SessionData;
    /** inferencing event listener, that records all inferencing events */
    private final InferencingEventCollector m_InferencingEventCollector = new InferencingEventCollector();
    /** should sentence text fields be collected, or left empty */
    private final SessionSentenceText m_IncludeSentenceText;

    /**
     * Create SessionDataEngineManager object.
     * @param sessionData The SessionData to be populated or updated.
     * @param engineSession the engine session to read from.
     */
    public SessionDataEngineManager(SessionData sessionData, Session engineSession)
    {
        m_SessionData = sessionData;
        m_EngineSession = engineSession;
        // The listener is registered here, so only inferencing events raised after construction
        // are collected. Each new manager on the same session adds one more listener.
        m_EngineSession.addInferencingListener(m_InferencingEventCollector);
        // With this constructor, sentence texts are always collected.
        m_IncludeSentenceText = SessionSentenceText.INCLUDE;
    }

    /**
     * Create SessionDataEngineManager object.
     * @param sessionData The SessionData to be populated or updated.
     * @param engineSession the engine session to read from.
     * @param includeSentenceText should sentence texts be included?
     */
    public SessionDataEngineManager(SessionData sessionData,
                                    Session engineSession,
                                    SessionSentenceText includeSentenceText)
    {
        m_SessionData = sessionData;
        m_EngineSession = engineSession;
        m_EngineSession.addInferencingListener(m_InferencingEventCollector);
        m_IncludeSentenceText = includeSentenceText;
    }

    public Session getEngineSession()
    {
        return m_EngineSession;
    }

    /**
     * Get the SessionData
     *
     * @return the SessionData
     */
    public SessionData getSessionData()
    {
        return m_SessionData;
    }

    /**
     * Update the SessionData member to be the same as the engine session contents.
     * All aspects of the SessionData are completely overwritten.
     * This could be a slow-ish operation O(n) where n is the number of entity instances in the session,
     * and the number of relationships.
     */
    public void updateSessionData()
    {
        // The header fields come straight from the session and its rulebase and overwrite whatever
        // the SessionData held.
        final Locale languageLocale = m_EngineSession.getLanguageLocale();
        m_SessionData.setLocale(languageLocale != null ? languageLocale.toLanguageTag() : null);
        m_SessionData.setRegion(m_EngineSession.getRulebase().getRegion());
        m_SessionData.setRulebase(m_EngineSession.getRulebase().getBaseFileName());
        m_SessionData.setBuildTime(m_EngineSession.getRulebase().getPropertyValue("__DateTime"));
        //If the data has been reviewed since the last version, update the initial values
        resetChangeFlags();
        //Push all the information from the engine session into the session data.
        updateEntityInstanceSetData();
        // Relationships, decision reports and events map engine instances back to instance data
        // through findInstance, which throws IllegalStateException when no match exists. So the
        // entity tree has to be brought up to date first.
        updateAllRelationshipInstanceData();
        updateAllDecisionReportData();
        updateInferencingEvents();
        // Until the data is marked reviewed again, later refreshes OR new changes into the
        // existing change flags instead of replacing them.
        m_SessionData.setReviewed(false);
    }

    /**
     * Update the entity instance tree, starting from the global entity.
     */
    private void updateEntityInstanceSetData()
    {
        final Rulebase rulebase = m_EngineSession.getRulebase();
        final Entity ent = rulebase.getGlobalEntity();
        // The global entity is the only root. Every other instance is reached by recursing through
        // child entities.
        final EntityInstanceSetData entInstSetData = m_SessionData.getRootEntityInstanceSet(ent.getName());
        updateEntityInstanceData(entInstSetData, ent, null, null);
    }

    /**
     * Recursive method which maintains the Hierarchy of the entity instance tree.
     * Iterate over the EntityInstances of an Entity in the SessionData to obtain the EntityInstanceData,
     * then iterate over the EntityInstances in the engine session to check for new EntityInstances.
     * @param entInstSetData
     * @param ent
     * @param parentEntInstData
     * @param parentEntInst
     */
    private void updateEntityInstanceData(final EntityInstanceSetData entInstSetData,
                                          final Entity ent,
                                          final EntityInstanceData parentEntInstData,
                                          final EntityInstance parentEntInst)
    {
        // Instance data is matched by name and by position among its siblings, so index counts the
        // engine instances seen so far.
        int index = 0;
        final List entityInstances;
        if(parentEntInst == null)
        {
            // At the root there is no parent, so all instances of the entity in the session are
            // listed. Below the root, only the children of the parent instance are listed.
            entityInstances = ent.getEntityInstances(m_EngineSession);
        }
        else
        {
            entityInstances = parentEntInst.getChildren(ent);
        }

        for(final Object o : entityInstances)
        {
            final EntityInstance entInst = (EntityInstance) o;
            // This fetches existing data for the name and position, or creates it; the call is
            // expected to return a usable entry either way.
            final EntityInstanceData entInstData = entInstSetData.getEntityInstance(entInst.getName(), index, parentEntInstData);
            ++index;
            updateEntityInstanceData(entInstData, entInst);
            updateChildEntityInstanceSetData(entInstData, entInst);
        }

        //delete any remainder
        while(index < entInstSetData.getEntityInstances().size())
        {
            final EntityInstanceData deadEntInstData
                = (EntityInstanceData) entInstSetData.getEntityInstances().get(index);
            entInstSetData.removeEntityInstanceAt(index);
        }
    }


    /**
     * recursive sub call, to update child entity instances from an entity instance.
     * @param parentData the entity instance data to update
     * @param parentEntityInstance the entity instance from the engine.
     */
    private void updateChildEntityInstanceSetData(final EntityInstanceData parentData,
                                                  final EntityInstance parentEntityInstance)
    {
        // Child entity sets are matched by position in the same way as instances, and surplus sets
        // are trimmed after the loop.
        final Iterator entIter = parentEntityInstance.getEntity().getChildEntities().iterator();
        int index = 0;
        while(entIter.hasNext())
        {
            final Entity ent = (Entity) entIter.next();
            final EntityInstanceSetData entInstSetData = parentData.getChildEntityInstanceSet(ent.getName(), index);
            ++index;
            // The collected flag is copied from the engine's containment-complete state for this
            // child entity.
            final boolean entityCollected = parentEntityInstance.isContainmentComplete(ent);
            entInstSetData.setEntityCollected(entityCollected);
            // This recurses with the engine parent set, so only the children of
            // parentEntityInstance are listed for this set.
            updateEntityInstanceData(entInstSetData, ent, parentData, parentEntityInstance);
        }

        //delete any remainder
        while(index < parentData.getChildEntityInstanceSets().size())
        {
            parentData.removeChildEntityInstanceSetAt(index);
        }
    }

    /**
     * Refreshes every attribute of the entity and derives the instance-level attribute-changed
     * flag.
     */
    private void updateEntityInstanceData(final EntityInstanceData entInstData,
                                          final EntityInstance entInst)
    {
        boolean anyChanged = false;

        //update all attributes
        for (Object o1 : entInst.getEntity().getAttributes()) {
            final Attribute attr = (Attribute) o1;
            final AttributeInstanceData attrInstData = entInstData.getAttributeInstance(attr.getName());
            refreshFromEngine(attrInstData, attr, entInst);

            if (attrInstData.isChanged()) {
                anyChanged = true;
            }
        }
        // If the data was reviewed, the flag shows only this refresh. Otherwise an earlier
        // unreviewed change stays set even when nothing changed this time.
        if (m_SessionData.isReviewed()) {
            entInstData.setAttributeChanged(anyChanged);
        } else {
            entInstData.setAttributeChanged(entInstData.isChanged() || anyChanged);
        }
    }

    private void updateAllRelationshipInstanceData()
    {
        final Rulebase rulebase = m_EngineSession.getRulebase();
        // Every instance of every entity is visited, not only those reached from the global
        // entity. findInstance throws if an engine instance has no instance data.
        for (Object o : rulebase.getEntities()) {
            final Entity ent = (Entity) o;
            for (Object o2 : ent.getEntityInstances(m_EngineSession)) {
                final EntityInstance entInst = (EntityInstance) o2;
                final EntityInstanceData entInstData = findInstance(entInst);
                updateRelationshipInstanceData(entInstData, entInst);
            }
        }
    }

    /**
     * Update the relationshipData on the instanceData from the entInst.
     * @param entInstData The entity instance data to get relationship data from.
     * @param entInst The entity instance from the engine.
     */
    private void updateRelationshipInstanceData(final EntityInstanceData entInstData,
                                                final EntityInstance entInst)
    {
        //list of relationships to be deleted, under this EntityInstance.
        final List deadRelationships = new ArrayList<>();

        //iterate over all relationships on entinstdata to find any that are missing
        //collect them into a dead list.
        for (final Iterator relInstDataIter = entInstData.getRelationshipInstances().iterator();
                relInstDataIter.hasNext();) {
            final RelationshipInstanceData relInstData = (RelationshipInstanceData) relInstDataIter.next();
            // An entry is dead when the entity no longer declares a relationship of that name.
            if (null == entInst.getEntity().getRelationship(relInstData.getRelationshipName())) {
                deadRelationships.add(relInstData);
            }
        }

        //delete all the dead relationship instances
        for (final Iterator deadRelInstDataIter = deadRelationships.iterator();
                deadRelInstDataIter.hasNext();) {
            final RelationshipInstanceData relInstData = (RelationshipInstanceData) deadRelInstDataIter.next();
            entInstData.removeRelationshipInstance(relInstData);
        }

        // Targets are mapped to instance data in the whole SessionData, because a target may sit
        // anywhere in the tree.
        final SessionData session = entInstData.getEntityInstanceSet().getSession();

        //Iterate over all relationships
        for (final Iterator relIter = entInst.getEntity().getRelationships().iterator();
                relIter.hasNext();)
        {
            final Relationship rel = (Relationship) relIter.next();
            // This fetches or creates the data entry for each relationship the entity declares, so
            // after this loop every declared relationship has an entry.
            final RelationshipInstanceData relInst = entInstData.getRelationshipInstance(rel.getName());
            relInst.setInferred(rel.getInferencingType().isInferred());
            relInst.setText(rel.getText());
            if (m_IncludeSentenceText == SessionSentenceText.INCLUDE)
            {
                relInst.setSubstitutedText(rel.getSubstitutedText(entInst));
            }
            relInst.setUserSet(rel.isUserSet(entInst));
            // Only the primary direction of a containment relationship is marked as containment,
            // so the reverse direction is not treated as containment.
            relInst.setContainment(rel.isContainmentRelationship() && rel.isPrimaryDirection());
            //set the name of the target entity of the relationship
            final String targetEntityName = rel.getTargetEntity().getName();
            relInst.setTargetEntity(targetEntityName);
            //If the relationship value is known then do the following
            if(rel.isKnown(entInst))
            {
                //get a list of all the targets of the relationship as entity instances from the engine
                final List newTargets =
                    MappingUtils.mapInstancesToData(session, targetEntityName, rel.getAllTargets(entInst));
                //update the Data relationship targets
                relInst.setKnown(newTargets);
            }
            else
            {
                //get a list of all the known targets of the relationship (whether certain or uncertain)
                final List newKnownTargets =
                    MappingUtils.mapInstancesToData(session, targetEntityName, rel.getKnownTargets(entInst));
                //get a list of all the known NOT targets of the relationship (whether certain or uncertain)
                final List newKnownNotTargets =
                    MappingUtils.mapInstancesToData(session, targetEntityName, rel.getKnownNotTargets(entInst));
                //Check if the relationship is uncertain
                if (rel.isUncertain(entInst))
                {
                    relInst.setUncertain(newKnownTargets, newKnownNotTargets);
                }
                //The relationship must be unknown
                else
                {
                    relInst.setUnknown(newKnownTargets, newKnownNotTargets);
                }
            }
        }
    }

    /**
     * Use RuleEngineUpdater to apply changes from SessionData into the engine session.
     */
    public void updateEngineSession()
    {
        // Each call uses a fresh updater bound to the current engine session.
        updateEngineSession(new RuleEngineUpdater(m_EngineSession));
    }

    /**
     * Reset all attribute and entity changed state, if the session data has been reviewed.
     */
    public void resetChangeFlags()
    {
        // Flags are cleared only once the data has been reviewed, so unreviewed changes keep
        // accumulating.
        if (m_SessionData.isReviewed())
        {
            m_SessionData.clearChangeFlags();
        }
    }

    /**
     * Update the engine session to be the same as the SessionData.
     * Errors returned by the updater are added to the SessionData.
     * @param updater the updater to use. By default RuleEngineUpdater is used,
     * but an alternate EngineUpdater implementation can be substituted to achieve
     * a different result. The supplied EngineUpdater implementation must be consistent
     * with the Session being updated. The implementation must also throw
     * IllegalArgumentException for arguments which are inconsistent with the Session
     * (i.e. what it would throw if SessionDataEngineManager was left to apply
     * the same arguments).
     */
    public void updateEngineSession(final EngineUpdater updater)
    {
        // Only errors from this run are left in the SessionData, because earlier errors are
        // cleared first.
        m_SessionData.clearErrors();

        //Set the attributes, ignoring derived attributes
        //Do this recursively using a depth first search.
        if(!m_SessionData.isEmpty())
        {
            final EntityInstanceSetData entInstSetData = m_SessionData.getRootEntityInstanceSet();
            final String entName = entInstSetData.getEntityName();
            // A root entity name that the rulebase does not know causes the whole instance walk to
            // be skipped, with no error.
            final Entity ent = m_EngineSession.getRulebase().getEntity(entName);
            if(ent != null)
            {
                for(final Object o : entInstSetData.getEntityInstances())
                {
                    final EntityInstanceData entInstData = (EntityInstanceData) o;
                    // If the updater cannot enter an instance, its attributes and its whole
                    // subtree are skipped.
                    if(updater.enterEntityInstance(ent, entInstData))
                    {
                        updateEngineEntityInstance(updater, ent, entInstData);
                        updateChildEntityInstances(updater, entInstData);
                    }
                    updater.leaveEntityInstance();
                }
            }
        }

        //store the relationships
        updateEngineRelationships(updater);
        //Handle any errors returned
        final List errors = updater.apply(); //apply all the changes
        for (final Object errObj : errors)
        {
            m_SessionData.addError((ErrorData) errObj);
        }
    }

    /**
     * Pushes dirty, non-inferred attribute values of one instance into the updater, which is
     * positioned on that instance.
     */
    private void updateEngineEntityInstance(final EngineUpdater updater,
                                                final Entity ent,
                                                final EntityInstanceData entInstData)
    {
        for(final Object o : entInstData.getAttributeInstances())
        {
            final AttributeInstanceData attrInstData = (AttributeInstanceData) o;
            final Attribute attr = ent.getAttribute(attrInstData.getName());
            if(attrInstData.isDirty()) //Only update dirty attributes
            {
                // The dirty flag is cleared before the inferred check. A dirty inferred attribute
                // is therefore dropped and not retried on the next update.
                attrInstData.setDirty(false); //mark the attribute as no longer dirty
                if(!attrInstData.isInferred()) //ignore derived attributes
                {
                    //try to set the attribute value into the session.
                    updater.setValue(attr, attrInstData.getValue());
                }
            }
        }
    }

    private void updateChildEntityInstances(final EngineUpdater updater,
                                            final EntityInstanceData parentData)
    {
        for(final Object o : parentData.getChildEntityInstanceSets())
        {
            final EntityInstanceSetData entInstSetData = (EntityInstanceSetData) o;
            final String entName = entInstSetData.getEntityName();
            final Entity ent = m_EngineSession.getRulebase().getEntity(entName);
            //ignore inferred entities
            if(ent != null && !ent.isInferred())
            {
                for(final Object o2 : entInstSetData.getEntityInstances())
                {
                    final EntityInstanceData entInstData = (EntityInstanceData) o2;
                    //only update entity instances the updater could enter
                    if(updater.enterEntityInstance(ent, entInstData))
                    {
                        updateEngineEntityInstance(updater, ent, entInstData);
                        updateChildEntityInstances(updater, entInstData);
                    }
                    updater.leaveEntityInstance();
                }

                //unbind all the children that are not present.
                final Entity parentEnt = ent.getParentEntity();
                // The engine parent is looked up by the data's instance label. If it is not found,
                // no engine children are deleted for this set.
                final EntityInstance parentEI = parentEnt.getEntityInstance(m_EngineSession, parentData.getInstanceLabel());
                if(parentEI != null)
                {
                    //Make a copy of the entity instances list, so we are not iterating the object we are changing
                    //find all entity instances that need to be deleted.
                    //i.e. those that cannot be found in the corresponding array of EntityInstanceData.
                    final List entInstances = new ArrayList<>(parentEI.getChildren(ent));
                    for (final Object o2 : entInstances) {
                        final EntityInstance entInst = (EntityInstance) o2;
                        // Engine children with no data entry of the same name are deleted.
                        // Removing an entry from the data is how an instance gets deleted.
                        if(entInstSetData.findEntityInstance(entInst.getName()) == null)
                        {
                            //Unbind the entity instance.
                            updater.deleteEntityInstance(entInst);
                        }
                    }
                }
            }
        }
    }

    /**
     * For all relationships modify engine state if changed (and not system-inferred).
     * @param updater the updater to update relationships with.
     */
    private void updateEngineRelationships(final EngineUpdater updater)
    {
        // This walks every instance set in the data, not only the root tree, so relationships of
        // all instances are considered.
        for (final Object o : m_SessionData.getAllEntityInstanceSets()) {
            final EntityInstanceSetData entInstSetData = (EntityInstanceSetData) o;
            final Entity ent = m_EngineSession.getRulebase().getEntity(entInstSetData.getEntityName());
            //Ignore inferred entities
            if(ent == null || ent.isInferred()) {
                continue;
            }
            for (final Object o2 : entInstSetData.getEntityInstances()) {
                final EntityInstanceData entInstData = (EntityInstanceData) o2;
                // The updater is positioned using the containment parent, the same way the entity
                // walk positions it.
                if(updater.enterEntityInstance(ent, entInstData))
                {
                    //for each of the relationships
                    for (final Object o3 : entInstData.getRelationshipInstances()) {
                        final RelationshipInstanceData relInst = (RelationshipInstanceData) o3;
                        final Relationship rel = ent.getRelationship(relInst.getRelationshipName());
                        if (rel.isInferred()) {
                            continue; //don't attempt to set the inferred relationship itself.
                        }
                        if (rel.isContainmentRelationship()) {
                            continue;    //don't attempt to set a containment relationship
                        }
                        final boolean userSet = relInst.isUserSet();
                        // An unknown entry always resets the engine relationship. Entries that are
                        // known or uncertain but not user-set are left alone, so values the engine
                        // holds are kept.
                        if(relInst.isUnknown())
                        {
                            //we are in an unknown state
                            //can always just set to unknown here
                            updater.setRelationship(rel, null);
                        }
                        else if(userSet)
                        {
                            //set the relationship values
                            //otherwise leave it be and let it keep its actual value.
                            updater.setRelationship(rel, relInst.getTargets());
                        }
                    }
                    //reset containment status.
                    updateContainedEntitiesCollectedState(updater, ent, entInstData);
                }
                updater.leaveEntityInstance();
            }
        }
    }

    /**
     * Marks each contained entity of the updater's current instance complete or not, as its
     * child set in the data says.
     */
    private static void updateContainedEntitiesCollectedState(final EngineUpdater updater, Entity entity, EntityInstanceData entInstData)
    {
      List contCollectedEntities = entInstData.getChildEntityInstanceSets();
      List containmentRels = entity.getChildContainmentRelationships();
      for (int i=0; i<containmentRels.size(); i++)
      {
         Relationship rel = (Relationship) containmentRels.get(i);
         Entity containedEnt = rel.getTargetEntity();
         EntityInstanceSetData childSetData = findChildEntity(contCollectedEntities, containedEnt.getName());
         // A contained entity counts as complete only when a matching child set exists and is
         // marked collected. A missing set marks it incomplete.
         if(childSetData != null && childSetData.isEntityCollected())
            updater.setContainmentComplete(containedEnt, true);
         else
            updater.setContainmentComplete(containedEnt, false);
      }
    }

   /**
    * Returns the first set with the given entity name, or null if none matches.
    */
   private static EntityInstanceSetData findChildEntity(List entities, String name)
   {
      for (int i=0; i < entities.size(); i++)
      {
         EntityInstanceSetData set = (EntityInstanceSetData) entities.get(i);
         if (name.equals(set.getEntityName()))
            return set;
      }
      return null;
   }

    /**
     * Copies one attribute's engine state into its data entry.
     */
    private void refreshFromEngine(final AttributeInstanceData attrInstData, final Attribute attr,
                                   final EntityInstance entInst)
    {
        // A freshly read value must not count as a user edit, or the next updateEngineSession
        // would write it back.
        attrInstData.setDirty(false);
        if (m_SessionData.isReviewed())
        {
            attrInstData.setChanged(false);
        }

        final Object value = attr.getValue(entInst);
        attrInstData.setValueInternal(value); //Use setValueInternal to avoid setting DIRTY
        if(m_IncludeSentenceText == SessionSentenceText.INCLUDE)
        {
            attrInstData.setText(attr.getSubstitutedText(entInst, SentenceForm.CURRENT));
            attrInstData.setQuestionText(attr.getSubstitutedText(entInst, SentenceForm.QUESTION));
        }
        attrInstData.setInferred(attr.isInferred(entInst));
        // Text is left untouched when sentence text is excluded. The value, inferred flag and type
        // are always refreshed.
        attrInstData.setType(attr.getValueType());
    }

    private void updateAllDecisionReportData()
    {
        for (final Iterator decisionReportIter = m_SessionData.getDecisionReports().iterator();
                decisionReportIter.hasNext();) {
            final DecisionReportData decisionReportData = (DecisionReportData) decisionReportIter.next();
            final EntityInstanceData entInstData = decisionReportData.getEntityInstance();
            // A report on an instance that has been removed from the data cannot be rebuilt, so
            // the whole refresh fails with IllegalStateException.
            if (entInstData.isDetached()) {
                throw new IllegalStateException("Decision report for attribute "
                    + decisionReportData.getAttributeName()
                    + " cannot be updated - entity instance "
                    + entInstData.getInstanceLabel()
                    + " no longer exists");
            }
            final Entity ent = m_EngineSession.getRulebase().getEntity(entInstData.getEntityInstanceSet().getEntityName());
            final EntityInstance entInst = findInstance(entInstData);
            if (decisionReportData.getDecisionReportType() == DecisionReportNodeType.Attribute) {
                final Attribute attr = ent.getAttribute(decisionReportData.getAttributeName());
                boolean showSilentAndInvisible = decisionReportData.getIncludeSilentAndInvisible();
                // A base-only report always includes silent and invisible nodes, whatever the
                // stored flag says.
                if (decisionReportData.getBaseOnly()) showSilentAndInvisible = true;
                DecisionReportOptions options = DecisionReportOptions.RELEVANT
                    .withSilentInvisible(showSilentAndInvisible, showSilentAndInvisible)
                    .withDateRange(decisionReportData.getRelevantStartDate(), decisionReportData.getRelevantEndDate());
                // Relevant nodes are the default; irrelevant ones are added only when
                // relevant-only is off.
                if (!decisionReportData.getRelevantOnly()) {
                    // relevant and irrelevant
                    options = options.withIrrelevantAndRelevance();
                }
                final DecisionReportNode report = attr.getDecisionReport(entInst, options);
                // Each report gets its own node map, so nodes are shared within one report but
                // never across reports.
                final Map createdNodes = new HashMap<>();
                DecisionReportNodeData rootNodeData = convertDecisionReportNode(
                    createdNodes, report, decisionReportData.getBaseOnly(), true, null);
                decisionReportData.setRootNode(rootNodeData);
            }
            else {
                final Relationship relationship = ent.getRelationship(decisionReportData.getRelationshipName());
                boolean showSilentAndInvisible = decisionReportData.getIncludeSilentAndInvisible();
                if (decisionReportData.getBaseOnly()) showSilentAndInvisible = true;
                // No date range for relationship reports
                DecisionReportOptions options = DecisionReportOptions
                    .irrelevant(!decisionReportData.getRelevantOnly())
                    .withSilentInvisible(showSilentAndInvisible, showSilentAndInvisible);
                final DecisionReportNode report = relationship.getDecisionReport(entInst, options);
                final Map createdNodes = new HashMap<>();
                DecisionReportNodeData rootNodeData = convertDecisionReportNode(
                    createdNodes, report, decisionReportData.getBaseOnly(), true, null);
                decisionReportData.setRootNode(rootNodeData);
            }
        }
    }

    /**
     *
     * @param createdNodes
     * @param reportNode
     * @return if this node was present in createdNodes, return it, otherwise
     * create it, put it into createdNodes, return it.
     */
    private DecisionReportNodeData convertDecisionReportNode(Map createdNodes, DecisionReportNode reportNode, boolean baseOnly, boolean isRoot, DecisionReportNodeData rootDecisionNodeData)
    {
        final EntityInstance entInst = reportNode.getEntityInstance();
        final EntityInstanceData entInstData = findInstance(entInst);
        final DecisionReportNodeType decisionNodeType;
        final String itemName;
        if (reportNode.getRelationship() != null) {
            decisionNodeType = DecisionReportNodeType.Relationship;
            itemName = reportNode.getRelationship().getName();
        }
        else {
            decisionNodeType = DecisionReportNodeType.Attribute;
            itemName = reportNode.getAttribute().getName();
        }
        final String key = Integer.toString(reportNode.getNodeId());
        //find or create the DecisionReportNodeData
        DecisionReportNodeData decisionNodeData = (DecisionReportNodeData) createdNodes.get(key);
        if(decisionNodeData == null) {
            if (reportNode.getRelationship() != null) {
                decisionNodeData = new DecisionReportNodeData(
                    entInstData,
                    decisionNodeType,
                    itemName,
                    key,
                    reportNode.getStartRelevance(),
                    reportNode.getEndRelevance());
                createdNodes.put(key, decisionNodeData);
                // handle children
                Relationship rel = reportNode.getRelationship();
                // Known targets become entity-instance child nodes only in full reports. Base-only
                // reports leave them out.
                if (!baseOnly) {
                    final List knownTargets = rel.getKnownTargets(entInst);
                    if (knownTargets != null && !knownTargets.isEmpty()) {
                        for (final Object o1 : knownTargets) {
                            final EntityInstance childEI = (EntityInstance) o1;
                            final DecisionReportNodeData childNodeData =
                                convertEIReportNode(createdNodes, childEI, reportNode.getStartRelevance(), reportNode.getEndRelevance());
                            if (childNodeData != null) {
                                decisionNodeData.addChild(childNodeData);
                            }
                        }
                    }
                }
                for (final Object o1 : reportNode.getChildren()) {
                    final DecisionReportNode childNode = (DecisionReportNode) o1;
                    final DecisionReportNodeData childNodeData =
                        convertDecisionReportNode(createdNodes, childNode, baseOnly, false, rootDecisionNodeData);
                    if (childNodeData != null) {
                        decisionNodeData.addChild(childNodeData);
                    }
                }
            }
            else {
                // In a base-only report, a non-root attribute gets a node only if it is
                // base-level. Other nodes return null, and their base-level descendants are
                // attached to the root instead.
                if (baseOnly && !isRoot) {
                    boolean isBaseLevelAttr = reportNode.getAttribute().getInferencingType() == InferencingType.BASE_LEVEL_ATTR;
                    if (isBaseLevelAttr) {
                        decisionNodeData = new DecisionReportNodeData(
                            entInstData,
                            decisionNodeType,
                            itemName,
                            key,
                            reportNode.getStartRelevance(),
                            reportNode.getEndRelevance());
                        createdNodes.put(key, decisionNodeData);
                    }
                }
                else {
                    decisionNodeData = new DecisionReportNodeData(
                        entInstData,
                        decisionNodeType,
                        itemName,
                        key,
                        reportNode.getStartRelevance(),
                        reportNode.getEndRelevance());
                    createdNodes.put(key, decisionNodeData);
                    // The root data node is passed down so that skipped intermediate levels can
                    // still attach base-level descendants to it.
                    if (isRoot) {
                        rootDecisionNodeData = decisionNodeData;
                    }
                }
                for (final Object o : reportNode.getChildren()) {
                    final DecisionReportNode childNode = (DecisionReportNode) o;
                    final DecisionReportNodeData childNodeData =
                        convertDecisionReportNode(createdNodes, childNode, baseOnly, false, rootDecisionNodeData);
                    if (decisionNodeData != null && childNodeData != null) {
                        decisionNodeData.addChild(childNodeData);
                    }
                    else if (baseOnly && rootDecisionNodeData != null && childNodeData != null) {
                        rootDecisionNodeData.addChild(childNodeData);
                    }
                }
            }
        }
        return decisionNodeData;
    }

    private DecisionReportNodeData convertEIReportNode(Map createdNodes, final EntityInstance childEI, YearMonthDay startRelevance, YearMonthDay endRelevance)
    {
        final EntityInstanceData entInstData = findInstance(childEI);
        // Entity-instance keys start with "ei_" plus entity name and identifier, so they cannot
        // clash with the plain numeric node-id keys. For example, identifier 3 of entity "child"
        // gives "ei_child_3".
        final String key = "ei_" + childEI.getEntity().getName() + "_" + childEI.getIdentifier();
        DecisionReportNodeData decisionNodeData = (DecisionReportNodeData) createdNodes.get(key);
        if(decisionNodeData == null) {
            decisionNodeData = new DecisionReportNodeData(
                entInstData,
                DecisionReportNodeType.EntityInstance,
                childEI.getName(),
                key,
                startRelevance,
                endRelevance
                );
            createdNodes.put(key, decisionNodeData);
        }
        return decisionNodeData;
    }

    /**
     * Returns null when the entity name is not in the rulebase. Throws IllegalStateException when
     * the entity exists but has no instance with the data's label.
     */
    private EntityInstance findInstance(final EntityInstanceData instanceData)
    {
        EntityInstance instance = null;
        final String entityName = instanceData.getEntityInstanceSet().getEntityName();
        final Entity entity = m_EngineSession.getRulebase().getEntity(entityName);
        if(entity != null)
        {
            final String name = instanceData.getInstanceLabel();
            instance = entity.getEntityInstance(m_EngineSession, name);
            if(instance == null)
            {
                throw new IllegalStateException("Instance "
                + name
                + " does not exist in session");
            }
        }
        return instance;
    }

    /**
     * Find the instance data associated with a given entity instance.
     * @param instance the entity instance to map
     * @return the instance data associated with the entity instance.
     */
    private EntityInstanceData findInstance(final EntityInstance instance)
    {
        final String entityName = instance.getEntity().getName();
        final String name = instance.getName();
        final EntityInstanceData instanceData = m_SessionData.findEntityInstanceData(name, entityName);
        if(instanceData == null)
        {
            throw new IllegalStateException("Instance "
                    + name
                    + " does not exist in session data");
        }
        return instanceData;
    }

    /**
     * Create an InferencingEventData for each InferencingEvent received
     * from the session
     */
    private void updateInferencingEvents()
    {
        // Events are copied in the order collected and then cleared, so each event is added to the
        // SessionData once. The instance data must already exist, which is why this runs after the
        // entity refresh.
        for (final Object o : m_InferencingEventCollector.getEvents()) {
            final InferencingEvent event = (InferencingEvent) o;
            final EntityInstanceData entInstData = findInstance(event.getEntityInstance());
            final InferencingEventData eventData
                = new InferencingEventData(
                    event.getName(),
                    event.getParameters(),
                    entInstData);
            m_SessionData.addInferencingEvent(eventData);
        }
        m_InferencingEventCollector.clearEvents();
    }
}
