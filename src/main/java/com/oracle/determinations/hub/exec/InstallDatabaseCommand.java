/*
 * Installs a hub deployment's database from command-line arguments and switches. It checks the
 * name, database type and connection URL, and can prepare an admin password. It then builds the
 * schema SQL (plus demo data) in memory. For MySQL, or when a user must be created, it opens an
 * admin connection to create the schema or the user. Next it connects as the deployment, runs the
 * SQL, stamps the schema version, stores the salt and site type, and can seed the admin password.
 * Last it runs CreateHubIdentityCommand. Each failure sets an error message and returns early;
 * once the SQL is built, most failures also write it to a file when sqlonfail is set.
 */
package com.oracle.determinations.hub.exec;

import com.oracle.determinations.hub.encoding.Encoder;
import com.oracle.determinations.hub.encoding.EncoderFactory;
import com.oracle.determinations.hub.encoding.HubEncodingException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.AuthenticationEntity;
import com.oracle.determinations.hub.model.SiteType;
import com.oracle.determinations.hub.storage.AuthenticationPasswordDAO;
import com.oracle.determinations.hub.storage.ConfigPropertyDAO;
import com.oracle.determinations.hub.storage.DatabaseDAO;
import com.oracle.determinations.hub.storage.StorageLocator;
import com.oracle.determinations.hub.storage.UserDAO;
import com.oracle.determinations.hub.storage.jdbc.ConnectionFactory;
import com.oracle.determinations.hub.storage.jdbc.DBType;
import com.oracle.determinations.hub.storage.jdbc.JDBCStrategy;
import com.oracle.determinations.hub.util.PasswordGenerator;
import com.oracle.determinations.util.dbscript.DBScriptUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Class which configures the database
 *
 */
public class InstallDatabaseCommand extends HubExecCommand implements SettableExecCommand {

	private static final Logger log = LogManager.getLogger( InstallDatabaseCommand.class );

	public static final String CMD = "install_database";

	/**
	 * Passed to HubExecUtil.getDBScripts to select which schema scripts are built.
	 */
	private final ProductType product;

	private String deployName;

	private String connectionURL;

	private String dbUser;

	private String dbPassword;

	private String outputFileName;

	/**
	 * Unlike the fields below, this is not re-read by init, so setArgument and setSwitch leave it
	 * unchanged.
	 */
	private boolean createDBForMysql = false;

	private boolean createUser;

	private boolean createSQLonFail;

	private String outputDir;

	private String resetPassword;

	private boolean doResetPassword;

	/**
	 * Set only when exec generated the admin password; printResult then shows it.
	 */
	private boolean generatedPassword = false;

	/**
	 * Set once the SQL file is written; printResult uses it to tell the user where the file is.
	 */
	private boolean sqlFileCreated = false;

	/**
	 * Generated lazily on the first exec, and stored both by initialConfig and again by
	 * setAdminPassword.
	 */
	private String appSalt;

	/**
	 * UTF-8 text of the built schema script, kept so createSQLFileIfCreateOnFail can write it out.
	 */
	private String sql = null;

	private boolean demoFeatureSet = false;

	private String hmsSiteType = null;

	private String sqlFileCreateErrorMessage;

	private boolean mysqlNoSSL = false;

	private ConfigPropertyDAO configPropertyDAO;

	private AuthenticationPasswordDAO authPwdDAO;

	private UserDAO userDAO;

	/**
	 * Resolved in exec from the dbtype argument, not in init.
	 */
	private DBType dbType;

	/**
	 * Shares this command's properties, argument map and switch set, and runs as the last step of
	 * exec.
	 */
	private CreateHubIdentityCommand identityCommand;

	public InstallDatabaseCommand(ProductType product, Properties p, String[] args) {
		super( p, args );
		this.product = product;
		init();
	}

