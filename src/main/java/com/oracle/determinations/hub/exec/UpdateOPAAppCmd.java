/*
 * Stores a fixed OPA application version as a config property in the hub database. When memcached
 * is enabled, it then notifies clients that runtime properties changed. The memcached DAO is
 * obtained from the config DAO of the same connection. Only HubRuntimeException is turned into an
 * error message.
 */
package com.oracle.determinations.hub.exec;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.storage.ConfigPropertyDAO;
import com.oracle.determinations.hub.storage.MemcachedDAO;
import com.oracle.determinations.hub.storage.StorageLocator;
import com.oracle.determinations.hub.storage.jdbc.ConnectionFactory;
import com.oracle.determinations.hub.storage.jdbc.JDBCStrategy;

import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Future;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UpdateOPAAppCmd extends HubExecCommand {
	private static final Logger log = LogManager.getLogger(UpdateOPAAppCmd.class);
	
	public UpdateOPAAppCmd(Properties p, String[] args) {
		super(p, args);
	}

	public UpdateOPAAppCmd(Properties properties, Map<String, String> argumentMap, Set<String> switchSet) {
		super(properties, argumentMap, switchSet);
	}

	@Override
	public void exec() throws HubRuntimeException {
		try {
			ConnectionFactory factory = HubExecUtil.getConnectionFactory(this);
			JDBCStrategy strategy = StorageLocator.createJDBCStrategy(factory);

			ConfigPropertyDAO configDao = strategy.getConfigPropertyDAO();
			MemcachedDAO memcachedDAO = HubExecUtil.getMemcached(configDao);

			// Record the OPA application version
			configDao.insertStringProperty("opa_app_version", "12.2.17.350", true);
			
			if (memcachedDAO.isEnabled()) {
				// get() with no timeout waits until the send finishes, so exec doesn't return
				// while the notification is pending; a failed send still ends in success.
				Future<Boolean> b = memcachedDAO.sendRuntimePropertyChangeMessageAsync();
				try
				{
					b.get();
				} catch (Exception e) {
					// A failed notification only logs a warning
					log.warn("Unable to notify clients of property updates using memcached. " + e.getMessage());
				}
			}
			this.setSuccess(true);
		} catch (HubRuntimeException e) {
			log.error("Error connecting to database", e);
			this.setErrorMessage("Error connecting to database: " + e.getMessage());
			return;
		}
		
		log.info("OPA Application version updated to 12.2.17.350");
	}

	@Override
	protected Logger getLog() {
		return log;
	}
}
