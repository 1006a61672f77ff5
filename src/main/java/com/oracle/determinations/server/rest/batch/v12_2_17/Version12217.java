package com.oracle.determinations.server.rest.batch.v12_2_17;

import com.oracle.determinations.web.rest.OAuthRequestHandler;
import com.oracle.determinations.web.rest.OAuthRequestHandlerV1;
import com.oracle.determinations.web.rest.RESTRequest;
import com.oracle.determinations.web.rest.Resource;
import com.oracle.determinations.web.rest.VersionResource;
import com.oracle.determinations.web.rest.VersionResourceDescriptor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Represents v12.2.17 of the Batch Assessment REST API.
 */
public final class Version12217 extends VersionResource {

  /** the logger for the {@link Version12217} class. */
  private static final Logger LOGGER = LogManager.getLogger(Version12217.class);

  /** The {@link VersionResourceDescriptor} name. */
  public static final String VERSION_NAME = "12.2.17";

  /** The {@link VersionResourceDescriptor} title/description. */
  private static final String VERSION_TITLE = "This version of the Batch API revises the authentication mechanism";

  /** The static descriptor for this {@link Version12217}. */
  public static final VersionResourceDescriptor DESCRIPTOR =
      new VersionResourceDescriptor( VERSION_NAME, VERSION_TITLE );

  /**
   * Constructs a {@link Version12217} instance.
   *
   * @param parentResource a {@link Resource} that represents the parent {@link Resource} for this
   * {@link VersionResource} to register itself with.
   */
  public Version12217(
      Resource parentResource
  ) {
    // The parent resource is handed to the superclass, which registers this version under the
    // given name and title.
    super(VERSION_NAME, parentResource, VERSION_TITLE);
  }

  /**
   * Returns the static descriptor for this version.
   */
  protected VersionResourceDescriptor getVersionResourceDescriptor() {
      // All instances share one static descriptor, so it must not be changed per instance.
      return DESCRIPTOR;
  }

  public OAuthRequestHandler getOAuthRequestHandler() {
      // A new handler is created on every call, so no handler state carries over between requests.
      return new OAuthRequestHandlerV1();
  }

  protected Resource getRootResourceInstance( String rootResourceURI, RESTRequest request ) {
      LOGGER.debug("Getting root resource: " + rootResourceURI);
      return null;
  }
}
