/*
 * Collects statistics events for one batch in memory and writes them to storage when commit is
 * called. Callers first load the stored session logs for a set of session uids or call
 * createSession. Then they feed in authorization, screen render, screen submit and assessment
 * events, which change the held SessionStatisticsLog objects or add to the pending collections.
 * Deployment versions and session templates are cached in each instance, so repeated events for
 * the same deployment version read storage once. An event for a session uid that is not held is
 * logged and dropped, so a session must be loaded or created before its events arrive.
 */
package com.oracle.determinations.hub.service;

import com.oracle.determinations.hub.exception.HubServiceException;
import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.AssessmentStatisticsLog;
import com.oracle.determinations.hub.model.DataService;
import com.oracle.determinations.hub.model.DeploymentVersion;
import com.oracle.determinations.hub.model.FunctionStatisticsItem;
import com.oracle.determinations.hub.model.RulebaseData;
import com.oracle.determinations.hub.model.SessionFunctionType;
import com.oracle.determinations.hub.model.SessionProductType;
import com.oracle.determinations.hub.model.SessionScreenLog;
import com.oracle.determinations.hub.model.SessionScreenTemplate;
import com.oracle.determinations.hub.model.SessionScreenTransitionType;
import com.oracle.determinations.hub.model.SessionStatisticsLog;
import com.oracle.determinations.hub.model.SessionStatisticsTemplate;
import com.oracle.determinations.hub.model.StatisticsAuthRole;
import com.oracle.determinations.hub.model.StatisticsRulebase;
import com.oracle.determinations.hub.storage.AssessmentStatisticsDAO;
import com.oracle.determinations.hub.storage.DataServiceDAO;
import com.oracle.determinations.hub.storage.DeploymentDAO;
import com.oracle.determinations.hub.storage.FunctionStatisticsDAO;
import com.oracle.determinations.hub.storage.RulebaseDAO;
import com.oracle.determinations.hub.storage.jdbc.SessionStatisticsV2DAOImpl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StatisticsTransaction {
	private final static Logger LOGGER			= LogManager.getLogger(StatisticsTransaction.class);
	
	private final SessionStatisticsV2DAOImpl sessionStatisticsDAO;
	private final DeploymentDAO				deploymentDAO;
	private final RulebaseDAO				rulebaseDAO;
	private final AssessmentStatisticsDAO	assessmentStatisticsDAO;
	private final FunctionStatisticsDAO		functionStatisticsDAO;
	private final DataServiceDAO			dataServiceDAO;
	
	/**
	 * Keyed by session uid, this holds both loaded and newly created logs. commit passes every
	 * value to saveSessionLogs, whether or not an event touched it.
	 */
	private final Map<String, SessionStatisticsLog>		transactionSessionLogs			= new HashMap<>();
	/**
	 * Uids of sessions built by createSession in this instance.
	 */
	private final HashSet<String>									newTransactionSessionUids	= new HashSet<>();
	/**
	 * Uids of sessions changed by an authorization, render or submit event.
	 */
	private final HashSet<String>									updatedTransactionSessionUids	= new HashSet<>();
	/**
	 * As a HashSet, this drops repeated items according to FunctionStatisticsItem's equals and
	 * hashCode. Many sessions on one deployment and function then yield a single entry.
	 */
	private final HashSet<FunctionStatisticsItem>			updatedFunctionStatistics	= new HashSet<>();
	private final ArrayList<AssessmentStatisticsLog>	newAssessments							= new ArrayList<>();
	/**
	 * This also stores null for ids that storage did not find, so a missing id is only queried
	 * once per instance.
	 */
	private final HashMap<Integer, DeploymentVersion>				cachedDeploymentVersionsById	= new HashMap<>();
	/**
	 * Keyed by deployment version id. An entry is added only after a template has been found or
	 * created.
	 */
	private final HashMap<Integer, SessionStatisticsTemplate>		cachedSessionTemplates = new HashMap<>();
	
	public StatisticsTransaction(SessionStatisticsV2DAOImpl sessionStatisticsDAO, AssessmentStatisticsDAO assessmentStatisticsDAO, DeploymentDAO deploymentDAO, RulebaseDAO rulebaseDAO, DataServiceDAO dataServiceDAO, FunctionStatisticsDAO functionStatisticsDAO) {
		this.sessionStatisticsDAO		= sessionStatisticsDAO;
		this.assessmentStatisticsDAO	= assessmentStatisticsDAO;
		this.deploymentDAO				= deploymentDAO;
		this.rulebaseDAO				= rulebaseDAO;
		this.functionStatisticsDAO		= functionStatisticsDAO;
		this.dataServiceDAO				= dataServiceDAO;
	}
	
	/**
	 * A later load replaces any held log with the same uid, including one built by createSession.
	 */
	public void loadSessionLogs(Set<String> sessionUids) {
		List<SessionStatisticsLog> logs = sessionStatisticsDAO.loadSessionLogs(sessionUids);
		
		for (SessionStatisticsLog log : logs) {
			transactionSessionLogs.put(log.getSessionUid(), log);
		}
	}
	
	/**
	 * The template is looked up first in the instance cache, then in storage. Failing both, it is
	 * built from the parsed rulebase's screen templates and persisted. A HubStorageException is
	 * logged and rethrown as HubServiceException.
	 */
	private SessionStatisticsTemplate getStatisticsTemplate(DeploymentVersion deploymentVersion) {
		try {
			SessionStatisticsTemplate template = cachedSessionTemplates.get(deploymentVersion.getId());
			
			if (template != null) {
				return template;
			}
			
			template = sessionStatisticsDAO.findTemplate(deploymentVersion.getId());
			
			if (template == null) {
				LOGGER.debug("Initialising new session template");
				
				// Rulebase data is fetched only when no stored template exists. A null result
				// means no template can be built.
				RulebaseData	rulebaseData	= rulebaseDAO.getRulebaseDeploymentVersionIfActivatable(deploymentVersion.getId());
				
				if (rulebaseData == null) {
					throw new HubServiceException("Could not find rulebase data: deploymentVersionId " + deploymentVersion.getId());
				}
				
				StatisticsRulebase rulebase		= StatisticsRulebase.parse(rulebaseData.getName(), rulebaseData.getData());
				template= new SessionStatisticsTemplate(deploymentVersion.getDeploymentId(), deploymentVersion.getId());
				
				template.addAllScreenTemplates(rulebase.getScreenTemplates());
				// The id returned by createTemplate is stored on the template, because
				// createSession copies template.getId() into each new session log.
				template.setId(sessionStatisticsDAO.createTemplate(template));
			}
			
			cachedSessionTemplates.put(deploymentVersion.getId(), template);
			return template;
		}
		catch(HubStorageException ex) {
			String message = "Storage exception occurred while initialising session statistics template";
			LOGGER.error(message, ex);
			throw new HubServiceException(message, ex);
		}
	}
	
	/**
	 * The containsKey check, not a null test, is what lets cached null results return without a
	 * second storage call.
	 */
	private DeploymentVersion findDeploymentVersion(int deploymentVersionId) {
		if (cachedDeploymentVersionsById.containsKey(deploymentVersionId))
			return cachedDeploymentVersionsById.get(deploymentVersionId);
		
		DeploymentVersion version = deploymentDAO.getDeploymentVersionById(deploymentVersionId);
		
		cachedDeploymentVersionsById.put(deploymentVersionId, version);
		
		return version;
	}
	
	/**
	 * Returns null when the deployment version id is unknown. Otherwise it uses the cached or
	 * newly created template.
	 */
	private SessionStatisticsTemplate getStatisticsTemplate(int deploymentVersionId) {
		DeploymentVersion version = findDeploymentVersion(deploymentVersionId);
		
		if (version == null)
			return null;
		
		return getStatisticsTemplate(version);
	}
	
	/**
	 * An unknown deployment version id makes this return without registering the session. A
	 * HubStorageException is logged and swallowed, so later events for that uid are then ignored
	 * with a warning.
	 */
	public void createSession(
			String                      sessionUid,
			int                         deploymentVersionId,
			SessionProductType          productType,
			String			            releaseVersion,
			SessionFunctionType         functionType,
			String			            functionVersion,
			StatisticsAuthRole	        authRole,
			byte[]                      authId,
			Date                        createdDate) {
		
		try {
			DeploymentVersion version = findDeploymentVersion(deploymentVersionId);
			
			if (version == null)
				return;
			
			// The function statistics item is added before the template lookup and log build. It
			// stays in the set even if a later step throws.
			updatedFunctionStatistics.add(new FunctionStatisticsItem(version.getDeploymentId(), productType, functionType, functionVersion));
			
			SessionStatisticsTemplate		       template    = getStatisticsTemplate(version);
			SessionStatisticsLog.Builder	statisticsLogBuilder =
					new SessionStatisticsLog.Builder()
					.forSessionUid(sessionUid)
					.forTemplateId(template.getId())
					.forDeploymentId(version.getDeploymentId())
					.forDeploymentVersionId(version.getId())
					.forProduct(productType, releaseVersion)
					.forFunction(functionType, functionVersion)
					.withAuthId(authId)
					.withAuthRole(authRole)
					.createdOn(createdDate);

            // Data service details are added only when the version's flag equals
            // DATA_SERVICE_USED_TRUE. dsVersion stays null when the data service or its version is
            // not found.
            if (version.getDataServiceUsed() == DeploymentVersion.DATA_SERVICE_USED_TRUE) {
                DataService dataService  = dataServiceDAO.getById(version.getDataServiceId());
                String      dsVersion    = dataService != null && dataService.getVersion() != null ? dataService.getVersion().getVersion() : null;

                statisticsLogBuilder.withDataService(version.getDataServiceId(), version.getDataServiceType(), dsVersion);
            }
            
			SessionStatisticsLog session = statisticsLogBuilder.build();
			
			newTransactionSessionUids.add(sessionUid);
			// Replaces any log already held for this uid.
			transactionSessionLogs.put(sessionUid, session);
		}
		catch(HubStorageException ex) {
			String message = "Hub runtime exception occurred while initialising session statistics";
			LOGGER.error(message, ex);
		}
	}
	
	/**
	 * Changes happen only when the role differs or the session has no auth id yet. A repeat event
	 * with the same role on a session that has an id leaves everything, including the last
	 * modified date, untouched.
	 */
	public void recordSessionAuthorization(String sessionUid, StatisticsAuthRole role, byte[] md5, Date eventDate) {
		SessionStatisticsLog session = transactionSessionLogs.get(sessionUid);
		
		if (session == null) {
			LOGGER.warn("Ignoring session authentication event. Existing session statistics could not be found for session: " + sessionUid);
			return;
		}
		
		if ((session.getAuthRole() != role) || (!session.hasAuthId())) {
			session.setAuthRole(role);
			session.setAuthId(md5);
			session.setLastModifiedDate(eventDate);
			
			// Every existing screen log takes the new role and auth id and is marked updated so it
			// is saved as well.
			for (SessionScreenLog screen : session.getSessionScreenLogs()) {
				screen.setAuthRole(role);
				screen.setAuthId(md5);
				
				session.addUpdatedSessionScreenLog(screen);
			}
			
			updatedTransactionSessionUids.add(sessionUid);
		}
	}
	
	/**
	 * Each render closes the previous screen log, if there is one, and opens a new log for the
	 * rendered screen. The transition type records how the user got there. The new log's index is
	 * the screen log count read before it is added, so indexes run 0, 1, 2.
	 */
	public void recordScreenRender(String sessionUid, String screenId, Date eventDate) {
		LOGGER.debug("Handling session screen render event");
		
		SessionStatisticsLog session = transactionSessionLogs.get(sessionUid);
		
		if (session == null) {
			LOGGER.warn("Ignoring session screen submit event. Existing statistics could not be found for session: " + sessionUid);
			return;
		}
		
		SessionStatisticsTemplate		sessionTemplate	= getStatisticsTemplate(session.getDeploymentVersionId());
		SessionScreenTemplate			screenTemplate	= sessionTemplate.getScreenTemplateByScreenGuid(screenId);
		
		if (screenTemplate == null) {
			LOGGER.warn("Ignoring session screen render event. Screen '" + screenId + "' not found in session template: " + sessionTemplate.getDeploymentId() + ":" + sessionTemplate.getDeploymentVersionId());
			return;
		}
		
		SessionScreenLog previousScreen = session.getLastSessionScreenLog();
		
		// With no previous screen, this is the session's first render, which is recorded as
		// entered by POST.
		if (previousScreen == null) {
			SessionScreenLog firstScreen	= new SessionScreenLog(
					screenTemplate.getGuid(),
					screenTemplate.getOrder(),
					screenTemplate.getAction(), 
					session.getSessionScreenLogCount(),
					session.getAuthRole(),
					session.getAuthId());
			
			firstScreen.setEntryDate(eventDate);
			firstScreen.setEntryTransition(SessionScreenTransitionType.POST);
			firstScreen.setSubmitDate(null);
			firstScreen.setExitDate(null);
			firstScreen.setExitTransition(SessionScreenTransitionType.NONE);
			
			session.addNewSessionScreenLog(firstScreen);
		}
		else {
			// The same screen being rendered again is a repost. The old log exits with REPOST and
			// a fresh log enters with REPOST, so a screen shown twice has two logs.
			if (previousScreen.getGuid().equals(screenTemplate.getGuid())) {
				previousScreen.setExitDate(eventDate);
				previousScreen.setExitTransition(SessionScreenTransitionType.REPOST);
				
				session.addUpdatedSessionScreenLog(previousScreen);
				
				SessionScreenLog repostScreen	= new SessionScreenLog(
						screenTemplate.getGuid(),
						screenTemplate.getOrder(),
						screenTemplate.getAction(),
						session.getSessionScreenLogCount(),
						session.getAuthRole(),
						session.getAuthId());
				
				repostScreen.setEntryDate(eventDate);
				repostScreen.setEntryTransition(SessionScreenTransitionType.REPOST);
				repostScreen.setSubmitDate(null);
				repostScreen.setExitDate(null);
				repostScreen.setExitTransition(SessionScreenTransitionType.NONE);
				
				session.addNewSessionScreenLog(repostScreen);
			}
			else {
				// The move to a different screen counts as POST when the previous screen was
				// submitted, else GET. For example, A rendered, A submitted, then B rendered gives
				// A exit POST and B entry POST. Without the submit, both would be GET.
				SessionScreenTransitionType transitionType = previousScreen.hasSubmitDate() ? SessionScreenTransitionType.POST : SessionScreenTransitionType.GET;
				
				previousScreen.setExitDate(eventDate);
				previousScreen.setExitTransition(transitionType);
				
				session.addUpdatedSessionScreenLog(previousScreen);
				
				SessionScreenLog nextScreen	= new SessionScreenLog(
						screenTemplate.getGuid(),
						screenTemplate.getOrder(),
						screenTemplate.getAction(),
						session.getSessionScreenLogCount(),
						session.getAuthRole(),
						session.getAuthId());
				
				nextScreen.setEntryDate(eventDate);
				nextScreen.setEntryTransition(transitionType);
				nextScreen.setSubmitDate(null);
				nextScreen.setExitDate(null);
				nextScreen.setExitTransition(SessionScreenTransitionType.NONE);
				
				session.addNewSessionScreenLog(nextScreen);
			}
		}
		
		// Completion is sticky: once true it stays true. Until then it is set from whether the
		// rendered screen's template is a stop action.
		if (!session.isCompleted())
			session.setCompleted(screenTemplate.isStopAction());

		session.setLastModifiedDate(eventDate);

		updatedTransactionSessionUids.add(sessionUid);
	}
	
	/**
	 * A submit only applies to the most recently rendered screen. Its submit date is what
	 * recordScreenRender later reads to choose POST over GET.
	 */
	public void recordScreenSubmit(String sessionUid, String screenId, Date eventDate) {
		SessionStatisticsLog session = transactionSessionLogs.get(sessionUid);
		
		if (session == null) {
			LOGGER.warn("Ignoring session screen submit event. Existing statistics could not be found for session: " + sessionUid);
			return;
		}
		
		SessionStatisticsTemplate	sessionTemplate	= getStatisticsTemplate(session.getDeploymentVersionId());
		SessionScreenTemplate		screenTemplate	= sessionTemplate.getScreenTemplateByScreenGuid(screenId);
		
		if (screenTemplate == null) {
			LOGGER.warn("Ignoring session screen submit event. Screen '" + screenId + "' was not found in session template: " + sessionTemplate.getDeploymentId() + ":" + sessionTemplate.getDeploymentVersionId());
			return;
		}

		SessionScreenLog screen = session.getLastSessionScreenLog();
		
		// A submit before any render has no screen log to mark.
		if (screen == null) {
			LOGGER.warn("Ignoring session screen submit event. No record of screen render exists for session: " + sessionUid);
			return;
		}
		
		// A submit for a screen that is not the last one rendered is dropped rather than applied
		// to an older log.
		if (!screen.getGuid().equals(screenTemplate.getGuid())) {
			LOGGER.warn("Ignoring session screen submit event. Screen '" + screenTemplate.getGuid() + "' was not the last screen rendered for session: " + sessionUid);
			return;
		}
		
		screen.setSubmitDate(eventDate);
		
		session.addUpdatedSessionScreenLog(screen);
		session.setLastModifiedDate(eventDate);
		
		updatedTransactionSessionUids.add(sessionUid);
	}
	
	/**
	 * deploymentVersionId must be non-null, since it is unboxed to int when passed to
	 * findDeploymentVersion. An unknown id records nothing, not even the function statistics item.
	 */
	public void recordAssessment(
			Integer              deploymentVersionId,
			SessionProductType   productType,
			String				 releaseVersion,
			SessionFunctionType  functionType,
			String				 functionVersion,
			Date				 eventDate,
			int					 casesRead,
			int					 casesProcessed,
			long				 durationMillis) {
		DeploymentVersion version = findDeploymentVersion(deploymentVersionId);
		
		if (version == null) {
			return;
		}
		
		updatedFunctionStatistics.add(new FunctionStatisticsItem(version.getDeploymentId(), productType, functionType, functionVersion));

		// Each call adds one log, so two identical calls produce two assessment records.
		newAssessments.add(
			new AssessmentStatisticsLog(
				version.getDeploymentId(),
				version.getId(),
				productType,
				releaseVersion,
				functionType,
				functionVersion,
				eventDate,
				casesRead,
				casesProcessed,
				durationMillis
			)
		);
	}

	/**
	 * This writes session logs, then new assessments, then the function statistics items. Nothing
	 * is cleared afterwards, so a second commit passes the same collections to storage again.
	 */
	public void commit() {
		sessionStatisticsDAO.saveSessionLogs(transactionSessionLogs.values());
		assessmentStatisticsDAO.saveAssessmentStatistics(newAssessments);
		functionStatisticsDAO.batchUpdateFunctionStatisticsLog(updatedFunctionStatistics);
	}
}
