package com.oracle.determinations.hub.restclient.service;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.restclient.data.deployments.RESTClientDeploymentData;
import com.oracle.determinations.hub.restclient.data.deployments.RESTClientDeploymentVersionData;
import com.oracle.determinations.hub.restclient.data.deployments.RESTClientGetDeployment;
import com.oracle.determinations.hub.restclient.data.deployments.RESTClientGetDeploymentVersionSnapshotZip;
import com.oracle.determinations.hub.restclient.data.deployments.RESTClientPostDeployment;
import com.oracle.determinations.hub.restclient.data.deployments.RESTClientPostDeploymentVersion;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.web.restclient.HttpRESTClient;
import com.oracle.determinations.web.restclient.RESTClientException;
import com.oracle.determinations.web.restclient.data.RESTClientErrorData;
import com.oracle.determinations.web.restclient.data.RESTClientSaveData;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Objects;

/**
 * Convenience class for deploying projects.
 */
public final class RESTDeploymentService {

	private final HttpRESTClient client;

	private final String serviceURL;

	public static final int MAX_CHARACTERS_PROJECTNAME = 127;

	public static final int MAX_CHARACTERS_DESCRIPTION = 255;

	public static final int PROJECT_LIMIT = 64_000_000;

	/**
	 * A deployment name containing any one of these characters is rejected by
	 * validateDeploymentName.
	 */
	public static final String INVALID_DEPLOYMENT_NAME_CHARS = "\\/:*?\"<>|;%";

	/**
	 * Creates a new REST deployment service.
	 * 
	 * @param client		The logged in HTTP REST Client. Must not be {@code null}. See {@link RESTLoginUtil}.
	 * @param serviceURL	The Hub Service URL. Must not be {@code null}.
	 * 
	 * @throws RESTClientException	The client must be logged in.
	 * @throws NullPointerException	If the client or serviceURL are {@code null}.
	 */
	public RESTDeploymentService(HttpRESTClient client, String serviceURL)
			throws RESTClientException {
		this.client = Objects.requireNonNull(client);
		this.serviceURL = Objects.requireNonNull(serviceURL);
		// Only the presence of an authorization is checked here, not whether it is still valid.
		if (client.getAuthorization() == null) {
			throw new RESTClientException("Client must be logged in");
		}
	}

	/**
	 * If trialRun is set or projectData is null, deployProject stops after the existence and
	 * confirmation checks and uploads nothing.
	 */
	public static final class DeployProjectRequest {

		public String deploymentName;

		public String description;

		public String collection;

		public boolean activate;

		public boolean confirmCreate;

		public boolean confirmReplaceActive;

		public boolean trialRun;

		public File projectData;
	}

	/**
	 * When the call stops early, at most one of wouldCreate, wouldReplaceActive and errorData is
	 * set. snapshotVersion is set only after a successful upload.
	 */
	public static final class DeployProjectResponse {

		public boolean wouldCreate;

		public boolean wouldReplaceActive;

		public String deploymentName;

		public String snapshotVersion;

