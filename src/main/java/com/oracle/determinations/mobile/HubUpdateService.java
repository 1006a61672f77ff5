package com.oracle.determinations.mobile;

import com.oracle.determinations.mobile.error.AssessmentSubmissionException;
import com.oracle.determinations.mobile.error.HubException;
import com.oracle.determinations.mobile.error.HubNotLoggedInException;
import com.oracle.determinations.mobile.error.HubPermissionException;
import com.oracle.determinations.mobile.error.HubVersionException;
import com.oracle.determinations.mobile.error.LoginTokenExpiredException;
import com.oracle.determinations.mobile.event.SyncProgressListener;
import com.oracle.determinations.mobile.model.Assessment;
import com.oracle.determinations.mobile.model.AssessmentSubmissionFailure;
import com.oracle.determinations.mobile.model.AssessmentUpdate;
import com.oracle.determinations.mobile.model.HubUpdate;
import com.oracle.determinations.mobile.model.PolicyModel;
import com.oracle.determinations.mobile.model.PolicyModelUpdate;
import com.oracle.determinations.util.VersionUtils;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONException;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.text.StringUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.io.IOUtils;

/**
 * A service class that can check for updates to the hub, and download the latest deployments
 */
public class HubUpdateService {

    private static final String MOBILE_DEPLOYMENT_VERSIONS_URL_PATH = "/mobile/deployments";
    private static final String MOBILE_DEPLOYMENT_DETAILS_URL_PATH = "/mobile/deployments/details";
    private static final String DOWNLOAD_URL_PATH_TEMPLATE = "/mobile/interview/{0}/download/{1}";
    private static final String VERSION_URL_PATH = "/mobile/version";
    private static final String TOKEN_URL_PATH = "/mobile/token";
    private static final String GET_ASSESSMENTS_PATH = "/mobile/assessments";
    private static final String LOAD_ASSESSMENTS_PATH = "/mobile/load";
    private static final String SAVE_ASSESSMENT_PATH = "/mobile/save";
    public static final String LOGIN_URL_PATH = "/authenticate/mobile";
    public static final String LOGOUT_URL_PATH = "/mobile/logout";
    private String jSessionId;
    private String hubUrl;
    private String authenticationToken;
    private String hubVersion;
    private PersistenceService persistenceService;
    private HubUpdateStrategy hubUpdateStrategy;

    /**
     * Constructs a HubUpdateService with no jSessionId and hub url set, and uses an instance
     * of {@link DefaultHubUpdateStrategy} to mandate the algorithm for deployment download
     * @param persistenceService the persistence service used to save hub updates
     */
    public HubUpdateService(PersistenceService persistenceService) {
        this.persistenceService = persistenceService;
        // Without an explicit strategy, DefaultHubUpdateStrategy drives the synchronization.
        hubUpdateStrategy = new DefaultHubUpdateStrategy();
    }

    /**
     * Constructs a HubUpdateService with no jSessionId and hub url set, and uses the specified
     * {@link HubUpdateStrategy} to mandate the algorithm for deployment download
     * @param persistenceService the persistence service used to save hub updates
     * @param hubUpdateStrategy the hub update strategy
     */
    public HubUpdateService(PersistenceService persistenceService, HubUpdateStrategy hubUpdateStrategy) {
        this.persistenceService = persistenceService;
        this.hubUpdateStrategy = hubUpdateStrategy;
    }

    /**
     * Get the jSessionId that will be attached to the header of http requests created by
     * this service
     * @return the jSessionId
     */
    public String getJSessionId() {
        return jSessionId;
    }

    /**
     * Set the jSessionId that will be attached to the header of http requests created by
     * this service.
     * @param jSessionId the jSessionId
     */
    public void setJSessionId(String jSessionId) {
        this.jSessionId = jSessionId;
        // Changing the session clears the cached hub version, so the next token request or update
        // check fetches it again.
        hubVersion = null;
    }

    /**
     * Get the deployment hub url
     * @return the hub url
     */
    public String getHubUrl() {
        return hubUrl;
    }

    /**
     * Set the deployment hub url
     * @param hubUrl the hub url
     */
    public void setHubUrl(String hubUrl) {
        this.hubUrl = hubUrl;
        // A different hub may run a different version, so the cached value is dropped and
        // refetched on next use.
        hubVersion = null;
    }

    /**
     * Get the authentication token used to authenticate requests sent to the deployment hub
     * @return the authentication token
     */
    public String getAuthenticationToken() {
        return authenticationToken;
    }

