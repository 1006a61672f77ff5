/*
 * Manages data service records in the hub database from the command line, dispatching on the
 * second argument to insert, update or delete. exec checks the arguments, gets the shared encoder,
 * builds a JDBC strategy and a memcached client, then passes them to one of the three private
 * operations. Each operation validates its input and encodes any password or shared secret before
 * it writes. After a write it sends a metadata-change message through memcached when that is
 * enabled and waits for it. Any HubRuntimeException becomes the command's error message, and the
 * memcached client is shut down on every path once it has been created.
 */
package com.oracle.determinations.hub.exec.cloud;

import com.oracle.determinations.hub.encoding.DecodingEncoder;
import com.oracle.determinations.hub.encoding.EncoderFactory;
import com.oracle.determinations.hub.encoding.HubEncodingException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exec.HubExecCommand;
import com.oracle.determinations.hub.exec.HubExecUtil;
import com.oracle.determinations.hub.model.DataService;
import com.oracle.determinations.hub.model.DataServiceType;
import com.oracle.determinations.hub.model.HubCollection;
import com.oracle.determinations.hub.model.WSSecurityUseType;
import com.oracle.determinations.hub.service.DataServiceService;
import com.oracle.determinations.hub.storage.ConfigPropertyDAO;
import com.oracle.determinations.hub.storage.DataServiceDAO;
import com.oracle.determinations.hub.storage.HubCollectionDAO;
import com.oracle.determinations.hub.storage.MemcachedDAO;
import com.oracle.determinations.hub.storage.StorageLocator;
import com.oracle.determinations.hub.storage.jdbc.JDBCConnectionFactory;
import com.oracle.determinations.hub.storage.jdbc.JDBCStrategy;
import com.oracle.determinations.hub.util.WebUtil;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Data service command for managing DataService records on the hub database.
 * Supports inserting, updating and deleting a data service.
 */
public class DataServiceCmd extends HubExecCommand {

    /**
     * Returned by getLog for the superclass, and used directly for this command's debug, warning
     * and error output.
     */
    private static final Logger log = LogManager.getLogger(DataServiceCmd.class);

    /**
     * Value of the -dbconn argument; exec refuses to run when it is absent.
     */
    private final String connectionURL;
    /**
     * Name of the collection a newly inserted service is linked to; if no collection has this
     * name, the new service is linked to all collections instead.
     */
    private static final String DEFAULT_COLLECTION_NAME = "Default Collection";
    private static final String CMD_DELETE = "delete";    //Delete the DataService with the given type
    private static final String CMD_UPDATE = "update";    //Update the DataService with the given type
    private static final String CMD_INSERT = "insert";    //Insert a new DataService

    /**
     * Must equal args[0], otherwise exec sets an error and does nothing.
     */
    public static final String CMD = "dataservice";

    /**
     * Holds args[1] once the database setup has succeeded; the catch block in exec puts it in the
     * error message, so it reads null if the failure happens before it is assigned.
     */
    private String command;

    /**
     * Set at the start of exec, so insertService and updateService can only encode secrets after
     * exec has run.
     */
    private DecodingEncoder encoder;

    /**
     * Set by the actual-delete-dataservice switch; it chooses between removing the row and marking
     * it disabled in deleteService.
     */
    private final boolean actualDelete;

    /**
     * Gives the superclass this class's logger.
     */
    protected Logger getLog() {

        return log;
    }

    /**
     * Constructs the command from program properties and command line arguments.
     *
     * @param p    program properties.
     * @param args command line arguments.
     *
     * @throws HubRuntimeException
     */
    public DataServiceCmd(Properties p, String[] args)
        throws HubRuntimeException {

        // Argument parsing happens in the superclass, so getArgument and hasSwitch can be called
        // right after this.
        super(p, args);

        // Only stored here; the check for a missing value is done in exec, so constructing the
        // command never fails for that reason.
        connectionURL = getArgument("dbconn");
        actualDelete = hasSwitch("actual-delete-dataservice");
    }

