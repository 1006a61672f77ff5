/*
 * Routes interview seeding and submission to one of two Siebel clients, chosen per rulebase.
 * getInstance builds a fresh adapter holding the shared SiebelProperties and both clients.
 * seedData loads by caseID or preseeds by preseedID, then submits the data into the session;
 * submitData saves and keeps the returned case ID in caseID, which the state methods carry across
 * persistence. load and save check that the token's user owns the case and that the config ID
 * matches the rulebase's configured one. They use the IO client when the mapping attribute is "IO"
 * or "IntegrationObject", otherwise the BO client.
 */
package com.oracle.determinations.web.siebel;

import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.SecurityToken;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.interview.engine.data.error.DataAdaptorError;
import com.oracle.determinations.interview.engine.data.error.DataSaveError;
import com.oracle.determinations.interview.engine.data.model.InterviewUserData;
import com.oracle.determinations.interview.engine.exceptions.PluginException;
import com.oracle.determinations.interview.engine.plugins.InterviewSessionPlugin;
import com.oracle.determinations.interview.engine.plugins.InterviewSessionRegisterArgs;
import com.oracle.determinations.interview.engine.plugins.data.DataAdaptorPlugin;
import com.oracle.determinations.interview.engine.plugins.data.PersistenceContext;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Data adaptor plugin that routes loads and saves to the Integration Object client or the business
 * object client, depending on the rulebase's mapping attribute. Seeding with a caseID parameter
 * loads that case, with a preseedID parameter preseeds from that Siebel object; submitting saves
 * the session under the case loaded or saved last.
 */
public final class SiebelDataAdapter implements DataAdaptorPlugin {

	private static final Logger	log	= Logger.getLogger(SiebelDataAdapter.class);

	/** Seed parameter naming the case to load, and the state key the case ID is kept under. */
	public static final String CASE_ID_PARAM = "caseID";

	/** The user the data adaptor acts for, set through setAuthorizedUser. */
	private String				authorizedUser	= null;
	/** The case ID of the last load or save. */
	private String				caseID	= null;

	private String				discoveredCaseIDOnLoad	= null;
	/**
	 * save uses this as the business object ID when it is called with a null case ID.
	 */
	private String				siebelObjectID	= null;			// last Siebel object id seen by load
	private SiebelProperties	properties = null;
	private SiebelBOClient		siebelBOClient	= null;
	private SiebelIOClient		siebelIOClient	= null;

	/**
	 * Each call returns a new adapter, so the caseID and siebelObjectID state belongs to that one
	 * instance.
	 */
	@Override
	public InterviewSessionPlugin getInstance(InterviewSessionRegisterArgs args) {

		SiebelProperties props = SiebelProperties.getInstance();
		SiebelDataAdapter dataAdapter = new SiebelDataAdapter();

		dataAdapter.setSiebelProperties(props);
		// The two setSiebelClient overloads are picked by argument type, so these two calls fill
		// different fields.
		dataAdapter.setSiebelClient(new SiebelBOClient(props));
		dataAdapter.setSiebelClient(new SiebelIOClient(props));

		// return the initialized data adapter
		return dataAdapter;
	}

	private void setSiebelClient(SiebelBOClient client) {
		siebelBOClient = client;
	}

	private void setSiebelClient(SiebelIOClient siebelIOClient) {
		this.siebelIOClient = siebelIOClient;
	}

	public SiebelProperties getSiebelProperties() {
		return properties;
	}

	public void setSiebelProperties(SiebelProperties properties) {
		this.properties = properties;
	}

	public InterviewUserData preseed(SecurityToken token, String businessObjectId, InterviewRulebase rulebase) throws PluginException {

		String mapping = this.properties.getConfiguration(rulebase.getName());
		String user = token.getIdentifier();
		// Joins an empty first field, the user, the object ID and the configuration with commas,
		// e.g. user u1, object 42, configuration M gives ",u1,42,M"; load then parses it through
		// SiebelCase.
		String caseId = ","+user+","+businessObjectId+","+mapping;
		log.debug("getting preseed data for user=" + user + " siebel object id= " + businessObjectId + " mapping="+mapping);
		return load(token, caseId, rulebase);

	}

