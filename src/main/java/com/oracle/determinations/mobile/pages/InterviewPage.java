/*
 * Backs the mobile interview page: it builds the screen's HTML from a template and JSON screen
 * data, and answers JSON requests sent by the page's script. init resolves the current goal from
 * the session's stored goal state, or from the default goal, and merges the screen JSON,
 * interviews.js and extra CSS/JS resources into "jsonScreen.vm". It then publishes the HTML and
 * title through property-change events. submit dispatches on the request's "operation", updates
 * the session goal state, fires application events and returns a JSON string, turning any
 * exception into a JSON error. The image helpers return resource images, attachments and captured
 * photos as data URIs on UWP, or as files in the temporary session attachments folder elsewhere;
 * init must run first because it sets the session context and the OS.
 */
package com.oracle.determinations.mobile.pages;

import com.oracle.determinations.interview.engine.InterviewAttachment;
import com.oracle.determinations.interview.engine.InterviewGoal;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.interview.engine.data.error.GenericError;
import com.oracle.determinations.interview.engine.screens.InterviewScreen;
import com.oracle.determinations.interview.engine.screens.ScreenAction;
import com.oracle.determinations.interview.web.common.exceptions.error.AlreadySubmittedError;
import com.oracle.determinations.interview.web.common.exceptions.error.InvalidRequestError;
import com.oracle.determinations.interview.web.common.resources.ResourceManager;
import com.oracle.determinations.interview.web.v2_0.controller.JSONController;
import com.oracle.determinations.interview.web.v2_0.json.JSONConfigWriter;
import com.oracle.determinations.interview.web.v2_0.json.JSONDataWriter;
import com.oracle.determinations.interview.web.v2_0.util.URI;
import com.oracle.determinations.interview.web.v2_0.util.URIUtils;
import com.oracle.determinations.mobile.platform.app.MobileApplicationContext;
import com.oracle.determinations.mobile.platform.controller.local.MobileSessionContext;
import com.oracle.determinations.mobile.platform.util.FileResourceUtils;
import com.oracle.determinations.mobile.platform.util.Log;
import com.oracle.determinations.util.Base64;
import com.oracle.determinations.util.OPAExtendedProperties;
import com.oracle.determinations.util.io.BufferedResource;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONException;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.json.JSONTokener;
import com.w3c.encoding.URLUTF8Encoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import oracle.adf.model.datacontrols.device.DeviceManagerFactory;
import oracle.adfmf.framework.FeatureContext;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.java.beans.PropertyChangeListener;
import oracle.adfmf.java.beans.PropertyChangeSupport;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class InterviewPage implements Serializable
{

    private static final long serialVersionUID = 1L;

    /**
     * Prefix for copies of captured images, which are named OPAIMAGE_<random UUID>.jpg inside the
     * session attachments folder.
     */
    private static final String TEMP_FILENAME_PREFIX = "OPAIMAGE";

    private MobileApplicationContext appContext;
    /**
     * Assigned only in init. submit, completeAsynchronousSubmit and the image methods all
     * dereference it, so init must run before any of them.
     */
    private MobileSessionContext sessionContext;
    private String pageTitle;
    /**
     * Merged page markup, changed through setHtml so that bound listeners receive a "html" change
     * event.
     */
    private String html;
    private static Map<String, byte[]> unsubmittedSignatures = new HashMap<>();
    /**
     * Read once per instance by the constructor and passed to every template merge; it stays null
     * if the read fails.
     */
    private String interviewsJSContent;
    /**
     * Set in init from the device manager and compared with "UWP" to choose between returning data
     * URIs and writing files.
     */
    private String mobile_os;

    /**
     * Loads the bundled interviews.js through the context class loader into memory, so init does
     * not reread it on every render. An IOException is logged and leaves the content null.
     */
    public InterviewPage()
    {
        this.appContext = MobileApplicationContext.INSTANCE;

        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        try (InputStream is = cl.getResourceAsStream(".adf/META-INF/opa/resources/templates/interviews.js"))
        {
            interviewsJSContent = new String(IOUtils.toByteArray(is));
        }
        catch (IOException ex)
        {
            Log.severe(this, ex);
        }
    }

    /**
     * Rebuilds the whole page for the current goal, and is called again after each asynchronous
     * submit completes.
     */
    public void init()
    {
        try
        {
            sessionContext = (MobileSessionContext) MobileApplicationContext.INSTANCE.getSessionContext();

            InterviewGoal goal;
            // A missing goal state means the interview is being shown for the first time, so the
            // default goal is used and its state is stored for later submits to resolve against.
            if (sessionContext.getCurrentGoalState() == null)
            {
                goal = sessionContext.getInterviewSession().getDefaultGoal();
                sessionContext.setCurrentGoalState(goal.getGoalState());
            }
            else
            {
                goal = InterviewGoal.getGoalFromState(sessionContext.getInterviewSession(),
                        sessionContext.getCurrentGoalState());
            }

            // Listeners are told about the screen before its data and HTML are produced.
            appContext.fireBeforeRenderScreen(goal.getScreen());

            // Set up page contents
            JSONObject data = JSONController.getScreenData(sessionContext, goal, true, null);

            OPAExtendedProperties props = new OPAExtendedProperties();

            // The JSON is indented by 4 only when the debugger is enabled; otherwise it is written
            // compactly on one line.
            int indenting = sessionContext.getApplicationContext().isEnableDebugger() ? 4 : 0;
            props.put("page-json", data.toString(indenting));
            props.put("static-resources-root", sessionContext.getStaticResourcesRoot());
            props.put("interviews-js-content", interviewsJSContent);
            mobile_os = DeviceManagerFactory.getDeviceManager().getOs();
            props.put("mobile-os", mobile_os);
            ResourceManager resourceManager = sessionContext.getResourceManager();

            // The resource manager supplies extra stylesheets and scripts by MIME type, and their
            // contents are embedded directly into the page.
            List<String> extraCssNames = resourceManager.getResourceNamesByType("text/css");
            List<String> extraJsNames = resourceManager.getResourceNamesByType("text/javascript");

            //Load the extra CSS and JS resources
            try
            {
                Map<String, String> extraCssContent = new HashMap<>();
                // Each resource is read fully into a string keyed by its name, and the template
                // receives the two name-to-content maps.
                for (String cssName : extraCssNames)
                {
                    BufferedResource cssContent = resourceManager.getResource(null, cssName);
                    String cssContentAsString = IOUtils.toString(cssContent.getContent());
                    extraCssContent.put(cssName, cssContentAsString);
                }

                Map<String, String> extraJsContent = new HashMap<>();
                for (String jsName : extraJsNames)
                {
                    BufferedResource jsContent = resourceManager.getResource(null, jsName);
                    String jsContentAsString = IOUtils.toString(jsContent.getContent());
                    extraJsContent.put(jsName, jsContentAsString);
                }

                props.addProperty("extra-css-files", extraCssContent);
                props.addProperty("extra-js-files", extraJsContent);
            }

            catch (IOException ex)
            {
                Log.severe(this, ex);
            }

            // Merges every property gathered above into the JSON screen template to produce the
            // final HTML.
            String html = resourceManager.getTemplateEngine().mergeTemplate("jsonScreen.vm", props);

            setHtml(html);
            // The title is the rulebase name in its unencoded form.
            setPageTitle(sessionContext.getUnencodedRulebaseName());
        }
        catch (JSONException ex)
        {
            Log.severe(this, ex);
        }
    }

    /**
     * Finishes a submit that submitAsync started. It resolves the goal from the stored state, lets
     * JSONController complete it, fires data-change and checkpoint events, stores the next goal
     * state and then re-runs init. The state must be stored before init, because init reads it to
     * pick the screen.
     */
    public void completeAsynchronousSubmit()
    {
        InterviewGoal goal =
            InterviewGoal.getGoalFromState(sessionContext.getInterviewSession(), sessionContext.getCurrentGoalState());
        InterviewScreen submittedScreen = goal.getScreen();

        InterviewGoal nextGoal = JSONController.completeAsyncSubmit(sessionContext, goal);

        appContext.fireOnDataChange(submittedScreen);
        sessionContext.markVisitedScreen(submittedScreen.getId());

        String newGoalState = nextGoal.getGoalState();
        // A checkpoint event is raised only for screens flagged to checkpoint after submit, and it
        // carries the new goal state.
        if (submittedScreen.getCheckpointAfterSubmit())
        {
            appContext.fireOnCheckpoint(newGoalState);
        }

        sessionContext.setCurrentGoalState(newGoalState);

        init();
    }

    /**
     * Entry point for the page's script. goalState arrives URL-encoded and the request is a JSON
     * string. The method always returns a JSON string, and any failure comes back as a JSON error
     * instead of an exception.
     */
    public String submit(String goalState, String strJsonRequest)
    {

        try
        {
            goalState = URLUTF8Encoder.decode(goalState);

            JSONObject jsonRequest;
            // A parse failure is rethrown as InvalidRequestError, so the client receives a request
            // error that includes the parser's message.
            try
            {
                jsonRequest = new JSONObject(new JSONTokener(strJsonRequest));
            }
            catch (Exception ex)
            {
                throw new InvalidRequestError("Data must contain valid JSON: " + ex.getMessage(), "json data", "");
            }

            if (!jsonRequest.has("operation"))
            {
                throw new InvalidRequestError("operation", "");
            }

            // The goal state is stored before dispatching, so init and completeAsynchronousSubmit
            // use this goal even if the operation later fails.
            sessionContext.setCurrentGoalState(goalState);
            InterviewGoal goal = InterviewGoal.getGoalFromState(sessionContext.getInterviewSession(), goalState);

            JSONObject result;
            String operation = jsonRequest.getString("operation");

            if (operation.equals("getScreen"))
            {
                // "includeConfiguration" is optional; when it is absent only data is written, as
                // if it were false.
                boolean writeAll = jsonRequest.has("includeConfiguration") && jsonRequest.getBoolean("includeConfiguration");
                result = JSONController.getScreenData(sessionContext, goal, writeAll, null);
                appContext.fireBeforeRenderScreen(goal.getScreen());
            }
            else if (operation.equals("submitScreen"))
            {
                // Every entity instance carrying "newAttachments" has its file URIs replaced by
                // base64 content before the controller sees the request.
                JSONArray data = jsonRequest.getJSONArray("data");
                for (int i = 0; i < data.length(); i++)
                {
                    JSONObject entityData = data.getJSONObject(i);
                    JSONArray entityInstances = entityData.getJSONArray("instances");
                    for (int j = 0; j < entityInstances.length(); j++)
                    {
                        JSONObject entityInstance = entityInstances.getJSONObject(j);
                        if (entityInstance.has("newAttachments"))
                        {
                            //Replace attachment file URIs with base64 data
                            convertAttachmentsToDataUris(entityInstance.getJSONArray("newAttachments"));
                        }
                    }
                }

                // For a SUBMIT screen there are three paths. If this screen is the interview fence
                // and a submit is already pending, the screen is returned with
                // AlreadySubmittedError and displayNextScreen false, so the client stays put. A
                // screen before the fence submits synchronously. Any other screen goes through
                // submitAsync.
                if (goal.getScreen().getScreenAction() == ScreenAction.SUBMIT)
                {
                    if (goal.getScreen().getId().equals(sessionContext.getInterviewFence())
                        && sessionContext.hasPendingSubmit())
                    {
                        TransactionResult transactionResult = new TransactionResult();
                        transactionResult.addError(new AlreadySubmittedError());
                        result = JSONController.getScreenData(sessionContext, goal, false,
                                                              transactionResult).put("displayNextScreen", false);
                    }
                    else if (JSONController.isBeforeInterviewFence(sessionContext, goal))
                    {
                        result = JSONController.submitAndNext(sessionContext, goal, jsonRequest);
                    }
                    else
                    {
                        result = JSONController.submitAsync(sessionContext, goal, jsonRequest);
                    }
                }
                else
                {
                    result = JSONController.submitAndNext(sessionContext, goal, jsonRequest);
                }

                // The controller result must carry "goalState" and "displayNextScreen"; if either
                // key is missing, the JSON getter throws and the catch below returns an error.
                String newGoalState = result.getString("goalState");
                InterviewGoal newGoal =
                    InterviewGoal.getGoalFromState(sessionContext.getInterviewSession(), newGoalState);

                boolean displayNextScreen = result.getBoolean("displayNextScreen");

                // Data-change, visit, checkpoint and render events fire only when the client will
                // actually move on to the next screen.
                if (displayNextScreen)
                {
                    InterviewScreen submittedScreen = goal.getScreen();
                    appContext.fireOnDataChange(submittedScreen);
                    sessionContext.markVisitedScreen(submittedScreen.getId());

                    if (submittedScreen.getCheckpointAfterSubmit())
                    {
                        appContext.fireOnCheckpoint(newGoalState);
                    }

                    appContext.fireBeforeRenderScreen(newGoal.getScreen());
                }

            }
            else if (operation.equals("navigate"))
            {
                // navigate accepts a nextUri only when it parses to the JSONInvestigate action,
                // names this session's rulebase and locale, and carries a target goal state as its
                // first additional parameter. Each failed check raises InvalidRequestError.
                if (!jsonRequest.has("nextUri"))
                {
                    throw new InvalidRequestError("nextUri", "<undefined>");
                }

                URI nextURI = URIUtils.parseURI(sessionContext, jsonRequest.getString("nextUri"));

                if (!nextURI.getAction().equals("JSONInvestigate"))
                {
                    throw new InvalidRequestError("next uri action", nextURI.getAction());
                }

                if (!sessionContext.getInterviewSession().getRulebase().getName().equals(nextURI.getRulebase()))
                {
                    throw new InvalidRequestError("next uri rulebase", nextURI.getRulebase());
                }

                if (!sessionContext.getInterviewSession().getLocale().equals(nextURI.getLocale()))
                {
                    throw new InvalidRequestError("next uri locale", nextURI.getLocale());
                }

                if (!nextURI.hasAdditionalParameter(0))
                {
                    throw new InvalidRequestError("next uri goalState", null);
                }

                // Unlike in submitScreen, this data array is read after validation; a missing
                // "data" key throws JSONException and is handled by the catch below.
                JSONArray data = jsonRequest.getJSONArray("data");
                for (int i = 0; i < data.length(); i++)
                {
                    JSONObject entityData = data.getJSONObject(i);
                    JSONArray entityInstances = entityData.getJSONArray("instances");
                    for (int j = 0; j < entityInstances.length(); j++)
                    {
                        JSONObject entityInstance = entityInstances.getJSONObject(j);
                        if (entityInstance.has("newAttachments"))
                        {
                            convertAttachmentsToDataUris(entityInstance.getJSONArray("newAttachments"));
                        }
                    }
                }

                InterviewGoal nextGoal =
                    InterviewGoal.getGoalFromState(sessionContext.getInterviewSession(),
                                                   nextURI.getAdditionalParameter(0));

                result = JSONController.submitAndNavigate(sessionContext, goal, nextGoal, jsonRequest);

                // The screen being left receives the data-change event and is marked visited,
                // while the render event goes to the target screen.
                appContext.fireOnDataChange(goal.getScreen());
                sessionContext.markVisitedScreen(goal.getScreen().getId());
                appContext.fireBeforeRenderScreen(nextGoal.getScreen());
            }
            else if (operation.equals("whatIf"))
            {
                result = JSONController.evaluateWhatIfData(sessionContext, goal, jsonRequest);
            }
            else if (operation.equals("restart"))
            {
                result = JSONController.restart(sessionContext);
            }
            else if (operation.equals("ping"))
            {
                // Lets the page check that the bridge responds, without touching session state.
                result = new JSONObject().put("response", "pong");
            }
            else
            {
                throw new InvalidRequestError("operation", operation);
            }

            return result.toString();
        }
        catch (Exception ex)
        {
            Log.severe(this, ex);

            JSONObject msgJSON =
                JSONConfigWriter.getMessageProps(sessionContext.getResourceManager(),
                                                 sessionContext.getInterviewSession().getLocale());
            JSONObject jsonError = JSONDataWriter.writeError(msgJSON, sessionContext.getApplicationContext(),
                                                             (ex instanceof com.oracle.determinations.interview.engine.data.error.Error ?
                                                              (com.oracle.determinations.interview.engine.data.error.Error)ex
                                                              : new GenericError(ex.getMessage())));

            return jsonError.toString();
        }
    }

    /**
     * Rewrites the attachments in place: each entry with "data" has its file URI replaced by the
     * base64 content of that file. Entries without "data" are left unchanged.
     */
    private void convertAttachmentsToDataUris(JSONArray newAttachments) throws Exception
    {
        Path attachmentsDir =
            Paths.get(FileResourceUtils.getTempSessionAttachmentsPath()).toAbsolutePath().normalize();
        for (int i = 0; i < newAttachments.length(); i++)
        {
            JSONObject attachment = newAttachments.getJSONObject(i);
            if (attachment.has("data"))
            {
                String fileUri = attachment.getString("data");
                Path path = Paths.get(new java.net.URI(fileUri)).toAbsolutePath().normalize();
                // Both paths are absolute and normalized before the prefix check. For example, a
                // URI ending in attachments/../other.jpg normalizes outside the folder, fails
                // startsWith and raises InvalidRequestError.
                if (!path.startsWith(attachmentsDir))
                {
                    throw new InvalidRequestError("attachment data", fileUri);
                }
                byte[] fileContent = Files.readAllBytes(path);
                String base64File = new String(Base64.encode(fileContent));
                attachment.put("data", base64File);
            }
        }
    }

    public String getResourceImage(String resourceURI)
    {
        String resourcePath = resourceURI.replace("file://", "");
        resourcePath = resourcePath.replace("ms-appx-web://com.oracle.determinations.mobile", "");
        URI uri = new URI(resourcePath);
        String[] additionalParams = uri.getAdditionalParams();
        String physicalPath = String.join("/", additionalParams);
        OPAExtendedProperties props =
            ResourceManager.getResourceProperties("", sessionContext.getStaticResourcesRoot(), "",
                                                  uri.getRulebase(), uri.getLocale());
        BufferedResource resource = sessionContext.getResourceManager().getResource(props, physicalPath);

        try
        {
            byte[] imageData = IOUtils.toByteArray(resource.getContent());
            if (mobile_os.equals("UWP"))
            {
                return createDataUriFromImageData(imageData, resource.getMimeType());
            }
            else
            {
                return writeImageToFile(imageData, resource.getFileName());
            }
        }
        catch (IOException ex)
        {
            Log.severe(this, ex);
            return null;
        }
    }

    //Similar to above method, only difference is attachmentURI has the id, which has to be used to get to the file.
    public String getAttachmentImage(String attachmentURI)
    {
        // The attachment id is the last path segment; for example, ".../attachment/7" gives 7. A
        // non-numeric segment throws NumberFormatException.
        String[] attachmentURITokens = attachmentURI.split("/");
        int id = Integer.valueOf(attachmentURITokens[attachmentURITokens.length - 1]);
        InterviewAttachment attachment = sessionContext.getInterviewSession().getAttachment(id);

        // On UWP the MIME type is always image/jpeg, whatever the attachment actually holds.
        if (mobile_os.equals("UWP"))
        {
            return createDataUriFromImageData(attachment.getContent(), "image/jpeg");
        }
        else
        {
            return writeImageToFile(attachment.getContent(), attachment.getFileName());
        }
    }

    /**
     * Builds an inline URI of the form "data:image/png;base64,<encoded bytes>".
     */
    private String createDataUriFromImageData(byte[] imageData, String mimeType)
    {
        String base64Image = Base64.encodeToString(imageData);
        return "data:" + mimeType + ";base64," + base64Image;
    }

    /**
     * Prepares a photo from the camera. It normalizes the URI, measures the original file, copies
     * it into the attachments folder and returns {size, copy URI}, plus a JPEG data URI on UWP.
     * The size and the UWP bytes come from the original file, not from the copy.
     */
    public Object[] processCapturedImage(String fileUri) throws Exception
    {
        //Map ms-appdata:///local URIs onto the application directory.
        if (fileUri.startsWith("ms-appdata:///local"))
        {
            File capturedImageFile =
                new File(fileUri.replace("ms-appdata:///local",
                                         AdfmfJavaUtilities.getDirectoryPathRoot(3)));
            fileUri = capturedImageFile.toURI().toString();
        }
        else if (fileUri.contains("?"))
        {
            fileUri = fileUri.split("\\?")[0];
        }
        //Copy the captured image into the temporary session attachments folder.

        byte[] fileBytes;
        long fileSize = getFileSize(fileUri); //Internally converts fileURI to File

        String copyFileUri = copyCapturedImage(fileUri);

        if (mobile_os.equals("UWP"))
        {
            fileBytes = FileUtils.readFileToByteArray(new File(new java.net.URI(fileUri)));
            String dataUri = createDataUriFromImageData(fileBytes, "image/jpeg");
            return new Object[] { fileSize, copyFileUri, dataUri };
        }
        else
        {
            return new Object[] { fileSize, copyFileUri };
        }
    }

    private long getFileSize(String fileUri) throws Exception
    {
        // File.length returns 0 when the file does not exist, so a missing capture reports size 0
        // here instead of failing.
        File file = new File(new java.net.URI(fileUri));
        return file.length();
    }

    /**
     * Writes the bytes under the given file name in the session attachments folder, overwriting
     * any file with the same name. It returns the file URI, or null after logging a failure.
     */
    private String writeImageToFile(byte[] imageData, String fileName)
    {
        // write the bytes in file

        String unsubmittedAttachmentsPath = FileResourceUtils.getTempSessionAttachmentsPath();
        File unsubmittedAttachmentsDir = new File(unsubmittedAttachmentsPath);
        if (!unsubmittedAttachmentsDir.exists())
        {
            unsubmittedAttachmentsDir.mkdir();
        }

        try
        {
            File destFile = new File(unsubmittedAttachmentsDir, fileName);
            FileUtils.writeByteArrayToFile(destFile, imageData);
            return destFile.toURI().toString();
        }
        catch (Exception ex)
        {
            Log.severe(this, ex);
            return null;
        }
    }

    /**
     * Fires a "html" property change so that bound UI components reload the page.
     */
    public void setHtml(String html)
    {
        String oldHtml = this.html;
        this.html = html;
        propertyChangeSupport.firePropertyChange("html", oldHtml, html);
    }

    public String getHtml()
    {
        return html;
    }

    public void setPageTitle(String pageTitle)
    {
        String oldPageTitle = this.pageTitle;
        this.pageTitle = pageTitle;
        propertyChangeSupport.firePropertyChange("pageTitle", oldPageTitle, pageTitle);
    }

    public String getPageTitle()
    {
        return pageTitle;
    }

    /**
     * Asks the page's JavaScript function getUnsubmittedScreenData for a JSON object holding
     * "goalState" and "postData", then runs those through submit as if the page had posted them.
     */
    public void submitCurrentScreen()
    {
        AdfmfJavaUtilities.getFeatureContext();
        String jsonGoalStateAndPostData =
            (String)AdfmfContainerUtilities.invokeContainerJavaScriptFunction(FeatureContext.getCurrentFeatureId(),
                                                                              "getUnsubmittedScreenData", new Object[] { });
        try
        {
            JSONObject goalStateAndPostData = new JSONObject(jsonGoalStateAndPostData);
            String goalState = goalStateAndPostData.getString("goalState");
            JSONObject postData = goalStateAndPostData.getJSONObject("postData");
            submit(goalState, postData.toString());
        }
        catch (JSONException ex)
        {
            Log.severe(this, ex);
        }
    }

    /**
     * Passes the exit URL on to the application context's exit listeners.
     */
    public void handleExit(String url)
    {
        appContext.fireOnExit(url);
    }


    /**
     * Copies the captured file, read through its URL, to a new UUID-based name, so repeated
     * captures never collide. It returns the copy's file URI, or null after logging a failure.
     */
    private String copyCapturedImage(String fileURI)
    {
        String unsubmittedAttachmentsPath = FileResourceUtils.getTempSessionAttachmentsPath();
        File unsubmittedAttachmentsDir = new File(unsubmittedAttachmentsPath);
        if (!unsubmittedAttachmentsDir.exists())
        {
            unsubmittedAttachmentsDir.mkdir();
        }

        try
        {
            File destFile = new File(unsubmittedAttachmentsDir, TEMP_FILENAME_PREFIX + "_" +
                                     UUID.randomUUID().toString() + ".jpg");
            FileUtils.copyURLToFile(new java.net.URI(fileURI).toURL(), destFile);
            return destFile.toURI().toString();
        }
        catch (Exception ex)
        {
            Log.severe(this, ex);
            return null;
        }
    }

    /**
     * Transient, so listeners are excluded from serialization; it carries the html and pageTitle
     * change events.
     */
    protected transient PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

    public void addPropertyChangeListener(PropertyChangeListener l)
    {
        propertyChangeSupport.addPropertyChangeListener(l);
    }

    public void removePropertyChangeListener(PropertyChangeListener l)
    {
        propertyChangeSupport.removePropertyChangeListener(l);
    }

}
