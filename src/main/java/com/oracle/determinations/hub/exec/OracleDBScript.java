/*
 * Builds Oracle schema SQL by appending script files under a base directory into a caller's byte
 * stream, in the same shape as the MySQL variant but with one seed file and one upgrade pattern.
 * Creation always uses the private-cloud seed data. Upgrades work only for PRIVATE_CLOUD:
 * getUpgradeSQLFiles scans the shared and private-cloud upgrade directories, and
 * getUpdateSchemaStream writes the ordered files between the procedure create and drop scripts,
 * with a newline after each file.
 */
package com.oracle.determinations.hub.exec;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class OracleDBScript implements DBScripts {
	private static final Logger log = LogManager.getLogger(OracleDBScript.class);
	private static final String PC_SEED_DATA_SQL = "sql/private_cloud/seed_data_oracle.sql";
	private static final String CREATE_TABLES_ORACLE_SQL = "sql/create_tables_oracle.sql";
	private static final String DROP_TABLES_SQL = "sql/drop_tables_oracle.sql";
	
	/**
	 * One pattern serves both directories: in "oracle_12.2.5_to_12.2.6_common.sql" group 2 is
	 * "12.2.6" and the optional group 3 takes "_common".
	 */
	static final Pattern UPGRADE_PATTERN = Pattern.compile("oracle_([0-9.]+_to_)?([0-9.]+)(_common)?\\.sql");
	static final int UPGRADE_PATTERN_VERSION_INDEX = 2;
	
	private static final String PRE_UPGRADE_CREATE_PROC_SQL = "sql/upgrade/oracle_pre_update_create_proc.sql";
	private static final String POST_UPGRADE_DROP_PROC_SQL = "sql/upgrade/oracle_post_update_drop_proc.sql";
	private final ProductType product;
	private final HubExecCommand cmd;
	private Path sqlPath = Paths.get(".");
	
	public OracleDBScript(ProductType product) {	
		this.product = product;
		cmd = null;
	}

	public OracleDBScript(ProductType product, HubExecCommand cmd) {	
		this.product = product;
		this.cmd = cmd;
	}

	protected void setBasePath(Path p) {
		sqlPath = p;
	}
	
	/**
	 * Seed data comes from the private-cloud file whatever the product is.
	 */
	public void getCreateSchemaStream(ByteArrayOutputStream baos) throws IOException {
		HubExecUtil.writeSQLStream(baos,
				sqlPath.resolve(CREATE_TABLES_ORACLE_SQL).toFile());
		
		HubExecUtil.writeSQLStream(baos,
				sqlPath.resolve(PC_SEED_DATA_SQL).toFile());
	}

	public void getUpdateSchemaStream(ByteArrayOutputStream baos, String fromVersion, String toVersion) throws IOException {
		// The procedure script is written before the upgrade files are looked up, so for an
		// unsupported product the stream already holds it when getUpgradeSQLFiles throws.
		HubExecUtil.writeSQLStream(baos, 
					sqlPath.resolve(PRE_UPGRADE_CREATE_PROC_SQL).toFile());
		

		List<File> upgradeSqlFiles = getUpgradeSQLFiles(fromVersion, toVersion).getOrderedFiles();
		for (File f: upgradeSqlFiles) {
			cmdPrintLog("Reading sql file: " + f);
			HubExecUtil.writeSQLStream(baos, f);
			baos.write('\n'); // Separate each file's statements with a newline
			cmdPrintLog(". success");
		}
		
		HubExecUtil.writeSQLStream(baos, 
				sqlPath.resolve(POST_UPGRADE_DROP_PROC_SQL).toFile());

		baos.flush();

	}

	public void getDropSchemaStream(ByteArrayOutputStream baos) throws IOException {
		HubExecUtil.writeSQLStream(baos, 
				sqlPath.resolve(DROP_TABLES_SQL).toFile());
	}

	@Override
	public void getDemoFeatureSetStream(ByteArrayOutputStream baos) throws IOException {
		// No Oracle demo feature set SQL, so only log
		log.debug("No Demo feature set for Oracle Db");
	}

	
	/**
	 * SERVICE_CLOUD and every other product except PRIVATE_CLOUD throw after the shared directory
	 * is registered. Only PRIVATE_CLOUD adds its own directory, collects the files and returns.
	 */
	VersionedFileCollecter getUpgradeSQLFiles(String fromVersion, String toVersion) throws IOException {
		VersionedFileCollecter upgradeFiles = new VersionedFileCollecter(fromVersion, toVersion);

		upgradeFiles.addDirectory(sqlPath.resolve("sql/upgrade").toFile(),
				UPGRADE_PATTERN, UPGRADE_PATTERN_VERSION_INDEX);

		switch (product) {
			case SERVICE_CLOUD:
				throw new RuntimeException("Platform " + product + " not supported");
					
			case PRIVATE_CLOUD:
				upgradeFiles.addDirectory(sqlPath.resolve("sql/private_cloud/upgrade").toFile(),
						UPGRADE_PATTERN, UPGRADE_PATTERN_VERSION_INDEX);

				upgradeFiles.collectFiles();
				log.debug("Files collected");
				return upgradeFiles;

			default:
				throw new RuntimeException("Platform " + product + " not supported");
		}
	}
	
	/**
	 * Same routing as the MySQL class: command output when a command exists, otherwise the debug
	 * log.
	 */
	private void cmdPrintLog(String message) {
		if (cmd != null)
			cmd.printlnAndLogInfo(message);
		else
			log.debug(message);
	}

}
