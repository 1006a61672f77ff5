package com.oracle.determinations.connector.plugin.servicecloud.plugins;

import com.oracle.determinations.connector.core.DataAdaptor;
import com.oracle.determinations.connector.core.data.InputData;
import com.oracle.determinations.connector.core.data.QueryCache;
import com.oracle.determinations.connector.core.exceptions.DynamicDataLoadError;
import com.oracle.determinations.connector.core.mapping.EntityMapping;
import com.oracle.determinations.connector.core.mapping.OptimisedQuery;
import com.oracle.determinations.connector.core.mapping.QueryExpression;
import com.oracle.determinations.connector.core.servicecloud.ConnectorContext;
import com.oracle.determinations.connector.core.servicecloud.audit.VelocityEngine;
import com.oracle.determinations.connector.core.servicecloud.exception.MissingAgentAuthenticationError;
import com.oracle.determinations.connector.core.servicecloud.exception.MissingContactAuthenticationError;
import com.oracle.determinations.connector.core.servicecloud.exception.MissingUserAuthenticationError;
import com.oracle.determinations.connector.core.servicecloud.exception.RNLoggingUtil;
import com.oracle.determinations.connector.core.servicecloud.exception.ServiceCloudConnectorError;
import com.oracle.determinations.connector.core.servicecloud.mapping.MappingReader;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.ConnectionPropertyMapping;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.ConnectorMapping;
import com.oracle.determinations.connector.core.servicecloud.webservice.checkpoint.CheckpointService;
import com.oracle.determinations.connector.core.servicecloud.webservice.load.ContactLookupService;
import com.oracle.determinations.connector.core.servicecloud.webservice.load.LoadService;
import com.oracle.determinations.connector.core.servicecloud.webservice.load.QueryService;
import com.oracle.determinations.connector.core.servicecloud.webservice.save.SaveService;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.ExternalEntitySet;
import com.oracle.determinations.interview.engine.InterviewAttachment;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.interview.engine.data.error.Error;
import com.oracle.determinations.interview.engine.data.model.InterviewEntityInstance;
import com.oracle.determinations.interview.engine.data.model.InterviewUserData;
import com.oracle.determinations.interview.engine.exceptions.DocumentGenerationException;
import com.oracle.determinations.interview.engine.plugins.data.PersistenceContext;
import com.oracle.determinations.interview.web.common.exceptions.error.DocumentGenerationError;
import com.oracle.determinations.interview.web.common.exceptions.error.TransactionError;
import com.oracle.determinations.util.configuration.RuntimeConfigurationProperties;
import com.oracle.determinations.util.configuration.RuntimeConfigurationProvider;
import com.oracle.determinations.util.configuration.RuntimeDataService;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class represents a connection to the ServiceCloud database in response to data load / save requests from the Oracle RightNow Decision Engine
 */
public class ServiceCloudConnector implements DataAdaptor
{
  private static  final     Logger          logger                         = LogManager.getLogger("DataAdapterErrorLogger");
  private static  final     String          USER_ROLE_ANONYMOUS            = "Anonymous";
  private static  final     String          USER_ROLE_CONTACT              = "Contact";
  private static  final     String          USER_ROLE_ACCOUNT              = "Account";

  /* Enumerated set of operations that service cloud can perform exposed so that appropriate checks are done against persistence */
  private enum Operation { SEED, SEED_DYNAMIC_DATA, SUBMIT, RESUME, PERSIST, CHECK_FOR_CHECKPOINT, QUERY }

  private final ConnectorContext context;

