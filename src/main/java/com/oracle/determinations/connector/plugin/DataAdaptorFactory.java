/*
 * Builds the data adaptor an interview uses, choosing a connector by the data source type read
 * from the rulebase's mapping file. Each of the three plugin methods reads that type first and
 * then switches on it. Remote connectors are passed through DataAdaptorMetricsWrapper.wrap, the
 * Excel test connector reuses a parsed workbook cached on the factory, and the metadata-only type
 * yields null. Runtime failures come out as DataAdapterError with code OPA-DATA-108 unless they
 * already have the pass-through error type that method checks for.
 */
package com.oracle.determinations.connector.plugin;

import com.oracle.determinations.connector.core.AuthorizationContainer;
import com.oracle.determinations.connector.core.DataAdaptor;
import com.oracle.determinations.connector.core.RequestParamsUpdater;
import com.oracle.determinations.connector.core.excel.ExcelConnectorMapping;
import com.oracle.determinations.connector.core.excel.ExcelData;
import com.oracle.determinations.connector.core.mapping.RulebaseMappingReader;
import com.oracle.determinations.connector.core.metrics.DataAdaptorMetricsCollector;
import com.oracle.determinations.connector.core.servicecloud.audit.VelocityEngine;
import com.oracle.determinations.connector.plugin.excel.ExcelTestingConnector;
import com.oracle.determinations.connector.plugin.integration.IntegrationConnector;
import com.oracle.determinations.connector.plugin.integration.IntegrationRESTClientFactory;
import com.oracle.determinations.connector.plugin.metrics.DataAdaptorMetricsWrapper;
import com.oracle.determinations.connector.plugin.servicecloud.plugins.ServiceCloudConnector;
import com.oracle.determinations.connector.plugin.webservice.DataAdapterError;
import com.oracle.determinations.connector.plugin.webservice.WebServiceConnector;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.exceptions.DataAdaptorException;
import com.oracle.determinations.interview.engine.plugins.data.PersistenceContext;
import com.oracle.determinations.util.configuration.RuntimeConfigurationProvider;
import com.oracle.determinations.util.io.BufferedResource;
import com.oracle.determinations.web.platform.plugins.DataAdaptorFactoryPlugin;

import java.util.Map;
import java.util.Set;

/**
 * Each instance has its own velocity engine and Excel cache. Only the Excel branch touches the
 * cache, and it does so while locked on the factory itself.
 */
public final class DataAdaptorFactory implements DataAdaptorFactoryPlugin {

    /**
     * This single engine is handed to every Service Cloud connector this factory creates, restores
     * or checkpoints.
     */
    private final VelocityEngine velocity;
    private final RuntimeConfigurationProvider configurationProvider;
    /**
     * Holds the last parsed workbook for the Excel test connector. It is null until the first
     * Excel adaptor is built, is replaced on each cache miss, and is read and written only inside
     * synchronized(this).
     */
    private ExcelData cachedData;

    public DataAdaptorFactory(RuntimeConfigurationProvider connectorPropertiesProvider)
    {
        this.velocity = new VelocityEngine();
        this.configurationProvider = connectorPropertiesProvider;
        this.cachedData = null;
    }