	public InstallDatabaseCommand( ProductType product, Properties p, Map<String, String> argumentMap, Set<String> switchSet, boolean createDBForMysql, PrintStream out ) {
		super( p, argumentMap, switchSet );
		this.product = product;
		// Only this constructor and the next set createDBForMysql; the String[] constructor leaves
		// it false, so that path never calls createSchema.
		this.createDBForMysql = createDBForMysql;
		
		init();
	}

	public InstallDatabaseCommand(ProductType product, Properties p, Map<String, String> argumentMap, Set<String> switchSet, boolean createDBForMysql) {
		super( p, argumentMap, switchSet );
		this.product = product;
		this.createDBForMysql = createDBForMysql;

		init();
	}

	/**
	 * Re-derives every setting from the shared argument map and switch set, so it must run again
	 * after any change to them; exec treats a null name or connection URL as missing.
	 */
	private void init() {
		deployName = getArgument( "name" );
		connectionURL =  getArgument( "dbconn" );
		dbUser = getArgument( "dbuser" );
		dbPassword = getArgument( "dbpass" );
		createUser = hasSwitch(	"createuser" );
		createSQLonFail = hasSwitch(	"sqlonfail" );
		outputDir = getArgument( "out" );
		resetPassword = getArgument( "resetpass" );
		doResetPassword = hasSwitch(	"doresetpassword" );
		demoFeatureSet = hasSwitch(	"demo" );
		hmsSiteType = getArgument("hms-sitetype");
		mysqlNoSSL = hasSwitch( "no-ssl" );

		// Rebuilt on each init so the identity command sees the latest arguments and switches.
		identityCommand = new CreateHubIdentityCommand( getProperties(), getArgumentMap(), getSwitchSet() );
	}


	@Override
	public void setArgument( String name, String value ) {
		// The map is changed first, and init then refreshes the derived fields and the identity
		// command.
		getArgumentMap().put( name, value );
		init();
	}

	@Override
	public void setSwitch( String name, boolean value ) {
		// Setting a switch adds its name to the set; clearing it removes the name.
		if ( value ) {
			getSwitchSet().add( name );
		}
		else {
			getSwitchSet().remove( name );
		}
		init();
	}
	
	public boolean isGeneratedPassword() {
		return generatedPassword;
	}

	/**
	 * These setters map onto the same switch and argument names that init reads.
	 */
	public void setCreateUser( boolean value ) {
		setSwitch( "createuser", value );
	}
	
	public void setCreateSqlOnFail( boolean value ) {
		setSwitch( "sqlonfail", value );
	}
	
	public void setOutputDir( String outputDir ) {
		setArgument( "out", outputDir );
	}
	
	public void setResetAdminPassword( boolean value ) {
		setSwitch( "doresetpassword", value );
	}

	@Override
	protected Logger getLog() {
		return log;
	}

