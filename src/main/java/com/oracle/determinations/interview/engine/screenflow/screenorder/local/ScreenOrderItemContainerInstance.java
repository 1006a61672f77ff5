package com.oracle.determinations.interview.engine.screenflow.screenorder.local;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A group of screen order items in a session: a folder (its caption substituted for its entity
 * instance), the items of a for-each over all targets, or the screen order itself.
 */
public class ScreenOrderItemContainerInstance extends ScreenOrderItemInstance {

	private final String text;
	private final List<ScreenOrderItemInstance> items = new ArrayList<ScreenOrderItemInstance>();

	ScreenOrderItemContainerInstance(ScreenOrderItemContainerInstance container, String text) {
		super(container);
		this.text = text;
	}

	@Override
	public String getText() {
		return text;
	}

	/** The direct items of this group, in screen order. */
	public List<ScreenOrderItemInstance> items() {
		return Collections.unmodifiableList(items);
	}

	void addItem(ScreenOrderItemInstance item) {
		items.add(item);
	}
}