    /**
     * Set the authentication token. It is sent as the Authorization header value of
     * requests sent to the deployment hub
     * @param authenticationToken the authentication token used to authenticate requests sent to
     * the deployment hub
     */
    public void setAuthenticationToken(String authenticationToken) {
        this.authenticationToken = authenticationToken;
    }

    /**
     * Synchronize with the deployment hub
     * @param progressListener a listener object notified of synchronization progress updates
     * @param retFailedAssessmentSubmissions a list that receives the assessment submissions that failed
     * @return a list of {@link HubUpdate} with the policy models/assessments added, removed or updated
     * @throws HubException if an error occurs during the sync
     * @throws HubNotLoggedInException if the hub reports that the user is not logged in
     * @throws HubPermissionException if there is a problem with the permissions assigned to the user
     * specified by the jSessionId in the HttpRequest
     */
    public List<HubUpdate> synchronizeWithHub(SyncProgressListener progressListener, List<AssessmentSubmissionFailure> retFailedAssessmentSubmissions) throws HubException, HubNotLoggedInException, HubPermissionException {
        // An IllegalStateException is thrown before any request if the session id or hub URL has
        // not been set.
        checkJSessionIdAndHubUrl();

        // The strategy receives this service and drives all hub requests through it. Failed
        // submissions are added to the caller's list rather than thrown.
        List<HubUpdate> processedUpdates = hubUpdateStrategy.executeSync(this, persistenceService, progressListener, retFailedAssessmentSubmissions);

        return processedUpdates;
    }

    /**
     * The input must be a JSON object with a "deployments" array. Each element needs "name" and
     * "activatedVersionId", otherwise the parser throws.
     */
    private List<PolicyModelUpdate> listDeploymentUpdates(String deploymentsJson) {
        // in memory record of saved versions of policy models
        Set<PolicyModel> savedPolicyModels = persistenceService.getAllPolicyModels();
        Map<String, Integer> savedPolicyModelVersions = new HashMap<String, Integer>();
        for (PolicyModel pm : savedPolicyModels) {
            savedPolicyModelVersions.put(pm.getId(), pm.getVersion());
        }

        // parse the deployments response
        JSONObject deploymentDetails = new JSONObject(deploymentsJson);
        JSONArray deploymentDetailsList = deploymentDetails.getJSONArray("deployments");

        // build up a list of deployment versions and connectivity status from the response
        Map<String, Integer> deploymentVersions = new HashMap<String, Integer>();
        Map<String, Boolean> deploymentsConnectedStatus = new HashMap<String, Boolean>();
        // If a name appears twice in "deployments", the later entry overwrites the earlier one's
        // version and connected status.
        for (int i = 0; i < deploymentDetailsList.length(); i++) {
            JSONObject deployment = deploymentDetailsList.getJSONObject(i);
            String policyModelId = deployment.getString("name");
            int policyModelVersion = deployment.getInt("activatedVersionId");

            deploymentVersions.put(policyModelId, policyModelVersion);

            if (deployment.has("dataServiceType")) {
                // Only the exact, case-sensitive value "RightNow" marks a deployment as data
                // connected.
                boolean isDataConnected = deployment.getString("dataServiceType").equals("RightNow");
                deploymentsConnectedStatus.put(policyModelId, isDataConnected);
            } else { // without a data service type the deployment is treated as not data connected
                deploymentsConnectedStatus.put(policyModelId,false);
            }
        }

        // compute a set of added policy models
        Set<String> addedPolicyModels = new HashSet<String>(deploymentVersions.keySet());
        addedPolicyModels.removeAll(savedPolicyModelVersions.keySet());

        // compute a set of removed policy models
        Set<String> removedPolicyModels = new HashSet<String>(savedPolicyModelVersions.keySet());
        removedPolicyModels.removeAll(deploymentVersions.keySet());

        // compute a set of updated policy models
        Set<String> modifiedPolicyModels = new HashSet<String>();
        for (String id : savedPolicyModelVersions.keySet()) {
            if (deploymentVersions.containsKey(id)) { // still deployed, check for version change
                int savedVersion = savedPolicyModelVersions.get(id);
                int deploymentVersion = deploymentVersions.get(id);
                if (savedVersion != deploymentVersion) {
                    modifiedPolicyModels.add(id);
                }
            }
        }

        // create a list of policy model updates
        List<PolicyModelUpdate> retList = new ArrayList<PolicyModelUpdate>();

        for (String addedPolicyModelId : addedPolicyModels) {
            retList.add(new PolicyModelUpdate(addedPolicyModelId,
                    deploymentVersions.get(addedPolicyModelId),
                    deploymentsConnectedStatus.get(addedPolicyModelId),
                    new Date(),
                    PolicyModelUpdate.PolicyModelChangeType.ADD));
        }

        // A removed model no longer appears in the hub response, so its version and data-connected
        // flag come from the local store. This relies on every id from getAllPolicyModels
        // resolving through getPolicyModelById.
        for (String removedPolicyModelId : removedPolicyModels) {
            PolicyModel removedPolicyModel = persistenceService.getPolicyModelById(removedPolicyModelId);

            retList.add(new PolicyModelUpdate(removedPolicyModelId,
                    removedPolicyModel.getVersion(),
                    removedPolicyModel.isDataConnected(),
                    new Date(),
                    PolicyModelUpdate.PolicyModelChangeType.REMOVE));
        }

        for (String modifiedPolicyModelId : modifiedPolicyModels) {
            retList.add(new PolicyModelUpdate(modifiedPolicyModelId,
                    deploymentVersions.get(modifiedPolicyModelId),
                    deploymentsConnectedStatus.get(modifiedPolicyModelId),
                    new Date(),
                    PolicyModelUpdate.PolicyModelChangeType.UPDATE));
        }

        return retList;
    }

