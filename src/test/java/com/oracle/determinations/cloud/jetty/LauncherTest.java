/*
 * Starts the launcher on port 0, so the system picks a free port, which is read back from the
 * first connector. While a health block added through HealthHandler is in place, /health/ready
 * must answer with a server error; /health/ping stays at 200 throughout.
 */
package com.oracle.determinations.cloud.jetty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.Test;

class LauncherTest {

    static int get(int port, String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        // getResponseCode returns the status for error codes too, because no response body is
        // read.
        return c.getResponseCode();
    }

    @Test
    void healthEndpointsFollowTheBlocks() throws Exception {
        Server server = Launcher.start(0);
        try {
            int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
            assertEquals(200, get(port, "/health/ping"));
            assertEquals(200, get(port, "/health/ready"));

            HealthBlock startup = HealthHandler.addHealthBlock(true, "loading");
            assertTrue(get(port, "/health/ready") >= 500);
            assertEquals(200, get(port, "/health/ping"));
            startup.clear();
            assertEquals(200, get(port, "/health/ready"));
        } finally {
            server.stop();
        }
    }
}
