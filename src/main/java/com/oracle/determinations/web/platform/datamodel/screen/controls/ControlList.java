/*
 * Groups child controls under one container that is built either from a containment relationship
 * interview control or by hand. The interview-control constructor records the relationship's
 * context and name. The hand-built constructor stores neither, so both stay null.
 */
package com.oracle.determinations.web.platform.datamodel.screen.controls;

import com.oracle.determinations.interview.engine.data.model.InterviewEntityInstanceIdentifier;
import com.oracle.determinations.interview.engine.screens.ContainmentRelationshipInterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.web.platform.datamodel.screen.NativeScreen;

import java.util.Map;

/**
 * Represents a group control that holds a list of child controls.
 */
public class ControlList extends LocalAbstractGroupControl {

    //~ Fields -----------------------------------------------------------------

    private InterviewEntityInstanceIdentifier ctx;
    /**
     * Assigned only by the interview-control constructor; null otherwise.
     */
    private String rawRelId;

    //~ Constructors -----------------------------------------------------------

    /**
     * Creates a new ControlList object.
     */
    public ControlList (
                         InterviewControl ctrl,
                         ControlContainer parent,
                         NativeScreen screen) {
        super (
                 ctrl,
                 parent,
                 screen);

        // The cast means only a ContainmentRelationshipInterviewControl can be passed here; any
        // other type fails with a ClassCastException.
        this.ctx =
                ((ContainmentRelationshipInterviewControl) ctrl).getContext ();

        this.rawRelId =
                ((ContainmentRelationshipInterviewControl) ctrl).getRelationship ().getName ();
    }

    /**
     * Creates a new ControlList object.
     */
    public ControlList (
                         boolean visible,
                         String rawId,
                         String rawLabel,
                         String textStyle,
                         Map properties,
                         ControlContainer parent,
                         NativeScreen screen) {
        // No context or relationship is supplied on this path, so ctx and rawRelId remain null.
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
