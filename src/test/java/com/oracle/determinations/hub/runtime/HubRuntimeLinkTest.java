/*
 * Integration tests that each install their own MariaDB schema. Some build a HubRuntimeMonitor
 * directly, edit CONFIG_PROPERTY rows and poll until the listener has recorded the change. The
 * others start the hub's web server, either in this process through HubTestServer or as a separate
 * launcher process, and drive it through the REST API with call before calling the determinations
 * server and web interview endpoints. call reads the port field, which each server test sets
 * before its first request, and returns the status and body as a two-element array. Asynchronous
 * effects are awaited with sleep loops that have fixed deadlines.
 */
package com.oracle.determinations.hub.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.CustomerLogEntry;
import com.oracle.determinations.hub.model.DatabaseDescriptor;
import com.oracle.determinations.hub.model.MemcachedProperties;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.model.Property;
import com.oracle.determinations.hub.runtime.monitor.HubRuntimeMonitor;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimeDataServiceChangeListener;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimePropertiesChangeListener;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimePropertyChangeListener;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.storage.MemcachedDAO;
import com.oracle.determinations.hub.storage.jdbc.ConnectionFactory;
import com.oracle.determinations.hub.storage.jdbc.JDBCConnectionFactory;
import com.oracle.determinations.hub.web.HubTestServer;
import com.oracle.determinations.util.dbscript.DBScriptUtil;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.multitenant.Tenant;
import com.oracle.determinations.util.sql.SQLContext;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The runtime link: one launcher with the hub on a fresh MariaDB schema, the determinations server
 * and the web interviews. A deployment of the test policy model src/test/resources/web/Benefits
 * (eligible when the income is below 1000) is uploaded and activated through the hub's REST API;
 * the determinations server and the web interviews get it, and the logins, from that hub, and
 * the determinations server's statistics events come back to the hub's statistics tables.
 */
class HubRuntimeLinkTest {

    /**
     * Schema used by runtimesServeTheDeploymentActivatedInTheHub; count always queries this
     * schema.
     */
    static final String DB = "opahub_runtime_link_test";
    /**
     * Client id and secret serve both as the REST client credentials and as the WS-Security
     * UsernameToken in the SOAP assessment.
     */
    static final String CLIENT = "runtime_link_client";
    static final String SECRET = "Runtime-Link-Secret-42x";

    /**
     * Port of the server under test. Each server test assigns it before its first call; until then
     * it is 0.
     */
    int port;

