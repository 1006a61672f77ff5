/*
 * Deploys built web applications to a WebLogic domain by running a WLST script. The constructor
 * reads arguments into fields and fills the WebLogic locations from WeblogicEnv defaults. exec
 * validates the required values and writes a per-deployment copy of the working directory's WLST
 * properties file with those values laid over it. It then runs the script with the paths to that
 * file and to the deployment directory, and passes the database password only through the script's
 * standard input. The exit code decides success, and printResult reports the outcome from that
 * state.
 */
package com.oracle.determinations.hub.exec.customer;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exec.HubExecCommand;
import com.oracle.determinations.hub.exec.HubExecUtil;
import com.oracle.determinations.hub.exec.WeblogicEnv;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DeployWebappsWLSTCommand extends HubExecCommand {
    private static final Logger log = LogManager.getLogger(DeployWebappsWLSTCommand.class);

    public static final String CMD = "deploy_webapps";
    /**
     * Resolved against the process working directory in exec, so the script must sit beside the
     * properties template there.
     */
    private static final String WLST_SCRIPT = "/opahub_wlst_deploy.py";

    private String deployName;
    private String dbUrl;
    private String dbUser;
    private String dbPassword;
    private String dbType;
    private String target;
    private String wlstDir;
    private String wlDomainDir;
    private String wlAdminUrl;

    private String deployDir;
    private String wlAdminServer;
    private WeblogicEnv weblogic;
    private boolean mysqlNoSSL;

    public DeployWebappsWLSTCommand(Properties properties, Map<String, String> argumentMap,
            Set<String> switchSet) {
        super(properties, argumentMap, switchSet);
        init();
    }

    /**
     * Runs from the constructor, so every field is set before setOutputDir or exec can be called.
     * Explicit arguments win over defaults. If a WebLogic value is still null after both the
     * argument and the default, exec reports it as an error; nothing fails here.
     */
    private void init() {
        weblogic = new WeblogicEnv(isWindowsOS());

        wlstDir = getArgument("wlstdir");
        wlDomainDir = getArgument("wldomain");
        wlAdminUrl = getArgument("wladminurl");
        wlAdminServer = getArgument("wladmin");

        if (wlstDir == null) {
            wlstDir = weblogic.getDefaultWeblogicWLSTDir();
        }
        if (wlDomainDir == null) {
            wlDomainDir = weblogic.getDefaultWeblogicDomain();
        }

        if (wlAdminUrl == null) {
            wlAdminUrl = weblogic.getDefaultAdminServerURL();
        }
        if (wlAdminServer == null) {
            wlAdminServer = weblogic.getDefaultAdminServer();
        }

        deployName = getArgument("name");
        dbUrl = getArgument("dbconn");
        dbUser = getArgument("dbuser");
        dbPassword = getArgument("dbpass");
        target = getArgument("target");
        // The database type is worked out from the whole argument map rather than from a single
        // argument.
        dbType = HubExecUtil.getDBType(getArgumentMap());
        deployDir = getArgument("out");
        mysqlNoSSL = hasSwitch("no-ssl");
    }

    /**
     * Replaces the "out" argument read in init. Because init has already run in the constructor, a
     * caller such as the full install can point the deployment at the directory the build actually
     * used.
     */
    public void setOutputDir(String outputDir) {
        this.deployDir = outputDir;
    }

    @Override
    protected Logger getLog() {
        return log;
    }

    @Override
    public void exec() throws HubRuntimeException {
        log.debug("Install OPA runtime execute");

        // The name is checked before the directory default because the default path is derived
        // from it.
        if (deployName == null) {
            setErrorMessage("deployName must be provided");
            return;
        }
        if (deployDir == null) {
            deployDir = HubExecUtil.getDefaultDeploymentDir(deployName);
        }

        if (dbUrl == null) {
            setErrorMessage("database connection url must be provided");
            return;
        }
        if (dbUser == null) {
            setErrorMessage("database user name must be provided");
            return;
        }
        if (dbPassword == null) {
            setErrorMessage("database password must be provided");
            return;
        }

        if (target == null) {
            setErrorMessage("deployment target must be provided");
            return;
        }

        if (wlstDir == null) {
            setErrorMessage("Weblogic wlst directory must be provided");
            return;
        }
        if (wlDomainDir == null) {
            setErrorMessage("Weblogic domain directory must be provided");
            return;
        }

        if (wlAdminUrl == null) {
            setErrorMessage("Weblogic admin URL must be provided");
            return;
        }
        if (wlAdminServer == null) {
            setErrorMessage("Weblogic admin server name must be provided");
            return;
        }

        printlnAndLogInfo("Deploying web applications using wlst");
        String workingDir = System.getProperty("user.dir");

        // Must run before WLST starts, since the script reads the copied file. A
        // HubRuntimeException from the copy leaves exec directly; the catch below does not turn it
        // into an error message.
        copyWsltProperties(workingDir, deployDir);

        String wlstFileFull = workingDir + WLST_SCRIPT;
        String propertiesFile = new File(deployDir, "opahub_wlst.properties").getAbsolutePath();
        // The script directory is the working directory, the same place the script and the
        // properties template are taken from.
        String[] wlstArgs = new String[]{"-scriptdir=" + System.getProperty("user.dir"),
            "-propfile=" + propertiesFile,
            "-deploydir=" + deployDir};

        // The password is never written to the copied properties file; it reaches the script as
        // the bytes of its standard input, encoded in the platform default charset.
        InputStream wlstStdIn = new ByteArrayInputStream(dbPassword.getBytes());
        try {
            int exitValue = weblogic.executeWLST(wlstFileFull, wlstDir, wlDomainDir, wlstArgs, wlstStdIn);
            // Only an exit code of zero counts as success. Any other code, or an exception while
            // launching, leaves success unset and records an error message.
            setSuccess(exitValue == 0);
            if (!isSuccess()) {
                setErrorMessage("wlst execution did not succeed");
            }
        }
        catch (Exception e) {
            log.error("Error executing deployment wlst script", e);
            setErrorMessage("wlst execution did not succeed: " + e.getMessage());
        }
    }

    @Override
    public void printResult() {
        if (isSuccess()) {
            printlnAndLogInfo("Web applications deployed to " + target);
        }
        else {
            printlnAndLogInfo("There was some problems deploying the web applications");
            if (getErrorMessage() != null) {
                printlnAndLogInfo(getErrorMessage());
            }
        }
    }

    /**
     * Rebuilds the destination from scratch on each run: any old copy is deleted, the template is
     * loaded from the source directory, values from this command overwrite template keys, and the
     * result is stored. Keys whose value here is null keep the template's value.
     */
    private void copyWsltProperties(String sourceDir, String destinationDir) throws HubRuntimeException {
        final File wlstProperties = new File(sourceDir, "opahub_wlst.properties");
        final File destination = new File(destinationDir, "opahub_wlst.properties");

        if (destination.exists()) {
            destination.delete();
        }

        try {
            destination.createNewFile();
        }
        catch (IOException e) {
            throw new HubRuntimeException("Error copying properties file", e);
        }

        try (FileReader reader = new FileReader(wlstProperties);
                FileOutputStream out = new FileOutputStream(destination)) {

            Properties copyProps = new Properties();
            copyProps.load(reader);

            // The template's MySQL connection properties hold a {0} placeholder. It becomes
            // "false" when the no-ssl switch is set and "true" otherwise, so a value "a={0}" is
            // written as "a=false" with -no-ssl.
            copyProps.setProperty("ds.conn.properties.mysql", copyProps.getProperty("ds.conn.properties.mysql")
                    .replace("{0}", mysqlNoSSL ? "false" : "true"));

            copyIfNotNull(copyProps, "admin.url", wlAdminUrl);
            copyIfNotNull(copyProps, "admin.server", wlAdminServer);

            copyIfNotNull(copyProps, "deploy.name", deployName);
            // The data source URL is not the raw dbconn argument but the schema URL built from
            // this command's arguments.
            copyIfNotNull(copyProps, "ds.url", HubExecUtil.getSchemaURL(this));

            copyIfNotNull(copyProps, "ds.user", dbUser);
            copyIfNotNull(copyProps, "ds.dbtype", dbType);

            copyIfNotNull(copyProps, "deploy.target", target);
            copyIfNotNull(copyProps, "wlst.dir", wlstDir);
            copyIfNotNull(copyProps, "domain.dir", wlDomainDir);

            // Properties.store escapes characters outside Latin-1 and writes a timestamp comment
            // line after the given header.
            copyProps.store(out, "Created by InstallOPARuntime");
        }
        catch (IOException e) {
            throw new HubRuntimeException("Error copying properties file", e);
        }
    }

    private static void copyIfNotNull(final Properties copyProps, final String propName, final String propValue) {
        if (propValue != null) {
            copyProps.setProperty(propName, propValue);
        }
        else {
            log.debug("Not copying property " + propName + " because it was null");
        }
    }
}
