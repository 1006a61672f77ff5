/*
 * Holds the flags and requested outcomes for one assess call; each flag defaults to false and the
 * entity outcome map starts empty. Callers fill it before AssessEngine.assess, and AssessResult
 * then reads the outcome lists by entity name to add outcomes to the assess data.
 */
package com.oracle.determinations.server.assess;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Holds the configuration for an assessment call.
 */
public final class AssessConfig
{
    private boolean showSilent                 = false;
    private boolean showInvisible              = false;
    private boolean resolveRels                = false;
    private boolean showEvents                 = false;
    private boolean showProperties             = false;
    private boolean showIrrelevantIfUnknown    = false;
    /**
     * Keyed by entity name with lists of AssessOutcome as values; a second put for the same name
     * replaces the earlier list.
     */
    private HashMap entityToOutcomesMap        = new HashMap();
    
    public boolean showSilent() {
        return showSilent;
    }
    public void setShowSilent(boolean showSilent) {
        this.showSilent = showSilent;
    }
    
    public boolean showInvisible() {
        return showInvisible;
    }
    public void setShowInvisible(boolean showInvisible) {
        this.showInvisible = showInvisible;
    }

    public boolean resolveRelationships() {
        return resolveRels;
    }
    public void setResolveRelationships(boolean resolveRels) {
        this.resolveRels = resolveRels;
    }
    
    public boolean showEvents() {
        return showEvents;
    }
    public void setShowEvents(boolean showEvents) {
        this.showEvents = showEvents;
    }
    
    public boolean showProperties() {
        return showProperties;
    }
    public void setShowProperties(boolean showProperties) {
        this.showProperties = showProperties;
    }
    
    public void addAssessOutcomesForEntity(String entityId, ArrayList outcomeList) {
        entityToOutcomesMap.put(entityId, outcomeList);
    }
    
    public List getOutcomesForEntity(String entityId) {
        // Returns null for an entity with no registered outcomes, which AssessResult uses to skip
        // adding outcomes for that entity.
        return (ArrayList)entityToOutcomesMap.get(entityId);
    }
    
    public Set getEntityNamesWithOutcomes() {
        // Returns the map's live key set, so later additions show through it.
        return entityToOutcomesMap.keySet();
    }
    public boolean isShowIrrelevantIfUnknown()
    {
      return showIrrelevantIfUnknown;
    }
    public void setShowIrrelevantIfUnknown(boolean showIrrelevantIfUnknown)
    {
      this.showIrrelevantIfUnknown = showIrrelevantIfUnknown;
    }
    
}