    /**
     * Executes the command.
     *
     * @throws HubRuntimeException
     */
    public void exec()
        throws HubRuntimeException {

        // Thrown rather than set as an error message, so it is not caught by the handler further
        // down in exec.
        if (connectionURL == null) {
            throw new HubRuntimeException("Database connection must be specified");
        }
        try {
            // Fetched before the argument checks, so an encoder failure is reported even for a
            // badly formed command.
            encoder = EncoderFactory.getDefaultDecodingEncoder();
        } catch (HubEncodingException hee) {
            throw new HubRuntimeException("Error getting encoder", hee);
        }

        String[] args = getArgs();


        //Ensure first arg is dataservice
        if (!CMD.equals(args[0])) {
            // Returning without setSuccess leaves the command marked as failed, with this message
            // as the reason.
            setErrorMessage("expected dataservice as first argument");
            return;
        }

        // At least two arguments are needed because args[1] names the operation.
        if (args.length < 2) {
            setErrorMessage("Expected insert, update or delete as second argument");
            return;
        }


        //command is the second argument. After checking for dataservice.
        MemcachedDAO memcachedDAO = null;
        // The strategy and the memcached DAO created here are shared by whichever operation runs;
        // they are not created again for each one.
        try {
            JDBCConnectionFactory connFactory = HubExecUtil.getConnectionFactory(this);
            JDBCStrategy strategy = StorageLocator.createJDBCStrategy(connFactory);
            ConfigPropertyDAO configPropertyDAO = strategy.getConfigPropertyDAO();
            // Assigned inside the try so that the finally block can shut it down; it stays null if
            // building the connection factory or strategy throws.
            memcachedDAO = HubExecUtil.getMemcached(configPropertyDAO);
            // Assigned after the database setup, so a failure while connecting leaves command null
            // in the error message.
            command = args[1];

            log.debug("DataServiceCmd exec. command=" + command);

            if (command.equals(CMD_INSERT)) {
                String serviceName = getArgument("serviceName");
                DataServiceType type = DataServiceType.fromString(getArgument("type"));
                String url = getArgument("url");
                String cxSiteName = getArgument("cxSiteName");
                String dsUser = getArgument("dsuser");
                String dspass = getArgument("dspass");
                String rsharedsecret = getArgument("sharedsecret");
                // Only the exact lowercase string "true" turns the trust store on; "TRUE", "yes"
                // or a missing argument all give false.
                boolean useTrustStore = "true".equals(getArgument("usetruststore"));
                String sslPrivateKey = getArgument("sslprivatekey");

                // Every argument is read here but checked in insertService, which reports the
                // first field that is missing.
                insertService(serviceName, type, url, cxSiteName, dsUser, dspass,
                    rsharedsecret, useTrustStore, sslPrivateKey, strategy, memcachedDAO);
            } else if (command.equals(CMD_UPDATE)) {
                DataServiceType type = DataServiceType.fromString(getArgument("type"));
                String serviceName = getArgument("serviceName"); //type wont change, so only require serviceName and/or url
                String url = getArgument("url");
                String cxSiteName = getArgument("cxSiteName");
                String dsUser = getArgument("dsuser");
                String dspass = getArgument("dspass");
                String rsharedsecret = getArgument("sharedsecret");
                boolean useTrustStore = "true".equals(getArgument("usetruststore"));
                String sslPrivateKey = getArgument("sslprivatekey");

                // An update needs a type plus a name or URL; the other arguments are optional, and
                // updateService decides how a missing one is treated.
                updateService(type, serviceName, url, cxSiteName, dsUser, dspass, rsharedsecret, useTrustStore, sslPrivateKey, strategy, memcachedDAO);
            } else if (command.equals(CMD_DELETE)) {
                // Only the type is read; the actual-delete-dataservice switch was already captured
                // in the constructor.
                DataServiceType type = DataServiceType.fromString(getArgument("type"));
                deleteService(type, strategy, memcachedDAO);
            } else {
                // Thrown inside the try, so it is caught just below and becomes the error message
                // together with the unknown command name.
                throw new HubRuntimeException("Expected insert, update or delete as second argument");
            }

            // Reached only if the chosen operation returned without throwing; a memcached
            // notification failure is logged there and does not stop this line.
            setSuccess(true);

        } catch (HubRuntimeException hre) {
            // Only HubRuntimeException is caught; any other exception leaves exec, but the finally
            // block still shuts memcached down.
            log.error("Error executing data service command " + command, hre);
            setErrorMessage("Error executing data service command " + command + ". " + hre.getMessage());
        } finally {
            if (memcachedDAO != null) {
                // Closes the client made in the try for this single run, so it must not be used
                // after exec returns.
                memcachedDAO.shutdown();
            }
        }
    }

