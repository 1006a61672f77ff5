/*
 * Re-encodes the hub database's encoded data from an old key to a new one. exec validates the
 * arguments, finds or creates the application salt, and builds old and new decoding encoders. It
 * has the data service DAO update the user data, then has a KeyEncryptionUpdater update the key
 * entries with the same pair; the force-encryption-key switch is passed to both. updateResult
 * keeps the DAO's outcome so that printResult can say whether keys were updated or data was
 * cleared.
 */
package com.oracle.determinations.hub.exec;

import com.oracle.determinations.hub.encoding.DecodingEncoder;
import com.oracle.determinations.hub.encoding.EncoderFactory;
import com.oracle.determinations.hub.encoding.HubEncodingException;
import com.oracle.determinations.hub.encoding.HubIncorrectKeyEncodingException;
import com.oracle.determinations.hub.model.Property;
import com.oracle.determinations.hub.storage.ConfigPropertyDAO;
import com.oracle.determinations.hub.storage.DataServiceDAO;
import com.oracle.determinations.hub.storage.KeyDAO;
import com.oracle.determinations.hub.storage.StorageLocator;
import com.oracle.determinations.hub.storage.jdbc.JDBCConnectionFactory;
import com.oracle.determinations.hub.storage.jdbc.JDBCStrategy;

import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Updates the encryption key of the encoded data in the database. The command
 * fails with an error message if the old key doesn't match the database.
 */
public class UpdateEncodingKeyCommand extends HubExecCommand {
	public static final String CMD = "update_encodingkey";

	private static final Logger log = LogManager.getLogger(UpdateEncodingKeyCommand.class);

	private String deployName;
	private String connectionURL;
	private String newKey;
	private String oldKey;
	/**
	 * Read from the force-encryption-key switch; unlike the test command, it doesn't skip any work
	 * but is passed to both update calls.
	 */
	private boolean forceUpdate;

	private byte[] appSalt;
	/**
	 * Holds the return value of updateUserKey; stays 0 if exec never reaches the update.
	 */
	private int updateResult;
	

	public UpdateEncodingKeyCommand(Properties p, String[] args) {
		super(p, args);
		init();
	}

	public UpdateEncodingKeyCommand(Properties p, Map<String,String> argumentMap, Set<String> switchSet) {
		super(p, argumentMap, switchSet);
		init();
	}

	private void init() {
		this.deployName = getArgument("name");
		this.connectionURL = getArgument("dbconn");
		this.oldKey = getArgument("oldkey");
		this.newKey = getArgument("key");
		this.forceUpdate = hasSwitch("force-encryption-key");
	}
	
	public byte[] getAppSalt() {
		return (appSalt == null) ? null : appSalt.clone();
	}
	
	public void setKey(String key) {
		newKey = key;
	}

	@Override
	protected Logger getLog() {
		return log;
	}

	@Override
	public void exec() {
		log.debug("UpdateEncodingKeyCommand exec called");

		if (this.connectionURL == null) {
			this.setErrorMessage("Database connection must specified");
			return;
		}

		if (this.deployName == null) {
			this.setErrorMessage("Deployment name must specified");
			return;
		}

		try {
			deployName = HubExecUtil.normaliseAndCheckDeploymentName(deployName);

			JDBCConnectionFactory factory = HubExecUtil.getConnectionFactory(this);
			JDBCStrategy strategy = StorageLocator.createJDBCStrategy(factory);

			DataServiceDAO dataServiceDAO = strategy.getDataServiceDAO();
			ConfigPropertyDAO configDAO = strategy.getConfigPropertyDAO();
			KeyDAO keyDAO = strategy.getKeyDAO();

			Property appSaltProperty = configDAO.getProperty("app_salt", false);
			// A salt property whose value is null counts as no salt, so a new salt is generated
			// below when a new key is given.
			if (appSaltProperty != null && appSaltProperty.getStringValue() != null) {
				appSalt = EncoderFactory.getDecodedApplicationSalt(appSaltProperty.getStringValue());
				log.debug("application salt found");
			}

			// First key being set: no stored salt, key given, no oldkey. A salt is created and
			// stored, the new encoder is PBE over the key and salt, and the old encoder is the
			// default.
			if (newKey != null && appSalt == null) {
				String newAppSalt = EncoderFactory.getEncodedApplicationSalt();
				configDAO.insertStringProperty("app_salt", newAppSalt, false);
				appSalt = EncoderFactory.getDecodedApplicationSalt(newAppSalt);
			}

			DecodingEncoder newEncoder;
			if (newKey != null) {
				newEncoder = EncoderFactory.getDecodingEncoderPBE(newKey.toCharArray(), appSalt);
				log.debug("Using new encoder key provided");
			} else {
				newEncoder = EncoderFactory.getDefaultDecodingEncoder();
				log.debug("Using default encoder as new encoder as no new encoder key provided");
			}

			DecodingEncoder oldEncoder;
			// Removing a key: no key argument, but oldkey and a stored salt, gives a PBE old
			// encoder and the default new encoder. An oldkey with no salt falls back to the
			// default encoder.
			if (oldKey != null && appSalt != null) {
				oldEncoder = EncoderFactory.getDecodingEncoderPBE(oldKey.toCharArray(), appSalt);
				log.debug("Using old encoder key provided");
			} else {
				oldEncoder = EncoderFactory.getDefaultDecodingEncoder();
				log.debug("Using default encoder as old encoder as no old encoder key provided");
			}

			// The default encoder goes in as a third encoder. forceUpdate is what makes result 1,
			// cleared data, possible.
			updateResult = dataServiceDAO.updateUserKey(oldEncoder, newEncoder,
					EncoderFactory.getDefaultDecodingEncoder(), forceUpdate);
			// 0: key updated, 1: encoded data cleared because the update was forced
			if (updateResult == 0) {
				this.setSuccess(true);
			} else if (updateResult == 1) {
				this.setSuccess(true);
			} else {
				this.setSuccess(false);
				this.setErrorMessage("Unexpected result from updateUserKey " + updateResult);
			}

			// Runs after the user-data update with the same encoder pair and the same force flag,
			// so the key entries follow the same old-to-new change.
			KeyEncryptionUpdater kpUpdater = new KeyEncryptionUpdater(keyDAO, newEncoder, oldEncoder);
			kpUpdater.updateEncryptionKey(forceUpdate);

			this.setSuccess(true);
		} catch (HubEncodingException e) {
			log.error("Error getting encoders", e);
			this.setErrorMessage("Error getting encoders");
		} catch (HubIncorrectKeyEncodingException e) {
			log.error("Test Failed: Decryption key is not correct for the database", e);
			this.setErrorMessage("Decryption key is not correct for the database");
		} catch (Exception e) {
			log.error("Error updating encryption key ", e);
			this.setErrorMessage("Error updating encryption key ");
		}
	}

	@Override
	public void printResult() {
		// Only results 0 and 1 print a success message; any other value prints nothing while
		// success is set.
		if (this.isSuccess()) {
			if (updateResult == 0) {
				this.printlnAndLogInfo("Encoding key updated");
			} else if (updateResult == 1) {
				this.printlnAndLogInfo("WARNING: All Encoded data was cleared because '-force-encryption-key' was set");
			}
		} else {
			// The error text is whatever setErrorMessage last stored during exec.
			this.printlnAndLogInfo("Error updating encoded data: " + getErrorMessage());
		}
	}
}
