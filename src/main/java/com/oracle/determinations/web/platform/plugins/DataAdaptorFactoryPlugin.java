package com.oracle.determinations.web.platform.plugins;

import com.oracle.determinations.connector.core.AuthorizationContainer;
import com.oracle.determinations.connector.core.DataAdaptor;
import com.oracle.determinations.connector.core.RequestParamsUpdater;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.plugins.data.PersistenceContext;
import com.oracle.determinations.interview.web.common.plugins.PlatformPlugin;

import java.util.Map;
import java.util.Set;

/**
 * A factory class used to instantiate data adaptors used for data persistence.
 *
 */
public interface DataAdaptorFactoryPlugin extends PlatformPlugin {
	/**
	 * Builds a fresh adaptor. Unlike restoreAdaptor, it takes no parameter entities and no
	 * persistence context.
	 */
	DataAdaptor createNewAdaptor(final InterviewRulebase rulebase,
	                             final Map<String, String> connectorData,
	                             final String requestOperation,
	                             final RequestParamsUpdater paramsUpdater,
	                             final AuthorizationContainer authContainer);

	/**
	 * Restore a data adaptor for an interview session.
	 * 
	 * @param rulebase
	 *            the interview rulebase
	 * @param connectorData
	 *            connector data as passed in the flow document
	 * @param paramSet
	 *            the parameter entities
	 * @param requestOperation
	 *            name of the operation which initiated the restore
	 * @param persistenceContext
	 *            the persistence context
	 * @param paramsUpdater
	 *            updater applied to the request params
	 * @param authContainer
	 *            credentials used for authenticating against external services
	 * @return an instantiated data adaptor
	 */
	DataAdaptor restoreAdaptor(final InterviewRulebase rulebase,
	                           final Map<String, String> connectorData,
	                           final Set<Entity> paramSet,
	                           final String requestOperation,
	                           final PersistenceContext persistenceContext,
	                           final RequestParamsUpdater paramsUpdater,
	                           final AuthorizationContainer authContainer);

	/**
	 * Takes the same arguments as createNewAdaptor and returns the checkpoint as a raw byte array.
	 * The caller must interpret or store those bytes.
	 */
	public byte[] getCheckpoint(final InterviewRulebase rulebase,
	                            final Map<String, String> connectorData,
	                            final String requestOperation,
	                            final RequestParamsUpdater paramsUpdater,
	                            final AuthorizationContainer authContainer);

	/**
	 * Returns the factory instance to use. Unlike servlet plugins, it receives no register args,
	 * so it cannot be given a servlet context this way.
	 */
	public DataAdaptorFactoryPlugin getInstance();
}