    /**
     * Returns null when the mapping names no data source type, for MetadataOnlyService, and for
     * Excel rulebases that lack the TestConnectorData.xlsx resource. An unrecognised type throws.
     */
    @Override
    public DataAdaptor createNewAdaptor(InterviewRulebase rulebase, Map<String, String> initParams,
                                        String ssoTokenHeader, RequestParamsUpdater paramsUpdater, AuthorizationContainer authContainer)
    {
        try {
            // The switch below compares this string case-sensitively, so only the exact spellings
            // listed are recognised.
            String type = RulebaseMappingReader.getDataSourceType(rulebase.getMappingFile());
            if (type == null)
                return null;

            switch (type) {
                case "RightNow":
                    // Remote connectors are given to the metrics wrapper together with the type
                    // name and rulebase before being returned.
                    return DataAdaptorMetricsWrapper.wrap(type, rulebase,
                            ServiceCloudConnector.createNew(rulebase, configurationProvider, velocity, initParams, ssoTokenHeader)
                    );
                case "GenericProvider":
                    return DataAdaptorMetricsWrapper.wrap(type, rulebase,
                            IntegrationConnector.createNew(
                                    new IntegrationRESTClientFactory(), rulebase, initParams, this.configurationProvider));
                case "EngagementCloud":
                // EngagementCloud falls through to the web service connector, but the wrapper
                // still receives "EngagementCloud" as its type name.
                case "WebService":
                    return DataAdaptorMetricsWrapper.wrap(type, rulebase,
                            WebServiceConnector.createNew(rulebase, initParams, this.configurationProvider, paramsUpdater, authContainer));
                case "Excel":
                    BufferedResource excel = rulebase.getResourceFile("TestConnectorData.xlsx");
                    if (excel == null)
                        return null;
                    // The lock serialises Excel adaptor creation on this factory, because the
                    // check-then-replace of cachedData below would otherwise race between
                    // concurrent interviews.
                    synchronized (this) {
                        // The mapping is reloaded on every call, even on a cache hit, because its
                        // Excel timestamp is one of the values the cache check compares.
                        ExcelConnectorMapping mapping = ExcelConnectorMapping.load(rulebase.getMappingFile());
                        //reuse the cached excel data if the excel and the rulebase settings still match
                        if (cachedData != null &&
                                cachedData.getLastUpdated() == mapping.getExcelLastUpdated() &&
                                cachedData.getRulebaseName().equals(rulebase.getName()) &&
                                cachedData.getRulebase().getRegion().equals(rulebase.getRegion()) && (  //compare rulebase region
                                cachedData.getRulebase().getFormatterConfig().getDecimalSeparator() == rulebase.getRulebase().getFormatterConfig().getDecimalSeparator()))  //also compare decimal separator
                            cachedData.updateRulebase(rulebase, mapping);
                        else
                            //cache missed, so create a new data
                            cachedData = new ExcelData(excel.getContent(), rulebase, mapping);
                        // The connector receives the cached object itself, which a later hit
                        // refreshes in place through updateRulebase. Example: two calls for the
                        // same rulebase, with the same workbook timestamp, region and decimal
                        // separator, parse the workbook once. Changing the separator from '.' to
                        // ',' creates a new ExcelData.
                        return new ExcelTestingConnector(mapping, cachedData, initParams);
                    }
                case "MetadataOnlyService":
                    //this connector type is always null
                    return null;
                default:
                    // The message carries the unrecognised type and the rulebase identifier, and
                    // it leaves through the catch below.
                    throw new DataAdapterError("OPA-DATA-108", "Can not create connector for unrecognised data source type: " + type, rulebase.getIdentifier());
            }
        } catch (RuntimeException e) {
            // An exception that is already a DataAdaptorException propagates unchanged. Any other
            // runtime failure is wrapped with its message, the rulebase identifier and the
            // original exception as cause.
            if (e instanceof DataAdaptorException)
                throw (DataAdaptorException)e;
            else
                throw new DataAdapterError("OPA-DATA-108", e.getMessage(), rulebase.getIdentifier(), e);
        }
    }

