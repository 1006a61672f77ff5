package com.oracle.determinations.connector.core;

import com.oracle.determinations.util.configuration.RuntimeDataService;

import java.util.Map;

/**
 * Brings the parameters that a data adaptor sends to its data service up to date with the current
 * request (for example a cookie that the data service reads).
 */
public interface RequestParamsUpdater
{
    void updateRequestParams(RuntimeDataService dataServiceConfig, Map<String, String> params);
}
