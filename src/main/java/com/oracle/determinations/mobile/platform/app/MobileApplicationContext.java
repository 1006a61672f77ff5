/*
 * Holds one application-wide context that builds the interview engine, resource loader, templating
 * engine and default resource manager from a MobileApplicationConfiguration, then opens interview
 * sessions from a policy model given as bytes. Every start, resume and restore method follows the
 * same path: encode the model id, wrap the bytes in an InterviewRulebase, pick
 * MobileSessionContext or August2016MobileSessionContext by useJSONInterview, and wrap the outcome
 * in an InterviewSession. Start and resume store their context in the shared sessionContext field,
 * which most fire methods read to build listener payloads; headlessRestoreSession leaves that
 * field alone. Listener failures are logged and collected, and one AdfException is raised after
 * all listeners have run.
 */
package com.oracle.determinations.mobile.platform.app;

import com.oracle.determinations.interview.engine.EngineConfiguration;
import com.oracle.determinations.interview.engine.InterviewEngine;
import com.oracle.determinations.interview.engine.InterviewEngineFactory;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.RulebaseIdentifier;
import com.oracle.determinations.interview.engine.screens.InterviewScreen;
import com.oracle.determinations.interview.web.common.ApplicationContext;
import com.oracle.determinations.interview.web.common.datamodel.screen.controls.LocalEngineControl;
import com.oracle.determinations.interview.web.common.resources.ApplicationResourceLoader;
import com.oracle.determinations.interview.web.common.resources.ClasspathResourceLoader;
import com.oracle.determinations.interview.web.common.resources.MessageService;
import com.oracle.determinations.interview.web.common.resources.ResourceManager;
import com.oracle.determinations.interview.web.common.templatingengine.TemplatingEngine;
import com.oracle.determinations.interview.web.common.templatingengine.local.VelocityTemplatingEngine;
import com.oracle.determinations.mobile.error.SessionDataImportException;
import com.oracle.determinations.mobile.event.InterviewEventListener;
import com.oracle.determinations.mobile.model.InterviewSession;
import com.oracle.determinations.mobile.platform.controller.local.AbstractMobileSessionContext;
import com.oracle.determinations.mobile.platform.controller.local.August2016MobileSessionContext;
import com.oracle.determinations.mobile.platform.controller.local.MobileRulebaseResolver;
import com.oracle.determinations.mobile.platform.controller.local.MobileSessionContext;
import com.oracle.determinations.mobile.platform.util.Log;
import com.oracle.determinations.util.OPAExtendedProperties;
import com.oracle.determinations.util.plugins.PluginRegistry;
import com.w3c.encoding.URLUTF8Encoder;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.stream.XMLStreamException;

import oracle.adfmf.framework.exception.AdfException;

public class MobileApplicationContext implements Serializable, ApplicationContext {
    private static final long serialVersionUID = 1L;

    // Session Scoped Data
    private transient InterviewEngine interviewEngine;
    /**
     * Replaced by every startInterview and resumeInterview call, so it always refers to the most
     * recently opened session; it stays null until the first such call.
     */
    private transient AbstractMobileSessionContext sessionContext;

    // Application Scoped Data
    private transient MobileApplicationConfiguration config;
    /**
     * Transient fields are skipped by Java serialization, and the private constructor does not run
     * on deserialization, so a deserialized copy has null engine, session context, configuration
     * and default resource manager.
     */
    private transient ResourceManager defaultResourceManager;
    private String defaultLocale;
    private ApplicationResourceLoader appResourceLoader;
    private TemplatingEngine templateEngine;
    /**
     * Raw list of InterviewEventListener objects, fired in registration order; adding the same
     * listener twice makes it fire twice, and remove drops only its first occurrence.
     */
    private List interviewEventListeners;

    /**
     * Application level context. There will only be one instance of this class running per application.
     */
    public static MobileApplicationContext INSTANCE = new MobileApplicationContext();

    /**
     * Creates the application context object, with all the engine components need to run an interview with the
     * properties specified on the OPAExtendedProperties object
     */
    private MobileApplicationContext() {

        // init must run before the loader below is built, because it creates the config field that
        // supplies the caching flag and paths.
        OPAExtendedProperties configProperties = new OPAExtendedProperties();
        init(configProperties);

        // The paths come from the configuration constructor, e.g. templates resolve to
        // ".adf/META-INF/opa/resources/templates" and configuration to
        // ".adf/META-INF/opa/resources/configuration".
        appResourceLoader =
            new ClasspathResourceLoader(config.isCacheResources(), config.getAppResourcesPath(), config.getTemplatesPath(),
                                        config.getConfigPath());

        // The same loader feeds both the template engine and the default resource manager;
        // getResourceManager later reuses both loader and engine.
        templateEngine = new VelocityTemplatingEngine(appResourceLoader);
        defaultResourceManager = new ResourceManager(appResourceLoader, templateEngine);

        interviewEventListeners = new ArrayList();
    }

