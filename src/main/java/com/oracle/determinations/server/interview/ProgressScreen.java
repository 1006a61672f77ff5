/*
 * Value object for one screen entry in a progress stage. NavigationData fills it in: willShow
 * comes from shouldShow, visited from the visited-screens set, and relDataCollected is true when
 * the screen has no editable, unknown, relevant items. In the constructor, isCurrent comes before
 * willShow.
 */
package com.oracle.determinations.server.interview;

public class ProgressScreen {
	
	private String text;
	private String screenId;
	private String goalState;
	private boolean willShow;
	private boolean visited;
	private boolean isCurrent;
	private boolean relDataCollected;
	
	public ProgressScreen(
			String text,
			String screenId,
			String goalState,
			boolean isCurrent,
			boolean willShow,
			boolean visited,
			boolean relDataCollected) {
		this.text = text;
		this.screenId = screenId;
		this.goalState = goalState;
		this.willShow = willShow;
		this.visited = visited;
		this.isCurrent = isCurrent;
		this.relDataCollected = relDataCollected;
	}
	
	public String getText() {
		return text;
	}
	public String getScreenId() {
		return screenId;
	}
	public String getGoalState() {
		return goalState;
	}
	public boolean willShow() {
		return willShow;
	}
	public boolean isVisited() {
		return visited;
	}
	public boolean isCurrent() {
		return isCurrent;
	}
	public boolean isRelDataCollected() {
		return relDataCollected;
	}
	
	
}
