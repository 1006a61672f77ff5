/*
 * Gives a servlet a localizer for each servlet request, and turns an exception raised while a REST
 * request is handled into a RESTException for that request.
 */
package com.oracle.determinations.web.rest;

import com.oracle.determinations.util.localization.Localizer;
import com.oracle.determinations.web.rest.ex.RESTException;

import javax.servlet.http.HttpServletRequest;

public interface LocalizingRESTHttpServlet
{
  Localizer getLocalizer(final HttpServletRequest servletRequest);

  RESTException getRESTException(RESTRequest request, Exception cause);
}
