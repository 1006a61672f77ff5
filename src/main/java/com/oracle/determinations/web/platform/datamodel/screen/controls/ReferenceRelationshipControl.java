/*
 * Input control for a reference relationship; it must be built from the engine's reference
 * relationship control and keeps a reference to it. The constructor turns every possible target
 * into a TargetSelectionItem whose raw id is TARGET_, the control's raw id, an underscore and the
 * target, marking those already related. populateValue clears all relationships and rebuilds them
 * from the request, either one parameter per ticked checkbox or a single URL-encoded selection
 * under the control's raw id. The first selected option's id serves as the control's value.
 */
package com.oracle.determinations.web.platform.datamodel.screen.controls;

import com.oracle.determinations.interview.engine.data.model.InterviewEntityInstanceIdentifier;
import com.oracle.determinations.interview.engine.exceptions.UnsupportedException;
import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewScreen;
import com.oracle.determinations.interview.engine.screens.ReferenceRelationshipInterviewControl;
import com.oracle.determinations.web.platform.datamodel.screen.NativeScreen;
import com.oracle.determinations.web.platform.servlet.WebDeterminationsServletContext;
import com.w3c.encoding.URLUTF8Encoder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Represents an input control that captures a reference relationship.
 */
public class ReferenceRelationshipControl extends LocalAbstractControl implements InputControl {

	public static final String TARGET_PREFIX = "TARGET_";
	
	/**
	 * For a control with raw id r1 this is TARGET_r1_, so target p2 becomes option id TARGET_r1_p2
	 * and stripping the prefix's length recovers p2.
	 */
	private String targetIdPrefix;

	private ArrayList options = new ArrayList();

	private ReferenceRelationshipInterviewControl ctrlInst;

	/**
	 * Holds the id of the first selected option in list order, or null when nothing is selected.
	 */
	private String firstSelectedValue = null;

	public ReferenceRelationshipControl(InterviewControl ctrl, ControlContainer parent, NativeScreen screen) {
		super(ctrl, parent, screen);
		if (! (ctrl instanceof ReferenceRelationshipInterviewControl)) {
			throw new IllegalArgumentException("The Web Determinations Platform control "+ getClass().toString() +" may only be built from an instance of the Web Determinations Engine control "+ ReferenceRelationshipInterviewControl.class.toString()+".");
		}
		
		targetIdPrefix = (TARGET_PREFIX + getRawId()) + "_";
		ctrlInst = (ReferenceRelationshipInterviewControl) ctrl;
			
		List allTargets = ctrlInst.getAllPossibleTargets();
		options = new ArrayList(allTargets.size());
		TargetSelectionItem item;
		Iterator iter = allTargets.iterator();
		String ident;
        boolean isSelected;
        
        while(iter.hasNext()) {
			Object target = iter.next();
			String displayValue;
			ident = targetIdPrefix + target;
			if(ctrlInst.getTargetDisplayAttribute() != null) {
				// With a display attribute the target's value for that attribute is formatted by
				// its own value type; without one the target string itself is shown.
				displayValue = screen.getSessionContext().getFormatter().getFormattedValue(ctrlInst.getTargetDisplayAttribute().getValueType(), ctrlInst.getDisplayValueForTarget((String) target), ctrlInst.getTargetDisplayAttribute());
			} else {
				displayValue = (String) target;
			}
            isSelected = ctrlInst.hasRelationshipForTarget((String) target);
			
			item = new TargetSelectionItem(ident, displayValue, isSelected);
			options.add(item);
			if (isSelected && firstSelectedValue == null) {
				firstSelectedValue = ident;
			}
		}
	}
	
	public List getOptions() {
		return Collections.unmodifiableList(options);
	}

	public String getDisplayStyle() {
		return ctrlInst.getDisplayStyle();
	}
	
	public boolean isReadOnly() {
		return false;
	}

	public boolean isMandatory() {
		return false;
	}
	
	public void populateValue(Map inputParams) {
		// Every relationship is dropped first, so after this call only the submitted selections
		// remain related.
		firstSelectedValue = null;
		ctrlInst.unrelateAll();
		if (getDisplayStyle().equals("Checkboxes")) {
			Iterator iter = options.iterator();
			TargetSelectionItem item;
			String key;
			String instName;
			while (iter.hasNext()) {
				item = (TargetSelectionItem) iter.next();
				key = item.getRawId();
				instName = key.substring(targetIdPrefix.length());
				// In checkbox mode only the presence of the option's key counts, not its value;
				// keys missing from the request deselect the option.
				if (inputParams.containsKey(key)) {
					item.setSelected(true);
					ctrlInst.relate(instName);
					if (firstSelectedValue == null) {
						firstSelectedValue = key;
					}
				} else {
					item.setSelected(false);
				}	
			} 
		} else {
			String val = (String) inputParams.get(rawId);
			// An empty or missing selection relates nothing and leaves the option flags as they
			// were, after unrelateAll has already run.
			if (val != null && val.length() > 0) {
                // The submitted value is URL-decoded before it is compared with the raw option ids
                // and has the prefix stripped.
                firstSelectedValue = URLUTF8Encoder.decode(val);
				ctrlInst.relate(firstSelectedValue.substring(targetIdPrefix.length()));
				Iterator iter = options.iterator();
				TargetSelectionItem item;
				while (iter.hasNext()) {
					item = (TargetSelectionItem) iter.next();
					if (item.getRawId().equals(firstSelectedValue)) {
						item.setSelected(true);
					} else {
						item.setSelected(false);
					}	
				} 
			}
		} 
	}
	
	public void mapValues(InterviewScreen screen, Map inputParams) {
		// The screen argument is unused; relationships are changed directly on the engine control
		// held since construction.
		populateValue(inputParams);
	}
	
	public InterviewEntityInstanceIdentifier getSourceEntityInstace() {
		return ctrlInst.getSource();
	}
	
	public String getRelationshipName() {
		return WebDeterminationsServletContext.encodeHTML(getRawRelationshipName());
	}

	public String getRawRelationshipName() {
		return ctrlInst.getRelationship().getName();
	}
	
	public String getRawCommentaryTarget() {
		// Supplying a non-null target enables the base class commentary lookup and URL for this
		// relationship.
		return "relationship/" + getRawRelationshipName();
	}
	
	public Object extractValue(Map params) {
		// Values cannot be extracted from request parameters here; populateValue is the only path
		// from a request.
		throw new UnsupportedException();
	}

	public String getDefaultValue() {
		return "";
	}

	public Object getRawDefaultValue() {
		return "";
	}

	public String getDisplayValue() {		
		return getValue();
	}

	public Object getRawDisplayValue() {
		return getRawValue();
	}

	public String getValue() {
		return WebDeterminationsServletContext.encodeHTML(((firstSelectedValue == null) ? "" : (String) firstSelectedValue));
	}

	public Object getRawValue() {
		return firstSelectedValue;
	}

}
