/*
 * Tests the hub's command-line tool, each command run by exec in a new JVM, and checks the results
 * directly in MariaDB through JDBC with query. The main test is a chain in which each step reads
 * the state the previous one left. It recreates an empty database, installs it, makes it look
 * older and upgrades it, sets properties and a data service row, installs logging settings and
 * resets the password. The other tool tests in this package also use exec, passing their own main
 * class, console input and expected status.
 */
package com.oracle.determinations.hub.exec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.determinations.hub.encoding.EncoderFactory;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The hub's command-line tool against MariaDB (127.0.0.1:3306, root): install a hub database,
 * upgrade it, set a property, install the usage logging settings and reset the admin password, run
 * from the folder that ships the SQL scripts and opahub_exec.properties.
 */
class HubExecCmdLineTest {

    /**
     * Server root with no database selected, used to drop and create databases; query appends DB
     * to it.
     */
    private static final String ROOT = "jdbc:mariadb://127.0.0.1:3306/";
    /**
     * The database the tool uses for -name=exectest, as the checks after install show.
     */
    private static final String DB = "opa_hub_exectest";

    /**
     * Puts the shared connection options after the command's own arguments and expects exit status
     * 0 with closed input.
     */
    private static String run(Path keyFile, String... args) throws Exception {
        List<String> all = new ArrayList<>(Arrays.asList(args));
        all.addAll(Arrays.asList("-dbtype=mysql", "-dbconn=127.0.0.1:3306", "-dbuser=root", "-dbpass=", "-name=exectest", "-no-ssl"));
        return exec(HubExecCmdLine.class, keyFile, null, 0, all.toArray(new String[0]));
    }

    /**
     * Runs a tool's main in its own JVM from the hub's resources folder, with {@code input} typed
     * on a terminal (util-linux script gives it one, as its console prompts need) or, when null,
     * a closed standard input; checks the exit status and returns the output.
     */
    static String exec(Class<?> main, Path keyFile, String input, int status, String... args) throws Exception {
        // The tool runs in another folder, so the class path (the test class loader's, when it has
        // its own) is made absolute.
        List<String> entries = new ArrayList<>(Arrays.asList(System.getProperty("java.class.path").split(File.pathSeparator)));
        if (HubExecCmdLineTest.class.getClassLoader() instanceof URLClassLoader) {
            for (URL url : ((URLClassLoader) HubExecCmdLineTest.class.getClassLoader()).getURLs()) {
                // toURI decodes escaped characters such as %20 in the URL, so the file path is the
                // real one.
                entries.add(new File(url.toURI()).getPath());
            }
        }
        StringBuilder classPath = new StringBuilder();
        for (String entry : entries) {
            // The separator goes before every entry except the first; for example, entries a and b
            // become a:b on Unix.
            classPath.append(classPath.length() == 0 ? "" : File.pathSeparator).append(new File(entry).getAbsolutePath());
        }
        // The child uses the same java binary as this JVM. It receives the key file through the
        // property EncoderFactory reads, so each test can choose its own key file.
        List<String> cmd = new ArrayList<>(Arrays.asList(
            new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", classPath.toString(),
            "-D" + EncoderFactory.KEY_FILE_PROPERTY + "=" + keyFile,
            main.getName()));
        cmd.addAll(Arrays.asList(args));
        if (input != null) {
            StringBuilder line = new StringBuilder();
            for (String c : cmd) {
                // script -c takes one shell command line, so each argument is put in single
                // quotes. A quote inside an argument becomes '\'' (close, escaped quote, reopen);
                // for example, it's becomes 'it'\''s'.
                line.append(line.length() == 0 ? "" : " ").append('\'').append(c.replace("'", "'\\''")).append('\'');
            }
            // -q drops script's start and end messages, -e passes the child's exit status through
            // so the check below sees it, -c gives the command, and /dev/null discards the
            // typescript file.
            cmd = Arrays.asList("script", "-qec", line.toString(), "/dev/null");
        }
        // Standard error is merged into standard output, so one read collects everything and
        // neither pipe can fill up and stall the child.
        Process p = new ProcessBuilder(cmd).directory(new File("src/main/resources"))
            .redirectErrorStream(true).start();
        if (input != null) {
            // All the input is written and flushed at once. The stream stays open while the child
            // runs and is closed only after it exits.
            p.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
            p.getOutputStream().flush();
        } else {
            // Closing standard input at once means any read by the child gets end of file instead
            // of waiting.
            p.getOutputStream().close();
        }
        // Reads until the child's output ends, which is before waitFor is called; waiting first
        // could stall a child that had filled the pipe.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The captured output is the failure message, so a wrong status shows what the tool
        // printed.
        assertEquals(status, p.waitFor(), out);
        p.getOutputStream().close();
        return out;
    }

