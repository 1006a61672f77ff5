/*
 * Serves a read-only REST view of hub projects as "repositories", each with numbered versions and
 * a zip snapshot per version, routed by URL path. dispatch picks a handler from the number of URL
 * segments, and each per-level dispatcher accepts only GET and HEAD. The get methods load data
 * from the ProjectService with the caller's PermissionContext and write JSON through the request's
 * JSONWriter. writeRepository and writeRepositoryVersion produce the shared object shapes, whose
 * links carry only a rel and no URL. Each get method converts any exception through
 * request.getRESTException.
 */
package com.oracle.determinations.hub.web.rest;

import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.model.Project;
import com.oracle.determinations.hub.model.ProjectVersion;
import com.oracle.determinations.hub.model.SnapshotMeta;
import com.oracle.determinations.hub.service.ProjectService;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.web.OPAHubRESTServlet;
import com.oracle.determinations.util.http.HttpUtils;
import com.oracle.determinations.util.io.ByteBufferInputStream;
import com.oracle.determinations.util.json.JSONWriter;
import com.oracle.determinations.util.localization.LocalizableMessage;
import com.oracle.determinations.util.text.DateTimeFormatter;
import com.oracle.determinations.web.rest.RESTRequest;
import com.oracle.determinations.web.rest.ex.RESTMethodNotAllowedException;
import com.oracle.determinations.web.rest.ex.RESTNotFoundException;
import com.oracle.determinations.web.rest.ex.RESTPreconditionFailedException;

import java.nio.ByteBuffer;
import java.util.Date;
import java.util.List;

public class RepositoriesV12_2_8 {
  /**
   * Writes one repository object. When versions is null, the versions key holds a placeholder with
   * only a self link instead of the array; isRoot adds a canonical link before the self link,
   * which is written in every case.
   */
  static void writeRepository(Project p, boolean isRoot, List<ProjectVersion> versions, JSONWriter writer, RESTRequest request) {
    writer.object();

    writer.key("name").value(p.getName());
    writer.key("date").value(DateTimeFormatter.formatISOGMT(p.getLastUpdated()));
    // lastChanged and changedBy both come from the project's latest version.
    writer.key("lastChanged").value(p.getLatestVersionNumber());
    writer.key("changedBy").value(p.getLatestVersion().getCreatorUserName());

    if (versions != null) {
      writer.key("versions").array();

      for (ProjectVersion v : versions) {
        writeRepositoryVersion(p.getName(), v, false, writer, request);
      }

      writer.endArray();
    } else {
      writer.key("versions").object();
      writer.key("links").array();
      writer.object();
      writer.key("rel").value("self");
      writer.endObject();
      writer.endArray();
      writer.endObject();
    }

    writer.key("links").array();

    if (isRoot) {
      writer.object();
      writer.key("rel").value("canonical");
      writer.endObject();
    }

    writer.object();
    writer.key("rel").value("self");
    writer.endObject();

    writer.endArray();

    writer.endObject();
  }

  /**
   * Writes one version object; the snapshot entry advertises application/zip through a self link
   * and carries no data itself.
   */
  static void writeRepositoryVersion(String repositoryName, ProjectVersion v, boolean isRoot, JSONWriter writer, RESTRequest request) {
    writer.object();

    writer.key("version").value(v.getVersionNumber());
    writer.key("date").value(DateTimeFormatter.formatISOGMT(v.getCreationDate()));
    writer.key("user").value(v.getCreatorUserName());
    writer.key("comments").value(v.getDescription());
    writer.key("snapshot").object();
    writer.key("links").array();
    writer.object();
    writer.key("rel").value("self");
    writer.key("mediaType").value("application/zip");
    writer.endObject();
    writer.endArray();
    writer.endObject();
    writer.endObject();
  }

  /**
   * Resolves a version string against a project. The literal "latest" returns the latest version
   * without a service call; any other string must equal the decimal form of a version number, so
   * "3" matches version 3 but "03" or " 3" does not. No match throws RESTNotFoundException.
   */
  static ProjectVersion lookupRepositoryVersion(PermissionContext ctx, Project p, String version) throws HubRuntimeException, HubPermissionException {
    if (version.equals("latest")) {
      return p.getLatestVersion();
    }

    ProjectService service = ServiceLocator.getInstance().getProjectService();

    for (ProjectVersion v : service.getAllProjectVersions(p.getId(), ctx)) {
      if (version.equals(String.valueOf(v.getVersionNumber()))) {
        return v;
      }
    }

    throw new RESTNotFoundException();
  }

