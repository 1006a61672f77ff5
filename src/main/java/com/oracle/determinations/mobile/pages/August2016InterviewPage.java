package com.oracle.determinations.mobile.pages;

import com.oracle.determinations.interview.engine.InterviewGoal;
import com.oracle.determinations.interview.engine.screens.AttachmentInterviewControl;
import com.oracle.determinations.interview.engine.screens.ExplanationInterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewControlContainer;
import com.oracle.determinations.interview.engine.screens.InterviewScreen;
import com.oracle.determinations.interview.engine.screens.ScreenAction;
import com.oracle.determinations.interview.util.EventUtils;
import com.oracle.determinations.interview.web.common.controller.ScreenController;
import com.oracle.determinations.interview.web.common.controller.SubmitDataCache;
import com.oracle.determinations.interview.web.common.datamodel.screen.SubmitScreenResults;
import com.oracle.determinations.interview.web.common.datamodel.screen.controls.AttachmentControl;
import com.oracle.determinations.interview.web.common.datamodel.screen.controls.WebInterviewFileUpload;
import com.oracle.determinations.interview.web.common.eventmodel.events.OnApplyTemplatesEvent;
import com.oracle.determinations.interview.web.common.templatingengine.TemplatingEngine;
import com.oracle.determinations.interview.web.common.util.EncodingUtils;
import com.oracle.determinations.interview.web.v2_0.controller.JSONController;
import com.oracle.determinations.interview.web.v2_0.controller.responses.DisplayScreenResponse;
import com.oracle.determinations.interview.web.v2_0.util.URI;
import com.oracle.determinations.mobile.platform.app.MobileApplicationContext;
import com.oracle.determinations.mobile.platform.controller.local.August2016MobileSessionContext;
import com.oracle.determinations.mobile.platform.net.MobileURI;
import com.oracle.determinations.mobile.platform.util.FileResourceUtils;
import com.oracle.determinations.mobile.platform.util.Html5DateFormatter;
import com.oracle.determinations.mobile.platform.util.ImageControlFormatter;
import com.oracle.determinations.mobile.platform.util.Log;
import com.oracle.determinations.util.Base64;
import com.oracle.determinations.util.OPAExtendedProperties;
import com.w3c.encoding.URLUTF8Encoder;

import java.io.File;
import java.io.Serializable;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.UUID;

import oracle.adf.model.datacontrols.device.DeviceManagerFactory;
import oracle.adfmf.framework.FeatureContext;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.framework.exception.AdfException;
import oracle.adfmf.java.beans.PropertyChangeListener;
import oracle.adfmf.java.beans.PropertyChangeSupport;
import oracle.adfmf.json.JSONArray;
import oracle.adfmf.json.JSONObject;
import oracle.adfmf.util.BundleFactory;
import oracle.adfmf.util.Utility;

import org.apache.commons.io.FileUtils;

/**
 * This Controller works with the August 2016 templating engine and is used for
 * rulebases that use that templating engine.
 */
public class August2016InterviewPage implements Serializable
{
  @SuppressWarnings("compatibility:5270155804821876716")
  private static final long serialVersionUID = 1L;
  private static final String RULEBASE_STATIC_RESOURCES_KEY = "rulebase-static-resources-root";
  private static final String ATTACHMENTS_PATH_KEY = "attachments-path";

  private static final String ALLOW_RULEBASE_STYLE_KEY = "allow-rulebase-style";
  private static final String HTML5_DATE_FORMATTER_KEY = "html5-date-formatter";
  private static final String IMAGE_CONTROL_FORMATTER_KEY = "image-control-formatter";

  private static final String PHOTO_FILENAME_PREFIX = "PHOTO";
  public static final String SIGNATURE_FILENAME_PREFIX = "SIGNATURE";

  private MobileApplicationContext appContext;
  private August2016MobileSessionContext sessionContext;

  private String pageTitle;
  private String staticHtml;
  private String html;
  private String unknownErrorMessage;
  private static Map<String, byte[]> unsubmittedSignatures = new HashMap<String, byte[]>();

  public August2016InterviewPage()
  {
    appContext = MobileApplicationContext.INSTANCE;
  }

