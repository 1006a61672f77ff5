/*
 * Builds a PATCH request that changes a deployment's compatibility mode, collection or services,
 * sending only the fields that were set as a JSON body. createRequest first checks that at least
 * one of the three is present. It then writes the JSON through buildPatchDeploymentJSON into an
 * in-memory buffer. Finally it sets the method, content type, gzip Accept-Encoding, body and the
 * URL built from location and name. Any exception while building, including JSONException, is
 * rethrown as RESTClientException.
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
import com.oracle.determinations.web.restclient.data.RESTClientValidationException;

import java.nio.ByteBuffer;
import java.util.EnumSet;
import java.util.Objects;

/**
 * JSON-Encoded Request: HTTP PATCH /deployments/{deploymentName}
 * 
 */
public final class RESTClientPatchDeployment
   implements RESTClientRequest
{

   private static final String REST_PATH = "/12.2.8/deployments/{0}";

   private String location;
   private String name;

   /**
    * Each of these three fields is left out of the JSON body entirely while it is null.
    */
   private String collection;
   private CompatibilityType compatibilityMode;
   private EnumSet<DeploymentChannel> services;

   public void setLocation(String location) {
      this.location = location;
   }
   
   public void setDeploymentName(String name) {
      // The name is used only to fill {0} in the URL path and never appears in the body.
      this.name = Objects.requireNonNull(name);
   }
   
   public void setCompatibilityMode(CompatibilityType compatibilityMode) {
      this.compatibilityMode = compatibilityMode;
   }
   
   public void setServices(EnumSet<DeploymentChannel> services) {
      this.services = services;
   }
   
   public void setCollection(String collection) {
      this.collection = collection;
   }
   
   @Override
   public void createRequest(final HttpClientRequestBuilder builder) {
      // All three null would mean an empty patch, so it is rejected before any JSON is written.
      // The error names the collection field even though any one of the three would satisfy the
      // check.
      if ((services == null) && (collection == null) && (compatibilityMode == null)) {
         throw new RESTClientValidationException(
            "One of deployment services, compatibility mode, and collection is required",
            "collection");
      }
      
      try {
         /*
         * Build the patch deployment request JSON
         * </p>
         */
         final ByteBufferOutputStream bbos = new ByteBufferOutputStream();
         // The try block closes the writer before bbos is turned into a buffer, so the body is
         // taken only after all JSON has gone through the writer.
         try (JSONWriter writer = HttpRESTClient.createJSONWriter(bbos))
         {
            buildPatchDeploymentJSON(writer);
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
            name));
      }
      catch(Exception e) {
         throw new RESTClientException(e);
      }
   }
   
   /**
    * Writes one object such as {"compatibilityMode":"...","collections":["c"],"services":[...]},
    * with each key present only when its field is non-null.
    */
   private void buildPatchDeploymentJSON(final JSONWriter writer) throws JSONException {
      writer.object();
         
         /*
         * Initialize the compatibility mode element
         * </p>
         */
         if (compatibilityMode != null) {
            writer.key(
               "compatibilityMode")
                  .value(compatibilityMode.toString());
         }
         
         /*
         * Initialize the collections array; the deployment
         * name is not included in JSON
         * </p>
         */
         if (collection != null) {
            // The single collection string is sent as a one-element array.
            writer.key(
               "collections").array()
                  .value(collection)
               .endArray();
         }
         
         /*
         * Initialize the services array using the elements in
         * the deployment channels set; assess and interview
         * services are written once as "webservice"
         * </p>
         */
         if (services != null) {
            writer.key(
               "services").array();
            // EnumSet iterates in enum declaration order, and this flag stops the second of the
            // assess/interview pair from writing a duplicate. So {ASSESS_SERVICES,
            // INTERVIEW_SERVICE, X}, with X declared after both, gives ["webservice", X's
            // toString()]. An empty set writes "services": [].
            boolean webservice = false;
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
      writer.endObject();
   }
   
}
