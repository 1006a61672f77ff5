package com.oracle.determinations.util.metrics;

import com.oracle.determinations.util.text.StringUtils;

import io.prometheus.client.Collector;
import io.prometheus.client.Counter;
import io.prometheus.client.Histogram;

/**
 * Prometheus-compatible collector for HTTP activity.
 * The request and response size buckets (in bytes) are {@link #BYTE_BUCKETS}.
 * The request processing duration buckets are {@link #SECOND_BUCKETS}.
 * Per servlet paths, with an HTTP response code family grouping for response counts,
 * metrics are maintained for request counts, processing duration, request size, response count, and response size.
 * All counting and size collections are cumulative.
 */
public class HttpMetricsCollector extends MetricsCollector
{
    /**
     * Created on the first call to getInstance and returned by every later call.
     */
    private static HttpMetricsCollector INSTANCE = null;

    /**
     * Exported series names. The _seconds and _bytes suffixes match the units that observe
     * records.
     */
    private static final String REQ_COUNT_NAME = "intelligent_advisor_activity_http_request_count";
    private static final String REQ_DURATION_NAME = "intelligent_advisor_activity_http_request_duration_seconds";
    private static final String REQ_SIZE_NAME = "intelligent_advisor_activity_http_request_size_bytes";
    private static final String RESP_SIZE_NAME = "intelligent_advisor_activity_http_response_size_bytes";
    private static final String RESP_COUNT_NAME = "intelligent_advisor_activity_http_response_count";
    private static final String REQ_COUNT_HELP = "Cumulative count of all HTTP requests received.";
    private static final String REQ_DURATION_HELP = "Cumulative processing duration for all HTTP requests received.";
    private static final String REQ_SIZE_HELP = "Cumulative size of payloads read for all HTTP requests received.";
    private static final String RESP_SIZE_HELP = "Cumulative size of payloads written for all HTTP responses sent.";
    private static final String RESP_COUNT_HELP = "Cumulative count of all HTTP responses returned.";
    /**
     * Label names. Only the response count carries both labels; every other metric is split by
     * servlet path alone.
     */
    private static final String SERVLET = "servlet_path";
    private static final String HTTP_RESPONSE_CODE_FAMILY = "http_response_code_family";

    /**
     * Get the HttpMetricsCollector instance.
     * @return The single HttpMetricsCollector instance.
     */
    public static synchronized HttpMetricsCollector getInstance ()
    {
        // Construction happens once, on first use, so the collectors exist before register is
        // called on them.
        if(INSTANCE == null)
        {   INSTANCE = new HttpMetricsCollector();}
        return INSTANCE;
    }

    /**
     * An individual instance of this class is maintained per each HTTP server request,
     * and the request duration will be measured from the creation of the instance.
     */
    public static class Context extends MetricsCollector.Context
    {
        private HttpMetricsCollector collector;

        /**
         * The superclass constructor records the start time, so timing starts when startContext
         * creates this.
         */
        protected Context(HttpMetricsCollector collector)
        {   super();
            this.collector = collector;
        }

        /**
         * The duration is taken when this is called, not when the response actually finished.
         */
        public void observe(HttpServletRequestMetricsWrapper request,
                            HttpServletResponseMetricsWrapper response)
        {   collector.observe(this, request,response);}
    };

    /** Bytes histogram buckets: 100 bytes to 10 MB */
    private static final double[] BYTE_BUCKETS = new double[] {100.0D,1000.0D,10000.0D,100000.D,1000000.0D,10000000.0D};

    /** Seconds histogram buckets: .05 to 10 seconds. */
    private static final double[] SECOND_BUCKETS = new double[] {0.05D,0.1D,0.25D,0.5D,0.75D,1.0D,5.0D,10.0D};

    /**
     * Label values for the response code family. getResponseCodeFamily returns one of these unless
     * the code is negative.
     */
    private static final String RESPONSE_CODE_FAMILY_600_PLUS = "600+";
    private static final String RESPONSE_CODE_FAMILY_500_599 = "5xx";
    private static final String RESPONSE_CODE_FAMILY_400_499 = "4xx";
    private static final String RESPONSE_CODE_FAMILY_300_399 = "3xx";
    private static final String RESPONSE_CODE_FAMILY_200_299 = "2xx";
    private static final String RESPONSE_CODE_FAMILY_100_199 = "1xx";
    private static final String RESPONSE_CODE_FAMILY_000_099 = "0xx";

    // Initialize datum collectors
    private final Counter requestCount = Counter.build(REQ_COUNT_NAME, REQ_COUNT_HELP)
                                                                .labelNames(SERVLET)
                                                                .create();
    /**
     * Assigned in the constructor. Being final, it must be assigned exactly once there.
     */
    private final Histogram requestDuration;
    /**
     * Field initializers run before the constructor body. The static BYTE_BUCKETS is already set
     * by then.
     */
    private final Histogram requestSize = Histogram.build(REQ_SIZE_NAME, REQ_SIZE_HELP)
                                                                .labelNames(SERVLET)
                                                                .buckets(BYTE_BUCKETS)
                                                                .create();
    private final Histogram responseSize;
    private final Counter responseCount;