    /**
     * List the names of policy models currently deployed to the hub
     * @return a set containing the names of the policy models currently deployed to the hub
     * @throws HubException if there are any problems parsing the deployments response from the hub
     * @throws HubPermissionException if there is a problem with the permissions assigned to the jSessionId
     * @throws HubNotLoggedInException if the hub reports that the user is not logged in
     */
    public Set<String> listDeployedPolicyModelNames() throws HubException, HubPermissionException, HubNotLoggedInException, HubVersionException {
        // fetch the deployed policy model details from the hub
        String deploymentDetailsJson = getDeploymentDetailsJson();

        // parse the deployments response
        JSONArray deploymentDetails = new JSONObject(deploymentDetailsJson).getJSONArray("deployments");

        // The set collapses duplicate deployment names into one entry.
        Set<String> deploymentNames = new HashSet<String>();
        for (int i = 0; i < deploymentDetails.length(); i++) {
            JSONObject deployment = deploymentDetails.getJSONObject(i);
            String policyModelId = deployment.getString("name");
            deploymentNames.add(policyModelId);
        }

        return deploymentNames;
    }

    public String getNewAuthenticationToken() throws HubException, HubNotLoggedInException, HubPermissionException {
        // check if we have a session id
        checkJSessionIdAndHubUrl();
        loadHubVersionIfUnknown();

        // create an HTTP client object
        HttpClient client = new HttpClient();

        // set up a timeout of 30 seconds
        client.getHttpConnectionManager().getParams().setConnectionTimeout(30000);

        // create a GET request object for initial request
        GetMethod getMethod = new GetMethod(hubUrl + TOKEN_URL_PATH);
        getMethod.setRequestHeader("Cookie", "JSESSIONID=" + jSessionId);
        try {
            int statusCode = client.executeMethod(getMethod);
            if (statusCode != 200) {
                String response = IOUtils.toString(getMethod.getResponseBodyAsStream()); // will contain a json error
                // handleRequestError throws on every path, so the body is only read and parsed as
                // a token after a 200 response.
                handleRequestError(response);
            }

            String responseJson = IOUtils.toString(getMethod.getResponseBodyAsStream());

            JSONObject jsonObj = new JSONObject(responseJson);

            String token = jsonObj.getString("token");

            // The token is kept on the service so that checkForHubUpdates, which authenticates
            // with the Authorization header rather than the session cookie, can use it straight
            // away.
            authenticationToken = token;

            // return the token
            return token;
        } catch (IOException ex) {
            throw new HubException("Deployments list request failed", ex);
        } catch (JSONException ex) {
            throw new HubException("Error parsing JSON response", ex);
        } finally {
            // The connection is released on every path. Response bodies are always read inside the
            // try block for this reason.
            getMethod.releaseConnection();
        }
    }

