package com.oracle.determinations.hub.metrics;

import com.oracle.determinations.hub.model.DataService;
import com.oracle.determinations.hub.model.DataServiceType;
import com.oracle.determinations.util.metrics.MetricsCollector;

import io.prometheus.client.Collector;
import io.prometheus.client.Counter;
import io.prometheus.client.Gauge;
import io.prometheus.client.Histogram;

import java.util.Map;

/**
 * Prometheus metrics for Hub connections to data services. Every metric is labelled by connection
 * type.
 */
public class ConnectionMetricsCollector
    extends MetricsCollector
{
    //Metrics
    private final String COUNT_NAME = "intelligent_advisor_state_connection_count"; //Current
    private final String SUCCESS_NAME = "intelligent_advisor_activity_connection_success_count"; //Full activity time-series metric across all types
    private final String FAILURE_NAME = "intelligent_advisor_activity_connection_failure_count"; //Full activity time-series metric across all types
    private final String ATTEMPT_NAME = "intelligent_advisor_activity_connection_attempt_count"; //Full activity time-series metric across all types
    private final String DURATION_NAME = "intelligent_advisor_activity_connection_duration_seconds"; //Full activity time-series metric across all types
    
    private final String COUNT_HELP = "The current state of a specific connection in the Hub.";
    private final String SUCCESS_HELP = "Cumulative count of successful connection attempts.";
    private final String FAILURE_HELP = "Cumulative count of failed connection attempts.";
    private final String ATTEMPT_HELP = "Cumulative count of all connection attempts.";
    private final String DURATION_HELP = "Cumulative processing duration for all connection attempts.";
    
    /**
     * Label values come from DataServiceType.toJSONString(), so changing a type's JSON form starts
     * a new time series.
     */
    private final String CONNECTION_TYPE = "connection_type";

    //Singleton instance
    private static ConnectionMetricsCollector INSTANCE = null;
    
    //Metrics collector
    private final Gauge connectionGauge = Gauge.build( COUNT_NAME, COUNT_HELP ).labelNames( CONNECTION_TYPE ).create();

    private final Counter successCount = Counter.build( SUCCESS_NAME, SUCCESS_HELP ).labelNames( CONNECTION_TYPE ).create();
    private final Counter failureCount = Counter.build( FAILURE_NAME, FAILURE_HELP ).labelNames( CONNECTION_TYPE ).create();
    private final Counter attemptCount = Counter.build( ATTEMPT_NAME, ATTEMPT_HELP ).labelNames( CONNECTION_TYPE ).create();
    private final Histogram durationHistogram = Histogram.build( DURATION_NAME,  DURATION_HELP ).labelNames( CONNECTION_TYPE ).create();
    
    /**
     * A metrics collection context for a Hub connection to a Data Service.
     */
    public static class Context
        extends MetricsCollector.Context
    {
        private final ConnectionMetricsCollector collector;
        
        /**
         * Contexts are obtained through startContext(), which binds them to this collector.
         */
        protected Context( ConnectionMetricsCollector collector )
        {
            this.collector = collector;
        }
                
        public void observeError( DataService dataService )
        {
            collector.observeError( this, dataService );
        }      
        
        public void observeSuccess( DataService dataService )
        {
            collector.observeSuccess( this, dataService );
        }      
        
        /**
         * A true value is recorded as a success and a false value as a failure.
         */
        public void observeAccessible( DataService dataService, boolean accessible )
        {
            collector.observeAccessible( this, dataService, accessible );
        }
    }
    
    /**
     *  Private enumeration that classifies the outcome of an observed connection attempt.
     */
    private enum State
    {
        ERROR, FAILURE, SUCCESS
    }
    
    protected ConnectionMetricsCollector()
    {}   
    
    /**
     * Static convenience utility that provides a singleton instance of the connection metrics collector.
     * 
     * @return ConnectionMetricsCollector
     */
    public static synchronized ConnectionMetricsCollector getInstance()
    {
        if (INSTANCE == null) 
        {
            INSTANCE = new ConnectionMetricsCollector();
        }
        
        return INSTANCE;
    }    
    
    /**
     * Both dataService and its type must be non-null.
     */
    private static String getType(DataService dataService)
    {
        return dataService.getType().toJSONString();
    }
    
    @Override
    protected Collector[] getPrometheusCollectors()
    {
        // These are the collectors handed to the base class, so a new metric must be added here as
        // well.
        return new Collector[]{connectionGauge, successCount, failureCount, attemptCount, durationHistogram};
    }
    
    /**
     * Supertype provided method that delegates to the runtime specific implementation for starting the metrics invocation context.
     * 
     * @return MetricsCollector.Context
     */
    public Context startContext()
    {
        return new Context( this );
    }
     
    /**
     * Record the attempt count and duration of the invocation context.
     * 
     * @param context MetricsCollector.Context
     * @param dataService DataService
     * @param state State
     */   
    private void observeAttempt( Context context, DataService dataService, State state )
    {       
        // Every outcome passes through here, so attempts always equal successes plus failures. For
        // example, 3 successes, 1 error and 1 failure give attempt 5, success 3 and failure 2. The
        // duration is taken when the outcome is recorded, and each observe call on a context
        // counts as one more attempt.
        String type = getType(dataService);
        
        attemptCount.labels( type ).inc();
        
        //Use the seconds duration for the histogram
        durationHistogram.labels( type ).observe( context.getCurrentDurationInSeconds() );
    }
    
    /**
     * Record an error in the failure counter for the invocation context.
     * 
     * @param context MetricsCollector.Context
     * @param dataService DataService
     */
    protected void observeError( Context context, DataService dataService )
    {
        // Errors and failures share failureCount, so the exported metrics do not distinguish them.
        failureCount.labels( getType(dataService) ).inc();
        
        observeAttempt( context, dataService, State.ERROR );
    }
    
    /**
     * Record a success in the success counter for the invocation context.
     * 
     * @param context MetricsCollector.Context
     * @param dataService DataService
     */
    protected void observeSuccess( Context context,  DataService dataService )
    {
        successCount.labels( getType(dataService) ).inc();
        
        observeAttempt( context, dataService, State.SUCCESS );
    }
    
    /**
     * Record a failure in the failure counter for the invocation context.
     * 
     * @param context MetricsCollector.Context
     * @param dataService DataService
     */
    protected void observeFailure( Context context, DataService dataService )
    {
        failureCount.labels( getType(dataService) ).inc();
        
        observeAttempt( context, dataService, State.FAILURE );
    }
    
    /**
     * Record the observed accessibility of a data service as a success or a failure.
     * 
     * @param context MetricsCollector.Context
     * @param dataService DataService
     * @param accessible boolean
     */
    protected void observeAccessible( Context context, DataService dataService, boolean accessible )
    {
        if (accessible)
        {
            observeSuccess( context, dataService );
        }
        else
        {
            observeFailure( context, dataService );
        }
    }
    
    public void observeState(Map<DataServiceType,Integer> connectionState)
    {
        //Fill all data service gauges with their current values in the supplied map
        for (DataServiceType type : DataServiceType.ALL_DATA_SERVICE_TYPES)
        {
            // Every known type is set on each call, so a type missing from the map drops to 0
            // instead of keeping its last count. For example, a map holding only one type with 2
            // sets that type to 2 and every other type to 0. Types outside ALL_DATA_SERVICE_TYPES
            // are ignored.
            connectionGauge.labels( type.toJSONString() ).set( connectionState.containsKey(type) ? connectionState.get(type) : 0 );
        }
    }
}
