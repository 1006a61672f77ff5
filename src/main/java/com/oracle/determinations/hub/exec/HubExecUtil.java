/*
 * Static helpers for the hub's command-line tools. They turn parsed arguments and exec properties
 * into JDBC connection factories for MySQL or Oracle, pick the database script set, and derive
 * schema URLs, hub URLs, data source names and default directories. setArguments fills an argument
 * map and a switch set from raw tokens, and the command-reading helpers look values up by the name
 * constants declared here. Each command-based database helper treats a blank database type as
 * mysql and lowercases it before matching, so "MySQL" and "mysql" behave alike. Other helpers run
 * SQL files, build a memcached DAO from stored config properties, and validate names, keys and
 * Java versions.
 */
package com.oracle.determinations.hub.exec;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.MemcachedProperties;
import com.oracle.determinations.hub.model.Property;
import com.oracle.determinations.hub.model.SiteType;
import com.oracle.determinations.hub.service.ConfigPropertyService;
import com.oracle.determinations.hub.storage.ConfigPropertyDAO;
import com.oracle.determinations.hub.storage.MemcachedDAO;
import com.oracle.determinations.hub.storage.StorageLocator;
import com.oracle.determinations.hub.storage.StorageUtil;
import com.oracle.determinations.hub.storage.jdbc.DBType;
import com.oracle.determinations.hub.storage.jdbc.JDBCConnectionFactory;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.util.dbscript.DBScriptUtil;
import com.oracle.determinations.util.text.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class HubExecUtil {

    /**
     * Name of the WLST properties file
     */
    public static final String WLST_PROPERTIES_FILE_NAME = "opahub_wlst.properties";

    /* For getting the logger (e.g. for debug or trace output) */
    private static final Logger log = LogManager.getLogger(HubExecUtil.class);

    // Configuration options looked up from the exec properties
    public static final String JDBC_DRIVER_PROP = "jdbc.driver";

    /**
     * Like the other jdbc.* keys, this is read with '.' and the database type appended, e.g.
     * jdbc.url.prefix.mysql; the MySQL host, and optionally "/" plus the deployment database, are
     * appended directly to its value.
     */
    public static final String JDBC_PREFIX_PROP = "jdbc.url.prefix";

    /*
     * Prefix is preferred to pattern; the pattern is used when no prefix is
     * configured.
     */
    public static final String JDBC_PATTERN_PROP = "jdbc.url.pattern";

    /**
     * Read as jdbc.url.properties.mysql; every {0} in the value becomes true, or false when the
     * no-ssl switch is present, and the result is added after a '?' at the end of the MySQL URL.
     */
    public static final String JDBC_PROPERTIES_PROP = "jdbc.url.properties";

    public static final String DATASOURCE_USER_PROP = "ds.user";

    public static final String DATASOURCE_URL_PROP = "ds.url";

    public static final String DATASOURCE_TNSNAME_PROP = "ds.tnsname";

    public static final String DATASOURCE_DBTYPE_PROP = "ds.dbtype";

    // Property name constants
    public static final String ADMIN_SERVER_PROP = "admin.server";

    public static final String ADMIN_URL_PROP = "admin.url";

    public static final String DOMAIN_DIR_PROP = "domain.dir";

    public static final String WLST_DIR_PROP = "wlst.dir";

    public static final String DEPLOYNAME_PROP = "deploy.name";

    public static final String TARGET_PROP = "deploy.target";

    public static final String CURRENT_VERSION_PROP = "opa.current.version";

    public static final String PREVIOUS_VERSION_PROP = "opa.previous.version";

    public static final String OWD_CURRENT_NAME_PROP = "owd.current.name";

    public static final String OWD_PREVIOUS_NAME_PROP = "owd.previous.name";

    public static final String OWD_REDIRECTOR_NAME_PROP = "owd.redirector.name";

    // Argument name constants
    public static final String DEPLOYNAME_ARG_NAME = "name";

    public static final String DBTYPE_ARG_NAME = "dbtype";

    /**
     * Compared against the lowercased dbtype argument, so any letter case given on the command
     * line selects this branch.
     */
    public static final String DBTYPE_ARG_VAL_ORACLE = "oracle";

    /**
     * Also the value used whenever the dbtype argument is missing or blank.
     */
    public static final String DBTYPE_ARG_VAL_MYSQL = "mysql";

    /*
     * Uses the host name or hostname:port of a MySQL database if type is
     * MySQL; uses the connection string for an Oracle database if type is
     * Oracle
     */
    public static final String DBCONN_ARG_NAME = "dbconn";

    public static final String DBUSER_ARG_NAME = "dbuser";

    /**
     * Values of this and the other password, token and key arguments listed in isSecretArgument
     * are masked in debug output.
     */
    public static final String DBPASS_ARG_NAME = "dbpass";

    public static final String DBADMINUSER_ARG_NAME = "dbadminuser";

    public static final String DBADMINPASS_ARG_NAME = "dbadminpass";

    public static final String HUBURL_ARG_NAME = "huburl";

    public static final String HUB_USER_ARG_NAME = "hubuser";

    public static final String HUB_PASS_ARG_NAME = "hubpass";

    public static final String DEPLOYMENT_ARG_NAME = "deployname";

    public static final String DEPLOYMENT_ZIP_ARG_NAME = "deployzip";

    public static final String DEPLOYMENT_MESSAGE_ARG_NAME = "message";

    public static final String DEPLOYMENT_VERSION_ARG_NAME = "version";

    public static final String DEPLOYMENT_COLLECTION = "collection";

    public static final String DBCREATE_USER_SWITCH = "createuser";

    public static final String DB_NO_ADMIN_SWITCH = "dbnoadmin";

    public static final String ACTIVATE_IMMEDIATELY_SWITCH = "activate";

    public static final String CONFIRM_CREATE_SWITCH = "confirmCreate";

    public static final String CONFIRM_REPLACE_ACTIVE_SWITCH = "confirmReplaceActive";

    public static final String PASSWORD_RESET_ARG_NAME = "resetpass";

    public static final String PASSWORD_RESET_USER_ARG_NAME = "resetuser";

    public static final String WEBAPP_TEMPLATES_LOC = "templates.dir";

    public static final String WL_ADMIN_ARG_NAME = "wladmin";

    public static final String WL_ADMIN_URL_ARG_NAME = "wladminurl";

    public static final String WLDOMAIN_ARG_NAME = "wldomain";

    public static final String WLST_DIR_ARG_NAME = "wlstdir";

    public static final String TARGET_ARG_NAME = "target";

    public static final String ENCRYPT_KEY_ARG_NAME = "key";

    public static final String OLD_ENCRYPT_KEY_ARG_NAME = "oldkey";

    public static final String OUT_DIR_ARG_NAME = "out";

    /**
     * Typed at a prompt, this ends the process through exitOnArgument; surrounding spaces and
     * letter case are ignored.
     */
    public static final String EXIT_PROMPT = "quit";

    public static final String NON_SECURE_COOKIE_ARG_NAME = "non-secure-cookie";

    public static final String EXISTING_DATABASE_ARG_NAME = "existing-database";

    public static final String NO_ENCRYPTION_KEY_ARG_NAME = "no-encryption-key";

    public static final String KEEP_DEPLOYED_WEBAPPS_ARG_NAME = "keep-deployed-webapps";

    public static final String CUSTOMER_ARG_NAME = "privatecloud";

    /**
     * Shared prefix for hub data source JNDI names; getHubDSJndiName appends the deployment name
     * to it.
     */
    private static final String OPA_HUB_DS_PRE = "opaHub.ds.";

    /**
     * Same naming scheme as getHubDSJndiName, with a fixed suffix in place of a deployment name.
     */
    public static final String HUB_JNDI_DS_UNSUB = OPA_HUB_DS_PRE + "opa_1";

    public static final String FORCE_ENCODING_KEY_ARG_NAME = "force-encryption-key";

    public static final String FEATURE_SET_DEMO_ARG_NAME = "demo";

    public static final String GSE_PASSWORD_ARG_NAME = "gsepass";

    public static final String HUB_TOKEN_ARG_NAME = "token";

    public static final String HMS_SITE_TYPE_ARG_NAME = "hms-sitetype";
    
    /**
     * A switch, not a name=value argument; its presence turns the SSL placeholder in the MySQL
     * JDBC properties into false.
     */
    public static final String MYSQL_NO_SSL_ARG_NAME = "no-ssl";

    /**
     * Private so the class is used only through its static members.
     */
    private HubExecUtil() {
    }

    /**
     * Returns the trimmed, lowercased name, so " Sales_1 " comes back as "sales_1". A null or
     * whitespace-only name fails first; the result must then match the character pattern and stay
     * unchanged by WebUtil.urlPathEncode, or a HubRuntimeException is thrown. The MySQL connection
     * paths call this before the name is used to build the database part of the URL.
     */
    public static String normaliseAndCheckDeploymentName(String deployName)
            throws HubRuntimeException {
        log.debug("Checking to see if the  deployment name " + deployName + " is valid");

        // Name cannot be empty or null
        if (isBlank(deployName)) {
            throw new HubRuntimeException("deploy name cannot be empty or null");
        }
        // Normalise
        String normalisedDeployName = deployName.trim().toLowerCase();
        // Name must be letters, numbers and underscores only
        if (!normalisedDeployName.matches("^[A-z0-9_]+$")) {
            // The pattern is checked against the already lowercased text, so uppercase input never
            // reaches this throw.
            throw new HubRuntimeException(
                    "deploy name can only contain A-z 0-9 or _ (underscore) characters");
        }

        // Name must not be changed when encoded for a URL (this ensures
        // the deployment name will work in paths, even if it is not used in one)
        if (!normalisedDeployName.equals(WebUtil.urlPathEncode(normalisedDeployName))) {
            throw new HubRuntimeException(
                    "deploy must be a simple name which does not change when encoded for a URL");
        }
        // All is well
        return normalisedDeployName;
    }

    /**
     * Builds a MySQL factory from jdbc.*.mysql exec properties. With a prefix, conn "db1:3306" and
     * deployName "sales" give prefix + "db1:3306/" + getMySQLDeploymentDatabase("sales"); with no
     * prefix, the pattern is formatted with the same host-and-database text as {0}. A null
     * deployName leaves the database off, giving a server-level URL. The connection URL must be
     * non-blank after trimming, or IllegalArgumentException is thrown.
     */
    public static JDBCConnectionFactory getConnectionFactoryMySQL(Properties execProperties,
            String connectionURL, String dbUser, String dbPassword, String deployName, boolean noSSL) {

        if ((connectionURL == null) || (connectionURL.trim().length() < 1)) {
            throw new IllegalArgumentException("Connection URL cannot be null");
        }
        // The driver class name comes only from the exec properties; no default is supplied here.
        String driver = execProperties.getProperty(JDBC_DRIVER_PROP + '.'
                + HubExecUtil.DBTYPE_ARG_VAL_MYSQL);
        String jdbcPrefix = execProperties.getProperty(JDBC_PREFIX_PROP + '.'
                + HubExecUtil.DBTYPE_ARG_VAL_MYSQL);
        String jdbcProps = execProperties.getProperty(JDBC_PROPERTIES_PROP + '.'
                + HubExecUtil.DBTYPE_ARG_VAL_MYSQL);
        // The SSL flag is filled in before the URL is assembled, so the query string carries the
        // final value.
        if (jdbcProps != null) {
            jdbcProps = jdbcProps.replace("{0}", noSSL ? "false" : "true");
        }

        String fullConnectionURL;
        // The pattern branch runs only when no prefix property exists; a configured prefix always
        // wins.
        if (jdbcPrefix == null) {
            // Fall back to MessageFormat
            // dbConn is the host
            // Deploy name is used to append the database to the URL
            String jdbcPattern = execProperties.getProperty(JDBC_PATTERN_PROP + '.'
                    + HubExecUtil.DBTYPE_ARG_VAL_MYSQL);
            // No database segment is added here, so the pattern's {0} is just the host text.
            if (deployName == null) {
                fullConnectionURL = MessageFormat.format(jdbcPattern, connectionURL);
            } else {
                fullConnectionURL = MessageFormat.format(jdbcPattern, connectionURL + '/'
                        + StorageUtil.getMySQLDeploymentDatabase(deployName));
            }
        } else {
            // dbConn is the host in form server or server:port
            fullConnectionURL =
                    deployName != null
                            ? jdbcPrefix + connectionURL + "/"
                                    + StorageUtil.getMySQLDeploymentDatabase(deployName)
                            : jdbcPrefix + connectionURL;
        }
        // Appended after the database segment, so the result looks like prefix + host + "/" + db +
        // "?" + props.
        if (jdbcProps != null) {
            fullConnectionURL = fullConnectionURL + "?" + jdbcProps;
        }

        // Display connection properties if possible
        log.debug("Connection properties driver='" + driver + "' jdbcPrefix='" + jdbcPrefix
                + "' fullConnectionURL='" + fullConnectionURL + "'");

        // Construct the connection factory to connect to the database
        JDBCConnectionFactory connectionFactory =
                new JDBCConnectionFactory(driver, fullConnectionURL);

        // Set credentials
        connectionFactory.setUserName(dbUser);
        // The user is always set, even when null, but a null password leaves the factory's
        // password untouched.
        if (dbPassword != null) {
            connectionFactory.setPassword(dbPassword);
        }

        return connectionFactory;
    }

    /**
     * Oracle URLs come only from the jdbc.url.pattern.oracle property, with the whole connection
     * string as {0}; unlike MySQL, no prefix, deployment database or SSL setting is applied.
     */
    public static JDBCConnectionFactory getConnectionFactoryOracle(Properties execProperties,
            String connectionURL, String dbUser, String dbPassword) {

        if ((connectionURL == null) || (connectionURL.trim().length() < 1)) {
            throw new IllegalArgumentException("Connection URL cannot be null");
        }
        String driver = execProperties.getProperty(JDBC_DRIVER_PROP + '.'
                + HubExecUtil.DBTYPE_ARG_VAL_ORACLE);

        String jdbcPattern = execProperties.getProperty(JDBC_PATTERN_PROP + '.'
                + HubExecUtil.DBTYPE_ARG_VAL_ORACLE);
        // MessageFormat treats single quotes in the pattern as quoting, so literal quotes in the
        // property must be doubled to survive.
        String fullConnectionURL = MessageFormat.format(jdbcPattern, connectionURL);

        // Display connection properties if possible
        log.debug("Connection properties driver='" + driver + "' jdbcPattern='" + jdbcPattern
                + "' fullConnectionURL='" + fullConnectionURL + "'");

        // Construct the connection factory to connect to the database
        JDBCConnectionFactory connectionFactory =
                new JDBCConnectionFactory(driver, fullConnectionURL);

        // Set credentials
        connectionFactory.setUserName(dbUser);
        if (dbPassword != null) {
            connectionFactory.setPassword(dbPassword);
        }

        return connectionFactory;
    }

    /**
     * Reads name, dbconn, dbuser, dbpass and dbtype from the command and routes to the Oracle or
     * MySQL builder. For MySQL the deployment name is required, because it is normalised and
     * always used as the database in the URL; for Oracle it is ignored. Any other type throws
     * HubRuntimeException.
     */
    public static JDBCConnectionFactory getConnectionFactory(HubExecCommand cmd)
            throws HubRuntimeException {
        String deployName = cmd.getArgument(DEPLOYNAME_ARG_NAME);
        String connectionURL = cmd.getArgument(DBCONN_ARG_NAME);
        String dbUser = cmd.getArgument(DBUSER_ARG_NAME);
        String dbPassword = cmd.getArgument(DBPASS_ARG_NAME);
        String dbType = cmd.getArgument(DBTYPE_ARG_NAME);
        Properties properties = cmd.getProperties();
        boolean noSSL = cmd.hasSwitch(MYSQL_NO_SSL_ARG_NAME);

        // A missing or blank type defaults to MySQL, so a MySQL install needs no dbtype argument.
        if (isBlank(dbType)) {
            dbType = DBTYPE_ARG_VAL_MYSQL;
        }
        switch (dbType.toLowerCase()) {
        case HubExecUtil.DBTYPE_ARG_VAL_ORACLE:
            return HubExecUtil.getConnectionFactoryOracle(properties, connectionURL, dbUser,
                    dbPassword);
        case HubExecUtil.DBTYPE_ARG_VAL_MYSQL:
            // Throws when the name argument is absent, so a MySQL connection through this method
            // cannot be made without a valid deployment name.
            deployName = HubExecUtil.normaliseAndCheckDeploymentName(deployName);
            return HubExecUtil.getConnectionFactoryMySQL(properties, connectionURL, dbUser,
                    dbPassword, deployName, noSSL);
        default:
            throw new HubRuntimeException("Unknown database type: " + dbType);
        }
    }

    /**
     * Server-level connection: with withDb false the MySQL URL carries no database, as needed
     * before the deployment database exists.
     */
    public static JDBCConnectionFactory getAdminConnectionFactory(HubExecCommand cmd)
            throws HubRuntimeException {
        return getAdminConnectionFactory(cmd, false);
    }

    /**
     * @return the database type given on the command line in lower case, or
     * mysql if no database type is specified.
     */
    public static String getDBType(SettableExecCommand cmd) {
        String dbType = cmd.getArgument(DBTYPE_ARG_NAME);
        if (isBlank(dbType)) {
            dbType = DBTYPE_ARG_VAL_MYSQL;
        }
        return dbType.toLowerCase();
    }

    /**
     * @return the database type given in the argument map in lower case, or
     * mysql if no database type is specified.
     */
    public static String getDBType(Map<String, String> argMap) {
        String dbType = argMap.get(DBTYPE_ARG_NAME);
        if (isBlank(dbType)) {
            dbType = DBTYPE_ARG_VAL_MYSQL;
        }
        return dbType.toLowerCase();
    }

    /**
     * Chooses the dbadminuser/dbadminpass pair when an admin user argument is present, else the
     * ordinary dbuser/dbpass pair. withDb controls whether a MySQL URL is pointed at the
     * deployment's database (which then requires a valid name) or at the server only. Oracle
     * ignores withDb.
     */
    public static JDBCConnectionFactory getAdminConnectionFactory(HubExecCommand cmd,
            boolean withDb) throws HubRuntimeException {
        String deployName = cmd.getArgument(DEPLOYNAME_ARG_NAME);
        String connectionURL = cmd.getArgument(DBCONN_ARG_NAME);
        String dbUser = cmd.getArgument(DBUSER_ARG_NAME);
        String dbPassword = cmd.getArgument(DBPASS_ARG_NAME);
        String dbAdminUser = cmd.getArgument(DBADMINUSER_ARG_NAME);
        String dbAdminPassword = cmd.getArgument(DBADMINPASS_ARG_NAME);
        String dbType = cmd.getArgument(DBTYPE_ARG_NAME);
        boolean noSSL = cmd.hasSwitch(MYSQL_NO_SSL_ARG_NAME);
        Properties properties = cmd.getProperties();
        if (isBlank(dbType)) {
            dbType = DBTYPE_ARG_VAL_MYSQL;
        }
        switch (dbType.toLowerCase()) {
        case HubExecUtil.DBTYPE_ARG_VAL_ORACLE:
            // Only null counts as absent here; an admin user given as an empty string is still
            // chosen, along with the admin password.
            if (dbAdminUser != null) {
                return HubExecUtil.getConnectionFactoryOracle(properties, connectionURL,
                        dbAdminUser, dbAdminPassword);
            } else {
                return HubExecUtil.getConnectionFactoryOracle(properties, connectionURL, dbUser,
                        dbPassword);
            }
        case HubExecUtil.DBTYPE_ARG_VAL_MYSQL:
            // When withDb is false the name is not validated at all, so a missing name is
            // accepted.
            deployName = withDb ? HubExecUtil.normaliseAndCheckDeploymentName(deployName) : null;
            if (dbAdminUser != null) {
                return HubExecUtil.getConnectionFactoryMySQL(properties, connectionURL,
                        dbAdminUser, dbAdminPassword, deployName, noSSL);
            } else {
                return HubExecUtil.getConnectionFactoryMySQL(properties, connectionURL, dbUser,
                        dbPassword, deployName, noSSL);
            }
        default:
            throw new HubRuntimeException("Unknown database type: " + dbType);
        }
    }

    /**
     * Picks the script implementation by the same dbtype rules as the connection factories,
     * passing the product and command through to it.
     */
    public static DBScripts getDBScripts(ProductType product, HubExecCommand cmd)
            throws HubRuntimeException {
        String dbType = cmd.getArgument(DBTYPE_ARG_NAME);
        if (isBlank(dbType)) {
            dbType = DBTYPE_ARG_VAL_MYSQL;
        }
        switch (dbType.toLowerCase()) {
        case DBTYPE_ARG_VAL_ORACLE:
            return new OracleDBScript(product, cmd);
        case DBTYPE_ARG_VAL_MYSQL:
            return new MySQLScript(product, cmd);
        default:
            throw new HubRuntimeException("Unknown database type: " + dbType);
        }
    }

    /**
     * The file must be readable before it is opened, giving a clearer HubRuntimeException than an
     * open failure. SQLException from executing the statements passes through unchanged.
     */
    public static void executeSQLFile(Connection conn, String sqlFilePath)
            throws SQLException, IOException, HubRuntimeException {
        File sqlFile = new File(sqlFilePath);
        if (!sqlFile.canRead()) {
            throw new HubRuntimeException("Could not read sql file " + sqlFile.getAbsolutePath());
        }
        log.info("Executing sql from file " + sqlFile.getAbsolutePath());
        try (InputStream is = new FileInputStream(sqlFile)) {
            DBScriptUtil.executeSQLStream(conn, is);
        } catch (IOException ioe) {
            // This catch also covers I/O failures raised while DBScriptUtil reads the stream, not
            // just opening the file, so all of them arrive wrapped with the file path.
            throw new HubRuntimeException("Error reading sql file " + sqlFile.getAbsolutePath(),
                    ioe);
        }
    }

    /**
     * The caller owns the stream and must close it; this method does not.
     */
    public static void executeSQLStream(Connection conn, InputStream stream)
            throws SQLException, IOException {
        DBScriptUtil.executeSQLStream(conn, stream);
    }

    /**
     * Looks up the memcached property set stored in the config properties and turns its enabled
     * flag, server list and key prefix entries into the settings used to create the DAO.
     */
    public static MemcachedDAO getMemcached(ConfigPropertyDAO propertyDAO)
            throws HubStorageException {
        // Get the memcache properties if possible
        Map<String, Property> rawProps = propertyDAO
                .getPropertySet(ConfigPropertyService.MEMCACHED_PROPERTIES_SET);
        // A key missing from the set yields null from the map, and that null is what
        // getFromProperties receives.
        MemcachedProperties properties = MemcachedProperties.getFromProperties(
                rawProps.get("memcached_enabled"),
                rawProps.get("memcached_serverList"),
                rawProps.get("memcached_keyPrefix"));
        MemcachedDAO memcachedDAO = StorageLocator.createMemcachedDAO(properties);
        return memcachedDAO;
    }

    /**
     * Whitespace-only text counts as blank, e.g. "   " returns true.
     */
    public static boolean isBlank(String target) {
        return target == null || target.trim().length() == 0;
    }

    /**
     * Case-sensitive exact match; null entries in the array are skipped, and a null target never
     * matches.
     */
    public static boolean isOneOf(String target, String[] allowedValues) {
        for (String allowedValue : allowedValues) {
            if (allowedValue != null && allowedValue.equals(target)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Short form: options start with a single '-'.
     */
    public static void setArguments(Map<String, String> argumentMap, Set<String> switchSet,
            String[] args) {
        setArguments(argumentMap, switchSet, args, false);
    }

    /**
     * Tokens that start with the option prefix and contain '=' become arguments; those without '='
     * become switches; other tokens are ignored. With short options, "-dbuser=admin" stores dbuser
     * -> admin and "-activate" adds the activate switch; with longOptions the same tokens need
     * "--". Repeating an argument name throws IllegalArgumentException, while a repeated switch
     * collapses in the set.
     */
    public static void setArguments(Map<String, String> argumentMap, Set<String> switchSet,
            String[] args, boolean longOptions) {
        String argStart = longOptions ? "--" : "-";
        int startLength = argStart.length();
        for (String arg : args) {
            // In short mode a "--x=1" token also matches, giving the name "-x".
            if (arg.startsWith(argStart)) {
                if (arg.contains("=")) {
                    // Name and value split at the first '=', so "-key=a=b" stores key -> "a=b".
                    String name = arg.substring(startLength, arg.indexOf('='));
                    String value = arg.substring(arg.indexOf('=') + 1);
                    if (log.isDebugEnabled()) {
                        if (isSecretArgument(name)) {
                            log.debug("Setting argument name='" + name + "' value='******"
                                    + "' from argument text ******");
                        } else {
                            log.debug(
                                    "Setting argument name='" + name + "' value='" + value + "'"
                                            + " from argument text " + arg);
                        }
                    }

                    // Strip surrounding quotes from string (if present)
                    if (value.length() > 1 && ((value.startsWith("'") && value.endsWith("'"))
                            || (value.startsWith("\"") && value.endsWith("\"")))) {
                        // Only a matching pair of quotes is removed: "'a b'" becomes a b, "''"
                        // becomes an empty value, and "'abc" keeps its quote.
                        value = value.substring(1, value.length() - 1);
                    }

                    // Names are compared as given, so "-dbuser" and "-DBUSER" count as two
                    // different arguments.
                    if (argumentMap.containsKey(name)) {
                        throw new IllegalArgumentException("Duplicate argument " + name);
                    }
                    argumentMap.put(name, value);
                } else {
                    String name = arg.substring(startLength);
                    log.debug("Setting switch name='" + name + "'");
                    switchSet.add(name);
                }
            }
        }
    }

    // Arguments whose values must not be written to the log
    private static boolean isSecretArgument(String name) {
        // Matching ignores case, so -DBPASS=... is masked just like -dbpass=....
        return DBPASS_ARG_NAME.equalsIgnoreCase(name)
                || DBADMINPASS_ARG_NAME.equalsIgnoreCase(name)
                || HUB_PASS_ARG_NAME.equalsIgnoreCase(name)
                || PASSWORD_RESET_ARG_NAME.equalsIgnoreCase(name)
                || GSE_PASSWORD_ARG_NAME.equalsIgnoreCase(name)
                || HUB_TOKEN_ARG_NAME.equalsIgnoreCase(name)
                || ENCRYPT_KEY_ARG_NAME.equalsIgnoreCase(name)
                || OLD_ENCRYPT_KEY_ARG_NAME.equalsIgnoreCase(name);
    }

    /**
     * Fills the WebLogic domain, WLST directory, admin server and admin URL arguments with
     * platform defaults from WeblogicEnv, only where no value is present. A key mapped to an empty
     * string counts as present and is left alone.
     */
    public static void setNoUIDefaults(boolean windowsOS, HashMap<String, String> argumentMap,
            HashSet<String> switchSet) {
        // Defaults
        WeblogicEnv weblogic = new WeblogicEnv(windowsOS);

        if (argumentMap.get(WLDOMAIN_ARG_NAME) == null) {
            argumentMap.put(WLDOMAIN_ARG_NAME, weblogic.getDefaultWeblogicDomain());
        }
        if (argumentMap.get(WLST_DIR_ARG_NAME) == null) {
            argumentMap.put(WLST_DIR_ARG_NAME, weblogic.getDefaultWeblogicWLSTDir());
        }
        if (argumentMap.get(WL_ADMIN_ARG_NAME) == null) {
            argumentMap.put(WL_ADMIN_ARG_NAME, weblogic.getDefaultAdminServer());
        }
        if (argumentMap.get(WL_ADMIN_URL_ARG_NAME) == null) {
            argumentMap.put(WL_ADMIN_URL_ARG_NAME, weblogic.getDefaultAdminServerURL());
        }
    }

    /**
     * " QUIT " matches after trimming and lowercasing; the match prints a message and ends the JVM
     * with status 0, so nothing after the call runs.
     */
    public static void exitOnArgument(String arg) {
        if ((arg != null) && (EXIT_PROMPT.equals(arg.trim().toLowerCase()))) {
            System.out.println("Exiting installer...");
            // Exit
            System.exit(0);
        }
    }

    /**
     * Resolves against the working directory, e.g. user.dir /opt/hub/bin and name sales give
     * /opt/hub/bin/../deploy/sales; getAbsolutePath does not collapse the "..".
     */
    public static String getDefaultDeploymentDir(String deployName) {
        if (isBlank(deployName)) {
            throw new IllegalArgumentException("Deployment name must be provided");
        }
        // The name is not normalised or checked here, so it should already be a valid deployment
        // name.
        return new File(System.getProperty("user.dir") + "/../deploy/" + deployName)
                .getAbsolutePath();
    }

    /**
     * Same working-directory rule as getDefaultDeploymentDir, one level up then into templates.
     */
    public static String getDefaultTemplatesDir() {
        return new File(System.getProperty("user.dir") + "/../templates").getAbsolutePath();
    }

    /**
     * Java 7 or later: "1.7" and "1.8.0_202" (old scheme) and "11" or "17.0.15" (feature release
     * first) are true, "1.6" is false. A part that is not a number is logged and gives false.
     */
    public static boolean validateJavaVersion(String version) {
        try {
            if (version == null) {
                return false;
            }
            // "1.8.0_202" splits into 1, 8 and 0_202; the major part is 1, so the second part 8 is
            // compared against 7 and the third part is never parsed. For "17.0.15" the major part
            // alone decides.
            String[] versions = version.split("\\.");
            int major = Integer.parseInt(versions[0]);
            // The second part is read only when the major part is 1, so a single-part version such
            // as "11" never needs one.
            return major > 1 || (major == 1 && Integer.parseInt(versions[1]) >= 7);
        } catch (NumberFormatException e) {
            log.error("Could not parse java version " + version, e);
            return false;
        }
    }

    /**
     * Appends the deployment database to the given host text, e.g. "db1:3306" and sales give
     * "db1:3306/" + getMySQLDeploymentDatabase("sales"); no JDBC prefix is added.
     */
    public static String getMySQLSchemaURL(String dbUrl, String deployName) {
        return dbUrl + '/' + StorageUtil.getMySQLDeploymentDatabase(deployName);
    }

    /**
     * For Oracle the connection string already identifies the schema and is returned as given; for
     * MySQL the deployment database is appended. Unlike getConnectionFactory, the deployment name
     * is not normalised or validated here.
     */
    public static String getSchemaURL(HubExecCommand cmd) throws HubRuntimeException {
        String deployName = cmd.getArgument(DEPLOYNAME_ARG_NAME);
        String dbUrl = cmd.getArgument(DBCONN_ARG_NAME);
        String dbType = cmd.getArgument(DBTYPE_ARG_NAME);

        if (isBlank(dbType)) {
            dbType = DBTYPE_ARG_VAL_MYSQL;
        }
        switch (dbType.toLowerCase()) {
        case HubExecUtil.DBTYPE_ARG_VAL_ORACLE:
            return dbUrl;
        case HubExecUtil.DBTYPE_ARG_VAL_MYSQL:
            return HubExecUtil.getMySQLSchemaURL(dbUrl, deployName);
        default:
            throw new HubRuntimeException("Unknown database type: " + dbType);
        }
    }

    /**
     * Case-sensitive check of the os.name system property against "Windows".
     */
    public static boolean isWindowsOS() {
        String os = System.getProperty("os.name");
        return os.contains("Windows");
    }

    /**
     * Deletes every file in outDir whose name starts with the deployment name and ends with "war".
     * Files that cannot be deleted are logged as warnings and do not stop the loop; nothing is
     * thrown for them.
     */
    public static void deleteWebapps(String deployName, String outDirPath) {
        if (deployName == null) {
            throw new IllegalArgumentException("deployName cannot be null");
        }
        if (outDirPath == null) {
            throw new IllegalArgumentException("outDir cannot be null");
        }
        File outDir = new File(outDirPath);
        FilenameFilter webAppFilter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // A plain prefix test, so deployment "sales" also matches "sales_admin.war" and
                // "salesforce.war".
                return name.startsWith(deployName) && name.endsWith("war");
            }
        };
        File[] webApps = outDir.listFiles(webAppFilter);
        // listFiles gives null when the path is not a directory or cannot be read, which is
        // treated as nothing to delete.
        if (webApps == null) {
            return;
        }
        for (File toDelete : webApps) {
            if (!toDelete.delete()) {
                log.warn("Error deleting web application " + toDelete.getAbsolutePath());
            }
        }
    }

    /**
     * A blank value passes, meaning no key was given; otherwise the trimmed value needs at least 8
     * characters, e.g. "  abc123  " trims to 6 and throws.
     */
    public static void validateEncryptionKey(String value) throws Exception {
        if (!isBlank(value)) {
            if (value.trim().length() < 8) {
                throw new Exception("Encryption key must be at least 8 characters");
            }
        }
    }

    /**
     * e.g. "sales" gives "opaHub.ds.sales"; the name is used as given, with no trimming or
     * lowercasing.
     */
    public static String getHubDSJndiName(String deployName) {
        if (isBlank(deployName)) {
            throw new IllegalArgumentException(
                    "Cannot get Datasource name for blank or null deployment name");
        }
        return OPA_HUB_DS_PRE + deployName;
    }

    public static String getHubSoapURL(String hubUrl) {
        String newUrl = getHubRootURL(hubUrl);
        newUrl = urlAppend(newUrl, "soap");
        return newUrl;
    }

    public static String getHubRootURL(String hubUrl) {
        String[] suffixes = new String[] {
            "/opa-hub", "/web-determinations/", "/determinations-server/"
        };
        if (hubUrl == null) {
            return null;
        }
        String newUrl = hubUrl.replace('\\', '/');
        // Suffixes are tried in order on the already shortened text; "/opa-hub" matches anywhere,
        // including inside a longer segment such as "/opa-hubtest".
        for (int i = 0; i < suffixes.length; i++) {
            int pos = newUrl.indexOf(suffixes[i]);
            if (pos >= 0) {
                newUrl = newUrl.substring(0, pos);
            }
        }
        // Goes through urlAppend so an input ending in "/" does not get a double slash.
        newUrl = urlAppend(newUrl, "opa-hub");

        // Default to https when no protocol is given
        if (!newUrl.contains("://")) {
            newUrl = "https://" + newUrl;
        }

        return newUrl;

    }

    /**
     * Case-insensitive test for a leading "jdbc:"; null gives false.
     */
    public boolean hasJDBCPrefix(String dbUrl) {
        return ((dbUrl != null) && (dbUrl.toLowerCase().startsWith("jdbc:")));
    }

    /**
     * Only the trailing slash of url is checked; a leading slash on value would still produce
     * "//".
     */
    private static String urlAppend(String url, String value) {
        return url.endsWith("/") ? url + value : url + '/' + value;
    }

    /**
     * Only "paid_test_site" maps to TEST; every other value, listed or unknown, falls through to
     * PRODUCTION. Matching is case-sensitive, and a null argument throws NullPointerException from
     * requireNonNull.
     */
    public static SiteType getSiteTypeFromHMSSiteType(String hmsSiteType) {
        Objects.requireNonNull(hmsSiteType);
        switch (hmsSiteType) {
            case "paid_test_site":
                return SiteType.TEST;
            case "production":
            case "internal_test_site":
            case "unspecified":
            case "pre_clone":
            case "partner_clone":
            case "external_demo_site":
            case "hms_test_site":
            default:
                return SiteType.PRODUCTION;
        }
    }

    /**
     * Unlike the argument-based getDBType overloads, this returns the DBType enum and throws
     * IllegalArgumentException rather than HubRuntimeException for an unknown type; an empty value
     * maps to MYSQL.
     */
    public static DBType getDBType(String dbtype) {
        if (StringUtils.isEmpty(dbtype)) {
            return DBType.MYSQL;
        } else {
            switch (dbtype.toLowerCase()) {
                case "oracle":
                    return DBType.ORACLE;
                case "mysql":
                    return DBType.MYSQL;
                default:
                    throw new IllegalArgumentException("Unknown Database type " + dbtype);
            }
        }
    }
    
    
    /**
     * Appends the whole file to the caller's buffer, so several scripts can be collected into one
     * stream before execution; the buffer is not reset here.
     */
    public static void writeSQLStream(ByteArrayOutputStream baos, File sqlFile) throws IOException { 
        try (FileInputStream is = new FileInputStream(sqlFile)) {
            byte[] schemaBytes = new byte[4096];
            // read returns -1 at end of file, which ends the loop; only the len bytes actually
            // read are copied, so a short final chunk adds no stale bytes.
            for (int len = is.read(schemaBytes); len >= 0; len = is.read(schemaBytes)) {
                baos.write(schemaBytes, 0, len);
            }
        }
        // A newline follows every file so the next appended script starts on its own line, even
        // when this file lacks a final newline.
        baos.write('\n');
    }
}
