/*
 * Exchanges interview data with a REST endpoint for one rulebase, with IntegrationContext
 * supplying rulebase details, init parameters, the REST client factory and connector properties.
 * seedData gets INPUT properties, replaces the context's EntityInstanceMapping with a fresh one,
 * sends a seed request carrying selected init params, and parses the reply with the INPUT
 * operation model into user data submitted to the session. submitData syncs that same mapping with
 * the rule session, writes the session as JSON using the OUTPUT model, sends it, and parses the
 * reply back into the session the same way. Both catch every exception, log it with an error code
 * and return it inside the TransactionResult, while the checkpoint and external-instance methods
 * throw.
 */
package com.oracle.determinations.connector.plugin.integration;

import com.oracle.determinations.connector.core.DataAdaptor;
import com.oracle.determinations.connector.core.integration.config.IntegrationConnectorProperties;
import com.oracle.determinations.connector.core.integration.exception.IntegrationConnectorError;
import com.oracle.determinations.connector.core.integration.mapping.OperationMapping;
import com.oracle.determinations.connector.core.integration.mapping.OperationModel;
import com.oracle.determinations.connector.core.mapping.MappingType;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.ExternalEntitySet;
import com.oracle.determinations.interview.engine.InterviewAttachment;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.interview.engine.data.model.InterviewUserData;
import com.oracle.determinations.interview.engine.plugins.data.PersistenceContext;
import com.oracle.determinations.util.configuration.RuntimeConfigurationProvider;
import com.oracle.determinations.util.json.JSONException;
import com.oracle.determinations.web.restclient.HttpRESTClient;
import com.oracle.determinations.web.restclient.RESTClientException;
import com.oracle.determinations.web.restclient.RESTClientRequest;
import com.oracle.determinations.web.restclient.RESTClientResponse;
import com.oracle.determinations.web.restclient.authorization.RESTBasicAuthorization;
import com.oracle.determinations.web.restclient.data.RESTClientErrorData;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Data adaptor that connects interview sessions to an integration endpoint
 * through the DataAdaptor interface. A particular IntegrationConnector object
 * is bound to a single rulebase.
 */
public class IntegrationConnector implements DataAdaptor
{
    /**
     * Logs under a fixed logger name rather than the class name.
     */
    private static final Logger ERROR_LOGGER = LogManager.getLogger("DataAdapterErrorLogger");
    /**
     * Fields in order are error code, operation text, rulebase name and message; for example code
     * OPA-GIP-105 for rulebase R gives "OPA-GIP-105:Error for <operation> operation of policy
     * model R:" followed by the message on the next line.
     */
    private static final String ERROR_TEMPLATE = "%s:Error for %s operation of policy model %s:\n%s";

    /**
     * The only field; the EntityInstanceMapping inside it is carried from seedData to submitData.
     */
    private final IntegrationContext context;

    /**
     * The constructor is private, so this factory is the only way to create an instance; it builds
     * the context from the rulebase, init params, client factory and configuration provider.
     */
    public static IntegrationConnector createNew(IntegrationRESTClientFactory restClientFactory,
                                                 InterviewRulebase interviewRulebase,
                                                 Map<String, String> initParams,
                                                 RuntimeConfigurationProvider configurationProvider)
    {
        IntegrationContext context = new IntegrationContext(interviewRulebase,
                                                            initParams,
                                                            restClientFactory,
                                                            configurationProvider);
        return new IntegrationConnector(context);
    }

    /**
     * Private constructor.
     *
     * @param context The context for the connector object.
     */
    private IntegrationConnector(IntegrationContext context)
    {
        this.context = context;
    }

    private void logError(MappingType mappingType, Exception ex)
    {
        // Exceptions other than IntegrationConnectorError are logged under the generic code
        // OPA-GIP-100.
        String errorCode = "OPA-GIP-100";
        if (ex instanceof IntegrationConnectorError)
        {
            errorCode = ((IntegrationConnectorError) ex).getErrorCode();
        }

        ERROR_LOGGER.error(String.format(ERROR_TEMPLATE,
                                         errorCode,
                                         mappingType.getText(),
                                         context.getRulebaseName(),
                                         ex.getMessage()));
    }

    /**
     * Loads the operation mapping from the rulebase's mapping file on every call, then picks the
     * model for the given type; a missing mapping throws OPA-GIP-101 and a missing operation
     * throws OPA-GIP-102, both caught and reported by the calling method.
     */
    private OperationModel getOperationModel(MappingType mappingType)
        throws IntegrationConnectorError
    {
        OperationMapping operationMapping = OperationMapping.load(context.getRulebase(),
                                                                  context.getRulebaseMappingFile());
        if (operationMapping == null)
        {
            throw new IntegrationConnectorError("OPA-GIP-101",
                                                "No mapping information could be found.");
        }

        OperationModel operationModel = operationMapping.getOperationModel(mappingType);
        if (operationModel == null)
        {
            throw new IntegrationConnectorError("OPA-GIP-102",
                                                "No '" + mappingType.getText() + "' operation in mapping information.");
        }
        return operationModel;
    }

