package com.oracle.determinations.interview.engine.screens;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.interview.engine.data.model.InstanceStatus;
import com.oracle.determinations.interview.engine.data.model.InterviewEntityInstance;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.data.model.InterviewRelationshipInstance;
import com.oracle.determinations.interview.engine.screens.template.RelationshipControlTemplate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
* The interview control that represented an interview control that relates an
* entity instance to zero or more instances of reference data.
*/
public final class ReferenceRelationshipInterviewControl extends LocalAbstractInterviewControl
implements RelationshipInterviewControl {

    /** The indicates whether to exclude the source instance from the relationship options. */
    public static final String EXCLUDE_SELF_PROP = "exclude-self";

    /** The relationship being represented by this interview control. */
    private Relationship relationship = null;

    /** The attribute being used as the display value for the possible targets. */
    private Attribute targetDisplayAttribute = null;

    /** The entity being related to. */
    private Entity targetEntity = null;

    /** The instance identifier of the source of the relationship. */
    private InterviewEntityInstance src = null;

    /** Map of possible target instances, indexed by instance name. */
    private HashMap targetsById = new HashMap();

    /** List of all possible targets. */
    private ArrayList targets = new ArrayList();

    /** A map of all changes. */
    private HashMap changedInstances = new HashMap();

    /** Map of instances originating from the engine, indexed by name. */
    private HashMap engineInstances = new HashMap();

    /**
     * Perform post-initialisation tasks (such as related control creation).
     */
    @Override
    void doAdditionalInitialisation() {
        super.doAdditionalInitialisation();

        // The cast assumes this control is always built from a RelationshipControlTemplate; any
        // other template type fails here with a ClassCastException.
        RelationshipControlTemplate template =
            (RelationshipControlTemplate)getControlTemplate();

        this.targetDisplayAttribute = template.getIdentifyingAttribute();
        this.relationship = template.getRelationship();
        this.targetEntity = relationship.getTargetEntity();
        // The source identifier comes from the parent's context and must exist before the engine
        // lookup below. That lookup may return null, and every later step that uses srcInst allows
        // for that.
        this.src = new InterviewEntityInstance(parent.getContext());
        EntityInstance srcInst = getSource()
            .findEntityInstance(screen.getInterviewSession());

        // setTargets also runs when srcInst is null. The filter-relationship branch is then
        // skipped and every instance of the target entity is offered instead.
        setTargets(srcInst, template);

        if (srcInst != null) {
            // Create the current relationships
            List targetsForSource = relationship.getKnownTargets(srcInst);
            Iterator i = targetsForSource.iterator();

            // For each relationship, we create a new interview relationship
            while (i.hasNext()) {
                Object o = i.next();
                InterviewEntityInstance targetInstance = new InterviewEntityInstance(
                    ((EntityInstance)o).getEntity().getName(),
                    ((EntityInstance)o).getName()
                );
                InterviewRelationshipInstance relInstance = new InterviewRelationshipInstance(
                    relationship.getName(),
                    src,
                    targetInstance
                );
                // Status EXISTING marks a relationship the engine already holds. relate creates new
                // entries with status ADD, and unrelate and unrelateAll set status DELETE, which
                // hasRelationshipForTarget and getAllSet treat as not related.
                relInstance.setStatus(InstanceStatus.EXISTING);
                // The same object goes into both maps under the target instance name. A later
                // setStatus through either map changes both entries.
                engineInstances.put(
                    relInstance.getTarget().getIdentifier().getInstanceName(),
                    relInstance
                );

                // This is also a change, just one that has already been
                // established in the engine
                changedInstances.put(
                    relInstance.getTarget().getIdentifier().getInstanceName(),
                    relInstance
                );
            }
        }
    }

    private void setTargets(EntityInstance srcInst, RelationshipControlTemplate template) { 
        // When the property is absent this defaults to FALSE; a non-Boolean property value fails
        // the cast.
        boolean excludeSelf =
        ((Boolean)template.getControlProperty(EXCLUDE_SELF_PROP, Boolean.FALSE)).booleanValue();
        
        // Get all possible targets, filtered if necessary
        if (template.getFilterAttribute() != null) {
            // Find the attribute to test, then check to see if it is
            // true for each instance; if it is, add it as a possible
            // candidate instance
            Collection targetInsts = targetEntity.getEntityInstances(
                screen.getInterviewSession().getRuleSession()
            );

            Iterator iter = targetInsts.iterator();
            while (iter.hasNext()) {
                EntityInstance targetInst = (EntityInstance)iter.next();
                
                if (excludeSelf &&
                    isSameInst(srcInst, targetInst)) {
                    continue;
                }

                // Determine whether the attribute belongs to a global or
                // local entity so that we can pick the appropriate instance
                // (local entity attributes are resolved against the instance,
                // whilst global ones are resolved against the global instance)
                EntityInstance filterContext = 
                (template.getFilterAttribute().getEntity().isGlobal() ?
                    targetInst.getSession().getGlobalEntityInstance() :
                        targetInst);

                Object val = template.getFilterAttribute().getValue(
                    filterContext
                );

                // Null and Uncertain.INSTANCE both mean unknown and follow the template's
                // visibility default. Any other value must be a Boolean, or the cast below throws.
                if (val == null || val == Uncertain.INSTANCE) {
                    // We don't know whether this instance applies; if our
                    // default for visibility for the filtered group is
                    // true, include the instance
                    if (template.isAttributeFilterVisibleDefault()) {
                        addPossibleTarget(targetInst);
                    }
                } else if (((Boolean)val).booleanValue()) {
                    // We know that the filter applies, so add instance
                    addPossibleTarget(targetInst);
                }
            }
        } else if (template.getFilterRelationship() != null && srcInst != null) {
            // Get the opposite of the relationship from the source
            // instance, then use those as the possible targets for
            // this relationship, if the source is known
            if (template.getFilterRelationship().isKnown(srcInst) || 
                !template.isRelationshipFilterVisibleDefault() ) {
                // This branch also runs when the filter relationship is unknown but its visible
                // default is false. Then only targets already known for the source are offered.
                Collection targetInsts = template.getFilterRelationship().getKnownTargets(srcInst);
                Iterator iter = targetInsts.iterator();
                
                while (iter.hasNext()) {
                    EntityInstance targetInst = (EntityInstance)iter.next();
                    
                    if (excludeSelf &&
                        isSameInst(srcInst, targetInst)) {
                       
                        continue;
                    }
                    
                    addPossibleTarget(targetInst);
                }
            } else {
                // The relationship isn't known, so we have to calculate
                // the possible targets using the inverse relationship
                // for this one
                Collection excludedInsts = template.getFilterRelationship().getKnownNotTargets(srcInst);
                // Excluded instances are keyed by instance name only. The candidates checked
                // against them come from the same target entity, so the entity name is not
                // compared.
                HashMap excludedKeys = new HashMap(excludedInsts.size());
                Iterator iter = excludedInsts.iterator();
                
                while(iter.hasNext()) {
                    EntityInstance excludedInst = (EntityInstance)iter.next();
                    excludedKeys.put(excludedInst.getName(), excludedInst);
                }

                // Now check each instance of the target entity for the
                // filter relationship; if it isn't in the excluded set
                // and is being included, add it as a possible target
                iter = template.getFilterRelationship().getTargetEntity().getEntityInstances(srcInst.getSession()).iterator();
                
                // Candidates here are instances of the filter relationship's target entity, not of
                // targetEntity. relate later builds target identifiers using targetEntity's name.
                while (iter.hasNext()) {
                    EntityInstance targetInst = (EntityInstance)iter.next();
                    
                    if (excludedKeys.containsKey(targetInst.getName()))
                    {
                        continue;
                    }
                    
                    if (excludeSelf && 
                        isSameInst(srcInst, targetInst)) {
                        continue;
                    }
                    
                    addPossibleTarget(targetInst);
                }
            }
        } else {
            // Get all instances and add them for there to be possible
            // related instances
            Collection targetInsts = targetEntity.getEntityInstances(
                screen.getInterviewSession().getRuleSession()
            );
            // Reached when there is no filter, and also when a filter relationship is set but
            // srcInst is null.
            Iterator iter = targetInsts.iterator();
            
            while (iter.hasNext()) {
                EntityInstance possible = (EntityInstance)iter.next();
                
                if (excludeSelf && 
                    isSameInst(srcInst, possible)) {
                    continue;
                }
                
                addPossibleTarget(possible);
            }
        }
    }
    
    /**
     * Two instances match only when both the entity name and the instance name are equal. A null
     * source never matches, so excludeSelf has no effect without a source instance.
     */
    private boolean isSameInst(EntityInstance srcInst,
                               EntityInstance targetInst) {
        
        if (srcInst == null) {
            return false;
        }
        
        return (srcInst.getEntity().getName()
                .equals(targetInst.getEntity().getName())) && 
                (srcInst.getName()
                .equals(targetInst.getName()));
    }
    

    private void addPossibleTarget(EntityInstance targetInst) {
        String name = targetInst.getName();
        // With no display attribute, or when its value is null or uncertain, the instance name
        // itself becomes the label.
        Object displayVal = (targetDisplayAttribute != null ?
                targetDisplayAttribute.getValue(targetInst) :
                    name);

        if (displayVal == null || displayVal == Uncertain.INSTANCE) {
            displayVal = name;
        }

        // targets keeps insertion order for getAllPossibleTargets, and targetsById is the
        // membership check for every lookup. A name added twice appears twice in targets but only
        // once in targetsById, with the later label.
        targets.add(name);
        targetsById.put(name, displayVal);
    }

    /**
     * Establish a relationship between this interview relationship's source
     * instance and the target instance with a given name.
     * @param           targetInstanceName the name of the instance to relate
     * @exception       IllegalArgumentException if the named instance is not
     *		valid
     */
    public void relate(String targetInstanceName)
        throws IllegalArgumentException {
        // Only names collected by setTargets are accepted. Any other name throws, including null.
        if (!targetsById.containsKey(targetInstanceName)) {
            throw new IllegalArgumentException(
                "Invalid target instance: " + targetInstanceName
            );
        }

        // Initialisation puts every engine relationship into changedInstances, so relating one of
        // them removes it from getChangedInstances. The removed object keeps any status 2 that
        // unrelate set, and hasRelationshipForTarget then answers from engineInstances alone. A
        // repeated relate of a non-engine name replaces the pending status-1 entry.
        if (!engineInstances.containsKey(targetInstanceName)) {
            // This isn't an existing instance, so add the entity instance
            // as a change
            InterviewEntityInstance target = new InterviewEntityInstance(
                targetEntity.getName(),
                targetInstanceName
            );
            InterviewRelationshipInstance inst = new InterviewRelationshipInstance(
                relationship.getName(),
                src,
                target,
                InstanceStatus.ADD
            );

            changedInstances.put(targetInstanceName, inst);
        } else if (changedInstances.containsKey(targetInstanceName)) {
            // This is an existing instance which has changed; unset
            // the change
            changedInstances.remove(targetInstanceName);
        }
    }

    /**
     * Establish that there is no relationship between this interview
     * relationship's source instance and the target instance with a given name.
     * This is effectively used to delete the relationship if it has been
     * committed to the engine.
     * @param           targetInstanceName the name of the instance to relate
     * @exception       IllegalArgumentException if the named instance is not
     *		valid
     */
    public void unrelate(String targetInstanceName)
        throws IllegalArgumentException {
        if (!targetsById.containsKey(targetInstanceName)) {
            throw new IllegalArgumentException(
                "Invalid target instance: " + targetInstanceName
            );
        }

        // Setting status 2 here also changes the entry in engineInstances, since both maps hold
        // the same object. A name held by neither map is a no-op.
        if (engineInstances.containsKey(targetInstanceName)) {
            // This relationship exists in the engine, so establish
            // a change that will show that this one is going
            InterviewRelationshipInstance inst =
                (InterviewRelationshipInstance)engineInstances.get(
                    targetInstanceName
                );
            inst.setStatus(InstanceStatus.DELETE);

            changedInstances.put(targetInstanceName, inst);
        } else if (changedInstances.containsKey(targetInstanceName)) {
            // This relationship isn't in the engine, so if there's an
            // entry in the changed set, remove it
            changedInstances.remove(targetInstanceName);
        }
    }

    /**
     * Establish that none of the possible relationships exist for this
     * interview control.
     */
    public void unrelateAll() {
        // Clearing first discards every pending add entirely. Only engine relationships are
        // re-entered, each with status 2.
        changedInstances.clear();

        // Treat any instance in the engine as an instance to delete
        Iterator iter = engineInstances.values().iterator();

        while (iter.hasNext()) {
            InterviewRelationshipInstance inst =
                (InterviewRelationshipInstance)iter.next();

            inst.setStatus(InstanceStatus.DELETE);
            changedInstances.put(inst.getTarget().getInstanceName(), inst);
        }
    }

    /**
     * Gets the relationship that this interview control is being used to
     * represent.
     * @return      the relationship associated with this interview control
     */
    public Relationship getRelationship() {
        return relationship;
    }

    /**
     * Gets the changes that the user has made to the interview control with
     * respect to the underlying engine's session state.
     * @return      a <code>List</code> of the changes to the interview relationship
     *		instances
     */
    public List getChangedInstances() {
        // The list is a snapshot, so later relate and unrelate calls do not alter it. The objects
        // inside are still the live ones, and their status can still change.
        return Collections.unmodifiableList(
            new ArrayList(changedInstances.values())
        );
    }

    /**
     * Indicates whether the control has a relationship with a given target
     * instance name.
     * @param           targetInstanceName the name of the target instance that
     *		is of interest
     * @return          <code>true</code> if the control is related to the target
     *		instance; <code>false</code> otherwise
     * @exception       IllegalArgumentException if the named instance is not
     *		valid
     */
    public boolean hasRelationshipForTarget(String targetInstanceName)
        throws IllegalArgumentException {
        if (!targetsById.containsKey(targetInstanceName)) {
            throw new IllegalArgumentException(
                "Invalid target instance: " + targetInstanceName
            );
        }

        InterviewRelationshipInstance rel =
            (InterviewRelationshipInstance)changedInstances.get(
                targetInstanceName
            );

        // If there is an entry in the changed instance set, it is related
        // if the status is not for the relationship to be deleted; otherwise,
        // simply check if an entry exists in the engine instance set
        return (rel != null ?
            rel.getStatus() != InstanceStatus.DELETE :
                engineInstances.containsKey(targetInstanceName)
        );
    }

    /**
     * Gets the display style of the interview control.
     * @return      the display style for the interview control
     */
    public String getDisplayStyle() {
        return (getRelationship().getRelationshipType().isSingleTarget() ?
            "Dropdown" : "Checkboxes");
    }

    /**
     * Gets the instance identifier of the source of the relationship.
     * @return	the instance identifier of the relationship source
     */
    public InterviewInstanceIdentifier getSource() {
        return src.getIdentifier();
    }

    /**
     * Gets the attribute being used to provide the display value for the
     * target instances.
     * @return          the attribute being used as the reference identifying
     *		attribute
     */
    public Attribute getTargetDisplayAttribute() {
        return targetDisplayAttribute;
    }

    /**
     * Gets a list containing the key values for the potential target
     * instances.
     * @return          a list of all possible target instance key values
     */
    @SuppressWarnings("unchecked")
    public List<String> getAllPossibleTargets() {
        // This is an unmodifiable view of the internal list, not a copy, in the order targets were
        // added.
        return Collections.unmodifiableList(targets);
    }

    /**
     * Get the display value for a target instance key.
     * @param           targetInstanceName the instance key value to return
     *		the attribute value for
     * @return          the target instance attribute value for an instance
     *			key
     */
    public String getDisplayValueForTarget(String targetInstanceName)
        throws IllegalArgumentException {
        if (!targetsById.containsKey(targetInstanceName)) {
            throw new IllegalArgumentException(
                "Invalid target instance: " + targetInstanceName
            );
        }

        // Labels are stored as Objects, so a non-string attribute value is shown in its toString
        // form.
        return targetsById.get(targetInstanceName).toString();
    }

    /**
     * Gets a list of all the instance keys for the categories set.
     * @return          a <code>List</code> of all instance keys for the
     *			categories set
     */
    @SuppressWarnings("unchecked")
    public List<String> getAllSet() {
        // For each change instance, add the ones that don't have a "deleted"
        // status to the return value list
        List allSet = new ArrayList(targets.size());
        // Keys come out in HashMap iteration order, not the order of targets. No key appears
        // twice, because the second loop skips keys already in changedInstances.
        Iterator iter = changedInstances.keySet().iterator();

        while (iter.hasNext()) {
            Object key = iter.next();
            InterviewRelationshipInstance rel =
                (InterviewRelationshipInstance)changedInstances.get(key);

            if (rel.getStatus() != InstanceStatus.DELETE) {
                allSet.add(key);
            }
        }

        // Also add all instances that are in the engine but haven't been
        // marked as changed
        iter = engineInstances.keySet().iterator();

        while (iter.hasNext()) {
            Object key = iter.next();

            if (!changedInstances.containsKey(key)) {
                allSet.add(key);
            }
        }

        return allSet;
    }

    /** The targets offered (after the control's filter). */
    public List<String> getAllFilteredTargets() {
        return getAllPossibleTargets();
    }

    /** The caption shown for a target instance. */
    public String getCaptionForTarget(String targetInstanceName) {
        return getDisplayValueForTarget(targetInstanceName);
    }

    /**
     * Makes the given target instances (by name) the related ones; any other name throws
     * IllegalArgumentException.
     */
    public void setTargets(List<String> targetInstanceNames) {
        unrelateAll();
        for (String name : targetInstanceNames) {
            relate(name);
        }
    }
}