    /**
     * Provides a formatted String for the provided servlet path
     * @param servletPath Path of servlet handling the request
     * @return Formatted servlet path.
     */
    protected static String getFormattedServletPath(String servletPath)
    {   String result;

        // An empty path, or any path containing a dot, collapses to "/". For example, "index.html"
        // gives "/", "api" gives "/api", and "/api" is unchanged.
        if(StringUtils.isEmpty(servletPath) || StringUtils.contains(servletPath,"."))
        {   result = "/";}
        else if(!servletPath.startsWith("/"))
        {   result = "/" + servletPath;}
        else
        {   result = servletPath;}

        return result;
    }

    /**
     * Provides response status code family String, given a response code.
     * @param responseCode Response code to provide a family for.
     * @return A String indicating the http response code "family", such as 3xx, 5xx, etc.
     */
    protected static String getResponseCodeFamily(int responseCode)
    {
        // The checks run from high to low, so each branch relies on the earlier ones having
        // excluded larger codes.
        String result = null;

        // For example, 700 gives "600+", 404 gives "4xx", 42 gives "0xx", and -1 gives "-1".
        if(responseCode >= 600)
        {   result = RESPONSE_CODE_FAMILY_600_PLUS;}
        else if(responseCode >= 500)
        {   result = RESPONSE_CODE_FAMILY_500_599;}
        else if(responseCode >= 400)
        {   result = RESPONSE_CODE_FAMILY_400_499;}
        else if(responseCode >= 300)
        {   result = RESPONSE_CODE_FAMILY_300_399;}
        else if(responseCode >= 200)
        {   result = RESPONSE_CODE_FAMILY_200_299;}
        else if(responseCode >= 100)
        {   result = RESPONSE_CODE_FAMILY_100_199;}
        else if(responseCode >= 0)
        {   result = RESPONSE_CODE_FAMILY_000_099;}
        else // Should not expect to get here, but this just in case.
        {   result = String.valueOf(responseCode);}

        return result;
    }

    /**
     * Constructs an instance of this collector.
     */
    protected HttpMetricsCollector()
    {   super();

        // Initialize the remaining datum collectors.
        requestDuration = Histogram.build(REQ_DURATION_NAME, REQ_DURATION_HELP)
                                                                    .labelNames(SERVLET)
                                                                    .buckets(SECOND_BUCKETS)
                                                                    .create();
        // Same byte buckets as the request size, so request and response sizes can be compared
        // bucket for bucket.
        responseSize = Histogram.build(RESP_SIZE_NAME, RESP_SIZE_HELP)
                                                                    .labelNames(SERVLET)
                                                                    .buckets(BYTE_BUCKETS)
                                                                    .create();
        // The only metric labelled by response code family. Each new path and family pair starts
        // its own series.
        responseCount = Counter.build(RESP_COUNT_NAME, RESP_COUNT_HELP)
                                                                    .labelNames(SERVLET,HTTP_RESPONSE_CODE_FAMILY)
                                                                    .create();
    }

    /**
     * Provides the prometheus collectors for this class.
     * @return An array containing the collectors of this class.
     */
    @Override
    protected Collector[] getPrometheusCollectors()
    {   return new Collector[]{ requestCount,requestSize,requestDuration,responseSize,responseCount};}

    /**
     * Starts a metrics context for logging an HTTP request.
     * @return The context;
     */
    public HttpMetricsCollector.Context startContext()
    {   return new HttpMetricsCollector.Context(this);}

    /**
     * Observe an HTTP request and its response.
     * @param context The context timing the request.
     * @param request The request being observed.
     * @param response The response being observed.
     */
    protected void observe(HttpMetricsCollector.Context context, HttpServletRequestMetricsWrapper request,
                           HttpServletResponseMetricsWrapper response)
    {
        // Every series below uses this normalized path, so paths that normalize alike share
        // counts.
        String servletPath = getFormattedServletPath(request.getServletPath());
        String responseCode = getResponseCodeFamily(response.getResponseCode());

        // Each label combination gets its own child series the first time it is seen.
        responseCount.labels(servletPath,responseCode).inc();
        responseSize.labels(servletPath).observe(response.getBytesWritten());
        requestSize.labels(servletPath).observe(request.getBytesRead());
        requestCount.labels(servletPath).inc();
        // The duration is read last, so it also covers the time spent updating the other metrics.
        requestDuration.labels(servletPath).observe(context.getCurrentDurationInSeconds());
    }

}