    /**
     * Check if the hub currently has updated/newly added/removed policy models, updated/added/cancelled
     * assessments, or if there are local assessments to upload
     * @return true if there are updates to synchronize
     * @throws HubException if there is a problem checking for updates
     * @throws LoginTokenExpiredException if your current authentication token has expired and you
     * need to login again using {@link #getNewAuthenticationToken()}
     */
    public boolean checkForHubUpdates() throws HubException, LoginTokenExpiredException {
        // Unlike synchronizeWithHub, this path needs a token instead of a session id. An
        // IllegalStateException is raised before any request is made.
        if (authenticationToken == null) {
            throw new IllegalStateException("No authentication token set");
        }

        loadHubVersionIfUnknown();

        // The hub is treated as legacy when its version is lower than this client's version. Only
        // a legacy hub's response is read for assessments as well as deployments.
        boolean legacyHub = hubVersion != null && VersionUtils.isLowerVersion(hubVersion, Version.getVersionAsString());

        // check if we have any assessments to upload
        if(!getAssessmentsToUpload().isEmpty()) {
            return true;
        }

        // fetch the deployed policy versions and assessment details from the hub
        String deploymentVersionsAndAssessmentIdsJson = getDeploymentVersionsAndAssessmentIdsJson();

        List<PolicyModelUpdate> policyModelUpdates = listDeploymentUpdates(deploymentVersionsAndAssessmentIdsJson);

        if(!legacyHub) {
            // return whether we have any policy updates
            return !policyModelUpdates.isEmpty();
        } else {
            // a legacy hub also reports assessments
            List<AssessmentUpdate> assessmentUdpates = listAssessmentUpdates(deploymentVersionsAndAssessmentIdsJson);

            // return whether we have any policy or assessment updates
            return !policyModelUpdates.isEmpty() || !assessmentUdpates.isEmpty();
        }
    }

    /**
     * Download the deployment from the deployment hub
     * @param deploymentName the name of the deployment to download
     * @param deploymentVersion the version of the deployment to download
     * @return a byte array containing the downloaded deployment
     * @throws HubException if the http request fails or there is a problem on the server end
     * @throws HubNotLoggedInException if the user has not logged in to the deployment hub
     * @throws HubPermissionException if there is a problem with the permissions assigned to the user
     * specified by the jSessionId in the HttpRequest
     */
    protected byte[] downloadDeployment(String deploymentName, int deploymentVersion) throws HubException, HubNotLoggedInException, HubPermissionException {
        byte[] interviewBytes = null;

        // URLEncode the deployment name and use %20 for spaces, use UTF-8 format
        String escapedDeploymentname;
        try {
            // URLEncoder encodes a space as "+", which in a URL path is a literal plus, so each
            // "+" becomes "%20". For example "My Model" is sent as "My%20Model". A literal "+" in
            // the name is already encoded as "%2B" and is not affected.
            escapedDeploymentname = StringUtils.replace(URLEncoder.encode(deploymentName, "UTF-8"), "+", "%20");
        } catch (UnsupportedEncodingException ex) {
            // We can't realistically get here because UTF-8 encoding is always supported
            return null;
        }

        // create an HTTP client object
        HttpClient client = new HttpClient();

        // set up a timeout of 30 seconds
        client.getHttpConnectionManager().getParams().setConnectionTimeout(30000);

        // create a GET request object
        GetMethod getMethod = new GetMethod(hubUrl + MessageFormat.format(DOWNLOAD_URL_PATH_TEMPLATE, escapedDeploymentname, Integer.toString(deploymentVersion)));

        // add the jSessionId to the request header
        getMethod.setRequestHeader("Cookie", "JSESSIONID=" + jSessionId);

        // execute the GET request
        try {
            int statusCode = client.executeMethod(getMethod);
            if (statusCode != 200) {
                String response = IOUtils.toString(getMethod.getResponseBodyAsStream()); // will contain a json error
                handleRequestError(response);
            }

            // store the deployment as a byte array
            interviewBytes = IOUtils.toByteArray(getMethod.getResponseBodyAsStream());
        } catch (IOException ex) {
            throw new HubException("Deployment download request failed", ex);
        } finally {
            getMethod.releaseConnection();
        }

        // This is non-null after a 200 response, because every failure path throws.
        return interviewBytes;
    }

