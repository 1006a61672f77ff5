/*
 * One selectable target of a relationship control, holding a raw id, a raw display label and a
 * selection flag. The id is URL-encoded and the label HTML-encoded on output.
 */
package com.oracle.determinations.web.platform.datamodel.screen.controls;

import com.oracle.determinations.web.platform.servlet.WebDeterminationsServletContext;
import com.w3c.encoding.URLUTF8Encoder;

public class TargetSelectionItem {
	
	private String rawDisplayVal;
	
	private boolean isSelected;

	private String rawId;
	
	public TargetSelectionItem(String rawId, String rawDisplayValue, boolean selected) {
		rawDisplayVal = rawDisplayValue;
		isSelected = selected;
		this.rawId = rawId;
	}

	public String getId() {
		return URLUTF8Encoder.encode(getRawId());
	}
	
	public String getRawId() {
		return rawId; 
	}

	public String getRawDisplayValue() {
		return rawDisplayVal;
	}

	public String getDisplayValue() {
		return WebDeterminationsServletContext.encodeHTML(getRawDisplayValue());
	}
	
	public boolean isSelected() {
		return isSelected;
	}
	
	/**
	 * Package-private, so selection changes only come from code in this package such as
	 * ReferenceRelationshipControl.populateValue.
	 */
	void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}
}
