package com.oracle.determinations.hub.storage;

import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.APIDeprecationInfo;
import com.oracle.determinations.hub.model.FunctionStatisticsAggregate;
import com.oracle.determinations.hub.model.FunctionStatisticsItem;

import java.util.List;
import java.util.Set;

public interface FunctionStatisticsDAO {
    /**
     * Items are passed as a Set, so any items equal under the element type's equals reach the
     * batch only once.
     */
    void batchUpdateFunctionStatisticsLog(Set<FunctionStatisticsItem> items) throws HubStorageException;
    List<FunctionStatisticsAggregate> getDeprecatedFunctionUse(List<APIDeprecationInfo> deprecations, int delta) throws HubStorageException;
    /**
     * Same query as above, limited to the given deployment ids. delta is passed just as in the
     * unrestricted overload.
     */
    List<FunctionStatisticsAggregate> getDeprecatedFunctionUse(Integer[] deploymentIds, List<APIDeprecationInfo> deprecations, int delta) throws HubStorageException;
}
