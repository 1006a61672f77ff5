/*
 * An immutable answer to a screen submit: whether the caller should move on to the next screen,
 * plus an optional interview goal for the screen.
 */
package com.oracle.determinations.web.platform.datamodel.screen;

import com.oracle.determinations.interview.engine.InterviewGoal;

/**
 * Marks the response to a screen submit.  
 */
public class SubmitScreenResults
{
    private final boolean continueToNextScreen;
    private final InterviewGoal screenGoal;
    
    public SubmitScreenResults(boolean continueToNextScreen, InterviewGoal screenGoal)
    {
        this.continueToNextScreen=continueToNextScreen;
        this.screenGoal=screenGoal;
    }
   
    /**
     * The goal is left null, so getScreenGoal callers must handle null.
     */
    public SubmitScreenResults(boolean continueToNextScreen)
    {
        this(continueToNextScreen, null);
    }

    public boolean shouldContinueToNextScreen()
    {
        return continueToNextScreen;
    }

    public InterviewGoal getScreenGoal()
    {
        return screenGoal;
    }
}
