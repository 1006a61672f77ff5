/*
 * Captures a LocalSessionContext as serialisable data and rebuilds an equivalent context from it.
 * The constructor reduces live objects to rebuildable parts: the interview session as a
 * SerialInterviewSession plus rulebase id and name, the debug manager as its UUID, the chat stack
 * as SerialChatState objects and the data adaptor as its failover state map. create builds a new
 * LocalSessionContext with the stored id, uid, path and timeout, then restores rulebase, resource
 * manager, adaptor and interview session from the servlet context before the other values, because
 * the debug manager and chat states need the restored rule session.
 */
package com.oracle.determinations.web.platform.controller.local;

import com.oracle.determinations.connector.core.DataAdaptor;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.SerialInterviewSession;
import com.oracle.determinations.interview.engine.plugins.data.PersistenceContext;
import com.oracle.determinations.interview.web.common.controller.SubmitDataCache;
import com.oracle.determinations.interview.web.common.resources.ResourceManager;
import com.oracle.determinations.remote.SessionEngineXmlManager;
import com.oracle.determinations.web.platform.servlet.WebDeterminationsServletContext;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("unused")
public final class SerialSessionContext implements Serializable {

    /**
     * Null when the context had no interview session, in which case create leaves the new context
     * without one.
     */
    private SerialInterviewSession interviewSession;

    /**
     * Together with rulebaseName, used by create to fetch the policy model again from the servlet
     * context.
     */
    private String rulebaseId;
    private String rulebaseName;
    private String deploymentNamespace;
    private SubmitDataCache tempSubmitData;
    private String sessionUuid;
    private String[] visitedScreens;
    private String interviewFence;
    private Map<String,String> captchaAnswers;
    private HashSet<String> completeCaptcahs;
    private Map<String, String> sessionAttributes;
    /**
     * Stays null when the context has no data adaptor, so create restores none.
     */
    private Map<String, String> dataAdaptorState = null;
    
    private boolean secure;
    private String id;
    private String uid;
    private String contextPath;
    private int interviewTimeout;

    private boolean disableEnforcedStyles;
    private String deprecatedAPIVersion;
    private String chatApiVersion = null;
    /**
     * Null when the chat stack was empty; otherwise one entry per stack entry, in stack iteration
     * order.
     */
    private List<SerialChatState> chatState = null;

    /**
     * Fixed stream version id; changing it makes stored session snapshots unreadable.
     */
    private static final long serialVersionUID = 3773700836571808858L;

    public SerialSessionContext(LocalSessionContext ctx) {

        InterviewSession localSession = ctx.getInterviewSession();
        if (localSession != null) {
            this.interviewSession = new SerialInterviewSession(localSession);
            this.rulebaseId = localSession.getRulebase().getIdentifier();
            this.rulebaseName = localSession.getRulebase().getName();
        }

        this.deploymentNamespace = ctx.getDeploymentNamespace();

        SubmitDataCache tmpData = ctx.getTempSubmitData();
        if (tmpData != null) {
            // Errors, warnings and value maps are copied into new lists and maps, so later changes
            // to the live cache stay out of the snapshot.
            this.tempSubmitData = new SubmitDataCache(new ArrayList<>(tmpData.getErrors()),
                    new ArrayList<>(tmpData.getWarnings()), new HashMap<>(tmpData.getLastSubmittedValues()),
                    new HashMap<>(tmpData.getNewAttachments()), tmpData.getScreenId());
        } else {
            this.tempSubmitData = null;
        }
        SessionEngineXmlManager sessionManager = ctx.getDebugSessionManager();
        if (sessionManager != null) {
            this.sessionUuid = sessionManager.getSessionUuid();
        } else {
            this.sessionUuid = null;
        }
        Set<String> screens = ctx.getVisitedScreens();
        if (screens == null) {
            // A null set becomes an empty array, so create always sets a visited screens list.
            visitedScreens = new String[0];
        } else {
            visitedScreens = new String[screens.size()];
            screens.toArray(visitedScreens);
        }
        this.interviewFence = ctx.getInterviewFence();
        
        this.secure = ctx.isSecure();
        this.captchaAnswers  = ctx.getCaptchaAnswers();
        this.completeCaptcahs = ctx.getCompletedCaptchas();
        this.sessionAttributes = ctx.getSessionAttributes();
        this.id = ctx.getId();
        this.uid = ctx.getUid();
        this.contextPath = ctx.getContextPath();
        this.interviewTimeout = ctx.getInterviewTimeout();
        this.disableEnforcedStyles = ctx.isDisabledEnforcedStyles();        
        this.deprecatedAPIVersion = ctx.getDeprecatedAPIVersion();
        this.chatApiVersion = ctx.getChatApiVersion();
        // The chat stack must not be null; an empty one leaves chatState null.
        if(ctx.getChatStack().size()>0){
            this.chatState = new ArrayList<>();
            for(JSONChatState state:ctx.getChatStack()){
                this.chatState.add(new SerialChatState(state));
            }
        }

        if (ctx.getDataAdaptor() != null) {
            // The adaptor reports its state for the failover context, the same context create
            // passes when restoring it.
            this.dataAdaptorState = ctx.getDataAdaptor().getDataAdaptorState(PersistenceContext.Failover);
        } 
    }

