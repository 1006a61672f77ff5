/*
 * Builds database SQL script text by rendering Velocity templates read from files under sql/ and
 * appending the results to a caller's byte stream. Each public method reads the dbuser, name and
 * dbadminuser arguments or the createdb switch from the command it was built with. It turns them
 * into a username prefix and an optional tablespace clause, and passes that context to
 * createTemplatedBytes for each script. Schema upgrades pick their scripts through
 * getUpgradeSQLFiles, which chains every step from the stored version up to the newest one.
 * Template files that are absent add no bytes.
 */
package com.oracle.determinations.hub.exec;

import com.oracle.determinations.hub.exception.HubRuntimeException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.context.Context;

public final class OracleDBScript implements DBScripts {

    private static final Logger log = LogManager.getLogger(OracleDBScript.class);

    /**
     * Template paths are relative File paths, so they resolve against the process working
     * directory.
     */
    private static final String DEMO_FEATURES_SQL = "sql/demo_feature_set_oracle.sql";
    private static final String SEED_DATA_SQL = "sql/seed_data_oracle.sql";
    private static final String CREATE_TABLES_ORACLE_SQL = "sql/create_tables_oracle.sql";
    private static final String POST_INSTALL_SQL = "sql/post_install_oracle.sql";
    /**
     * One script per version step, each name giving the version it moves from and to; from 12.2.4
     * on, each step also has a _common schema script that getUpgradeSQLFiles places before it.
     */
    private static final String UPGRADE_SQL_12_2_0 = "sql/upgrade/oracle_12.1.0_to_12.2.0.sql";
    private static final String UPGRADE_SQL_12_2_1 = "sql/upgrade/oracle_12.2.0_to_12.2.1.sql";
    private static final String UPGRADE_SQL_12_2_2 = "sql/upgrade/oracle_12.2.1_to_12.2.2.sql";
    private static final String UPGRADE_SQL_12_2_3 = "sql/upgrade/oracle_12.2.2_to_12.2.3.sql";
    private static final String UPGRADE_SQL_12_2_4 = "sql/upgrade/oracle_12.2.3_to_12.2.4.sql";
    private static final String UPGRADE_SQL_12_2_5 = "sql/upgrade/oracle_12.2.4_to_12.2.5.sql";
    private static final String UPGRADE_SQL_12_2_6 = "sql/upgrade/oracle_12.2.5_to_12.2.6.sql";
    private static final String UPGRADE_SQL_12_2_7 = "sql/upgrade/oracle_12.2.6_to_12.2.7.sql";
    private static final String UPGRADE_SQL_12_2_8 = "sql/upgrade/oracle_12.2.7_to_12.2.8.sql";
    private static final String UPGRADE_SQL_12_2_9 = "sql/upgrade/oracle_12.2.8_to_12.2.9.sql";
    private static final String UPGRADE_SQL_12_2_10 = "sql/upgrade/oracle_12.2.9_to_12.2.10.sql";
    private static final String UPGRADE_SQL_12_2_11 = "sql/upgrade/oracle_12.2.10_to_12.2.11.sql";
    private static final String UPGRADE_SQL_12_2_12 = "sql/upgrade/oracle_12.2.11_to_12.2.12.sql";
    private static final String UPGRADE_SQL_12_2_13 = "sql/upgrade/oracle_12.2.12_to_12.2.13.sql";
    private static final String SCHEMA_UPGRADE_SQL_12_2_4 = "sql/upgrade/oracle_12.2.3_to_12.2.4_common.sql";
    private static final String SCHEMA_UPGRADE_SQL_12_2_5 = "sql/upgrade/oracle_12.2.4_to_12.2.5_common.sql";
    private static final String SCHEMA_UPGRADE_SQL_12_2_6 = "sql/upgrade/oracle_12.2.5_to_12.2.6_common.sql";
    private static final String SCHEMA_UPGRADE_SQL_12_2_7 = "sql/upgrade/oracle_12.2.6_to_12.2.7_common.sql";
    private static final String SCHEMA_UPGRADE_SQL_12_2_8 = "sql/upgrade/oracle_12.2.7_to_12.2.8_common.sql";
    private static final String SCHEMA_UPGRADE_SQL_12_2_9 = "sql/upgrade/oracle_12.2.8_to_12.2.9_common.sql";
    private static final String SCHEMA_UPGRADE_SQL_12_2_10 = "sql/upgrade/oracle_12.2.9_to_12.2.10_common.sql";
    private static final String SCHEMA_UPGRADE_SQL_12_2_11 = "sql/upgrade/oracle_12.2.10_to_12.2.11_common.sql";
    private static final String SCHEMA_UPGRADE_SQL_12_2_12 = "sql/upgrade/oracle_12.2.11_to_12.2.12_common.sql";
    private static final String SCHEMA_UPGRADE_SQL_12_2_13 = "sql/upgrade/oracle_12.2.12_to_12.2.13_common.sql";
    /**
     * Appended after every step from 12.2.4 upward and again after the final step, so it can occur
     * several times in one upgrade list.
     */
    private static final String COMPATIBILITY_UPGRADE_SQL = "sql/upgrade/mysql_compatibility_mode.sql";

