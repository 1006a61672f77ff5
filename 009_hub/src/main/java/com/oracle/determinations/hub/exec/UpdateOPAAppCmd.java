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

public class UpdateOPAAppCmd extends HubExecCommand{

    private static final Logger log = LogManager.getLogger(UpdateOPAAppCmd.class);

    public UpdateOPAAppCmd(final Properties p, final String[] args) {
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

            final String newFieldName = "opa_app_version";
            final String opaAppVersion = "12.2.14.202";
            configDao.insertStringProperty(newFieldName, opaAppVersion, true);
            if (memcachedDAO.isEnabled()) {
                Future<Boolean> notification = memcachedDAO.sendRuntimePropertyChangeMessageAsync();
                try {
                    // Blocks until the async notification finishes; any failure there is only
                    // logged, so the command still reports success once the property is written.
                    notification.get();
                } catch (Exception e) {
                    log.error("Unable to notify clients of property updates using memcached", e);
                }
            }
           setSuccess(true);
        } catch (HubRuntimeException e) {
            log.error("Error connecting to database", e);
            setErrorMessage("Error connecting to database: " + e.getMessage());
            return;
        }

        log.info("OPA Application version updated to 12.2.14.202");
    }

    @Override
    protected Logger getLog () {
        return null;
    }

}