    public LocalSessionContext create(WebDeterminationsServletContext servletContext) {

        // The new context is built first because the adaptor restore below takes its cookie
        // updater and the context itself.
        LocalSessionContext newCtx = new LocalSessionContext(contextPath, servletContext, deploymentNamespace, secure, id, uid, interviewTimeout);

        if (interviewSession != null) {
            // recreate the rulebase
            InterviewRulebase rulebase = servletContext.getPolicyModelManager().getPolicyModel(
                    rulebaseId, rulebaseName);
            // recreate the resource manager
            ResourceManager manager = servletContext.getResourceManager(rulebase);
            // recreate the data adaptor
            DataAdaptor adaptor = null;
            // Without saved adaptor state or an adaptor factory, the interview session is created
            // with a null adaptor.
            if (dataAdaptorState != null && servletContext.getDataAdaptorFactory() != null) {
                adaptor = servletContext.getDataAdaptorFactory().restoreAdaptor(rulebase, dataAdaptorState, null, null,
                        PersistenceContext.Failover, newCtx.getAdaptorCookieUpdater(), newCtx);
            }
            InterviewSession session = interviewSession.create(servletContext.getPluginRegistry(),
                    servletContext.getConfiguration(), rulebase, adaptor);
            newCtx.setInterviewSession(session, manager, adaptor);
        }
        newCtx.setTempSubmitData(tempSubmitData);
        // The debug manager needs the rebuilt rule session, so it is restored only when an
        // interview session was saved along with a UUID.
        if (sessionUuid != null && interviewSession != null) {
            SessionEngineXmlManager sessionManager = new SessionEngineXmlManager(newCtx.getInterviewSession().getRuleSession());
            sessionManager.setSessionUuid(sessionUuid);
            newCtx.setDebugSessionManager(sessionManager);
        }
        if (visitedScreens != null) {
            newCtx.setVisitedScreens(Arrays.asList(visitedScreens));
        }
        newCtx.setInterviewFence(interviewFence);
        newCtx.setCaptchaAnswers(captchaAnswers);
        newCtx.setCompletedCaptchas(completeCaptcahs);
        newCtx.setSessionAttributes(sessionAttributes);
        newCtx.setDeprecatedAPIVersion(deprecatedAPIVersion);
        newCtx.setDisabledEnforcedStyles(disableEnforcedStyles);
        newCtx.setChatApiVersion(chatApiVersion);
        if(chatState!=null){
            // One SerialChatSession serves the whole stack so instances recorded by earlier states
            // are visible to later ones; this needs the interview session rebuilt above.
            SerialChatSession serialChatSession = new SerialChatSession(newCtx.getInterviewSession().getRuleSession());

            for(int idx = 0; idx < chatState.size(); idx++){
                // Only the last state is flagged true, e.g. with three saved states only index 2.
                newCtx.pushChatState(serialChatSession.applySerialChatState(chatState.get(idx), idx == chatState.size()-1));
            }
        }
        
        return newCtx;

    }
}
