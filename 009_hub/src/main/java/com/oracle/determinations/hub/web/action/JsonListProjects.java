/*
 * Lists the projects returned for the caller as JSON, one object per project inside "ProjectList".
 * The constructor takes the project, collection and permission services and registers a read
 * audit. submit loads projects under the caller's context and all collections, and indexes the
 * collections by name. It then writes each project's name, localized and numeric last-change date,
 * latest-version creator, collection names, first collection id and a ShowDetails flag. The
 * VIEW_PROJECT check does not remove projects from the list; it only sets ShowDetails.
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

/**
 * Action to retrieve a list of all projects.
 */
public final class JsonListProjects extends JsonAction {

  /** Logger. */
  @SuppressWarnings("unused")
  private static final Logger log = LogManager.getLogger(JsonListProjects.class);

  /** The service to use. */
  private final ProjectService service;

  /** The service to use. */
  private final HubCollectionService hubCollectionService;

  /** The permission service to use. */
  private final PermissionService permissionService;

  /** The audit to use. */
  private final Audit audit;

  /**
   * Constructs the list projects action.
   */
  public JsonListProjects() {
    service = ServiceLocator.getInstance().getProjectService();
    hubCollectionService = ServiceLocator.getInstance().getHubCollectionService();
    permissionService = ServiceLocator.getInstance().getPermissionService();
    audit = new Audit("Read all projects", "Cannot read all projects", AuditObjectType.PROJECT, AuditOperation.READ);
    setAudit(audit);
    }

  /** {@inheritDoc} */
  @Override
  public void submit() throws ServletException, IOException {

    HttpServletRequest request = getRequest();
    HttpServletResponse response = getResponse();

    AuthenticationToken auth = WebUtil.getAuthenticationToken(request);

    // A null project name gives a context not tied to one project. The audit gets it before the
    // try so failures are attributed to the caller.
    PermissionContext ctx = new PermissionContext(auth, null);
    audit.setAuthentication(ctx);

    // The time zone and locale only affect the friendly date text, not the numeric
    // LastChangedOrder.
    TimeZone tz = WebUtil.getTimezone(request);
    Locale locale = WebUtil.getLocale(request);

    try {
      // Retrieve all projects.
      List<Project> projects = service.getAllProjects(ctx);

      // Retrieve all collections
      List<HubCollection> collections = hubCollectionService.getAllCollections(true, ctx);
      // The map is presized to the collection count. A duplicate collection name overwrites the
      // earlier entry.
      Map<String, HubCollection> collectionsByName = new HashMap<String, HubCollection>(collections.size());
      for (HubCollection coll : collections) {
        collectionsByName.put(coll.getName(), coll);
        }

      // Write JSON.
      try (JSONWriter writer = JSONUtil.createJSONSuccessWriter(response)) {
        writer.object();
        writer.key("ProjectList").array();
        for (Project project : projects) {
          // Each project is written regardless of this check; the result is reported as
          // ShowDetails so the client can decide what to reveal.
          boolean showDetails = permissionService.hasPermissionForTarget(ctx, SecuredOperation.VIEW_PROJECT, project);
          writer.object();
          writer.key("ProjectName").value(project.getName());
          String friendlyChangeDate = localize(DateUtil.formatFriendlyDate(project.getLastUpdated(),
                                                                           tz,
                                                                           locale));
          writer.key("LastChangedDescription").value(friendlyChangeDate);
          // Epoch milliseconds of the same date, for sorting, because the friendly description
          // text does not sort reliably.
          writer.key("LastChangedOrder").value(project.getLastUpdated().getTime());

          ProjectVersion latestVersion = project.getLatestVersion();
          // A project with no version reports an empty user name rather than null.
          String userName = "";
          if (latestVersion != null) {
            userName = latestVersion.getCreatorUserName();
            }
          writer.key("UserName").value(userName);
          Set<String> collectionNames = project.getCollectionNames();
          // The names are joined with ", ", so {"A", "B"} becomes "A, B" in the set's iteration
          // order, and an empty set becomes "".
          writer.key("CollectionNames").value(StringUtils.join(collectionNames, ", "));
          if (!collectionNames.isEmpty()) {
            // CollectionId comes from whichever name the set's iterator yields first. The key is
            // omitted when that name is not among the fetched collections.
            HubCollection coll = collectionsByName.get(collectionNames.iterator().next());
            if (coll != null) {
              writer.key("CollectionId").value(coll.getId());
              }
            }

          // This is written last, so every object carries it even when CollectionId was skipped.
          writer.key("ShowDetails").value(showDetails);
          writer.endObject();
        }

        writer.endArray();
        writer.endObject();
        }

      audit.setSuccess();
      }
    catch (HubPermissionException ex) {
      audit.setFail(ex);
      log.error("Failed to retrieve all projects", ex);
      handlePermissionsException(ex);
      }
    catch (Exception ex) {
      log.error(ex.getMessage(), ex);
      handleException(ex);
      }
    }
  }
