/*
 * Wraps a servlet response and remembers the last status passed to setStatus, starting at 200, so
 * callers can read it back through getStatusCode.
 */
package com.oracle.determinations.server;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class DSProxyResponse extends HttpServletResponseWrapper
{
  private int statusCode;

  public DSProxyResponse(HttpServletResponse response)
  {
    super(response);
    statusCode = HttpServletResponse.SC_OK;
  }

  public int getStatusCode()
  {
    return statusCode;
  }

  @Override
  public void setStatus(int sc)
  {
    statusCode = sc;
    super.setStatus(sc);
  }
}