  /**
   * This is where any initial processing should occur for the interview. In a
   * web site (or mobile webapp) this point of logic would be in a servlet, so
   * the first place hit upon a requests initialization.
   */
  public void init()
  {
    sessionContext = (August2016MobileSessionContext) MobileApplicationContext.INSTANCE.getSessionContext();
    if (sessionContext.getLoadedUnsubmittedImageMetadata() == null || sessionContext.getLoadedUnsubmittedImageMetadata().isEmpty())
    {
      clearUnsubmittedSignatures();
    }
    resetPageTitle();

    // Retrieve current goal from the session.
    InterviewGoal goal;
    if (sessionContext.getCurrentGoalState() == null)
    {
      goal = sessionContext.getInterviewSession().getDefaultGoal();
      sessionContext.setCurrentGoalState(goal.getGoalState());
    }
    else
    {
      goal = InterviewGoal.getGoalFromState(sessionContext.getInterviewSession(), sessionContext.getCurrentGoalState());
    }
    InterviewScreen currentScreen = goal.getScreen();
    String screenId = currentScreen.getId();
    String goalState = goal.getGoalState();

    URI uri = new MobileURI(sessionContext.getInterviewSession(), goalState, screenId);
    try
    {
      ResourceBundle bundle = BundleFactory.getBundle("com.oracle.determinations.mobile.OPAMobileBundle");
      unknownErrorMessage = Utility.getResourceString(bundle, "UnknownErrorMessage", null);
    }
    catch (NullPointerException e)
    {
      unknownErrorMessage = "An unexpected error has occurred. Please contact Oracle Support: https://support.oracle.com";
    }

    // Get static html
    OPAExtendedProperties staticProps = new OPAExtendedProperties();
    staticProps.combine(sessionContext.getResourceManager().getConfiguration("appearance"));
    staticProps.combine(sessionContext.getResourceManager().getMessageService(sessionContext.getInterviewSession().getLocale()).getAllMessageProperties());
    staticProps.addProperty(RULEBASE_STATIC_RESOURCES_KEY, sessionContext.getRulebaseStaticResourcesPath());
    staticProps.addProperty(ALLOW_RULEBASE_STYLE_KEY, true);
    staticProps.addProperty("static-resources-root", sessionContext.getStaticResourcesRoot());
    staticProps.addProperty("resources-root", sessionContext.getResourcesURI());
    staticProps.addProperty("screen-content-template", "error-content.vm");
    staticProps.addProperty("encoder", new EncodingUtils());
    TemplatingEngine engine = sessionContext.getResourceManager().getTemplateEngine();
    OnApplyTemplatesEvent preRenderScreenEvent = new OnApplyTemplatesEvent(staticProps, "staticContent.vm");
    EventUtils.fireEvent(sessionContext, preRenderScreenEvent);
    String staticHtml = engine.mergeTemplate(preRenderScreenEvent.getTemplatePath(), preRenderScreenEvent.getTemplateContext());
    setStaticHtml(staticHtml);

    OPAExtendedProperties props = new OPAExtendedProperties();
    props.addProperty(RULEBASE_STATIC_RESOURCES_KEY, sessionContext.getRulebaseStaticResourcesPath());
    props.addProperty(ATTACHMENTS_PATH_KEY, sessionContext.getAttachmentsPath());

    // The Html5DateFormatter provides support for the common native date pickers.
    // Beware that in most cases you'll also need to access the time information or
    // transform the date to machine readable values. These will require additional
    // functions which can be added here or in extensions.
    props.addProperty(HTML5_DATE_FORMATTER_KEY, Html5DateFormatter.getInstance());

    // This object contains a tool that can provide the MIME type for image files.
    props.addProperty(IMAGE_CONTROL_FORMATTER_KEY, new ImageControlFormatter(sessionContext.getResourceManager()));
    try
    {
      Map loadedSessionUnsubmittedScreenValues = sessionContext.getLoadedSessionUnsubmittedScreenValues();
      Map loadedUnsubmittedImageMetadata = sessionContext.getLoadedUnsubmittedImageMetadata();
      appContext.fireBeforeRenderScreen(currentScreen);
      DisplayScreenResponse response;
      if ((loadedSessionUnsubmittedScreenValues == null || loadedSessionUnsubmittedScreenValues.isEmpty())
        && (loadedUnsubmittedImageMetadata == null || loadedUnsubmittedImageMetadata.isEmpty()))
      {
        response = (DisplayScreenResponse) ScreenController.renderScreen(screenId, goalState, sessionContext, uri, null, props);
      }
      else
      {
        Map loadedUnsubmittedUploads = processLoadedUnsubmittedImageMetadata(loadedUnsubmittedImageMetadata);
        SubmitDataCache data = new SubmitDataCache(Collections.EMPTY_LIST, Collections.EMPTY_LIST, 
                                                    loadedSessionUnsubmittedScreenValues, 
                                                    loadedUnsubmittedUploads, 
                                                    screenId);
        response = (DisplayScreenResponse) ScreenController.renderScreen(screenId, goalState, sessionContext, uri, data, props);
        sessionContext.setTempSubmitData(data);
      }
      setHtml(response.getContent());
    }
    catch (Exception e)
    {
      Log.severe(this, e);
      throw new AdfException(unknownErrorMessage, "ERROR");
    }
  }

