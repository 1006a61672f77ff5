package com.oracle.determinations.hub.web.action;

/**
 * Holds the URI of the page where the user can change their password.
 */
public class DisplayChangePasswordAction
{
  //--------------------------------------------------------------------------
  // Static fields.
  //--------------------------------------------------------------------------

  public static final String URI = "/changepassword";
}
