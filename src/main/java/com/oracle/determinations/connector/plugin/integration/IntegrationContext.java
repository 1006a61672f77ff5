/*
 * Holds per-connector state for the integration adaptor: the interview rulebase, init parameters,
 * REST client factory and configuration provider, plus one replaceable EntityInstanceMapping.
 * Rulebase details are read from the InterviewRulebase on each call, and connector properties are
 * rebuilt from the backplane integration configuration every time they are requested. The
 * constructor creates the first mapping, so getEntityInstanceMapping returns an object from the
 * start, and resetEntityInstanceMapping swaps in a fresh one that later calls return.
 */
package com.oracle.determinations.connector.plugin.integration;

import com.oracle.determinations.connector.core.integration.config.IntegrationConnectorProperties;
import com.oracle.determinations.connector.core.mapping.MappingType;
import com.oracle.determinations.connector.core.webservice.mapping.EntityInstanceMapping;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.util.configuration.RuntimeConfigurationProvider;
import com.oracle.determinations.util.configuration.RuntimeIntegrationConfiguration;

import java.io.InputStream;
import java.util.Map;
import java.util.TimeZone;

public class IntegrationContext
{
    private final InterviewRulebase interviewRulebase;
    private final Map<String,String> initParams;
    private final IntegrationRESTClientFactory restClientFactory;
    private final RuntimeConfigurationProvider configurationProvider;

    /**
     * Not final because each reset replaces it; anyone holding the earlier object keeps that old
     * one.
     */
    private EntityInstanceMapping entityInstanceMapping;

    public IntegrationContext(InterviewRulebase interviewRulebase,
                              Map<String,String> initParams,
                              IntegrationRESTClientFactory restClientFactory,
                              RuntimeConfigurationProvider configurationProvider)
    {
        this.interviewRulebase = interviewRulebase;
        this.initParams = initParams;
        this.restClientFactory = restClientFactory;
        this.configurationProvider = configurationProvider;
        resetEntityInstanceMapping();
    }

    public String getRulebaseName()
    {
        return interviewRulebase.getName();
    }

    public TimeZone getRulebaseTimeZone()
    {
        return interviewRulebase.getTimeZone();
    }

    public Rulebase getRulebase()
    {
        return interviewRulebase.getRulebase();
    }

    public InputStream getRulebaseMappingFile()
    {
        return interviewRulebase.getMappingFile();
    }

    public Map<String,String> getInitParams()
    {

        // Returns the map given at construction, not a copy.
        return initParams;
    }

    /**
     * Asks the backplane for this rulebase's integration configuration by identifier on every
     * call, then wraps it with the mapping type and data services in a new properties object.
     */
    public IntegrationConnectorProperties getConnectorProperties(MappingType mappingType)
    {
        final RuntimeIntegrationConfiguration integrationConfig =
                    configurationProvider.getBackplaneClient().
                        getIntegrationConfiguration(interviewRulebase.getIdentifier());

        return new IntegrationConnectorProperties(integrationConfig,
                                                  mappingType,
                                                  configurationProvider.getDataServices());
    }

    public IntegrationRESTClientFactory getRESTClientFactory()
    {
        return restClientFactory;
    }

    public EntityInstanceMapping getEntityInstanceMapping()
    {
        return entityInstanceMapping;
    }

    /**
     * Replaces the mapping with an empty one and returns it; the constructor also calls this.
     */
    public EntityInstanceMapping resetEntityInstanceMapping()
    {
        entityInstanceMapping = new EntityInstanceMapping();
        return entityInstanceMapping;
    }
}