  /**
   * This is private, so a connector is only built through createNew or restoreFrom, which both log
   * and rethrow construction failures.
   */
  private ServiceCloudConnector(InterviewRulebase rulebase, RuntimeConfigurationProvider configProvider, VelocityEngine velocity) {
    
    RuntimeConfigurationProperties config = configProvider.getRuntimeConfiguration();
    String     apiVersion               = config.getOSvCConnectAPIVersion();
    boolean    allowDupEmails           = config.getOSvCAllowDuplicateEmails();
    boolean    asyncCheckpoints         = config.getOSvCAsynchronousCheckpoints();

    boolean    v1_4forced = apiVersion.equals("v1_4");
    InputStream mappingStream = rulebase.getMappingFile();
    // The mapping's own API version is used unless the configuration forces "v1_4". Reading the
    // version reads from the stream, so a fresh stream is fetched for importMapping to read from
    // the start.
    if (!v1_4forced) {
      apiVersion    = MappingReader.getProjectApiVersion(mappingStream);
      mappingStream = rulebase.getMappingFile();
    }
    ConnectorMapping mapping = MappingReader.importMapping(mappingStream, rulebase.getRulebase(), apiVersion);

    // fetch service cloud data source properties
    RuntimeDataService props = configProvider.getDataServices().getSingleServiceCloudService();
    //create and setup the context
    this.context = new ConnectorContext(mapping, rulebase, velocity, apiVersion, allowDupEmails, config.getAttachmentNameMaxChars(), asyncCheckpoints, props);
  }
  
  /**
   * This method constructs a new connection to the configured ServiceCloud web services in order to load data for a new session
   *
   * @param 	rulebase      rulebase with connector configuration
   * @param   velocity      velocity runtime for translating messages during audit entry population
   * @param   initParams    parameters for the interview session
   * @param   ssoToken      the base-64 encoded utf-8 encoded agent sso token provided to the interview session creation
   *
   * @return                ServiceCloudConnector       encapsulated connection details / output mapping / project mapping
   */
  public static ServiceCloudConnector createNew(InterviewRulebase rulebase, RuntimeConfigurationProvider config, VelocityEngine velocity, Map<String, String> initParams, String ssoToken) {
    try {
      ServiceCloudConnector adaptor = new ServiceCloudConnector(rulebase, config, velocity);
      // The agent login is set before contact authentication and the preseed id.
      adaptor.context.setAgentLogin(ssoToken);
      adaptor.context.authenticateContact(initParams.get("user"));
      adaptor.context.setPreseedId(initParams.get("initID"));
      return adaptor;
    } catch (Exception ex) {
      // The exception is logged, then rethrown unchanged. This compiles without a throws clause
      // because the try block throws no checked exceptions.
      logger.error(RNLoggingUtil.getLoggableErrorMessage("Error for policy model " + rulebase.getVersionedName() + " - " + ex.getMessage(), ex));
      throw ex;
    }
  }

  /**
   * This method constructs a new connection for an interview resuming a checkpoint
   *
   * @param 	  rulebase                          rulebase with connector configuration
   * @param     configurationProvider             provides service cloud connector config
   * @param     velocity                          velocity runtime for translating messages during audit entry population
   * @param     state                             the same list of name/value string pairs provided to createCheckpoint to support restoring of connection details
   * @param     lostDataEntities                  entities which should be cleared of data during resume
   * @param     ssoToken                          the base-64 encoded utf-8 encoded agent sso token provided to the interview session creation
   * @param     persist                           the PersistenceContext type for the state to restore
   *
   * @return                                      remade ServiceCloudConnector encapsulating connection details / output mapping / project mapping
   */
  public static ServiceCloudConnector restoreFrom(InterviewRulebase rulebase, RuntimeConfigurationProvider configurationProvider, VelocityEngine velocity,
                                                  Map<String, String> state, Set<Entity> lostDataEntities, String ssoToken, PersistenceContext persist){
    try {                                            
      ServiceCloudConnector adaptor = new ServiceCloudConnector(rulebase, configurationProvider, velocity);
      adaptor.context.restoreState(rulebase, lostDataEntities, state, persist);
      // Agent login and contact authentication are redone only for checkpoint restores. For other
      // persistence contexts ssoToken and the "user" entry are not used here.
      if (persist == PersistenceContext.Checkpoint) {
        adaptor.context.setAgentLogin(ssoToken);
        adaptor.context.authenticateContact(state.get("user"));
      }
      return adaptor;
    } catch (Exception ex) {
      logger.error(RNLoggingUtil.getLoggableErrorMessage("Error for policy model " + rulebase.getVersionedName() + " - " + ex.getMessage(), ex));
      throw ex;
    }
  }

