package com.oracle.determinations.interview.engine.screens;

import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.util.ScreenUtils;

import java.util.Iterator;

/**
 * Concrete implementation of {@link InterviewControl},
 * for data review screens constructed by default.
 *
 */
public final class LocalAutomaticDataReviewInterviewControl extends DataReviewInterviewControl {

    LocalAutomaticDataReviewInterviewControl(InterviewControlContainer parent, InterviewScreen iScreen,
                                             InterviewInstanceIdentifier context, String id) {
        super("DefaultScreenOrder", context, parent, iScreen, id);
    }

    /**
     * Adds a folder for each entity of the rulebase that has displayable
     * input controls.
     */
    void populateChildControls() {
        // Iterate over entities
        for (Iterator objIter = iScreen.getInteractiveSession().getRuleSession()
                                     .getRulebase().getEntities().iterator(); objIter.hasNext();) {
            Object obj = objIter.next();
            
            // Create the folder
            LocalAutomaticFolderInterviewControl f = 
                new LocalAutomaticFolderInterviewControl((Entity) obj, this, iScreen, 
                                                 context, iScreen.generateUniqueID());
            // Children are populated before the check because the displayable-input test inspects
            // them. An entity without displayable inputs adds no folder, yet its ID has already
            // been taken from the screen counter.
            f.populateChildControls();
            
            if (ScreenUtils.hasDisplayableInputControls(f))
                controls.add(f);
        }
    }
}
