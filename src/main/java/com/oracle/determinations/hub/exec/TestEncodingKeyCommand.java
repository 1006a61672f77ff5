/*
 * Checks whether a supplied encryption key matches the encoded data in a hub database. exec
 * validates the connection and deployment arguments, loads or creates the application salt, and
 * builds an old and a new decoding encoder. It then asks the data service DAO, and after it a
 * KeyEncryptionUpdater, to test them. The new encoder and a copy of the salt stay readable through
 * getters afterwards. Failures are reported as error messages, not thrown.
 */
package com.oracle.determinations.hub.exec;

import com.oracle.determinations.hub.encoding.DecodingEncoder;
import com.oracle.determinations.hub.encoding.EncoderFactory;
import com.oracle.determinations.hub.encoding.HubEncodingException;
import com.oracle.determinations.hub.encoding.HubIncorrectKeyEncodingException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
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
 * Tests an encryption key against the database. The command fails with an
 * error message if the key specified doesn't match the database.
 */
public class TestEncodingKeyCommand extends HubExecCommand {
	public static final String CMD = "test_encodingkey";

	private static final Logger log = LogManager.getLogger(TestEncodingKeyCommand.class);

	private String deployName;
	private String connectionURL;
	private String newKey;
	private String oldKey;
	
	private byte[] appSalt;
	/**
	 * Set by the force-encryption-key switch; exec then reports success before any encoder is
	 * built or tested.
	 */
	private boolean noTest;

	/**
	 * Stays null until exec builds the encoders, so it is still null after a validation failure or
	 * a forced run.
	 */
	private DecodingEncoder newEncoder;
	

	public TestEncodingKeyCommand(Properties p, String[] args) throws HubRuntimeException {
		super(p, args);
		init();
	}

	public TestEncodingKeyCommand(Properties p, Map<String,String> argumentMap, Set<String> switchSet) {
		super(p, argumentMap, switchSet);
		init();
	}


	/**
	 * exec later treats a null dbconn or name value as a usage error and stops before connecting.
	 */
	private void init() {
		this.deployName = getArgument("name");
		this.connectionURL = getArgument("dbconn");
		this.oldKey = getArgument("oldkey");
		this.newKey = getArgument("key");
		
		this.noTest = hasSwitch("force-encryption-key");
	}
	
	/**
	 * Replaces the key argument; it must be called before exec to have any effect.
	 */
	public void setKey(String newKey) {
		this.newKey = newKey;
	}
	
	public DecodingEncoder getEncoder() {
		return newEncoder;
	}
	
	/**
	 * Returns a copy, so callers can't alter the stored salt.
	 */
	public byte[] getAppSalt() {
		return (appSalt == null) ? null : appSalt.clone();
	}
	
	
	@Override
	protected Logger getLog() {
		return log;
	}

	
	@Override
	public void exec() {
		log.debug("TestEncodingKeyCommand exec called with deployName=" + deployName
				+ ", connectionURL=" + connectionURL);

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
			
			// Cleared first so that a salt from an earlier run doesn't survive when the database
			// has none and no new key is given.
			appSalt = null;
			Property appSaltProperty = configDAO.getProperty("app_salt", false);
			if (appSaltProperty != null)
			{
				appSalt = EncoderFactory.getDecodedApplicationSalt(appSaltProperty.getStringValue());
			}
			else if (newKey != null) {
				String newAppSalt = EncoderFactory.getEncodedApplicationSalt();
				configDAO.insertStringProperty("app_salt", newAppSalt, false);
				appSalt = EncoderFactory.getDecodedApplicationSalt(newAppSalt);
			}
			
			if (noTest) {
				log.info("No test performed because of switch force-encryption-key");
				this.setSuccess(true);
				return;
			}
			
			newEncoder = (newKey != null)
					? EncoderFactory.getDecodingEncoderPBE(newKey.toCharArray(), appSalt)
					: EncoderFactory.getDefaultDecodingEncoder();
			
			// The old key is used only together with a salt; with no oldkey, or no salt, the
			// default encoder becomes the old encoder. Example: no stored salt, key given, no
			// oldkey gives a new salt, a PBE new encoder and a default old encoder.
			DecodingEncoder oldEncoder = (oldKey != null && appSalt != null)
							? EncoderFactory.getDecodingEncoderPBE(oldKey.toCharArray(), appSalt)
							: EncoderFactory.getDefaultDecodingEncoder();

			// The default encoder is passed as a third encoder alongside the old and new ones. A
			// HubIncorrectKeyEncodingException from either test is reported as a wrong key.
			dataServiceDAO.testUserKey(oldEncoder, newEncoder, EncoderFactory.getDefaultDecodingEncoder());
			
			KeyEncryptionUpdater cpUpdater = new KeyEncryptionUpdater(keyDAO, newEncoder, oldEncoder);
			cpUpdater.testEncryptionKey();
			
			this.setSuccess(true);
		} catch (HubEncodingException e) {
			log.error("Error getting encoders", e);
			this.setErrorMessage("Error getting encoders");
		} catch (HubIncorrectKeyEncodingException e) {
			log.error("Test Failed: Decryption key is not correct for the database for " + deployName, e);
			this.setErrorMessage("Decryption key is not correct for the database");
		} catch (Exception e) {
			log.error("Error testing encryption key ", e);
			this.setErrorMessage("Error testing encryption key ");
		}
	}
}
