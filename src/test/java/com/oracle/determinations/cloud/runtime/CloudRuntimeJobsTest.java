/*
 * Tests two pieces of service-cloud wiring. One test checks that OPAWebappInitializer registers a
 * single ServiceCloudTenancyProvider that later webapps reuse. The other checks that
 * RuntimeHubLogAppender passes error events on to the hub client's sendEvents. Tenancy and tenant
 * singletons are shared by the whole process, so they are reset after each test.
 */
package com.oracle.determinations.cloud.runtime;

import static org.junit.jupiter.api.Assertions.*;

import com.oracle.determinations.cloud.j2ee.OPAWebappInitializer;
import com.oracle.determinations.util.configuration.RuntimeBackplaneClient;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.multitenant.OPACloudTenancy;
import com.oracle.determinations.util.multitenant.Tenant;
import com.oracle.determinations.util.multitenant.TenantSingletons;
import com.oracle.determinations.web.util.CloudRuntimeConfigurationProvider;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContextEvent;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.impl.Log4jLogEvent;
import org.apache.logging.log4j.message.SimpleMessage;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class CloudRuntimeJobsTest
{
    /**
     * Runs after each test even when it fails, so the registered provider and the singletons do
     * not leak into the next test.
     */
    @AfterEach
    void clear()
    {
        TenantSingletons.clearAll();
        OPACloudTenancy.setTenancyProvider(null, false);
    }

    @Test
    void initializerRegistersOneServiceCloudTenancyProviderForAllWebapps()
    {
        // Starts with no provider, so the one checked below must have been registered by this
        // initializer.
        OPACloudTenancy.setTenancyProvider(null, false);
        ServletContextHandler webapp = new ServletContextHandler();
        // Only the first webapp sets service.cloud. The second, without it, reports isServiceCloud
        // false yet still gets the very same provider object.
        webapp.setInitParameter("service.cloud", "true");
        OPAWebappInitializer first = new OPAWebappInitializer();
        first.contextInitialized(new ServletContextEvent(webapp.getServletContext()));

        assertTrue(first.isServiceCloud());
        assertFalse(first.isCompatibilityWebapp());
        assertTrue(OPACloudTenancy.getTenancyProvider() instanceof ServiceCloudTenancyProvider);
        Object config = OPACloudTenancy.getTenancyProvider().getRuntimeConfigurationForTenant(Tenant.SINGLE_TENANT.getName());
        assertTrue(config instanceof CloudRuntimeConfigurationProvider);

        // a second webapp's initializer shares the provider the first one registered
        OPAWebappInitializer second = new OPAWebappInitializer();
        second.contextInitialized(new ServletContextEvent(new ServletContextHandler().getServletContext()));
        assertFalse(second.isServiceCloud());
        assertSame(config, OPACloudTenancy.getTenancyProvider().getRuntimeConfigurationForTenant(Tenant.SINGLE_TENANT.getName()));
    }

    @Test
    void hubLogAppenderSendsCodedEntriesThroughTheInstrumentationLogger() throws Exception
    {
        List<JSONObject> sent = new ArrayList<>();
        // A dynamic proxy stands in for the hub client: sendEvents copies each event into sent,
        // and every other method returns null.
        RuntimeBackplaneClient hub = (RuntimeBackplaneClient) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] {RuntimeBackplaneClient.class}, (proxy, method, args) -> {
                if (method.getName().equals("sendEvents"))
                {
                    JSONArray events = (JSONArray) args[0];
                    // sent may be filled by the appender's sending thread while the test thread
                    // reads it, so both sides lock on it.
                    synchronized (sent)
                    {
                        for (int i = 0; i < events.length(); i++)
                            sent.add(events.getJSONObject(i));
                    }
                }
                return null;
            });
        // This provider overrides only getBackplaneClient, so the tenancy provider built on it
        // reaches the proxy.
        CloudRuntimeConfigurationProvider bound = new CloudRuntimeConfigurationProvider()
        {
            @Override
            public RuntimeBackplaneClient getBackplaneClient()
            {
                return hub;
            }
        };
        OPACloudTenancy.setTenancyProvider(new ServiceCloudTenancyProvider(bound), false);

        RuntimeHubLogAppender appender = RuntimeHubLogAppender.createAppender("hub", true, "web-determinations", null, null);
        appender.start();
        // The first message starts with a code and a colon and is expected to arrive split into
        // code and message. The second has no code, so it goes out under OPA-ERR-001 with its text
        // kept whole.
        appender.append(Log4jLogEvent.newBuilder().setLevel(Level.ERROR).setLoggerName("DataAdapterErrorLogger")
                            .setMessage(new SimpleMessage("OPA-RN-109:Failed to load data")).build());
        appender.append(Log4jLogEvent.newBuilder().setLevel(Level.ERROR).setLoggerName("x")
                            .setMessage(new SimpleMessage("No code: here")).build());

        // the logger sends what it queued every 7 seconds
        long deadline = System.currentTimeMillis() + 20000;
        // Polls every 200 ms until both events arrive or 20 seconds pass. If time runs out, the
        // assertion below reports it as a wrong event count.
        while (System.currentTimeMillis() < deadline)
        {
            synchronized (sent)
            {
                if (sent.size() >= 2)
                    break;
            }
            Thread.sleep(200);
        }
        synchronized (sent)
        {
            assertEquals(2, sent.size());
            // The events are expected in the order they were appended.
            JSONObject coded = sent.get(0);
            assertEquals("OPA-RN-109", coded.getString("code"));
            assertEquals("Failed to load data", coded.getString("message"));
            assertEquals("web-determinations", coded.getString("origin"));
            assertEquals("L", coded.getString("__"));
            JSONObject uncoded = sent.get(1);
            assertEquals("OPA-ERR-001", uncoded.getString("code"));
            assertEquals("No code: here", uncoded.getString("message"));
        }
    }
}