    private void init(OPAExtendedProperties configProperties) {

        // Builds the application configuration, which reads each setting from configProperties
        // with the field's current value as fallback.
        this.config = new MobileApplicationConfiguration(configProperties, this);

        // This local config shadows the field of the same name, so the application settings below
        // are reached through this.config.
        final EngineConfiguration config = new EngineConfiguration();
        // Resolves to ".adf/META-INF/opa/resources/rulebases"; the configuration's rulebasePath
        // setting is not used here.
        config.setRulebaseDirectory(this.config.getAppResourcesPath() + "/rulebases");
        // Set to false whatever value the cache.loaded.rulebases setting holds.
        config.setCacheLoadedRulebases(false);
        config.setValidateScreensHTML(this.config.isValidateHTML());
        config.setScreensHtmlTagWhiteList(this.config.getHtmlTagWhiteList());


        MobileRulebaseResolver rulebaseResolver = new MobileRulebaseResolver();
        config.setRulebaseResolver(rulebaseResolver);

        // Static call made before the engine is created, so the engine is built with custom
        // control rendering already disabled.
        LocalEngineControl.disableCustomControlRender();
        interviewEngine = InterviewEngineFactory.createInstance(config);
        // Converts the JVM locale to hyphen form, e.g. en_US becomes "en-US"; only underscores are
        // replaced, and every later session start uses this value unless setDefaultLocale changes
        // it.
        setDefaultLocale(Locale.getDefault().toString().replace('_', '-'));
    }

    public AbstractMobileSessionContext getSessionContext() {
        return sessionContext;
    }

    public InterviewEngine getInterviewEngine() {
        return interviewEngine;
    }

    public MobileApplicationConfiguration getConfiguration() {
        return config;
    }

    public ResourceManager getDefaultResourceManager() {
        return defaultResourceManager;
    }

    public MessageService getDefaultMessageService() {
        return defaultResourceManager.getMessageService(null);
    }

    /**
     * No plugin registry is provided in this context, so callers receive null.
     */
    public PluginRegistry getPluginRegistry() {
        return null;
    }

    public void setDefaultLocale(String defaultLocale) {
        this.defaultLocale = defaultLocale;
    }

    public String getDefaultLocale() {
        return defaultLocale;
    }

    /**
     * Timeout warnings and the debugger are always reported as off.
     */
    public boolean isTimeoutWarningActive() {
        return false;
    }

    @Override
    public boolean isEnableDebugger() {
        return false;
    }

    public void addInterviewEventListener(InterviewEventListener listener) {
        interviewEventListeners.add(listener);
    }

    public void removeInterviewEventListener(InterviewEventListener listener) {
        interviewEventListeners.remove(listener);

    }

    public void clearInterviewEventListeners() {
        interviewEventListeners.clear();
    }

    public ApplicationResourceLoader getAppResourceLoader() {
        return appResourceLoader;
    }

    /**
     * Returns a new manager on each call, scoped to the given rulebase but sharing the application
     * loader and template engine.
     */
    public ResourceManager getResourceManager(InterviewRulebase interviewRulebase) {
        return new ResourceManager(appResourceLoader, templateEngine, interviewRulebase);
    }

    public InterviewSession startInterview(String policyModelId, byte[] policyModelData) {

        // The encoded form serves as both identifier and name; the raw id is kept separately on
        // the session context below.
        String rulebaseName = encodeRulebaseName(policyModelId);
        RulebaseIdentifier rulebaseIdentifier = new RulebaseIdentifier(rulebaseName);

        // The model bytes are read through a ByteArrayInputStream, so policyModelData must not be
        // null.
        InterviewRulebase rulebase =
            new InterviewRulebase(rulebaseIdentifier, rulebaseName, new ByteArrayInputStream(policyModelData));

        // Choose the session context that matches the rulebase's interview format
        if (rulebase.useJSONInterview()) {
            // JSON-style rulebases get MobileSessionContext; any other rulebase gets
            // August2016MobileSessionContext.
            sessionContext = new MobileSessionContext(this);
        } else {
            sessionContext = new August2016MobileSessionContext(this);
        }

        sessionContext.setUnencodedRulebaseName(policyModelId);

        // The session starts in defaultLocale, so a setDefaultLocale call must come before this to
        // take effect.
        return new InterviewSession(sessionContext.startNewSession(rulebase, defaultLocale), sessionContext);
    }