  private Map processLoadedUnsubmittedImageMetadata(Map loadedUnsubmittedImageMetadata)
  {
    try
    {
      Map retMap = new HashMap();
      if (loadedUnsubmittedImageMetadata == null)
      {
        return retMap;
      }
      for (Object objControlId : loadedUnsubmittedImageMetadata.keySet())
      {
        String controlId = (String) objControlId;
        List<String> filePaths = (List<String>) loadedUnsubmittedImageMetadata.get(controlId);
        List<WebInterviewFileUpload> uploads = new ArrayList<WebInterviewFileUpload>();
        for (String filePath : filePaths)
        {
          File file = new File(filePath);
          String fileName = file.getName();
          byte[] uploadedFileData;
          if (fileName.startsWith("SIGNATURE"))
          {
            // Signatures are created from a canvas control - they are not RFC 1867 
            // standard images, so here we need to pull the signature from the map 
            // of unsubmitted signatures (those signatures are stored as a map of 
            // byte[] keyed by the signature id). The file name is also taken 
            // from the key. 
            String signatureId = fileName.replace(".png", "");
            uploadedFileData = unsubmittedSignatures.get(signatureId);
          }
          else
          {
            uploadedFileData = FileUtils.readFileToByteArray(file);
          }
          WebInterviewFileUpload upload = new WebInterviewFileUpload(fileName, uploadedFileData, controlId + "_" + UUID.randomUUID().toString());
          uploads.add(upload);
        }
        retMap.put(controlId, uploads);
      }
      return retMap;
    }
    catch (Exception ex)
    {
      Log.severe(this, ex);
      return null;
    }    
  }

  public void post(String uriString, HashMap parameterMap, HashMap uploadMap)
  {
    Log.info(this, "Processing POST request");
    URI requestURI = new MobileURI(uriString);
    Map decodedParameterMap = decodeParameterMap(parameterMap);
    try
    {
      String response = submit(requestURI, decodedParameterMap, uploadMap);
      setHtml(response);
    }
    catch (Throwable e)
    {
      Log.severe(this, e);
      throw new AdfException(unknownErrorMessage, "ERROR");
    }
  }