	@Override
	public void exec() {

		// The password is masked in the log; the last placeholder is filled with mysqlNoSSL.
		log.debug( "InstallDatabase exec called with params deployName={} dbUser={} dbPassword=****** createSQLonFail={} SQLNotRequired={}",
				deployName, dbUser, createSQLonFail, mysqlNoSSL );

		// Name, type and URL are checked before any database work, so these failures never write
		// an SQL file.
		if ( deployName == null ) {
			setErrorMessage( "Deployment name cannot be null" );
			return;
		}
		try {
			// An unknown dbtype raises IllegalArgumentException, whose message becomes the error.
			dbType = HubExecUtil.getDBType( getArgument("dbtype") );
		} catch ( IllegalArgumentException e ) {
			setErrorMessage( e.getMessage() );
			return;
		}
		if ( connectionURL == null ) {
			setErrorMessage( "Database connection server and port cannot not be null" );
			return;
		}

		// Normalise the deployment name and check it is usable
		try {
			// The normalised name replaces the raw one; from here on it names the MySQL schema,
			// the user grant and the default output directory.
			deployName = HubExecUtil.normaliseAndCheckDeploymentName( deployName );
		} catch ( HubRuntimeException e ) {
			setErrorMessage( "deployName " + deployName + " cannot be used " + e.getMessage() );
		return;
		}

		// Generate the salt value
		if ( appSalt == null )
			appSalt = EncoderFactory.getEncodedApplicationSalt();

		// Get the password from the command line if specified
		String passwordEncoded = null;
		// Becomes 1 only for a generated password, marking the admin to change it; a supplied
		// password keeps 0.
		int changePassword = 0;

		Encoder encoder = EncoderFactory.getStandardEncoder();
		if ( doResetPassword ){
			try {
				// A blank resetpass argument makes a generated password.
				if ( HubExecUtil.isBlank( resetPassword ) ){
					PasswordGenerator gen = new PasswordGenerator();
					resetPassword= gen.generate( );
					generatedPassword = true;
					changePassword = 1;
				}
				try {
					// Encoding happens before any database work, so a failure stops before
					// anything is created.
					passwordEncoded = encoder.encodeToString( resetPassword );
				} catch ( HubEncodingException e ) {
					log.error( "Error encoding password." , e );
					setErrorMessage( "Error encoding password." );
					return;
				}
			} catch ( Exception e ) {
				log.error( "Could not generate admin password " + outputFileName );
				setErrorMessage( "Could not generate admin password" );
				return;
			}
		}
		// Build the full sql
		ByteArrayOutputStream baos = null;
		try {
			// The demo feature set is appended after the schema into the same buffer; those bytes
			// are executed later on the deployment connection.
			DBScripts dbScripts = HubExecUtil.getDBScripts( product, this );
			baos = new ByteArrayOutputStream();
			dbScripts.getCreateSchemaStream( baos );
			if ( demoFeatureSet ){
				dbScripts.getDemoFeatureSetStream( baos );
			}
			// Kept as text for the optional SQL file, while baos keeps the bytes for execution.
			sql = new String( baos.toByteArray(), "UTF-8" );
		} catch ( HubRuntimeException | IOException e ) {
			log.error( "Error creating schema creation sql", e );
			setErrorMessage( "Error creating schema creation sql: " + e.getMessage() );
			return;
		}

		// An admin connection is needed for MySQL schema creation or for creating a user; the two
		// steps below are gated separately.
		if ( ( dbType == DBType.MYSQL ) || createUser ) {
			DatabaseDAO databaseDAO = null;
			try {
				ConnectionFactory adminFactory = HubExecUtil.getAdminConnectionFactory( this );
				JDBCStrategy adminStrategy = StorageLocator.createJDBCStrategy( adminFactory );
				databaseDAO = adminStrategy.getDatabaseDAO();
			} catch ( HubRuntimeException e ) {
				log.error( "Error connecting to database", e );
				setErrorMessage( "Error connecting to database: " + e.getMessage() );
				// From here on sql is set, so this can write the script file.
				createSQLFileIfCreateOnFail();
				return;
			}
			// Create database 
			if (createDBForMysql && dbType == DBType.MYSQL ){
				try {
					// The schema is named after the normalised deployment name.
					databaseDAO.createSchema( deployName );
					printlnAndLogInfo( "Database for deployment " + deployName + " created." );
				}
				catch ( Exception e ) {
					log.error( "Error creating database", e );
					setErrorMessage( "Error creating database: " + e.getMessage() );
					createSQLFileIfCreateOnFail();
					return;
				}
			}

			if ( createUser ) {
				try {
					// The new user is given access to the deployName database.
					databaseDAO.createUser( dbUser, dbPassword, deployName );
					printlnAndLogInfo( "User " + dbUser + " created." );
				}
				catch ( Exception e ) {
					log.error( "Error creating user", e );
					setErrorMessage( "Error creating user: " + e.getMessage() );
					createSQLFileIfCreateOnFail();
					return;
				}
			}
		}

		// Create the Connection factory for the deployment database
		ConnectionFactory factory;
		JDBCStrategy strategy;
		try {
			// Built from this command's settings, it is the deployment's own connection, not the
			// admin one.
			factory = HubExecUtil.getConnectionFactory( this );
			strategy = StorageLocator.createJDBCStrategy( factory );
		} catch ( HubRuntimeException e ) {
			log.error( "Error connecting to database", e );
			setErrorMessage( "Error connecting to database: " + e.getMessage() );
			createSQLFileIfCreateOnFail();
			return;
		}

		// Create Config manager
		configPropertyDAO = strategy.getConfigPropertyDAO();
		// Create Identification manager
		authPwdDAO = strategy.getAuthenticationPasswordDAO();
		// Create User manager
		userDAO = strategy.getUserDAO();

		// try-with-resources closes the connection; the version is stamped only after the whole
		// script has run without error.
		try( Connection conn = factory.getConnection() ) {
			DBScriptUtil.executeSQLStream( conn, new ByteArrayInputStream( baos.toByteArray() ) );
			configPropertyDAO.updateHubSchemaVersionToCurrent();
			printlnAndLogInfo( "Initial data seeded to database" );
		} catch ( HubRuntimeException | SQLException | IOException e ) {
				log.error( "Error creating database", e );
				setErrorMessage( "Error creating database " + e.getMessage() );
				createSQLFileIfCreateOnFail();
				return;
		}
		try {
			// Needs the tables that the script just created.
			initialConfig();
		} catch ( HubStorageException e ) {
			log.error( "Error setting initial configuration", e );
			setErrorMessage( "Error setting site type" + e.getMessage() );
			createSQLFileIfCreateOnFail();
			return;
		}

		if ( doResetPassword ) {
			try {
				// Runs after initialConfig, so the salt is inserted a second time, here with the
				// flag true.
				setAdminPassword( passwordEncoded, changePassword, appSalt );
				printlnAndLogInfo( "Admin password seeded to database" );
			} catch ( HubRuntimeException e ) {
				log.error( "Error seeding password", e );
				setErrorMessage( "Error seeding password " + e.getMessage() );
				createSQLFileIfCreateOnFail();
				return;
			}
		}

		// Runs last, against the fully seeded database; its error message is copied into this
		// command's.
		identityCommand.exec();
		if ( !identityCommand.isSuccess() ) {
			printlnAndLogInfo( "Error creating OPA database. " + identityCommand.getErrorMessage() );
			setErrorMessage( "Error creating OPA database. " + identityCommand.getErrorMessage() );
			return;
		}
		// Reached only when every step above succeeded.
		setSuccess( true );
	}