    /**
     * Adds a correctly formatted DataService to the service cloud database.
     *
     * @param serviceName
     * @param serviceType
     * @param serviceURL
     * @param cxSiteName
     * @param serviceUser
     * @param servicePassword
     * @param rnSharedSecret
     * @param strategy
     * @param memcachedDAO
     *
     * @throws HubRuntimeException
     */
    private void insertService(String serviceName, DataServiceType serviceType, String serviceURL, String cxSiteName, String serviceUser,
                               String servicePassword, String rnSharedSecret, boolean useTrustStore, String sslPrivateKey, JDBCStrategy strategy, MemcachedDAO memcachedDAO)
        throws HubRuntimeException {
        // encodedPassword and encodedRNSharedSecret hold encoded user input; encodedSharedSecret
        // is filled only when a secret has to be generated for a new record.
        String encodedPassword = null;
        String encodedSharedSecret = null;
        String encodedRNSharedSecret = null;

        // The checks run in this order and stop at the first failure, so with both serviceName and
        // url missing only serviceName is reported.
        if (HubExecUtil.isBlank(serviceName)) {
            throw new HubRuntimeException("serviceName must be specified.");
        } else if (serviceType == null) {
            throw new HubRuntimeException("serviceType must be specified.");
        } else if (HubExecUtil.isBlank(serviceURL)) {
            throw new HubRuntimeException("url must be specified.");
        } else if (HubExecUtil.isBlank(cxSiteName)) {
            throw new HubRuntimeException("cxSiteName must be specified.");
        }


        // User and password must be given together or not at all; for example a -dsuser value with
        // no -dspass throws, and neither one passes.
        if (HubExecUtil.isBlank(servicePassword)) {
            if (!HubExecUtil.isBlank(serviceUser)) {
                throw new HubRuntimeException("servicePassword must be specified if serviceUser is provided");
            }
        } else {
            if (HubExecUtil.isBlank(serviceUser)) {
                throw new HubRuntimeException("serviceUser must be specified if servicePassword is provided");
            }
            try {
                // Encoded only after the pairing check, so a lone password is rejected before any
                // encoding happens.
                encodedPassword = encoder.encodeToString(servicePassword);
            } catch (HubEncodingException hee) {
                throw new HubRuntimeException("error encoding service password");
            }
        }


        // A missing secret is not an error: a new record gets a generated secret later on, while
        // reviving a disabled record keeps the secret it already has.
        if (HubExecUtil.isBlank(rnSharedSecret)) {
            log.warn("Shared secret was not provided");
        } else {
            try {
                encodedRNSharedSecret = encoder.encodeToString(rnSharedSecret);
            } catch (HubEncodingException hee) {
                throw new HubRuntimeException("error encoding shared secret");
            }
        }

        //check for xss strings
        try {
            // The three text checks run after encoding, so a value rejected here still stops the
            // insert before any database access.
            WebUtil.checkTextForXSS(serviceName);
        } catch (HubRuntimeException hre) {
            throw new HubRuntimeException("characters not allowed in service name were found", hre);
        }

        try {
            WebUtil.checkTextForXSS(serviceURL);
        } catch (HubRuntimeException hre) {
            throw new HubRuntimeException("characters not allowed in serviceURL were found", hre);
        }

        try {
            WebUtil.checkTextForXSS(cxSiteName);
        } catch (HubRuntimeException hre) {
            throw new HubRuntimeException("characters not allowed in cxSiteName were found", hre);
        }


        // All database access in the insert goes through this DAO and the collection DAO taken
        // from the same strategy.
        DataServiceDAO ds = strategy.getDataServiceDAO();

        // The lookup always uses the RIGHT_NOW type, whatever serviceType was given; the result
        // decides whether a new row is created or an old one is reused.
        DataService dsApp = ds.getByType(DataServiceType.RIGHT_NOW, true);
        if (dsApp != null) {

            //An enabled existing service blocks the insert; a disabled one is updated in place

            if (dsApp.isEnabled()) {
                //already exists..
                throw new HubRuntimeException("RightNow Data Service already exists, cannot insert");
            } else {
                // A record disabled earlier (for example by a delete without
                // actual-delete-dataservice) is reused under its old id; the description is passed
                // as null, and the collection links are left as they were.
                ds.updateServiceDetails(dsApp.getId(), serviceName, null, serviceURL, cxSiteName, useTrustStore, sslPrivateKey);

                // The stored password and secret are replaced only when new ones were given;
                // otherwise the old values stay.
                if (encodedPassword != null) {
                    ds.updatePassword(dsApp.getId(), encodedPassword);
                }
                if (encodedRNSharedSecret != null) {
                    ds.updateRNSharedSecret(dsApp.getId(), encodedRNSharedSecret);
                }

                // As in the new-record branch, a blank user falls back to OPA_Client, so the
                // stored user is always written.
                if (HubExecUtil.isBlank(serviceUser)) {
                    log.info("User default user for OPA RN Connection");
                    serviceUser = "OPA_Client";
                }
                ds.updateServiceUser(dsApp.getId(), serviceUser);
            }

        } else {

            // Needed only for a new record, because the record has to be linked to collections
            // after it is created.
            HubCollectionDAO hubCollDAO = strategy.getHubCollectionDAO();

            // A blank user becomes the fixed default OPA_Client; for a new record a password can
            // be stored only when an explicit user was given, because of the pairing check above.
            if (HubExecUtil.isBlank(serviceUser)) {
                log.info("User default user for OPA RN Connection");
                serviceUser = "OPA_Client";
            } else {
                log.info("User is explicitly set");
            }


            //Get the Default Collection

            HubCollection defaultCollection = hubCollDAO.getCollectionByName(DEFAULT_COLLECTION_NAME);

            // Holds collection names, not ids; setCollectionsForDataServiceId takes the names
            // together with the new record's id.
            Set<String> collectionSet;
            if (defaultCollection != null) {
                // When the default collection exists, the new service gets exactly one link.
                collectionSet = Collections.singleton(defaultCollection.getName());
            } else {

                //Use all collections
                List<HubCollection> hcs = hubCollDAO.getAllCollections(true);
                // Used only when no default collection exists; every collection returned is
                // linked, and with none returned the set is empty, so the service gets no links.
                collectionSet = new HashSet<>(hcs.size());
                for (HubCollection hc : hcs) {
                    collectionSet.add(hc.getName());
                }
            }


            //Create new DataService
            DataService dataService = new DataService(serviceName, serviceType, null, serviceUser, serviceURL, cxSiteName, null, null, null, WSSecurityUseType.NONE, false, DataService.STATUS_ENABLED, null, useTrustStore, sslPrivateKey);
            // This may be null, in which case the record is created without a password.
            dataService.setEncodedPassword(encodedPassword);

            // A secret from the user is stored with the RN setter; a generated one below uses
            // setEncodedSharedSecret, so the two end up in different fields.
            if (encodedRNSharedSecret != null) {
                dataService.setEncodedRNSharedSecret(encodedRNSharedSecret);
            } else {
                //No shared secret supplied, so generate one
                try {
                    // Generated and encoded here, so every new record gets some secret even when
                    // none was given.
                    encodedSharedSecret = encoder.encodeToString(DataServiceService.generateSharedSecret());
                } catch (HubEncodingException hee) {
                    // This message mentions a password, but the value that failed to encode is the
                    // generated shared secret.
                    throw new HubRuntimeException("error encoding password");
                }

                dataService.setEncodedSharedSecret(encodedSharedSecret);
            }

            // The record must be created first, because the collection links need the id that
            // create returns.
            int id = ds.create(dataService);
            hubCollDAO.setCollectionsForDataServiceId(id, collectionSet);
        }


        //send memcached notification message if using memcached.
        if (memcachedDAO.isEnabled()) {
            // The message is sent asynchronously, but get below blocks, so the command returns
            // only after the send has finished or failed.
            Future<Boolean> b = memcachedDAO.sendDataServiceMetaChangeMessageAsync();

            try {
                // get is called with no timeout, so a send that never completes makes the insert
                // wait indefinitely.
                b.get();
            } catch (InterruptedException ie) {
                // Notification failures are only logged; the rows written above stay, and exec
                // still reports success.
                log.error("Unable to notify clients of data service metadata updates using memcached - timeout", ie);
            } catch (ExecutionException ee) {
                log.error("Unable to notify clients of data service metadata updates using memcached - " + ee.getMessage(), ee);
            }
        }
    }

