package com.oracle.determinations.connector.core.integration.config;

import com.oracle.determinations.connector.core.integration.exception.IntegrationConnectorError;
import com.oracle.determinations.connector.core.mapping.MappingType;
import com.oracle.determinations.util.configuration.RuntimeDataService;
import com.oracle.determinations.util.configuration.RuntimeDataServices;
import com.oracle.determinations.util.configuration.RuntimeIntegrationConfiguration;
import com.oracle.determinations.util.configuration.RuntimeIntegrationOperation;

import java.util.Set;

/**
 * The endpoint of one operation (load or submit) of a generic integration policy model: the URL
 * its deployment registered, the request parameters it forwards, and the credentials of its data
 * service.
 */
public class IntegrationConnectorProperties
{
    private final RuntimeIntegrationOperation operation;
    private final RuntimeDataService dataService;

    /**
     * Throws IntegrationConnectorError OPA-GIP-103 when the deployment has no such operation or
     * its data service is unknown.
     */
    public IntegrationConnectorProperties(RuntimeIntegrationConfiguration config, MappingType type, RuntimeDataServices dataServices)
    {
        this.operation = config != null ? config.getOperation(type.getText()) : null;
        if (operation == null)
            throw new IntegrationConnectorError("OPA-GIP-103", "No '" + type.getText() + "' operation is configured for this deployment.");
        this.dataService = dataServices != null ? dataServices.getByName(config.getDataServiceName()) : null;
        if (dataService == null)
            throw new IntegrationConnectorError("OPA-GIP-103", "Unknown data service '" + config.getDataServiceName() + "'.");
    }

    public String getOperationName()
    {
        return operation.getName();
    }

    public String getOperationUrl()
    {
        return operation.getInvokeUrl();
    }

    /** The names of the interview's parameters that are sent with the request. */
    public Set<String> getOperationParamNames()
    {
        return operation.getQueryParamNames();
    }

    public String getUsername()
    {
        return dataService.getServiceUser();
    }

    public String getPassword()
    {
        return dataService.getServicePassword();
    }
}