  /**
   * Process Upload Map – Takes the upload map returned by the client and reads
   * files into memory (storing them as byte arrays keyed by control ID)
   * to send to the server.
   * @param uploadMap
   * @param screenId
   * @return Upload map with keys in the map being new attachments/pictures
   */
  private Map<String, List<WebInterviewFileUpload>> processUploadMap(Map uploadMap, String screenId)
  {
    Map<String, List<WebInterviewFileUpload>> processedUploadMap = new HashMap<String, List<WebInterviewFileUpload>>();
    if (!uploadMap.isEmpty())
    {
      try
      {
        for (Object objAttachmentControlId : uploadMap.keySet())
        {
          String encodedAttachmentControlId = (String) objAttachmentControlId;
          String decodedAttachmentControlId = URLUTF8Encoder.decode((String) objAttachmentControlId);
          List<String> fileURIs = new ArrayList<String>();
          JSONArray jsonFileURIs = (JSONArray) uploadMap.get(encodedAttachmentControlId);
          for (int i = 0; i < jsonFileURIs.length(); i++)
            fileURIs.add(jsonFileURIs.getString(i));
              
          for (String fileURI : fileURIs)
          {
            byte[] uploadedFileData;
            if (fileURI.startsWith("SIGNATURE"))
            {
              // Signatures are created from a canvas control - they are not RFC 1867 
              // standard images, so here we need to pull the signature from the map 
              // of unsubmitted signatures (those signatures are stored as a map of 
              // byte[] keyed by the signature id). The file name is also taken 
              // from the key. 
              String signatureId = URLUTF8Encoder.decode(fileURI);
              if (unsubmittedSignatures.containsKey(signatureId))
              {
                uploadedFileData = unsubmittedSignatures.get(signatureId);
                String fileName = fileURI + ".png";
                WebInterviewFileUpload fileUpload = new WebInterviewFileUpload(fileName, uploadedFileData, encodedAttachmentControlId + "_" + UUID.randomUUID().toString());
                List<WebInterviewFileUpload> uploadsForSignatureControl = new ArrayList<WebInterviewFileUpload>();
                uploadsForSignatureControl.add(fileUpload);
                processedUploadMap.put(decodedAttachmentControlId, uploadsForSignatureControl);
              }
              else
              {
                throw new AdfException("Could not find unsubmitted signature file " + fileURI, "ERROR");
              }
            }
            else
            {              
              File file = new File(new java.net.URI(fileURI));
              uploadedFileData = FileUtils.readFileToByteArray(file);
              String fileName = file.getName();
              
              WebInterviewFileUpload fileUpload = new WebInterviewFileUpload(fileName, uploadedFileData, encodedAttachmentControlId + "_" + UUID.randomUUID().toString());
          
              if (processedUploadMap.containsKey(decodedAttachmentControlId))
              {
                // We've already seen an attachment for this control - append new file.
                List<WebInterviewFileUpload> uploadsForAttachmentControl = processedUploadMap.get(decodedAttachmentControlId);
                uploadsForAttachmentControl.add(fileUpload);
              }
              else
              {
                List<WebInterviewFileUpload> uploadsForAttachmentControl = new ArrayList<WebInterviewFileUpload>();
                uploadsForAttachmentControl.add(fileUpload);
                processedUploadMap.put(decodedAttachmentControlId, uploadsForAttachmentControl);
              }
            }
          }
        }
      }
      catch (Exception ex)
      {
        Log.severe(this, ex);
        throw new AdfException(unknownErrorMessage, "ERROR");
      }
    }
    // If the session holds temp submit data for this screen, a previous submission failed
    // validation. The files uploaded then are put in front of the newly uploaded ones so the
    // Interview knows about them when the screen is redrawn.
    if (sessionContext.getTempSubmitData() != null && sessionContext.getTempSubmitData().getScreenId().equals(screenId))
    {
      for (Object obj : sessionContext.getTempSubmitData().getNewAttachments().entrySet())
      {
        Map.Entry entry = (Map.Entry) obj;
        List attachments = processedUploadMap.get(entry.getKey());
        if (attachments == null)
        {
          processedUploadMap.put((String) entry.getKey(), (List) entry.getValue());
        }
        else
        {
          List alreadyAttachedFiles = (List) entry.getValue();
          attachments.addAll(0, alreadyAttachedFiles);
        }
      }     
    }
   
    sessionContext.setTempSubmitData(null);
    
    return processedUploadMap;
  }

  public void get(String uriString)
  {
    Log.info(this, "Processing GET request");
    URI requestURI = new MobileURI(uriString);
    try
    {
      String response = getResource(requestURI);
      setHtml(response);
    }
    catch (Throwable e)
    {
      Log.severe(this, e);
      throw new AdfException(unknownErrorMessage, "ERROR");
    }
  }

  public Map decodeParameterMap(Map encodedMap)
  {
    Map parameters = new HashMap();
    Iterator itr = encodedMap.keySet().iterator();
    while (itr.hasNext())
    {
      Object key = itr.next();
      String value = (String) encodedMap.get(key);
      String decodedKey = URLUTF8Encoder.decode((String) key);
      parameters.put(decodedKey, value);
    }
    return parameters;
  }

  private String getResource(URI requestURI)
  {
    String goalState = requestURI.getAdditionalParameter(0);
    InterviewGoal goal = InterviewGoal.getGoalFromState(sessionContext.getInterviewSession(), goalState);
    sessionContext.setCurrentGoalState(goal.getGoalState());
    String screenId = requestURI.getAdditionalParameter(1);

    OPAExtendedProperties props = new OPAExtendedProperties();
    props.addProperty("goal-state", EncodingUtils.htmlEncode(goal.getGoalState()));
    props.addProperty(RULEBASE_STATIC_RESOURCES_KEY, sessionContext.getRulebaseStaticResourcesPath());
    props.addProperty(ATTACHMENTS_PATH_KEY, sessionContext.getAttachmentsPath());
    props.addProperty(HTML5_DATE_FORMATTER_KEY, Html5DateFormatter.getInstance());
    props.addProperty(IMAGE_CONTROL_FORMATTER_KEY, new ImageControlFormatter(sessionContext.getResourceManager()));
    InterviewScreen screen = sessionContext.getInterviewSession().getScreenService().getScreen(screenId);
    appContext.fireBeforeRenderScreen(screen);
    DisplayScreenResponse response = (DisplayScreenResponse) ScreenController.renderScreen(screenId, goalState, sessionContext, requestURI, null, props);
    return response.getContent();
  }