    /**
     * Returns a pair: index 0 is the boxed Integer status and index 1 is the body text. Callers
     * compare index 0 with equals(200) or cast it to int.
     */
    Object[] call(String method, String path, String type, String body, String... headers) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        // HttpURLConnection rejects PATCH as a request method, so PATCH goes out as POST with a
        // method-override header.
        c.setRequestMethod(method.equals("PATCH") ? "POST" : method);
        if (method.equals("PATCH")) {
            c.setRequestProperty("X-HTTP-Method-Override", "PATCH");
        }
        if (path.startsWith("/opa-hub")) {
            c.setRequestProperty("Accept", "application/json");
        }
        // Headers arrive as name/value pairs; a trailing name without a value is dropped, so three
        // entries send only the first pair.
        for (int i = 0; i + 1 < headers.length; i += 2) {
            c.setRequestProperty(headers[i], headers[i + 1]);
        }
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", type);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = c.getResponseCode();
        // getInputStream throws for error statuses, so codes of 400 and above are read from the
        // error stream. That stream may be null, in which case the body is "".
        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        return new Object[] { status, in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8) };
    }

    /**
     * The table name is concatenated into the SQL, so callers pass fixed table names only.
     */
    static int count(String table) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/" + DB + "?user=root&password=");
             Statement s = c.createStatement(); ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM " + table)) {
            rs.next();
            return rs.getInt(1);
        }
    }

    /** The hub's snapshot of the test policy model src/test/resources/web/Benefits, with the entries added. */
    static byte[] snapshot(Map<String, byte[]> entries) throws Exception {
        // Builds the same nested zip as the inline code in
        // runtimesServeTheDeploymentActivatedInTheHub and adds the given entries beside the
        // model's files.
        Path folder = Paths.get("src/test/resources/web/Benefits");
        ByteArrayOutputStream model = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(model); Stream<Path> files = Files.walk(folder)) {
            for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                // Entry names are relative to the model folder, with backslashes turned into '/'
                // so names match on every OS.
                zip.putNextEntry(new ZipEntry(folder.relativize(f).toString().replace('\\', '/')));
                zip.write(Files.readAllBytes(f));
            }
            // The extra entries are written after the folder's files. A name that repeats a folder
            // file makes ZipOutputStream throw a duplicate-entry ZipException.
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(e.getKey()));
                zip.write(e.getValue());
            }
        }
        ByteArrayOutputStream snapshot = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(snapshot)) {
            // The outer zip holds only the inner model zip, under this path.
            zip.putNextEntry(new ZipEntry("project/output/rulebase.zip"));
            zip.write(model.toByteArray());
        }
        return snapshot.toByteArray();
    }

    /** The hub's runtime monitor goes on telling a properties listener of changes when the last data service listener leaves. */
    @Test
    void monitorKeepsItsPropertiesListenerWhenTheDataServiceListenerLeaves() throws Exception {
        String db = "opahub_runtime_monitor_test";
        HubTestServer.install(db);
        HubRuntimeMonitor monitor = new HubRuntimeMonitor(Tenant.SINGLE_TENANT);
        // Callbacks add to this list while the test thread polls it; Vector synchronizes each of
        // those calls.
        List<String> changes = new Vector<>();
        HubRuntimePropertiesChangeListener properties = event -> {
            for (Property p : event.getProperties()) {
                changes.add(p.getName() + "=" + p.getValue());
            }
        };
        HubRuntimeDataServiceChangeListener dataServices = event -> { };
        // The data service listener is added and removed at once, so when the update runs the
        // monitor has had one and has none left; the test checks that the properties listener
        // still hears changes.
        monitor.addHubConfigPropsListener(properties);
        monitor.addDataServiceListener(dataServices);
        monitor.removeDataServiceListener(dataServices);
        try {
            try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/" + db + "?user=root&password=");
                 PreparedStatement s = c.prepareStatement("UPDATE CONFIG_PROPERTY SET config_property_str_value = ? WHERE config_property_name = ?")) {
                s.setString(1, "127.0.0.1:3310");
                s.setString(2, "clamd_location");
                // Exactly one row must change, which proves the property exists in the installed
                // seed data.
                assertEquals(1, s.executeUpdate());
            }
            // Polls every 200 ms for at most 20 s and stops early once the expected name=value
            // string appears.
            for (long deadline = System.currentTimeMillis() + 20000;
                    !changes.contains("clamd_location=127.0.0.1:3310") && System.currentTimeMillis() < deadline; ) {
                Thread.sleep(200);
            }
            assertTrue(changes.contains("clamd_location=127.0.0.1:3310"), changes.toString());
        } finally {
            // Removed in finally so that a failed assertion does not leave the listener registered
            // on the monitor.
            monitor.removeHubConfigPropsListener(properties);
        }
    }

    /** The hub's runtime monitor tells a web service API status listener the status and its change. */
    @Test
    void monitorTellsTheWebServiceApiStatusListenerOfItsChange() throws Exception {
        String db = "opahub_runtime_monitor_api_test";
        HubTestServer.install(db);
        // the hub's services read the same database as the monitor
        ServiceLocator.resetLocatorForTest();
        HubRuntimeMonitor monitor = new HubRuntimeMonitor(Tenant.SINGLE_TENANT);
        List<String> changes = new Vector<>();
        HubRuntimePropertyChangeListener listener = event -> changes.add(event.getProperty().getName() + "=" + event.getProperty().getValue());
        // Registering returns the current property value. String.valueOf turns a missing property
        // into "null", so that case fails the check against "0".
        Property status = monitor.addWebServiceApiPropertiesListener(listener);
        try {
            assertEquals("0", String.valueOf(status == null ? null : status.getValue()));
            try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/" + db + "?user=root&password=");
                 Statement s = c.createStatement()) {
                // After the monitor has reported the initial 0, the value is changed to 1 behind
                // its back.
                assertEquals(1, s.executeUpdate("UPDATE CONFIG_PROPERTY SET config_property_int_value = 1 WHERE config_property_name = 'web_service_api_status'"));
            }
            for (long deadline = System.currentTimeMillis() + 20000;
                    !changes.contains("web_service_api_status=1") && System.currentTimeMillis() < deadline; ) {
                Thread.sleep(200);
            }
            assertTrue(changes.contains("web_service_api_status=1"), changes.toString());
        } finally {
            monitor.removeWebServiceAPIPropertyListener(listener);
            // Reset again so that later tests do not reuse a locator built on this test's schema.
            ServiceLocator.resetLocatorForTest();
        }
    }

    /**
     * A change that memcached signals while the hub's database can not be reached reaches the
     * runtime monitor's listener once the database is back.
     */
    @Test
    void monitorReadsASignalledChangeOnceTheDatabaseIsBack(@TempDir Path dir) throws Exception {
        // Without memcached the test is skipped rather than failed.
        assumeTrue(new File("/usr/bin/memcached").canExecute(), "memcached is not installed");
        int memcachedPort;
        try (ServerSocket free = new ServerSocket(0)) {
            memcachedPort = free.getLocalPort();
        }
        Process memcached = new ProcessBuilder("/usr/bin/memcached", "-u", System.getProperty("user.name"), "-l", "127.0.0.1",
                "-p", String.valueOf(memcachedPort)).redirectErrorStream(true).redirectOutput(dir.resolve("memcached.log").toFile()).start();
        String db = "opahub_runtime_monitor_mc_test";
        String url = "jdbc:mariadb://127.0.0.1:3306/" + db + "?user=root&password=";
        HubTestServer.install(db);
        try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement()) {
            // These three settings are written before the locator reset below, so the MemcachedDAO
            // built after the reset sees memcached as enabled on this port with this prefix.
            s.executeUpdate("UPDATE CONFIG_PROPERTY SET config_property_int_value = 1 WHERE config_property_name = 'memcached_enabled'");
            s.executeUpdate("UPDATE CONFIG_PROPERTY SET config_property_str_value = '127.0.0.1:" + memcachedPort + "' WHERE config_property_name = 'memcached_serverList'");
            s.executeUpdate("UPDATE CONFIG_PROPERTY SET config_property_str_value = 'i41' WHERE config_property_name = 'memcached_keyPrefix'");
        }
        // the hub's services, on the same database, send the signals through memcached
        ServiceLocator.resetLocatorForTest();
        MemcachedDAO signals = ServiceLocator.getInstance().getMemcachedDAO();
        // Sending signals needs an enabled DAO; without one, the signal step below would send
        // nothing.
        assertTrue(signals.isEnabled());
        // the monitor's database, out of reach while down is set
        AtomicBoolean down = new AtomicBoolean();
        AtomicInteger refused = new AtomicInteger();
        JDBCConnectionFactory hubDb = new JDBCConnectionFactory(null, url);
        // Every monitor connection request goes through this factory. Both getConnection variants
        // end in the gated one, which throws and counts each refusal while down is set. The other
        // methods always delegate to hubDb.
        ServiceLocator.setTenantConnectionFactoryProvider(t -> new ConnectionFactory() {
            public boolean hasConnection() { return hubDb.hasConnection(); }
            public Connection getConnection() throws HubStorageException { return getConnection(WaitForConnection.NORMAL); }
            public Connection getConnection(WaitForConnection wait) throws HubStorageException {
                if (down.get()) {
                    refused.incrementAndGet();
                    throw new HubStorageException("database down");
                }
                return hubDb.getConnection(wait);
            }
            public DatabaseDescriptor getDatabaseDescriptor() throws HubStorageException { return hubDb.getDatabaseDescriptor(); }
            public SQLContext getSQLContext() throws HubStorageException { return hubDb.getSQLContext(); }
        });
        // Created after the provider swap; the refused counter below is what shows that its reads
        // go through the gated factory.
        HubRuntimeMonitor monitor = new HubRuntimeMonitor(Tenant.SINGLE_TENANT);
        List<String> changes = new Vector<>();
        HubRuntimePropertiesChangeListener listener = event -> {
            for (Property p : event.getProperties()) {
                changes.add(p.getName() + "=" + p.getValue());
            }
        };
        monitor.addHubConfigPropsListener(listener);
        try {
            // The database is marked as down before the change and the signal, so the monitor's
            // first read after the signal has to fail.
            down.set(true);
            // The change is written over a direct DriverManager connection, which the gate does
            // not affect.
            try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement()) {
                s.executeUpdate("UPDATE CONFIG_PROPERTY SET config_property_str_value = '127.0.0.1:3311' WHERE config_property_name = 'clamd_location'");
            }
            // get() waits until the asynchronous send has finished, so the signal is in memcached
            // before polling starts.
            signals.sendRuntimePropertyChangeMessageAsync().get();
            // The first wait lasts until at least one connection has been refused, which shows
            // that the monitor reacted to the signal while the database was down.
            for (long deadline = System.currentTimeMillis() + 20000; refused.get() == 0 && System.currentTimeMillis() < deadline; ) {
                Thread.sleep(200);
            }
            assertTrue(refused.get() > 0);
            // Once the database is back, no second signal is sent; the change must still reach the
            // listener.
            down.set(false);
            for (long deadline = System.currentTimeMillis() + 20000;
                    !changes.contains("clamd_location=127.0.0.1:3311") && System.currentTimeMillis() < deadline; ) {
                Thread.sleep(200);
            }
            assertTrue(changes.contains("clamd_location=127.0.0.1:3311"), changes.toString());
        } finally {
            monitor.removeHubConfigPropsListener(listener);
            // Cleanup order: restore a provider that always returns the plain factory, reset the
            // DAO's memcached properties and the locator, then stop memcached and wait for it to
            // exit.
            ServiceLocator.setTenantConnectionFactoryProvider(t -> hubDb);
            signals.setProperties(new MemcachedProperties(false, null, null));
            ServiceLocator.resetLocatorForTest();
            memcached.destroy();
            memcached.waitFor();
        }
    }

    @Test
    void aConnectorErrorReachesTheHubsLog() throws Exception {
        String db = "opahub_i17b_hub_log";
        HubTestServer.install(db);
        // the hub's database message log is off in the seed data
        try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/" + db + "?user=root&password=");
             PreparedStatement s = c.prepareStatement("UPDATE CONFIG_PROPERTY SET config_property_int_value = ? WHERE config_property_name = ?")) {
            // Turns db_message_log_enabled on; the update must touch exactly one row.
            s.setInt(1, 1);
            s.setString(2, "db_message_log_enabled");
            assertEquals(1, s.executeUpdate());
        }
        Map<String, List<String>> roles = new HashMap<>();
        roles.put("Default Collection", new ArrayList<>(Arrays.asList("Project Admin", "Web Service API")));
        // The API client gets the Project Admin and Web Service API roles in Default Collection,
        // so it can create connections and deployments.
        ServiceLocator.getInstance().getUserService().createApiClientLocalPassword(CLIENT, roles, SECRET, true,
                PermissionContext.getInternalSystemPermissionContext());
        int deadPort;
        // The port is bound and released at once, so nothing listens on it and the web service
        // connection below points at a closed port.
        try (ServerSocket socket = new ServerSocket(0)) {
            deadPort = socket.getLocalPort();
        }
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // the launcher in a process of its own, as the README starts it: the log configuration
        // that it applies is this process's only one
        StringBuilder cp = new StringBuilder();
        // When the context loader is a URLClassLoader, its URLs go ahead of java.class.path so
        // that the child JVM loads the same classes; Paths.get on their URIs requires file URLs.
        if (Thread.currentThread().getContextClassLoader() instanceof URLClassLoader) {
            for (URL url : ((URLClassLoader) Thread.currentThread().getContextClassLoader()).getURLs()) {
                cp.append(Paths.get(url.toURI())).append(File.pathSeparator);
            }
        }
        // The child runs this JVM's own java binary with the port in -Dopa.port. Its output is
        // discarded, so the log configuration the launcher applies governs only the child process.
        ProcessBuilder pb = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                cp + System.getProperty("java.class.path"), "-Dopa.port=" + port, "com.oracle.determinations.cloud.jetty.Launcher")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD);
        // Passes the schema's JDBC URL to the launcher in the environment variable hub.jdbc.
        pb.environment().put("hub.jdbc", "jdbc:mariadb://127.0.0.1:3306/" + db + "?user=root&password=");
        Process launcher = pb.start();
        try {
            // The status starts at 0 so the loop runs at least once. It polls auth every 500 ms
            // for up to 60 s, and an IOException while the launcher is not yet listening just
            // leads to another try.
            Object[] r = { 0, "" };
            for (long until = System.currentTimeMillis() + 60000; !r[0].equals(200) && System.currentTimeMillis() < until; ) {
                Thread.sleep(500);
                try {
                    r = call("POST", "/opa-hub/api/12.2.17/auth", "application/x-www-form-urlencoded",
                            "grant_type=client_credentials&client_id=" + CLIENT + "&client_secret=" + SECRET);
                } catch (java.io.IOException notYetListening) {
                }
            }
            assertEquals(200, r[0], (String) r[1]);
            // Each later hub call carries the access_token from the auth reply as a bearer token.
            String bearer = "Bearer " + new JSONObject((String) r[1]).getString("access_token");
            // a web service connection to a data service that is not there
            r = call("POST", "/opa-hub/api/12.2.17/connections", "application/json", "{\"items\":[{\"serviceName\":\"customer\","
                    + "\"serviceType\":\"WebService\",\"workspaces\":[\"Default Collection\"],\"webService\":{\"url\":"
                    + "\"http://127.0.0.1:" + deadPort + "/customer\",\"schemaVersion\":\"12.2.13\",\"useWSS\":\"None\"}}]}",
                    "Authorization", bearer);
            assertEquals(201, r[0], (String) r[1]);
            // The deployment's snapshot carries this mapping file as rulebase-mapping.xml next to
            // the Benefits model's files.
            Map<String, byte[]> mapping = new HashMap<>();
            mapping.put("rulebase-mapping.xml", Files.readAllBytes(Paths.get("src/test/resources/connector/webservice-query-mapping.xml")));
            // The deployment is created with activeVersionFlag false; the PATCH below then
            // activates version 1 for the interview service only.
            r = call("POST", "/opa-hub/api/12.2.17/deployments", "application/json", "{\"items\":[{\"name\":\"customers\","
                    + "\"compatibilityMode\":\"latest\",\"services\":[],\"workspace\":\"Default Collection\",\"versions\":{\"items\":"
                    + "[{\"description\":\"first\",\"activeVersionFlag\":false,\"snapshot\":{\"base64\":\""
                    + Base64.getEncoder().encodeToString(snapshot(mapping)) + "\"}}]}}]}", "Authorization", bearer);
            assertEquals(201, r[0], (String) r[1]);
            r = call("PATCH", "/opa-hub/api/12.2.17/deployments/customers", "application/json",
                    "{\"services\":[\"interview\"],\"activeVersionNo\":1}", "Authorization", bearer);
            assertEquals(200, r[0], (String) r[1]);

            // the interview's connector can not load the customer: its error goes to the hub's log
            r = call("POST", "/web-determinations/JSONStartOrResumeSession", "application/json",
                    new JSONArray().put(new JSONObject().put("operation", "start").put("deploymentName", "customers")).toString());
            List<String> entries = new ArrayList<>();
            long deadline = System.currentTimeMillis() + 20000;
            // Rereads LOG_ENTRY every 500 ms for up to 20 s. The list is cleared first, so it
            // always shows the table's current rows, each as "code origin message".
            while (!entries.toString().contains("OPA-DATA-108") && System.currentTimeMillis() < deadline) {
                Thread.sleep(500);
                entries.clear();
                try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/" + db + "?user=root&password=");
                     Statement s = c.createStatement(); ResultSet rs = s.executeQuery("SELECT code, origin, message FROM LOG_ENTRY")) {
                    while (rs.next()) {
                        entries.add(rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3));
                    }
                }
            }
            // The prefix requires the code, the web-determinations origin and the start of the
            // message together in one row.
            assertTrue(entries.stream().anyMatch(e -> e.startsWith("OPA-DATA-108 web-determinations Error for policy model customers")),
                    entries + " / " + r[1]);
            // the hub's log list: the entry's own origin and entry type
            CustomerLogEntry entry = ServiceLocator.getInstance().getCustomerLoggingService()
                    .getAllLogEntries(PermissionContext.getInternalSystemPermissionContext()).stream()
                    .filter(e -> e.getCode().equals("OPA-DATA-108")).findFirst().get();
            assertEquals("web-determinations RightNow", entry.getOrigin() + " " + entry.getEntryType());
        } finally {
            // The launcher is stopped and awaited before the locator reset, so no child process is
            // left running.
            launcher.destroy();
            launcher.waitFor();
            ServiceLocator.resetLocatorForTest();
        }
    }

    @Test
    void runtimesServeTheDeploymentActivatedInTheHub() throws Exception {
        // Uses the DB constant because count, which checks the statistics below, always queries
        // that schema.
        HubTestServer.install(DB);
        Map<String, List<String>> roles = new HashMap<>();
        roles.put("Default Collection", new ArrayList<>(Arrays.asList("Project Admin", "Web Service API")));
        ServiceLocator.getInstance().getUserService().createApiClientLocalPassword(CLIENT, roles, SECRET, true,
                PermissionContext.getInternalSystemPermissionContext());
        Server server = HubTestServer.start();
        try {
            // The server started in this process listens on its first connector; its port is what
            // call uses.
            port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
            Object[] r = call("POST", "/opa-hub/api/12.2.17/auth", "application/x-www-form-urlencoded",
                    "grant_type=client_credentials&client_id=" + CLIENT + "&client_secret=" + SECRET);
            assertEquals(200, r[0], (String) r[1]);
            String bearer = "Bearer " + new JSONObject((String) r[1]).getString("access_token");

            // the hub stores a snapshot holding the compiled policy model
            Path folder = Paths.get("src/test/resources/web/Benefits");
            ByteArrayOutputStream model = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(model); Stream<Path> files = Files.walk(folder)) {
                for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                    zip.putNextEntry(new ZipEntry(folder.relativize(f).toString().replace('\\', '/')));
                    zip.write(Files.readAllBytes(f));
                }
            }
            ByteArrayOutputStream snapshot = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(snapshot)) {
                zip.putNextEntry(new ZipEntry("project/output/rulebase.zip"));
                zip.write(model.toByteArray());
            }
            // Created with activeVersionFlag false; the PATCH that follows activates version 1 for
            // both interview and webserviceAssess.
            r = call("POST", "/opa-hub/api/12.2.17/deployments", "application/json", "{\"items\":[{\"name\":\"benefits\","
                    + "\"compatibilityMode\":\"latest\",\"services\":[],\"workspace\":\"Default Collection\",\"versions\":{\"items\":"
                    + "[{\"description\":\"first\",\"activeVersionFlag\":false,\"snapshot\":{\"base64\":\""
                    + Base64.getEncoder().encodeToString(snapshot.toByteArray()) + "\"}}]}}]}", "Authorization", bearer);
            assertEquals(201, r[0], (String) r[1]);
            r = call("PATCH", "/opa-hub/api/12.2.17/deployments/benefits", "application/json",
                    "{\"services\":[\"interview\",\"webserviceAssess\"],\"activeVersionNo\":1}", "Authorization", bearer);
            assertEquals(200, r[0], (String) r[1]);

            // the determinations server: the WSDL with the hub's bearer token, the assessment with a
            // WS-Security login that the hub checks
            String assess = "/determinations-server/assess/soap/generic/12.2.1/benefits";
            r = call("GET", assess + "?wsdl", null, null, "Authorization", bearer);
            assertEquals(200, r[0], (String) r[1]);
            // The soapAction ending in /Assess is taken from the WSDL and sent back as the
            // SOAPAction header.
            Matcher action = Pattern.compile("soapAction=\"([^\"]*/Assess)\"").matcher((String) r[1]);
            assertTrue(action.find(), (String) r[1]);
            String ns = "http://oracle.com/determinations/server/12.2.1/rulebase/assess/types";
            // The request asks for b_eligible as value-only and gives an income of 500. Because
            // 500 is below the model's 1000 threshold, the answer checked below is true.
            String envelope = "<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Header>"
                    + "<wsse:Security xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\">"
                    + "<wsse:UsernameToken><wsse:Username>" + CLIENT + "</wsse:Username><wsse:Password>" + SECRET
                    + "</wsse:Password></wsse:UsernameToken></wsse:Security></S:Header><S:Body>"
                    + "<typ:assess-request xmlns:typ=\"" + ns + "\"><typ:global-instance>"
                    + "<typ:attribute id=\"b_eligible\" outcome-style=\"value-only\"/>"
                    + "<typ:attribute id=\"a_income\"><typ:number-val>500</typ:number-val></typ:attribute>"
                    + "</typ:global-instance></typ:assess-request></S:Body></S:Envelope>";
            r = call("POST", assess, "text/xml; charset=UTF-8", envelope, "SOAPAction", action.group(1));
            assertEquals(200, r[0], (String) r[1]);
            // The pattern accepts any namespace prefix or none and whitespace between tags; (?s)
            // lets .* span lines.
            assertTrue(((String) r[1]).matches("(?s).*<(\\w+:)?attribute id=\"b_eligible\"[^>]*>\\s*<(\\w+:)?boolean-val>true<.*"), (String) r[1]);
            // a wrong password is refused by the hub
            r = call("POST", assess, "text/xml; charset=UTF-8", envelope.replace(SECRET, "wrong"), "SOAPAction", action.group(1));
            assertEquals(500, r[0], (String) r[1]);
            assertTrue(((String) r[1]).contains("Fault>"), (String) r[1]);

            // the web interviews start an interview on the same deployment
            r = call("POST", "/web-determinations/JSONStartOrResumeSession", "application/json",
                    new JSONArray().put(new JSONObject().put("operation", "start").put("deploymentName", "benefits")).toString());
            assertEquals(200, r[0], (String) r[1]);
            // The first element of result describes the first screen; its id must name the income
            // screen.
            JSONObject screen = new JSONObject((String) r[1]).getJSONArray("result").getJSONObject(0);
            assertTrue(screen.optJSONObject("screen") != null && screen.getJSONObject("screen").getString("id").contains("$s_income$"), screen.toString());

            // the determinations server sends its statistics events to the hub every 7 seconds: one
            // assessment row for the accepted request
            long deadline = System.currentTimeMillis() + 20000;
            while (count("ASSESSMENT_STATS_LOG") == 0 && System.currentTimeMillis() < deadline) {
                Thread.sleep(500);
            }
            // Exactly one row is required, so the request with the wrong password must not add a
            // row of its own.
            assertEquals(1, count("ASSESSMENT_STATS_LOG"));
        } finally {
            HubTestServer.stop(server);
        }
    }

    /**
     * A web-rules module: the hub's web rules feature turned on by the demo feature script (as
     * install_database -demo does), a module and a published version made through the REST API
     * version that offers modules; its latest published version is live, and the determinations
     * server's JSON assess serves it (swagger.json, one case, a batch). The module's rule documents
     * (src/test/resources/hub/module) give a member a tenth of the total off, free shipping from 100.
     */
    @Test
    void liveWebRulesModuleAnswersJsonAssess() throws Exception {
        String db = "opahub_runtime_link_i16b";
        HubTestServer.install(db);
        try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/" + db + "?user=root&password=");
             InputStream in = getClass().getClassLoader().getResourceAsStream("sql/cloud/demo_feature_set.sql")) {
            // Applies the demo feature script from the classpath to this schema before the server
            // starts.
            DBScriptUtil.executeSQLStream(c, in);
        }
        Map<String, List<String>> roles = new HashMap<>();
        roles.put("Default Collection", new ArrayList<>(Arrays.asList("Project Author", "Web Service API")));
        // a policy author (API clients may not author) who signs in with the client credentials grant
        ServiceLocator.getInstance().getUserService().createUser("module_author", roles, "Module Author", "author@example.com",
                SECRET, false, false, PermissionContext.getInternalSystemPermissionContext());
        Server server = HubTestServer.start();
        try {
            port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
            // The auth reply is not checked by status; a failed sign-in shows up when getString
            // finds no access_token.
            Object[] r = call("POST", "/opa-hub/api/12.2.17/auth", "application/x-www-form-urlencoded",
                    "grant_type=client_credentials&client_id=module_author&client_secret=" + SECRET);
            String bearer = "Bearer " + new JSONObject((String) r[1]).getString("access_token");

            r = call("POST", "/opa-hub/api/experimental/modules", "application/json",
                    "{\"items\":[{\"name\":\"discount\",\"collection\":\"Default Collection\"}]}", "Authorization", bearer);
            assertEquals(201, r[0], (String) r[1]);
            Path folder = Paths.get("src/test/resources/hub/module");
            // The definition is contracts.json with a "rules" object added that maps each rule
            // file's path, relative to rules and using '/', to its text.
            JSONObject definition = new JSONObject(new String(Files.readAllBytes(folder.resolve("contracts.json")), StandardCharsets.UTF_8));
            JSONObject rules = new JSONObject();
            try (Stream<Path> files = Files.walk(folder.resolve("rules"))) {
                for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                    rules.put(folder.resolve("rules").relativize(f).toString().replace('\\', '/'), new String(Files.readAllBytes(f), StandardCharsets.UTF_8));
                }
            }
            definition.put("rules", rules);
            // isDraft false makes this a published version; the reply must mark it as deployable.
            r = call("POST", "/opa-hub/api/experimental/modules/discount/versions", "application/json",
                    "{\"items\":[{\"isDraft\":false,\"definition\":" + definition + "}]}", "Authorization", bearer);
            assertEquals(201, r[0], (String) r[1]);
            assertTrue(new JSONObject((String) r[1]).getJSONArray("items").getJSONObject(0).getBoolean("isDeployable"), (String) r[1]);

            String v2 = "/determinations-server/v2/discount";
            // the determinations server takes the live module from the hub's runtime configuration
            long deadline = System.currentTimeMillis() + 60000;
            // Polls swagger.json once a second for up to 60 s until the determinations server
            // serves the live module.
            r = call("GET", v2 + "/swagger.json", null, null, "Authorization", bearer);
            while ((int) r[0] != 200 && System.currentTimeMillis() < deadline) {
                Thread.sleep(1000);
                r = call("GET", v2 + "/swagger.json", null, null, "Authorization", bearer);
            }
            assertEquals(200, r[0], (String) r[1]);
            JSONObject input = new JSONObject((String) r[1]).getJSONObject("definitions").getJSONObject("discountInput");
            // The TreeSet sorts the property names, so the comparison ignores key order and
            // requires exactly member and total.
            assertEquals("[member, total]", new TreeSet<>(input.getJSONObject("properties").keySet()).toString());

            // Worked case: total 250 for a member gives a discount of 250 / 10 = 25, and 250 is at
            // least 100, so freeShipping is true. Whitespace is stripped before the comparison.
            r = call("POST", v2, "application/json", "{\"total\": 250, \"member\": true}", "Authorization", bearer);
            assertEquals(200, r[0], (String) r[1]);
            assertEquals("{\"discount\":25,\"freeShipping\":true}", ((String) r[1]).replaceAll("\\s", ""));
            // A total of 40 for a non-member gives discount 0 and no free shipping. The second
            // case leaves out member, so its answer has no discount key, and freeShipping is true
            // at exactly 100, which makes the threshold inclusive.
            r = call("POST", v2 + "/batch", "application/json",
                    "[{\"total\": 40, \"member\": false}, {\"total\": 100}]", "Authorization", bearer);
            assertEquals(200, r[0], (String) r[1]);
            assertEquals("[{\"discount\":0,\"freeShipping\":false},{\"freeShipping\":true}]", ((String) r[1]).replaceAll("\\s", ""));
        } finally {
            HubTestServer.stop(server);
        }
    }
}