	public InterviewUserData load(SecurityToken token, String caseId, InterviewRulebase rulebase) throws PluginException {

		try {

			SiebelCase siebelCase = new SiebelCase(caseId);

			// With simple case IDs the configuration and user come from the properties and the
			// token rather than from the case string.
			if (properties.isSimpleCaseId()) {
				siebelCase.setConfigID(properties.getConfiguration(rulebase.getName()));
				siebelCase.setUserID(token.getIdentifier());
			}

			String sessionID = siebelCase.getSessionID();
			String configID = siebelCase.getConfigID();
			String bizObjID = siebelCase.getBusinessObjectID();
			String userID = siebelCase.getUserID();

			// Throws PluginException when the rulebase is null, has no configured ID, or the
			// configured ID differs from configID.
			verifyConfigForRulebase(configID, rulebase);

			// only the owning user may load the session
			if (!userID.equals(token.getIdentifier())) {
				throw new PluginException(MessageFormat.format("Current user ''{0}'' does not have permission to load requested session.", token.getIdentifier()));
			}

			// nothing identifies existing data, so start empty
			if (sessionID == null && bizObjID == null) {
				return new InterviewUserData();
			}

			String mapping = properties.getObjectMappingAttribute(rulebase.getName());

			// remember the last Siebel object ID we got
			siebelObjectID = bizObjID;

			// "IO" and "IntegrationObject" are the only values that select the IO client; any
			// other value, null included, goes to the BO client.
			if ("IO".equals(mapping) || "IntegrationObject".equals(mapping)) {
				return siebelIOClient.loadSession(rulebase, siebelCase);
			}

			return siebelBOClient.loadSession(rulebase, siebelCase);
		}
		catch(Exception e) {
			log.error("An error occurred while loading the session", e);
			// A PluginException keeps its own message, which seedData turns into the user-visible
			// error; other exceptions are wrapped.
			if(e instanceof PluginException) throw (PluginException)e;
			throw new PluginException("An error occured", e);
		}
	}

	/**
	 * Always queries through the BO client, whatever the rulebase's mapping attribute.
	 */
	public String[] listCases(SecurityToken token, InterviewRulebase rulebase) {
		String userID = token.getIdentifier();
		String configID = properties.getConfiguration(rulebase.getName());

		SiebelCase siebelCase = new SiebelCase();
		siebelCase.setConfigID(configID);
		siebelCase.setUserID(userID);

		RetrieveSessionListRequest request = siebelBOClient.createRetrieveSessionListRequest(siebelCase);
		request.sendRequest();

		// The list's format follows the simple-case-ID setting, matching what load expects back.
		return siebelBOClient.createCaseList(request, properties.isSimpleCaseId());
	}

	/**
	 * The adapter supplies case IDs itself, and save returns the ID to keep.
	 */
	public boolean dataAdaptorProvidesCaseID() {
		return true;
	}

	public String save(SecurityToken token, String caseId, InterviewSession oSession) {

		log.debug("save called with caseID" + caseId);

		SiebelCase siebelCase = new SiebelCase(caseId);

		InterviewRulebase rulebase = oSession.getRulebase();
		// Each part falls back when the case string lacks it: the configuration from properties,
		// the user from the token, and the object ID from the last load when caseId is null.
		String configID = siebelCase.getConfigID() != null ? siebelCase.getConfigID() : properties.getConfiguration(rulebase.getName());
		String bizObjID = caseId != null ? siebelCase.getBusinessObjectID() : this.siebelObjectID;
		String userID = siebelCase.getUserID() != null ? siebelCase.getUserID() : token.getIdentifier();
		String sessionID = siebelCase.getSessionID();

		// only the owning user may save the session
		if (siebelCase.getUserID() != null && !siebelCase.getUserID().equals(token.getIdentifier())) {
			throw new PluginException(MessageFormat.format("Current user ''{0}'' does not have permission to save requested session.", token.getIdentifier()));
		}

		// fall back to a case ID discovered during load
		if (discoveredCaseIDOnLoad != null && sessionID == null) {
			siebelCase.setSessionID(discoveredCaseIDOnLoad);
		}

		// no defaults; check that Siebel config id matches the rulebase
		if (configID == null) {
			throw new PluginException("Cannot save session because configuration ID not supplied.");
		}
		verifyConfigForRulebase(configID, rulebase);

		siebelCase.setConfigID(configID);
		siebelCase.setBusinessObjectID(bizObjID);
		siebelCase.setUserID(userID);

		String mapping = properties.getObjectMappingAttribute(rulebase.getName());

		// Same routing rule as load, so a case is saved through the client that loaded it.
		if ("IO".equals(mapping) || "IntegrationObject".equals(mapping)) {
			return siebelIOClient.saveSession(oSession, siebelCase, properties.isSimpleCaseId());
		}

		return siebelBOClient.saveSession(oSession, siebelCase, properties.isSimpleCaseId());

	}

