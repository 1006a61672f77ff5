/*
 * Keeps a local interview session that is checkpointed through the base class's
 * generateCheckpoint. When unsubmitted values are wanted, it first submits the current screen so
 * those values are included. Resume clears the temp files, writes the rulebase resources for the
 * chosen locale to disk, restores the engine session, and reads back the fence, the pending-submit
 * flag and the visited screens from the app data. It holds its own SubmitDataCache and switches
 * the page between completing and reinitialising after a submit.
 */
package com.oracle.determinations.mobile.platform.controller.local;

import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.RestoredSession;
import com.oracle.determinations.interview.web.common.controller.SubmitDataCache;
import com.oracle.determinations.interview.web.common.resources.ResourceManager;
import com.oracle.determinations.mobile.platform.app.MobileApplicationContext;
import com.oracle.determinations.mobile.platform.util.BeanUtils;
import com.oracle.determinations.mobile.platform.util.FileResourceUtils;
import com.oracle.determinations.mobile.platform.util.Log;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.text.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;

import oracle.adf.model.datacontrols.device.DeviceManagerFactory;

public class MobileSessionContext extends AbstractMobileSessionContext implements Serializable{
    
    private static final long serialVersionUID = -2234052740190603509L;

    public MobileSessionContext(MobileApplicationContext appContext) {
        super(appContext);
    }
    
    @Override
    public byte[] snapshotSession(boolean includeUnsubmittedValues) {
        
        // Values are captured by submitting the current screen, but only when no submit is already
        // pending, so a second submit is not started.
        if (includeUnsubmittedValues) {
            if (!hasPendingSubmit) {
                BeanUtils.getInterviewPage().submitCurrentScreen();
            }
        }
        
        return generateCheckpoint(currentGoalState);
    }
    
    @Override
    public InterviewSession resumeSession(InterviewRulebase rulebase, 
                                          byte[] sessionSnapshot,
                                          String requestedLocale) {
        
        try {
            // A failure to delete the temp files is only logged, and the resume continues.
            FileResourceUtils.deleteTemporaryFiles();
        } catch (IOException ex) {
            Log.severe(this, ex);
        }
        
        ResourceManager manager = appContext.getResourceManager(rulebase);
        
        String supportedLocale = getSupportedLocale(requestedLocale, rulebase);
        
        // Resources for the locale chosen above are written to disk before the engine restores the
        // session.
        writeResourcesToDisk(rulebase, supportedLocale);
        
        RestoredSession restoredSession = appContext.getInterviewEngine()
                                                    .restoreFromCheckpoint(rulebase, supportedLocale, new ByteArrayInputStream(sessionSnapshot));
                
        final InterviewSession newSession = restoredSession.getSession();
        
        newSession.setDataAdaptor(new NoOpDataAdaptorPlugin(this));
        
        JSONObject appData = restoredSession.getAppData();
        
        currentGoalState = restoredSession.getGoal()
                                          .getGoalState();
        
        // Missing keys leave the fences null, and the flag parses as false.
        interviewFence = appData.optString("InterviewFence", null);
        previousInterviewFence = appData.optString("PreviousInterviewFence", null);
        hasPendingSubmit = Boolean.parseBoolean(appData.optString("HasPendingSubmit", null));
        
        // Ids are appended to visitedScreens, which was filled from the ";"-joined string.
        for (String screenId : StringUtils.split(appData.optString("visited-screens", null), ";")) {
            visitedScreens.add(screenId);
        }
        
        this.setInterviewSession(newSession, manager);
            
        appContext.fireOnResumeInterview();
        
        return newSession;
    }
    
    public String getVirtualContextPath() {
        // On the UWP operating system the path is empty; on every other system it is the temp
        // path.
        if (DeviceManagerFactory.getDeviceManager().getOs().equals("UWP")) {
            return "";
        } else {
            return FileResourceUtils.getTempPath();
        }
        
    }    
    
    @Override
    public void completeSubmit() {
        setHasPendingSubmit(false);
        setPreviousInterviewFence(null);
        
        BeanUtils.getInterviewPage().completeAsynchronousSubmit();
    }
    
    @Override
    public void rollbackSubmit() {
        // Undoes submitData by restoring the earlier fence, clearing the pending flag and
        // reinitialising the page.
        interviewFence = previousInterviewFence;
        hasPendingSubmit = false;
        
        BeanUtils.getInterviewPage().init();
    }
    

    private SubmitDataCache tempSubmitData;

    @Override
    public void setTempSubmitData(SubmitDataCache tempSubmitData) {
        this.tempSubmitData = tempSubmitData;
    }

    @Override
    public SubmitDataCache getTempSubmitData() {
        return tempSubmitData;
    }
}
