/*
 * Shows a containment relationship whose stored children are the per-instance groups. getControls
 * returns a copy of them with a freshly built add/remove button group appended. The
 * interview-control constructor records the context, relationship name, display style and
 * one-to-one flag, and resolves the button captions from the control or the locale's message
 * bundle. For a one-to-one relationship the add button is disabled once any instance group exists.
 * hasVisibleControl scans the instance groups for a visible child at a given position.
 */
package com.oracle.determinations.web.platform.datamodel.screen.controls;

import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.RelationshipType;
import com.oracle.determinations.interview.engine.data.model.InterviewEntityInstanceIdentifier;
import com.oracle.determinations.interview.engine.screens.ContainmentRelationshipInterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.web.platform.datamodel.screen.NativeScreen;
import com.oracle.determinations.web.platform.util.HaleyExtendedProperties;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Represents a containment relationship interview control that holds
 * information about the relationship and its child controls (containment
 * controls).
 */
public class ContainmentRelationshipControl extends LocalAbstractGroupControl {

    //~ Fields -----------------------------------------------------------------

    private InterviewEntityInstanceIdentifier ctx;
    private String rawRelId;
    private String displayStyle;
    /**
     * The captions are resolved only by the interview-control constructor; the hand-built
     * constructor leaves both null.
     */
    private String addInstanceButtonText;
    private String removeInstanceButtonText;
    /**
     * Stays false for the hand-built form, which therefore never disables the add button.
     */
    private boolean isOneToOne;

    //~ Constructors -----------------------------------------------------------

    /**
     * Creates a new ContainmentRelationshipControl object.
     */
    public ContainmentRelationshipControl (
                                            InterviewControl ctrl,
                                            ControlContainer parent,
                                            NativeScreen screen) {
        super (
                ctrl,
                parent,
                screen);

        this.ctx =
                ((ContainmentRelationshipInterviewControl) ctrl).getContext ();

        this.rawRelId =
                ((ContainmentRelationshipInterviewControl) ctrl).getRelationship ().getName ();

        this.displayStyle =
                ((ContainmentRelationshipInterviewControl) ctrl).getDisplayStyle ();

        // Only RelationshipType.ONE_TO_ONE limits adding; every other type leaves the add button
        // enabled.
        final Relationship rel = ((ContainmentRelationshipInterviewControl) ctrl).getRelationship();

        this.isOneToOne = rel.getRelationshipType().equals(RelationshipType.ONE_TO_ONE);

        // Runs after super so the screen is available; it reads the screen's servlet context and
        // locale.
        setButtonDisplayText((ContainmentRelationshipInterviewControl) ctrl);
    }

    /**
     * Creates a new ContainmentRelationshipControl object.
     */
    public ContainmentRelationshipControl (
                                            boolean visible,
                                            String rawId,
                                            String rawLabel,
                                            InterviewEntityInstanceIdentifier ctx,
                                            String rawRelId,
                                            String textStyle,
                                            String displayStyle,
                                            Map properties,
                                            ControlContainer parent,
                                            NativeScreen screen) {
        super (
                 visible,
                 rawId,
                 rawLabel,
                 textStyle,
                 properties,
                 parent,
                 screen);

        this.ctx = ctx;
        this.rawRelId = rawRelId;
        // Neither the one-to-one flag nor the button captions are set on this path.
        this.displayStyle = displayStyle;
    }

    //~ Methods ----------------------------------------------------------------