    // get policy versions and assessment IDs from the hub
    private String getDeploymentVersionsAndAssessmentIdsJson() throws HubException, LoginTokenExpiredException {
        // create an HTTP client object
        HttpClient client = new HttpClient();

        // set up a timeout of 30 seconds
        client.getHttpConnectionManager().getParams().setConnectionTimeout(30000);

        // create a GET request object
        GetMethod getMethod = new GetMethod(hubUrl + MOBILE_DEPLOYMENT_VERSIONS_URL_PATH);

        // add the authentication to the request header
        getMethod.setRequestHeader("Authorization", authenticationToken);

        // attempt to get a deployments list using the authentication token
        try {
            int statusCode = client.executeMethod(getMethod);
            if (statusCode != 200) {
                String response = IOUtils.toString(getMethod.getResponseBodyAsStream()); // will contain a json error

                // A 403 on this token-authenticated request is reported as an expired token, so
                // the caller can log in again with getNewAuthenticationToken. Any other non-200
                // status carries the status code and the raw body.
                if (statusCode == 403) {
                    throw new LoginTokenExpiredException(response);
                } else {
                    throw new HubException("Deployments versions request failed (" + statusCode + ") : " + response);
                }
            }

            String responseJson = IOUtils.toString(getMethod.getResponseBodyAsStream());
            // The raw JSON is returned so that checkForHubUpdates can read both the "deployments"
            // and "assessments" arrays from one response.
            return responseJson;
        } catch (IOException ex) {
            throw new HubException("Deployments list request failed", ex);
        } finally {
            getMethod.releaseConnection();
        }
    }

    private String getDeploymentDetailsJson() throws HubException, HubNotLoggedInException, HubPermissionException {
        // create an HTTP client object
        HttpClient client = new HttpClient();

        // set up a timeout of 30 seconds
        client.getHttpConnectionManager().getParams().setConnectionTimeout(30000);

        // the runtime version contains dots, so encode each dot as %2E
        String encodedRuntimeVersion = StringUtils.replace(com.oracle.determinations.engine.Version.COMPATIBLE_VERSION,".","%2E");

        // create a GET request object
        GetMethod getMethod = new GetMethod(hubUrl + MOBILE_DEPLOYMENT_DETAILS_URL_PATH + "/" + encodedRuntimeVersion);

        // add the jSessionId to the request header
        getMethod.setRequestHeader("Cookie", "JSESSIONID=" + jSessionId);

        // execute the GET request
        try {
            int statusCode = client.executeMethod(getMethod);
            if (statusCode != 200) {
                String response = IOUtils.toString(getMethod.getResponseBodyAsStream()); // will contain a json error
                handleRequestError(response);
            }

            String responseJson = IOUtils.toString(getMethod.getResponseBodyAsStream());

            return responseJson;
        } catch (IOException ex) {
            throw new HubException("Deployments list request failed", ex);
        } finally {
            getMethod.releaseConnection();
        }
    }

    /**
     * The hub version is fetched once and cached until setJSessionId or setHubUrl clears it; it
     * stays unknown when the hub does not report it.
     */
    private void loadHubVersionIfUnknown() throws HubException {
        if (hubVersion == null) {
            String[] versions = getHubVersion(hubUrl);
            if (versions != null) {
                hubVersion = versions[0];
            }
        }
    }

    /**
     * This method is static and sends no session cookie or token, so it can be called before
     * login. The result holds the current version followed by the previous version.
     */
    public static String[] getHubVersion(String hubUrl) throws HubException {
        // create an HTTP client object
        HttpClient client = new HttpClient();

        // create a GET request object
        GetMethod getMethod = new GetMethod(hubUrl + VERSION_URL_PATH);

        getMethod.setRequestHeader("Content-Type","application/json");

        // set up a timeout of 30 seconds
        client.getHttpConnectionManager().getParams().setConnectionTimeout(30000);

        try {
            int statusCode = client.executeMethod(getMethod);

            if (statusCode != 200) {
                // A 500 response returns null instead of an array, so callers check the result
                // before indexing it.
                if (statusCode == 500) {
                    // return null to signal that the hub version is unknown
                    return null;
                } else {
                    String response = IOUtils.toString(getMethod.getResponseBodyAsStream());
                    throw new HubException("Hub version check failed (" + statusCode + ") : " + response);
                }
            }

            String responseJson = IOUtils.toString(getMethod.getResponseBodyAsStream());

            JSONObject versionObj = new JSONObject(responseJson);

            String hubCurrentVersionString;
            String hubPreviousVersionString;

            // Newer hubs send ready-made version strings. Otherwise the strings are built from the
            // parts, for example major 12, minor 2 and patch 9 give "12.2.9" and "12.2.8".
            if (versionObj.has("current") && versionObj.has("previous")) {
                hubCurrentVersionString = versionObj.getString("current");
                hubPreviousVersionString = versionObj.getString("previous");
            } else {
                // build current and previous versions from the version parts
                int hubMajorVersion = versionObj.getInt("major");
                int hubMinorVersion = versionObj.getInt("minor");
                int hubPatchVersion = versionObj.getInt("patch");
                int hubPreviousPatchVersion = hubPatchVersion - 1;

                hubCurrentVersionString =  hubMajorVersion + "." + hubMinorVersion + "." + hubPatchVersion;
                hubPreviousVersionString = hubMajorVersion + "." + hubMinorVersion + "." + hubPreviousPatchVersion;
            }

            // Index 0 is the current version. That is the element callers cache as hubVersion.
            return new String[] { hubCurrentVersionString, hubPreviousVersionString };
        } catch (JSONException ex) {
            throw new HubException("Invalid hub version response", ex);
        } catch (IOException ex) {
            throw new HubException("Hub version request failed", ex);
        } finally {
            getMethod.releaseConnection();
        }
    }

