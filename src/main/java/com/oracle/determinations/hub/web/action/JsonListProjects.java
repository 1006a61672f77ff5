/*
 * Writes the caller's list of projects as JSON, one object per project with its name, last-change
 * time in two forms, the creator of its latest version, its collections and a ShowDetails flag.
 * The caller's token is wrapped in a PermissionContext. That context is shared by the project
 * lookup, the collection lookup and the VIEW_PROJECT check made for each project. Collections are
 * first indexed by name, so the first collection named on a project can be turned into an id. The
 * audit built in the constructor is marked successful only after the whole document is written,
 * and marked failed only for permission errors.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.model.AuthenticationToken;
import com.oracle.determinations.hub.model.HubCollection;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.model.Project;
import com.oracle.determinations.hub.model.ProjectVersion;
import com.oracle.determinations.hub.service.HubCollectionService;
import com.oracle.determinations.hub.service.PermissionService;
import com.oracle.determinations.hub.service.ProjectService;
import com.oracle.determinations.hub.service.SecuredOperation;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.util.DateUtil;
import com.oracle.determinations.hub.util.JSONUtil;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.util.json.JSONWriter;
import com.oracle.determinations.util.text.StringUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class JsonListProjects extends JsonAction
{
  private static final Logger log = LogManager.getLogger(JsonListProjects.class);

  private final ProjectService service;
  private final HubCollectionService hubCollectionService;
  private final PermissionService permissionService;
  private final Audit audit;

  public JsonListProjects()
  {
    this.service = ServiceLocator.getInstance().getProjectService();
    this.hubCollectionService = ServiceLocator.getInstance().getHubCollectionService();
    this.permissionService = ServiceLocator.getInstance().getPermissionService();

    // The audit is registered with the base action once, here; submit then fills in its
    // authentication and outcome on each request.
    audit = new Audit("Read all projects",
                      "Cannot read all projects",
                      AuditObjectType.PROJECT,
                      AuditOperation.READ);

    setAudit(audit);
  }

  @Override
  public void submit() throws ServletException, IOException
  {
    HttpServletRequest request = getRequest();
    HttpServletResponse response = getResponse();

    AuthenticationToken auth = WebUtil.getAuthenticationToken(request);
    // No target is given, so the context carries only the caller's identity, and this one context
    // is reused for every service call below.
    PermissionContext ctx = new PermissionContext(auth, null);

    audit.setAuthentication(ctx);

    TimeZone tz = WebUtil.getTimezone(request);
    Locale locale = WebUtil.getLocale(request);

    try
    {
      List<Project> projects = service.getAllProjects(ctx);
      List<HubCollection> collections = hubCollectionService.getAllCollections(true, ctx);

      // Indexes collections by name so each project's collection names can be resolved without a
      // search; if two collections share a name, the later one in the list wins.
      Map<String,HubCollection> collectionsByName = new HashMap<>(collections.size());

      for (HubCollection coll : collections)
      {
        collectionsByName.put(coll.getName(), coll);
      }


      try (JSONWriter writer = JSONUtil.createJSONSuccessWriter(response))
      {
        writer.object();

          writer.key("ProjectList").array();

            for (Project project : projects)
            {
              // The permission check only sets ShowDetails; the project is listed with all its
              // other fields whether or not the check passes.
              boolean showDetails = permissionService.hasPermissionForTarget(ctx, SecuredOperation.VIEW_PROJECT, project);

              writer.object();

                writer.key("ProjectName").value(project.getName());

                String friendlyChangeDate = localize(
                    DateUtil.formatMediumDateTime(project.getLastUpdated(), tz, locale));
                writer.key("LastChangedDescription").value(friendlyChangeDate);
                // Milliseconds since the epoch, giving the client a sortable key next to the
                // localized text in LastChangedDescription.
                writer.key("LastChangedOrder").value(project.getLastUpdated().getTime());


                ProjectVersion latestVersion = project.getLatestVersion();

                // A project with no latest version still gets a UserName key, with an empty string
                // as its value.
                String userName = "";

                if (latestVersion != null)
                {
                  userName = latestVersion.getCreatorUserName();
                }

                writer.key("UserName").value(userName);

                Set<String> collectionNames = project.getCollectionNames();

                writer.key("CollectionNames").value(StringUtils.join(collectionNames, ", "));

                // If there is a collection get the first one
                // and record its id against the project
                //
                if (!collectionNames.isEmpty())
                {
                  HubCollection coll = collectionsByName.get(collectionNames.iterator().next());
                  // CollectionId is left out when the first name has no match in the lookup map,
                  // so clients must treat the key as optional.
                  if (coll != null)
                  {
                    writer.key("CollectionId").value(coll.getId());
                  }
                }

                writer.key("ShowDetails").value(showDetails);
              writer.endObject();
            }

          writer.endArray();

        writer.endObject();
      }

      // Reached only after the writer has closed, so an exception while writing leaves the audit
      // without a success mark.
      audit.setSuccess();
    }
    catch (HubPermissionException ex)
    {
      audit.setFail(ex);
      log.error("Failed to retrieve all projects", ex);
      handlePermissionsException(ex);
    }
    catch (Exception ex)
    {
      // Any other error is logged and passed to the base handler without updating the audit.
      log.error(ex.getMessage(), ex);
      handleException(ex);
    }
  }
}
