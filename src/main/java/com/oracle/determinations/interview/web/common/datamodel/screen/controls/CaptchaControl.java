package com.oracle.determinations.interview.web.common.datamodel.screen.controls;

import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.interview.web.common.datamodel.screen.NativeScreen;
import com.oracle.determinations.interview.web.v2_0.controller.SessionContext;

import java.util.Map;

/**
 * A CAPTCHA: an image and an audio challenge whose answer the user types. The host says where the
 * challenge is served and how an answer is checked.
 */
public abstract class CaptchaControl extends LocalEngineControl
{
    protected CaptchaControl(InterviewControl ctrl, ControlContainer parent, NativeScreen screen)
    {
        super(ctrl, parent, screen);
    }

    public abstract String getImageResourceURI();

    public abstract String getAudioResourceURI();

    public abstract String getImageMimeType();

    public abstract String getAudioMimeType();

    /**
     * Whether the submitted values (keyed by raw control id) hold the right answer.
     */
    public abstract boolean isValid(Map<String, String> submittedValues, SessionContext ctx);

    /**
     * Makes a new challenge for this control and keeps its answer in the session.
     */
    public abstract void generateCaptchaAnswers(SessionContext ctx);
}