  private String submit(URI requestURI, Map parameterMap, Map uploadMap)
  {
    String goalState = requestURI.getAdditionalParameter(0);
    String screenId = requestURI.getAdditionalParameter(1);

    InterviewGoal goal = InterviewGoal.getGoalFromState(sessionContext.getInterviewSession(), goalState);
    InterviewScreen submittedScreen = sessionContext.getInterviewSession().getScreenService().getScreen(screenId);
    Map<String, List<WebInterviewFileUpload>> processedUploads = processUploadMap(uploadMap, screenId);
    
    SubmitScreenResults submitScreenResults;
    if (submittedScreen.getScreenAction() == ScreenAction.SUBMIT)
    {
      if (!JSONController.isBeforeInterviewFence(sessionContext, goal))
      {
        if (ScreenController.submitScreen(screenId, goalState, parameterMap, processedUploads, sessionContext).isDisplayNextScreen())
          sessionContext.doConnectorSubmit(submittedScreen);
        submitScreenResults = new SubmitScreenResults(submittedScreen, false, goal, Collections.EMPTY_LIST, Collections.EMPTY_LIST);
      }
      else
      {
        submitScreenResults = ScreenController.submitScreen(screenId, goalState, parameterMap, processedUploads, sessionContext);
      }
    }
    else
    {
      submitScreenResults = ScreenController.submitScreen(screenId, goalState, parameterMap, processedUploads, sessionContext);
    }
    
    InterviewScreen nextScreen;
    URI uri;
    String nextScreenId;
    SubmitDataCache data;
    
    if (submitScreenResults.isDisplayNextScreen())
    {
      appContext.fireOnDataChange(submittedScreen);
      sessionContext.markVisitedScreen(screenId);
      InterviewGoal next = sessionContext.getInterviewSession().next(submitScreenResults.getScreenGoal());
      nextScreen = next.getScreen();
      if (submittedScreen.getCheckpointAfterSubmit())
      {
        appContext.fireOnCheckpoint(next.getGoalState());
      }
      if (next.isKnown() || nextScreen.getScreenAction() == ScreenAction.STOP)
      {
        sessionContext.markVisitedScreen(nextScreen.getId());
      }
      uri = new MobileURI(sessionContext.getInterviewSession(), next.getGoalState(), nextScreen.getId());
      nextScreenId = nextScreen.getId();
      data = null;
      unsubmittedSignatures.clear();
      sessionContext.setCurrentGoalState(next.getGoalState());
      goalState = next.getGoalState();
    }
    else
    {
      // Retain user entered information
      uri = requestURI;
      nextScreenId = screenId;

      // If we have failed validation, we should keep track of any newly uploaded files so they 
      // can be re-added and displayed to the user when the screen is redrawn.
      nextScreen = sessionContext.getInterviewSession().getScreenService().getScreen(screenId);
      HashMap uploadCache = new HashMap();

      if (processedUploads.size() > 0)
      {

        ArrayList ctrls = new ArrayList();
        findAttachmentCtrl(submitScreenResults.getSubmittedScreen(), ctrls);

        for (Object obj : ctrls)
        {
          AttachmentInterviewControl ctrl = (AttachmentInterviewControl) obj;
          HashSet deleteIds = new HashSet();
          ArrayList newFiles = new ArrayList();

          AttachmentControl.getAttachmentUpdates(ctrl, parameterMap, processedUploads, newFiles, deleteIds);
  
          if (newFiles.size() > 0)
          {
            uploadCache.put(ctrl.getId(), newFiles);
          }
        }
      }

      data = new SubmitDataCache(submitScreenResults.getErrors(), submitScreenResults.getWarnings(), parameterMap, uploadCache, nextScreenId);
      sessionContext.setTempSubmitData(data);
    }

    OPAExtendedProperties props = new OPAExtendedProperties();
    props.addProperty(RULEBASE_STATIC_RESOURCES_KEY, sessionContext.getRulebaseStaticResourcesPath());
    props.addProperty(ATTACHMENTS_PATH_KEY, sessionContext.getAttachmentsPath());
    props.addProperty(HTML5_DATE_FORMATTER_KEY, Html5DateFormatter.getInstance());
    props.addProperty(IMAGE_CONTROL_FORMATTER_KEY, new ImageControlFormatter(sessionContext.getResourceManager()));
    appContext.fireBeforeRenderScreen(nextScreen);
    DisplayScreenResponse response = (DisplayScreenResponse) ScreenController.renderScreen(nextScreenId, goalState, sessionContext, uri, data, props);
    return response.getContent();
  }

