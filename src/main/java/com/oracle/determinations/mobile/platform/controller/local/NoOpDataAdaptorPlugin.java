/*
 * A data adaptor that stores no data: its restore, persist, seed and checkpoint methods return
 * null, false or an empty map. submitData only records submit state on the shared session context
 * and notifies listeners; the context's completeSubmit later clears that state, or rollbackSubmit
 * undoes it.
 */
package com.oracle.determinations.mobile.platform.controller.local;

import com.oracle.determinations.interview.engine.InterviewGoal;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.interview.engine.plugins.InterviewSessionPlugin;
import com.oracle.determinations.interview.engine.plugins.InterviewSessionRegisterArgs;
import com.oracle.determinations.interview.engine.plugins.data.DataAdaptorPlugin;
import com.oracle.determinations.interview.engine.plugins.data.PersistenceContext;
import com.oracle.determinations.mobile.platform.app.MobileApplicationContext;

import java.util.HashMap;
import java.util.Map;

public class NoOpDataAdaptorPlugin
      implements DataAdaptorPlugin {
    
    private AbstractMobileSessionContext sessionContext;
    
    public NoOpDataAdaptorPlugin(AbstractMobileSessionContext sessionContext) {
        this.sessionContext = sessionContext;
    }
    
    public byte[] restoreSession (TransactionResult result,
                                  Map<String,String> map) {
        return null;
    }

    public TransactionResult persistSessionState (byte[] bytes) {
        return null;
    }

    public TransactionResult seedDynamicData (InterviewSession interviewSession) {
        return null;
    }

    public TransactionResult seedData (InterviewSession interviewSession,
                                       Map<String,String> map) {
        return null;
    }

    /**
     * Marks a submit as pending and saves the current fence as the previous one so that
     * rollbackSubmit can restore it. It then moves the fence to the screen of the current goal and
     * notifies listeners. For example, with fence "s1" and current screen "s2", the previous fence
     * becomes "s1" and the fence becomes "s2", and a rollback returns the fence to "s1". The goal
     * is rebuilt from the context's current goal state, so that state must be set before a submit.
     */
    public TransactionResult submitData(InterviewSession interviewSession) {
        sessionContext.setHasPendingSubmit(true);
        sessionContext.setPreviousInterviewFence(sessionContext.getInterviewFence());
        final InterviewGoal goal = InterviewGoal.getGoalFromState(interviewSession, sessionContext.getCurrentGoalState());
        sessionContext.setInterviewFence(goal.getScreen().getId());
        
        MobileApplicationContext.INSTANCE.fireOnInterviewSubmit();
        
        return new TransactionResult();
    }

    public boolean hasCheckpointForContext (TransactionResult result,
                                            Map<String, String> map) {
        return false;
    }

    /**
     * No checkpoints are supported, which matches hasCheckpointForContext always returning false.
     */
    public boolean getSupportsCheckpoints () {
        return false;
    }

    /**
     * Returns null rather than this object.
     */
    public InterviewSessionPlugin getInstance (InterviewSessionRegisterArgs interviewSessionRegisterArgs) {
        return null;
    }

    public void setAuthorizedUser (String string) {
    }

    public void setSessionAdaptorContext(byte[] bytes, InterviewSession interviewSession) {
    }

    /**
     * A new empty map is returned on each call, so no adaptor state is ever saved.
     */
    @Override
    public Map<String,String> getDataAdaptorState (PersistenceContext persistType) {
        return new HashMap<String, String>();
    }

    @Override
    public void restoreDataAdaptorState (Map<String,String> cache , 
                                         PersistenceContext persistType) {

    }
}
