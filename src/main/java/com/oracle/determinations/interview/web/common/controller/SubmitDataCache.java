/*
 * Holds the outcome of one screen submit so that a later render can show it: renderScreen reads
 * the errors, warnings and submitted values from it. Every field is set once in the constructor,
 * and each getter returns the same reference it was given, so later changes to those lists or maps
 * show through. Being Serializable, it can be written out only when the contents of its lists and
 * maps are serializable too.
 */
package com.oracle.determinations.interview.web.common.controller;

import com.oracle.determinations.interview.web.common.datamodel.screen.controls.WebInterviewFileUpload;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * What a screen submit left behind for the next render of the same screen: its errors and
 * warnings, the submitted values and the attachments not yet stored.
 */
public class SubmitDataCache implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Raw list types: renderScreen passes each entry to MessageService.getMessage as an Object.
     */
    private final List errors;
    private final List warnings;
    /**
     * renderScreen reads this map by control id, and a key that is present overrides the session
     * value for that input.
     */
    private final Map lastSubmittedValues;
    private final Map<String, List<WebInterviewFileUpload>> newAttachments;
    private final String screenId;

    public SubmitDataCache(List errors, List warnings, Map lastSubmittedValues,
                           Map<String, List<WebInterviewFileUpload>> newAttachments, String screenId)
    {
        this.errors = errors;
        this.warnings = warnings;
        this.lastSubmittedValues = lastSubmittedValues;
        this.newAttachments = newAttachments;
        this.screenId = screenId;
    }

    public List getErrors()
    {
        return errors;
    }

    public List getWarnings()
    {
        return warnings;
    }

    public Map getLastSubmittedValues()
    {
        return lastSubmittedValues;
    }

    public Map<String, List<WebInterviewFileUpload>> getNewAttachments()
    {
        return newAttachments;
    }

    public String getScreenId()
    {
        return screenId;
    }
}