  /**
   * Complete the submit process for an async submit.
   */
  public void completeAsynchronousSubmit()
  {
    InterviewGoal goal = InterviewGoal.getGoalFromState(sessionContext.getInterviewSession(), sessionContext.getCurrentGoalState());
    InterviewScreen submittedScreen = goal.getScreen();

    appContext.fireOnDataChange(submittedScreen);
    sessionContext.markVisitedScreen(submittedScreen.getId());
    InterviewGoal next = sessionContext.getInterviewSession().next(goal);
    InterviewScreen nextScreen = next.getScreen();
    if (submittedScreen.getCheckpointAfterSubmit())
    {
      appContext.fireOnCheckpoint(next.getGoalState());
    }
    if (next.isKnown() || nextScreen.getScreenAction() == ScreenAction.STOP)
    {
      sessionContext.markVisitedScreen(nextScreen.getId());
    }
    unsubmittedSignatures.clear();
    sessionContext.setCurrentGoalState(next.getGoalState());
    init();
  }

  private void findAttachmentCtrl(InterviewControlContainer container, List attachCtrls)
  {
    for (Object ctrl : container.getControls())
    {
      if (ctrl instanceof AttachmentInterviewControl)
      {
        attachCtrls.add(ctrl);
      }
      else if (ctrl instanceof InterviewControlContainer)
      {
        if (!(ctrl instanceof ExplanationInterviewControl))
        {
          findAttachmentCtrl((InterviewControlContainer) ctrl, attachCtrls);
        }
      }
    }
  }

    /**
     * Set the static portion of the html string.
     * @param staticHtml
     */
    public void setStaticHtml(String staticHtml)
    {
        this.staticHtml = staticHtml;
        propertyChangeSupport.firePropertyChange("staticHtml", null, staticHtml);
    }

    /**
     * Gets the static portion of the html string.
     * @return html
     */
    public String getStaticHtml()
    {
        return staticHtml;
    }

    /**
     * Set the dynamic portion of the html string.
     * @param html
     */
    public void setHtml(String html)
    {
        this.html = html;
        propertyChangeSupport.firePropertyChange("html", null, html);
    }

    /**
     * Gets the dynamic portion of the html string.
     * @return html
     */
    public String getHtml()
    {
        return html;
    }