  /**
   * Streams the zip snapshot of one version with conditional-request handling; a null buffer from
   * the service ends in a not-found error for the snapshot.
   */
  static void getRepositoryVersionSnapshot(PermissionContext ctx, String name, String version, JSONWriter writer, RESTRequest request) {
    try {
      ProjectService service = ServiceLocator.getInstance().getProjectService();
      Project p = service.getProjectByName(name, ctx);
      ProjectVersion v = lookupRepositoryVersion(ctx, p, version);
      SnapshotMeta meta = v.getSnapshotMeta();
      Date lastModified = meta.getUploadDate();
      ByteBuffer snapshotData = service.getSnapshotAsByteBuffer(v, ctx);

      if (snapshotData == null) {
        throw request.getRESTException(new RESTNotFoundException("snapshot"));
      }

      // The ETag is computed from the snapshot buffer and drives both the If-Match and the
      // If-None-Match checks below.
      String eTagValue = HttpUtils.createETagFromByteBuffer(snapshotData);

      // If the ETags do not match and there is an If-Match header issue an HTTP 412 response and exit

      if ((request.hasIfMatchHeader()) && (!request.ifMatchETag(eTagValue))) {
        throw request.getRESTException(new RESTPreconditionFailedException());
      }

      // The validators and private cache control are set before the If-None-Match check, so they
      // go with both the 304 and the full response.
      request.setETagValue(eTagValue);
      request.setLastModified(lastModified);
      request.setCacheControl(RESTRequest.CacheControl.PRIVATE);

      // If the ETags match and If-None-Match and send a HTTP 304 response and exit

      if (request.ifNoneMatchETag(eTagValue)) {
        request.sendNotModifiedResponse();
      } else {
        // Content length is taken from the buffer's limit. The stream reads a read-only view with
        // its own position, so the service's buffer position is not advanced.
        request.sendInputStream(
            "application/zip",
            snapshotData.limit(),
            new ByteBufferInputStream(snapshotData.asReadOnlyBuffer()));
      }
    } catch (Exception ex) {
      throw request.getRESTException(ex);
    }
  }

  /**
   * Writes a single version found by lookupRepositoryVersion, so "latest" is accepted here too.
   */
  static void getRepositoryVersion(PermissionContext ctx, String name, String version, JSONWriter writer, RESTRequest request) {
    try {
      ProjectService service = ServiceLocator.getInstance().getProjectService();
      Project p = service.getProjectByName(name, ctx);
      ProjectVersion v = lookupRepositoryVersion(ctx, p, version);
      writeRepositoryVersion(p.getName(), v, true, writer, request);
    } catch (Exception ex) {
      throw request.getRESTException(ex);
    }
  }

  /**
   * Lists every version of the named project inside an items array.
   */
  static void getRepositoryVersionList(PermissionContext ctx, String name, JSONWriter writer, RESTRequest request) {
    try {
      ProjectService service = ServiceLocator.getInstance().getProjectService();
      Project p = service.getProjectByName(name, ctx);

      writer.object();
      writer.key("items").array();

      for (ProjectVersion v : service.getAllProjectVersions(p.getId(), ctx)) {
        writeRepositoryVersion(p.getName(), v, false, writer, request);
      }

      writer.endArray();
      writer.endObject();
    } catch (Exception ex) {
      throw request.getRESTException(ex);
    }
  }

  /**
   * Writes one repository as root. Versions are loaded only when the request asks to expand
   * versions; otherwise writeRepository uses its placeholder shape.
   */
  static void getRepository(PermissionContext ctx, String name, JSONWriter writer, RESTRequest request) {
    try {
      ProjectService service = ServiceLocator.getInstance().getProjectService();
      Project p = service.getProjectByName(name, ctx);
      boolean expandVersions = request.hasExpand("versions");
      List<ProjectVersion> versions = null;

      if (expandVersions) {
        versions = service.getAllProjectVersions(p.getId(), ctx);
      }

      writeRepository(p, true, versions, writer, request);
    } catch (Exception ex) {
      throw request.getRESTException(ex);
    }
  }

