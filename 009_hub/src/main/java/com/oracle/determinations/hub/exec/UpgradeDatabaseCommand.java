/*
 * Upgrades a deployment's hub database to schema version 12.2.14. exec reads the connection and
 * name arguments and the t and demo switches, builds a JDBC strategy from them, and deletes all
 * security tokens unless t is set. It then reads the stored schema version. If that version is
 * older, or the demo feature set is requested, the matching SQL scripts are collected into one
 * buffer and run over an admin connection, and the schema_version property is then set to 12.2.14.
 * getOldSchemaVersion reads the propertyDAO field, which exec assigns first.
 */
package com.oracle.determinations.hub.exec;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.storage.ConfigPropertyDAO;
import com.oracle.determinations.hub.storage.SecurityTokenDAO;
import com.oracle.determinations.hub.storage.StorageLocator;
import com.oracle.determinations.hub.storage.jdbc.JDBCConnectionFactory;
import com.oracle.determinations.hub.storage.jdbc.JDBCStrategy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Command to upgrade the schemas of an existing database.  Will attempt to detect current schema to apply any necessary upgrade steps.
 * If -t switch is used, existing security tokens are preserved; otherwise all security tokens are deleted.
 */
public class UpgradeDatabaseCommand extends HubExecCommand
{
// ------------------------------------------------------ (constructors)

   public UpgradeDatabaseCommand(Properties p, String args[]) throws HubRuntimeException {
      super(p,args);
   }

   public UpgradeDatabaseCommand(Properties p,Map<String,String> args,Set<String> switches) {
      super(p,args,switches);
   }

// ------------------------------------------------------ (logging)

   private static final Logger log = LogManager.getLogger(UpgradeDatabaseCommand.class);

   @Override
   protected Logger getLog() {
      return log;
   }

// ------------------------------------------------------ (state)

   private static final String VER_11_0_0 = "11.0.0";
   /**
    * Used when the database records no schema version, so such a database counts as older and gets
    * the full update from 11.0.0.
    */
   private static final String DEFAULT_SCHEMA_VERSION = VER_11_0_0;
   /** The exec command for this exec command */
   public static final String CMD = "upgrade_database";


   private String deployName;
   private String connectionURL;
   /** if true, database preserves security tokens */
   private boolean keepSecurityTokens = false;
   /** if true, applies the demo feature set to database */
   private boolean demoFeatureSet = false;

   /** dao for property updates */
   private ConfigPropertyDAO propertyDAO;
   /** dao for security tokens */
   private SecurityTokenDAO tokenDAO;

// ------------------------------------------------------ (action)

