/*
 * An automatic summary screen built from the session's top-level goals. The constructor runs
 * initControls, which keeps only attribute goals in the global context and adds one goal control
 * for each, in the order the goal service lists them. Each goal is shown as a question while its
 * attribute is unknown, and otherwise in its current form. The screen's context is always the
 * global identifier, and getId and getName return "summary" whatever id is passed in; that id only
 * prefixes control ids.
 */
package com.oracle.determinations.interview.engine.screens;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.SentenceForm;
import com.oracle.determinations.interview.engine.GoalService;
import com.oracle.determinations.interview.engine.InterviewGoal;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.local.AttributeGoal;
import com.oracle.determinations.interview.util.ScreenUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Concrete implementation of {@link InterviewScreen},
 * for summary screens constructed by default.
 *
 */
public final class LocalAutomaticSummaryScreen implements InterviewScreen {
    /**
     * Fixed; goals in any other context are skipped below.
     */
    private final InterviewInstanceIdentifier context = InterviewInstanceIdentifier.GLOBAL_IDENTIFIER;
    private final InterviewSession iSession;
    /**
     * getControls hands this list out directly, not wrapped.
     */
    private final List controlList = new ArrayList();
    private final String id;
    private int ctrlCounter = 0;

    public LocalAutomaticSummaryScreen(InterviewSession session, String id) {
        this.iSession = session;
        this.id = id;
        // Runs after id is set, since the generated control ids are prefixed with it.
        initControls(session);
    }

    public InterviewControl findControl(String id) { return ScreenUtils.findControlByID(this, id); }

    public InterviewInstanceIdentifier getContext() {
        return context;
    }

    public List getControls() {
        return controlList;
    }

    public String getId() {
        // Fixed, not the constructor's id.
        return "summary";
    }

    public InterviewSession getInteractiveSession() {
        return iSession;
    }

    public InterviewSession getInterviewSession() {
        return iSession;
    }

    public Attribute getScreenAttribute() {
        return null;
    }

    public String getName() {
        return "summary";
    }

    public Map getProperties() {
        return Collections.unmodifiableMap(new HashMap(0));
    }

    public String getPropertyValue(String key) {
        // Not implemented
        return null;
    }

    public String getPropertyValue(String key, String defaultValue) {
        return defaultValue;
    }

    public String generateUniqueID() {
        // E.g. id "s" gives "s0", "s1" for the first two goals.
        return id + "" + ctrlCounter++;
    }

    public String getRawTitle() {
        return "";
    }

    public String getTitle() {
        return "";
    }

    public InterviewScreenType getScreenType() {
        return InterviewScreenType.SUMMARY;
    }

    private void initControls(InterviewSession session) {
        GoalService goalService = session.getGoalService();
        InterviewGoal[] goals = goalService.listTopLevelGoals();

        for(int goalIdx = 0; goalIdx< goals.length; goalIdx++){
            InterviewGoal goal = goals[goalIdx];

            // Only attribute goals can be shown; other goal kinds are dropped.
            if (!(goal instanceof AttributeGoal))
                continue;

            // Goals bound to a specific entity instance are not shown on this screen.
            if (!((AttributeGoal)goal).getContext().equals(InterviewInstanceIdentifier.GLOBAL_IDENTIFIER))
                continue;

            AttributeGoal qGoal = (AttributeGoal) goal;
            Attribute attr = qGoal.getAttribute();
            EntityInstance entInst = qGoal.getContext().findEntityInstance(iSession);
            // The raw text is always the basic sentence form, whichever form is shown.
            String rawText = attr.getRawText(SentenceForm.BASIC);
            String text = "";
            
            // If goal is unknown, show it as a question; otherwise show its current form
            if (attr.isUnknown(entInst)) {
                // An unknown goal is worded as a question; a known one is worded in its current
                // form.
                text = attr.getSubstitutedText(entInst, SentenceForm.QUESTION);
            }
            else {
                text = attr.getSubstitutedText(entInst, SentenceForm.CURRENT);
            }

            // Each goal control has the screen as both parent and screen.
            controlList.add(new LocalAutomaticGoalInterviewControl(qGoal, text, rawText, this, this, generateUniqueID()));
        }
    }

    public boolean isAutomatic() {
        return true;
    }

    public String getTemplateId() {
        // Unlike the data review screen, no template id is reported.
        return null;
    }

    public String toString() {
        return "LocalAutomaticSummaryScreen { " +
                " ; " + "context = " + getContext() +
                " ; " + "title = " + getTitle() +
                " ; " + "name = " + getName() +
                " }";
    }
}
