/*
 * Application error for a resource that could not be loaded. The file name, a built message and an
 * optional cause are handed to ResourceException.
 */
package com.oracle.determinations.web.platform.exceptions.error;

import com.oracle.determinations.web.platform.exceptions.ResourceException;

public class ResourceLoadError
  extends ResourceException
  implements WebDeterminationsError
{
  public ResourceLoadError(String fileName)
  {
    super(fileName, "Could not load resource: "+fileName);
  }

  public ResourceLoadError(String fileName, Throwable cause)
  {
    super(fileName, "Could not load resource: "+fileName, cause);
  }
}
