/*
 * Holds the options for one assessment: flags that choose which extra items to show or resolve,
 * and the outcomes requested for each entity. Every flag starts false. AssessResult reads the
 * outcome map to add missing outcome entries to the response data.
 */
package com.oracle.determinations.server.assess;

import com.oracle.determinations.server.assess.data.AssessOutcome;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public final class AssessConfig {


	private boolean showSilent = false, showInvisible = false, resolveRels = false,
			showEvents = false, showProperties = false, showVersion = false;

	/**
	 * Keyed by entity name, which AssessResult matches against Entity.getName().
	 */
	private final HashMap<String, List<AssessOutcome>> entityToOutcomesMap = new HashMap<>();

	
	public boolean showSilent() {
		return this.showSilent;
	}
	
	public void setShowSilent(boolean showSilent) {
		this.showSilent = showSilent;
	}
	
	
	public boolean showInvisible() {
		return this.showInvisible;
	}
	
	public void setShowInvisible(boolean showInvisible) {
		this.showInvisible = showInvisible;
	}
	
	
	public boolean resolveRelationships() {
		return this.resolveRels;
	}
	
	public void setResolveRelationships(boolean resolveRels) {
		this.resolveRels = resolveRels;
	}
	
	
	public boolean showEvents() {
		return this.showEvents;
	}
	
	public void setShowEvents(boolean showEvents) {
		this.showEvents = showEvents;
	}
	
	
	public boolean showProperties() {
		return this.showProperties;
	}
	
	public void setShowProperties(boolean showProperties) {
		this.showProperties = showProperties;
	}


	/**
	 * Replaces any list stored earlier for the same entity name rather than merging with it.
	 */
	public void addAssessOutcomesForEntity(String entityId, ArrayList<AssessOutcome> outcomeList){
		entityToOutcomesMap.put(entityId, outcomeList);
	}

	/**
	 * Returns null when no outcomes were registered for the entity, which callers must check.
	 */
	public List<AssessOutcome> getOutcomesForEntity(String entityId){
		return entityToOutcomesMap.get(entityId);
	}

    /**
     * A live view of the map's keys, so later additions show through it.
     */
    public Set<String> getEntityNamesWithOutcomes(){
		return entityToOutcomesMap.keySet();
	}


    public boolean showVersion() {
        return this.showVersion;
    }

	public void setShowVersion(boolean showVersion) {
        this.showVersion = showVersion;
    }
}
