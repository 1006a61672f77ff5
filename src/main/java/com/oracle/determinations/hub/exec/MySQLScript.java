/*
 * Builds MySQL schema SQL for the hub by appending script files, resolved under a base directory,
 * into a caller's byte stream: create-table plus product seed data, an upgrade chain, a drop
 * script or a demo feature set. For upgrades, getUpgradeSQLFiles gathers versioned files from the
 * shared upgrade directory and from the product's own directory. getUpdateSchemaStream then writes
 * those files between a procedure-creating script and a procedure-dropping script. Every path
 * resolves against sqlPath, so setBasePath has to be called before any stream method to read
 * scripts from somewhere other than the working directory.
 */
package com.oracle.determinations.hub.exec;

import com.oracle.determinations.util.VersionUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class MySQLScript implements DBScripts {
	private static final Logger log = LogManager.getLogger(MySQLScript.class);
	
	/**
	 * Group 3 holds the target version: for "mysql_12.2.5_to_12.2.6.sql" the groups are "mysql_",
	 * "12.2.5_to_" and "12.2.6", and a bare "12.2.6.sql" still puts "12.2.6" in group 3.
	 */
	static final Pattern UPGRADE_PATTERN = Pattern.compile("(mysql_)?([0-9.]+_to_)?([0-9.]+)\\.sql");
	static final int UPGRADE_PATTERN_VERSION_INDEX = 3;
	
	/**
	 * Common scripts need both the "mysql_" prefix and the "_common" suffix; in
	 * "mysql_12.2.5_to_12.2.6_common.sql" group 2 is "12.2.6".
	 */
	static final Pattern COMMON_UPGRADE_PATTERN = Pattern.compile("mysql_([0-9.]+_to_)?([0-9.]+)_common\\.sql");
	static final int COMMON_UPGRADE_PATTERN_VERSION_INDEX = 2;
	
	private static final String SC_DEMO_FEATURES_SQL = "sql/cloud/demo_feature_set.sql";
	private static final String SC_SEED_DATA_SQL = "sql/cloud/opahub_seed_data.sql";
	private static final String PC_SEED_DATA_SQL = "sql/private_cloud/opahub_seed_data.sql";
	private static final String CREATE_TABLES_MYSQL_SQL = "sql/opahub_create_tables_mysql.sql";
	private static final String COMPATIBILITY_UPGRADE_SQL = "sql/upgrade/mysql_compatibility_mode.sql";
	private static final String PRE_UPGRADE_CREATE_PROC_SQL = "sql/upgrade/mysql_pre_update_create_proc.sql";
	private static final String POST_UPGRADE_DROP_PROC_SQL = "sql/upgrade/mysql_post_update_drop_proc.sql";
	private static final String DROP_TABLES_SQL = "sql/opahub_drop_tables.sql";
	private final HubExecCommand cmd;
	private final ProductType product;
	/**
	 * Defaults to the process working directory; every script constant is a relative path resolved
	 * against this.
	 */
	private Path sqlPath = Paths.get(".");
	
	public MySQLScript(ProductType product) {	
		this.product = product;
		// With no command, cmdPrintLog sends progress messages to this class's debug log instead
		// of command output.
		cmd = null;
	}

	public MySQLScript(ProductType product, HubExecCommand cmd) {	
		this.product = product;
		this.cmd = cmd;
	}

	protected void setBasePath(Path p) {
		sqlPath = p;
	}
	
	/**
	 * The create-table script is written before the product is checked, so for a product with no
	 * seed data the stream already holds that script when the exception is thrown.
	 */
	public void getCreateSchemaStream(ByteArrayOutputStream baos) throws IOException {
		HubExecUtil.writeSQLStream(baos, 
					sqlPath.resolve(CREATE_TABLES_MYSQL_SQL).toFile());
		
		String seedDataFile;
		switch (product) {
			case PRIVATE_CLOUD:
				seedDataFile = PC_SEED_DATA_SQL;
				break;
	
			case SERVICE_CLOUD:
				seedDataFile = SC_SEED_DATA_SQL;
				break;
	
			default:
				throw new RuntimeException("No seed data file found for product " + product);
		}
		
		HubExecUtil.writeSQLStream(baos,
				sqlPath.resolve(seedDataFile).toFile());
		
	}

	public void getUpdateSchemaStream(ByteArrayOutputStream baos, String fromVersion, String toVersion) throws IOException {
		String fromVersionPatch = VersionUtils.getVersionToPatchLevel(fromVersion);

		HubExecUtil.writeSQLStream(baos, 
					sqlPath.resolve(PRE_UPGRADE_CREATE_PROC_SQL).toFile());
		
		VersionedFileCollecter upgradeFiles = getUpgradeSQLFiles(fromVersion, toVersion);

		// Tracks the version at which the compatibility script was last appended, starting from
		// the source version's patch level.
		String lastHandledPatchVersion = fromVersionPatch;
		for (String version: upgradeFiles.getOrderedVersions()) {
			for (File f: upgradeFiles.getFilesByVersion().get(version)) {
				cmdPrintLog("Reading sql file: " + f.getPath());
				HubExecUtil.writeSQLStream(baos, f);
	
				// After each file, the compatibility script is appended only when this file's
				// version has a higher patch level than the last one handled. The tracker then
				// moves to this version, so later files of the same version fail the equals check
				// and don't append it again.
				String versionPatch = VersionUtils.getVersionToPatchLevel(version);
				if (VersionUtils.isHigherVersion(versionPatch, lastHandledPatchVersion) && !version.equals(lastHandledPatchVersion)) {
					HubExecUtil.writeSQLStream(baos, 
						sqlPath.resolve(COMPATIBILITY_UPGRADE_SQL).toFile());
					lastHandledPatchVersion = version;
				}
	
				cmdPrintLog(". success");
			}
		}
		
		HubExecUtil.writeSQLStream(baos, 
				sqlPath.resolve(POST_UPGRADE_DROP_PROC_SQL).toFile());

		baos.flush();
	}

	public void getDropSchemaStream(ByteArrayOutputStream baos) throws IOException {
		String sqlStream = DROP_TABLES_SQL; 
		HubExecUtil.writeSQLStream(baos, 
				sqlPath.resolve(sqlStream).toFile());
	}

	@Override
	public void getDemoFeatureSetStream(ByteArrayOutputStream baos) throws IOException {
		switch (product) {
			case SERVICE_CLOUD:
				HubExecUtil.writeSQLStream(baos, 
						sqlPath.resolve(SC_DEMO_FEATURES_SQL).toFile());
				break;
				
			default:
				// No Demo Feature Set SQL for product type so do nothing
		}
	}

	/**
	 * The shared upgrade directory is registered before the product switch, and collectFiles runs
	 * only after the product directory is added. An unsupported product throws before any files
	 * are collected.
	 */
	VersionedFileCollecter getUpgradeSQLFiles(String fromVersion, String toVersion) {
		VersionedFileCollecter upgradeFiles = new VersionedFileCollecter(fromVersion, toVersion);

		upgradeFiles.addDirectory(sqlPath.resolve("sql/upgrade").toFile(),
				COMMON_UPGRADE_PATTERN, COMMON_UPGRADE_PATTERN_VERSION_INDEX);

		switch (product) {
			case PRIVATE_CLOUD:
				log.debug("getting files from {} using pattern {}. Version at index {}", "sql/private_cloud/upgrade", UPGRADE_PATTERN, UPGRADE_PATTERN_VERSION_INDEX);
				upgradeFiles.addDirectory(sqlPath.resolve("sql/private_cloud/upgrade").toFile(),
						UPGRADE_PATTERN, UPGRADE_PATTERN_VERSION_INDEX);
	
				break;
						
			case SERVICE_CLOUD:
				log.debug("getting files from {} using pattern {}. Version at index {}", "sql/cloud/upgrade", UPGRADE_PATTERN, UPGRADE_PATTERN_VERSION_INDEX);
				upgradeFiles.addDirectory(sqlPath.resolve("sql/cloud/upgrade").toFile(),
						UPGRADE_PATTERN, UPGRADE_PATTERN_VERSION_INDEX);
				break;
	
			default:
				throw new RuntimeException("Platform " + product + " not supported");
		}
		upgradeFiles.collectFiles();

		if (log.isDebugEnabled()) {
			log.debug("Files collected:");
			for (File f: upgradeFiles.getOrderedFiles()) {
				log.debug(f.getName());
			}
		}

		return upgradeFiles;
	}
	
	/**
	 * Routes progress text to the command's output and info log when a command was given,
	 * otherwise to the debug log.
	 */
	private void cmdPrintLog(String message) {
		if (cmd != null) {
			cmd.printlnAndLogInfo(message);
		} else {
			log.debug(message);
		}
	}
}
