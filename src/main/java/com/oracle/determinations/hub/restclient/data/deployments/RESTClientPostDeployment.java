/*
 * Builds a POST request that creates a deployment together with its first version and snapshot.
 * Values arrive through the setters or through fromDeploymentData, which copies them from a
 * RESTClientDeploymentData. createRequest validates the required fields and writes the body
 * through buildDeploymentJSON into an in-memory buffer. It then sets the method, JSON content
 * type, gzip Accept-Encoding, body and the /deployments URL, plus the expand=versions query
 * parameter when expandVersions is set. Any exception while building is rethrown as
 * RESTClientException.
 */
package com.oracle.determinations.hub.restclient.data.deployments;

import com.oracle.determinations.hub.model.CompatibilityType;
import com.oracle.determinations.hub.model.DeploymentChannel;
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
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;

/**
 * JSON-Encoded Request: HTTP POST /deployments
 * 
 */
public final class RESTClientPostDeployment
   implements RESTClientRequest
{

   private static final String REST_PATH = "/12.2.8/deployments";

   private String location;
   private String name;
   private String description;

   private String collection;
   /**
    * Starts as LATEST, so a caller need not set a compatibility mode for the request to pass
    * validation.
    */
   private CompatibilityType compatibilityMode = CompatibilityType.LATEST;
   /**
    * While null, the services key is left out of the body.
    */
   private EnumSet<DeploymentChannel> services;

   /**
    * Affects only the query string, never the JSON body.
    */
   private boolean expandVersions;
   private String versionDescription;
   private boolean activeVersion;
   /**
    * Each snapshot setter clears the other field, so after a setter call at most one of file and
    * buffer is held; buildDeploymentJSON prefers the buffer whenever it is non-null.
    */
   private File snapshotFile;
   private ByteBuffer snapshotBuffer;

   public void setLocation(String location) {
      this.location = location;
   }
   
   public void setDeploymentName(String name) {
      this.name = Objects.requireNonNull(name);
   }
   
   public void setDescription(String description) {
      this.description = description;
   }
   
   public void setCompatibilityMode(CompatibilityType compatibilityMode) {
      this.compatibilityMode = Objects.requireNonNull(compatibilityMode);
   }
   
   public void setServices(EnumSet<DeploymentChannel> services) {
      this.services = Objects.requireNonNull(services);
   }
   
   public void setCollection(String collection) {
      this.collection = Objects.requireNonNull(collection);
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

   public void setExpandVersions(boolean expandVersions) {
      this.expandVersions = expandVersions;
   }
   
   /**
    * Copies only what the body can carry: the first collection and the first version are used and
    * the rest ignored. Name and services are overwritten even with null. Description, collection,
    * compatibility mode, version description and snapshot are replaced only when the source has
    * them, and activeVersion is only ever raised to true.
    */
   public void fromDeploymentData(final RESTClientDeploymentData data) {
      name = data.getName();
      if (data.getDescription() != null) {
         description = data.getDescription();
      }
      if ((data.getCollections() != null) && !data.getCollections().isEmpty()) {
         collection = data.getCollections().get(0);
      }
      if (data.getCompatibilityMode() != null) {
         compatibilityMode = data.getCompatibilityMode();
      }
      services = data.getServices();

      final List<RESTClientDeploymentVersionData> versions = data.getVersionData();
      if ((versions != null) && !versions.isEmpty()) {
         final RESTClientDeploymentVersionData versionData = versions.get(0);
         if (versionData.isActiveVersion()) {
            activeVersion = true;
         }
         if (versionData.getDescription() != null) {
            versionDescription = versionData.getDescription();
         }
         if (versionData.getSnapshotData() != null) {
            final RESTClientDeploymentVersionSnapshotData snapshotData = versionData.getSnapshotData();
            if (snapshotData.getSnapshot() != null) {
               // duplicate() shares the bytes but gives this request its own position and limit,
               // so encoding it later does not move the source buffer's position.
               snapshotBuffer = snapshotData.getSnapshot().duplicate();
               snapshotFile = null;
            }
         }
      }
   }
   
   @Override
   public void createRequest(final HttpClientRequestBuilder builder) {
      // This check matters even though setDeploymentName rejects null, because fromDeploymentData
      // assigns the source name directly and it may be null.
      if (name == null) {
         throw new RESTClientValidationException(
            "Deployment name is required",
            "name");
      }
      if (compatibilityMode == null) {
         throw new RESTClientValidationException(
            "Deployment compatibility mode is required",
            "compatibilityMode");
      }
      // The collection is required here, unlike in the patch request, because buildDeploymentJSON
      // always writes the collections array.
      if (collection == null) {
         throw new RESTClientValidationException(
            "Deployment collection is required",
            "collections");
      }
      if (versionDescription == null) {
         throw new RESTClientValidationException(
            "Deployment version description is required",
            "versions.description");
      }
      // A buffer alone satisfies this check; otherwise the file must exist as a regular file when
      // createRequest runs, so a directory or missing path fails here.
      if ((snapshotBuffer == null) && ((snapshotFile == null) || !snapshotFile.isFile())) {
         throw new RESTClientValidationException(
            "Deployment version snapshot data is required",
            "versions.snapshot.base64");
      }
      
      try {
         /*
         * Build the post deployment request JSON
         * </p>
         */
         final ByteBufferOutputStream bbos = new ByteBufferOutputStream();
         // The try block closes the writer before bbos is read, so the buffer holds the finished
         // body.
         try (JSONWriter writer = HttpRESTClient.createJSONWriter(bbos))
         {
            buildDeploymentJSON(writer);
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
            REST_PATH));
         // Added after the location so the parameter belongs to the /deployments URL just set.
         if (expandVersions) {
            builder.withQueryParameter(
               "expand",
               "versions");
         }
      }
      catch(Exception e) {
         throw new RESTClientException(e);
      }
   }
   
   /**
    * Resulting shape: {"name", optional "description", "compatibilityMode",
    * "collections":[collection], optional "services",
    * "versions":{"items":[{"description","activeVersionFlag","snapshot":{"base64":...}}]}}.
    * Validation field names such as versions.snapshot.base64 follow these paths.
    */
   private void buildDeploymentJSON(final JSONWriter writer) throws JSONException {
      writer.object();
         
         /*
         * Initialize the name, description, and compatibility mode
         * elements
         * </p>
         */
         writer.key("name").value(name);
         if (description != null) {
            writer.key("description").value(description);
         }
         writer.key("compatibilityMode").value(compatibilityMode.toString());
         
         /*
         * Initialize the collections array
         * </p>
         */
         writer.key("collections").array()
               .value(collection)
            .endArray();
         
         /*
         * Initialize the services array using the elements in
         * the deployment channels set; assess and interview
         * services are written once as "webservice"
         * </p>
         */
         if (services != null) {
            writer.key(
               "services").array();
            boolean webservice = false;
            // Same folding as in the patch request: ASSESS_SERVICES and INTERVIEW_SERVICE together
            // produce one "webservice" entry, at the position of whichever is declared first in
            // the enum.
            for (DeploymentChannel c : services)
               if ((c == DeploymentChannel.ASSESS_SERVICES) || (c == DeploymentChannel.INTERVIEW_SERVICE)) {
                  if (!webservice) {
                     writer.value("webservice");
                     webservice = true;
                  }
               }
               else writer.value(c.toString());
            writer.endArray();
         }
         
         // The single version is sent as a one-item array under versions.items.
         writer.key("versions").object();
            writer.key("items").array();
               writer.object();
                  writer.key("description").value(versionDescription);
                  writer.key("activeVersionFlag").value(activeVersion);
                  writer.key("snapshot").object();
                  // The file is encoded only when no buffer is held, which validation has already
                  // guaranteed means a regular file exists.
                  if (snapshotBuffer == null) {
                     writer.key("base64").value(new Base64File(snapshotFile));
                  }
                  else {
                     writer.key("base64").value(new Base64Value(snapshotBuffer));
                  }
                  writer.endObject();
               writer.endObject();
            writer.endArray();
         writer.endObject();
      writer.endObject();
   }
   
}
