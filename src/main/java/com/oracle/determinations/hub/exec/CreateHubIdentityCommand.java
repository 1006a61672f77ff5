/*
 * Command-line step that makes sure the hub database has an application identity and an active key
 * pair, creating whichever is missing. Construction reads only the optional key argument. exec
 * builds a JDBC connection factory, stores the two DAOs in fields, writes a random UUID identity
 * when none is stored, and, when no active key exists, builds an encoder through getEncoder and
 * passes it to HubKeyPairInitializer. getEncoder reads configDAO, so it works only after exec has
 * set the DAOs.
 */
package com.oracle.determinations.hub.exec;

import com.oracle.determinations.hub.encoding.DecodingEncoder;
import com.oracle.determinations.hub.encoding.EncoderFactory;
import com.oracle.determinations.hub.encoding.HubEncodingException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.model.Property;
import com.oracle.determinations.hub.storage.ConfigPropertyDAO;
import com.oracle.determinations.hub.storage.KeyDAO;
import com.oracle.determinations.hub.storage.StorageLocator;
import com.oracle.determinations.hub.storage.jdbc.ConnectionFactory;

import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** 
 * Creates the identity of the hub and its key pair if missing.
 * 
 */

public class CreateHubIdentityCommand extends HubExecCommand
{

	private final static Logger log = LogManager.getLogger(CreateHubIdentityCommand.class);


	private String key;

	
	KeyDAO keyDAO;
	ConfigPropertyDAO configDAO;
	
	public CreateHubIdentityCommand(Properties props, String[] args) 
	{
		super(props, args);
		init();
	}

	public CreateHubIdentityCommand(Properties props, Map<String, String> argumentMap,
			Set<String> switchSet) 
	{
		super(props, argumentMap, switchSet);
		init();
	}
	
	private void init()
	{
		key = getArgument("key");
	}

	@SuppressWarnings("resource")
	@Override
	public void exec() throws HubRuntimeException 
	{
		ConnectionFactory factory = HubExecUtil.getConnectionFactory(this);

		keyDAO = StorageLocator.createJDBCStrategy(factory).getKeyDAO();
		configDAO = StorageLocator.createJDBCStrategy(factory).getConfigPropertyDAO();

		Property p = configDAO.getProperty("application_identity", false);
		
		// A property row that exists but holds a null value counts as missing, so the identity is
		// written in both cases; an existing value is left unchanged.
		if (p == null || p.isValueNull())
		{
			String appId = UUID.randomUUID().toString();
			log.debug("adding identity to hub {}", appId);
			configDAO.insertStringProperty("application_identity", appId, true);
		}

		// A key pair is created only when none is active, so running the command again leaves
		// existing keys alone.
		if (!keyDAO.hasActiveKey())
		{
			DecodingEncoder enc;
			
			try 
			{
				enc = getEncoder();
				
				new HubKeyPairInitializer(keyDAO, enc).initialize();
			} 
			catch (HubEncodingException e) 
			{
				// Encoder errors are rethrown unchecked, so setSuccess is not reached and the
				// command fails.
				throw new HubRuntimeException("Error getting encoder", e);
			}
		}
		
		setSuccess(true);
	}

	private DecodingEncoder getEncoder() throws HubEncodingException
	{
		DecodingEncoder enc = EncoderFactory.getDefaultDecodingEncoder();

		byte[] appSalt = null;

		// Without a key argument the stored salt is never read, so the default encoder is
		// returned.
		if (key != null)
		{
			Property appSaltProp = configDAO.getProperty("app_salt", false);
			
			// A salt property with a null string value is treated the same as a missing one.
			if (appSaltProp != null && appSaltProp.getStringValue() != null)
			{
				appSalt = EncoderFactory.getDecodedApplicationSalt(appSaltProp.getStringValue());
				
				log.debug("application salt found");
			}
		}

		// a password based encoder is only used when a key is given and the hub has a stored salt
		if (appSalt != null)
		{
			enc = EncoderFactory.getDecodingEncoderPBE(key.toCharArray(), appSalt);	
		}

		return enc;
	}

	@Override
	protected Logger getLog() {
		return log;
	}
}
