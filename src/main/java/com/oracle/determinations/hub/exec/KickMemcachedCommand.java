/*
 * Runs the kick_memcached hub command. The constructor checks the command name and reads the
 * database connection argument. exec uses that connection to load configuration properties and get
 * a memcached DAO; when memcached is enabled it sends all and then clears all. Results are
 * reported through setErrorMessage or setSuccess, not thrown.
 */
package com.oracle.determinations.hub.exec;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.storage.ConfigPropertyDAO;
import com.oracle.determinations.hub.storage.MemcachedDAO;
import com.oracle.determinations.hub.storage.StorageLocator;
import com.oracle.determinations.hub.storage.jdbc.JDBCConnectionFactory;

import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class KickMemcachedCommand extends HubExecCommand
{
	
	private static final Logger log = LogManager.getLogger(KickMemcachedCommand.class);
	
	public static final String CMD ="kick_memcached";


	private String connectionURL;
	
	public KickMemcachedCommand(Properties p, String[] args) throws HubRuntimeException
	{
		super(p, args);

		// args must be non-empty, or args[0] fails; a wrong first argument throws a plain
		// RuntimeException.
		if (!CMD.equals(args[0]))
		{
			throw new RuntimeException("expected " + CMD + " as first argument");
		}
		// Stays null when DBCONN is not given, which exec checks first.
		connectionURL = this.getArgument(ExecArgumentEnum.DBCONN);
	}

	@Override
	protected Logger getLog(){
		return log;
	}
	
	@Override
	public void exec()
	{
		log.debug("kick_memcached called");

		if (connectionURL == null)
		{
			this.setErrorMessage("Database connection must be specified");
			return;
		}

		try
		{
			JDBCConnectionFactory connectionFactory = HubExecUtil.getConnectionFactory(this);
			ConfigPropertyDAO dao = StorageLocator.createJDBCStrategy(connectionFactory).getConfigPropertyDAO();
			MemcachedDAO memcachedDAO = HubExecUtil.getMemcached(dao);
			// A send or clear failure is logged and reported as an error.
			if ( memcachedDAO.isEnabled() )   // Only send and clear when memcached is enabled
			{
				try {
					// sendAll runs before clearAll, so entries are sent before they are cleared.
					memcachedDAO.sendAll();
					memcachedDAO.clearAll();
				} catch (Exception e) {
					log.error("Unable to notify clients of updates using memcached - " + e.getMessage(), e);
					// Shuts the DAO down on this early-return path as well.
					memcachedDAO.shutdown();
					this.setErrorMessage("Unable to notify clients of updates using memcached - " + e.getMessage());
					return;
				}
			}

			// Also reached when memcached is disabled, so success is reported without sending
			// anything.
			printlnAndLogInfo("Memcached kicked.");
			memcachedDAO.shutdown();
			this.setSuccess(true);
		} catch (HubRuntimeException e)
		{
			log.error("error trying to reset memcached", e);
			this.setErrorMessage("error trying to reset memcached. " + e.getMessage());
		}

	}
}