    public InterviewSession headlessRestoreSession(String policyModelId, byte[] policyModelData, byte[] sessionSnapshot)
        throws SessionDataImportException, XMLStreamException {

        String rulebaseName = encodeRulebaseName(policyModelId);
        RulebaseIdentifier rulebaseIdentifier = new RulebaseIdentifier(rulebaseName);

        InterviewRulebase rulebase =
            new InterviewRulebase(rulebaseIdentifier, rulebaseName, new ByteArrayInputStream(policyModelData));

        // Kept local, so the shared sessionContext and the fire methods still refer to whatever
        // session was opened last by start or resume.
        AbstractMobileSessionContext headlessSessionContext;
        if (rulebase.useJSONInterview()) {
            headlessSessionContext = new MobileSessionContext(this);
        } else {
            headlessSessionContext = new August2016MobileSessionContext(this);
        }

        headlessSessionContext.setUnencodedRulebaseName(policyModelId);

        return new InterviewSession(headlessSessionContext.headlessRestoreSession(rulebase, defaultLocale, sessionSnapshot),
                                    headlessSessionContext);
    }

    public InterviewSession startInterview(String policyModelId, byte[] policyModelData, String seedData)
        throws SessionDataImportException, XMLStreamException {

        String rulebaseName = encodeRulebaseName(policyModelId);
        RulebaseIdentifier rulebaseIdentifier = new RulebaseIdentifier(rulebaseName);

        InterviewRulebase rulebase =
            new InterviewRulebase(rulebaseIdentifier, rulebaseName, new ByteArrayInputStream(policyModelData));

        if (rulebase.useJSONInterview()) {
            sessionContext = new MobileSessionContext(this);
        } else {
            sessionContext = new August2016MobileSessionContext(this);
        }

        sessionContext.setUnencodedRulebaseName(policyModelId);

        // Same path as the plain start, with seedData handed to the session context to prefill the
        // new session.
        return new InterviewSession(sessionContext.startNewSession(rulebase, defaultLocale, seedData), sessionContext);
    }

    public InterviewSession resumeInterview(String policyModelId, byte[] policyModelData, byte[] sessionSnapshot) {

        String rulebaseName = encodeRulebaseName(policyModelId);
        RulebaseIdentifier rulebaseIdentifier = new RulebaseIdentifier(rulebaseName);

        InterviewRulebase rulebase =
            new InterviewRulebase(rulebaseIdentifier, rulebaseName, new ByteArrayInputStream(policyModelData));

        if (rulebase.useJSONInterview()) {
            sessionContext = new MobileSessionContext(this);
        } else {
            sessionContext = new August2016MobileSessionContext(this);
        }
        
        sessionContext.setUnencodedRulebaseName(policyModelId);

        // Without seed data the locale is the third argument; the seeded overload below passes it
        // fourth, after seedData.
        return new InterviewSession(sessionContext.resumeSession(rulebase, sessionSnapshot, defaultLocale), sessionContext);
    }

    public InterviewSession resumeInterview(String policyModelId, byte[] policyModelData, byte[] sessionSnapshot,
                                            String seedData) throws SessionDataImportException, XMLStreamException {

        String rulebaseName = encodeRulebaseName(policyModelId);
        RulebaseIdentifier rulebaseIdentifier = new RulebaseIdentifier(rulebaseName);

        InterviewRulebase rulebase =
            new InterviewRulebase(rulebaseIdentifier, rulebaseName, new ByteArrayInputStream(policyModelData));

        if (rulebase.useJSONInterview()) {
            sessionContext = new MobileSessionContext(this);
        } else {
            sessionContext = new August2016MobileSessionContext(this);
        }

        sessionContext.setUnencodedRulebaseName(policyModelId);

        return new InterviewSession(sessionContext.resumeSession(rulebase, sessionSnapshot, seedData, defaultLocale),
                                    sessionContext);
    }

    /**
     * Fires the onStartInterview event.
     */
    public void fireOnStartInterview() {

        // The flag lets every listener run even when an earlier one fails: with three listeners
        // and the second throwing, the first and third are still called, the error is logged, and
        // one AdfException follows the loop.
        boolean error = false;
        for (int i = 0; i < interviewEventListeners.size(); i++) {
            InterviewEventListener listener = (InterviewEventListener) interviewEventListeners.get(i);
            try {
                // A fresh InterviewSession wrapper is built for each listener; a null session
                // context raises inside the try, so it is logged and reported like a listener
                // failure.
                listener.onStartInterview(new InterviewSession(getSessionContext().getInterviewSession(), sessionContext));
            } catch (Throwable th) {
                Log.severe(this, th);
                error = true;
            }
        }

        if (error) {
            // Thrown only after the loop, so the caller sees one exception however many listeners
            // failed.
            throw new AdfException("Error occurred handling onStartInterview event. Please contact your system administrator",
                                   "ERROR");
        }
    }

