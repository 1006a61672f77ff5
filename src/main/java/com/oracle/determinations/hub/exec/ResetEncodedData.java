/*
 * Clears the encoded data stored in a deployment's database. The name and dbconn arguments are
 * read at construction. exec rejects a missing one with an error message before connecting, then
 * builds a connection factory from this command, gets the data service DAO through a JDBC storage
 * strategy and calls clearEncoded. A HubRuntimeException is logged and turned into the error
 * message instead of being thrown, so callers read the outcome through the success flag.
 */
package com.oracle.determinations.hub.exec;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.storage.DataServiceDAO;
import com.oracle.determinations.hub.storage.StorageLocator;
import com.oracle.determinations.hub.storage.jdbc.JDBCConnectionFactory;

import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ResetEncodedData extends HubExecCommand {
	
	private final static Logger log = LogManager.getLogger(ResetEncodedData.class);
	
	public static final String CMD = "reset_encoded";
	
	private String connectionURL;
	private String deployName;

	public ResetEncodedData(Properties p, String[] args) throws HubRuntimeException {
		super(p, args);
		connectionURL = getArgument(ExecArgumentEnum.DBCONN);
		deployName = getArgument(ExecArgumentEnum.NAME);
	}

	@Override
	protected Logger getLog() {
		return log;
	}

	@Override
	public void exec() {
		// The name is checked first, so when both are missing only the name message is reported.
		if(deployName == null) {
			setErrorMessage("The 'name' parameter must be provided");
			return;
		}
		if(connectionURL == null) {
			setErrorMessage("The 'dbconn' parameter must be provided");
			return;
		}
		try {
			final JDBCConnectionFactory connectionFactory = HubExecUtil.getConnectionFactory(this);
			final DataServiceDAO dao = StorageLocator.createJDBCStrategy(connectionFactory).getDataServiceDAO();
			dao.clearEncoded();
			setSuccess(true);
		}catch(HubRuntimeException e) {
			log.error("Error reseting encoded data",e);
			setErrorMessage("Error reseting encoded data. " + e.getMessage());
		}

	}

}