    @Override
    public List getControls () {

        // The superclass list is copied so the button group can be appended without touching the
        // stored children. Because the buttons are rebuilt on every call, the add button's state
        // always reflects the current instance count.
        final List ctrls = new ArrayList (super.getControls());

        // The group and buttons name this control as parent but go only into the returned copy,
        // never into the stored children.
        final ButtonGroup group = new ButtonGroup (
                                                    true,
                                                    "buttons",
                                                    null,
                                                    null,
                                                    new HashMap (),
                                                    this,
                                                    screen);

        // Button ids are the action prefix plus this control's raw id: raw id "kids" gives
        // "ADDACTION_kids" and "DELETEACTION_kids". The css classes "add" and "remove" are what
        // ButtonControl.getButtonClass returns while the buttons are enabled.
        final ButtonControl AddButton = new ButtonControl(
                true,
                "ADDACTION_" + this.getRawId(),
                addInstanceButtonText,
                textStyle,
                new HashMap(),
                this,
                screen,
                "add");

        final ButtonControl DeleteButton = new ButtonControl(
                true,
                "DELETEACTION_" + this.getRawId(),
                removeInstanceButtonText,
                textStyle,
                new HashMap(),
                this,
                screen,
                "remove");


        // A one-to-one relationship allows adding only while no instance exists
        boolean addEnabled = true;
        // Counts instance groups among the copied children; for example, one
        // EntityInstanceCollectGroup disables adding and none leaves it enabled. The remove button
        // is never disabled here.
        if(this.isOneToOne) {
            int instanceCount = 0;
            for (Object oCtrl:ctrls) {
                if(oCtrl instanceof EntityInstanceCollectGroup) {
                    instanceCount++;
                }
            }
            if(instanceCount > 0) {
                addEnabled = false;
            }
        }

        AddButton.setEnabled(addEnabled);
        group.addControl (AddButton);
        group.addControl (DeleteButton);
        // The button group is always the last entry, and the list is wrapped so that callers
        // cannot modify it.
        ctrls.add (group);
        return Collections.unmodifiableList (ctrls);
    }

    /**
     * Sets the add and remove button texts, falling back to the message
     * bundle when the control defines none.
     *
     * @param  ctrl       The interview control
     */
    private void setButtonDisplayText (
            final ContainmentRelationshipInterviewControl ctrl) {

        // The default bundle for the screen's locale supplies fallback captions; the second
        // argument of each getString call is the English text used alongside the key.
        final HaleyExtendedProperties messages = this.screen.getServletContext().getMessageService().getMessageBundleOrDefault(this.screen.getLocale());

        // An empty caption from the control triggers the fallback; the length call expects
        // non-null caption text.
        if (ctrl.getAddInstanceButtonText().length() == 0) {
            this.addInstanceButtonText =
                    messages.getString("add-button-text", "Add Instance");
        } else {
            this.addInstanceButtonText = ctrl.getAddInstanceButtonText();
        }

        if (ctrl.getRemoveInstanceButtonText().length() == 0) {
            this.removeInstanceButtonText =
                    messages.getString("delete-button-text",
                                       "Remove Instance(s)");
        } else {
            this.removeInstanceButtonText =
                    ctrl.getRemoveInstanceButtonText();

        }
    }

    /**
     * Gets the display style of contained (group) controls in lower case,
     * "portrait" when none is set.
     */
    public String getDisplayStyle () {
        // Lower-casing uses the default locale: "Landscape" gives "landscape", and null gives
        // "portrait".
        return (this.displayStyle == null) ? "portrait"
                                           : this.displayStyle.toLowerCase();
    }

    /**
     * Retrieves the raw id of the entity from the context binding.
     */
    public String getRawEntityId () {
        return this.ctx.getEntityId ();
    }

    /**
     * Retrieves the raw id of the entity instance from the context binding.
     */
    public String getRawEntityInstanceName () {
        return this.ctx.getInstanceName ();
    }

    /**
     * Retrieves the raw id of the relationship from the context binding.
     */
    public String getRawRelationshipId () {
        return this.rawRelId;
    }

    /**
     * Tests if the containment relationship control has at least one visible
     * child control at the given child index position.
     *
     * @param   controlIdx  The child index
     *
     * @return  true if a child control at that index is visible
     */
    public boolean hasVisibleControl (final int controlIdx) {

        // Index 0 is accepted; only negative values are rejected.
        if (controlIdx < 0) {
            throw new IllegalArgumentException ("control index must be greater than 0");
        }

        // Reads the stored children, not getControls, so the appended button group is never
        // scanned; each stored child must be an EntityInstanceCollectGroup, or the cast fails.
        final Iterator iter = super.getControls().iterator();

        while (iter.hasNext()) {

            final EntityInstanceCollectGroup entInstCtrl =
                    (EntityInstanceCollectGroup) iter.next();

            final List controls = entInstCtrl.getControls();

            // Groups are checked in order and the method returns at the first visible match, so an
            // out-of-range index throws only if it is reached first. With groups of 3 and 2
            // children and index 2, a visible third child in the first group returns true;
            // otherwise the second group throws.
            if (controlIdx >= controls.size()) {
                throw new IllegalArgumentException ("control index must be less than " + controls.size());
            }

        if (((Control) controls.get(controlIdx)).isVisible()) {
            return true;
        }
    }

        // With no instance groups, the result is false for any non-negative index.
        return false;
    }

}