    public void fireOnResumeInterview() {
        boolean error = false;
        for (int i = 0; i < interviewEventListeners.size(); i++) {
            InterviewEventListener listener = (InterviewEventListener) interviewEventListeners.get(i);
            try {
                // Same collect-then-throw handling as fireOnStartInterview, with the resume
                // callback.
                listener.onResumeInterview(new InterviewSession(getSessionContext().getInterviewSession(), sessionContext));
            } catch (Throwable th) {
                Log.severe(this, th);
                error = true;
            }
        }
        if (error) {
            throw new AdfException("Error occurred handling onResumeInterview event. Please contact your system administrator",
                                   "ERROR");
        }
    }

    public void fireBeforeRenderScreen(InterviewScreen screen) {

        boolean error = false;
        for (int i = 0; i < interviewEventListeners.size(); i++) {
            InterviewEventListener listener = (InterviewEventListener) interviewEventListeners.get(i);
            try {
                // The fully qualified mobile model InterviewScreen wraps the engine screen
                // together with the current session context; the short name here refers to the
                // engine type.
                listener.beforeRenderScreen(new com.oracle.determinations.mobile.model.InterviewScreen(screen,
                                                                                                      sessionContext));
            } catch (Throwable th) {
                Log.severe(this, th);
                error = true;
            }
        }

        if (error) {
            throw new AdfException("Error occurred handling beforeRenderScreen event. Please contact your system administrator",
                                   "ERROR");
        }
    }

    public void fireOnDataChange(InterviewScreen screen) {
        boolean error = false;
        for (int i = 0; i < interviewEventListeners.size(); i++) {
            InterviewEventListener listener = (InterviewEventListener) interviewEventListeners.get(i);
            try {
                // Each listener gets its own wrapper of the same engine screen and session
                // context.
                listener.onDataChange(new com.oracle.determinations.mobile.model.InterviewScreen(screen, sessionContext));
            } catch (Throwable th) {
                Log.severe(this, th);
                error = true;
            }
        }
        if (error) {
            throw new AdfException("Error occurred handling onDataChange event. Please contact your system administrator",
                                   "ERROR");
        }
    }

    public void fireOnInterviewSubmit() {
        boolean error = false;
        for (int i = 0; i < interviewEventListeners.size(); i++) {
            InterviewEventListener listener = (InterviewEventListener) interviewEventListeners.get(i);
            try {
                // Same collect-then-throw handling, with the submit callback and a fresh session
                // wrapper.
                listener.onInterviewSubmit(new InterviewSession(getSessionContext().getInterviewSession(), sessionContext));
            } catch (Throwable th) {
                Log.severe(this, th);
                error = true;
            }
        }

        if (error) {
            throw new AdfException("Error occurred handling onInterviewSubmit event. Please contact your system administrator",
                                   "ERROR");
        }
    }

    public void fireOnCheckpoint(String goalState) {

        boolean error = false;

        // Generated once, outside any try, so a failure here propagates unchanged, no listener is
        // called, and the AdfException path is skipped; every listener receives the same array.
        byte[] checkpointData = sessionContext.generateCheckpoint(goalState);

        for (int i = 0; i < interviewEventListeners.size(); i++) {
            InterviewEventListener listener = (InterviewEventListener) interviewEventListeners.get(i);
            try {
                listener.onCheckpoint(checkpointData);
            } catch (Throwable th) {
                Log.severe(this, th);
                error = true;
            }
        }
        if (error) {
            throw new AdfException("Error occurred handling onCheckpoint event. Please contact your system administrator",
                                   "ERROR");
        }
    }

    public void fireOnExit(String url) {

        boolean error = false;

        for (int i = 0; i < interviewEventListeners.size(); i++) {
            InterviewEventListener listener = (InterviewEventListener) interviewEventListeners.get(i);
            try {
                // Only the URL is passed on, so this is the one fire method that does not read
                // sessionContext.
                listener.onExit(url);
            } catch (Throwable th) {
                Log.severe(this, th);
                error = true;
            }
        }
        if (error) {
            throw new AdfException("Error occurred handling onExit event. Please contact your system administrator",
                                   "ERROR");
        }
    }

    public static String encodeRulebaseName(String rulebaseName) {
        // Form-style encoding writes spaces as "+", so "My Policy" becomes "MyPolicy" once the
        // plus signs are dropped, while an escape such as "%2F" becomes "__2F" with the percent
        // sign turned into two underscores.
        String encodedName = URLUTF8Encoder.encode(rulebaseName).replace("+", "").replace("%", "__");
        return encodedName;
    }
}
