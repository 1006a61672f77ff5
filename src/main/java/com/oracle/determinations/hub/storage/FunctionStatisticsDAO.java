/*
 * Stores each deployment's logs of function use, keyed by product type, function type and function
 * version, and aggregates the use of deprecated functions. A lookup that returns null means no log
 * exists yet for that combination, and createFunctionStatisticsLog can add one; an existing log is
 * changed through the single or batch update.
 */
package com.oracle.determinations.hub.storage;

import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.APIDeprecationInfo;
import com.oracle.determinations.hub.model.FunctionStatisticsAggregate;
import com.oracle.determinations.hub.model.FunctionStatisticsItem;
import com.oracle.determinations.hub.model.FunctionStatisticsLog;
import com.oracle.determinations.hub.model.SessionFunctionType;
import com.oracle.determinations.hub.model.SessionProductType;

import java.util.List;
import java.util.Set;

public interface FunctionStatisticsDAO {
    /** The log of a deployment's use of one function (product, function and version), or null. */
    FunctionStatisticsLog findFunctionStatisticsLog(int deploymentId, SessionProductType productType, SessionFunctionType functionType, String functionVersion) throws HubStorageException;
    /** @return the new log's id */
    int createFunctionStatisticsLog(FunctionStatisticsLog functionStatisticsLog) throws HubStorageException;
    /** Stores the log's last use time. */
    void updateFunctionStatisticsLog(FunctionStatisticsLog functionStatisticsLog) throws HubStorageException;
    /**
     * Applies many log updates in one call; because a Set is passed, items that are equal to each
     * other reach the DAO only once.
     */
    void batchUpdateFunctionStatisticsLog(Set<FunctionStatisticsItem> items) throws HubStorageException;
    /**
     * Aggregates use of the listed deprecated functions across deployments.
     */
    List<FunctionStatisticsAggregate> getDeprecatedFunctionUse(List<APIDeprecationInfo> deprecations, int delta) throws HubStorageException;
    /**
     * Same aggregation, limited to the given deployment ids.
     */
    List<FunctionStatisticsAggregate> getDeprecatedFunctionUse(Integer[] deploymentIds, List<APIDeprecationInfo> deprecations, int delta) throws HubStorageException;
}
