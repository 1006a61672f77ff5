/*
 * Base for classes that pull configuration from a hub. bindToHub fixes the hub URL source and
 * tenant once, retries an initial fetch, then schedules a fetch every seven seconds on a shared
 * executor. Each fetch sends the subclass's current etags in an encrypted POST built by
 * doRuntimeAuth and passes the parsed JSON reply to the subclass's apply. bindToHub and the
 * scheduled task open a tenant request context around their polls.
 */
package com.oracle.determinations.web.util;

import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.DirectEncrypter;
import com.oracle.determinations.hub.encoding.EncoderFactory;
import com.oracle.determinations.util.StaticExecutor;
import com.oracle.determinations.util.Version;
import com.oracle.determinations.util.configuration.RequestException;
import com.oracle.determinations.util.http.HttpClientRequestBuilder;
import com.oracle.determinations.util.http.HttpContentType;
import com.oracle.determinations.util.http.HttpMethod;
import com.oracle.determinations.util.http.HttpResponse;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.multitenant.RequestContext;
import com.oracle.determinations.util.multitenant.Tenant;

import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.crypto.SecretKey;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class HubConfigurationServicePoller
{
    private static final Logger log;
    public static final String TENANT_HEADER = "X-OPA-Tenant";
    public static final int HUB_POLL_TIMEOUT = 7000;
    /**
     * Null until bound; a non-null value marks the poller as bound, and it is set only once.
     */
    private Callable<String> boundHubUrl;
    private String boundTenant;
    
    /**
     * Wraps a fixed URL as a Callable so fixed and dynamic URL sources share one code path.
     */
    private static Callable<String> wrapStaticHub(final String hubUrl) {
        return new Callable<String>() {
            @Override
            public String call() throws Exception {
                return hubUrl;
            }
        };
    }
    
    protected abstract void apply(JSONObject obj);
    
    protected abstract Map<String, String> getEtags();
    
    protected HubConfigurationServicePoller() {
        this.boundHubUrl = null;
    }
    
    public void bindToHub(final String hubUrl, final String tenant) {
        this.bindToHub(wrapStaticHub(hubUrl), tenant);
    }
    
    /**
     * A second call returns at once, whatever URL or tenant it passes. The initial fetch gets up
     * to 30 attempts, 2 s apart: about a minute plus request time when the hub is down, with retry
     * warnings from idx 11 on. If every attempt fails, only an error is logged and periodic
     * polling still starts.
     */
    protected synchronized void bindToHub(final Callable<String> hubUrlProvider, final String tenant) {
        if (this.boundHubUrl != null) {
            return;
        }
        this.boundHubUrl = hubUrlProvider;
        this.boundTenant = tenant;
        // A null tenant runs under Tenant.SINGLE_TENANT; the context is completed in the finally
        // block.
        RequestContext.startRequestContext((tenant != null) ? new Tenant(tenant) : Tenant.SINGLE_TENANT);
        boolean success = false;
        // Initial configuration: retry up to 30 times, 2 seconds apart
        try {
            for (int idx = 0; idx < 30; ++idx) {
                if (this.poll(false)) {
                    success = true;
                    break;
                }
                if (idx > 10) {
                    HubConfigurationServicePoller.log.warn("Retry " + idx + " connecting to hub");
                }
                Thread.sleep(2000L);
            }
            if (!success) {
                HubConfigurationServicePoller.log.error("HubConfigurationServicePoller initial configuration failed");
            }
        }
        catch (Exception ex) {
            // An interrupted sleep ends up here, and the periodic task is then never scheduled.
            throw new RuntimeException(ex);
        }
        finally {
            RequestContext.completeRequestContext();
        }
        // With a fixed delay, the first run comes 7 s after binding and each later one 7 s after
        // the previous run ends, so polls never overlap. Each run opens its own request context
        // because it runs on an executor thread. Exceptions are caught because a scheduled task
        // that throws gets no further runs.
        StaticExecutor.getExecutor().scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                RequestContext.startRequestContext((HubConfigurationServicePoller.this.boundTenant != null) ? new Tenant(HubConfigurationServicePoller.this.boundTenant) : Tenant.SINGLE_TENANT);
                try {
                    HubConfigurationServicePoller.this.poll(false);
                }
                catch (Exception ex) {
                    HubConfigurationServicePoller.log.error(ex);
                }
                finally {
                    RequestContext.completeRequestContext();
                }
            }
        }, 7L, 7L, TimeUnit.SECONDS);
    }
    
    /**
     * Polls at once on the caller's thread with refresh set; does nothing when unbound.
     */
    protected void forceRefresh() {
        if (this.boundHubUrl == null) {
            return;
        }
        try {
            this.poll(true);
        }
        catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }
    
    /**
     * Returns true only when the hub answered 200 and the body was parsed and applied. A non-200
     * status or an exception from the request, parsing or apply is logged and gives false;
     * throwables that are not Exceptions still propagate.
     */
    private boolean poll(final boolean refresh) {
        final JSONObject hubRequest = new JSONObject();
        hubRequest.put("action", "config");
        hubRequest.put("etags", new JSONObject(this.getEtags()));
        hubRequest.put("refresh", refresh);
        try {
            final HttpResponse response = this.doRuntimeAuth(hubRequest);
            final int responseCode = response.getResponseCode();
            if (responseCode != 200) {
                HubConfigurationServicePoller.log.error("ServiceCloudRuntimeConfigurationProvider init status code=" + responseCode);
                return false;
            }
            final InputStream is = response.getInputStream();
            Throwable t = null;
            try {
                final JSONObject obj = new JSONObject(is);
                this.apply(obj);
            }
            catch (Throwable t2) {
                t = t2;
                throw t2;
            }
            finally {
                // On success the stream is closed normally; after a failure, a close error is
                // added to the first exception as suppressed.
                if (is != null) {
                    if (t != null) {
                        try {
                            is.close();
                        }
                        catch (Throwable t3) {
                            t.addSuppressed(t3);
                        }
                    }
                    else {
                        is.close();
                    }
                }
            }
            return true;
        }
        catch (Exception ex) {
            HubConfigurationServicePoller.log.warn("ServiceCloudRuntimeConfigurationProvider fetch failed", ex);
            return false;
        }
    }
    
    /**
     * Adds iat, in current milliseconds, and version to the caller's request object. It calls the
     * URL provider on every request, so a dynamic provider can change the target between polls.
     * Any failure, including a call before bindToHub while the provider is null, is wrapped in
     * RequestException.
     */
    protected HttpResponse doRuntimeAuth(final JSONObject request) {
        try {
            request.put("iat", System.currentTimeMillis());
            request.put("version", Version.VERSION_ID);
            final HttpClientRequestBuilder requestBuilder = new HttpClientRequestBuilder().withLocation(this.boundHubUrl.call()).withMethod(HttpMethod.POST).withConnectTimeout(7000);
            if (this.boundTenant != null) {
                requestBuilder.withHeader("X-OPA-Tenant", this.boundTenant);
            }
            // The request body is sent as a JWE encrypted with the shared hub key
            final SecretKey jweKey = EncoderFactory.getJWESecretKey();
            // Direct encryption uses the shared key itself as the content key, and A128CBC-HS256
            // requires that key to be 256 bits.
            final JWEHeader header = new JWEHeader(JWEAlgorithm.DIR, EncryptionMethod.A128CBC_HS256);
            final Payload payload = new Payload(request.toString());
            final JWEObject jweObject = new JWEObject(header, payload);
            jweObject.encrypt(new DirectEncrypter(jweKey));
            // Compact serialization, sent below as a text body.
            final String jweString = jweObject.serialize();
            return requestBuilder.withContentType(HttpContentType.TEXT).withInputString(jweString).withConnectTimeout(7000).build();
        }
        catch (Exception ex) {
            throw new RequestException("Error requesting authorisation: " + ex.getMessage(), ex);
        }
    }
    
    public boolean isBound() {
        return this.boundHubUrl != null;
    }
    
    /**
     * Unauthenticated GET to the hub's about path. It returns the raw status code and throws
     * RequestException if the request itself fails.
     */
    public static int ping(final String hubUrl) {
        final String url = hubUrl + "/api/12.2.17/about";
        HubConfigurationServicePoller.log.info("Sending GET request " + url);
        try {
            final HttpResponse response = new HttpClientRequestBuilder().withLocation(url).withMethod(HttpMethod.GET).build();
            HubConfigurationServicePoller.log.info("response was " + response.getResponseCode());
            return response.getResponseCode();
        }
        catch (Exception ex) {
            throw new RequestException("Error requesting authorisation: " + ex.getMessage(), ex);
        }
    }
    
    static {
        log = LogManager.getLogger(HubConfigurationServicePoller.class);
    }
}
