/*
 * One option of a list. Its display text and value are fixed at construction, and its visibility
 * is held as an attribute plus a default.
 */
package com.oracle.determinations.interview.engine.screens.template;

import com.oracle.determinations.engine.Attribute;

public final class ListOptionTemplate {

    private String displayText;
    private Object val;
    private Attribute visAttr;
    /**
     * Starts true, so isVisibleByDefault returns true until setVisibleByDefault(false) is called.
     */
    private boolean isVisibleByDefault = true;

    ListOptionTemplate(String displayText, Object val) {
	this.displayText = displayText;
	this.val = val;
    }

    public String getDisplayText() {
	return displayText;
    }

    public Object getVal() {
	return val;
    }

    public Attribute getVisibilityAttr() {
	return visAttr;
    }

    public boolean isVisibleByDefault() {
	return isVisibleByDefault;
    }

    void setVisibilityAttr(Attribute visAttr) {
	this.visAttr = visAttr;
    }

    void setVisibleByDefault(boolean visibleByDefault) {
	this.isVisibleByDefault = visibleByDefault;
    }

}