  /**
   * This method attempts to retrieve any pending checkpoint data for the connection details provided
   *
   * @param   rulebase                 rulebase with connector configuration
   * @param   configProvider           provides service cloud connector config
   * @param   velocity                 velocity runtime for translating messages during audit entry population
   * @param   restoreParams            name/value string pairs provided to getCheckpoint to support creating of connection details and is updated with the parsed id if found
   * @param   ssoToken                 the base-64 encoded utf-8 encoded agent sso token provided to the get Checkpoints operation
   *
   * @return                           the found checkpoint data or null if no checkpoint data found for details provided
   * @throws  TransactionError         if operation fails
   */
  public static  byte[]                     getCheckpoint(InterviewRulebase rulebase, RuntimeConfigurationProvider configProvider, VelocityEngine velocity, Map<String,String> restoreParams, String ssoToken)
  {
    // createNew reads "user" and "initID" from restoreParams. Its exceptions are thrown as they
    // are, outside the TransactionError wrapping below.
    ConnectorContext context = ServiceCloudConnector.createNew(rulebase, configProvider, velocity, restoreParams, ssoToken).context;
    TransactionResult result = new TransactionResult();
    byte[]            snapshot = null;
    try {
      /* Check the context supports this operation for the current user and mapping */
      validateContext(context, Operation.RESUME);
      // The checkpoint is fetched before the contact lookup. A null snapshot with no errors means
      // no checkpoint was found.
      snapshot = CheckpointService.getCheckpoint(context, result);
      ContactLookupService.lookupContactId(context, result);
      // The caller's restoreParams map is updated in place with the parsed id.
      if (context.getParamCache().containsKey("parsed_id")) {
        restoreParams.put("parsed_id", context.getParamCache().get("parsed_id"));
      }
    } catch (Exception ex) { // Wrap any exception as a    Error to fit the interface of the adaptor interface
      logger.error(RNLoggingUtil.getLoggableErrorMessage("Error restoring session data for deployment '" + context.getPolicyModelName() +
          "' via Connection: " + context.getConnectorMapping().getDataSourceName() + "\n" + ex.getMessage(), ex));
      // Error here is the imported interview engine Error type, not java.lang.Error. Instances of
      // it go into the result unchanged, and anything else is wrapped as a
      // ServiceCloudConnectorError.
      if (ex instanceof Error) {
        result.addError((Error)ex);
      } else {
        result.addError(new ServiceCloudConnectorError(ex));
      }
    }
    // Any collected error becomes a TransactionError, so callers never get a null snapshot
    // together with errors.
    if (result.isSuccess()==false) {
      throw new TransactionError("Error retrieving checkpoint data",result);
    }
    return snapshot;
  }

  /**
   * This method seeds connector non-entity properties
   *
   * @param    context           context with mapping and state for connector properties to seed
   *
   * @return   null              if no  connector properties to seed
   * @return   instance data     interview data containing seedings for properties
   */
  private static InterviewUserData  seedConnectorProperties(ConnectorContext context) {
    InterviewUserData  data = null;

    ConnectionPropertyMapping userTypeMappings = context.getConnectorMapping().getConnectionPropertyMapping("UserType");

    if (userTypeMappings != null) { // seed user type
      List<String>   boundAttrIds =  userTypeMappings.getBoundAttributeIds();
      // When there is no UserType mapping, or it binds no attributes, null is returned and
      // seedDynamicData submits nothing.
      if (boundAttrIds.isEmpty() == false) {
        data        = new InterviewUserData();
        InterviewEntityInstance global = data.getGlobalInstance();
        // Anonymous takes precedence over contact. Every other connection, including an agent
        // connection, is seeded as "Account".
        String              userType   = context.isAnonymousConnection() ? USER_ROLE_ANONYMOUS : (context.isContactConnection() ? USER_ROLE_CONTACT : USER_ROLE_ACCOUNT);
        for (String    attrId : boundAttrIds) {
          global.setAttribute(attrId, userType);
        }
      }
    }
    return data;
  }