	private void initialConfig() throws HubStorageException{
		configPropertyDAO.insertStringProperty( "app_salt", appSalt, false );
		// The site type is stored only when hms-sitetype is given, mapped to its id through
		// HubExecUtil.
		if ( hmsSiteType != null ) {
			SiteType type = HubExecUtil.getSiteTypeFromHMSSiteType( hmsSiteType );
			configPropertyDAO.insertIntProperty( "site_type", type.id, true );
		}	
	}
	/**
	 * Sets the admin user's password, if one is given, and stores the encoded application salt.
	 * 
	 * @param passwordEncoded the encoded admin password, may be null
	 * @param changePassword the change password flag for the admin user
	 * @param appSalt the encoded application salt, may be null
	 * @throws HubStorageException if an error occurs saving the password or the salt value
	 */
	private void setAdminPassword( String passwordEncoded, int changePassword, String appSalt ) throws HubStorageException {
		// A null password (doresetpassword off) skips the user update, and so does a missing
		// "admin" row, without error.
		if (passwordEncoded!= null){
			AuthenticationEntity user = userDAO.getUserByName( "admin" );
			if ( user != null ) {
				int userId= user.getId();
				authPwdDAO.addUserPassword( userId, passwordEncoded );
				userDAO.setChangePassword( userId, changePassword );
				// Sets the admin's invalid-login value to 0 along with the new password.
				userDAO.setInvalidLogin( userId, 0);
			}
		}
		if ( appSalt != null ) {
			configPropertyDAO.insertStringProperty( "app_salt", appSalt, true );
		}
	}