  /**
   * Writes every project visible to the context as a non-root repository; with versions expanded,
   * this makes one version query per project.
   */
  static void getRepositoryList(PermissionContext ctx, JSONWriter writer, RESTRequest request) {
    try {
      ProjectService service = ServiceLocator.getInstance().getProjectService();
      boolean expandVersions = request.hasExpand("versions");

      writer.object();
      writer.key("items").array();

      for (Project p : service.getAllProjects(ctx)) {
        List<ProjectVersion> versions = null;

        if (expandVersions) {
          versions = service.getAllProjectVersions(p.getId(), ctx);
        }

        writeRepository(p, false, versions, writer, request);
      }

      writer.endArray();
      writer.endObject();
    } catch (Exception ex) {
      throw request.getRESTException(ex);
    }
  }

  /**
   * Takes url[2] as the repository name and url[4] as the version. GET and HEAD share one path,
   * and any other method gets a method-not-allowed error that lists GET.
   */
  static void dispatchRepositoryVersionSnapshot(PermissionContext ctx, String[] url, RESTRequest request) {
    switch (request.getMethod()) {
    case GET:
    case HEAD:
      getRepositoryVersionSnapshot(ctx, url[2], url[4], request.getJSONWriter(), request);
      break;

    default:
      throw new RESTMethodNotAllowedException(
          request.localize(new LocalizableMessage("Method is not allowed for this resource")),
          "GET");
    }
  }

  /**
   * Same method rules as the snapshot dispatcher, but writes version JSON instead of the zip.
   */
  static void dispatchRepositoryVersion(PermissionContext ctx, String[] url, RESTRequest request) {
    switch (request.getMethod()) {
    case GET:
    case HEAD:
      getRepositoryVersion(ctx, url[2], url[4], request.getJSONWriter(), request);
      break;

    default:
      throw new RESTMethodNotAllowedException(
          request.localize(new LocalizableMessage("Method is not allowed for this resource")),
          "GET");
    }
  }

  /**
   * GET and HEAD list the versions of the repository named by url[2]; other methods are refused.
   */
  static void dispatchRepositoryVersionList(PermissionContext ctx, String[] url, RESTRequest request) {
    switch (request.getMethod()) {
    case GET:
    case HEAD:
      getRepositoryVersionList(ctx, url[2], request.getJSONWriter(), request);
      break;

    default:
      throw new RESTMethodNotAllowedException(
          request.localize(new LocalizableMessage("Method is not allowed for this resource")),
          "GET");
    }
  }

  /**
   * GET and HEAD return the repository named by url[2]; other methods are refused.
   */
  static void dispatchRepository(PermissionContext ctx, String[] url, RESTRequest request) {
    switch (request.getMethod()) {
    case GET:
    case HEAD:
      getRepository(ctx, url[2], request.getJSONWriter(), request);
      break;

    default:
      throw new RESTMethodNotAllowedException(
          request.localize(new LocalizableMessage("Method is not allowed for this resource")),
          "GET");
    }
  }

  /**
   * GET and HEAD list all repositories; url is not read beyond the length check in dispatch.
   */
  static void dispatchRepositoryList(PermissionContext ctx, String[] url, RESTRequest request) {
    switch (request.getMethod()) {
    case GET:
    case HEAD:
      getRepositoryList(ctx, request.getJSONWriter(), request);
      break;

    default:
      throw new RESTMethodNotAllowedException(
          request.localize(new LocalizableMessage("Method is not allowed for this resource")),
          "GET");
    }
  }

  /**
   * Routes by segment count: url[2] is the repository name, url[3] the literal "versions", url[4]
   * the version and url[5] "snapshot", while url[0] and url[1] are never inspected. For example,
   * six segments ending in versions, 7, snapshot return version 7's zip, while four segments whose
   * url[3] is anything but "versions" end in not found. Any length of three is treated as a
   * repository request with no further checks.
   */
  static void dispatch(String[] url, RESTRequest request) {
    PermissionContext ctx = OPAHubRESTServlet.getPermissionContext(request);

    if (url.length == 2) {
      dispatchRepositoryList(ctx, url, request);
    } else if (url.length == 3) {
      dispatchRepository(ctx, url, request);
    } else if ((url.length == 4) && url[3].equals("versions")) {
      dispatchRepositoryVersionList(ctx, url, request);
    } else if ((url.length == 5) && (url[3].equals("versions"))) {
      dispatchRepositoryVersion(ctx, url, request);
    } else if ((url.length == 6) && (url[3].equals("versions")) && (url[5].equals("snapshot"))) {
      dispatchRepositoryVersionSnapshot(ctx, url, request);
    } else {
      throw new RESTNotFoundException();
    }
  }
}