  /**
   * Getter for context
   */
  public ConnectorContext getContext() {
    return context;
  }

  @Override
  public Map<String, String> getDataAdaptorState(PersistenceContext persistType) {
    // The returned map is a read-only view: callers cannot change the state through it, but it
    // reflects later changes to the underlying map.
    return  Collections.unmodifiableMap(context.getPersistedState(persistType));
  }

  @Override
  public boolean hasCheckpoints() {
    try {
      // This returns false before validateContext runs, so users without checkpoint support get
      // false rather than the OPA-RN-112 error.
      if (context.supportsCheckpointsForCurrentUser() == false) {
          return(false);
      }
      /* Check the context supports this operation for the current user and mapping */
      validateContext(context, Operation.CHECK_FOR_CHECKPOINT);
      TransactionResult result = new TransactionResult();
      boolean           hasCheckpoint = (CheckpointService.getExistingCheckpointId(context, result) != null);
      if (result.isSuccess() == false) {
        // Only the first error in the result is thrown; any later errors are dropped.
        throw (ServiceCloudConnectorError)(result.getErrors().get(0));
      }
      return (hasCheckpoint);
    } catch (RuntimeException ex) {
      logger.error(RNLoggingUtil.getLoggableErrorMessage("Error checking for checkpoints for deployment '" + context.getPolicyModelName() +
          "' via Connection: " + context.getConnectorMapping().getDataSourceName() + "\n" + ex.getMessage(), ex));
      // Engine Error instances are rethrown as they are, and other runtime exceptions are wrapped.
      if (ex instanceof Error) {
        throw ex;
      } else {
        throw new ServiceCloudConnectorError(ex);
      }
    }
  }

  @Override
  public TransactionResult saveCheckpoint(byte[] checkpointData)  {
    TransactionResult result = new TransactionResult();

    // When checkpoints are unsupported for the current user, an empty result is returned and
    // nothing is saved. validateContext sits outside the try, so its exceptions propagate instead
    // of being added to the result.
    if (context.supportsCheckpointsForCurrentUser()) {
      validateContext(context, Operation.PERSIST);
      try {
        result = CheckpointService.setCheckpoint(context, checkpointData);
      } catch (Exception ex) { // Wrap any exception as a ServiceCloudConnectorError  to fit the interface of the adaptor interface
        logger.error(RNLoggingUtil.getLoggableErrorMessage("Error persisting session data for deployment '" + context.getPolicyModelName() +
            "' via Connection: " + context.getConnectorMapping().getDataSourceName() + "\n" + ex.getMessage(), ex));
        if (ex instanceof Error) {
          result.addError((Error)ex);
        } else {
          result.addError(new ServiceCloudConnectorError(ex));
        }
      }
    }
    return result;
  }