    /**
     * The version "12.2.7" is accepted explicitly, ahead of the comparison against the engine's
     * compatible version.
     */
    private boolean isHubVersionCompatible(String hubCurrentVersion) {
        if (hubCurrentVersion.equals("12.2.7")) {
            // the 12.2.7 hub is treated as compatible
            return true;
        } else if (hubCurrentVersion.equals(com.oracle.determinations.engine.Version.COMPATIBLE_VERSION)) {
            // an exact match is compatible
            return true;
        }else if (VersionUtils.isVersionOrHigher(hubCurrentVersion,com.oracle.determinations.engine.Version.COMPATIBLE_VERSION)) {
            // any higher version is compatible
            return true;
        } else {
            return false;
        }
    }

    private List<AssessmentUpdate> listAssessmentUpdates(String assessmentsJson) {
        // parse the response
        JSONObject assessmentsObject = new JSONObject(assessmentsJson);
        JSONArray assessmentsArray = assessmentsObject.getJSONArray("assessments");

        List<AssessmentUpdate> retList = new ArrayList<AssessmentUpdate>();

        // existing local assessment ids
        List<String> localAssessmentIds = persistenceService.getAssessmentIds();

        // for each open assessment in the response we either have an add or an update
        for (int i = 0;i < assessmentsArray.length();i++) {
            JSONObject assessmentInfoObj = assessmentsArray.getJSONObject(i);

            String assessmentId = assessmentInfoObj.getString("id");
            String assessmentStatus = assessmentInfoObj.getString("status");

            // open assessments are added or updated, cancelled assessments that exist
            // locally are cancelled, and any other status is ignored
            if (assessmentStatus.equals("OPEN")) {
                String description = "";
                String rulebaseName  = "";

                // Hub details are used only when both "description" and "rulebaseName" are
                // present. If only one is present, both stay empty, which then triggers the
                // fallback to local details for an existing assessment.
                if (assessmentInfoObj.has("description") && assessmentInfoObj.has("rulebaseName")) {
                    description = assessmentInfoObj.getString("description");
                    rulebaseName = assessmentInfoObj.getString("rulebaseName");
                }

                // if the update is an update then we should get description and rulebaseName from the existing assessment
                if (localAssessmentIds.contains(assessmentId)) {
                    // The id came from getAssessmentIds, so a stored assessment is expected to
                    // exist for it.
                    Assessment updatedAssessment = persistenceService.getAssessmentById(assessmentId);

                    // if the hub returned no details, use the existing assessment details, otherwise leave as is
                    if(description.isEmpty() && rulebaseName.isEmpty()) {
                        description = updatedAssessment.getDescription();
                        rulebaseName = updatedAssessment.getPolicyModelId();
                    }

                    retList.add(new AssessmentUpdate(assessmentId, rulebaseName, description, new Date(), AssessmentUpdate.AssessmentChangeType.UPDATE));
                } else { // otherwise the assessment is new, so we have an add
                    retList.add(new AssessmentUpdate(assessmentId, rulebaseName, description, new Date(), AssessmentUpdate.AssessmentChangeType.ADD));
                }
            } else if (assessmentStatus.equals("CANCELLED")) { // if we have a cancelled assessment that exists in the database then we should cancel it
                Assessment cancelledAssessment = persistenceService.getAssessmentById(assessmentId);

                if (cancelledAssessment != null) {
                    retList.add(new AssessmentUpdate(assessmentId, cancelledAssessment.getPolicyModelId(), cancelledAssessment.getDescription(), new Date(), AssessmentUpdate.AssessmentChangeType.CANCEL));
                }
            }
        }

        // every local assessment that is queued for submission and has submit data gets an upload
        for(Assessment assessment : persistenceService.getAllAssessments()) {
            String assessmentId = assessment.getId();
            String submitData = assessment.getSubmitData();

            if (assessment.getStatus() == Assessment.Status.QUEUED_FOR_SUBMISSION && submitData != null) {
                retList.add(new AssessmentUpdate(assessmentId, assessment.getPolicyModelId(), assessment.getDescription(), new Date(), AssessmentUpdate.AssessmentChangeType.UPLOAD));
            }
        }

        return retList;
    }