		public RESTClientErrorData errorData;

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder("DeployProjectResponse { ");
			sb.append("deploymentName = '").append(this.deploymentName).append('\'');
			sb.append(", wouldCreate = ").append(this.wouldCreate);
			sb.append(", wouldReplaceActive = ").append(this.wouldReplaceActive);
			sb.append(", snapshotVersion = '").append(this.snapshotVersion).append('\'');
			sb.append(", errorData = ").append(this.errorData);
			sb.append('}');
			return sb.toString();
		}
	}

	/**
	 * Deploys the given project.
	 * <p>
	 * Errors returned by the REST web service are not thrown, but are instead set
	 * on the returned deployment response.
	 * 
	 * @param request	Arguments for this request. Must not be {@code null}.
	 * 
	 * @return			The response. Never {@code null}.
	 * 
	 * @throws IOException			Given by the underlying HTTP client.
	 * @throws RESTClientException	Thrown for exceptional conditions, such as invalid arguments.
	 * @throws NullPointerException	If the request is {@code null}.
	 */
	public DeployProjectResponse deployProject(DeployProjectRequest request)
			throws IOException, RESTClientException {
		DeployProjectResponse result = new DeployProjectResponse();
		// Set first so that early returns still report a name. It is replaced by the server's name
		// once the deployment is found or created.
		result.deploymentName = request.deploymentName;
		// Validation runs before any request and throws, rather than filling in errorData.
		validateDeploymentName(request.deploymentName);
		validateDescription(request.description);
		validateCollectionName(request.collection);

		// First check if the deployment exists.
		RESTClientGetDeployment getDeployment = new RESTClientGetDeployment();
		getDeployment.setLocation(this.serviceURL);
		getDeployment.setExpandVersions(true);
		getDeployment.setDeploymentName(request.deploymentName);
		RESTClientDeploymentData deploymentData = new RESTClientDeploymentData();
		// Versions must be expanded in the request and parsed in the response, or no active
		// version could be found below.
		deploymentData.setParseVersions(true);
		this.client.send(getDeployment, deploymentData);

		boolean wouldCreate = false;
		boolean wouldReplaceActive = false;
		// -1 means the existing deployment has no active version.
		int activeVersionId = -1;
		if (!deploymentData.isError()) {
			// Deployment is found, may need to confirm replacement.
			result.deploymentName = deploymentData.getName();
			List<RESTClientDeploymentVersionData> versions = deploymentData.getVersionData();
			for (RESTClientDeploymentVersionData v : versions) {
				if (v.isActiveVersion()) {
					activeVersionId = v.getVersionNo();
					break;
				}
			}
			// Replacement needs confirmation only when the new version is to be active and one
			// already is. Adding an inactive version never needs it.
			if (request.activate && activeVersionId >= 0) {
				wouldReplaceActive = true;
			}
		} else {
			// Deployment was not found, may need to confirm creation.
			RESTClientErrorData errorData = deploymentData.getErrorData();
			// Only 404 is read as "not found". Any other error is returned on the response instead
			// of being treated as a creation.
			if (errorData.getResponseCode() != 404) {
				result.errorData = errorData;
				return result; // exit here for any non-404 error
			}
			wouldCreate = true;
		}

		// Creation is checked first. A new deployment never has wouldReplaceActive set, so at most
		// one flag is returned.
		if (wouldCreate && !request.confirmCreate) {
			result.wouldCreate = true;
			return result;
		} else if (wouldReplaceActive && !request.confirmReplaceActive) {
			result.wouldReplaceActive = true;
			return result;
		}

		// A trial run or a missing file returns here with no flags, no error and a null
		// snapshotVersion.
		if (!request.trialRun && request.projectData != null) {
			if (wouldCreate) {
				RESTClientPostDeployment postDeployment = new RESTClientPostDeployment();
				postDeployment.setLocation(this.serviceURL);
				postDeployment.setDeploymentName(request.deploymentName);
				postDeployment.setCollection(request.collection);
				postDeployment.setActiveVersion(request.activate);
				postDeployment.setVersionDescription(request.description);
				postDeployment.setSnapshotFile(request.projectData);
				postDeployment.setExpandVersions(true);
				// A fresh data object keeps the versions from the earlier GET out of this result.
				deploymentData = new RESTClientDeploymentData();
				deploymentData.setParseVersions(true);
				this.client.send(postDeployment, deploymentData);
				if (deploymentData.isError()) {
					result.errorData = deploymentData.getErrorData();
				} else {
					result.deploymentName = deploymentData.getName();
					List<RESTClientDeploymentVersionData> versions = deploymentData.getVersionData();
					// The last listed version is taken as the one just created. An empty list
					// leaves snapshotVersion null.
					if (!versions.isEmpty()) {
						int lastEntry = versions.size() - 1;
						RESTClientDeploymentVersionData v = versions.get(lastEntry);
						result.snapshotVersion = Integer.toString(v.getVersionNo());
					}
				}
			} else {
				// The deployment already exists, so the collection is not sent. It only applies on
				// creation.
				RESTClientPostDeploymentVersion postVersion = new RESTClientPostDeploymentVersion();
				postVersion.setLocation(this.serviceURL);
				postVersion.setDeploymentName(request.deploymentName);
				postVersion.setVersionDescription(request.description);
				postVersion.setActiveVersion(request.activate);
				postVersion.setSnapshotFile(request.projectData);
				RESTClientDeploymentVersionData versionData = new RESTClientDeploymentVersionData();
				this.client.send(postVersion, versionData);
				if (versionData.isError()) {
					result.errorData = versionData.getErrorData();
				} else {
					result.snapshotVersion = Integer.toString(versionData.getVersionNo());
				}
			}
		}
		return result;
	}

	private static void validateDeploymentName(String deploymentName) throws RESTClientException {
		if (deploymentName == null) {
			throw new RESTClientException("Deployment name is required");
		}
		int len = deploymentName.length();
		// trim() strips characters up to U+0020, so a length change means leading or trailing
		// whitespace or control characters.
		if (deploymentName.trim().length() != len) {
			throw new RESTClientException("Deployment name cannot contain leading or trailing spaces");
		}
		try {
			WebUtil.checkTextForXSS(deploymentName);
		} catch (HubRuntimeException e) {
			throw new RESTClientException("Deployment name contained illegal characters");
		}
		// Counts a run of whitespace. For example, "a b" passes but "a  b" is rejected.
		int consecutiveSpaces = 0;
		for (int i = 0; i < len; ++i) {
			char c = deploymentName.charAt(i);
			if (Character.isWhitespace(c)) {
				++consecutiveSpaces;
				if (consecutiveSpaces > 1) {
					throw new RESTClientException("Deployment name cannot contain consecutive whitespace");
				}
			} else {
				consecutiveSpaces = 0;
			}
			int invalid = INVALID_DEPLOYMENT_NAME_CHARS.indexOf(c);
			if (invalid >= 0) {
				throw new RESTClientException("Deployment name cannot contain any of the following characters: " + INVALID_DEPLOYMENT_NAME_CHARS);
			}
		}
		// Length is checked last, so character errors are reported first for over-long names.
		if (len > MAX_CHARACTERS_PROJECTNAME) {
			throw new RESTClientException("Deployment name cannot be longer than " + MAX_CHARACTERS_PROJECTNAME + " characters");
		}
	}

	private static void validateDescription(String description) throws RESTClientException {
		if (description == null) {
			throw new RESTClientException("Description is required");
		}
		int len = description.length();
		try {
			WebUtil.checkTextForXSS(description);
		} catch (HubRuntimeException e) {
			throw new RESTClientException("Description contained illegal characters");
		}
		if (len > MAX_CHARACTERS_DESCRIPTION) {
			throw new RESTClientException("Description cannot be longer than " + MAX_CHARACTERS_DESCRIPTION + " characters");
		}
	}

	private static void validateCollectionName(String collName) throws RESTClientException {
		// Only null is skipped. An empty string is still passed to the XSS check.
		if (collName == null) {
			// Optional argument
			return;
		}
		try {
			WebUtil.checkTextForXSS(collName);
		} catch (HubRuntimeException e) {
			throw new RESTClientException("Collection name contained illegal characters");
		}
	}

	/**
	 * Downloads a project snapshot for an existing deployment.
	 * 
	 * @param deploymentName	The deployment name. Must not be {@code null}.
	 * @param versionId			The version ID of the snapshot.
	 * @param filename			The output file to write.
	 * 
	 * @throws RESTClientException	Thrown for any kind of error, including errors returned by the REST web service.
	 */
	public void downloadSnapshot(String deploymentName, String versionId, File filename)
			throws RESTClientException {
		// versionId is not validated. Unlike deployProject, errors from the service are thrown
		// here rather than returned.
		validateDeploymentName(deploymentName);
		RESTClientGetDeploymentVersionSnapshotZip snapshotRequest = new RESTClientGetDeploymentVersionSnapshotZip();
		snapshotRequest.setLocation(this.serviceURL);
		snapshotRequest.setDeploymentName(deploymentName);
		snapshotRequest.setVersionId(versionId);
		RESTClientSaveData saveData = new RESTClientSaveData();
		saveData.setFilename(filename);
		try {
			this.client.send(snapshotRequest, saveData);
		} catch (IOException e) {
			// Wrapped so that callers only ever see RESTClientException.
			throw new RESTClientException(e);
		}
		if (saveData.isError()) {
			throw new RESTClientException(saveData.getErrorData().getDetail());
		}
	}

}
