/*
 * Wraps a DataAdaptor so that most of its calls are counted by the shared
 * DataAdaptorMetricsCollector, labelled with a connection target type and an operation name. The
 * static wrap method maps the data service type to a target type and builds the wrapper around an
 * existing adaptor. Each timed method opens a fresh metrics context, delegates to the inner
 * adaptor, then records success, a TransactionResult, or failure before returning or rethrowing.
 * getDataAdaptorState and populateExternalInstances delegate with no metrics context.
 */
package com.oracle.determinations.connector.plugin.metrics;

import com.oracle.determinations.connector.core.DataAdaptor;
import com.oracle.determinations.connector.core.metrics.DataAdaptorMetricsCollector;
import com.oracle.determinations.connector.core.metrics.DataAdaptorMetricsCollector.Context;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.ExternalEntitySet;
import com.oracle.determinations.interview.engine.InterviewAttachment;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.interview.engine.plugins.data.PersistenceContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataAdaptorMetricsWrapper implements DataAdaptor {

    /**
     * Filled once in the static block and only read afterwards; keys are data service type names
     * and values are the target labels reported to metrics.
     */
    private static final Map<String, String> DATA_SERVICE_TYPE_TO_TARGET_TYPE = new HashMap<String, String>();

    static {
        DATA_SERVICE_TYPE_TO_TARGET_TYPE.put("RightNow", "service_cloud_connection");
        DATA_SERVICE_TYPE_TO_TARGET_TYPE.put("WebService", "web_service_connection");
        DATA_SERVICE_TYPE_TO_TARGET_TYPE.put("EngagementCloud", "engagement_cloud_connection");
        DATA_SERVICE_TYPE_TO_TARGET_TYPE.put("MetadataOnlyService", "metadata_only_connection");
        DATA_SERVICE_TYPE_TO_TARGET_TYPE.put("Excel", "excel_connection");
        DATA_SERVICE_TYPE_TO_TARGET_TYPE.put("GenericProvider", "generic_integration_connection");
    }

    /**
     * Known types are translated and any other string passes through unchanged, e.g. "Excel" gives
     * "excel_connection" while "Custom" gives "Custom"; a null type is not a key, so null is
     * returned.
     */
    public static String getTargetType(String dataServiceType) {
        return DATA_SERVICE_TYPE_TO_TARGET_TYPE.containsKey(dataServiceType)
            ? DATA_SERVICE_TYPE_TO_TARGET_TYPE.get(dataServiceType)
            : dataServiceType;
    }

    /**
     * The rulebase name becomes the deploymentName, so rb must be non-null or getName throws
     * before any wrapper is built.
     */
    public static DataAdaptor wrap(String dsType, InterviewRulebase rb, DataAdaptor dataAdaptor) {
        return new DataAdaptorMetricsWrapper(
            getTargetType(dsType),
            rb.getName(),
            dataAdaptor);
    }

    private final String targetType;
    private final String deploymentName;
    private final DataAdaptor dataAdaptor;

    protected DataAdaptorMetricsWrapper(
        String targetType,
        String deploymentName,
        DataAdaptor dataAdaptor) {

        this.targetType = targetType;
        this.deploymentName = deploymentName;
        this.dataAdaptor = dataAdaptor;
    }

    /**
     * Each call starts a separate context tagged with this wrapper's targetType and the given
     * operation label; callers open it before delegating so the inner call falls inside it.
     */
    private Context startMetricsContext(String operation) {
        return DataAdaptorMetricsCollector.getInstance()
            .startContext()
            .setType(targetType)
            .setOperation(operation);
    }

    /**
     * Success is observed only after the inner call returns; on an exception, failure is observed
     * and the same exception is rethrown, so callers see the adaptor's original error.
     */
    public boolean hasCheckpoints() {
        Context metricsContext = startMetricsContext("has_checkpoints");
        try {
            boolean result = this.dataAdaptor.hasCheckpoints();
            metricsContext.observeSuccess();
            return result;
        } catch (Exception ex) {
            metricsContext.observeFailure();
            throw ex;
        }
    }

    /**
     * Passed straight to the inner adaptor with no metrics context.
     */
    public Map<String, String> getDataAdaptorState(PersistenceContext persistType) {
        return this.dataAdaptor.getDataAdaptorState(persistType);
    }

    /**
     * The returned TransactionResult goes to observeResult rather than observeSuccess, so the
     * context receives the result itself to record.
     */
    public TransactionResult saveCheckpoint(byte[] checkpointData) {
        Context metricsContext = startMetricsContext("save_checkpoint");
        try {
            TransactionResult result = this.dataAdaptor.saveCheckpoint(checkpointData);
            metricsContext.observeResult(result);
            return result;
        } catch (Exception ex) {
            metricsContext.observeFailure();
            throw ex;
        }
    }

    /**
     * Same pattern as saveCheckpoint, under the operation label "seed_data".
     */
    public TransactionResult seedData(InterviewSession session) {
        Context metricsContext = startMetricsContext("seed_data");
        try {
            TransactionResult result = this.dataAdaptor.seedData(session);
            metricsContext.observeResult(result);
            return result;
        } catch (Exception ex) {
            metricsContext.observeFailure();
            throw ex;
        }
    }

    /**
     * Same pattern as seedData, under the separate label "seed_dynamic_data".
     */
    public TransactionResult seedDynamicData(InterviewSession session) {
        Context metricsContext = startMetricsContext("seed_dynamic_data");
        try {
            TransactionResult result = this.dataAdaptor.seedDynamicData(session);
            metricsContext.observeResult(result);
            return result;
        } catch (Exception ex) {
            metricsContext.observeFailure();
            throw ex;
        }
    }

    /**
     * The attachment list is forwarded unchanged alongside the session.
     */
    public TransactionResult submitData(
        InterviewSession session,
        List<InterviewAttachment> additionalSubmitFiles) {

        Context metricsContext = startMetricsContext("submit_data");
        try {
            TransactionResult result = this.dataAdaptor.submitData(session, additionalSubmitFiles);
            metricsContext.observeResult(result);
            return result;
        } catch (Exception ex) {
            metricsContext.observeFailure();
            throw ex;
        }
    }

    /**
     * The inner call returns a list rather than a TransactionResult, so a normal return is
     * recorded with observeSuccess.
     */
    public List<ExternalEntitySet> getExternalInstances(
        String entityName,
        List<EntityInstance> parentInstances,
        List<Object[]> parameterSets) {

        Context metricsContext = startMetricsContext("get_external_instances");
        try {
            List<ExternalEntitySet> result = this.dataAdaptor.getExternalInstances(
                entityName,
                parentInstances,
                parameterSets);
            metricsContext.observeSuccess();
            return result;
        } catch (Exception ex) {
            metricsContext.observeFailure();
            throw ex;
        }
    }

    /**
     * Delegates directly with no metrics context, so calls here are not counted.
     */
    public void populateExternalInstances(EntityInstance[] instancesToPopulate) {
        this.dataAdaptor.populateExternalInstances(instancesToPopulate);
    }
}
