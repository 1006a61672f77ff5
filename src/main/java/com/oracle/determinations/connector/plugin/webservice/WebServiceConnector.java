/*
 * Connects an interview session to an external web-service data source. It seeds the session from
 * a load call, submits session data through a save call and maps the reply back, stores and
 * fetches checkpoints, and answers on-demand queries for external entity instances. Every
 * operation works through one AdapterContext built from the rulebase's mapping file. That context
 * holds the mapping, the instance mapping that ties engine instances to source rows, the request
 * context and a query cache. Instances come only from createNew or restoreFrom, and restoreFrom
 * reads back the state that getDataAdaptorState writes.
 */
package com.oracle.determinations.connector.plugin.webservice;

import com.oracle.determinations.connector.core.AuthorizationContainer;
import com.oracle.determinations.connector.core.DataAdaptor;
import com.oracle.determinations.connector.core.RequestParamsUpdater;
import com.oracle.determinations.connector.core.data.InputData;
import com.oracle.determinations.connector.core.data.QueryCache;
import com.oracle.determinations.connector.core.data.Table;
import com.oracle.determinations.connector.core.exceptions.DynamicDataLoadError;
import com.oracle.determinations.connector.core.mapping.AdapterMapping;
import com.oracle.determinations.connector.core.mapping.EntityMapping;
import com.oracle.determinations.connector.core.mapping.OptimisedQuery;
import com.oracle.determinations.connector.core.mapping.QueryExpression;
import com.oracle.determinations.connector.core.webservice.exceptions.WebServiceConnectorException;
import com.oracle.determinations.connector.core.webservice.mapping.EntityInstanceMapping;
import com.oracle.determinations.connector.core.webservice.mapping.Mapping;
import com.oracle.determinations.connector.core.webservice.mapping.MappingReader;
import com.oracle.determinations.connector.core.webservice.model.DataMapper;
import com.oracle.determinations.connector.core.webservice.model.InputDataMapper;
import com.oracle.determinations.connector.plugin.webservice.service.CheckpointService;
import com.oracle.determinations.connector.plugin.webservice.service.ExecuteQueryService;
import com.oracle.determinations.connector.plugin.webservice.service.LoadService;
import com.oracle.determinations.connector.plugin.webservice.service.SaveService;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.ExternalEntityHandler;
import com.oracle.determinations.engine.ExternalEntitySet;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.interview.engine.InterviewAttachment;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.interview.engine.data.model.InterviewEntityInstance;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.exceptions.DocumentGenerationException;
import com.oracle.determinations.interview.engine.plugins.data.PersistenceContext;
import com.oracle.determinations.interview.web.common.exceptions.error.DocumentGenerationError;
import com.oracle.determinations.interview.web.common.exceptions.error.TransactionError;
import com.oracle.determinations.util.configuration.RuntimeConfigurationProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WebServiceConnector implements DataAdaptor, ExternalEntityHandler 
{
	/**
	 * One shared logger category receives every error and warning line this class writes,
	 * including response warnings.
	 */
	private static final Logger logger = LogManager.getLogger("DataAdapterErrorLogger");
	
	/**
	 * The data source type names handed to MappingReader.importMapping together with the
	 * rulebase's mapping file.
	 */
	private static String[] SUPPORTED_DATA_SOURCE = new String[] { "WebService", "EngagementCloud" };
	
	/**
	 * Owns all per-connector state; every public operation reads or updates it, so one connector
	 * must not be shared between sessions.
	 */
	private final AdapterContext context;
	private final RuntimeConfigurationProvider propertiesProvider;

	private WebServiceConnector(InterviewRulebase rulebase, RuntimeConfigurationProvider propertiesProvider, RequestParamsUpdater paramsUpdater,
								AuthorizationContainer authContainer)
	{
		// The mapping file is imported again each time a connector is built, including the
		// throwaway connector made by getCheckpoint.
		Mapping rbMapping = MappingReader.importMapping(rulebase.getMappingFile(), rulebase.getRulebase(), SUPPORTED_DATA_SOURCE);
		
		this.propertiesProvider = propertiesProvider;
		
		this.context = new AdapterContext(rbMapping, rulebase, propertiesProvider, paramsUpdater, authContainer);
	}

	public static WebServiceConnector createNew(InterviewRulebase rulebase, Map<String, String> initArgs, RuntimeConfigurationProvider propertiesProvider,
			RequestParamsUpdater paramsUpdater, AuthorizationContainer authContainer)
	{
		WebServiceConnector connector = new WebServiceConnector(rulebase, propertiesProvider, paramsUpdater, authContainer);
		// A fresh connector takes its request context directly from the init arguments; its
		// instance mapping is whatever the new context starts with.
		connector.context.setRequestContext(initArgs);
		
		return connector;
	}
	
	public static WebServiceConnector restoreFrom(InterviewRulebase rulebase, Map<String, String> state, Set<Entity> lostDataEntities, PersistenceContext persist,
			RuntimeConfigurationProvider propertiesProvider, RequestParamsUpdater paramsUpdater, AuthorizationContainer authContainer)
	{
		WebServiceConnector connector = new WebServiceConnector(rulebase, propertiesProvider, paramsUpdater, authContainer);
		
		// The saved instance mapping is restored only when the state holds one; otherwise the
		// context keeps the mapping it was constructed with.
		if (state.containsKey("instance-mapping"))
		{
			connector.context.restoreInstanceMapping(state.get("instance-mapping"));
			
			// Stale rows are dropped only for a checkpoint restore on a rulebase that asks to
			// ignore stale checkpoint data; other restores keep the mapping as saved.
			if (rulebase.getIgnoreStaleCheckpointData() && persist == PersistenceContext.Checkpoint)
				connector.context.getEntityInstanceMapping().cleanInvalidData(rulebase, lostDataEntities);
		}
		
		// The whole state map is passed as request context, so the keys getDataAdaptorState wrote,
		// such as the serialised instance mapping, are passed along with it.
		connector.context.setRequestContext(state);
		
		return connector;
	}
	
	public static byte[] getCheckpoint(InterviewRulebase rulebase, Map<String, String> resumeParams, RuntimeConfigurationProvider propertiesProvider,
			RequestParamsUpdater paramsUpdater, AuthorizationContainer authContainer)
	{
		// A connector is created only to obtain a context built from the resume parameters; the
		// connector itself is discarded.
		AdapterContext context = WebServiceConnector.createNew(rulebase, resumeParams, propertiesProvider, paramsUpdater, authContainer).context;

		TransactionResult result = new TransactionResult();
		byte[] snapshot = null;
		
		try
    	{
    		snapshot = CheckpointService.getCheckpoint(context, result);
    	}
    	catch (Exception ex)
    	{
    		logger.error(getLoggableErrorMessage("Error restoring session data via Connection: " + context.getMapping().getDataSourceName() + "\n" + ex.getMessage(), ex));
    		// Engine errors are added unchanged so their own details survive, and anything else is
    		// wrapped in a DataAdapterError so the result always holds an engine error type.
    		if (ex instanceof com.oracle.determinations.interview.engine.data.error.Error)
    			result.addError((com.oracle.determinations.interview.engine.data.error.Error) ex);
    		else
    			result.addError(new DataAdapterError(ex));
    	}
    	
    	// A failure collected above is turned into a thrown TransactionError carrying the result,
    	// so callers get either the snapshot bytes or an exception.
    	if (!result.isSuccess())
    	{
    		throw new TransactionError("Error loading checkpoint.", result);
    	}
    	
    	return snapshot;
	}
	
	/**
	 * Prefixes the message with a hub code: a DataAdapterError supplies its own, anything else
	 * gets OPA-DATA-108. For a DataAdapterError with code OPA-DATA-112 and message m, the result
	 * is "OPA-DATA-112:m".
	 */
	private static String getLoggableErrorMessage(String message, Throwable e)
	{
		if (e instanceof DataAdapterError)
		{
	         DataAdapterError err = (DataAdapterError) e;
	         return String.format("%s:%s", err.getErrorCode(), message);
		}
		return String.format("%s:%s", "OPA-DATA-108", message);
	}
	
	public AdapterContext getContext()
	{
		return this.context;
	}
	
	@Override
    public TransactionResult seedData(InterviewSession session)
    {
    	TransactionResult result = new TransactionResult();
    	String versionedName = session.getRulebase().getVersionedName();
    	// Resetting first means a repeated seed does not carry state over from an earlier load.
    	context.resetState();
    	
    	try
    	{
            InputData data = LoadService.loadData(context, session);
            if (data != null)
            {
            	// Role and user come from the load response's properties and are set even when the
            	// mapping has no input mapping.
            	context.setAuthorizedRole(data.getProperty("user-role"));
            	context.setAuthorizedUser(data.getProperty("user-id"));
            	
            	AdapterMapping inputMapping = context.getMapping() != null ? context.getMapping().getInputMapping() : null;
            	if (inputMapping != null)
                {
                	EntityInstanceMapping instMapping = context.getEntityInstanceMapping();
                	// The final argument is false here and true in seedDynamicData; the mapper
                	// builds an engine transaction from the loaded tables.
                	DataMapper mapper = InputDataMapper.getMapper(context.getConnectorProperties().getVersion(), data, inputMapping, 
                			session.getRuleSession(), instMapping, false);
                	
                	result.copyAllFrom(session.submit(mapper.getTransaction()));
                	
                	if (result.isSuccess())
                	{
                		// The instance mapping is synced with the loaded rows only after the
                		// engine accepts the transaction, so a rejected transaction leaves it
                		// unchanged by this step.
                		instMapping.syncInstances(session.getRuleSession(), true, mapper.getRowsByEntity());
                	}
                	
                	logResponseWarnings(versionedName, mapper.getWarnings(), false);
                	
                	String globalTableName = inputMapping.getGlobalEntityMapping().getTableName();
                	// Only the first table named like the global entity's table is checked; if no
                	// such table exists, the global instance is left as mapped.
                	for (Table table : data.getTables())
                	{
                		if (!table.getName().equals(globalTableName))
                			continue;
                		
                		if (table.getRows().size() == 0)
                		{
                			// An empty global table leaves the global instance unknown
                			instMapping.markGlobalAsUnknown();
                		}
                		break;
                	}
                	
                	// This check runs after the table scan, so in the create scenario the global
                	// instance ends up unknown whatever the load returned.
                	if (context.getMapping().getOutputScenario() == Mapping.OutputScenario.CREATE)
                	{
                		// The create scenario always starts from an unknown global instance
                		instMapping.markGlobalAsUnknown();
                	}
                }
            }
    	}
    	catch (Exception ex)
    	{
	    	logger.error(getLoggableErrorMessage("Error for policy model " + versionedName + " via Connection: " + context.getMapping().getDataSourceName() + "\n" + ex.getMessage(), ex));
    		if (ex instanceof com.oracle.determinations.interview.engine.data.error.Error)
    			result.addError((com.oracle.determinations.interview.engine.data.error.Error) ex);
    		else
    			result.addError(new DataAdapterError(ex));
    	}
    	
        return result;
    }
	
	/**
	 * Unlike seedData, this does not reset context state and catches nothing, so exceptions from
	 * the load or the mapper reach the caller. With no mapping or no input mapping it returns an
	 * empty result.
	 */
	@Override
    public TransactionResult seedDynamicData(InterviewSession session)
    {
    	TransactionResult result = new TransactionResult();
    	String versionedName = session.getRulebase().getVersionedName();
    	
    	EntityInstanceMapping instMapping = context.getEntityInstanceMapping();
    	AdapterMapping inputMapping = context.getMapping() != null ? context.getMapping().getInputMapping() : null;
    	if (context.getMapping() != null && inputMapping != null)
    	{    	
	        InputData data = LoadService.loadData(context, session);
	        if (data != null && data.getTables().size() != 0)
	        {
	        	DataMapper mapper = InputDataMapper.getMapper(context.getConnectorProperties().getVersion(), data, inputMapping, 
	        			session.getRuleSession(), instMapping, true);
	        	result.copyAllFrom(session.submit(mapper.getTransaction()));
	        	
	        	if (result.isSuccess())
	        	{
	        		// Each non-global instance in the accepted transaction either leaves the
	        		// instance mapping if it was deleted or is marked known in it.
	        		for (InterviewEntityInstance interviewInst : mapper.getTransaction().getAllInstances())
	        		{
	        			if (interviewInst.getIdentifier().isGlobal())
	        				continue;
	        			
	        			// Status 4 marks a deleted instance
	        			if (interviewInst.getStatus() == InterviewEntityInstance.STATUS_DELETE)
	        			{
	        				instMapping.removeInstance(interviewInst.getIdentifier());
	        			}
	        			else
	        			{
	        				instMapping.markInstanceKnown(interviewInst.getIdentifier(), null);
	        			}
	        		}
	        	}
	        	logResponseWarnings(versionedName, mapper.getWarnings(), false);
	        }
	        else
	        {
	        	// A null or table-less response is logged as OPA-DATA-114 and submits nothing, so
	        	// the returned result holds no errors.
	        	logger.error(String.format("%s:%s", "OPA-DATA-114", 
	        			String.format("Warning for policy model %s via Connection: %s\nThe Load response did not contain any tables.", 
		        				versionedName, context.getMapping().getDataSourceName())));
	        }
    	}
    	
        return result;
    }
	
	@Override
	public TransactionResult submitData(InterviewSession session, List<InterviewAttachment> additionalSubmitFiles)
	{
    	TransactionResult result = new TransactionResult();
    	String versionedName = session.getRulebase().getVersionedName();
    	
       	try
    	{
        	AdapterMapping outputMapping = context.getMapping() != null ? context.getMapping().getOutputMapping() : null;
        	if (context.getMapping() != null && outputMapping != null)
        	{
				// The save call receives the session and the extra attachments, and its reply is
				// read as input data to map back into the session.
				InputData data = SaveService.saveData(context, session, additionalSubmitFiles);
				
				EntityInstanceMapping instMapping = context.getEntityInstanceMapping();
				
				// The instance mapping is first brought up to date with the rule session so the
				// save reply is mapped against the instances as they now stand.
				instMapping.syncInstances(session.getRuleSession());
				
				DataMapper mapper = InputDataMapper.getMapper(context.getConnectorProperties().getVersion(), data, outputMapping, 
						session.getRuleSession(), instMapping, false);
				result.copyAllFrom(session.submit(mapper.getTransaction()));
				
				if (result.isSuccess())
				{
					// As in seedData, the rows returned by the save are recorded only when the
					// engine accepted the mapped transaction.
					instMapping.syncInstances(session.getRuleSession(), true, mapper.getRowsByEntity());
				}
				
				logResponseWarnings(versionedName, mapper.getWarnings(), true);
        	}
    	}
    	catch (Exception ex)
    	{
    		logger.error(getLoggableErrorMessage("Error for policy model " + versionedName +  " - " + ex.getMessage(), ex));
    		// A DocumentGenerationException becomes a DocumentGenerationError carrying its
    		// document id; other non-engine exceptions become DataAdapterError.
    		if (ex instanceof com.oracle.determinations.interview.engine.data.error.Error)
    			result.addError((com.oracle.determinations.interview.engine.data.error.Error) ex);
    		else if (ex instanceof DocumentGenerationException)
    			result.addError(
    					new DocumentGenerationError(((DocumentGenerationException) ex).getDocumentId(), ex.getMessage(), ex));
    		else
    			result.addError(new DataAdapterError(ex));
    	}
    	
		return result;
	}

	/**
	 * Writes one error-level log line per warning code, choosing a hub code and a description
	 * worded for Save or Load. For example, WARN_NO_TABLES on a load logs "OPA-DATA-114:Warning
	 * for policy model X via Connection: Y", then "No tables in the Load response: " and the
	 * warning's detail on separate lines.
	 */
	private void logResponseWarnings(String rulebase, Map<Integer, String> warnings, boolean submitRequest)
	{
		for (Integer code : warnings.keySet())
		{
			String hubCode, codeDescription;
			if (code.equals(InputDataMapper.WARN_MISSING_FIELDS))
			{
				hubCode = "OPA-DATA-113";
				codeDescription = String.format("Expected fields were missing from the %s response:", submitRequest ? "Save" : "Load");
			}
			else if (code.equals(InputDataMapper.WARN_NO_TABLE_ROWS))
			{
				hubCode = "OPA-DATA-115";
				codeDescription = String.format("Rows were missing from tables in the %s response:", submitRequest ? "Save" : "Load");
			}
			else if (code.equals(InputDataMapper.WARN_NO_TABLES))
			{
				hubCode = "OPA-DATA-114";
				codeDescription = String.format("No tables in the %s response: ", submitRequest ? "Save" : "Load");
			}
			else
			{
				// Any code not matched above is logged under OPA-DATA-199 rather than skipped.
				hubCode = "OPA-DATA-199";
				codeDescription = String.format("Unknown error encountered during %s request", submitRequest ? "Save" : "Load");
			}
			
			logger.error(String.format("%s:%s", hubCode,
						String.format("Warning for policy model %s via Connection: %s\n%s\n%s", rulebase, context.getMapping().getDataSourceName(), codeDescription, warnings.get(code))));
		}
	}
	
	@Override
	public boolean hasCheckpoints()
	{
		throw new WebServiceConnectorException("WSC adapter called unimplemented 'hasCheckpoints' function.");
	}
	
	@Override
	public Map<String, String> getDataAdaptorState(PersistenceContext persistType)
	{
		// Builds the state that restoreFrom reads back, with the "instance-mapping" key holding
		// the serialised instance mapping.
		HashMap<String, String> map = new HashMap<String, String>();

		map.put("product-version", "12.2.19");
	    map.put("connector-service-version", this.context.getConnectorProperties().getVersion());
	    map.put("instance-mapping", context.getEntityInstanceMapping().serialise());
	    
	    // Checkpoint state leaves out the request context. For other persistence types, putAll
	    // runs last, so a request-context key with the same name as a key above replaces it.
	    if (persistType != PersistenceContext.Checkpoint)
	    	map.putAll(context.getRequestContext());
	    
	    return map;
	}
	
	@Override
    public TransactionResult saveCheckpoint(byte[] checkpointData)
    {
		TransactionResult result = new TransactionResult();

		// When the mapping does not support checkpoints, nothing is sent and an empty result is
		// returned.
		if (context.getMapping().getSupportsCheckpoints())
		{
	    	try
	    	{
	    		// If setCheckpoint throws, this assignment never happens, so the catch block adds
	    		// the error to the empty result created above.
	    		result = CheckpointService.setCheckpoint(context, checkpointData);
	    	}
	    	catch (Exception ex)
	    	{
	    		logger.error(getLoggableErrorMessage("Error persisting session data via Connection: " + context.getMapping().getDataSourceName() + "\n" + ex.getMessage(), ex));
	    		if (ex instanceof com.oracle.determinations.interview.engine.data.error.Error)
	    			result.addError((com.oracle.determinations.interview.engine.data.error.Error) ex);
	    		else result.addError(new DataAdapterError(ex));
	    	}
		}
    	return result;
    }

	@Override
	public List<ExternalEntitySet> getExternalInstances(String entityName, List<EntityInstance> parentInstances, List<Object[]> parameterSets)
	{
		// Looks up the query mapping for the entity, then returns one result set per parent
		// instance, in the same order. parameterSets is read by the same index, so it needs at
		// least as many entries as parentInstances.
		EntityMapping entMapping = context.getMapping().getQueryMapping().getEntity(entityName);
		
		try
		{
			if (entMapping == null)
			{
				throw new DataAdapterError("OPA-DATA-112", 
						"No query mapping for entity: " + entityName, context.getVersionedRulebaseName());
			}
			
			QueryCache queryCache = this.context.getQueryCache();
			Session session = null;
			
			int instCount = parentInstances.size();
			List<ExternalEntitySet> results = new ArrayList<ExternalEntitySet>(instCount);
			
			for (int i = 0; i < instCount; ++i)
			{
				Object[] parameters = parameterSets.get(i);
				// A cached result for the same entity mapping and parameters is reused, so
				// repeated parameter sets cost one query.
				ExternalEntitySet result = queryCache.getCacheResults(entMapping, parameters);
				
				if (result == null)
				{
					OptimisedQuery optQuery = QueryExpression.optimisedQuery(entMapping.getTableQuery(), parameters);
					
					InputData data;
					// When optimisation leaves no expression, an empty InputData is cached without
					// calling the service.
					if (optQuery.getExpr() == null)
					{
						data = new InputData();
					}
					else
					{
						// The session is taken lazily from the first parent that actually needs a
						// query and then reused for later queries.
						if (session == null)
						{
							session = parentInstances.get(i).getSession();
						}
						data = ExecuteQueryService.executeQuery(entMapping, optQuery, context, parameters, session);
					}
					
					// The result is cached first and then read back from the cache, so cache hits
					// and misses return the same form of result.
					queryCache.cacheQuery(entMapping, parameters, data, optQuery.getCompleteness()); 
					result = queryCache.getCacheResults(entMapping, parameters);
				}
				results.add(result);
			}
			return results;
		}
		catch (DynamicDataLoadError ex)
		{
			logger.error("Error for policy model " + context.getVersionedRulebaseName() + " - " + ex.getMessage(), ex);
			// DynamicDataLoadError is logged and rethrown unchanged; any other runtime failure is
			// wrapped in one below.
			throw ex;
		}
		catch (RuntimeException ex)
		{
			logger.error("Error for policy model " + context.getVersionedRulebaseName() + " - " + "Can not execute dynamic data load query on entity \"" +
					entityName + "\": " + ex.getMessage(), ex);
			throw new DynamicDataLoadError(ex.getMessage(), ex);
		}
	}

	@Override
	public void populateExternalInstances(EntityInstance[] instancesToPopulate)
	{
		try
		{
			// An empty array returns at once without touching the query cache or the instance
			// mapping.
			if (instancesToPopulate.length == 0)
			{
				return;
			}
			
			// The query cache fills the given instances from cached query data and returns each
			// populated instance's row alias keyed by its identifier.
			HashMap<InterviewInstanceIdentifier, String> entRowAlias = this.context.getQueryCache().populateQueryInstances(
					instancesToPopulate, this.context.getMapping().getQueryMapping());
			
			// Register the row aliases of the populated instances in the instance mapping
			EntityInstanceMapping instMap = context.getEntityInstanceMapping();
			for (Map.Entry<InterviewInstanceIdentifier, String> entry : entRowAlias.entrySet())
			{
				instMap.addAlias(entry.getKey(), entry.getValue());
			}
		}
		catch (RuntimeException ex)
		{
			logger.error("Error for policy model " + context.getVersionedRulebaseName() + " - " +
					"Can not populate dynamically loaded data: " + ex.getMessage(), ex);
			
			// As in getExternalInstances, callers only ever see DynamicDataLoadError: existing
			// ones pass through and other runtime failures are wrapped.
			if (ex instanceof DynamicDataLoadError)
			{
				throw ex;
			}
			throw new DynamicDataLoadError(ex.getMessage(), ex);
		}
	}

}
