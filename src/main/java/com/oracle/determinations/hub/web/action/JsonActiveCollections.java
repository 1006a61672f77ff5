/*
 * Writes, as a JSON success response, the names of the enabled collections on which the logged-in
 * caller holds the operation given at construction. Every collection from the collection service
 * is checked in turn. Disabled ones are skipped, and for the rest the permission service is asked
 * about a MockHubCollectionMember built from the collection's id and name. Any exception goes to
 * handleException and becomes a JSON fault.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.model.AuthenticationToken;
import com.oracle.determinations.hub.model.HubCollection;
import com.oracle.determinations.hub.model.MockHubCollectionMember;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.service.HubCollectionService;
import com.oracle.determinations.hub.service.PermissionService;
import com.oracle.determinations.hub.service.SecuredOperation;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.util.JSONUtil;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.util.json.JSONWriter;

import java.io.IOException;
import java.util.Collections;

import javax.servlet.ServletException;

/**
 * Lists the enabled collections in which the caller may perform an operation (for example
 * create a connection), as {"Collections": [names]}.
 */
public final class JsonActiveCollections extends JsonAction
{
  /**
   * This is the operation checked against every collection. It is set once, in the constructor.
   */
  private final SecuredOperation operation;

  public JsonActiveCollections(SecuredOperation operation)
  {
    this.operation = operation;
  }

  @Override
  public void submit() throws ServletException, IOException
  {
    try
    {
      AuthenticationToken auth = WebUtil.getAuthenticationToken(getRequest());
      PermissionContext ctx = new PermissionContext(auth, null);
      // A caller who is not logged in fails here, before anything is written, and handleException
      // answers with a 403 JSON fault.
      assertLoggedIn(ctx);
      HubCollectionService collService = ServiceLocator.getInstance().getHubCollectionService();
      PermissionService permissionService = ServiceLocator.getInstance().getPermissionService();
      // Closing the writer at the end of this block completes the response. If an exception occurs
      // after writing has begun and the response is already committed, handleException only logs
      // it.
      try (JSONWriter writer = JSONUtil.createJSONSuccessWriter(getResponse()))
      {
        writer.object();
        writer.key("Collections");
        writer.array();
        for (HubCollection collection : collService.getAllCollections(false, ctx))
        {
          // The status is tested first, so the && skips the permission lookup for disabled
          // collections.
          boolean enabled = collection.getStatus() == HubCollection.STATUS_ENABLED;
          if (enabled && permissionService.hasPermissionForTarget(ctx, operation,
              new MockHubCollectionMember<Integer>(collection.getId(), Collections.singleton(collection.getName()))))
          {
            writer.value(collection.getName());
          }
        }
        writer.endArray();
        writer.endObject();
      }
    }
    catch (Exception ex)
    {
      handleException(ex);
    }
  }
}
