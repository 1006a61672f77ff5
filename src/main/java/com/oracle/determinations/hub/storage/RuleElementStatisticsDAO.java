/*
 * Declares a single storage operation that records statistics for a set of rule elements under a
 * project version id and a deployment version id.
 */
package com.oracle.determinations.hub.storage;

import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.RuleElementSet;

public interface RuleElementStatisticsDAO {
    void createRuleElementStatistics(int projectVersionId, int deploymentVersionId, RuleElementSet ruleElements)
            throws HubStorageException;
}