    /**
     * Delete the data from the data services table.
     *
     * @param serviceType
     * @param strategy
     * @param memcachedDAO
     *
     * @throws HubRuntimeException
     */
    private void deleteService(DataServiceType serviceType, JDBCStrategy strategy, MemcachedDAO memcachedDAO)
        throws HubRuntimeException {


        // Checked here because DataServiceType.fromString in exec can return null for a missing or
        // unknown type.
        if (serviceType == null) {
            throw new HubRuntimeException("Service type must be specified.");
        }

        DataServiceDAO ds = strategy.getDataServiceDAO();
        // This uses the one-argument lookup, unlike the lookup in insertService, and finds the
        // record to remove by its type alone.
        DataService dataService = ds.getByType(serviceType);
        // When no record matches, a message is printed and nothing is thrown, so the command still
        // succeeds.
        if (dataService != null) {
            // With the switch the row is removed; without it the record is only marked disabled,
            // and an insert of a RIGHT_NOW service can later reuse it.
            if (actualDelete) {
                //true delete not soft delete
                ds.deleteService(dataService.getId());
            } else {
                // The soft delete changes only the status, so name, URL and secrets stay in the
                // row.
                ds.updateStatus(dataService.getId(), DataService.STATUS_DISABLED);
            }

            // Sent for both the hard and the soft delete, so clients see the service go away in
            // either case.
            if (memcachedDAO.isEnabled()) {
                try {
                    Future<Boolean> b = memcachedDAO.sendDataServiceMetaChangeMessageAsync();
                    b.get();
                } catch (Exception e) {
                    log.error("Unable to notify clients of data service metadata updates using memcached", e);
                }
            }
            // The same message is printed for the hard and the soft delete.
            System.out.println("Data Service '" + dataService.getName() + "' deleted");
        } else {
            // Printed to standard output, not logged; with no record found the command ends as a
            // success.
            System.out.println("No data service exists to be deleted");
        }
    }

