package com.oracle.determinations.hub.restclient.data.deployments;

import com.oracle.determinations.hub.restclient.HttpRESTClient;
import com.oracle.determinations.hub.restclient.RESTClientException;
import com.oracle.determinations.hub.restclient.RESTClientRequest;
import com.oracle.determinations.hub.restclient.data.Base64File;
import com.oracle.determinations.hub.restclient.data.Base64Value;
import com.oracle.determinations.hub.restclient.data.RESTClientValidationException;
import com.oracle.determinations.util.http.HttpClientRequestBuilder;
import com.oracle.determinations.util.http.HttpContentType;
import com.oracle.determinations.util.http.HttpMethod;
import com.oracle.determinations.util.io.ByteBufferInputStream;
import com.oracle.determinations.util.io.ByteBufferOutputStream;
import com.oracle.determinations.util.json.JSONException;
import com.oracle.determinations.util.json.JSONWriter;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Objects;

/**
 * The REST Client operation for versioning a deployment.
 *
 */
public final class RESTClientPostDeploymentVersion implements RESTClientRequest {

    /**
     * {0} is replaced with the deployment name when createRequest builds the URL.
     */
    private static final String REST_PATH = "/12.2.8/deployments/{0}/versions";

    private String location;
    private String deploymentName;
    private String versionDescription;
    /**
     * Defaults to false, so the version is sent as inactive unless setActiveVersion or
     * fromDeploymentVersionData sets it.
     */
    private boolean activeVersion;
    private File   snapshotFile;
    private ByteBuffer snapshotBuffer;

    public RESTClientPostDeploymentVersion() { /* Empty */ }

    /**
     * Set the deployment server url
     *
     * @param location deployment server url
     */
    public void setLocation(
            final String location
    ){
        this.location = location;
    }

    /**
     * Set the name of the deployment for which the version is created.
     *
     * @param deploymentName the name of the deployment
     */
    public void setDeploymentName(
            final String deploymentName
    ){
        this.deploymentName = Objects.requireNonNull(deploymentName);
    }

    /**
     * Set the text to include in the version description.
     *
     * @param versionDescription the description
     */
    public void setVersionDescription(
            final String versionDescription
    ){
        this.versionDescription = Objects.requireNonNull(versionDescription);
    }

    /**
     * Set the whether this version should be made active, if privileges allow.
     *
     * @param activeVersion active version status
     */
    public void setActiveVersion(
            final boolean activeVersion
    ) {
        this.activeVersion = activeVersion;
    }

    /**
     * Set the file containing a pre-built deployment snapshot for the version.
     *
     * @param snapshotFile the snapshot file
     */
    public void setSnapshotFile(
            final File snapshotFile
    ){
        // The snapshot comes from either a file or a buffer, never both. Setting the file clears
        // any buffer set earlier.
        this.snapshotFile = Objects.requireNonNull(snapshotFile);
        this.snapshotBuffer = null;
    }

    /**
     * Set the buffer containing a pre-built deployment snapshot for the
     * version.
     *
     * @param snapshotBuffer the snapshot data
     */
    public void setSnapshotBuffer(
            final ByteBuffer snapshotBuffer
    ){
        // Clearing the file leaves the buffer as the only snapshot source.
        this.snapshotBuffer = Objects.requireNonNull(snapshotBuffer);
        this.snapshotFile = null;
    }

    /**
     * Copy the configuration of the deployment version to this request.
     *
     * @param data the deployment version data
     */
    public void fromDeploymentVersionData(
            final RESTClientDeploymentVersionData data
    ){
        // This only ever raises the flag. An inactive source leaves an earlier true value in
        // place.
        if(data.isActiveVersion()){
            this.activeVersion = true;
        }
        if(data.getDescription() != null){
            this.versionDescription = data.getDescription();
        }
        if(data.getSnapshotData() != null){
            final RESTClientDeploymentVersionSnapshotData snapshotData = data.getSnapshotData();
            if(snapshotData.getSnapshot() != null){
                // duplicate() gives an independent position and limit over the same bytes, so
                // encoding this request does not move the source buffer's position. Later changes
                // to the source's content still show through.
                this.snapshotBuffer = snapshotData.getSnapshot().duplicate();
                this.snapshotFile = null;
            }
        }
    }

    @Override
    public void createRequest(
            final HttpClientRequestBuilder builder
    ) {
        // Ensure required properties exist
        if(this.deploymentName == null){
            throw new RESTClientValidationException("Deployment name is required", "name");
        }
        if(this.versionDescription == null){
            throw new RESTClientValidationException("Deployment version description is required", "description");
        }
        // A file is accepted only if it exists as a regular file when the request is built. A set
        // buffer is used without any check, even one with no remaining bytes.
        if(this.snapshotBuffer == null && (this.snapshotFile == null || !this.snapshotFile.isFile())){
            throw new RESTClientValidationException("Deployment version snapshot data is required", "snapshot.base64");
        }

        // Any failure while writing the JSON or building the URL is rethrown as
        // RESTClientException.
        try{
            // Build the deployment version data
            final ByteBufferOutputStream         bbos = new ByteBufferOutputStream();
            // The writer is closed before bbos is turned into a buffer, so the whole document is
            // in the output.
            try(JSONWriter writer = HttpRESTClient.createJSONWriter(bbos)){
                buildDeploymentVersionJSON(writer);
            }

            final ByteBuffer jsonData = bbos.toByteBuffer();
            builder.withMethod(HttpMethod.POST);
            builder.withContentType(HttpContentType.JSON);
            builder.withHeader("Accept-Encoding", "gzip");
            builder.withInput(new ByteBufferInputStream(jsonData));
            builder.withLocation(HttpRESTClient.createRESTUrl(this.location, REST_PATH, this.deploymentName));
        } catch(final Exception e){
            throw new RESTClientException(e);
        }
    }

    private void buildDeploymentVersionJSON(
            final JSONWriter writer
    ) throws JSONException {
        // The JSON deployment version structure
        writer.object();
        writer.key("description").value(this.versionDescription);
        writer.key("activeVersionFlag").value(this.activeVersion);
        writer.key("snapshot").object();
        // The buffer is used whenever it is set, matching the setters, which keep only one source.
        if(this.snapshotBuffer == null){
            writer.key("base64").value(new Base64File(this.snapshotFile));
        } else {
            writer.key("base64").value(new Base64Value(this.snapshotBuffer));
        }
        writer.endObject();
        writer.endObject();
    }

}
