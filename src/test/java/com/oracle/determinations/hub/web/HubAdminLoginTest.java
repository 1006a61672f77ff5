/*
 * Drives the hub end to end through separate JVM processes. The install command sets up the hub in
 * a freshly dropped and created MariaDB database. The launcher is then started on a fixed port
 * with the same class path and key file, and the test talks to it over HTTP. java() gives both
 * processes their settings as system properties, and the launcher also reads its database URL from
 * the hub.jdbc environment variable. A cookie manager carries the session from the login to the
 * manager page, while the REST calls use a bearer token. The launcher is always destroyed in
 * finally.
 */
package com.oracle.determinations.hub.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.determinations.hub.encoding.EncoderFactory;
import com.oracle.determinations.hub.exec.HubExecCmdLine;
import com.oracle.determinations.util.json.JSONObject;

import java.io.File;
import java.net.CookieManager;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The hub web application served by the launcher (webapps/opa-hub) on a database the hub tool
 * installs in MariaDB: the admin signs in through json/login and gets the manager page; a wrong
 * password is refused; the REST API gives the signing key the install made.
 */
class HubAdminLoginTest {

    /**
     * Server root with no database in the URL, so the test can drop and create DB through it.
     */
    private static final String ROOT = "jdbc:mariadb://127.0.0.1:3306/";
    private static final String DB = "opa_hub_webtest";
    /**
     * Passed to the launcher as opa.port and polled until it accepts connections.
     */
    private static final int PORT = 18093;

    /**
     * Joins the java.class.path entries with the URLs of the test's class loader when that loader
     * is a URLClassLoader. Each entry is made absolute because the child runs in
     * src/main/resources, and the leading "." puts that directory on the path as well. Duplicate
     * entries are kept.
     */
    private static String classPath() throws Exception {
        List<String> entries = new ArrayList<>(Arrays.asList(System.getProperty("java.class.path").split(File.pathSeparator)));
        if (HubAdminLoginTest.class.getClassLoader() instanceof URLClassLoader) {
            for (URL url : ((URLClassLoader) HubAdminLoginTest.class.getClassLoader()).getURLs()) {
                entries.add(new File(url.toURI()).getPath());
            }
        }
        StringBuilder cp = new StringBuilder(".");
        for (String entry : entries) {
            cp.append(File.pathSeparator).append(new File(entry).getAbsolutePath());
        }
        return cp.toString();
    }

    /**
     * Builds a command that runs mainClass on the current JVM's java binary, followed by args.
     */
    private static ProcessBuilder java(Path keyFile, String mainClass, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList(
            new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", classPath(),
            "-D" + EncoderFactory.KEY_FILE_PROPERTY + "=" + keyFile,
            "-Dopa.port=" + PORT,
            mainClass));
        cmd.addAll(Arrays.asList(args));
        // The working directory is resolved against the test's own directory. Standard error is
        // merged into standard output so that a single stream holds everything for the assertion
        // message.
        return new ProcessBuilder(cmd).directory(new File("src/main/resources"))
            .redirectErrorStream(true);
    }

    @Test
    void adminSignsInAndGetsTheManagerPage() throws Exception {
        Path dir = Files.createTempDirectory("hubweb");
        Path keyFile = dir.resolve("opa_hub.key");
        // Connects as root with an empty password.
        try (Connection c = DriverManager.getConnection(ROOT, "root", ""); Statement s = c.createStatement()) {
            s.execute("DROP DATABASE IF EXISTS " + DB);
            s.execute("CREATE DATABASE " + DB);
        }
        Process install = java(keyFile, HubExecCmdLine.class.getName(), "install_database",
            "-dbtype=mysql", "-dbconn=127.0.0.1:3306", "-dbuser=root", "-dbpass=", "-name=webtest", "-no-ssl",
            "-resetpass=Passw0rd123", "-doresetpassword").start();
        // Closing stdin means any console read in the install sees end of input instead of
        // waiting.
        install.getOutputStream().close();
        // All output is read before waitFor so the child cannot block on a full pipe.
        String out = new String(install.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, install.waitFor(), out);

        ProcessBuilder pb = java(keyFile, "com.oracle.determinations.cloud.jetty.Launcher");
        pb.environment().put("hub.jdbc", ROOT + DB + "?user=root&password=");
        // The launcher's output goes to a file, so nothing has to drain its pipe while the test
        // runs.
        pb.redirectOutput(dir.resolve("launcher.log").toFile());
        Process server = pb.start();
        try {
            // The launcher gets 60 seconds to open its port.
            long until = System.currentTimeMillis() + 60_000;
            while (true) {
                try (Socket ignored = new Socket("127.0.0.1", PORT)) {
                    break;
                } catch (Exception e) {
                    // Fails at once if the launcher has exited or the deadline has passed.
                    // Otherwise it retries every 300 ms.
                    assertTrue(server.isAlive() && System.currentTimeMillis() < until, "launcher did not start");
                    Thread.sleep(300);
                }
            }
            // The cookie manager keeps the session cookie set by the successful login, so the
            // manager/news request is signed in.
            HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
            String base = "http://127.0.0.1:" + PORT + "/opa-hub/";

            HttpResponse<String> bad = client.send(HttpRequest.newBuilder(URI.create(base + "json/login"))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("{\"username\":\"admin\",\"password\":\"wrong\"}")).build(),
                HttpResponse.BodyHandlers.ofString());
            // Only the "Error":true flag in the body is checked for the refusal, not the status
            // code.
            assertTrue(bad.body().contains("\"Error\":true"), bad.body());

            HttpResponse<String> login = client.send(HttpRequest.newBuilder(URI.create(base + "json/login"))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("{\"username\":\"admin\",\"password\":\"Passw0rd123\"}")).build(),
                HttpResponse.BodyHandlers.ofString());
            assertEquals(200, login.statusCode(), login.body());
            assertFalse(login.body().contains("\"Error\""), login.body());

            HttpResponse<String> page = client.send(HttpRequest.newBuilder(URI.create(base + "manager/news")).GET().build(),
                HttpResponse.BodyHandlers.ofString());
            assertEquals(200, page.statusCode(), page.body());
            assertTrue(page.body().contains("\"contextPath\":\"/opa-hub\""), page.body());

            // the hub's signing key, made by the install, through the REST API
            HttpResponse<String> auth = client.send(HttpRequest.newBuilder(URI.create(base + "api/12.2.17/auth"))
                .header("Content-Type", "application/x-www-form-urlencoded").header("Accept", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("grant_type=client_credentials&client_id=admin&client_secret=Passw0rd123")).build(),
                HttpResponse.BodyHandlers.ofString());
            // The access_token from the client-credentials response becomes the bearer header of
            // the jwk request.
            String token = new JSONObject(auth.body()).getString("access_token");
            HttpResponse<String> jwk = client.send(HttpRequest.newBuilder(URI.create(base + "api/12.2.17/jwk"))
                .header("Authorization", "Bearer " + token).header("Accept", "application/json").GET().build(),
                HttpResponse.BodyHandlers.ofString());
            assertEquals(200, jwk.statusCode(), jwk.body());
            // The first key of the returned set must be RSA and have a non-empty kid.
            JSONObject key = new JSONObject(jwk.body()).getJSONArray("keys").getJSONObject(0);
            assertEquals("RSA", key.getString("kty"));
            assertFalse(key.getString("kid").isEmpty());
        } finally {
            // waitFor after destroy makes sure the process has ended before the test returns.
            server.destroy();
            server.waitFor();
        }
    }
}
