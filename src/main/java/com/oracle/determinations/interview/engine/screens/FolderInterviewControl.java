package com.oracle.determinations.interview.engine.screens;

import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.screenflow.screenorder.model.ScreenOrderFolder;
import com.oracle.determinations.interview.util.RuleSessionUtils;

/**
 * The runtime instance of a folder Interview Control.
 *
 */
public class FolderInterviewControl extends LocalAbstractDataReviewContainer implements GroupInterviewControl {
    private final ScreenOrderFolder folder;
    private String staticText;
    private String text;

    /**
     * Constructor, taking the captions from the given folder
     * @param folder folder for which this control is needed
     * @param context Entity Instance context for this control
     * @param parent parent container for this control
     * @param screen screen on which this control occurs
     * @param id control id
     */
    /*package-private*/ FolderInterviewControl(ScreenOrderFolder folder, InterviewInstanceIdentifier context,
        InterviewControlContainer parent, InterviewScreen screen, String id) {
        // The base constructor must set iScreen and the context before the substituted caption
        // below is computed from them.
        super(parent, screen, context, id);
        this.folder = folder;
        this.staticText = folder.getStaticCaption();
        // The caption is substituted once, when the control is built. It changes afterwards only
        // through setText.
        this.text = folder.getSubstiutedCaption(RuleSessionUtils.getEntityInstance(iScreen.getInterviewSession(), getContext()));
    }

    /**
     * Constructor for a control without a folder, with the given captions
     * @param text substituted caption text
     * @param staticText raw caption text
     * @param context Entity Instance context for this control
     * @param parent parent container for this control
     * @param screen screen on which this control occurs
     * @param id control id
     */
    /*package-private*/ FolderInterviewControl(String text, String staticText, InterviewInstanceIdentifier context,
        InterviewControlContainer parent, InterviewScreen screen, String id) {
        // A control built without a folder gets no children, because populateChildControls skips
        // it.
        super(parent, screen, context, id);
        this.folder = null;
        this.staticText = staticText;
        this.text = text;
    }

    /**
     * Appends to the inherited controls list. Calling this twice adds the folder's contents twice.
     */
    void populateChildControls() {
        if(folder!=null){
            DataReviewInterviewControl.populateControls(this, folder, this.context, this.controls);
        }
    }

    /**
     * Returns the raw text of this Folder's caption
     *
     * @return Raw text, possibly with tags such as ~ATTR1~ yet to be substituted or null
     */
    public String getRawText() {
        return staticText;
    }

    public String getText() {
        return text;
    }

    /**
     * @param staticText the staticText to set
     */
    /*package-private*/ void setStaticText(String staticText) {
        this.staticText = staticText;
    }

    /**
     * @param text the text to set
     */
    /*package-private*/ void setText(String text) {
        this.text = text;
    }
}