    private List<String> getAssessmentsToUpload() {
        List<String> assessmentsToUpload = new ArrayList<String>();

        // all local assessments that have submission data and are queued for submission get uploaded
        for(Assessment assessment : persistenceService.getAllAssessments()) {
            String assessmentId = assessment.getId();
            String submitData = assessment.getSubmitData();

            // The same filter is used by the upload pass in listAssessmentUpdates. The two must
            // stay in step, or checkForHubUpdates and the sync will disagree about what needs
            // uploading.
            if (assessment.getStatus() == Assessment.Status.QUEUED_FOR_SUBMISSION && submitData != null) {
                assessmentsToUpload.add(assessmentId);
            }
        }

        return assessmentsToUpload;
    }

    private String getAssessmentsListJson() throws HubException, HubNotLoggedInException, HubPermissionException {
        // create an HTTP client object
        HttpClient client = new HttpClient();

        // set up a timeout of 30 seconds
        client.getHttpConnectionManager().getParams().setConnectionTimeout(30000);

        // The list request always posts an empty JSON object "{}" as its body.
        JSONObject jsonObj = new JSONObject();

        // create a POST request object
        PostMethod postMethod = new PostMethod(hubUrl + GET_ASSESSMENTS_PATH);

        // add the cookie to the header
        postMethod.setRequestHeader("Cookie", "JSESSIONID=" + jSessionId);

        postMethod.setRequestEntity(new StringRequestEntity(jsonObj.toString()));
        postMethod.setRequestHeader("Content-Type","application/json");

        try {
            int statusCode = client.executeMethod(postMethod);
            if (statusCode != 200) {
                String response = IOUtils.toString(postMethod.getResponseBodyAsStream());
                handleRequestError(response);
            }

            String responseJson = IOUtils.toString(postMethod.getResponseBodyAsStream());
            return responseJson;
        } catch (IOException ex) {
            throw new HubException("List assessments request failed", ex);
        } finally {
            postMethod.releaseConnection();
        }
    }

    protected List<PolicyModelUpdate> getPolicyModelUpdates() throws HubException, HubNotLoggedInException, HubPermissionException {
        // Policy model changes are computed against the deployment details endpoint for the
        // engine's compatible version.
        String deploymentDetailsJson = getDeploymentDetailsJson();
        return listDeploymentUpdates(deploymentDetailsJson);
    }

    protected List<AssessmentUpdate> getAssessmentUpdates() throws HubException, HubNotLoggedInException, HubPermissionException {
        // Assessment changes come from the session-authenticated list request, not from the
        // token-authenticated versions request.
        String assessmentDetailsJson = getAssessmentsListJson();
        return listAssessmentUpdates(assessmentDetailsJson);
    }

    protected String downloadAssessmentSeedDataJson(String rulebaseName, List<String> assessmentIds) throws HubException, HubNotLoggedInException, HubPermissionException {
        // create an HTTP client object
        HttpClient client = new HttpClient();

        // set up a timeout of 30 seconds
        client.getHttpConnectionManager().getParams().setConnectionTimeout(30000);

        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("rulebaseName", rulebaseName);
            // Ids are sent as one string joined with ";", for example ["a", "b"] becomes "a;b".
            // This means an id containing ";" would be split by the receiver.
            jsonObj.put("assessmentIds", StringUtils.join(assessmentIds,";"));
        } catch (JSONException ex) {
            throw new HubException("Error building JSON payload for load case request", ex);
        }

        // create a POST request object
        PostMethod postMethod = new PostMethod(hubUrl + LOAD_ASSESSMENTS_PATH);

        // add the cookie to the header
        postMethod.setRequestHeader("Cookie", "JSESSIONID=" + jSessionId);

        postMethod.setRequestEntity(new StringRequestEntity(jsonObj.toString()));
        postMethod.setRequestHeader("Content-Type","application/json");