	// Writes the schema creation sql to the output directory if requested
	private void createSQLFileIfCreateOnFail() {
		// Does nothing unless the sqlonfail switch was given.
		if ( ! createSQLonFail )
			return;
		// Falls back to a directory derived from the deployment name.
		if ( outputDir == null )
			outputDir = HubExecUtil.getDefaultDeploymentDir( deployName );
		try {
			// createDirectories succeeds if the directory already exists.
			Files.createDirectories(Paths.get(outputDir));
		} catch ( IOException e ) { 
			log.error( "Could not write sql file. Output directory was not created" );
			return;
		}

		// The file name is fixed, so each failed run writes to the same path.
		outputFileName = Paths.get( outputDir, "opahub_create_schema.sql" ).normalize().toString();
		// Opened with append false, so an existing file is overwritten.
		try( FileWriter w = new FileWriter( outputFileName, false ) ) {
			String sqlToWrite;
			if ( isWindowsOS()){
				// \r?\n matches both LF and CRLF, so "a\nb\r\nc" becomes "a\r\nb\r\nc" without
				// doubling the existing CR.
				sqlToWrite = sql.replaceAll( "\r?\n", "\r\n" );
			}
			else {
				sqlToWrite = sql;
			}
			w.write( sqlToWrite );
			w.flush();
			printlnAndLogInfo( "File written to " + outputFileName );
			sqlFileCreated = true;
		} 
		catch ( IOException e ) {
			// A write failure is only logged; the error message set by exec stays as it is.
			log.error( "Could not write sql file " + outputFileName, e );
		}
	}

	@Override
	public void printResult() {
		// A generated password is shown on success, or on failure only if the SQL file was
		// written.
		if ( isSuccess() ) {
			printlnAndLogInfo( "Database was successfully created for " + deployName );
			if ( generatedPassword )
				printPassword();
		}
		else {
			printlnAndLogInfo( "Database was not created due to errors" );
			if ( getErrorMessage() != null )
				printlnAndLogInfo( getErrorMessage() );
			if ( sqlFileCreated ) {
				printlnAndLogInfo( "SQL file has been created at " + outputFileName );
				printlnAndLogInfo( "This can be manually executed to create the OPA Hub database" );
				if ( generatedPassword )
					printPassword();
			} 
			else {
				printlnAndLogInfo( "SQL file was not created" );
				if ( sqlFileCreateErrorMessage != null )
					printlnAndLogInfo( sqlFileCreateErrorMessage );
			}
		}
	}

	private void printPassword(){	
		// Prints the generated password in plain text to standard output.
		System.out.println( "Admin password automatically generated. Password is: " + resetPassword );
		System.out.println( "You will be asked to change this password when you first log in" );
		System.out.println();
	}

	@Override
	public void printActionSummary() {
		// Reads the raw dbtype argument, which hides the field of the same name.
		String dbType = getArgument( "dbtype" );
		System.out.println( "Action: Create Database" );
		System.out.println( "Deployment Name: " + deployName );
		System.out.println( "Database Type: " + dbType );
		System.out.println( "Database url: " + connectionURL );
		System.out.println( "Database connection user: " + dbUser );
		if ( hasSwitch( "createuser" ) ) {
			System.out.println( "Database user: will be created" );
		}
		// Decided by whether resetpass is blank, not by the doresetpassword switch.
		if ( HubExecUtil.isBlank( resetPassword ) ) {
				System.out.println( "OPA Hub Admin user password: will be generated" );
		} 
		else {
			System.out.println( "OPA Hub Admin user password: specified" );
		}
	}

}