  @Override
  public TransactionResult seedData(InterviewSession session) {
    TransactionResult result = new TransactionResult();
    try {
      // Instance ids are purged before validation, so they are cleared even when validation then
      // throws.
      context.purgeInstanceIDs();
      /* Check the context supports this operation for the current user and mapping */
      validateContext(context, Operation.SEED);

      // Without an identity mapping no record data is loaded, and only the dynamic connector
      // properties are seeded.
      if (context.getConnectorMapping().getIdentityMapping() != null) {
        ContactLookupService.lookupContactId(context, result);
        // Data is loaded only for agents, or for contacts on a contact-context interview. A failed
        // contact lookup skips the load.
        if (result.isSuccess() &&
            (context.isAgentConnection() ||
             (context.isContactConnection() && context.getConnectorMapping().isContactContextInterview()))) {
          InterviewUserData data = LoadService.loadData(context,result);
          if (data != null) {
            result.copyAllFrom(session.submit(data));
          }
        }
      }
      // Dynamic seeding is skipped once any earlier step has failed. Its own validation errors are
      // caught below and land in the result.
      if (result.isSuccess()) {
        result.copyAllFrom(seedDynamicData(session));
      }
    } catch (Exception ex) { // Wrap any exception as a ServiceCloudConnectorError to fit the interface of the adaptor interface
      logger.error(RNLoggingUtil.getLoggableErrorMessage("Error for policy model " + session.getRulebase().getVersionedName() + " - " + ex.getMessage(), ex));
      if (ex instanceof Error) {
        result.addError((Error)ex);
      } else {
        result.addError(new ServiceCloudConnectorError(ex));
      }
    }
    return result;
  }
  
    /**
     * Helper method used to do early validation of allowable contexts for connector - e.g. no anonymous user seeding of data supported
     * Validation is performed by operation, since the capabilities of the evironment (e.g. maps, user context) can
     * change post session creation / restore
     *
     * @param  context   context to check
     * @param  operation operation to check
     *
     *
     * @throws  ServiceCloudConnectorError if the target mapping does not support the given user role
     *
     */
    private static void     validateContext(ConnectorContext context, Operation operation)
    {
      // This rejects a session whose mapping does not allow anonymous users when the connection is
      // anonymous, or when it is a contact connection on an interview that is not contact-context.
      // If none of the three mapping kinds below match, nothing is thrown here.
      if (!context.getConnectorMapping().isAllowedForAnonymousUser() &&
          (context.isAnonymousConnection() ||
           (context.isContactConnection() && (!context.getConnectorMapping().isContactContextInterview()))))
      {
        if (context.getConnectorMapping().isContactContextInterview()) {
          if (context.getConnectorMapping().isAllowedForAccountUser())
          {
            throw new MissingUserAuthenticationError("Invalid identity - expected Contact or Agent"); // TODO more specific error
          }
          throw new  MissingContactAuthenticationError("Invalid identity - expected Contact");
        } else if (context.getConnectorMapping().isContactIdentity()) {
          throw new MissingContactAuthenticationError("Identity mapping specified, but no valid user supplied in query string");
        } else if (context.getConnectorMapping().isAgentIdentity()) {
          throw new  MissingAgentAuthenticationError("Identity mapping specified, but no valid user supplied in SAML token");
        }
      }
      // Only agents may supply an initID without an input mapping.
      if (context.isAgentConnection() == false &&
          context.getConnectorMapping().getInputMapping() == null &&
          context.hasPreseedId()) {
        throw new ServiceCloudConnectorError("OPA-RN-102", "No input mapping specified, but initID supplied in query string");
      }
      // A non-optional input mapping requires an initID for agents, and for contacts when the
      // identity mapping is a contact identity.
      if ((context.isAgentConnection() ||
           (context.isContactConnection() && context.getConnectorMapping().isContactIdentity())) &&
          context.getConnectorMapping().getInputMapping() != null &&
          context.getConnectorMapping().getInputMapping().isOptional() == false &&
          context.hasPreseedId() == false) {
        throw new ServiceCloudConnectorError("OPA-RN-107", "Non-optional input mapping specified, but no initID supplied in query string");
      }
      // Only the checkpoint operations get a further check. SEED, SEED_DYNAMIC_DATA, SUBMIT and
      // QUERY rely on the common checks above.
      switch(operation) {
        case RESUME :
        case PERSIST :
        case CHECK_FOR_CHECKPOINT :
          if (context.supportsCheckpointsForCurrentUser() == false) {
            // This role name can be "Agent" or "UNKNOWN", unlike the user type seeded in
            // seedConnectorProperties.
            throw new   ServiceCloudConnectorError("OPA-RN-112", "Active deployment does not support checkpoints for user type " + (context.isAnonymousConnection() ? USER_ROLE_ANONYMOUS : (context.isContactConnection() ? USER_ROLE_CONTACT : (context.isAgentConnection() ? "Agent" : "UNKNOWN"))));
          }
          break;
      }
    }

