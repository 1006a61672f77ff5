/*
 * Collects the outcomes wanted for each entity id and turns them into an assess configuration,
 * along with a per-outcome decision report node limit.
 */
package com.oracle.determinations.server.batch;

import com.oracle.determinations.server.assess.AssessConfig;
import com.oracle.determinations.server.assess.data.AssessOutcome;

import java.util.ArrayList;
import java.util.HashMap;

public class BatchConfig {
    /**
     * Maps an entity id to its outcomes in the order they were added; adding the same outcome
     * twice keeps both entries.
     */
    private final HashMap<String, ArrayList<AssessOutcome>> outcomesByEntity = new HashMap<String, ArrayList<AssessOutcome>>();

    /** The most decision report nodes the runtime configuration allows per outcome. */
    private int decisionReportNodeLimit;

    public void setDecisionReportNodeLimit(int decisionReportNodeLimit) {
        this.decisionReportNodeLimit = decisionReportNodeLimit;
    }

    public int getDecisionReportNodeLimit() {
        return decisionReportNodeLimit;
    }

    public void addOutcomeForEntity(String entityId, AssessOutcome outcome) {
        // The list for an entity is created on its first outcome, so only entities with at least
        // one outcome have a key.
        ArrayList<AssessOutcome> outcomeList = outcomesByEntity.get(entityId);
        if (outcomeList == null) {
            outcomeList = new ArrayList<AssessOutcome>();
            outcomesByEntity.put(entityId, outcomeList);
        }

        outcomeList.add(outcome);
    }

    public AssessConfig getAssessConfig() {
        AssessConfig assessConfig = new AssessConfig();

        // Entities are handed over in HashMap order, which is not the order they were added.
        for (String entityId : outcomesByEntity.keySet())
            assessConfig.addAssessOutcomesForEntity(entityId, outcomesByEntity.get(entityId));

        return assessConfig;
    }

    /**
     * Builds the assess configuration of the batch: the outcomes asked of each entity.
     */
    public AssessConfig buildAssessConfig() {
        // Builds a new AssessConfig on every call, so outcomes added after a call show up only in
        // later results.
        return getAssessConfig();
    }
}