    private void send(IntegrationConnectorProperties operationProperties,
                      RESTClientRequest request,
                      RESTClientResponse response)
    {
        // A new client is built for each send, with basic authorization from the operation's
        // configured username and password.
        HttpRESTClient client = context.getRESTClientFactory().buildRESTClient();
        client.setAuthorization(new RESTBasicAuthorization(operationProperties.getUsername(),
                                                           operationProperties.getPassword()));
        // JSON parse failures become OPA-GIP-107 and transport failures become OPA-GIP-105; other
        // runtime exceptions pass through unchanged to the caller's catch.
        try
        {
            client.send(request, response);
        }
        catch (JSONException ex)
        {
            throw new IntegrationConnectorError("OPA-GIP-107",
                                                "Invalid response received from endpoint for operation '" +
                                                operationProperties.getOperationName() + "': " +
                                                ex.getMessage());
        }
        catch (RESTClientException | IOException ex)
        {
            throw new IntegrationConnectorError("OPA-GIP-105",
                                                "Communication error occurred when sending request to endpoint for operation '" +
                                                operationProperties.getOperationName() + "': " +
                                                ex.getMessage());
        }
    }

    /**
     * Keeps only init params whose names the operation lists. For example, params {a=1, b=2} with
     * operation names {b, c} give {b=2}, and a null or empty name set gives an empty map.
     */
    private Map<String, String> getOperationParams(IntegrationConnectorProperties operationProperties)
    {
        /*
         * Get init params that are provided to the interview client for/while
         * processing input data and that need to be forwarded for 
         * data adaptor operation execution on the backend.
         */
        Map<String, String> result = new HashMap<>();
        Set<String> operationParamNames = operationProperties.getOperationParamNames();

        if (operationParamNames != null && !operationParamNames.isEmpty())
        {
            for (String paramName : context.getInitParams().keySet())
            {
                if (operationParamNames.contains(paramName))
                {
                    result.put(paramName, context.getInitParams().get(paramName));
                }
            }
        }
        return result;
    }

    /**
     * Sets the initial data for the interview session. The data will
     * be retrieved using the connector's input operation.
     *
     * @param session The interview session object to seed data into.
     * @return The transaction result object containing any errors that occurred
     * while loading the data.
     */
    @Override
    public TransactionResult seedData(final InterviewSession session)
    {
        TransactionResult result = new TransactionResult();

        try
        {
            // Properties are fetched from the configuration again on every seed.
            IntegrationConnectorProperties operationProperties =
                context.getConnectorProperties(MappingType.INPUT);

            if (operationProperties != null)
            {
                // A fresh EntityInstanceMapping is created at the start of each seed, discarding
                // ids from any earlier seed; submitData later reuses this mapping.
                context.resetEntityInstanceMapping();
                Map<String, String> params = getOperationParams(operationProperties);

                IntegrationSeedRequest request =
                    new IntegrationSeedRequest(operationProperties.getOperationUrl(), params);

                IntegrationResponseData response = new IntegrationResponseData();

                send(operationProperties, request, response);

                // An error reply becomes OPA-GIP-106, with the response code and title joined by a
                // hyphen, for example "404-Not Found".
                if (response.isError())
                {
                    RESTClientErrorData errorData = response.getErrorData();
                    throw new IntegrationConnectorError("OPA-GIP-106",
                                                        "Error response returned by endpoint for operation '" +
                                                        operationProperties.getOperationName() + "': " +
                                                        errorData.getResponseCode() + "-" +
                                                        errorData.getTitle());
                }

                // The INPUT model is loaded only after a successful response, so a mapping-file
                // problem is reported after the endpoint has already been called.
                IntegrationDataParser parser =
                    new IntegrationDataParser(getOperationModel(MappingType.INPUT));

                InterviewUserData userData =
                    parser.parse(response.getInputData(),
                                 context.getEntityInstanceMapping(),
                                 context.getRulebaseTimeZone());

                // Errors from the session's own submit are copied into the result rather than
                // thrown.
                result.copyAllFrom(session.submit(userData));
            }
        }
        catch (Exception ex)
        {
            logError(MappingType.INPUT, ex);
            // Exceptions that are already interview Errors, such as IntegrationConnectorError, are
            // added unchanged so they keep their own code; anything else is wrapped in OPA-GIP-100
            // with the original as cause.
            if (ex instanceof com.oracle.determinations.interview.engine.data.error.Error)
            {
                result.addError((com.oracle.determinations.interview.engine.data.error.Error) ex);
            }
            else
            {
                result.addError(new IntegrationConnectorError("OPA-GIP-100",
                                                              "Unexpected error while loading interview data",
                                                              ex));
            }
        }

        return result;
    }

