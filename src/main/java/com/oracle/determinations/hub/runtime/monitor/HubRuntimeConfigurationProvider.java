/*
 * Holds the WD and DS configurations, deployments and data services that the update methods push
 * in, and serves rulebase bytes read through a RulebaseDAO. Each update method is synchronized and
 * replaces a whole reference. The getters return whatever was last set, or null before the first
 * update. refresh has no effect, because the values change only through the update methods.
 */
package com.oracle.determinations.hub.runtime.monitor;

import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.RulebaseData;
import com.oracle.determinations.hub.storage.RulebaseDAO;
import com.oracle.determinations.util.configuration.RuntimeConfigurationProvider;
import com.oracle.determinations.util.configuration.RuntimeDSConfiguration;
import com.oracle.determinations.util.configuration.RuntimeDataService;
import com.oracle.determinations.util.configuration.RuntimeDataServices;
import com.oracle.determinations.util.configuration.RuntimeDeployments;
import com.oracle.determinations.util.configuration.RuntimeWDConfiguration;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HubRuntimeConfigurationProvider implements RuntimeConfigurationProvider
{
    private static final Logger log = LogManager.getLogger( HubRuntimeConfigurationProvider.class );

    private RuntimeWDConfiguration wdConfiguration;
    private RuntimeDSConfiguration dsConfiguration;
    private RuntimeDataServices dataServices;
    private RuntimeDeployments deployments;

    private RulebaseDAO rulebaseDAO;

    public HubRuntimeConfigurationProvider( RulebaseDAO rulebaseDAO )
    {
        this.rulebaseDAO = rulebaseDAO;
    }

    public synchronized void updateConfiguration(
        RuntimeWDConfiguration wdConfiguration, RuntimeDSConfiguration dsConfiguration )
    {
        this.wdConfiguration = wdConfiguration;
        this.dsConfiguration = dsConfiguration;
    }

    public synchronized void updateDeployments( RuntimeDeployments runtimeDeployments )
    {
        this.deployments = runtimeDeployments;
    }

    public synchronized void updateDataServices( List<RuntimeDataService> dataServices )
    {
        // Builds a new RuntimeDataServices around the list on every call, so getDataServices
        // reflects the latest list passed in.
        this.dataServices = new RuntimeDataServices( dataServices );
    }

    public RuntimeWDConfiguration getWDConfiguration()
    {
        return wdConfiguration;
    }

    public RuntimeDSConfiguration getDSConfiguration()
    {
        return dsConfiguration;
    }

    public RuntimeDeployments getDeployments()
    {
        return deployments;
    }

    public RuntimeDataServices getDataServices()
    {
        return dataServices;
    }

    public void refresh()
    {
        // do nothing
    }

    @Override
    public InputStream loadRulebase( String name, long version )
    {
        try
        {
            // The long version is narrowed to int for the DAO lookup. A null result means the
            // caller gets null instead of a stream.
            RulebaseData data = rulebaseDAO.getRulebaseVersionIfActivatable( name, (int)version );
            if (data==null)
                return null;
            // Gives the caller a new in-memory stream over the rulebase bytes on each call.
            return new ByteArrayInputStream( data.getData() );
        }
        catch( HubStorageException ex )
        {
            log.error( "Error loading rulebase", ex );
            // Storage failures are logged and rethrown unchecked, because loadRulebase declares no
            // checked exceptions.
            throw new RuntimeException( ex );
        }
    }
}
