/*
 * Serves as the container for a containment relationship's add and remove buttons. When built from
 * an interview control it records the relationship's context and name. The hand-built form, which
 * ContainmentRelationshipControl.getControls uses, stores neither, so both stay null.
 */
package com.oracle.determinations.web.platform.datamodel.screen.controls;

import com.oracle.determinations.interview.engine.data.model.InterviewEntityInstanceIdentifier;
import com.oracle.determinations.interview.engine.screens.ContainmentRelationshipInterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.web.platform.datamodel.screen.NativeScreen;

import java.util.Map;

/**
 * Represents a buttons control that holds child controls for add/removal of
 * individual instances.
 */
public class ButtonGroup extends LocalAbstractGroupControl {

    //~ Fields -----------------------------------------------------------------

    private InterviewEntityInstanceIdentifier ctx;
    /**
     * Assigned only by the interview-control constructor; null otherwise.
     */
    private String rawRelId;

    //~ Constructors -----------------------------------------------------------

    /**
     * Creates a new ButtonGroup object.
     */
    public ButtonGroup (
                         InterviewControl ctrl,
                         ControlContainer parent,
                         NativeScreen screen) {
        super (
                 ctrl,
                 parent,
                 screen);

        // The cast requires a ContainmentRelationshipInterviewControl; any other interview control
        // type fails here with a ClassCastException.
        this.ctx =
                ((ContainmentRelationshipInterviewControl) ctrl).getContext ();

        this.rawRelId =
                ((ContainmentRelationshipInterviewControl) ctrl).getRelationship ().getName ();
    }

    /**
     * Creates a new ButtonGroup object.
     */
    public ButtonGroup (
                         boolean visible,
                         String rawId,
                         String rawLabel,
                         String textStyle,
                         Map properties,
                         ControlContainer parent,
                         NativeScreen screen) {
        // No context or relationship is supplied here, so ctx and rawRelId remain null.
        super (
                 visible,
                 rawId,
                 rawLabel,
                 textStyle,
                 properties,
                 parent,
                 screen);
    }
}
