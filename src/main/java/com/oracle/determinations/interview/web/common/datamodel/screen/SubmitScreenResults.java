package com.oracle.determinations.interview.web.common.datamodel.screen;

import com.oracle.determinations.interview.engine.InterviewGoal;
import com.oracle.determinations.interview.engine.screens.InterviewScreen;

import java.util.List;

/**
 * The outcome of a screen submit: the screen submitted, whether the interview may move on, the goal
 * to move on from, and the errors and warnings raised.
 */
public class SubmitScreenResults
{
    private final InterviewScreen submittedScreen;
    private final boolean displayNextScreen;
    private final InterviewGoal screenGoal;
    private final List errors;
    private final List warnings;

    public SubmitScreenResults(InterviewScreen submittedScreen, boolean displayNextScreen, InterviewGoal screenGoal,
                               List errors, List warnings)
    {
        this.submittedScreen = submittedScreen;
        this.displayNextScreen = displayNextScreen;
        this.screenGoal = screenGoal;
        this.errors = errors;
        this.warnings = warnings;
    }

    public InterviewScreen getSubmittedScreen()
    {
        return submittedScreen;
    }

    public boolean isDisplayNextScreen()
    {
        return displayNextScreen;
    }

    public InterviewGoal getScreenGoal()
    {
        return screenGoal;
    }

    public List getErrors()
    {
        return errors;
    }

    public List getWarnings()
    {
        return warnings;
    }
}
