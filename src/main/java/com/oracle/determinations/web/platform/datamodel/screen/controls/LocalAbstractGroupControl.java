/*
 * Partial group control that keeps an ordered list of child controls and finds a descendant by raw
 * id. getControl walks the children in insertion order, checks each one's own raw id first, then
 * searches inside any child that is itself a container, returning the first match found depth
 * first.
 */
package com.oracle.determinations.web.platform.datamodel.screen.controls;

import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.web.platform.datamodel.screen.NativeScreen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Partial implementation of {@link GroupControl}.
 */
public abstract class LocalAbstractGroupControl extends LocalAbstractControl implements GroupControl {

	protected List controls = new ArrayList();


	public LocalAbstractGroupControl(InterviewControl ctrl, ControlContainer parent, NativeScreen screen) {
		super(ctrl, parent, screen);
	}
	

	/**
	 * Group controls built from plain values are never HTML text and get empty CSS style and class
	 * overrides.
	 */
	public LocalAbstractGroupControl(boolean visible, String rawId, String rawText, String textStyle, Map properties, ControlContainer parent, NativeScreen screen) {
		super(visible, rawId, rawText, textStyle, false, "", "", properties, parent, screen);
	}
	

	/**
	 * @return An unmodifiable list of {@link Control} instances
	 */
	public List getControls() {
		return Collections.unmodifiableList(controls);
	}

	public void addControl(Control ctrl) {
		controls.add(ctrl);
	}

    public Control getControl(String id) {
        Iterator iter = controls.iterator();
        Object oCtrl;

        while (iter.hasNext()) {
            oCtrl = iter.next();

            // A child's own id is compared before its descendants are searched, so a container
            // whose id matches wins over any nested control with the same id.
            if (oCtrl instanceof Control) {
                if (((Control) oCtrl).getRawId().equals(id)) {
                    return (Control) oCtrl;
                }
            }

            if (oCtrl instanceof ControlContainer) {
                Control ctrl = ((ControlContainer) oCtrl).getControl(id);

                if (ctrl != null) {
                    return ctrl;
                }
            }
        }

        // Reached when no child or descendant has the id.
        return null;
    }
}
