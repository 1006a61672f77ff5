/*
 * Runs the admin command-line tool in separate JVMs through HubExecCmdLineTest.exec. It first
 * works against the database and then against a hub served in this process by HubTestServer. The
 * steps depend on their order: the password reset must come before the upload that logs in with
 * that password, and the download asks for the version the upload created. The same key file is
 * passed to every run.
 */
package com.oracle.determinations.hub.exec;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.determinations.hub.web.HubTestServer;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The customer's admin tool: set and list a property and reset the admin password in the hub's
 * MariaDB database, then upload a policy model as a new deployment to the running hub's REST API
 * with that password and download the version again.
 */
class HubExecAdminCmdLineTest {

    /**
     * Appends the options every database command needs. The empty -dbpass= matches the root login
     * with no password, and -name=admintest matches the opa_hub_admintest database given to
     * install.
     */
    private static String run(Path keyFile, String... args) throws Exception {
        List<String> all = new ArrayList<>(Arrays.asList(args));
        all.addAll(Arrays.asList("-dbtype=mysql", "-dbconn=127.0.0.1:3306", "-dbuser=root", "-dbpass=", "-name=admintest", "-no-ssl"));
        // Expects exit status 0, with standard input closed.
        return HubExecCmdLineTest.exec(HubExecAdminCmdLine.class, keyFile, null, 0, all.toArray(new String[0]));
    }

    @Test
    void propertiesPasswordAndDeploymentUploadDownload(@TempDir Path dir) throws Exception {
        HubTestServer.install("opa_hub_admintest");
        Path keyFile = dir.resolve("opa_hub.key");

        String out = run(keyFile, "set_property", "-propname=deployment_max_size_mb", "-propval=120");
        assertTrue(out.contains("deployment_max_size_mb value set to 120"), out);
        out = run(keyFile, "list_properties");
        // list_properties prints each value in quotes, so the 120 set above appears as "120".
        assertTrue(out.contains("deployment_max_size_mb = \"120\""), out);
        out = run(keyFile, "reset_password", "-resetuser=admin", "-resetpass=Adm1n-Passw0rd");
        assertTrue(out.contains("password reset"), out);

        // the snapshot: the test policy model, compiled, under project/output
        Path model = Paths.get("src/test/resources/engine/model");
        // The model folder is zipped in memory. Entry names are relative to that folder, so its
        // files sit at the root of the zip.
        ByteArrayOutputStream rulebase = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(rulebase); Stream<Path> files = Files.walk(model)) {
            // The cast turns the stream's iterator method into an Iterable, so a for loop can
            // write each entry. The try closes the stream.
            for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                zip.putNextEntry(new ZipEntry(model.relativize(f).toString()));
                zip.write(Files.readAllBytes(f));
            }
        }
        Path upload = dir.resolve("model.zip");
        // The rulebase zip is nested inside the upload zip as a single stored file.
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(upload))) {
            zip.putNextEntry(new ZipEntry("project/output/rulebase.zip"));
            zip.write(rulebase.toByteArray());
        }

        Server server = HubTestServer.start();
        try {
            // Reads the port the server's first connector is actually bound to, rather than
            // assuming a fixed one.
            String hub = "-huburl=http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/opa-hub";
            out = HubExecCmdLineTest.exec(HubExecAdminCmdLine.class, keyFile, null, 0, "upload_deployment", hub,
                "-hubuser=admin", "-hubpass=Adm1n-Passw0rd", "-deployname=cli-model", "-collection=Default Collection",
                "-deployzip=" + upload, "-message=first", "-confirmCreate", "-activate");
            // A first upload under an unused name is expected to create version 1.
            assertTrue(out.contains("Deployment version: 1"), out);

            Path download = dir.resolve("down.zip");
            HubExecCmdLineTest.exec(HubExecAdminCmdLine.class, keyFile, null, 0, "download_deployment", hub,
                "-hubuser=admin", "-hubpass=Adm1n-Passw0rd", "-deployname=cli-model", "-version=1", "-deployzip=" + download);
            // Byte equality shows the hub returns the uploaded zip unchanged, not a rebuilt one.
            assertArrayEquals(Files.readAllBytes(upload), Files.readAllBytes(download));
        } finally {
            // Stopped in finally, so a failed check does not leave the server running.
            HubTestServer.stop(server);
        }
    }
}
