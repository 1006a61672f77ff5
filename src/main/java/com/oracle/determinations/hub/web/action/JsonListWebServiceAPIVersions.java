/*
 * Returns to a logged-in caller a JSON array with the version, namespace and obsolete flag of each
 * web data service version.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.model.AuthenticationToken;
import com.oracle.determinations.hub.model.WebDataServiceVersion;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.util.JSONUtil;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.util.json.JSONWriter;
import com.oracle.determinations.util.localization.LocalizableMessage;

import java.io.IOException;

import javax.servlet.ServletException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JsonListWebServiceAPIVersions extends JsonAction
{
  private static final Logger log = LogManager.getLogger(JsonListWebServiceAPIVersions.class);

  @Override
  public void submit() throws ServletException, IOException
  {
    try
    {
      AuthenticationToken auth = WebUtil.getAuthenticationToken(getRequest());

      // Without a token, the request is rejected through the permission handler and this method
      // writes no JSON body.
      if (auth==null)
      {
        handlePermissionsException(
         new HubPermissionException(new LocalizableMessage(
          "You must login to access this resource")));
        return;
      }

      try (JSONWriter jw = JSONUtil.createJSONSuccessWriter(getResponse()))
      {
        writeWSCVersions(jw);
      }
    }
    catch (Exception ex)
    {
      log.error(ex.getMessage(), ex);
      handleException(ex);
    }
  }

  /**
   * Writes a complete array into the given writer, so the writer must be at a point where a value
   * is allowed, such as after a key or at the top level; an empty version list gives an empty
   * array.
   */
  public static void writeWSCVersions(JSONWriter jw)
  {
    jw.array();
    for (WebDataServiceVersion v:ServiceLocator.getInstance()
      .getDataServiceService()
      ._getAllWebDataServiceVersions())
    {
      jw.object().key("version").value(v.getVersion())
        .key("namespace").value(v.getNamespace())
        .key("isObsolete").value(v.isObsolete())
      .endObject();
    }
    jw.endArray();
  }
}
