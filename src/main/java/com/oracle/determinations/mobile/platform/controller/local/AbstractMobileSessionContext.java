/*
 * Implements the interview engine's session context for an interview running on a mobile device:
 * it holds one InterviewSession plus navigation state (visited screens, interview fence, previous
 * fence and a pending-submit flag) that generateCheckpoint writes into each checkpoint. A session
 * is started from a rulebase object: any active session is destroyed, a locale the rulebase
 * supports is chosen, a no-op data adaptor is attached, temporary files are cleared, resources are
 * written to disk for JSON interviews, and only then are the session and resource manager stored.
 * Optional XML seed data is imported inside a transaction that is rolled back on failure.
 * Subclasses supply snapshotting, resuming and submit completion or rollback, while many web-only
 * members return fixed values.
 */
package com.oracle.determinations.mobile.platform.controller.local;

import com.oracle.determinations.engine.Formatter;
import com.oracle.determinations.interview.engine.InterviewGoal;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.RestoredSession;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.interview.engine.screens.CaptchaInterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewScreen;
import com.oracle.determinations.interview.web.common.ApplicationContext;
import com.oracle.determinations.interview.web.common.datamodel.screen.controls.ControlFactory;
import com.oracle.determinations.interview.web.common.plugins.datamodel.CustomScreenProviderPlugin;
import com.oracle.determinations.interview.web.common.resources.MessageService;
import com.oracle.determinations.interview.web.common.resources.ResourceManager;
import com.oracle.determinations.interview.web.v2_0.controller.SessionContext;
import com.oracle.determinations.interview.web.v2_0.util.URI;
import com.oracle.determinations.mobile.error.SessionDataImportException;
import com.oracle.determinations.mobile.platform.app.MobileApplicationContext;
import com.oracle.determinations.mobile.platform.net.MobileURI;
import com.oracle.determinations.mobile.platform.util.FileResourceUtils;
import com.oracle.determinations.mobile.platform.util.Log;
import com.oracle.determinations.mobile.platform.util.MobileSessionImporter;
import com.oracle.determinations.util.io.BufferedResource;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.plugins.events.EventDispatcher;
import com.oracle.determinations.util.plugins.instrumentation.InstrumentationDispatcher;
import com.oracle.determinations.util.text.StringUtils;
import com.oracle.determinations.util.xml.XMLStreamUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public abstract class AbstractMobileSessionContext implements SessionContext 
{
    /**
     * Null while no session is active; hasActiveSession tests this field and destroySession sets
     * it back to null.
     */
    protected InterviewSession session;
    /**
     * Screen ids added by markVisitedScreen; getVisitedScreens returns this same set, so callers
     * that change it change this context's state.
     */
    protected HashSet<String> visitedScreens;
    
    protected MobileApplicationContext appContext;
    
    /**
     * Screen id set by setInterviewFence and saved in checkpoints under the key "InterviewFence".
     */
    protected String interviewFence;
    protected String resourcesRoot;
    protected String staticResourcesRoot;
    protected String currentGoalState;
    protected String unencodedRulebaseName;
    
    protected ControlFactory controlFactory;
    /**
     * Null until setInterviewSession runs; getMessageService returns null while it is null.
     */
    protected transient ResourceManager resourceManager = null;
    
    /**
     * Saved in checkpoints together with hasPendingSubmit, as "PreviousInterviewFence" and
     * "HasPendingSubmit".
     */
    protected String previousInterviewFence;
    protected boolean hasPendingSubmit;

    public String getPreviousInterviewFence() {
        return previousInterviewFence;
    }

    public void setPreviousInterviewFence(String previousInterviewFence) {
        this.previousInterviewFence = previousInterviewFence;
    }
    
    public boolean hasPendingSubmit() {
        return this.hasPendingSubmit;
    }

    public void setHasPendingSubmit(boolean hasPendingSubmit) {
        this.hasPendingSubmit = hasPendingSubmit;
    }
       
    /**
     * Both resource roots are read once from the configuration here; no session exists until one
     * is started or set.
     */
    public AbstractMobileSessionContext(MobileApplicationContext appContext) 
    {
        this.controlFactory = new ControlFactory();
        this.appContext = appContext;
        
        this.resourcesRoot = appContext.getConfiguration().getAppResourcesPath();
        this.staticResourcesRoot = appContext.getConfiguration().getResourcesPath();
        this.visitedScreens = new HashSet<String>();
    }
    
    /**
     * Returns null, so callers of this context must handle a missing dispatcher.
     */
    @Override
    public EventDispatcher getEventDispatcher() {
        return null;
    }

    @Override
    public InstrumentationDispatcher getInstrumentationDispatcher() {
        return null;
    }

    @Override
    public ControlFactory getControlFactory() {
        return this.controlFactory;
    }
    
    public CustomScreenProviderPlugin getCustomScreenProvider() {
        return null;
    }

    @Override
    public InterviewSession getInterviewSession() {
        return this.session;
    }

    /**
     * Throws here; restartSession and startNewInterview both call this overload, so a subclass
     * must override it for either to work.
     */
    public InterviewSession startNewSession(String rulebaseName, String locale) {
        throw new UnsupportedOperationException();
    }
    
    /**
     * Resolves a supported locale and restores a session from the snapshot bytes without storing
     * it in this context or touching the current session.
     */
    public InterviewSession headlessRestoreSession(InterviewRulebase rulebase, String requestedLocale, byte[] sessionSnapshot) {
        String supportedLocale = this.getSupportedLocale(requestedLocale, rulebase);
        RestoredSession restoredSession = this.appContext.getInterviewEngine().restoreFromCheckpoint(rulebase, supportedLocale, new ByteArrayInputStream(sessionSnapshot));
        return restoredSession.getSession();
    }

    public InterviewSession startNewSession(InterviewRulebase rulebase, String requestedLocale) {
        // Destroying first leaves at most one live session; if a later step throws, this.session
        // stays null.
        if(this.hasActiveSession()) {
            this.destroySession();    
        }
        
        ResourceManager resManager = appContext.getResourceManager(rulebase);
        
        String supportedLocale = this.getSupportedLocale(requestedLocale, rulebase);
        InterviewSession newSession = appContext.getInterviewEngine().createSession(rulebase, supportedLocale);
        
        // Mobile runtimes perform their own Data Exchange. 
        newSession.setDataAdaptor(new NoOpDataAdaptorPlugin(this));
        
        // Delete any lingering files
        try {
            // A failure here is only logged, and the new session still starts.
            FileResourceUtils.deleteTemporaryFiles();
        } catch (IOException ex) {
            Log.severe(this, ex);
        }
            
        // JSON interviews read their rulebase resources from disk, so those files must exist
        // before the session is stored and used.
        if(newSession.useJSONInterview()) {
            // Write rulebase resources to disk
            this.writeResourcesToDisk(rulebase, supportedLocale);
        }
        
        // The session becomes visible to this context only at this point, after setup is done.
        this.setInterviewSession(newSession, resManager);
        return newSession;
    }
    
    /**
     * Copies each rulebase resource to root/rulebase/locale/relativePath; for example
     * "images/logo.png" in rulebase "Benefits" with locale "en-US" goes to
     * root/Benefits/en-US/images/logo.png.
     */
    protected void writeResourcesToDisk(InterviewRulebase rulebase, String locale) {
        String rulebaseName = rulebase.getName();
        
        String resourcesPath = FileResourceUtils.getResourcesPath() + File.separator + rulebaseName + File.separator + locale;
        for(String resourceFilePath : rulebase.getResourceFiles()) {
            BufferedResource resource = rulebase.getResourceFile(resourceFilePath);

            // Create File
            File destFile = new File(resourcesPath + File.separator + resourceFilePath);
            // Make directories
            destFile.getParentFile().mkdirs();
            // Files.copy without a replace option throws if the target already exists; that error,
            // like any other IOException, is logged and the loop moves on to the next resource.
            try {
                // Write to disk
                Files.copy(resource.getContent(), destFile.toPath());
            } catch (IOException ex) {
                Log.severe(this, ex);
            }
        }
    }
    
    public InterviewSession startNewSession(String rulebaseName, String locale, String seedData) {
         throw new UnsupportedOperationException();
    }

    /**
     * A null or empty seed string skips the import, and the plain new session is returned.
     */
    public InterviewSession startNewSession(InterviewRulebase rulebase, String locale, String seedData) throws SessionDataImportException, XMLStreamException 
    {
        InterviewSession session = this.startNewSession(rulebase, locale);

        if (seedData != null && !seedData.isEmpty()) 
        {
            importSessionDataXMLIntoSession(session, new StringReader(seedData));
        }

        return session;
    }
    
    /**
     * Parses XML session data into the session's rule session as one transaction, so a partial
     * import is rolled back rather than left in place.
     */
    public static void importSessionDataXMLIntoSession(InterviewSession session, Reader xdsDataReader)
        throws SessionDataImportException, XMLStreamException
    {
        // The reader is created before the transaction begins, so an XMLStreamException here
        // propagates without any rollback being needed.
        XMLStreamReader xmlStreamReader = XMLStreamUtils.createReader(xdsDataReader);
        session.beginTransaction();

        try {
            MobileSessionImporter.readSessionData(xmlStreamReader, session.getRuleSession());
            session.commitTransaction();
        } catch (Exception ex) {
            session.rollbackTransaction();
            // Only the message text of the caught exception is passed on, as a single-item list.
            List <String> msg = new ArrayList<String>(1);
            msg.add(ex.getMessage());
            throw new SessionDataImportException(msg);
        }
    }

    public abstract byte[] snapshotSession(boolean persistState);
    public abstract InterviewSession resumeSession(InterviewRulebase rulebase, byte[] snapshot, String requestedLocale);

    /**
     * Resumes through the subclass's resumeSession, then applies seed data the same way
     * startNewSession does; a null or empty seed is ignored.
     */
    public InterviewSession resumeSession(InterviewRulebase rulebase, byte[] snapshot, String seedData, String requestedLocale) 
            throws SessionDataImportException, XMLStreamException
    {
        InterviewSession session = this.resumeSession(rulebase, snapshot, requestedLocale);

        if (seedData != null && !seedData.isEmpty()) 
        {
            importSessionDataXMLIntoSession(session, new StringReader(seedData));
        }

        return session;
    }    
    
    @Override
    public TransactionResult restartSession() 
    {
        // Reuses the current rulebase name and locale, so it needs an active session and an
        // override of the string-named startNewSession.
        this.startNewSession(this.session.getRulebase().getName(), this.session.getLocale());
        this.visitedScreens.clear();

        return new TransactionResult();
    }
    
    
    /**
     * Rejects null, and replaces the reference without destroying any previous session;
     * startNewSession destroys the old one beforehand.
     */
    public void setInterviewSession(InterviewSession session, ResourceManager resManager)
    {
        if (session == null) 
        {
            throw new IllegalArgumentException("Expected non-null session.");
        }

        this.session = session;
        this.resourceManager = resManager;
    }
    
    
    public void restoreInterviewSession(InterviewSession session, ResourceManager resourceManager)
    {
        this.setInterviewSession(session, resourceManager);
    }
    

    @Override
    public Formatter getFormatter() {
        // Null when no session is active.
        return this.hasActiveSession() ? session.getFormatter() : null;
    }


    @Override
    public boolean hasActiveSession() {
        return this.session != null;
    }

    @Override
    public HashSet<String> getVisitedScreens() {
        return this.visitedScreens;
    }

    @Override
    public Map<String, String> getCaptchaAnswers() {
        return null;
    }

    @Override
    public Map<String, String> getSessionAttributes() {
        return Collections.emptyMap();
    }

    @Override
    public int getInterviewTimeout() {
       return 0;
    }

    @Override
    public ApplicationContext getApplicationContext() {
        return this.appContext;
    }

    @Override
    public void destroySession() {
        // Safe to call repeatedly: the second call finds null and does nothing.
        if (this.session != null)
        {
            this.session.destroy();
            this.session = null;
        }
    }


    @Override
    public ResourceManager getResourceManager() {
        return this.resourceManager;
    }


    @Override
    public MessageService getMessageService() {
        // Needs both a resource manager and an active session; the messages come from the
        // session's locale.
        return this.resourceManager != null && this.session != null
               ? this.resourceManager.getMessageService(this.session.getLocale()) 
               : null;
    }


    @Override
    public boolean isCaptchaComplete(CaptchaInterviewControl captchaCtrl) {
        // Captchas are always treated as complete, and marking one complete does nothing.
        return true;
    }


    @Override
    public void markCaptchaComplete(CaptchaInterviewControl captchaCtrl) {}


    @Override
    public HashSet<String> getCompletedCaptchas() {
        return null;
    }


    @Override
    public void setCompletedCaptchas(HashSet<String> completedCaptchas) {}


    @Override
    public String getInterviewFence() {
        return this.interviewFence;
    }


    @Override
    public void setInterviewFence(String screenId) {
        this.interviewFence = screenId;
    }

    @Override
    public boolean hasVisitedScreen(String id) {
        return this.visitedScreens.contains(id);
    }

    @Override
    public void markVisitedScreen(String id) {
        this.visitedScreens.add(id);
    }
    
    public abstract void rollbackSubmit();
    
    public abstract void completeSubmit();

    public URI constructDocumentURI(String documentId, String documentType, String disposition, String fileName) {
        return null;
    }

    /**
     * The document's URI as text; the entity instance is not part of the mobile URI.
     */
    @Override
    public String constructDocumentURI(String documentId, String documentType, String disposition, String fileName,
                                       String entityInstanceName) {
        // The four-argument overload here returns null, so this returns null unless a subclass
        // overrides that overload.
        URI uri = constructDocumentURI(documentId, documentType, disposition, fileName);
        return uri == null ? null : uri.toString();
    }

    public URI constructInvestigateURI(String goalState, String itemScreenId) {
        // Built from the current session, which may be null if no session is active.
        return new MobileURI(this.getInterviewSession(), goalState, itemScreenId);
    }


    @Override
    public String getStaticResourcesRoot() {
        return staticResourcesRoot;
    }


    @Override
    public String getResourcesRoot(com.oracle.determinations.util.URI currentRequestURI) {
        // The request URI is ignored; the same root from the configuration is always returned.
        return resourcesRoot;
    }
    
    /**
     * An exact match wins at once; otherwise the last rulebase locale sharing the first two
     * characters wins, else the rulebase default. For locales {"en-GB","en-US","fr-FR"} and
     * request "en-AU", en-GB matches and then en-US replaces it, giving "en-US"; "de-DE" gives the
     * default. Each string compared must have at least two characters, or substring throws.
     */
    protected String getSupportedLocale(String requestedLocale, InterviewRulebase rulebase) {
        String locale = null;
        String [] locales = rulebase.getLocales();
        for(int i = 0; i < locales.length; i++){
            if(locales[i].equals(requestedLocale)){
                return requestedLocale;
            }
            if(locales[i].substring(0,2).equals(requestedLocale.substring(0,2))){
                locale = locales[i];
            }
        }
        if(locale == null){
            locale = rulebase.getDefaultLocale();
        }
        return locale;
    }

    public void setCurrentGoalState(String currentGoalState) {
        this.currentGoalState = currentGoalState;
    }

    public String getCurrentGoalState() {
        return this.currentGoalState;
    }
    
    /**
     * Needs an active session; the goal comes from the given state string, and the context map is
     * stored as JSON inside the checkpoint.
     */
    public byte[] generateCheckpoint(String userGoalState) {
        HashMap<String, String> contextMap = new HashMap<String, String>(2);
        InterviewGoal goal = InterviewGoal.getGoalFromState(this.session, userGoalState);
        
        contextMap.put("InterviewFence", this.interviewFence);
        contextMap.put("PreviousInterviewFence", this.previousInterviewFence);
        contextMap.put("HasPendingSubmit", Boolean.toString(this.hasPendingSubmit));
        // Ids are joined with ";", so {"s1","s2"} becomes "s1;s2" in HashSet iteration order.
        contextMap.put("visited-screens", StringUtils.join(this.visitedScreens, ";"));
        return this.session.createCheckpoint(goal, new JSONObject(contextMap));
    }

    public String getUnencodedRulebaseName() {
        return this.unencodedRulebaseName;
    }

    public void setUnencodedRulebaseName(String unencodedRulebaseName) {
        this.unencodedRulebaseName = unencodedRulebaseName;
    }  
    
    public boolean isJavaScriptSessionContext() {
        return false;
    }

    // The device runs one offline interview for its own user: no request, tenant, chat or
    // connector is involved, so these members of the web session context have fixed answers.

    @Override
    public String getId() {
        // Returns the rulebase name set by setUnencodedRulebaseName, or null before that.
        return unencodedRulebaseName;
    }

    @Override
    public String getContextPath() {
        return "";
    }

    @Override
    public String getDeploymentNamespace() {
        return null;
    }

    @Override
    public boolean isSecure() {
        return false;
    }

    private String authorizedUser;

    @Override
    public String getAuthorizedUser() {
        return authorizedUser;
    }

    @Override
    public void setAuthorizedUser(String authorizedUser) {
        this.authorizedUser = authorizedUser;
    }

    /**
     * Roles play no part offline.
     */
    @Override
    public void setAuthorizedRole(String authorizedRole) {
    }

    @Override
    public String getChatApiVersion() {
        return null;
    }

    /**
     * Starts the interview with startNewSession; start parameters have no meaning offline.
     */
    @Override
    public TransactionResult startNewInterview(String rulebaseName, String locale, Map<String, String> startParams) {
        // Goes through the string-named overload, which throws here unless a subclass overrides
        // it; startParams is ignored.
        startNewSession(rulebaseName, locale);
        return new TransactionResult();
    }

    @Override
    public RestoredSession restoreFromCheckpoint(InterviewRulebase rulebase, String locale, InputStream checkpointStream,
                                                 Map<String, String> resumeParams) {
        // The requested locale is first mapped to one the rulebase supports; resumeParams is
        // ignored, and the restored session is not stored here.
        return appContext.getInterviewEngine().restoreFromCheckpoint(rulebase, getSupportedLocale(locale, rulebase), checkpointStream);
    }

    /**
     * Hands the submit to the session's data adaptor (NoOpDataAdaptorPlugin), which fires the
     * submit event; the submitted data is uploaded with the assessment.
     */
    @Override
    public TransactionResult doConnectorSubmit(InterviewScreen screen) {
        // The screen argument is not used, and an active session is required.
        return session.getDataAdaptor().submitData(session);
    }

    @Override
    public TransactionResult connectorCheckpointSession(InterviewGoal goal, boolean resumeOnNextScreen) {
        // Returns an empty result without saving anything.
        return new TransactionResult();
    }

    @Override
    public TransactionResult changeLanguage(String newLocale) {
        throw new UnsupportedOperationException("The interview language cannot be changed on the device");
    }
}
