/*
 * Builds an HTTP HEAD request for one deployment version's snapshot. The request uses the JSON_ZIP
 * content type and optional If-Match and If-None-Match headers, and its URL is filled from
 * location, deployment name and version id. The setters only store values and createRequest reads
 * them all, so set them before calling it. An IOException from building the URL is rethrown as
 * RESTClientException.
 */
package com.oracle.determinations.hub.restclient.data.deployments;

import com.oracle.determinations.util.http.HttpClientRequestBuilder;
import com.oracle.determinations.util.http.HttpContentType;
import com.oracle.determinations.util.http.HttpMethod;
import com.oracle.determinations.web.restclient.HttpRESTClient;
import com.oracle.determinations.web.restclient.RESTClientException;
import com.oracle.determinations.web.restclient.RESTClientRequest;

import java.io.IOException;
import java.util.Objects;

/**
 * Request: HTTP HEAD /deployments/{deploymentName}/versions/{deploymentVersion}/snapshot
 * 
 */
public final class RESTClientHeadDeploymentVersionSnapshotZip
   implements RESTClientRequest
{

   /**
    * {0} takes the deployment name and {1} the version id, in the order they are passed to
    * createRESTUrl.
    */
   private static final String REST_PATH = "/12.2.8/deployments/{0}/versions/{1}/snapshot";

   private String location;
   private String deploymentName;

   private String versionId;
   private String matchETag;
   private String noneMatchETag;
   
   public void setLocation(String location) {
      this.location = location;
   }
   
   public void setDeploymentName(String deploymentName) {
      this.deploymentName = Objects.requireNonNull(deploymentName);
   }
   
   public void setVersionId(String versionId) {
      this.versionId = Objects.requireNonNull(versionId);
   }

   public void setMatchETag(String eTag) {
      // A tag is wrapped in double quotes unless it is the wildcard or already holds a quote: abc
      // becomes "abc", while * and W/"abc" are kept as given. A null tag throws
      // NullPointerException from indexOf.
      this.matchETag = (("*".equals(eTag)) || (eTag.indexOf('"') >= 0)) ? eTag : ('"' + eTag + '"');
   }

   public void setNoneMatchETag(String eTag) {
      // Same quoting rule as setMatchETag, here feeding the If-None-Match header.
      this.noneMatchETag = (("*".equals(eTag)) || (eTag.indexOf('"') >= 0)) ? eTag : ('"' + eTag + '"');
   }
   
   @Override
   public void createRequest(final HttpClientRequestBuilder builder) {
      try {
         /*
         * Make an HTTP HEAD request using the snapshot download media type.
         * </p>
         */
         builder.withMethod(HttpMethod.HEAD);
         builder.withContentType(HttpContentType.JSON_ZIP);
         // Each condition header is added only when its setter was called.
         if (matchETag != null) {
            builder.withHeader(
               "If-Match",
               matchETag);
         }
         if (noneMatchETag != null) {
            builder.withHeader(
               "If-None-Match",
               noneMatchETag);
         }
         builder.withLocation(HttpRESTClient.createRESTUrl(
            location,
            REST_PATH,
            deploymentName,
            versionId));
      }
      catch(IOException e) {
         throw new RESTClientException(e);
      }
   }
   
}