    /**
     * Updates the details in the data service table.
     * The name and url of the data service can be changed.
     *
     * @param serviceType
     * @param serviceName
     * @param serviceURL
     * @param cxSiteName
     * @param serviceUser
     * @param servicePassword
     * @param rnSharedSecret
     * @param useTrustStore
     * @param sslPrivateKey
     * @param strategy
     * @param memcachedDAO
     *
     * @throws HubRuntimeException
     */
    private void updateService(DataServiceType serviceType, String serviceName, String serviceURL, String cxSiteName,
                               String serviceUser, String servicePassword, String rnSharedSecret, boolean useTrustStore, String sslPrivateKey,
                               JDBCStrategy strategy, MemcachedDAO memcachedDAO)
        throws HubRuntimeException {
        // These stay null unless the argument gives a usable value; the null ones are later
        // replaced by the stored value.
        String newServiceName = null;
        String newServiceURL = null;
        String newCxSiteName = null;
        String encodedPassword = null;
        String encodedRNSharedSecret = null;

        // Only null is replaced, so an empty -dsuser is kept as it is; and because
        // updateServiceUser always runs, leaving out -dsuser resets the stored user to OPA_Client.
        if (serviceUser == null) {
            //Use the default user if none is specified
            serviceUser = "OPA_Client";
        }

        // The text checks run before the type check, so text that is not allowed is reported even
        // when the type is also missing.
        try {
            WebUtil.checkTextForXSS(serviceName);
        } catch (HubRuntimeException hre) {
            throw new HubRuntimeException("characters not allowed in service name were found", hre);
        }

        try {
            WebUtil.checkTextForXSS(serviceURL);
        } catch (HubRuntimeException hre) {
            throw new HubRuntimeException("characters not allowed in serviceURL were found", hre);
        }

        try {
            WebUtil.checkTextForXSS(cxSiteName);
        } catch (HubRuntimeException hre) {
            throw new HubRuntimeException("characters not allowed in cxSiteName were found", hre);
        }

        // Checked here because DataServiceType.fromString in exec can return null for a missing or
        // unknown type.
        if (serviceType == null)
        {
            throw new HubRuntimeException("Service type must be specified.");
        }
        // A null value means the argument was not given, and the stored value is kept.
        if (null != serviceName) {
            // The trimmed value must be longer than one character: "x" and " y " are both ignored,
            // while "ab" is accepted.
            if (serviceName.trim().length() > 1) {
                newServiceName = serviceName;
            }
        }


        // The URL uses the same rule as the name: its trimmed length must be more than one.
        if (null != serviceURL) {
            if (serviceURL.trim().length() > 1) {
                newServiceURL = serviceURL;
            }
        }

        // cxSiteName follows the same rule but does not count as an update by itself; see the
        // check below.
        if (null != cxSiteName)
        {
            if (cxSiteName.trim().length() > 1) {
                newCxSiteName = cxSiteName;
            }
        }

        // At least a name or a URL is required; for example, an update that gives only cxSiteName
        // is rejected here.
        if (newServiceName == null && newServiceURL == null) {
            throw new HubRuntimeException("Either serviceName or serviceURL must be specified.");
        }

        // A blank password keeps the stored one; unlike insert, there is no check that a user
        // comes with it.
        if (!HubExecUtil.isBlank(servicePassword)) {
            try {
                encodedPassword = encoder.encodeToString(servicePassword);
            } catch (HubEncodingException hee) {
                throw new HubRuntimeException("error encoding service password");
            }
        }

        // A blank secret keeps the stored one, and no secret is generated on update.
        if (!HubExecUtil.isBlank(rnSharedSecret)) {
            try {
                encodedRNSharedSecret = encoder.encodeToString(rnSharedSecret);
            } catch (HubEncodingException hee) {
                throw new HubRuntimeException("error encoding rn shared secret");
            }
        }

        DataServiceDAO ds = strategy.getDataServiceDAO();
        // The record is looked up by the type given, and the type itself is never changed.
        DataService dataService = ds.getByType(serviceType);

        if (dataService != null) {
            //NB only do the update for supplied arguments (Either serviceName and/or serviceURL)
            newServiceName = newServiceName != null ? newServiceName : dataService.getName();
            // Any field not given falls back to the stored value, so an update giving only a name
            // keeps the old URL and site name.
            newServiceURL = newServiceURL != null ? newServiceURL : dataService.getUrl();
            newCxSiteName = newCxSiteName != null ? newCxSiteName : dataService.getCxSiteName();
            // useTrustStore and sslPrivateKey are always written, so leaving out -usetruststore
            // stores false and a missing key stores null.
            ds.updateServiceDetails(dataService.getId(), newServiceName, null /* description*/, newServiceURL, newCxSiteName, useTrustStore, sslPrivateKey);

            // The user is written on every update and is never left as it was.
            ds.updateServiceUser(dataService.getId(), serviceUser);

            //password and shared secret handled here
            if (encodedPassword != null) {
                // Written separately from the details, only when a new password was given.
                ds.updatePassword(dataService.getId(), encodedPassword);
            }
            if (encodedRNSharedSecret != null) {
                // Updates the RN shared secret field, not the generated secret that insert stores
                // through setEncodedSharedSecret.
                ds.updateRNSharedSecret(dataService.getId(), encodedRNSharedSecret);
            }

            // Sent only after all the writes, so clients reload the metadata after it has changed.
            if (memcachedDAO.isEnabled()) {
                Future<Boolean> b = memcachedDAO.sendDataServiceMetaChangeMessageAsync();
                try {
                    b.get();
                } catch (Exception e) {
                    // Any exception from sending or waiting is logged only; the update still
                    // counts as done.
                    log.error("Unable to notify clients of data service metadata updates using memcached - " + e.getMessage(), e);
                }
            }
            // Shows the name the record has after the update, which is either the new name or the
            // stored one.
            System.out.println("Data Service '" + newServiceName + "' updated");
        } else {
            // Unlike delete, an update with no matching record is an error.
            throw new HubRuntimeException("No data service exists to be updated");
        }
    }

    /**
     * Prints help for the command.
     */
    public static void printHelp() {
        // Static, so the usage text can be printed without building a command.
        System.out.println("Data Service Commands:");
        System.out.println("dataservice insert -dbtype=[mysql|oracle] -dbconn=<database url> -dbuser=<database user> -dbpass=<database password> -name=<deployName> -type=<type> -serviceName=<service name> -url=<service url> -usetruststore=[true|false]");
        System.out.println("dataservice update -dbtype=[mysql|oracle] -dbconn=<database url> -dbuser=<database user> -dbpass=<database password> -name=<deployName> -type=<type> [-serviceName=<service name>] [-url=<service url>] -usetruststore=[true|false]");
        System.out.println("dataservice delete -dbtype=[mysql|oracle] -dbconn=<database url> -dbuser=<database user> -dbpass=<database password> -name=<deployName> -type=<type>");
    }
}
