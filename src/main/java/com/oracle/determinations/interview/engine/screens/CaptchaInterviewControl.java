package com.oracle.determinations.interview.engine.screens;

/**
 * A captcha the user must complete before the screen is submitted; the host renders and checks
 * it (screen file control type "Captcha").
 */
public class CaptchaInterviewControl extends LocalAbstractInterviewControl
{
}