    /**
     * Submits the interview session data into whatever data storage that is used
     * by the backend system.
     *
     * @param session The interview session.
     * @param filesToUpload Files attached to the submit; not used by this adaptor.
     * @return The transaction result object containing any errors that occurred
     * as a result of the submit.
     */
    @Override
    public TransactionResult submitData(final InterviewSession session,
                                        final List<InterviewAttachment> filesToUpload)
    {
        TransactionResult result = new TransactionResult();
        try
        {
            IntegrationConnectorProperties operationProperties =
                context.getConnectorProperties(MappingType.OUTPUT);

            if (operationProperties != null)
            {
                // Brings the mapping carried over from seedData up to date with the rule session
                // before its ids are written into the request.
                context.getEntityInstanceMapping().syncInstances(session.getRuleSession());

                // Unlike seedData, the model is loaded before sending, and the same OUTPUT model
                // both writes the request and parses the reply.
                OperationModel operationModel = getOperationModel(MappingType.OUTPUT);
                IntegrationDataWriter dataWriter = new IntegrationDataWriter(operationModel);
                InputStream inputStream = dataWriter.writeStream(session, context.getEntityInstanceMapping());

                Map<String, String> params = getOperationParams(operationProperties);

                IntegrationSubmitRequest request =
                    new IntegrationSubmitRequest(operationProperties.getOperationUrl(),
                                                 params,
                                                 inputStream);

                IntegrationResponseData response = new IntegrationResponseData();

                send(operationProperties, request, response);

                // Unlike the message in seedData, this one carries only the error title, not the
                // response code.
                if (response.isError())
                {
                    throw new IntegrationConnectorError("OPA-GIP-106",
                                                        "Error response returned by endpoint for operation '" +
                                                        operationProperties.getOperationName() + "': " +
                                                        response.getErrorData().getTitle());
                }

                IntegrationDataParser parser = new IntegrationDataParser(operationModel);

                InterviewUserData userData =
                    parser.parse(response.getInputData(),
                                 context.getEntityInstanceMapping(),
                                 context.getRulebaseTimeZone());

                result.copyAllFrom(session.submit(userData));
            }
        }
        catch (Exception ex)
        {
            // Same error handling as seedData, logged under the OUTPUT operation.
            logError(MappingType.OUTPUT, ex);
            if (ex instanceof com.oracle.determinations.interview.engine.data.error.Error)
            {
                result.addError((com.oracle.determinations.interview.engine.data.error.Error) ex);
            }
            else
            {
                result.addError(new IntegrationConnectorError("OPA-GIP-100",
                                                              "Unexpected exception while submitting interview data",
                                                              ex));
            }
        }
        return result;
    }

    // External instances are not supported by this data adapter.
    @Override
    public List<ExternalEntitySet> getExternalInstances(final String entityName,
                                                        final List<EntityInstance> parentInstances,
                                                        final List<Object[]> parameterSets)
    {
        // Throws on every call, as do the checkpoint and dynamic-seeding methods below, all with
        // code OPA-GIP-100.
        throw new IntegrationConnectorError("OPA-GIP-100",
                                            "External instances not supported by the Integration adaptor");
    }

    @Override
    public void populateExternalInstances(EntityInstance[] instancesToPopulate)
    {
        throw new IntegrationConnectorError("OPA-GIP-100",
                                            "External instances not supported by the Integration adaptor");
    }

    @Override
    public boolean hasCheckpoints()
    {
        throw new IntegrationConnectorError("OPA-GIP-100",
                                            "Checkpoints not supported by the Integration adaptor");
    }

    @Override
    public Map<String, String> getDataAdaptorState(PersistenceContext persistType)
    {
        return null;
    }

    @Override
    public TransactionResult saveCheckpoint(byte[] checkpointData)
    {
        throw new IntegrationConnectorError("OPA-GIP-100",
                                            "Checkpoint saving not supported by the Integration adaptor");
    }

    @Override
    public TransactionResult seedDynamicData(InterviewSession session)
    {
        throw new IntegrationConnectorError("OPA-GIP-100",
                                            "Dynamic data seeding not supported by the Integration adaptor");
    }
}
