package com.oracle.determinations.web.platform.datamodel;

import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.interview.web.common.datamodel.screen.NativeScreen;
import com.oracle.determinations.interview.web.common.datamodel.screen.controls.CaptchaControl;
import com.oracle.determinations.interview.web.common.datamodel.screen.controls.ControlContainer;
import com.oracle.determinations.interview.web.common.datamodel.screen.controls.CustomControl;
import com.oracle.determinations.interview.web.v2_0.controller.SessionContext;
import com.oracle.determinations.interview.web.v2_0.exceptions.WebInterviewException;
import com.oracle.determinations.interview.web.v2_0.util.URIUtils;
import com.oracle.determinations.util.io.MimeTypeMapper;
import com.oracle.determinations.web.platform.controller.actions.CaptchaAction;
import com.oracle.determinations.web.platform.controller.local.LocalSessionContext;

import java.util.Map;

/**
 * A CAPTCHA control implementation for use by Web Determinations. Provides audio and graphical CAPTCHA challenges.
 * 
 */
public final class WebDeterminationsCaptchaControl
  extends CaptchaControl
  implements CustomControl
{
  // ===============================================================================================
  // CONSTRUCTORS
  // ===============================================================================================

  /**
   * Creates a new instance of this control.
   *
   * @param ctrl the interview control this object represents.
   * @param parent the parent control that contains this control.
   * @param screen the parent screen.
   */
  public WebDeterminationsCaptchaControl(InterviewControl ctrl, ControlContainer parent, NativeScreen screen)
  {
    super(ctrl, parent, screen);
  }

  // ===============================================================================================
  // PUBLIC METHODS
  // ===============================================================================================

  /** {@inheritDoc} */
  @Override
  public String getImageResourceURI()
  {
    // The raw control ID is the key for the image and audio URIs, for the answer stored by
    // generateCaptchaAnswers and for the submitted field read in doIsValid, so all of them must
    // stay on getRawId().
    return (URIUtils.generateCaptchaUri(getScreen().getSessionContext(), "image", getRawId()));
  }

  /** {@inheritDoc} */
  @Override
  public String getAudioResourceURI()
  {
    return (URIUtils.generateCaptchaUri(getScreen().getSessionContext(), "audio", getRawId()));
  }

  /** {@inheritDoc} */
  @Override
  public String getImageMimeType()
  {
    return (MimeTypeMapper.getMIMEFromExt("image"));
  }

  /** {@inheritDoc} */
  @Override
  public String getAudioMimeType()
  {
    return (MimeTypeMapper.getMIMEFromExt(CaptchaAction.getExtForType("audio")));
  }

  /** {@inheritDoc} */
  @Override
  public boolean isValid(Map<String, String> submittedValues, SessionContext ctx)
  {
    // The cast requires a LocalSessionContext, since the answers map lives there; any other
    // context type throws ClassCastException.
    return (doIsValid(submittedValues, (LocalSessionContext)ctx, getRawId()));
  }
  
  // ===============================================================================================
  // PRIVATE METHODS
  // ===============================================================================================
  
  /**
   * Compares the submitted CAPTCHA answer to the answer stored in the session context.
   * 
   * @param submittedValues the submitted values from the client.
   * @param ctx the session context object.
   * @param answerKey the key to use to retrieve the stored answer.
   * @return true if correct; false otherwise.
   */
  private boolean doIsValid(Map<String, String> submittedValues, LocalSessionContext ctx, String answerKey)
  {
    // generateCaptchaAnswers must have run for this control in this session first; a missing
    // answer throws rather than counting as a wrong answer.
    if (!ctx.getCaptchaAnswers().containsKey(answerKey))
      throw new WebInterviewException("Missing CAPTCHA answer!");

    String expected = ctx.getCaptchaAnswers().get(answerKey);
    String actual = submittedValues.get(getRawId());
    
    // This is an exact, case-sensitive match; if the field was not submitted, actual is null and
    // the result is false.
    return expected.equals(actual);
  }

  /** {@inheritDoc} */
  @Override
  public void generateCaptchaAnswers(SessionContext ctx)
  {
    LocalSessionContext localCtx = (LocalSessionContext)ctx;
    // A new challenge replaces any earlier answer for this control, so only the most recently
    // generated challenge validates.
    localCtx.getCaptchaAnswers().put(getRawId(), CaptchaAction.generateChallenge(ctx));
  }
}