  /**
   * Resets the page title to the rulebase name.
   */
  public void resetPageTitle()
  {
    String pageTitle = sessionContext.getUnencodedRulebaseName();
    setPageTitle(pageTitle);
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
    

// Standard code for PropertyChangeListener support    
    protected transient PropertyChangeSupport propertyChangeSupport =
        new PropertyChangeSupport(this);

    /**
     * Add a {@link PropertyChangeListener}.
     *
     * @param l Listener to be added.
     */
    public void addPropertyChangeListener(PropertyChangeListener l) {
        propertyChangeSupport.addPropertyChangeListener(l);
    }

    /**
     * Remove a {@link PropertyChangeListener}.
     *
     * @param l Listener to be removed.
     */
    public void removePropertyChangeListener(PropertyChangeListener l) {
        propertyChangeSupport.removePropertyChangeListener(l);
    }


  /**
   * Adds a new entity instance to a multivalue entity instance control.
   *
   * @param uriString the URI string of the screen that we are adding the entity instance from
   * @param containmentRelCtrlId the ID of the multivalue entity instance control
   * @param parameterMap the map of form elements on this screen with user entered values
   * @param uploadMap the map of files uploaded on this screen
   */
  public void addEntityInstance(String uriString, String containmentRelCtrlId, HashMap parameterMap, HashMap uploadMap)
  {
    Log.info(this, "Adding entity instance");
    URI requestURI = new MobileURI(uriString);
    String decodedContainmentRelCtrlId = URLUTF8Encoder.decode(containmentRelCtrlId);
    Map decodedParameterMap = decodeParameterMap(parameterMap);
    String screenId = requestURI.getAdditionalParameter(1);
    String goalState = requestURI.getAdditionalParameter(0);
    Map<String, List<WebInterviewFileUpload>> processedUploads = processUploadMap(uploadMap, screenId);
    String[] parameterKeyValueToAdd = ScreenController.addEntityInstance(screenId, decodedContainmentRelCtrlId, decodedParameterMap, sessionContext);
    decodedParameterMap.put(parameterKeyValueToAdd[0], parameterKeyValueToAdd[1]);

    // Get the modified screen
    OPAExtendedProperties props = new OPAExtendedProperties();
    props.addProperty(RULEBASE_STATIC_RESOURCES_KEY, sessionContext.getRulebaseStaticResourcesPath());
    props.addProperty(ATTACHMENTS_PATH_KEY, sessionContext.getAttachmentsPath());
    props.addProperty(HTML5_DATE_FORMATTER_KEY, Html5DateFormatter.getInstance());
    SubmitDataCache data = new SubmitDataCache(Collections.EMPTY_LIST, Collections.EMPTY_LIST, decodedParameterMap, processedUploads, screenId);
    sessionContext.setTempSubmitData(data);
    DisplayScreenResponse response = (DisplayScreenResponse) ScreenController.renderScreen(screenId, goalState, sessionContext, requestURI, data, props);
    // Set the html string with the resulting values from the interview
    setHtml(response.getContent());
  }

  /**
   * Deletes the specified entity instance from a multivalue instance control
   *
   * @param uriString the URI string of the screen that we are deleting the entity instance from
   * @param entityInstCtrlId the ID of the entity instance being deleted
   * @param parameterMap the map of form elements on this screen with user entered values
   * @param uploadMap the map of files uploaded on this screen
   */
  public void deleteEntityInstance(String uriString, String entityInstCtrlId, HashMap parameterMap, HashMap uploadMap)
  {
    Log.info(this, "Deleting entity instance");
    URI requestURI = new MobileURI(uriString);
    String decodedEntityInstCtrlId = URLUTF8Encoder.decode(entityInstCtrlId);
    Map decodedParameterMap = decodeParameterMap(parameterMap);
    String screenId = requestURI.getAdditionalParameter(1);
    String goalState = requestURI.getAdditionalParameter(0);
    Map<String, List<WebInterviewFileUpload>> processedUploads = processUploadMap(uploadMap, screenId);
    String parameterKeyToDelete = ScreenController.deleteEntityInstance(screenId, decodedEntityInstCtrlId, decodedParameterMap, sessionContext);
    decodedParameterMap.remove(parameterKeyToDelete);

    OPAExtendedProperties props = new OPAExtendedProperties();
    props.addProperty(RULEBASE_STATIC_RESOURCES_KEY, sessionContext.getRulebaseStaticResourcesPath());
    props.addProperty(ATTACHMENTS_PATH_KEY, sessionContext.getAttachmentsPath());
    props.addProperty(HTML5_DATE_FORMATTER_KEY, Html5DateFormatter.getInstance());
    SubmitDataCache data = new SubmitDataCache(Collections.EMPTY_LIST, Collections.EMPTY_LIST, decodedParameterMap, processedUploads, screenId);
    sessionContext.setTempSubmitData(data);
    DisplayScreenResponse response = (DisplayScreenResponse) ScreenController.renderScreen(screenId, goalState, sessionContext, requestURI, data, props);
    setHtml(response.getContent());
  }

  /**
   * Returns the classes needed to render the interview area css components, including the startup class.
   * 
   * @return the styles for the interview wrapper
   */
  public String getInterviewWrapperStyles()
  {
    // Screens wider than 480 start with the sidebar open.
    if (DeviceManagerFactory.getDeviceManager().getScreenWidth() > 480)
    {
      return "interviewWrapper sidebarOpen startup";
    }
    else
    {
      return "interviewWrapper startup";
    }
  }
    
  /**
   * Copies the image captured using the device camera to the temporary session attachments directory
   * and returns the URI of the copy, or null if copying failed.
   */
  public String copyCapturedImage(String fileURI)
  {
    String unsubmittedAttachmentsPath = FileResourceUtils.getTempSessionAttachmentsPath();
    File unsubmittedAttachmentsDir = new File(unsubmittedAttachmentsPath);
    if (!unsubmittedAttachmentsDir.exists())
    {
      unsubmittedAttachmentsDir.mkdir();
    }

    try
    {

      File destFile = new File(unsubmittedAttachmentsDir, PHOTO_FILENAME_PREFIX + "_" + UUID.randomUUID().toString() + ".jpg");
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
   * Gets the values of user entered form values from the visible screen in a JSON string.
   *
   * The values are read by the JS function getEnteredFormValues(), which selects all inputs
   * from the form and gets their value.
   *
   * @return json string containing information about unsubmitted form values.  
   */
  public String getUnsubmittedScreenValuesAsJSON() throws Exception
  {
    AdfmfJavaUtilities.getFeatureContext(); 
    String featureId = FeatureContext.getCurrentFeatureId();
    // getEnteredFormValues is a JS function of the interview page
    return URLDecoder.decode((String) AdfmfContainerUtilities.invokeContainerJavaScriptFunction(featureId, "getEnteredFormValues",
      new Object[] {}), "UTF-8");
  }
  
  /**
   * Gets the unsubmitted images captured using the device camera or by uploading. 
   *
   * We are using JS to accomplish this because some information is only available in the client 
   * (uploaded image thumbnails live in the DOM).
   *
   * @return json string of unsubmitted images  
   */
  public String getUnsubmittedImageAttachmentsAsJSON() throws Exception
  {
    AdfmfJavaUtilities.getFeatureContext(); 
    String featureId = FeatureContext.getCurrentFeatureId();
    // getNewImageAttachmentsSerialized is a JS function of the interview page
    String jsonStringNewImageAttachments = URLDecoder.decode((String) AdfmfContainerUtilities.invokeContainerJavaScriptFunction(featureId, "getNewImageAttachmentsSerialized", new Object[] {}), "UTF-8");
    JSONObject jsonObjectUnsubmittedImageAttachments = new JSONObject(jsonStringNewImageAttachments);

    // In the event of a validation failure on the screen, the uploads are cached on the Java
    // side of the application and should be appended to the JSON representation of the 
    // unsubmitted image attachments returned from the client.
    SubmitDataCache tempSubmitData = sessionContext.getTempSubmitData();
    if (tempSubmitData != null)
    {
      for (Object obj : sessionContext.getTempSubmitData().getNewAttachments().entrySet())
      {
        Map.Entry entry = (Map.Entry) obj;
        if (jsonObjectUnsubmittedImageAttachments.has(String.valueOf(entry.getKey())))
        {
          JSONArray attachments = jsonObjectUnsubmittedImageAttachments.getJSONArray(entry.getKey().toString());
          for (Object file : (List) entry.getValue())
          {
            attachments.put(file);
          }
        }
        else
        {
          JSONArray attachments = new JSONArray();
          for (Object file : (List) entry.getValue())
          {
            attachments.put(file);
          }
          jsonObjectUnsubmittedImageAttachments.put(String.valueOf(entry.getKey()), attachments);
        }
      }
    
    }
    return jsonObjectUnsubmittedImageAttachments.toString();
  }
  
  /**
   * Gets any signatures that have been captured on screen, but not yet submitted. Signatures are not RFC 1867
   * standard attachments. To an end user this would appear to be the same as an image control. The input of
   * a signature is a canvas, and the value being submitted is a base64 encoded string, which is decoded and
   * kept as bytes until the screen is submitted. When a signature is submitted we have two different code
   * paths - one for standard images, and one for signatures.
   * 
   * @return map of unsubmitted signatures. 
   */
  public Map<String, byte[]> getUnsubmittedSignatures()
  {
    return unsubmittedSignatures;
  }
  
  public void clearUnsubmittedSignatures()
  {
      unsubmittedSignatures.clear();
  }
  
  public void addUnsubmittedSignature(String id, byte[] data)
  {
      unsubmittedSignatures.put(id, data);
  }

  public static String handleBase64EncodedSignatureFile(String dataUrl, String controlId)
  {
    try
    {
      // Skip the 22 character data URL prefix in front of the base64 data
      String base64EncodedPng = dataUrl.substring(22);
      String uuid = UUID.randomUUID().toString();
      // The controlId comes back encoded so that it can be referenced on the JS side.
      // Need to decode it to get it to match the controlId in OPA Interview
      String newPngFileId = SIGNATURE_FILENAME_PREFIX + "_" + URLUTF8Encoder.decode(controlId) + "_" + uuid;
      byte[] pngBytes = Base64.decode(base64EncodedPng);
      unsubmittedSignatures.put(newPngFileId, pngBytes);
      
      return newPngFileId;
    }
    catch (Exception ex)
    {
      Log.severe(InterviewPage.class, ex);
    }
    return null;
  }
}