   @Override
   public void exec() throws HubRuntimeException {
      connectionURL = getArgument("dbconn");
      deployName = getArgument("name");
      keepSecurityTokens = hasSwitch("t");
      demoFeatureSet = hasSwitch("demo");

      deployName = HubExecUtil.normaliseAndCheckDeploymentName(deployName);

      log.debug("Upgrade Database for deployName="+deployName+
            " deployName="+deployName+
            " schemaVersion="+"12.2.14"+" keepSecurityTokens="+keepSecurityTokens+
            " demoFeatureSet="+demoFeatureSet);

      // The debug log and name normalisation above run before this check, so they happen even when
      // no connection was given.
      if (connectionURL == null) throw new HubRuntimeException("Database connection must be specified");

      JDBCConnectionFactory connectionFactory = HubExecUtil.getConnectionFactory(this);
      JDBCStrategy strategy = StorageLocator.createJDBCStrategy(connectionFactory);

      propertyDAO = strategy.getConfigPropertyDAO();

      // clear security tokens
      if (!keepSecurityTokens) {
         tokenDAO = strategy.getSecurityTokenDAO();
         // Deletion happens before the version check, so tokens are removed even when the schema
         // is already current, unless -t is given.
         tokenDAO.deleteAll();
      }

      // update schema if needed
      String oldSchemaVersion = getOldSchemaVersion();
      printlnAndLogInfo("Current schema version is "+oldSchemaVersion, log);

      boolean earlierVersion = isEarlierVersion(oldSchemaVersion);

      // The database is already current and no demo set was asked for, so the command reports
      // success without running SQL or rewriting schema_version.
      if (!earlierVersion && !demoFeatureSet) {
         printlnAndLogInfo("Hub Database schema version is '"+oldSchemaVersion+"', not updating to "+"12.2.14", log);
         setSuccess(true);
         return;
      }

      try {
         ByteArrayOutputStream baos = new ByteArrayOutputStream();

         DBScripts dbScripts = HubExecUtil.getDBScripts(this);

         // base patch (if required)
         if (earlierVersion) {
            // Update statements go into the buffer before any demo feature set statements, so in
            // the combined script they run first.
            dbScripts.getUpdateSchemaStream(baos,oldSchemaVersion);
         }

         // demoFeatureSet applied (if required)
         if (demoFeatureSet) {
            dbScripts.getDemoFeatureSetStream(baos);
         }

         // Neither script wrote any bytes, so no admin connection is opened. Execution still falls
         // through to the schema_version write below.
         if (baos.size() == 0) {
            setSuccess(true);
         }
         else {

            // The script runs on an admin connection rather than the strategy's connection.
            // Try-with-resources closes it even if execution throws.
            JDBCConnectionFactory adminCf = HubExecUtil.getAdminConnectionFactory(this,true);
            try (Connection conn = adminCf.getConnection()) {
                printlnAndLogInfo("Executing sql update script...");
                HubExecUtil.executeSQLStream(conn, new ByteArrayInputStream(baos.toByteArray()));
                printlnAndLogInfo(". success");
                setSuccess(true);
            }
         }
      }
      catch (SQLException ex) {
         // Both catch blocks rethrow, so a failed script skips the schema_version write and the
         // old version stays recorded for a rerun.
         throw new HubRuntimeException("error updating db schema for deployment '"+deployName+"'",ex);
      }
      catch(IOException e) {
         throw new HubRuntimeException("error updating db schema",e);
      }

      // update schema version property
      printlnAndLogInfo("Updating schema version to 12.2.14");
      // Reached after an upgrade or a demo-only run. When the version was already current, this
      // rewrites the same value.
      propertyDAO.insertStringProperty("schema_version","12.2.14",true);
   }

   /** return true if checkVersion is an 'earlier' version than 12.2.14 */
   private boolean isEarlierVersion(String checkVersion) {
      // Compares the dot-separated parts numerically from left to right, one for each of the three
      // parts of 12.2.14, and the first part that differs decides. For example, "12.1.20" ties on
      // 12, then 1 < 2 gives true. "13.0.0" gives false at the first part. "12.2.14" ties on every
      // part and falls through to false.
      String[] oldVersions = checkVersion.split("\\.");
      String[] versions = "12.2.14".split("\\.");
      for (int i=0; i<versions.length; i++) {
         int oldPart = Integer.parseInt(oldVersions[i]);
         int newPart = Integer.parseInt(versions[i]);
         if (oldPart < newPart) {
            return true;
         }
         if (oldPart > newPart) {
            return false;
         }
      }

      return false;
   }

   /** get currently provisioned version (defaults to 11.0.0 if not present) */
   private String getOldSchemaVersion() throws HubRuntimeException {
      // A null result means no version is recorded, and the 11.0.0 default is used instead.
      String oldSchemaVersion = propertyDAO.getHubSchemaVersion();
      if (oldSchemaVersion == null) {
         oldSchemaVersion = DEFAULT_SCHEMA_VERSION;
      }
      return oldSchemaVersion;
   }


   public static void printHelp() {
      System.out.println("Upgrade Database Command:");
      // The -t and -demo switches that exec reads are not shown in this usage line.
      System.out.println("upgrade_database -name=<name> -dbtype=[mysql|oracle] -dbconn=<database url> -dbuser=<dbuser> -dbpass=<dbpass>");
   }


}
