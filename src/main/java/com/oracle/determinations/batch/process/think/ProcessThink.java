package com.oracle.determinations.batch.process.think;

import com.oracle.determinations.batch.Case;
import com.oracle.determinations.batch.CaseProcess;
import com.oracle.determinations.batch.event.CaseInferencingListener;

/**
 * A {@link CaseProcess} that registers an inferencing listener on the case's
 * session and then runs inferencing on it.
 */
public class ProcessThink implements CaseProcess {
    
    @Override
    public void think(Case c) {
        // The listener is registered before think() so that it receives events from this
        // inferencing run.
        c.getSession().addInferencingListener(new CaseInferencingListener(c));
        c.getSession().think();
    }
    
}