    /**
     * Opens its own connection to DB on each call and returns the first column of the first row as
     * text, or null when there is no row.
     */
    private static String query(String sql) throws Exception {
        try (Connection c = DriverManager.getConnection(ROOT + DB, "root", "");
             Statement s = c.createStatement();
             ResultSet rs = s.executeQuery(sql)) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    @Test
    void installUpgradeSetPropertyAndResetPassword() throws Exception {
        Path keyFile = Files.createTempDirectory("hubkey").resolve("opa_hub.key");
        try (Connection c = DriverManager.getConnection(ROOT, "root", ""); Statement s = c.createStatement()) {
            // Dropping and recreating the database leaves it empty, so install_database starts
            // with no tables.
            s.execute("DROP DATABASE IF EXISTS " + DB);
            s.execute("CREATE DATABASE " + DB);
        }

        // -doresetpassword makes the install also set the admin password given by -resetpass,
        // which the lines below check.
        String out = run(keyFile, "install_database", "-resetpass=Passw0rd123", "-doresetpassword");
        assertTrue(out.contains("Database was successfully created"), out);
        assertEquals("12.2.17.343", query("SELECT config_property_str_value FROM CONFIG_PROPERTY WHERE config_property_name='schema_version'"));
        String password = query("SELECT p.password FROM AUTHENTICATION_PWD p JOIN AUTHENTICATION a ON a.authentication_id=p.authentication_id WHERE a.user_name='admin' AND p.status=1");
        // Checked with compare, not equality, because the standard encoder salts each hash.
        assertTrue(EncoderFactory.getStandardEncoder().compare(password, "Passw0rd123"));

        try (Connection c = DriverManager.getConnection(ROOT + DB, "root", ""); Statement s = c.createStatement()) {
            // An older schema version plus a missing column that the current schema has make the
            // database look like an earlier install, so the upgrade has work to do.
            s.execute("UPDATE CONFIG_PROPERTY SET config_property_str_value='12.2.16' WHERE config_property_name='schema_version'");
            s.execute("ALTER TABLE DEPLOYMENT DROP COLUMN activated_chatservice");
        }
        out = run(keyFile, "upgrade_database");
        assertTrue(out.contains("Command executed successfully"), out);
        assertEquals("12.2.17.343", query("SELECT config_property_str_value FROM CONFIG_PROPERTY WHERE config_property_name='schema_version'"));
        // The query errors unless the upgrade restored the column. The count is 0 because COUNT
        // skips nulls, so no row holds a value there.
        assertEquals("0", query("SELECT COUNT(activated_chatservice) FROM DEPLOYMENT"));

        // The JSON number 200 is stored in the integer value column, which is the one read below.
        run(keyFile, "set_properties", "-jsonprops={\"deployment_max_size_mb\":200}");
        assertEquals("200", query("SELECT config_property_int_value FROM CONFIG_PROPERTY WHERE config_property_name='deployment_max_size_mb'"));

        // a service cloud connection; an update that names only the service keeps the stored site name
        run(keyFile, "dataservice", "insert", "-type=RightNow", "-serviceName=crm", "-url=https://crm.example/", "-cxSiteName=crmsite");
        // Both checks select the row by service_type, the one value the insert and the update
        // share.
        run(keyFile, "dataservice", "update", "-type=RightNow", "-serviceName=crm2");
        assertEquals("crm2", query("SELECT service_name FROM DATA_SERVICE WHERE service_type='RightNow'"));
        assertEquals("crmsite", query("SELECT cx_site_name FROM DATA_SERVICE WHERE service_type='RightNow'"));

        // the usage logging settings come from opahub_exec.properties
        run(keyFile, "install_logging", "-billingid=b1", "-instanceid=i1", "-trackinghost=127.0.0.1");
        assertEquals("0", query("SELECT config_property_int_value FROM CONFIG_PROPERTY WHERE config_property_name='log_enabled'"));

        run(keyFile, "reset_password", "-resetuser=admin", "-resetpass=N3wPassw0rd!");
        password = query("SELECT p.password FROM AUTHENTICATION_PWD p JOIN AUTHENTICATION a ON a.authentication_id=p.authentication_id WHERE a.user_name='admin' AND p.status=1");
        assertTrue(EncoderFactory.getStandardEncoder().compare(password, "N3wPassw0rd!"));
        // Two rows: install left one password row for admin, and the reset added a second rather
        // than overwriting it. The status=1 query above reads the new one.
        assertEquals("2", query("SELECT COUNT(*) FROM AUTHENTICATION_PWD"));
    }

    /** With -nodb the check passes when the deployment's database does not exist yet. */
    @Test
    void checkEmptyDatabasePassesWithoutTheDatabase() throws Exception {
        // No test here creates a database for exectestnodb, so it is missing when the check runs.
        String out = exec(HubExecCmdLine.class, Files.createTempDirectory("hubkey").resolve("opa_hub.key"), null, 0,
            "check_empty_database", "-nodb", "-dbtype=mysql", "-dbconn=127.0.0.1:3306", "-dbuser=root", "-dbpass=",
            "-name=exectestnodb", "-no-ssl");
        assertTrue(out.contains("Command executed successfully"), out);
    }

    /** Uninstalling a deployment whose database does not exist fails. */
    @Test
    void uninstallOfAMissingDatabaseFails() throws Exception {
        // Expects exit status 1; exec fails the test on any other status.
        String out = exec(HubExecCmdLine.class, Files.createTempDirectory("hubkey").resolve("opa_hub.key"), null, 1,
            "uninstall_database", "-dbtype=mysql", "-dbconn=127.0.0.1:3306", "-dbuser=root", "-dbpass=",
            "-name=exectestnodb", "-no-ssl");
        assertTrue(out.contains("There were errors executing the command"), out);
    }

    /** -createuser makes the database user the hub then runs as (MariaDB's GRANT takes the user after TO). */
    @Test
    void createUserInstallsAsTheNewUser() throws Exception {
        Path keyFile = Files.createTempDirectory("hubkey").resolve("opa_hub.key");
        try (Connection c = DriverManager.getConnection(ROOT, "root", ""); Statement s = c.createStatement()) {
            // The user is dropped first so that -createuser can create it again on every run.
            s.execute("DROP USER IF EXISTS 'exectest_user'");
            s.execute("DROP DATABASE IF EXISTS opa_hub_exectestu");
            s.execute("CREATE DATABASE opa_hub_exectestu");
        }
        // The admin login given by -dbadminuser and -dbadminpass creates the user named by -dbuser
        // with the password in -dbpass.
        String out = exec(HubExecCmdLine.class, keyFile, null, 0, "install_database", "-createuser", "-dbtype=mysql",
            "-dbconn=127.0.0.1:3306", "-dbadminuser=root", "-dbadminpass=", "-dbuser=exectest_user",
            "-dbpass=Exec-Us3r-Pass", "-name=exectestu", "-no-ssl", "-resetpass=Passw0rd123", "-doresetpassword");
        assertTrue(out.contains("User exectest_user created"), out);
        // Logging in as the new user and finding exactly one admin row shows the user exists with
        // that password and can read the installed tables.
        try (Connection c = DriverManager.getConnection(ROOT + "opa_hub_exectestu", "exectest_user", "Exec-Us3r-Pass");
             Statement s = c.createStatement();
             ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM AUTHENTICATION WHERE user_name='admin'")) {
            assertTrue(rs.next());
            assertEquals(1, rs.getInt(1));
        }
    }
}
