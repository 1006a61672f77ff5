/*
 * Switches a hub database between externally managed identities and locally defined users by
 * writing the "externally_managed_identity" config property, and can also create or disable a
 * named hub admin user. init() copies the arguments into fields; it runs after construction and
 * after every argument change. exec() checks the deployment name and connection URL, builds one
 * JDBC strategy, takes the config, user and role DAOs from it, and passes control to the on or off
 * routine. Those routines set success and externalAdminUserDone, and printResult() reads both to
 * choose its banner, so printResult gives the banner only after exec has run.
 */
package com.oracle.determinations.hub.exec;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.AuthenticationEntity;
import com.oracle.determinations.hub.model.User;
import com.oracle.determinations.hub.storage.ConfigPropertyDAO;
import com.oracle.determinations.hub.storage.RoleDAO;
import com.oracle.determinations.hub.storage.StorageLocator;
import com.oracle.determinations.hub.storage.UserDAO;
import com.oracle.determinations.hub.storage.jdbc.JDBCConnectionFactory;
import com.oracle.determinations.hub.storage.jdbc.JDBCStrategy;
import com.oracle.determinations.util.text.StringUtils;

import java.util.Map;
import java.util.Set;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SetExternalAuthCmd extends HubExecCommand implements SettableExecCommand
{
    private static final Logger log = LogManager.getLogger(SetExternalAuthCmd.class);

    /**
     * The command word; the String[] constructor requires it as args[0] and throws otherwise.
     */
    public final static String CMD = "external_auth";

    private String connectionURL;
    private String deployName;
    private boolean externalOff;

    private JDBCConnectionFactory connectionFactory;

    private String externalAdminUserName;
    /**
     * Becomes true only when exec creates the admin user (on path) or disables it (off path); an
     * admin user that already exists leaves it false, so the banner never claims a creation that
     * did not happen.
     */
    private boolean externalAdminUserDone = false;
    private UserDAO userDao = null;
    private ConfigPropertyDAO configDAO = null;
    private RoleDAO roleDao = null;

    public SetExternalAuthCmd(Properties p, Map<String, String> argumentMap, Set<String> switchSet)
    {
        super(p, argumentMap, switchSet);
        connectionFactory = null;
        // Runs after super() so that it reads the arguments the base class has already parsed.
        init();
    }

    public SetExternalAuthCmd(Properties p, String[] args)
            throws HubRuntimeException
    {
        super(p, args);
        connectionFactory = null;
        // the first argument must be the 'external_auth' command
        if (!CMD.equals(args[0]))
        {
            throw new HubRuntimeException("expected " + CMD + " as first argument");
        }
        init();
    }

    @Override
    public void setArgument(ExecArgumentEnum name, String value)
    {
        super.setArgument(name, value);
        // Re-reads every field so exec sees the new value; without this the fields would keep the
        // values captured at construction.
        init();
    }

    @Override
    public void setOrClearArgument(ExecArgumentEnum name, boolean set)
    {
        super.setOrClearArgument(name, set);
        // Same reason as setArgument: the off switch and the other fields are cached, so they must
        // be refreshed.
        init();
    }

    private void init()
    {
        connectionURL = getArgument(ExecArgumentEnum.DBCONN);
        deployName = getArgument(ExecArgumentEnum.NAME);
        // A switch that is only present or absent; when it is absent, exec turns external
        // authentication on.
        externalOff = hasArgument(ExecArgumentEnum.EXTERNAL_OFF_SWITCH);
        externalAdminUserName = getArgument(ExecArgumentEnum.EXTERNAL_ADMIN);
    }

    @Override
    protected Logger getLog()
    {
        return log;
    }

    @Override
    public void exec()
            throws HubRuntimeException
    {
        log.debug("exec called");
        // Each validation failure sets an error message and returns before any database access, so
        // success stays unset.
        if (HubExecUtil.isBlank(deployName))
        {
            setErrorMessage("Deploy name cannot connection must be specified");
            return;
        }
        if (HubExecUtil.isBlank(connectionURL))
        {
            setErrorMessage("Database connection must be specified");
            return;

        }
        // The factory is built from this command's own arguments; the config, user and role DAOs
        // below all share it through one strategy.
        connectionFactory = HubExecUtil.getConnectionFactory(this);
        JDBCStrategy strategy = StorageLocator.createJDBCStrategy(connectionFactory);
        configDAO = strategy.getConfigPropertyDAO();
        userDao = strategy.getUserDAO();
        roleDao = strategy.getRoleDAO();
        if (externalOff)
        {
            // Unlike the on path, this call is not wrapped, so its storage exceptions propagate
            // out of exec.
            turnExternalAuthenticationOff();
        } else
        {
            turnExternalAuthenticationOn();
        }
    }

    /**
     * Each step has its own try block. A failure clearing API access or writing the property stops
     * the command with an error; a failure creating the admin user is only reported.
     */
    private void turnExternalAuthenticationOn()
    {
        // clear API access for all users types except for integration users
        try
        {
            printlnAndLogInfo("\nClearing API access for all non-integration users");
            // Runs before the property write, so if removing the role fails, the identity property
            // is left unchanged.
            roleDao.deleteRoleForUserType("Web Service API", AuthenticationEntity.AUTH_TYPE_USER);

        } catch (HubRuntimeException e)
        {
            log.info("Error setting hub to use external user authentication ", e);
            printlnAndLogInfo("Error setting hub to use external user authentication" + e.getMessage(), true);
            return;
        }
        // clear the change password flag for all users
        try
        {
            log.debug("Making sure change password is unset for all users");
            // The flag reset and the property write share one try block, so a failure in the reset
            // also skips the property insert.
            userDao.setChangePasswordAllUsers(AuthenticationEntity.NO_CHANGE_PASSWORD);
            printlnAndLogInfo("Setting Intelligent Advisor to expect external identities");
            // Writes 1 to mark identities as external; the off path writes 0 to the same key.
            configDAO.insertIntProperty("externally_managed_identity", 1, true);
        } catch (HubRuntimeException e)
        {
            log.info("Error setting hub to user external user authentication ", e);
            printlnAndLogInfo("Error setting hub to user external user authentication" + e.getMessage(), true);
            return;
        }
        // create an external admin user if it doesn't already exist
        if (!StringUtils.isEmpty(externalAdminUserName))
        {
            try
            {
                User externalAdmin = userDao.getUserByName(externalAdminUserName);
                // An existing user is left untouched rather than promoted to admin.
                if (externalAdmin != null)
                {
                    printlnAndLogInfo("User '" + externalAdminUserName + "' already exists, not creating");
                } else
                {
                    printlnAndLogInfo("Creating new admin user '" + externalAdminUserName + "'");
                    // The new user gets only its name and the hub-admin flag.
                    externalAdmin = new User();
                    externalAdmin.setUserName(externalAdminUserName);
                    externalAdmin.setHubAdmin(true);
                    userDao.create(externalAdmin);
                    externalAdminUserDone = true;
                }
            } catch (Exception e)
            {
                externalAdminUserDone = false;
                log.info("Error creating external admin user " + externalAdminUserName, e);
                printlnAndLogInfo("Error creating external admin user " + externalAdminUserName + " " +
                        e.getMessage());
            }
        }
        setSuccess(true);
        return;
    }

    private void turnExternalAuthenticationOff()
        throws HubRuntimeException, HubStorageException
    {
        printlnAndLogInfo("...\nSetting Intelligent Advisor to expect locally defined users");
        // Outside any try block, so a failure here leaves the command without success and no admin
        // user is touched.
        configDAO.insertIntProperty("externally_managed_identity", 0, true);
        if (!StringUtils.isEmpty(externalAdminUserName))
        {
            printlnAndLogInfo("Disabling external Admin user " + externalAdminUserName);
            try
            {
                // Only the id is needed, so the user is held as its AuthenticationEntity
                // supertype.
                AuthenticationEntity externalAdmin = userDao.getUserByName(externalAdminUserName);
                if (externalAdmin != null)
                {
                    // The user is disabled rather than deleted.
                    userDao.changeUserStatus(externalAdmin.getId(), AuthenticationEntity.STATUS_DISABLED);
                    externalAdminUserDone = true;
                }
                else
                {
                    // A missing user is only reported; the command still ends with success.
                    printlnAndLogInfo("Could not find user " + externalAdminUserName);
                }
            } catch (Exception e)
            {
                externalAdminUserDone = false;
                log.info("Error creating external admin user " + externalAdminUserName, e);
                printlnAndLogInfo("Error creating external admin user " + externalAdminUserName + " " +
                        e.getMessage());
            }
        }
        setSuccess(true);
    }

    @Override
    public void printResult()
    {
        if (isSuccess())
        {
            printlnAndLogInfo("======================================================================");
            // The banner follows the switch: local authentication when off, external identities
            // otherwise.
            if (externalOff)
                printlnAndLogInfo("  Intelligent Advisor Hub now using local (database) authentication");
            else
            {
                printlnAndLogInfo("  Intelligent Advisor Hub now expecting externally managed users");
                // The creation line appears only when the on path actually created a new user.
                if (externalAdminUserDone)
                    printlnAndLogInfo("\n  External Admin User '" + externalAdminUserName + "' created");
            }
            printlnAndLogInfo("\n  You should restart the Intelligent Advisor web applications for this to take effect");
            printlnAndLogInfo("======================================================================");
        }
        else
            super.printResult();
    }

    /**
     * Static, so usage can be printed without building a command.
     */
    public static void printHelp()
    {
        System.out.println("Set External Authentication:");
        System.out.println("external_auth -name=<deployment name> " +
                "-dbtype=[mysql|oracle] -dbconn=<database url>  -dbuser=<dbuser> -dbpass=<dbpass> " +
                "[-external-admin=<external admin username>] [-external-off]");
    }
}