	/**
	 * PluginException is thrown here from save, which declares no checked exceptions, so it is
	 * unchecked; submitData's RuntimeException catch therefore covers it.
	 */
	private void verifyConfigForRulebase(String configId, InterviewRulebase rulebase) {
		if (rulebase == null) {
			throw new PluginException("Rulebase cannot be null");
		}
		// check we have the config id for this rulebase from the Siebel properties file
		String verify = properties.getConfiguration(rulebase.getName());
		if (verify == null) {
			throw new PluginException(MessageFormat.format( "Config Id for rulebase {0} is not present in the {1} file.",
					rulebase.getName(), "siebel-data-adapter.properties"));
		}
		if (!configId.equals(verify)) {
			throw new PluginException(MessageFormat.format(
					"The config Id for rulebase {0} must be {1} but was {2}", rulebase.getName(), verify, configId));
		}
	}

	/** The token of the authorized user. */
	private SecurityToken getToken() {
		// Copies the user at call time, so a later setAuthorizedUser does not change a token
		// already handed out.
		final String user = authorizedUser;
		return new SecurityToken() {
			@Override
			public String getIdentifier() {
				return user;
			}
		};
	}

	@Override
	public void setAuthorizedUser(String ssoToken) {
		this.authorizedUser = ssoToken;
	}

	public String getCaseID() {
		return caseID;
	}

	@Override
	public TransactionResult seedData(InterviewSession session, Map<String, String> params) {
		TransactionResult result = new TransactionResult();
		// When both parameters are present, caseID takes precedence and preseedID is ignored.
		String caseId = params.get(CASE_ID_PARAM);
		String preseedId = params.get("preseedID");
		// Without a case ID or preseed ID nothing identifies existing data, so the session starts empty.
		if ((caseId == null || caseId.length() == 0) && (preseedId == null || preseedId.length() == 0)) {
			return result;
		}
		try {
			InterviewUserData userData;
			if (caseId != null && caseId.length() > 0) {
				userData = load(getToken(), caseId, session.getRulebase());
				// Set only after a successful load; a preseed leaves caseID as it was, so the
				// first save after a preseed uses the remembered object ID.
				this.caseID = caseId;
			} else {
				userData = preseed(getToken(), preseedId, session.getRulebase());
			}
			// The loaded data is submitted into the session, and that submission's result is
			// merged into the returned one.
			result.copyAllFrom(session.submit(userData));
		}
		catch (PluginException e) {
			// Load failures are reported in the result rather than thrown, so the interview
			// continues with an error.
			result.addError(new DataAdaptorError(e.getMessage()));
		}
		return result;
	}

	@Override
	public TransactionResult seedDynamicData(InterviewSession session) {
		return null;
	}

	/**
	 * Saves under the current caseID and replaces it with the ID returned, so the next save
	 * updates the same record.
	 */
	@Override
	public TransactionResult submitData(InterviewSession session) {
		TransactionResult result = new TransactionResult();
		try {
			this.caseID = save(getToken(), this.caseID, session);
		}
		catch (RuntimeException e) {
			log.error("An error occurred while saving the session", e);
			result.addError(new DataSaveError(e.getMessage()));
		}
		return result;
	}

	@Override
	public boolean getSupportsCheckpoints() {
		return false;
	}

	@Override
	public boolean hasCheckpointForContext(TransactionResult transResult, Map<String, String> extraData) {
		return false;
	}

	@Override
	public Map<String, String> getDataAdaptorState(PersistenceContext persistenceCtx) {
		Map<String, String> state = new HashMap<String, String>();
		// Omitted when null; restoring such a state then sets caseID to null, because the key is
		// absent.
		if (this.caseID != null) state.put(CASE_ID_PARAM, this.caseID);
		return state;
	}

	@Override
	public void restoreDataAdaptorState(Map<String, String> dataAdaptorState, PersistenceContext persistenceCtx) {
		// Replaces caseID even when the key is missing, so the restored adapter matches the saved
		// state exactly.
		this.caseID = dataAdaptorState.get(CASE_ID_PARAM);
	}

	@Override
	@Deprecated
	public void setSessionAdaptorContext(byte[] dataAdaptorContext, InterviewSession session) {
	}

	/**
	 * Returns no result; checkpoints are reported as unsupported, and persistence goes through
	 * getDataAdaptorState instead.
	 */
	@Override
	public TransactionResult persistSessionState(byte[] persistedState) {
		return null;
	}

	/**
	 * Returns no bytes; a restore relies on restoreDataAdaptorState to bring back the case ID.
	 */
	@Override
	public byte[] restoreSession(TransactionResult transResult, Map<String, String> restoreParams) {
		return null;
	}
}
