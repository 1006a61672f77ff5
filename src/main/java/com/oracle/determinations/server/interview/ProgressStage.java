/*
 * One named stage of the progress display, holding its screens in the order they were added.
 * isCurrent is true when any of those screens is current, and false for an empty stage. getScreens
 * returns a read-only view, so changes go through addItem and removeItem.
 */
package com.oracle.determinations.server.interview;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ProgressStage {
	private final String text;
	
	private final ArrayList<ProgressScreen> screens = new ArrayList<ProgressScreen>();

	public ProgressStage(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}
	
	public boolean isCurrent() {
		for (Object s : screens) {
			if (((ProgressScreen) s).isCurrent()) return true;
		}
		return false;
	}

	public List<ProgressScreen> getScreens() {
		return Collections.unmodifiableList(screens);
	}
	
	public void addItem(ProgressScreen pScreen) {
		screens.add(pScreen);
	}
	
	public void removeItem(ProgressScreen pScreen) {
		screens.remove(pScreen);
	}
}
