/*
 * Builds a POST request that adds a new version, with its snapshot, to an existing deployment.
 * Values come from the setters or from fromDeploymentVersionData. createRequest validates name,
 * description and snapshot, then writes the body through buildDeploymentVersionJSON into an
 * in-memory buffer. It then sets the method, JSON content type, gzip Accept-Encoding, body and a
 * URL whose {0} is the deployment name. Any exception while building is rethrown as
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
import com.oracle.determinations.web.restclient.data.Base64File;
import com.oracle.determinations.web.restclient.data.Base64Value;
import com.oracle.determinations.web.restclient.data.RESTClientValidationException;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Objects;

/**
 * JSON-Encoded Request: HTTP POST /deployments/{deploymentName}/versions
 * 
 */
public final class RESTClientPostDeploymentVersion
   implements RESTClientRequest
{

   private static final String REST_PATH = "/12.2.8/deployments/{0}/versions";

   private String location;
   /**
    * The name fills only the URL placeholder and is not written into the body.
    */
   private String deploymentName;
   
   private String versionDescription;
   /**
    * Defaults to false and is always written, so an unset flag sends false.
    */
   private boolean activeVersion;
   /**
    * Each snapshot setter clears the other field, leaving at most one source held; the buffer wins
    * in buildDeploymentVersionJSON when present.
    */
   private File snapshotFile;
   private ByteBuffer snapshotBuffer;
   
   public void setLocation(String location) {
      this.location = location;
   }
   
   public void setDeploymentName(String deploymentName) {
      this.deploymentName = Objects.requireNonNull(deploymentName);
   }
   
   public void setVersionDescription(String versionDescription) {
      this.versionDescription = Objects.requireNonNull(versionDescription);
   }
   
   public void setActiveVersion(boolean activeVersion) {
      this.activeVersion = activeVersion;
   }
   
   public void setSnapshotFile(File snapshotFile) {
      this.snapshotFile = Objects.requireNonNull(snapshotFile);
      this.snapshotBuffer = null;
   }

   public void setSnapshotBuffer(ByteBuffer snapshotBuffer) {
      this.snapshotBuffer = Objects.requireNonNull(snapshotBuffer);
      this.snapshotFile = null;
   }

   /**
    * The description is replaced only when the source has one. activeVersion is only ever raised
    * to true here. A snapshot replaces any file set earlier.
    */
   public void fromDeploymentVersionData(final RESTClientDeploymentVersionData data) {
      if (data.isActiveVersion()) {
         activeVersion = true;
      }
      if (data.getDescription() != null) {
         versionDescription = data.getDescription();
      }
      if (data.getSnapshotData() != null) {
         final RESTClientDeploymentVersionSnapshotData snapshotData = data.getSnapshotData();
         if (snapshotData.getSnapshot() != null) {
            // duplicate() gives this request its own position and limit over the same bytes, so
            // encoding does not move the source buffer.
            snapshotBuffer = snapshotData.getSnapshot().duplicate();
            snapshotFile = null;
         }
      }
   }
   
   @Override
   public void createRequest(final HttpClientRequestBuilder builder) {
      // The setter rejects null, but this catches a request whose name was never set.
      if (deploymentName == null) {
         throw new RESTClientValidationException(
            "Deployment name is required",
            "name");
      }
      // fromDeploymentVersionData fills the description only when the source has one, so it may
      // still be null here.
      if (versionDescription == null) {
         throw new RESTClientValidationException(
            "Deployment version description is required",
            "description");
      }
      // A buffer alone passes; otherwise the file must be an existing regular file at the moment
      // createRequest runs.
      if ((snapshotBuffer == null) && ((snapshotFile == null) || !snapshotFile.isFile())) {
         throw new RESTClientValidationException(
            "Deployment version snapshot data is required",
            "snapshot.base64");
      }
      
      try {
         /*
         * Build the post deployment version request JSON
         * </p>
         */
         final ByteBufferOutputStream bbos = new ByteBufferOutputStream();
         // The try block closes the writer before bbos is read, so the buffer holds the finished
         // object.
         try (JSONWriter writer = HttpRESTClient.createJSONWriter(bbos))
         {
            buildDeploymentVersionJSON(writer);
         }
         final ByteBuffer jsonData = bbos.toByteBuffer();
         
         /*
         * Build the rest of the HTTP request by setting the HTTP
         * method, content type, and content data (the JSON)
         * </p>
         */
         builder.withMethod(HttpMethod.POST);
         builder.withContentType(HttpContentType.JSON);
         builder.withHeader(
            "Accept-Encoding",
            "gzip");
         builder.withInput(new ByteBufferInputStream(jsonData));
         builder.withLocation(HttpRESTClient.createRESTUrl(
            location,
            REST_PATH,
            deploymentName));
      }
      catch(Exception e) {
         throw new RESTClientException(e);
      }
   }
   
   /**
    * Writes {"description","activeVersionFlag","snapshot":{"base64":...}}, the same item object
    * RESTClientPostDeployment nests under versions.items. The validation field names description
    * and snapshot.base64 follow these keys.
    */
   private void buildDeploymentVersionJSON(final JSONWriter writer) throws JSONException {
      writer.object();
         
         /*
         * Initialize the version fields and the snapshot data
         * </p>
         */
         writer.key("description").value(versionDescription);
         writer.key("activeVersionFlag").value(activeVersion);
         writer.key("snapshot").object();
         // The file is used only when no buffer is held, which validation has already guaranteed
         // means a regular file exists.
         if (snapshotBuffer == null) {
            writer.key("base64").value(new Base64File(snapshotFile));
         }
         else {
            writer.key("base64").value(new Base64Value(snapshotBuffer));
         }
         writer.endObject();
      writer.endObject();
   }
   
}