    /**
     * Case labels in getUpgradeSQLFiles; a stored version must equal one of these strings exactly,
     * or 12.2.13, to be upgradable.
     */
    private static final String VER_12_2_12 = "12.2.12";
    private static final String VER_12_2_11 = "12.2.11";
    private static final String VER_12_2_10 = "12.2.10";
    private static final String VER_12_2_9 = "12.2.9";
    private static final String VER_12_2_8 = "12.2.8";
    private static final String VER_12_2_7 = "12.2.7";
    private static final String VER_12_2_6 = "12.2.6";
    private static final String VER_12_2_5 = "12.2.5";
    private static final String VER_12_2_4 = "12.2.4";
    private static final String VER_12_2_3 = "12.2.3";
    private static final String VER_12_2_2 = "12.2.2";
    private static final String VER_12_2_1 = "12.2.1";
    private static final String VER_12_2_0 = "12.2.0";
    private static final String VER_12_1_0 = "12.1.0";

    private static final String DROP_TABLES_SQL = "sql/drop_tables_oracle.sql";

    /**
     * Returned by createTemplatedBytes for a missing template, so callers write zero bytes instead
     * of failing.
     */
    public static final byte[] EMPTY_BYTES = new byte[]{};

    /**
     * Source of the dbuser, name and dbadminuser arguments, the createdb switch, and the progress
     * messages printed during upgrades.
     */
    private final HubExecCommand cmd;

    public OracleDBScript(HubExecCommand cmd) {
        this.cmd = cmd;
    }

    @Override
    public void getCreateSchemaStream(ByteArrayOutputStream baos) throws IOException {
        final byte[] tablesBytes;
        final byte[] seedDataBytes;
        final byte[] postInstallBytes;

        Map<String, Object> ctx = new HashMap<>();

        final String dbUser = this.cmd.getArgument("dbuser");
        String deployName = this.cmd.getArgument("name");
        final boolean isCreate = this.cmd.hasSwitch("createdb");

        // A normalisation failure is rethrown as IOException because that is the only checked
        // exception these methods declare; the original message is kept in the new one.
        if (deployName != null) {
            try {
                deployName = HubExecUtil.normaliseAndCheckDeploymentName(deployName);
            }
            catch (HubRuntimeException e) {
                throw new IOException("Cannot normalize the deployment name - " + e.getMessage());
            }
        }
        // Templates get the user with a trailing dot, ready to prefix object names, e.g. dbuser
        // HUBUSER gives "HUBUSER.".
        ctx.put("username", dbUser + '.');

        // A tablespace clause is set only when a name is given and the createdb switch is on;
        // otherwise templates receive an empty string, so one template serves both cases.
        if (deployName != null && isCreate) {
            ctx.put("tablespace", "TABLESPACE " + deployName);
        }
        else {
            ctx.put("tablespace", "");
        }

        // The three scripts are rendered with one shared context and written in this fixed order:
        // tables, seed data, post-install.
        tablesBytes = createTemplatedBytes(CREATE_TABLES_ORACLE_SQL, ctx);
        baos.write(tablesBytes, 0, tablesBytes.length);

        seedDataBytes = createTemplatedBytes(SEED_DATA_SQL, ctx);
        baos.write(seedDataBytes, 0, seedDataBytes.length);

        postInstallBytes = createTemplatedBytes(POST_INSTALL_SQL, ctx);
        baos.write(postInstallBytes, 0, postInstallBytes.length);

        baos.flush();
    }

