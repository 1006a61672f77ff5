/*
 * Application error for a missing file. The file name, a "Missing file" message and an optional
 * cause are handed to ResourceException.
 */
package com.oracle.determinations.web.platform.exceptions.error;

import com.oracle.determinations.web.platform.exceptions.ResourceException;

public class MissingResourceError
  extends ResourceException
  implements WebDeterminationsError
{
  public MissingResourceError(String fileName)
  {
    super(fileName, "Missing file: "+fileName);
  }

  public MissingResourceError(String fileName, Throwable throwable)
  {
    super(fileName, "Missing file:"+fileName, throwable);
  }
}
