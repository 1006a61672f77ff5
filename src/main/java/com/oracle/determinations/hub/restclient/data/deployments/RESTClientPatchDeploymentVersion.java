/*
 * Builds a PATCH request that sets or clears the active-version flag of one deployment version.
 * createRequest checks that deployment name and version id are present. It writes
 * {"activeVersionFlag": true or false} through buildPatchDeploymentVersionJSON into an in-memory
 * buffer. It then sets the method, JSON content type, gzip Accept-Encoding, body and a URL whose
 * placeholders take the name and the version id. Exceptions while building are rethrown as
 * RESTClientException.
 */
package com.oracle.determinations.hub.restclient.data.deployments;

import com.oracle.determinations.util.http.HttpClientRequestBuilder;
import com.oracle.determinations.util.http.HttpContentType;
import com.oracle.determinations.util.http.HttpMethod;
import com.oracle.determinations.util.io.ByteBufferInputStream;
import com.oracle.determinations.util.io.ByteBufferOutputStream;
import com.oracle.determinations.util.json.JSONException;
import com.oracle.determinations.util.json.JSONWriter;
import com.oracle.determinations.web.restclient.HttpRESTClient;
import com.oracle.determinations.web.restclient.RESTClientException;
import com.oracle.determinations.web.restclient.RESTClientRequest;
import com.oracle.determinations.web.restclient.data.RESTClientValidationException;

import java.nio.ByteBuffer;
import java.util.Objects;

/**
 * JSON-Encoded Request: HTTP PATCH /deployments/{deploymentName}/versions/{deploymentVersion}
 * 
 */
public final class RESTClientPatchDeploymentVersion
   implements RESTClientRequest
{

   private static final String REST_PATH = "/12.2.8/deployments/{0}/versions/{1}";

   private String location;
   private String deploymentName;

   private String versionId;
   /**
    * Defaults to false, and the flag is always written, so a request built without calling
    * setActiveVersion sends false.
    */
   private boolean activeVersion;
   
   public void setLocation(String location) {
      this.location = location;
   }
   
   public void setDeploymentName(String deploymentName) {
      this.deploymentName = Objects.requireNonNull(deploymentName);
   }
   
   public void setVersionId(String versionId) {
      // Unlike the name setter, null is accepted here; a missing version is reported by
      // createRequest instead.
      this.versionId = versionId;
   }
   
   public void setActiveVersion(boolean activeVersion) {
      this.activeVersion = activeVersion;
   }
   
   @Override
   public void createRequest(final HttpClientRequestBuilder builder) {
      // Still needed although the setter rejects null, because the setter may never have been
      // called.
      if (deploymentName == null) {
         throw new RESTClientValidationException(
            "Deployment name is required",
            "name");
      }
      // Error field names name and version refer to the URL parts, not to keys in the JSON body.
      if (versionId == null) {
         throw new RESTClientValidationException(
            "Deployment version is required",
            "version");
      }
      
      try {
         /*
         * Build the patch deployment version request JSON
         * </p>
         */
         final ByteBufferOutputStream bbos = new ByteBufferOutputStream();
         // The writer is closed by the try block before bbos is read, so the buffer is taken only
         // after the whole object has been written.
         try (JSONWriter writer = HttpRESTClient.createJSONWriter(bbos))
         {
            buildPatchDeploymentVersionJSON(writer);
         }
         final ByteBuffer jsonData = bbos.toByteBuffer();
         
         /*
         * Build the rest of the HTTP request by setting the HTTP
         * method, content type, and content data (the JSON)
         * </p>
         */
         builder.withMethod(HttpMethod.PATCH);
         builder.withContentType(HttpContentType.JSON);
         builder.withHeader(
            "Accept-Encoding",
            "gzip");
         builder.withInput(new ByteBufferInputStream(jsonData));
         builder.withLocation(HttpRESTClient.createRESTUrl(
            location,
            REST_PATH,
            deploymentName,
            versionId));
      }
      catch(Exception e) {
         throw new RESTClientException(e);
      }
   }
   
   private void buildPatchDeploymentVersionJSON(final JSONWriter writer) throws JSONException {
      // The body carries only this flag; name and version id travel in the URL.
      writer.object();
         
         /*
         * Initialize the active version flag
         * </p>
         */
         writer.key("activeVersionFlag").value(activeVersion);
      writer.endObject();
   }
   
}
