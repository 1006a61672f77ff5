package com.oracle.determinations.interview.web.v2_0.controller;

import com.oracle.determinations.connector.core.AuthorizationContainer;
import com.oracle.determinations.engine.Formatter;
import com.oracle.determinations.interview.engine.InterviewGoal;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.RestoredSession;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.interview.engine.screens.CaptchaInterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewScreen;
import com.oracle.determinations.interview.web.common.ApplicationContext;
import com.oracle.determinations.interview.web.common.controller.SubmitDataCache;
import com.oracle.determinations.interview.web.common.datamodel.screen.controls.ControlFactory;
import com.oracle.determinations.interview.web.common.resources.MessageService;
import com.oracle.determinations.interview.web.common.resources.ResourceManager;
import com.oracle.determinations.util.URI;
import com.oracle.determinations.util.plugins.events.EventDispatchContainer;
import com.oracle.determinations.util.plugins.instrumentation.InstrumentationDispatchContainer;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Map;

/**
 * One web interview: its interview session, the resources of its rulebase and locale, and the
 * state the web layer keeps beside the session (visited screens, interview fence, CAPTCHA answers,
 * the data of a failed submit). A data adaptor or plug-in sets the user it authorised on it.
 */
public interface SessionContext extends EventDispatchContainer, InstrumentationDispatchContainer, AuthorizationContainer
{
    /** The identifier of the context within its cache (the session segment of its URLs). */
    String getId();

    /** The web application's context path ("" for the root). */
    String getContextPath();

    /** The path that the context's URLs start with: context path, secure flag, namespace and id. */
    String getVirtualContextPath();

    String getDeploymentNamespace();

    boolean isSecure();

    String getAuthorizedUser();

    InterviewSession getInterviewSession();

    boolean hasActiveSession();

    void destroySession();

    /** Starts a new interview of the named rulebase; start parameters go to the data adaptor, "seedData" seeds it. */
    TransactionResult startNewInterview(String rulebaseName, String locale, Map<String, String> startParams);

    /** Restores an interview from a checkpoint; failures come back in the result. */
    RestoredSession restoreFromCheckpoint(InterviewRulebase rulebase, String locale, InputStream checkpointStream,
                                          Map<String, String> resumeParams);

    /** Submits the session's data to the data adaptor after a screen whose action is submit. */
    TransactionResult doConnectorSubmit(InterviewScreen screen);

    /** Saves a checkpoint of the interview at the goal through the data adaptor. */
    TransactionResult connectorCheckpointSession(InterviewGoal goal, boolean resumeOnNextScreen);

    /** Starts the interview over, in the same rulebase and locale. */
    TransactionResult restartSession();

    /** Moves the interview to another locale of its rulebase. */
    TransactionResult changeLanguage(String newLocale);

    ApplicationContext getApplicationContext();

    ResourceManager getResourceManager();

    MessageService getMessageService();

    Formatter getFormatter();

    ControlFactory getControlFactory();

    HashSet<String> getVisitedScreens();

    boolean hasVisitedScreen(String id);

    void markVisitedScreen(String id);

    /** The last screen that was submitted to the data adaptor; screens before it are not submitted again. */
    String getInterviewFence();

    void setInterviewFence(String screenId);

    Map<String, String> getCaptchaAnswers();

    boolean isCaptchaComplete(CaptchaInterviewControl captchaCtrl);

    void markCaptchaComplete(CaptchaInterviewControl captchaCtrl);

    HashSet<String> getCompletedCaptchas();

    void setCompletedCaptchas(HashSet<String> completedCaptchas);

    Map<String, String> getSessionAttributes();

    int getInterviewTimeout();

    SubmitDataCache getTempSubmitData();

    void setTempSubmitData(SubmitDataCache tempSubmitData);

    /** The base URL of the application-wide static resources. */
    String getStaticResourcesRoot();

    /** The base URL of the resources of the interview's rulebase and locale. */
    String getResourcesRoot(URI currentRequestURI);

    /** The chat API version that the chat interview of this context was started with. */
    String getChatApiVersion();

    String constructDocumentURI(String documentId, String documentType, String disposition, String fileName,
                                String entityInstanceName);
}
