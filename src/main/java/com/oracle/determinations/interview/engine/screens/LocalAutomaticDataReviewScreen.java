/*
 * An automatic data review screen with no template. Its constructor builds one
 * LocalAutomaticDataReviewInterviewControl as the screen's only top-level control and populates
 * it, producing the folder tree. The screen acts as its own control container, with an empty title
 * and no custom properties. Every control id comes from generateUniqueID, which appends a running
 * counter to the screen id.
 */
package com.oracle.determinations.interview.engine.screens;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.util.ScreenUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Concrete implementation of {@link InterviewScreen},
 * for data review screens constructed by default.
 *
 */
public final class LocalAutomaticDataReviewScreen implements InterviewScreen {
    private final InterviewSession iSession;
    private final InterviewInstanceIdentifier context;
    private final String id;
    /**
     * Holds the single top-level data review control.
     */
    private final List controls = new ArrayList();
    /**
     * Incremented on each id handed out, so no two controls of this screen share an id.
     */
    private int ctrlCounter = 0;

    public LocalAutomaticDataReviewScreen(InterviewSession iSession, InterviewInstanceIdentifier context, String id) {
        this.iSession = iSession;
        this.context = context;
        // Must be assigned before the control is built, because generateUniqueID prefixes every
        // control id with it.
        this.id = id;


        // The screen is passed as both the parent container and the screen.
        DataReviewInterviewControl ctrl = 
            new LocalAutomaticDataReviewInterviewControl(this, this, 
                                                  this.context, generateUniqueID());
        // The tree is fully populated before the control is added.
        ctrl.populateChildControls();
        
        this.controls.add(ctrl);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return getId();
    }

    public String getRawTitle() {
        return "";
    }

    public String getTitle() {
        return "";
    }

    public InterviewScreenType getScreenType() {
        return InterviewScreenType.DATA_REVIEW;
    }

    public boolean isAutomatic() {
        return true;
    }

    public String getTemplateId() {
        return "Default Data Review";
    }

    public InterviewSession getInteractiveSession() {
        return iSession;
    }

    public InterviewSession getInterviewSession() {
        return iSession;
    }

    public Attribute getScreenAttribute() {
        // Not implemented
        return null;
    }

    public Map getProperties() {
        // A new, empty, modifiable map on each call.
        return new HashMap(0);
    }

    public String getPropertyValue(String key) {
        // Not implemented - automatic screen has no custom properties
        return null;
    }

    public String getPropertyValue(String key, String defaultValue) {
        // Not implemented - automatic screen has no custom properties
        return defaultValue;
    }

    public String generateUniqueID() {
        // E.g. id "review" gives "review0", then "review1".
        return id + "" + ctrlCounter++;
    }

    public List getControls() {
        // Callers get a read-only view.
        return Collections.unmodifiableList(controls);
    }

    public InterviewControl findControl(String id) {
        return ScreenUtils.findControlByID(this, id);
    }

    public InterviewInstanceIdentifier getContext() {
        return context;
    }
}