  /**
   * Populates connector attributes with (optional) seeding based on connector context information (e.g. agent / contact ids)
   *
   * @param     session        session for which to seed data
   *
   * @return    TransactionResult       result of submitting the seeded data (empty if there is nothing to seed)
   */
  @Override
  public TransactionResult seedDynamicData(InterviewSession session) {
    // Here validateContext is outside any try, so a direct caller gets the exception thrown rather
    // than an error in the result.
    validateContext(context, Operation.SEED_DYNAMIC_DATA);
    TransactionResult result = new TransactionResult();
    InterviewUserData data = seedConnectorProperties(context);
    if (data != null) {
      result.copyAllFrom(session.submit(data));
    }
    return(result);
  }

  /**
   * This method updates the corresponding RightNow ServiceCloud record data using the given AnswerInstance data
   *
   * @param    session     session for which to update data
   *
   * @return   TransactionResult      will include any entities added/updated in the save operation e.g. a new contact or assessment created
   */
  @Override
  public TransactionResult submitData(InterviewSession session, List<InterviewAttachment> additionalSubmitFiles)
  {
    TransactionResult result = new TransactionResult();
    try {
      validateContext(context, Operation.SUBMIT);
      // Submission needs at least one of an output mapping or an identity output mapping.
      if (context.getConnectorMapping().getOutputMapping() == null) {
        if (context.getConnectorMapping().getIdentityOutputMapping() == null) {
          throw new ServiceCloudConnectorError("OPA-RN-103", "Cannot submit data: no Identity Upsert or Output mapping defined");
        }
      }
      InterviewUserData createdOrUpdatedData = SaveService.saveData(context, session, additionalSubmitFiles, result);
      // The saved data is submitted back into the session. The TransactionResult returned by this
      // submit is not merged into result.
      session.submit(createdOrUpdatedData);
    } catch (Exception ex) { // Wrap any exception as a ServiceCloudConnectorError to fit the interface of the adaptor interface
      logger.error(RNLoggingUtil.getLoggableErrorMessage("Error for policy model " + session.getRulebase().getVersionedName() + " - " + ex.getMessage(), ex));
      if (ex instanceof Error) {
        result.addError((Error)ex);
      } else if (ex instanceof DocumentGenerationException) {
        result.addError(new DocumentGenerationError(((DocumentGenerationException)ex).getDocumentId(),ex.getMessage(),ex));
      } else {
        result.addError(new ServiceCloudConnectorError(ex));
      }
    }
    return result;
  }