    /**
     * Uses the same type dispatch as createNewAdaptor, but only RightNow and WebService rebuild
     * connectors from saved state. GenericProvider and EngagementCloud reach the default branch
     * and throw.
     */
    @Override
    public DataAdaptor restoreAdaptor(InterviewRulebase rulebase, Map<String, String> state, Set<Entity> lostDataEntities,
                                      String ssoTokenHeader, PersistenceContext persistenceContext, RequestParamsUpdater paramsUpdater, AuthorizationContainer authContainer)
    {
        try {
            String type = RulebaseMappingReader.getDataSourceType(rulebase.getMappingFile());
            if (type  == null)
                return null;

            switch(type) {
                case "RightNow":
                    return DataAdaptorMetricsWrapper.wrap(type, rulebase,
                            ServiceCloudConnector.restoreFrom(rulebase, configurationProvider, velocity, state, lostDataEntities, ssoTokenHeader, persistenceContext));
                case "WebService":
                    return DataAdaptorMetricsWrapper.wrap(type, rulebase,
                            WebServiceConnector.restoreFrom(rulebase, state, lostDataEntities, persistenceContext, this.configurationProvider, paramsUpdater, authContainer));
                case "Excel":
                    //we don't keep state or checkpoints in the excel based test connector, so we restore default state
                    return createNewAdaptor(rulebase, state, ssoTokenHeader, paramsUpdater, authContainer);
                case "MetadataOnlyService" :
                    //this connector type is always null
                    return null;
                default:
                    throw new DataAdapterError("OPA-DATA-108", "Can not create connector for unrecognised data source type: " + type, rulebase.getIdentifier());
            }
        } catch (RuntimeException e) {
            // Here the pass-through check is on DataAdapterError, so only that type escapes
            // without being wrapped.
            if (e instanceof DataAdapterError)
                throw (DataAdapterError)e;
            else
                throw new DataAdapterError("OPA-DATA-108", e.getMessage(), rulebase.getIdentifier(), e);
        }
    }

    /**
     * Unlike the other two methods, a missing type is an error here, not a null result.
     */
    @Override
    public byte[] getCheckpoint(InterviewRulebase rulebase, Map<String, String> initParams, String ssoTokenHeader, RequestParamsUpdater paramsUpdater, AuthorizationContainer authContainer)
    {
        try {
            String type = RulebaseMappingReader.getDataSourceType(rulebase.getMappingFile());
            if (type  == null) {
                throw new DataAdapterError("OPA-DATA-112", "Can not restore adaptor because there is no mapping.", rulebase.getIdentifier());
            }

            // The metrics context is opened before the switch so that both results and thrown
            // errors are counted under get_checkpoint, including the Excel and unknown-type
            // errors.
            DataAdaptorMetricsCollector.Context context =
                    DataAdaptorMetricsCollector.getInstance()
                            .startContext()
                            .setType(DataAdaptorMetricsWrapper.getTargetType(type))
                            .setOperation("get_checkpoint");
            try {
                byte[] result = null;

                switch(type) {
                    case "RightNow":
                        result = ServiceCloudConnector.getCheckpoint(rulebase, this.configurationProvider, velocity, initParams, ssoTokenHeader);
                        break;
                    case "WebService":
                        result = WebServiceConnector.getCheckpoint(rulebase, initParams, this.configurationProvider, paramsUpdater, authContainer);
                        break;
                    case "Excel":
                        throw new DataAdapterError("OPA-DATA-108", "Excel test connector should not be used in production", rulebase.getIdentifier());
                    case "MetadataOnlyService" :
                        // MetadataOnlyService has no checkpoint, so null is returned and still
                        // recorded as a success.
                        result = null;
                        break;
                    default:
                        throw new DataAdapterError("OPA-DATA-108", "Can not create connector for unrecognised data source type: " + type, rulebase.getIdentifier());
                }
                context.observeSuccess();
                return result;
            } catch(Exception ex) {
                context.observeFailure();
                // The exception is rethrown unchanged after the failure is recorded. The try block
                // throws no checked exception, so the outer catch is what handles it next.
                throw ex;
            }
        } catch (RuntimeException e) {
            if (e instanceof DataAdapterError)
                throw (DataAdapterError)e;
            else
                throw new DataAdapterError("OPA-DATA-108", e.getMessage(), rulebase.getIdentifier(), e);
        }
    }

    /**
     * The configuration provider is the only object the new factory shares with this one.
     */
    @Override
    public DataAdaptorFactoryPlugin getInstance() {
        //each instance gets its own velocity engine and excel data cache
        return new DataAdaptorFactory(this.configurationProvider);
    }
}