        try {
            int statusCode = client.executeMethod(postMethod);
            if (statusCode != 200) {
                String response = IOUtils.toString(postMethod.getResponseBodyAsStream());
                handleRequestError(response);
            }

            String responseJson = IOUtils.toString(postMethod.getResponseBodyAsStream());
            // The hub's seed data is returned as raw JSON text, and the caller parses it.
            return responseJson;
        } catch (IOException ex) {
            throw new HubException("Load assessments request failed", ex);
        } finally {
            postMethod.releaseConnection();
        }
    }

    protected String uploadAssessment(String rulebaseName, String assessmentId, String saveData, String dataConnectionContext) throws HubException, HubNotLoggedInException, HubPermissionException, AssessmentSubmissionException {
        // create an HTTP client object
        HttpClient client = new HttpClient();

        // set up a timeout of 30 seconds
        client.getHttpConnectionManager().getParams().setConnectionTimeout(30000);

        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("rulebaseName", rulebaseName);
            jsonObj.put("assessmentId", assessmentId);
            jsonObj.put("saveData", saveData);
            jsonObj.put("dataConnectionContext", dataConnectionContext);
        } catch (JSONException ex) {
            throw new HubException("Error building JSON payload for load case request", ex);
        }

        // create a POST request object
        PostMethod postMethod = new PostMethod(hubUrl + SAVE_ASSESSMENT_PATH);

        // add the cookie to the header
        postMethod.setRequestHeader("Cookie", "JSESSIONID=" + jSessionId);

        postMethod.setRequestEntity(new StringRequestEntity(jsonObj.toString()));
        postMethod.setRequestHeader("Content-Type","application/json");

        try {
            int statusCode = client.executeMethod(postMethod);
            // The body is read before the status check so that the same string serves both error
            // parsing and the normal return value. It must be read before releaseConnection runs
            // in the finally block.
            String response = IOUtils.toString(postMethod.getResponseBodyAsStream());

            if (statusCode != 200) {
                try {
                    String[] parsedErrorResponse = parseRequestError(response);
                    String faultString = parsedErrorResponse[0];
                    String messageCode = parsedErrorResponse[1];

                    // throw a different type of exception based on message value type
                    switch(messageCode) {
                        case "HubNotLoggedInException":
                            throw new HubNotLoggedInException(faultString);
                        case "HubPermissionException":
                            throw new HubPermissionException(faultString);
                        case "ContactSaveError":
                        case "ServiceCloudConnectorError":
                            throw new AssessmentSubmissionException(assessmentId, messageCode + " : " + faultString);
                        default:
                            throw new HubException(messageCode + " : " + faultString);
                    }
                } catch (JSONException ex) {
                    throw new HubException(response);
                }
            }

            // On success, the hub's raw response text is returned unparsed.
            return response;
        } catch (IOException ex) {
            throw new HubException("Save assessment request failed", ex);
        } finally {
            postMethod.releaseConnection();
        }
    }

    /**
     * These are unchecked exceptions, because a missing session id or URL means a set-up call was
     * skipped rather than that a hub error occurred.
     */
    private void checkJSessionIdAndHubUrl() {
        if (jSessionId == null) {
            throw new IllegalStateException("No jSessionId set");
        }

        if (hubUrl == null) {
            throw new IllegalStateException("No hub url set");
        }
    }

    /**
     * This method never returns normally: every path throws. Callers rely on this so that code
     * after the status check runs only for a 200 response. Message codes are matched exactly and
     * are case-sensitive.
     */
    private void handleRequestError(String jsonErrorResponse) throws HubNotLoggedInException, HubPermissionException, HubException {
        try {
            String[] parsedErrorResponse = parseRequestError(jsonErrorResponse);
            String faultString = parsedErrorResponse[0];
            String messageCode = parsedErrorResponse[1];

            // throw a different type of exception based on message value type
            switch(messageCode) {
                case "HubNotLoggedInException":
                    throw new HubNotLoggedInException(faultString);
                case "HubPermissionException":
                    throw new HubPermissionException(faultString);
                default:
                    throw new HubException(messageCode + " : " + faultString);
            }
        } catch (JSONException ex) {
            throw new HubException(jsonErrorResponse);
        }
    }

    /**
     * The expected error shape is {"Fault": {"faultstring": ..., "detail": {"MessageCode": ...}}}.
     * The result is always a two-element array of fault string then message code. A missing key
     * raises JSONException, which callers turn into a HubException holding the raw body.
     */
    private String[] parseRequestError(String jsonErrorResponse) {
        // the response should contain JSON
        JSONObject errorResponse = new JSONObject(jsonErrorResponse);

        // get the error details
        JSONObject fault = errorResponse.getJSONObject("Fault");
        String faultString = fault.getString("faultstring");
        JSONObject detail = fault.getJSONObject("detail");
        String messageCode = detail.getString("MessageCode");

        return new String[] { faultString, messageCode };
    }
    
}