    @Override
    public void getUpdateSchemaStream(ByteArrayOutputStream baos, String fromVersion) throws IOException {
        // Resolving the file list first means an unknown fromVersion fails with IOException before
        // any bytes reach baos.
        final List<String> upgradeSqlFiles = getUpgradeSQLFiles(fromVersion);
        byte[] upgradeBytes;

        Map<String, Object> ctx = new HashMap<>();

        final String dbUser = this.cmd.getArgument("dbuser");
        String deployName = this.cmd.getArgument("name");
        final String adminUser = this.cmd.getArgument("dbadminuser");

        if (deployName != null) {
            try {
                deployName = HubExecUtil.normaliseAndCheckDeploymentName(deployName);
            }
            catch (HubRuntimeException e) {
                throw new IOException("Cannot normalize the deployment name - " + e.getMessage());
            }
        }
        ctx.put("username", dbUser + '.');

        // Unlike creation, the tablespace clause here depends on dbadminuser being given, not on
        // the createdb switch.
        if (deployName != null && adminUser != null) {
            ctx.put("tablespace", "TABLESPACE " + deployName );
        }
        else {
            ctx.put("tablespace", "");
        }

        // Each file is rendered separately with the same context, in list order; a missing file
        // still logs success and contributes only the newline.
        for (String file : upgradeSqlFiles) {
            cmd.printlnAndLogInfo("Reading sql file: " + file);
            upgradeBytes = createTemplatedBytes(file, ctx);
            baos.write(upgradeBytes, 0, upgradeBytes.length);
            // separate consecutive sql files with a newline
            baos.write('\n');
            cmd.printlnAndLogInfo(". success");
        }

        baos.flush();
    }

    @Override
    public void getDropSchemaStream(ByteArrayOutputStream baos) throws IOException {
        Map<String, Object> ctx = new HashMap<>();
        String sqlStream = DROP_TABLES_SQL;
        final byte[] dropBytes;

        final String dbUser = this.cmd.getArgument("dbuser");
        String deployName = this.cmd.getArgument("name");
        final String adminUser = this.cmd.getArgument("dbadminuser");

        if (deployName != null) {
            try {
                deployName = HubExecUtil.normaliseAndCheckDeploymentName(deployName);
            }
            catch (HubRuntimeException e) {
                throw new IOException("Cannot normalize the deployment name - " + e.getMessage());
            }
        }
        ctx.put("username", dbUser + '.');

        // Same tablespace rule as the update path: a name plus dbadminuser.
        if (deployName != null && adminUser != null) {
            ctx.put("tablespace", "TABLESPACE " + deployName );
        }
        else {
            ctx.put("tablespace", "");
        }

        dropBytes = createTemplatedBytes(sqlStream, ctx);
        baos.write(dropBytes, 0, dropBytes.length);

        baos.flush();
    }

    /**
     * Write the demo features stream.
     * @param baos the stream to write to
     */
    @Override
    public void getDemoFeatureSetStream(ByteArrayOutputStream baos) throws IOException{
        Map<String, Object> ctx = new HashMap<>();
        byte[] upgradeBytes;

        final String dbUser = this.cmd.getArgument("dbuser");
        String deployName = this.cmd.getArgument("name");
        final String adminUser = this.cmd.getArgument("dbadminuser");

        if (deployName != null) {
            try {
                deployName = HubExecUtil.normaliseAndCheckDeploymentName(deployName);
            }
            catch (HubRuntimeException e) {
                throw new IOException("Cannot normalize the deployment name - " + e.getMessage());
            }
        }
        ctx.put("username", dbUser + '.');

        if (deployName != null && adminUser != null) {
            ctx.put("tablespace", "TABLESPACE " + deployName );
        }
        else {
            ctx.put("tablespace", "");
        }

        // Only one file is rendered here, so no separating newline follows it.
        cmd.printlnAndLogInfo("Reading sql file: " + DEMO_FEATURES_SQL);
        upgradeBytes = createTemplatedBytes(DEMO_FEATURES_SQL, ctx);
        baos.write(upgradeBytes, 0, upgradeBytes.length);
        cmd.printlnAndLogInfo(". success");

        baos.flush();
    }

    /**
     * Renders one template file with Velocity and returns the result as UTF-8 bytes; the map
     * entries become template variables such as username and tablespace.
     */
    private static byte[] createTemplatedBytes(String templateName, Map<String, Object> parameters) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        OutputStreamWriter osw = new OutputStreamWriter(baos, "UTF-8");

        Properties props = new Properties();
        props.put("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.Log4JLogChute");
        props.put("runtime.log.logsystem.log4j.logger", VelocityEngine.class.getName());
        VelocityEngine engine = new VelocityEngine(props);

        final File templateFile = new File(templateName);
        // A missing file yields the shared empty array, so optional scripts can be absent without
        // failing the run.
        if (!templateFile.exists()) {
            return EMPTY_BYTES;
        }

        Properties vp = new Properties();
        vp.put("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.NullLogSystem");
        engine.init(vp);

        // Each map entry is copied into a fresh Velocity context, so anything set during rendering
        // does not reach the caller's map.
        Context ctx = new VelocityContext();
        for (Map.Entry<String, Object> paramEntry : parameters.entrySet()) {
            ctx.put(paramEntry.getKey(), paramEntry.getValue());
        }

