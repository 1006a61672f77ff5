/*
 * Builds the progress and navigation details for a goal's current screen. generate walks the
 * goal's screen order, adding one ProgressStage per container and one ProgressScreen per screen,
 * each with a goal state from investigateFrom that resumes the interview at that screen. During
 * the same walk it tracks the last screen before the current one that will show or was visited,
 * and uses it for the previous goal state. Button captions are set afterwards. Only generate can
 * build an instance, and any value that does not apply stays null.
 */
package com.oracle.determinations.server.interview;

import com.oracle.determinations.interview.engine.InterviewGoal;
import com.oracle.determinations.interview.engine.screenflow.screenorder.local.ScreenOrderInstance;
import com.oracle.determinations.interview.engine.screenflow.screenorder.local.ScreenOrderItemContainerInstance;
import com.oracle.determinations.interview.engine.screenflow.screenorder.local.ScreenOrderScreenInstance;
import com.oracle.determinations.interview.engine.screens.InterviewScreen;
import com.oracle.determinations.interview.engine.screens.ScreenAction;

import java.util.ArrayList;
import java.util.HashSet;

public final class NavigationData {
	private String backButtonText = null;
	private String submitButtonText = null;
	/**
	 * Goal state that resumes at the previous screen; stays null when no earlier screen will show
	 * or was visited.
	 */
	private String previousGoalState = null;
	private ScreenAction screenAction = null;
	
	private ArrayList<ProgressStage> stages = new ArrayList<ProgressStage>();
	
	private NavigationData() {
	}

	public String getBackButtonText() {
		return backButtonText;
	}

	public String getSubmitButtonText() {
		return submitButtonText;
	}

	public String getPreviousGoalState() {
		return previousGoalState;
	}

	public ScreenAction getScreenAction() {
		return screenAction;
	}

	public ArrayList<ProgressStage> getStages() {
		return stages;
	}
	
	public static NavigationData generate(InterviewGoal goal, HashSet visitedScreens) {
		NavigationData navData = new NavigationData();
		
		ScreenOrderInstance screenOrder = goal.getScreenOrderInstance();
		
		InterviewScreen currentScreen = goal.getScreen();
		InterviewScreen prevScreen = null;
		// Turns false once the walk reaches the current screen, which freezes prevScreen.
		boolean beforeCurrent = true;
		
		InterviewScreen first = null;
		for (Object iObj : screenOrder.items()) {
			ScreenOrderItemContainerInstance container = (ScreenOrderItemContainerInstance) iObj;
			ProgressStage stage = new ProgressStage(container.getText());
			navData.stages.add(stage);
			for (Object jObj : container.items()) {
				ScreenOrderScreenInstance orderScreen = (ScreenOrderScreenInstance) jObj;
				
				if (first == null) first = orderScreen.getScreen();
				
				String screenId = orderScreen.getScreen().getId();
				
				// Evaluated for every screen, so each progress entry carries its own jump-to
				// state.
				String resumeGoalState = goal.investigateFrom(screenId).getGoalState();
								
				stage.addItem(new ProgressScreen(orderScreen.getText(), screenId, resumeGoalState, currentScreen.getId().equals(screenId), orderScreen.shouldShow(), visitedScreens.contains(screenId), !orderScreen.hasEditableUnknownRelevant()));
				
				// The flag flips before the next check, so the current screen itself never becomes
				// prevScreen. For example, with A shown, B hidden and unvisited, and C current,
				// prevScreen ends as A.
				if (currentScreen.getId().equals(screenId)) beforeCurrent = false;
				if (beforeCurrent && (orderScreen.shouldShow() || visitedScreens.contains(screenId))) prevScreen = orderScreen.getScreen();
			}
		}
		
		// Screens whose action is STOP get no submit caption.
		if (currentScreen.getScreenAction() != ScreenAction.STOP) navData.submitButtonText = currentScreen.getSubmitCaption();
		if (prevScreen != null) navData.previousGoalState = goal.investigateFrom(prevScreen.getId()).getGoalState();
		// The back caption depends only on whether the current screen is first in the order, and
		// hidden screens count as first. It does not depend on whether a previous goal state was
		// found.
		if (first != null && !first.getId().equals(currentScreen.getId())) navData.backButtonText = currentScreen.getBackCaption(); 
		return navData;
	}
	
}