  /**
   * Used to retrieve an external data set from the target source (webservice or table)
   *
   * @param       entityName         entity to get a data set for
   * @param       parentInstances    instances of the root entity to retrieve data set for
   * @param       parameterSets      parameter values of the query expression
   *
   * @return      ExternalDataSet[]  list containing either:
   *                                  - external data set for each given parameter set (set may be empty)
   *                                  - a null value where a data set could not be fetched
   *
   * @throws DynamicDataLoadError
   *                                  if the target source can not be reached
   *                                  if attribute information can not be loaded
   *                                  if loaded attribute information can not be converted into a valid Java format
   * @throws ServiceCloudConnectorError if the target mapping does not support the given user role
   */
  @Override
  public List<ExternalEntitySet> getExternalInstances(String entityName, List<EntityInstance> parentInstances, List<Object[]> parameterSets) {
      try {
        validateContext(context, Operation.QUERY);
        // If the query mapping itself is null, the resulting NullPointerException is caught below
        // and wrapped as a DynamicDataLoadError.
        EntityMapping      entMapping = context.getConnectorMapping().getQueryMapping().getEntity(entityName);
        if ((entMapping == null) || (entMapping.getTableQuery() == null)) {
          throw new ServiceCloudConnectorError("OPA-RN-108","Missing query mapping for entity: " + entityName);
        }
        QueryCache                    queryCache    = context.getQueryCache();
        int                           instCount     = parentInstances.size();
        List<OptimisedQuery>        uncachedQueries = new ArrayList<OptimisedQuery>(instCount);
        List<Object []>             uncachedParams  = new ArrayList<Object []>(instCount);
        // A parameter set that appears twice in parameterSets is queued once per occurrence,
        // because the cache is filled only after the batch runs.
        for (Object[]               params : parameterSets) {
          ExternalEntitySet         cacheResult    = queryCache.getCacheResults(entMapping, params);
          if (cacheResult == null) {
            OptimisedQuery          optQuery       = QueryExpression.optimisedQuery(entMapping.getTableQuery(), params);
            // A query whose optimised expression is null needs no remote call. An empty InputData
            // is cached for it, with the query's completeness, so the read-back loop below still
            // finds an entry.
            if (optQuery.getExpr() == null) {
              queryCache.cacheQuery(entMapping, params, new InputData(), optQuery.getCompleteness());
            } else {
              // uncachedParams and uncachedQueries grow together, so index i in one matches index
              // i in the other. The list returned by executeBatchedQueries is read by that same
              // index, so it must keep the order of uncachedQueries.
              uncachedParams.add(params);
              uncachedQueries.add(optQuery);
            }
          }
        }
        if (uncachedQueries.size() > 0) {
          List<InputData>    data = QueryService.executeBatchedQueries(context, entMapping, uncachedQueries, uncachedParams);
          for (int i = 0; i < uncachedQueries.size(); ++i) {
            queryCache.cacheQuery(entMapping, uncachedParams.get(i), data.get(i), uncachedQueries.get(i).getCompleteness());
          }
        }
        // Results are read back from the cache in parameterSets order, so output index i answers
        // parameter set i. The capacity hint uses parentInstances.size(), which is only a sizing
        // guess, not a rule that the two lists match.
        List<ExternalEntitySet>    results = new ArrayList<ExternalEntitySet>(parentInstances.size());
        for (Object[]              params  : parameterSets) {
          results.add(queryCache.getCacheResults(entMapping, params));
        }
        return results;
      } catch (DynamicDataLoadError | ServiceCloudConnectorError  ex) {
        logger.error("Error for policy model " + context.getVersionedPolicyModelName() + " - " + ex.getMessage(), ex);
        throw ex;
      }
      catch (RuntimeException runEx) {
        logger.error("Error for policy model " + context.getVersionedPolicyModelName() + " - Can not execute dynamic data load query on entity "+'\"'+entityName+'\"'+": " + runEx.getMessage(), runEx);
        throw new DynamicDataLoadError(runEx.getMessage(),runEx);
      }
  }

    @Override
    public  void  populateExternalInstances(EntityInstance[] instancesToPopulate) {
      try {
          // Validation runs before the empty check, so an invalid context fails even when there is
          // nothing to populate.
          validateContext(context, Operation.QUERY);
          if (instancesToPopulate.length == 0) {
              return;
          }
          context.getQueryCache().populateQueryInstances(instancesToPopulate, context.getConnectorMapping().getQueryMapping());
      } catch (RuntimeException runEx) {
        logger.error("Error for policy model " + context.getVersionedPolicyModelName() + " - Can not populate dynamically loaded data: " + runEx.getMessage(), runEx);
        // Errors that are already connector or data-load errors are rethrown as they are, so they
        // are not wrapped twice.
        if ((runEx instanceof DynamicDataLoadError) || (runEx instanceof ServiceCloudConnectorError)) {
          throw runEx;
        } else {
          throw new DynamicDataLoadError(runEx.getMessage(),runEx);
        }
      }
    }
}
