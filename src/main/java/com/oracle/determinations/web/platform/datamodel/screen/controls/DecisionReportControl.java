/*
 * Group control for a decision report. It accepts only a DecisionReportInterviewControl and leaves
 * all group behaviour to LocalAbstractGroupControl.
 */
package com.oracle.determinations.web.platform.datamodel.screen.controls;

import com.oracle.determinations.interview.engine.screens.DecisionReportInterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.web.platform.datamodel.screen.NativeScreen;
import com.oracle.determinations.web.platform.exceptions.ScreenModelException;

public class DecisionReportControl extends LocalAbstractGroupControl implements GroupControl
{ 
    public DecisionReportControl(InterviewControl ctrl, ControlContainer parent, NativeScreen screen)
    {
        super(ctrl, parent, screen);
        // The check runs after super, so the superclass constructor has already processed ctrl
        // before a wrong type is rejected.
        if(!(ctrl instanceof DecisionReportInterviewControl))
        {
            throw new ScreenModelException("Expected control of type DecisionReportInterviewControl");
        }
    }
}
