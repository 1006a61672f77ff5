package com.oracle.determinations.interview.engine.screenflow.screenorder.local;

/**
 * One item of a screen order as it stands in a session: a screen for one entity instance, or a
 * group (folder, for-each, the order itself) of such items.
 */
public abstract class ScreenOrderItemInstance {

	private final ScreenOrderItemContainerInstance container;

	ScreenOrderItemInstance(ScreenOrderItemContainerInstance container) {
		this.container = container;
	}

	/** The group this item belongs to; null for the screen order itself. */
	public ScreenOrderItemContainerInstance getContainer() {
		return container;
	}

	/** The text shown for this item (screen title or folder caption). */
	public abstract String getText();
}
