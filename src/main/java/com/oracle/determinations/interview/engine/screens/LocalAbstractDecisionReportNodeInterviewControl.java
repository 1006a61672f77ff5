/*
 * Base for Decision Report nodes: it holds the screen, parent, context and child nodes. Text,
 * properties and the base-level, user-set and known flags are left to subclasses. Children are
 * added one at a time through addChildNode and exposed read-only through getControls. setRefNode
 * marks a node as a duplicate of one proven elsewhere, after which isAlreadyProven and isLeaf
 * answer from that reference.
 */
package com.oracle.determinations.interview.engine.screens;

import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.exceptions.UnsupportedException;
import com.oracle.determinations.interview.util.ScreenUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Implementation of {@link DecisionReportNodeInterviewControl}.
 *
 */
public abstract class LocalAbstractDecisionReportNodeInterviewControl implements DecisionReportNodeInterviewControl {
    /**
     * The parent screen of this Interview Control.
     */
    protected final InterviewScreen screen;
	
	/**
	 * The children of this Decision Report guide node.
	 */
	protected final ArrayList children = new ArrayList();
	
	/**
	 * This control's identifier.
	 */
	protected final String id;

	/**
	 * The parent container of this control.
	 */
	protected final InterviewControlContainer parent;
	
	/**
	 * Non-null marks this node as a duplicate of the given node; null for a node proven here.
	 */
	protected DecisionReportNodeInterviewControl refNode;
	
	/**
	 * The screen context.
	 */
	protected final InterviewInstanceIdentifier ctx;
	
	/**
	 * Constructor.
	 */
	protected LocalAbstractDecisionReportNodeInterviewControl(
			InterviewScreen screen, String id, InterviewControlContainer parent, InterviewInstanceIdentifier cxt) {
		
		this.screen = screen;
		this.id = id;
		this.parent = parent;
		this.ctx = cxt;
	}
	
	public boolean isAlreadyProven() {
		// Duplicate status depends only on whether setRefNode has given a reference.
		return refNode != null;
	}
	
	public DecisionReportNodeInterviewControl getReferenceNode() {
		return this.refNode;
	}
	
	/**
	 * Whether there are any subnodes of this node.
	 * @return true if this is a leaf node (no subnodes)
	 */
	public boolean isLeaf() {
		// A duplicate's own children are ignored: one with no children whose reference has two
		// reports false.
		return this.isAlreadyProven() ? this.refNode.isLeaf() : this.children.size() == 0;
	}

	public List/*<InterviewControl>*/ getControls() {
		// Callers get a read-only view; children change only through addChildNode.
		return Collections.unmodifiableList(this.children);
	}
	
	public InterviewControl findControl(final String theID)
    {
        // Searches this node's hierarchy by control id.
        return ScreenUtils.findControlByID(this, theID);
    }

	public InterviewInstanceIdentifier getContext() {
		return this.ctx;
	}

	public String getId() {
		return this.id;
	}

	public String getTextStyle() {
		return "";
	}

	public boolean isVisible() {
		return true;
	}

	public InterviewControlContainer getParent() {
		return this.parent;
	}

	public InterviewScreen getScreen() {
		return this.screen;
	}
	
	/**
	 * Package-private, so only code in this package grows the tree; children are listed in call
	 * order.
	 */
	void addChildNode(DecisionReportNodeInterviewControl childNode) {
		this.children.add(childNode);
	}

	void setRefNode(DecisionReportNodeInterviewControl refNode)
	{
		this.refNode = refNode;
	}

	public void populateChildControls()
	{
		// Always throws for these nodes; the tree is built through addChildNode and setRefNode.
		throw new UnsupportedException("this method is not implemented");
	}

	// abstract methods...
	
	public abstract java.util.Map getProperties();
	public abstract String getPropertyValue(java.lang.String key);
	public abstract String getPropertyValue(java.lang.String key, java.lang.String defaultValue);

	public abstract boolean isBaseLevel();
	public abstract boolean isUserSet();
	public abstract boolean isKnown();

	public abstract String getRawText();
	public abstract String getText();

	/**
	 * Fixed presentation defaults that subclasses may override.
	 */
	public boolean isHTML() {
		return false;
	}

	public String getCSSStyle() {
		return "";
	}

	public String getCSSClass() {
		return "";
	}
}
