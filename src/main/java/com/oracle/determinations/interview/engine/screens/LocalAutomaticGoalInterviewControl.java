/*
 * A fixed control that shows one interview goal on an automatic summary screen. Its text is
 * supplied by the screen that builds it. It is always visible and enabled, has no style, CSS or
 * HTML, and returns no custom properties.
 */
package com.oracle.determinations.interview.engine.screens;

import com.oracle.determinations.interview.engine.InterviewGoal;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Concrete implementation of {@link InterviewControl},
 * for goal controls on summary screens constructed by default.
 *
 */
public final class LocalAutomaticGoalInterviewControl implements GoalInterviewControl {
    private final InterviewGoal goal;
    private final InterviewControlContainer parent;
    private final InterviewScreen iScreen;
    private final String rawText;
    private final String substitutedText;
    private final String id;

    /**
     * Substituted text comes before raw text in the parameter list.
     */
    public LocalAutomaticGoalInterviewControl(InterviewGoal goal, String substitutedText, String rawText, InterviewControlContainer parent, InterviewScreen screen, String id) {
        this.goal = goal;
        this.parent = parent;
        this.iScreen = screen;
        this.substitutedText = substitutedText;
        this.rawText = rawText;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getRawText() {
        return rawText;
    }

    public String getText() {
        return substitutedText;
    }

    public boolean isHTML() {
        return false;
    }

    public String getCSSStyle() {
        return "";
    }

    public String getCSSClass() {
        return "";
    }

    public String getTextStyle() {
        return "";
    }

    public boolean isVisible() {
        return true;
    }

    public InterviewControlContainer getParent() {
        return parent;
    }

    public InterviewScreen getScreen() {
        return iScreen;
    }

    public InterviewGoal getGoal() {
        return goal;
    }

    public boolean isEnabled() {
        return true;
    }

    public Map getProperties() {
        // A new, empty, unmodifiable map on each call.
        return Collections.unmodifiableMap(new HashMap(0));
    }

    public String getPropertyValue(String key, String defaultValue) {
        // With no properties, the given default is always returned.
        return defaultValue;
    }

    public String getPropertyValue(String key) {
        // Not implemented
        return null;
    }

    public String toString() {
        return "LocalAutomaticGoalInterviewControl { " +
                " ; id = " + getId() +
                " ; " + "goalText = " + getText() +
                " ; " + "enabled = " + isEnabled() +
                " ; " + "visible = " + isVisible() +
            " }";
    }

    public boolean isUserProvidedCaptionText() {
        // The caption is always reported as not supplied by the user.
        return false;
    }
}