        // Template reading and output writing both use UTF-8; the reader is closed by
        // try-with-resources, while the writer wraps an in-memory stream.
        try (Reader templateReader = new InputStreamReader(new FileInputStream(templateFile), "UTF-8")) {
            engine.evaluate(ctx, osw, "", templateReader);
            // The writer buffers characters, so it must be flushed before toByteArray or the tail
            // of the rendered text would be lost.
            osw.flush();
        }

        return baos.toByteArray();
    }

    /**
     * Builds the ordered list of upgrade scripts from a stored schema version to the newest one.
     * The switch has no breaks until 12.2.12, so entering at oldVersion falls through every later
     * case and collects each following step. E.g. 12.2.11 adds the 12.2.12 common, 12.2.12 and
     * compatibility scripts, falls into 12.2.12 for the 12.2.13 trio, breaks, then gets the final
     * three: nine files. 12.2.13 gets only the final three; any other string throws IOException,
     * and null throws NullPointerException from the switch.
     */
    private static List<String> getUpgradeSQLFiles(String oldVersion) throws IOException {

        List<String> files = new ArrayList<>();

        switch (oldVersion) {
            case VER_12_1_0: {
                files.add(UPGRADE_SQL_12_2_0);
            }
            case VER_12_2_0: {
                files.add(UPGRADE_SQL_12_2_1);
            }
            case VER_12_2_1: {
                files.add(UPGRADE_SQL_12_2_2);
            }
            case VER_12_2_2: {
                files.add(UPGRADE_SQL_12_2_3);
            }
            // From here on, each step puts its _common schema script before its version script.
            case VER_12_2_3: {
                files.add(SCHEMA_UPGRADE_SQL_12_2_4);
                files.add(UPGRADE_SQL_12_2_4);
            }
            case VER_12_2_4: {
                files.add(SCHEMA_UPGRADE_SQL_12_2_5);
                files.add(UPGRADE_SQL_12_2_5);
                files.add(COMPATIBILITY_UPGRADE_SQL);
            }
            case VER_12_2_5: {
                files.add(SCHEMA_UPGRADE_SQL_12_2_6);
                files.add(UPGRADE_SQL_12_2_6);
                files.add(COMPATIBILITY_UPGRADE_SQL);
            }
            case VER_12_2_6: {
                files.add(SCHEMA_UPGRADE_SQL_12_2_7);
                files.add(UPGRADE_SQL_12_2_7);
                files.add(COMPATIBILITY_UPGRADE_SQL);
            }
            case VER_12_2_7: {
                files.add(SCHEMA_UPGRADE_SQL_12_2_8);
                files.add(UPGRADE_SQL_12_2_8);
                files.add(COMPATIBILITY_UPGRADE_SQL);
            }
            case VER_12_2_8: {
                files.add(SCHEMA_UPGRADE_SQL_12_2_9);
                files.add(UPGRADE_SQL_12_2_9);
                files.add(COMPATIBILITY_UPGRADE_SQL);
            }
            case VER_12_2_9: {
                files.add(SCHEMA_UPGRADE_SQL_12_2_10);
                files.add(UPGRADE_SQL_12_2_10);
                files.add(COMPATIBILITY_UPGRADE_SQL);
            }
            case VER_12_2_10: {
                files.add(SCHEMA_UPGRADE_SQL_12_2_11);
                files.add(UPGRADE_SQL_12_2_11);
                files.add(COMPATIBILITY_UPGRADE_SQL);
            }
            case VER_12_2_11: {
                files.add(SCHEMA_UPGRADE_SQL_12_2_12);
                files.add(UPGRADE_SQL_12_2_12);
                files.add(COMPATIBILITY_UPGRADE_SQL);
            }
            case VER_12_2_12: {
                files.add(SCHEMA_UPGRADE_SQL_12_2_13);
                files.add(UPGRADE_SQL_12_2_13);
                files.add(COMPATIBILITY_UPGRADE_SQL);
                break;
            }
            // Already one step below the newest version: no step scripts, only the final three
            // added below.
            case "12.2.13": {
                break;
            }
            default: {
                throw new IOException("Unknown schema version " + oldVersion);
            }
        }

        // upgrade to the current version, always applied
        files.add("sql/upgrade/oracle_12.2.13_to_12.2.14_common.sql");
        files.add("sql/upgrade/oracle_12.2.13_to_12.2.14.sql");
        files.add(COMPATIBILITY_UPGRADE_SQL);

        // The list is joined into one debug message only when debug logging is on, so the string
        // is not built otherwise.
        if (log.isDebugEnabled()) {
            final StringBuilder buf = new StringBuilder();
            for (String f : files) {
                buf.append(" ").append(f);
            }
            log.debug("Returning " + files.size() + " files" + buf.toString());
        }

        return files;
    }
}
